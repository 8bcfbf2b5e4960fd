/*
 * Modal dialog that shows an HTML message, or a template filled with the caller's components, plus
 * optional check boxes and one button per caption, and reports the chosen caption index to a
 * Listener. The constructor builds the whole layout. show(UI) centres the window, makes it modal,
 * adds it to the UI, focuses the first button and clears confirmed. An answer goes through
 * handleResult and confirm, which set confirmed before closing, so the close listener reports -1
 * only when the window is closed some other way. showProgressBar and hideProgressBar swap the
 * dialog body for a progress bar and back.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.UserDataHolder;
import com.telsaria.studio.ui.common.ProgressBarLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.Action;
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
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OptionsDialog extends StudioWindow implements UserDataHolder {

    /**
     * Receives the index passed to confirm, or -1 when the window closes while confirmed is false.
     */
    public interface Listener {
        void onClose(int answer);
    }

    private final VerticalLayout contentLayout;

    private final ProgressBarLayout progressBarLayout;

    /**
     * Set by confirm and reset by show; while it is false, closing the window makes the close
     * listener report -1.
     */
    Listener listener;
    boolean confirmed;
    private final Label label;
    private Button firstButton;
    /**
     * When false, confirm only reports the answer and leaves the window open, so the caller must
     * close it.
     */
    private boolean isClosingHandle = true;

    /**
     * Values callers attach to the dialog; putting a null value removes the key rather than
     * storing null.
     */
    private Map<String, Object> userData = new HashMap<>();

    @Nullable
    @Override
    public <T> T getUserData(@Nonnull String key) {
        // Unchecked cast: the caller's T must match the stored value's type, or a
        // ClassCastException surfaces where the result is used.
        return (T) userData.get(key);
    }

    @Override
    public <T> void putUserData(@Nonnull String key, @Nullable T value) {
        if (value == null)
            userData.remove(key);
        else
            userData.put(key, value);
    }

    /**
     * Shows the dialog with default width (450px)
     * @param ui        Vaadin UI
     * @param title     Dialog title
     * @param message   Dialog message text
     * @param captions  Answer captions
     * @param listener  Answer listener
     * @return          Created dialog
     */
    public static OptionsDialog show(UI ui, String title, String message, String[] captions, Listener listener) {
        OptionsDialog dialog = new OptionsDialog(title, message, captions, listener);
        dialog.show(ui);
        return dialog;
    }

    /**
     * Same as the default overload, but applies the given width, such as "600px", after the
     * constructor has set 450 pixels.
     */
    public static OptionsDialog show(UI ui, String title, String message, String[] captions, String width, Listener listener) {
        OptionsDialog dialog = new OptionsDialog(title, message, captions, listener);
        dialog.setWidth(width);
        dialog.show(ui);
        return dialog;
    }

    /**
     * Each entry of booleanValues becomes a check box labelled with its key and starting at its
     * value.
     */
    public static OptionsDialog show(UI ui, String title, String message, String[] captions, @Nullable Map<String, Boolean> booleanValues, Listener listener) {
        OptionsDialog dialog = new OptionsDialog(title, message, captions, listener, booleanValues, Collections.emptyMap());
        dialog.show(ui);
        return dialog;
    }

    public OptionsDialog(String title, String message, String[] captions, Listener listener) {
        this(title, message, captions, listener, null, Collections.emptyMap());
    }

    /**
     * customComponents decides how message is used: when empty, message is HTML text for a label;
     * otherwise message is the CustomLayout template, and each map key names the template location
     * that receives its component.
     */
    public OptionsDialog(String title, String message, String[] captions,
                         Listener listener, @Nullable Map<String, Boolean> booleanValues, Map<String, Component> customComponents) {
        super(title);
        this.listener = listener;

        setWidth(450, Unit.PIXELS);
        setHeightUndefined();
        setResizable(false);

        contentLayout = new VerticalLayout();
        contentLayout.setStyleName("option-dialog-content");
        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);
        setContent(contentLayout);

        progressBarLayout = new ProgressBarLayout();
        // Hidden until showProgressBar; added first so it sits above the message.
        progressBarLayout.setVisible(false);
        contentLayout.addComponent(progressBarLayout);
        contentLayout.setComponentAlignment(progressBarLayout, Alignment.MIDDLE_CENTER);

        // Line breaks become <br/> because the label renders HTML, so any markup in message is
        // rendered as markup.
        label = new Label(message.replace("\n", "<br/>"));
        label.setContentMode(ContentMode.HTML);

        if (customComponents.isEmpty()) {
            contentLayout.addComponent(label);
        } else {
            try {
                // The template is read from the message bytes in the platform default charset; if
                // reading fails, the plain label is shown instead and the custom components are
                // left out.
                CustomLayout customLayout = new CustomLayout(new ByteArrayInputStream(message.getBytes()));
                customLayout.setSizeFull();

                for (Map.Entry<String, Component> entry : customComponents.entrySet()) {
                    customLayout.addComponent(entry.getValue(), entry.getKey());
                }

                contentLayout.addComponent(customLayout);
                // Lets the template take the spare height of the content layout.
                contentLayout.setExpandRatio(customLayout, 1);
            } catch (IOException e) {
                contentLayout.addComponent(label);
            }
        }

        if (booleanValues != null && !booleanValues.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : booleanValues.entrySet()) {
                CheckBox checkBox = new CheckBox(entry.getKey());
                checkBox.addStyleName("option-dialog-check");
                checkBox.setValue(entry.getValue());
                checkBox.addValueChangeListener(new MapEntryValueListener(this, booleanValues, entry));

                contentLayout.addComponent(checkBox);
            }
        }

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        contentLayout.addComponent(buttonsLayout);
        contentLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        int captionLength = captions.length;
        Button[] buttons = new Button[captionLength];
        for (int i = 0; i < captionLength; i++) {
            Button btn = new StudioButton(captions[i]);
            btn.setWidthUndefined();
            // result holds a copy of i for this button, so each button is bound to its own index:
            // the third caption gets 2.
            final int result = i;
            btn.addClickListener(new IndexedClickListener(this, result));
            // Remembered so show can put keyboard focus on it.
            if (i == 0) {
                firstButton = btn;
            }
            buttonsLayout.addComponent(btn);
            buttons[i] = btn;
        }

        // Fires on every close, including the one confirm triggers; confirm sets confirmed first,
        // so that close is not also reported as -1.
        addCloseListener(new Window.CloseListener() {
            @Override
            public void windowClose(Window.CloseEvent e) {
                if (!confirmed && OptionsDialog.this.listener != null) {
                    OptionsDialog.this.listener.onClose(-1);
                }
            }
        });
        //если captions пустой -- нет смысла добавлять ActionHandler, кнопок и так нет
        if (captionLength > 0 && customComponents.isEmpty()) {
            this.addActionHandler(new ButtonFocusNavigator(this, buttons));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Label getLabel() {
        return label;
    }

    /**
     * Order matters: confirmed is set before close so the close listener stays silent, and the
     * listener hears the answer only after the window has closed (when closing is on).
     */
    private void confirm(int result) {
        confirmed = true;
        if (isClosingHandle) {
            close();
        }
        if (listener != null) {
            listener.onClose(result);
        }
    }

    /**
     * Moves keyboard focus around the button row with wrap-around: Left and Shift+Tab go back,
     * Right and Tab go forward.
     */
    private class ToggleFocusHandler implements Action.Handler {

        private static final long serialVersionUID = 2595887611193677629L;

        private final ShortcutAction LEFT =new ShortcutAction("left", ShortcutAction.KeyCode.ARROW_LEFT,null);
        private final ShortcutAction RIGHT =new ShortcutAction("right",ShortcutAction.KeyCode.ARROW_RIGHT,null);
        private final ShortcutAction NEXT =new ShortcutAction("next",ShortcutAction.KeyCode.TAB,null);
        /**
         * Shares the Tab key with NEXT; the Shift modifier tells the two apart.
         */
        private final ShortcutAction PREV =new ShortcutAction("prev",ShortcutAction.KeyCode.TAB,new int[]{ShortcutAction.ModifierKey.SHIFT});

        private final ShortcutAction[] acs={LEFT,RIGHT,NEXT,PREV};								//actions list

        /**
         * Index of the button this handler last focused; it starts at 0 to match show, which
         * focuses the first button, and does not follow focus changes made with the mouse.
         */
        private int focusedIdx=0;

        private Button[] buttons;

        public ToggleFocusHandler(Button[] buttons) {
            this.buttons = buttons;
        }


        public Action[] getActions(Object target, Object sender) {
            return acs;
        }


        @Override
        public void handleAction(Action action, Object sender, Object target) {

            final int idxFirst=0;
            final int idxLast=buttons.length-1;


            if (action==LEFT || action==PREV){
                if (focusedIdx == idxFirst){
                    toggleFocus(idxLast);
                }else{
                    toggleFocus(focusedIdx-1);
                }

            }else if (action==RIGHT||action==NEXT){
                if (focusedIdx==idxLast){
                    toggleFocus(idxFirst);
                }else{
                    toggleFocus(focusedIdx+1);
                }

            }
        }

        private void toggleFocus(int idx){
            focusedIdx=idx;
            buttons[idx].focus();
        }


    }

    /**
     * confirmed is cleared after the window is added, so a dialog shown again after a confirm can
     * once more report -1 on close.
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

    public boolean isClosingHandle() {
        return isClosingHandle;
    }

    public void setClosingHandle(boolean closingHandle) {
        isClosingHandle = closingHandle;
    }

    public void showProgressBar() {
        // This loop hides the progress bar too; it is made visible again at the end.
        for (Component childComponent : contentLayout) {
            childComponent.setVisible(false);
        }
        // Escape is removed so the window cannot be closed from the keyboard while the progress
        // bar is shown.
        removeCloseShortcut(ShortcutAction.KeyCode.ESCAPE);
        addStyleName("close-less-window");
        addStyleName("caption-less-window");
        progressBarLayout.setVisible(true);
    }

    public void hideProgressBar() {
        addCloseShortcut(ShortcutAction.KeyCode.ESCAPE);
        removeStyleName("close-less-window");
        removeStyleName("caption-less-window");
        progressBarLayout.setVisible(false);
        // Every other child becomes visible, including any that were hidden before showProgressBar
        // was called.
        for (Component childComponent : contentLayout) {
            childComponent.setVisible(childComponent != progressBarLayout);
        }
    }

    public void setProgressBarMessage(String message) {
        progressBarLayout.setMessage(message);
    }

    /**
     * Public way to answer the dialog with an index, going through the same close-then-notify
     * order as confirm.
     */
    public void handleResult(int result) {
        confirm(result);
    }
}
