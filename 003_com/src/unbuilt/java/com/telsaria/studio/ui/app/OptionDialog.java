package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.HasAttributes;
import com.telsaria.studio.ui.common.LoadingIndicator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dialog with one button per option. A click reports that button's index in options to the
 * CloseCallback. Attributes carry arbitrary per-dialog data for the caller.
 */
public class OptionDialog extends StudioWindow implements HasAttributes {

    CloseCallback listener;
    boolean closing;
    private Button defaultButton;
    private boolean closeOnAction = true;
    private Map<String, Object> data = new HashMap<>();
    private final Label messageLabel;
    private final LoadingIndicator headerComponent;
    private final VerticalLayout contentLayout;

    /**
     * The cast is unchecked, so the caller picks T. A wrong type fails at the caller's assignment,
     * not here.
     */
    @Nullable
    public <T> T getAttribute(@Nonnull String key) {
        //noinspection unchecked
        return (T) data.get(key);
    }

    public <T> void setAttribute(@Nonnull String key, @Nullable T value) {
        // Storing null removes the key, so a cleared key and an absent key both read back as null.
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    /**
     * Shows dialog and returns OptionDialog instance.
     *
     * @param ui             Vaadin UI
     * @param title          window title
     * @param message        window message
     * @param options        buttons captions
     * @param callback       button click handling callback
     * @return dialog instance with attributes
     */
    public static OptionDialog show(UI ui, String title, String message,
                                    String[] options, CloseCallback callback) {
        OptionDialog dialog = new OptionDialog(title, message, options, callback);

        dialog.showIn(ui);

        return dialog;
    }

    /**
     * Shows dialog and returns OptionDialog instance.
     *
     * @param ui             Vaadin UI
     * @param title          window title
     * @param message        window message
     * @param options        buttons captions
     * @param width          window width
     * @param callback       button click handling callback
     * @return dialog instance with attributes
     */
    public static OptionDialog show(UI ui, String title, String message,
                                    String[] options, String width,
                                    CloseCallback callback) {
        OptionDialog dialog = new OptionDialog(title, message, options, callback);
        dialog.setWidth(width);
        dialog.showIn(ui);

        return dialog;
    }

    /**
     * Shows dialog with checkboxes and returns OptionDialog instance.
     *
     * @param ui             Vaadin UI
     * @param title          window title
     * @param message        window message
     * @param options        buttons captions
     * @param checkboxValues checkbox captions with their initial values
     * @param callback       button click handling callback
     * @return dialog instance with attributes and checkboxes values
     */
    public static OptionDialog show(UI ui, String title, String message,
                                    String[] options, @Nullable Map<String, Boolean> checkboxValues,
                                    CloseCallback callback) {
        // No components are passed, so the message is always shown as a plain label.
        OptionDialog dialog = new OptionDialog(title, message, options,
                callback, checkboxValues, Collections.emptyMap());

        dialog.showIn(ui);

        return dialog;
    }

    /**
     * Creates dialog.
     *
     * @param title    window title
     * @param message  window message
     * @param options  buttons captions
     * @param callback button click handling callback
     */
    public OptionDialog(String title, String message, String[] options, CloseCallback callback) {
        this(title, message, options, callback, null, Collections.emptyMap());
    }

    /**
     * Creates dialog.
     *
     * @param title          window title
     * @param message        window message, used as a custom layout template
     *                       for the components if components map is not empty
     * @param options        buttons captions
     * @param callback       button click handling callback
     * @param checkboxValues checkbox captions with their initial values
     * @param components     Map of components related with custom layout message
     */
    public OptionDialog(
            String title, String message, String[] options, CloseCallback callback,
                        @Nullable Map<String, Boolean> checkboxValues, Map<String, Component> components) {
        super(title);

        this.listener = callback;

        // Default width. The width overload of show() replaces it after construction.
        setWidth(450, Unit.PIXELS);
        setHeightUndefined();
        setResizable(false);

        contentLayout = new VerticalLayout();
        contentLayout.setStyleName("option-dialog-content");
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        setContent(contentLayout);

        headerComponent = new LoadingIndicator();
        headerComponent.setVisible(false);
        contentLayout.addComponent(headerComponent);
        contentLayout.setComponentAlignment(headerComponent, Alignment.MIDDLE_CENTER);

        // The label renders HTML, so newlines become <br/> to keep line breaks. Any markup in
        // message is interpreted.
        messageLabel = new Label(message.replace("\n", "<br/>"));
        messageLabel.setContentMode(ContentMode.HTML);

        // With components, message is a CustomLayout template, and each component goes into the
        // slot named by its map key.
        if (components.isEmpty()) {
            contentLayout.addComponent(messageLabel);
        } else {
            boolean isLayoutLoaded = false;
            try {
                CustomLayout layout = new CustomLayout(new ByteArrayInputStream(message.getBytes()));

                layout.setSizeFull();

                for (Map.Entry<String, Component> entry : components.entrySet()) {
                    layout.addComponent(entry.getValue(), entry.getKey());
                }

                contentLayout.addComponent(layout);
                contentLayout.setExpandRatio(layout, 1.0f);

                isLayoutLoaded = true;
            } catch (IOException e) {
                // fall back to the plain message label
            }

            // If the template cannot be read, the plain message label is shown instead, so the
            // text never disappears.
            if (!isLayoutLoaded) {
                contentLayout.addComponent(messageLabel);
            }
        }

        // A null or empty map adds no checkboxes.
        if (checkboxValues != null && !checkboxValues.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : checkboxValues.entrySet()) {
                CheckBox checkBox = new CheckBox(entry.getKey());
                checkBox.addStyleName("option-dialog-check");
                checkBox.setValue(entry.getValue());
                checkBox.addValueChangeListener(new MapEntryValueListener(this, checkboxValues, entry));

                contentLayout.addComponent(checkBox);
            }
        }

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        contentLayout.addComponent(buttonsPanel);
        contentLayout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);

        // index is both the button's position and the value later passed to the callback. Buttons
        // keep the order of options.
        int index = 0;
        Button[] buttons = new Button[options.length];
        for (String option : options) {
            Button button = new StudioButton(option);
            button.setWidthUndefined();
            button.addClickListener(new IndexedClickListener(this, index));
            // The first option becomes the default button, focused by showIn().
            if (index == 0) {
                defaultButton = button;
            }
            buttonsPanel.addComponent(button);
            buttons[index] = button;

            index++;
        }

        addCloseListener(new WindowCloseHandler(this));

        // Arrow-key navigation between buttons is added only when there are buttons and no
        // custom-layout components.
        if (options.length > 0 && components.isEmpty()) {
            addActionHandler(new ButtonFocusNavigator(this, buttons));
        }
    }

    public void setListener(CloseCallback listener) {
        this.listener = listener;
    }

    public Label getMessageLabel() {
        return messageLabel;
    }

    /**
     * closing is set before close(), so it is already true while close listeners run. With
     * closeOnAction off, the window stays open but the callback still runs.
     */
    private void handleResult(int result) {
        closing = true;
        if (closeOnAction) {
            close();
        }
        if (listener != null) {
            listener.onClose(result);
        }
    }

    /**
     * Shows dialog in the Vaadin UI.
     *
     * @param ui Vaadin UI
     */
    public final void showIn(UI ui) {
        center();
        setModal(true);
        ui.addWindow(this);

        // defaultButton is null when options is empty.
        if (defaultButton != null) {
            defaultButton.focus();
        }
        // Resets the flag so a dialog shown again does not start out as closing.
        closing = false;
    }

    public boolean isCloseOnAction() {
        return closeOnAction;
    }

    public void setCloseOnAction(boolean closeOnAction) {
        this.closeOnAction = closeOnAction;
    }

    /**
     * Hides every content component. The header is one of them, so it must be made visible after
     * the loop.
     */
    public void enableCompactMode() {
        for (Component component : contentLayout) {
            component.setVisible(false);
        }

        // Escape is removed so the compact dialog cannot be dismissed from the keyboard.
        removeCloseShortcut(ShortcutAction.KeyCode.ESCAPE);

        addStyleName("close-less-window");
        addStyleName("caption-less-window");

        headerComponent.setVisible(true);
    }

    /**
     * Restores the Escape shortcut and the window chrome removed by enableCompactMode().
     */
    public void disableCompactMode() {
        addCloseShortcut(ShortcutAction.KeyCode.ESCAPE);

        removeStyleName("close-less-window");
        removeStyleName("caption-less-window");

        headerComponent.setVisible(false);

        for (Component component : contentLayout) {
            component.setVisible(component != headerComponent);
        }
    }

    public void setHeader(String header) {
        headerComponent.setText(header);
    }
}
