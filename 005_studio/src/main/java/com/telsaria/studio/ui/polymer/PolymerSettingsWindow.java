/*
 * Shows a small settings dialog for the Polymer app manifest: the constructor loads the manifest
 * through PolymerLoader and binds its name and backgroundColor properties to two text fields. The
 * bound fields write into the loaded manifest object only when the form is committed. OK (or
 * Ctrl+Enter) commits the form, writes the same manifest object back through PolymerLoader and
 * closes the window, while Cancel (or Esc) closes it without writing.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.backend.polymer.PolymerLoader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.polymer.PolymerAppManifest;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.util.BeanItem;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class PolymerSettingsWindow extends StudioWindow {

    private App app;
    private Project project;
    private PolymerLoader polymerLoader;
    private Messages msg;
    /**
     * Loaded in createForm and used as the form's bean, so a successful commit updates this
     * object, which commitSettings then writes back.
     */
    private PolymerAppManifest polymerAppManifest;

    /**
     * Assigned by createForm; commitSettings reads it when OK is clicked, after construction has
     * finished.
     */
    private StudioForm form;

    public PolymerSettingsWindow(App app) {
        this.app = app;
        this.project = app.getBean(Project.class);
        this.msg = app.getBean(Messages.class);
        this.polymerLoader = app.getBean(PolymerLoader.class);

        setResizable(false);
        setCaption(msg.get("PolymerSettingsWindow.title"));

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth("450px");

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setSpacing(true);
        buttonsPanel.setMargin(true);
        // The buttons are built before the form exists, which works because their listeners only
        // touch the form field when clicked.
        buttonsPanel.addComponent(createOkButton());
        buttonsPanel.addComponent(createCancelButton());

        // createForm also stores the same form in the field; this local of the same name shadows
        // it within the constructor.
        StudioForm form = createForm();

        layout.addComponent(form);
        layout.addComponent(buttonsPanel);
        layout.setComponentAlignment(buttonsPanel, Alignment.BOTTOM_RIGHT);
        setContent(layout);

        form.focus();
    }

    private StudioForm createForm() {
        // The manifest is read again each time a window is constructed, so the fields show what is
        // currently stored.
        this.polymerAppManifest = polymerLoader.loadManifest();
        form = new StudioForm(new BeanItem(polymerAppManifest));

        FormGridLayout container = form.getContainer();
        StudioFieldGroup fg = form.getFieldGroup();

        TextField titleField = fg.buildAndBind(msg.get("PolymerSettingsWindow.field.appTitle"), "name", TextField.class);
        container.addField(titleField);

        TextField baseColorField = fg.buildAndBind(msg.get("PolymerSettingsWindow.field.baseColor"), "backgroundColor", TextField.class);
        container.addField(baseColorField);

        return form;
    }

    private Button createOkButton() {
        Button okButton = new StudioButton();
        okButton.setWidth("75px");
        okButton.setCaption(msg.get("ok"));
        okButton.addClickListener((Button.ClickListener & Serializable) event -> commitSettings());
        // The shortcut is registered on the window through addAction, so Ctrl+Enter triggers OK
        // from anywhere inside it.
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));
        okButton.setDescription("Ctrl+Enter");
        okButton.setEnabled(!app.isReadOnlyMode());
        return okButton;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidth("75px");
        cancelButton.setCaption(msg.get("cancel"));
        cancelButton.addClickListener((Button.ClickListener & Serializable) e -> close());
        // Esc is bound through the button's own click shortcut, unlike the OK button's
        // window-level action.
        cancelButton.setClickShortcut(KeyCode.ESCAPE);
        cancelButton.setDescription("Esc");
        return cancelButton;
    }

    private void commitSettings() {
        // When commit returns false nothing is written and the window stays open, so the user can
        // correct the fields.
        if (form.commit(app)) {
            polymerLoader.writeManifest(polymerAppManifest);
            close();
        }
    }
}
