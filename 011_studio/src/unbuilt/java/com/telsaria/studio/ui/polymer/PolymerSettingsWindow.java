/*
 * Edits the application manifest loaded from ComponentSourceService in a fixed-size dialog. Two
 * text fields are bound to the manifest's "name" and "backgroundColor" properties. OK commits the
 * form, writes the same manifest object back through the service and closes the window. Cancel or
 * Esc closes it without saving. The constructor resolves messages and the service before buildForm
 * runs, because buildForm loads the manifest and builds captions. buildForm sets the form and
 * manifest fields that save() later reads.
 */
package com.telsaria.studio.ui.polymer;

import com.telsaria.studio.backend.polymer.ComponentSourceService;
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

public class PolymerSettingsWindow extends StudioWindow {

    private App app;
    private Project settingsService;
    private ComponentSourceService manifestRepository;
    private Messages messages;

    /**
     * Loaded by buildForm, and the form's BeanItem wraps this same object, so save() passes on
     * whatever the commit wrote into it.
     */
    private PolymerAppManifest manifest;
    /**
     * Set in buildForm and read by save(). The constructor's local of the same name holds the same
     * object.
     */
    private StudioForm form;

    public PolymerSettingsWindow(App app) {
        this.app = app;
        settingsService = app.getBean(Project.class);
        messages = app.getBean(Messages.class);
        manifestRepository = app.getBean(ComponentSourceService.class);

        setResizable(false);

        setCaption(messages.getMessage("PolymerSettingsWindow.title"));

        VerticalLayout windowContent = new VerticalLayout();
        windowContent.setSpacing(true);
        windowContent.setMargin(true);
        windowContent.setWidth("450px");

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setMargin(true);
        buttonsLayout.addComponent(createOkButton());
        buttonsLayout.addComponent(createCancelButton());

        // The buttons are created first, but the OK listener only reaches the form field when
        // clicked, after buildForm has assigned it.
        StudioForm form = buildForm();

        windowContent.addComponent(form);
        windowContent.addComponent(buttonsLayout);
        windowContent.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        setContent(windowContent);
        form.focus();
    }

    private StudioForm buildForm() {
        manifest = manifestRepository.loadManifest();
        // Fields are bound by property name, so "name" and "backgroundColor" must exist as bean
        // properties on the manifest class.
        form = new StudioForm(new BeanItem(manifest));

        final FormGridLayout formGridLayout = form.getContainer();
        final StudioFieldGroup fieldGroup = form.getFieldGroup();

        formGridLayout.addField(
                fieldGroup.buildAndBind(
                        messages.getMessage("PolymerSettingsWindow.field.appTitle"),
                        "name", TextField.class));

        formGridLayout.addField(
                fieldGroup.buildAndBind(
                        messages.getMessage("PolymerSettingsWindow.field.baseColor"),
                        "backgroundColor", TextField.class));

        return form;
    }

    private Button createOkButton() {
        Button okButton = new StudioButton();
        okButton.setWidth("75px");
        okButton.setCaption(messages.getMessage("ok"));
        okButton.addClickListener((Button.ClickListener) clickEvent -> save());
        // Ctrl+Enter anywhere in the window clicks the OK button
        addAction(new Button.ClickShortcut(okButton, KeyCode.ENTER, ModifierKey.CTRL));

        okButton.setDescription("Ctrl+Enter");
        // OK, and with it saving, is disabled while the app runs in dev mode. Cancel stays enabled
        // either way.
        okButton.setEnabled(!app.isDevMode());

        return okButton;
    }

    private Button createCancelButton() {
        Button cancelButton = new StudioButton();
        cancelButton.setWidth("75px");
        cancelButton.setCaption(messages.getMessage("cancel"));
        cancelButton.addClickListener((Button.ClickListener) clickEvent -> this.close());
        // Esc closes the window through the same listener as a click, discarding field edits.
        cancelButton.setClickShortcut(KeyCode.ESCAPE);

        cancelButton.setDescription("Esc");

        return cancelButton;
    }

    private void save() {
        // When commit returns false, nothing is saved and the window stays open with the user's
        // input.
        if (form.commit(app)) {
            manifestRepository.saveManifest(manifest);
            close();
        }
    }
}
