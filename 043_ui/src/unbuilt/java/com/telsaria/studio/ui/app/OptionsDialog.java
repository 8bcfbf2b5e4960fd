/*
 * Modal dialog that shows a message and a row of answer buttons, optionally with check boxes or a
 * custom HTML layout. It reports the chosen button index to a Listener. A click calls confirm,
 * which sets confirmed, closes the window unless closing is turned off, and passes on the index.
 * The close listener reports -1 only when no button was chosen. show resets confirmed and focuses
 * the first button, ToggleFocusHandler cycles focus, and showProgressBar/hideProgressBar swap the
 * content for a progress indicator.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ProgressBarLayout;
import com.telsaria.studio.ui.common.UserDataHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Property;
import com.vaadin.event.ShortcutAction.KeyCode;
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
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OptionsDialog extends StudioWindow implements UserDataHolder {

    public interface Listener {
        /**
         * Called when user clicks one of option buttons.
         *
         * @param answer index of clicked button, or -1 if window was closed without choice
         */
        void onClose(int answer);
    }

    private final VerticalLayout contentLayout;
    private final ProgressBarLayout progressBarLayout;
    private Listener listener;
    /**
     * Set by confirm before close(), so the close listener does not report -1 after a chosen
     * button. It is reset to false in show.
     */
    private boolean confirmed;
    private final Label label;
    private Button firstButton;
    // By default, isClosingHandle = true.
    private boolean isClosingHandle = true;

    /**
     * Per-dialog values for UserDataHolder. A null value removes the key, so getUserData returns
     * null both for absent keys and for keys set to null.
     */
    private Map<String,Object> userData = new HashMap<>();

    @Nullable
    @Override
    public <T> T getUserData(@Nonnull String key) {
        // Unchecked cast: a mismatched T surfaces as a ClassCastException at the caller's
        // assignment, not here.
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(@Nonnull String key, @Nullable T value) {
        if (value ==null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    public static OptionsDialog show(UI ui, String title, String message, String[] buttons, final Listener listener) {
        OptionsDialog dialog = new OptionsDialog(title, message, buttons, listener);
        dialog.show(ui);
        return dialog;
    }

    public static OptionsDialog show(UI ui, String title, String message, String[] buttons, String width, final Listener listener) {
        OptionsDialog dialog = new OptionsDialog(title, message, buttons, listener);
        dialog.setWidth(width);
        dialog.show(ui);
        return dialog;
    }

    public static OptionsDialog show(UI ui, String title, String message, String[] buttons,
                                     @Nullable Map<String, Boolean> options, final Listener listener) {
        OptionsDialog dialog = new OptionsDialog(title, message, buttons, listener, options, Collections.emptyMap());
        dialog.show(ui);
        return dialog;
    }

    public OptionsDialog(String title, String message, String[] buttons, Listener listener) {
        this(title, message, buttons, listener, null, Collections.emptyMap());
    }

    public OptionsDialog(String title, String message, String[] buttons, Listener listener,
                         @Nullable Map<String, Boolean> options, Map<String, Component> layoutComponents) {
        super(title);
        this.listener = listener;

        setWidth(450f, Unit.PIXELS);
        setHeightUndefined();
        setResizable(false);

        contentLayout = new VerticalLayout();
        contentLayout.setStyleName("option-dialog-content");
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        progressBarLayout = new ProgressBarLayout();
        progressBarLayout.setVisible(false);
        contentLayout.addComponent(progressBarLayout);
        contentLayout.setComponentAlignment(progressBarLayout, Alignment.MIDDLE_CENTER);

        // Newlines become <br/> because the label renders HTML; for example, "a\nb" shows on two
        // lines. The message is inserted as markup.
        label = new Label(message.replace("\n", "<br/>"));
        label.setContentMode(ContentMode.HTML);
        // When layoutComponents is given, the message itself is the CustomLayout template. Each
        // map key names a location in it, and the value is placed there. The plain label is used
        // only if reading the template fails.
        if (layoutComponents.isEmpty()) {
            contentLayout.addComponent(label);
        } else {
            try {
                CustomLayout layout = new CustomLayout(new ByteArrayInputStream(message.getBytes()));
                layout.setSizeFull();
                for (Map.Entry<String, Component> component : layoutComponents.entrySet()) {
                    layout.addComponent(component.getValue(), component.getKey());
                }
                contentLayout.addComponent(layout);
                contentLayout.setExpandRatio(layout, 1f);
            } catch (IOException e) {
                contentLayout.addComponent(label);
            }
        }

        // The caller's options map is updated in place as boxes are toggled, so the caller reads
        // the final check states from it afterwards. For that reason it must be a mutable map.
        if (options != null && !options.isEmpty()) {
            for (Map.Entry<String, Boolean> option : options.entrySet()) {
                CheckBox cb = new CheckBox(option.getKey());
                cb.addStyleName("option-dialog-check");
                cb.setValue(option.getValue());
                cb.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> options.put(option.getKey(), (Boolean) event.getProperty().getValue()));
                contentLayout.addComponent(cb);
            }
        }

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        final int length = buttons.length;
        Button[] buttonArray = new Button[length];
        for (int i = 0; i < length; i++) {
            Button button = new StudioButton(buttons[i]);
            button.setWidthUndefined();

            // Copied to an effectively final local, so each lambda captures its own button index.
            final int index = i;
            button.addClickListener((Button.ClickListener & Serializable) event -> OptionsDialog.this.confirm(index));

            if (i == 0) {
                firstButton = button;
            }
            buttonsLayout.addComponent(button);
            buttonArray[i] = button;
        }

        // Runs on every close, both from the window's own close control and from confirm. It sends
        // -1 only when no answer button was used.
        addCloseListener((Window.CloseListener & Serializable) event -> {
            if (!confirmed && OptionsDialog.this.listener != null)
                OptionsDialog.this.listener.onClose(-1);
        });


        // Focus cycling is installed only when at least one button exists, which
        // ToggleFocusHandler needs, and only for the plain label layout.
        if (length > 0 && layoutComponents.isEmpty()) {
            addActionHandler(new ToggleFocusHandler(buttonArray));
        }
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public Label getLabel() {
        return label;
    }

    /**
     * close() runs before the listener, with confirmed already true. When closing is disabled, the
     * listener is still called and the window stays open.
     */
    private void confirm(int option) {
        confirmed = true;
        if (this.isClosingHandle) {
            close();
        }
        if (listener != null)
            listener.onClose(option);
    }

    /**
     * Resetting confirmed lets a dialog that was closed after an earlier choice report -1 again
     * when it is shown once more.
     */
    public final void show(UI ui) {
        center();
        setModal(true);
        ui.addWindow(this);
        if (firstButton != null) {
            firstButton.focus();
        }
        confirmed = false;
    }

    public boolean isClosingHandle() { return isClosingHandle; }

    /**
     * When false, answer buttons only notify the listener, and the caller must close the dialog
     * itself.
     */
    public void setClosingHandle(boolean isClosingHandle) { this.isClosingHandle = isClosingHandle; }

    /**
     * Shows progress bar inside of dialog, hides other dialog content.
     * <p>
     * Also removes close by Escape behaviour.
     */
    public void showProgressBar() {
        // Hides every child, including the progress bar, which is made visible again at the end.
        for (Iterator<Component> iterator = contentLayout.iterator(); iterator.hasNext();) {
            Component component = iterator.next();
            component.setVisible(false);
        }
        removeCloseShortcut(KeyCode.ESCAPE);
        addStyleName("close-less-window");
        addStyleName("caption-less-window");
        progressBarLayout.setVisible(true);
    }

    /**
     * Hides progress bar and shows other dialog content.
     * <p>
     * Also returns close by Escape behaviour.
     */
    public void hideProgressBar() {
        addCloseShortcut(KeyCode.ESCAPE);
        removeStyleName("close-less-window");
        removeStyleName("caption-less-window");
        progressBarLayout.setVisible(false);
        for (Iterator<Component> iterator = contentLayout.iterator(); iterator.hasNext();) {
            Component component = iterator.next();
            // Every child except the progress bar is made visible, including any that were hidden
            // before showProgressBar.
            component.setVisible(component != progressBarLayout);
        }
    }

    public void setProgressBarMessage(String message) {
        progressBarLayout.setMessage(message);
    }
}
