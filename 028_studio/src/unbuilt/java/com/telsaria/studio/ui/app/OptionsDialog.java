/*
 * Shows a modal window with a message, optional check boxes and one button per option, and reports
 * the user's choice to a Listener. The choice arrives as the option's index, or as -1 when the
 * window closes without a button press. The constructor builds the whole layout. show() centres
 * and opens the window and focuses the first button. A button click goes through confirm(), which
 * closes the window unless closing handling has been turned off. The confirmed flag is shared
 * between confirm() and the close listener so a button press is not followed by a second -1
 * report. While the window stays open its content can be swapped for a progress bar and back, and
 * callers can attach values through the user-data map.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.ProgressBarLayout;
import com.telsaria.studio.ui.common.UserDataHolder;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.Property;
import com.vaadin.event.Action;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.server.Sizeable;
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

public class OptionsDialog extends StudioWindow implements UserDataHolder {

    /**
     * Holds the children in this order: the progress bar, the message (or custom layout), the
     * check boxes, then the button row. showProgressBar and hideProgressBar walk these children.
     */
    private final VerticalLayout contentLayout;

    private final ProgressBarLayout progressBarLayout;

    Listener listener;

    boolean confirmed;

    private final Label label;

    private Button firstButton;

    /**
     * When this is false, confirm() leaves the window open and only notifies the listener, so the
     * caller must close the window itself.
     */
    private boolean isClosingHandle = true;

    private Map<String, Object> userData = new HashMap<>();

    @Override
    @Nullable
    public <T> T getUserData(@Nonnull String key) {
        // The cast is unchecked: the type the caller expects is not verified here. A mismatch
        // surfaces as a ClassCastException at the caller's assignment.
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(@Nonnull String key, @Nullable T value) {
        // A null value removes the key, so to getUserData a stored null and an absent key look the
        // same.
        if (value == null) {
            userData.remove(key);
        } else {
            userData.put(key, value);
        }
    }

    /**
     * option is the zero-based index into the options array for a button press, or -1 when the
     * window closed without one.
     */
    public interface Listener {
        void onClose(int option);
    }

    public static OptionsDialog show(UI ui, String caption, String message,
                                     String[] options, Listener listener) {
        OptionsDialog optionDialog = new OptionsDialog(caption, message, options, listener);
        optionDialog.show(ui);
        return optionDialog;
    }

    /**
     * The width given here replaces the 450px set by the constructor. It is a Vaadin size string,
     * for example "600px".
     */
    public static OptionsDialog show(UI ui, String caption, String message,
                                     String[] options, String width, Listener listener) {
        OptionsDialog optionDialog = new OptionsDialog(caption, message, options, listener);
        optionDialog.setWidth(width);
        optionDialog.show(ui);
        return optionDialog;
    }

    public static OptionsDialog show(UI ui, String caption, String message,
                                     String[] options, @Nullable Map<String, Boolean> checkBoxValues, Listener listener) {
        OptionsDialog optionDialog = new OptionsDialog(caption, message, options, listener, checkBoxValues, Collections.<String, Component>emptyMap());
        optionDialog.show(ui);
        return optionDialog;
    }

    public OptionsDialog(String caption, String message, String[] options, Listener listener) {
        this(caption, message, options, listener, null, Collections.<String, Component>emptyMap());
    }

    /**
     * components maps CustomLayout location names to components. When the map is non-empty, the
     * message is used as the layout template instead of a plain label.
     */
    public OptionsDialog(String caption, String message, String[] options, Listener listener,
                         @Nullable final Map<String, Boolean> checkBoxValues,
                         Map<String, Component> components) {
        super(caption);

        this.listener = listener;

        // The width is fixed and the height undefined, so the window grows with its content and
        // the user cannot resize it.
        setWidth(450, Sizeable.Unit.PIXELS);

        setHeightUndefined();
        setResizable(false);

        contentLayout = new VerticalLayout();
        contentLayout.setStyleName("option-dialog-content");
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        // The progress bar is added first and starts hidden; showProgressBar and hideProgressBar
        // switch it on and off along with the other children.
        progressBarLayout = new ProgressBarLayout();
        progressBarLayout.setVisible(false);
        contentLayout.addComponent(progressBarLayout);
        contentLayout.setComponentAlignment(progressBarLayout, Alignment.MIDDLE_CENTER);

        // Newlines become <br/> and the label renders HTML, so any markup in the message is
        // interpreted rather than shown literally.
        label = new Label(message.replace("\n", "<br/>"));
        label.setContentMode(ContentMode.HTML);
        if (components.isEmpty()) {
            contentLayout.addComponent(label);
        } else {
            // the message serves as the template whose locations receive the given components
            try {
                // The template bytes come from getBytes(), which uses the platform default
                // charset.
                CustomLayout customLayout = new CustomLayout(new ByteArrayInputStream(message.getBytes()));
                customLayout.setSizeFull();
                for (Map.Entry<String, Component> entry : components.entrySet()) {
                    customLayout.addComponent(entry.getValue(), entry.getKey());
                }
                contentLayout.addComponent(customLayout);
                contentLayout.setExpandRatio(customLayout, 1.0f);
            } catch (IOException e) {
                // If the template cannot be read, only the plain label is shown and the supplied
                // components are not added.
                contentLayout.addComponent(label);
            }
        }

        // The caller's map is written back on every toggle, so after the dialog closes it holds
        // the final states; the map must therefore be mutable. Its iteration order decides the
        // order of the check boxes.
        if (checkBoxValues != null && !checkBoxValues.isEmpty()) {
            for (final Map.Entry<String, Boolean> entry : checkBoxValues.entrySet()) {
                CheckBox checkBox = new CheckBox(entry.getKey());
                checkBox.addStyleName("option-dialog-check");
                checkBox.setValue(entry.getValue());
                checkBox.addValueChangeListener(new Property.ValueChangeListener() {
                    @Override
                    public void valueChange(Property.ValueChangeEvent event) {
                        checkBoxValues.put(entry.getKey(), (Boolean) event.getProperty().getValue());
                    }
                });

                contentLayout.addComponent(checkBox);
            }
        }

        HorizontalLayout layout = new HorizontalLayout();
        layout.setSpacing(true);
        contentLayout.addComponent(layout);
        contentLayout.setComponentAlignment(layout, Alignment.BOTTOM_RIGHT);

        int optionsCount = options.length;
        Button[] optionButtons = new Button[optionsCount];
        for (int i = 0; i < optionsCount; i++) {
            Button button = new StudioButton(options[i]);
            button.setWidthUndefined();
            // This is a copy of the loop index for the click listener: button i reports i, so the
            // second option reports 1.
            final int result = i;
            button.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    confirm(result);
                }
            });
            // The first option's button receives focus in show().
            if (i == 0) {
                firstButton = button;
            }
            layout.addComponent(button);

            optionButtons[i] = button;
        }

        addCloseListener(new CloseListener() {
            @Override
            public void windowClose(CloseEvent e) {
                // This runs on every close, including closes caused by confirm(). The confirmed
                // check keeps a button press from also producing a -1 report.
                if (!confirmed && OptionsDialog.this.listener != null)
                    OptionsDialog.this.listener.onClose(-1);
            }
        });

        // Keyboard cycling between buttons is installed only when at least one button exists and
        // no custom components were supplied.
        if (optionsCount > 0 && components.isEmpty()) {
            addActionHandler(new ToggleFocusHandler(optionButtons));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Label getLabel() {
        return label;
    }

    final void confirm(int option) {
        // The flag is set before close() because the close listener runs during close(). That way
        // the listener sees confirmed, skips the -1 report, and then receives the real option.
        confirmed = true;
        if (isClosingHandle) {
            close();
        }

        if (listener != null) {
            listener.onClose(option);
        }
    }

    public final void show(UI ui) {
        center();
        setModal(true);
        ui.addWindow(this);
        if (firstButton != null)
            firstButton.focus();
        // The flag is reset after opening, so a dialog shown again after an earlier button press
        // reports -1 if it is closed some other way.
        confirmed = false;
    }

    public boolean isClosingHandle() {
        return isClosingHandle;
    }

    public void setClosingHandle(boolean closingHandle) {
        isClosingHandle = closingHandle;
    }

    public void showProgressBar() {
        // Hides every child, the progress bar included, and then makes only the bar visible. While
        // the bar is up, Escape no longer closes the window.
        for (Component component : contentLayout) {
            component.setVisible(false);
        }
        removeCloseShortcut(KeyCode.ESCAPE);
        addStyleName(StudioTheme.CLOSE_LESS_WINDOW);
        addStyleName(StudioTheme.CAPTION_LESS_WINDOW);

        progressBarLayout.setVisible(true);
    }

    public void hideProgressBar() {
        addCloseShortcut(KeyCode.ESCAPE);
        removeStyleName(StudioTheme.CLOSE_LESS_WINDOW);
        removeStyleName(StudioTheme.CAPTION_LESS_WINDOW);

        progressBarLayout.setVisible(false);
        // Every child except the bar becomes visible again, whatever its visibility was before
        // showProgressBar.
        for (Component component : contentLayout) {
            component.setVisible(component != progressBarLayout);
        }
    }

    public void setProgressBarMessage(String message) {
        progressBarLayout.setMessage(message);
    }

    /**
     * Cycles the focus through the option buttons with the arrow keys and Tab / Shift+Tab.
     */
    class ToggleFocusHandler implements Action.Handler {
        private static final long serialVersionUID = 2595887611193677629L;

        private final ShortcutAction LEFT;
        private final ShortcutAction RIGHT;
        private final ShortcutAction NEXT;
        private final ShortcutAction PREV;

        private final ShortcutAction[] acs;

        /**
         * Index of the button this handler last focused. It starts at 0, matching show() focusing
         * the first button.
         */
        private int focusedIdx;

        private Button[] buttons;

        public ToggleFocusHandler(Button[] buttons) {
            // NEXT and PREV both use Tab and differ only by the Shift modifier. handleAction tells
            // them apart by the identity of these action objects.
            LEFT = new ShortcutAction("left", KeyCode.ARROW_LEFT, null);
            RIGHT = new ShortcutAction("right", KeyCode.ARROW_RIGHT, null);
            NEXT = new ShortcutAction("next", KeyCode.TAB, null);
            PREV = new ShortcutAction("prev", KeyCode.TAB, new int[]{ModifierKey.SHIFT});

            acs = new ShortcutAction[]{LEFT, RIGHT, NEXT, PREV};
            focusedIdx = 0;
            this.buttons = buttons;
        }

        @Override
        public Action[] getActions(Object target, Object sender) {
            return acs;
        }

        @Override
        public void handleAction(Action action, Object sender, Object target) {

            // Example with three buttons: left is 0 and right is 2. LEFT or Shift+Tab from 0 wraps
            // to 2, and RIGHT or Tab from 2 wraps to 0.
            int left = 0;
            int right = buttons.length - 1;

            if (action == LEFT || action == PREV) {
                if (focusedIdx == left)
                    toggleFocus(right);
                else
                    toggleFocus(focusedIdx - 1);
            } else if (action == RIGHT || action == NEXT) {
                if (focusedIdx == right)
                    toggleFocus(left);
                else
                    toggleFocus(focusedIdx + 1);
            }

        }

        private void toggleFocus(int newIdx) {
            this.focusedIdx = newIdx;
            this.buttons[newIdx].focus();
        }
    }
}
