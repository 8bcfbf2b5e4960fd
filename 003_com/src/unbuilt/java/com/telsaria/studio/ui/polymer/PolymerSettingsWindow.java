/*
 * Dialog that edits the Polymer application manifest's name and base color. Building the form
 * loads the manifest through the app service and binds two text fields to its properties via a
 * bean item, so field edits land in that same manifest object. OK commits the form and, only if
 * the commit succeeds, saves the manifest and closes. Cancel closes without saving. The save path
 * depends on buildForm having set both the manifest and settingsForm fields, which the constructor
 * does.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.backend.polymer.PolymerAppService;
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
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class PolymerSettingsWindow extends StudioWindow {
    private App app;
    private Project projectService;
    private PolymerAppService polymerAppService;
    private Messages messages;

    private PolymerAppManifest manifest;

    private StudioForm settingsForm;

    public PolymerSettingsWindow(App app) {
        this.app = app;
        // Services are looked up from the app before any UI is built, because buildForm and the
        // button captions use them.
        this.projectService = app.getBean(Project.class);
        this.messages = app.getBean(Messages.class);
        this.polymerAppService = app.getBean(PolymerAppService.class);

        setResizable(false);
        setCaption(messages.getMessage("PolymerSettingsWindow.title"));

        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSpacing(true);
        rootLayout.setMargin(true);
        rootLayout.setWidth("450px");

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setMargin(true);
        buttonsLayout.addComponent(createOkButton());
        buttonsLayout.addComponent(createCancelButton());

        // buildForm runs after the buttons are created, but the buttons only reach settingsForm
        // and manifest when clicked, and by then both are set.
        StudioForm form = buildForm();
        rootLayout.addComponent(form);
        rootLayout.addComponent(buttonsLayout);
        rootLayout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        setContent(rootLayout);

        form.focus();
    }

    private StudioForm buildForm() {
        manifest = polymerAppService.loadManifest();

        settingsForm = new StudioForm(new BeanItem<>(manifest));

        FormGridLayout fieldsLayout = settingsForm.getContainer();
        StudioFieldGroup fieldGroup = settingsForm.getFieldGroup();

        //application name
        TextField nameField = fieldGroup.buildAndBind(messages.getMessage("PolymerSettingsWindow.field.appTitle"), "name", TextField.class);
        fieldsLayout.addField(nameField);

        //base color
        TextField colorField = fieldGroup.buildAndBind(messages.getMessage("PolymerSettingsWindow.field.baseColor"), "backgroundColor", TextField.class);
        fieldsLayout.addField(colorField);

        return settingsForm;
    }

    private Button createOkButton() {
        Button ok = new StudioButton();
        ok.setWidth("75px");
        ok.setCaption(messages.getMessage("ok"));
        ok.addClickListener((Button.ClickListener & Serializable) event -> save());
        // The Ctrl+Enter shortcut is registered on the window, so it fires from any focused field,
        // not only when the button has focus.
        addAction(new Button.ClickShortcut(ok, ShortcutAction.KeyCode.ENTER, ShortcutAction.ModifierKey.CTRL));
        ok.setDescription("Ctrl+Enter");
        // OK is disabled while the app is locked, which blocks saving from the button.
        ok.setEnabled(!app.isLocked());
        return ok;
    }

    private Button createCancelButton() {
        Button cancel = new StudioButton();
        cancel.setWidth("75px");
        cancel.setCaption(messages.getMessage("cancel"));
        cancel.addClickListener((Button.ClickListener & Serializable) event -> close());
        cancel.setClickShortcut(ShortcutAction.KeyCode.ESCAPE);
        cancel.setDescription("Esc");
        return cancel;
    }

    private void save() {
        // If commit(app) returns false, nothing is saved and the window stays open.
        if (settingsForm.commit(app)) {
            polymerAppService.saveManifest(manifest);
            close();
        }
    }
}
