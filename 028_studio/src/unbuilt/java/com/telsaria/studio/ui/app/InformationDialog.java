/*
 * Shows a modal message window with HTML-rendered text and one OK button that closes it. The
 * static show methods build the dialog and attach it to the current UI in one call; the
 * constructors only build it, leaving show to center it, make it modal and attach it.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

public class InformationDialog extends StudioWindow {

    public static InformationDialog show(String caption, String message) {
        InformationDialog dialog = new InformationDialog(caption, message);
        dialog.show();

        return dialog;
    }

    public static InformationDialog show(String caption, String message, String width) {
        InformationDialog dialog = new InformationDialog(caption, message, width);
        dialog.show();

        return dialog;
    }

    public InformationDialog(String caption, String message) {
        // Width defaults to 350 pixels.
        this(caption, message, "350px");
    }

    public InformationDialog(String caption, String message, String width) {
        super(caption);
        setWidth(width);

        VerticalLayout layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setSpacing(true);
        setContent(layout);

        // Line breaks become <br/> because the label renders HTML, so any markup in the message is
        // rendered as well, not shown as text.
        Label label = new Label(message.replace("\n", "<br/>"));
        label.setContentMode(ContentMode.HTML);
        layout.addComponent(label);

        Button button = new StudioButton(MainResourceBundle.message(MainResourceBundle.Common.OK));
        button.setWidth("75px");
        button.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                InformationDialog.this.close();
            }
        });
        // Enter closes the dialog, just as clicking OK does.
        button.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        layout.addComponent(button);
        layout.setComponentAlignment(button, Alignment.BOTTOM_RIGHT);

        button.focus();
    }

    /**
     * Cannot be overridden; it requires a current UI, because the window is added to
     * UI.getCurrent().
     */
    public final void show() {
        center();
        setModal(true);
        UI.getCurrent().addWindow(this);
    }
}
