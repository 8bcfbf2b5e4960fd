/*
 * Dialog for editing a GenerationSettings bean. The form binds a required package-name field plus
 * one field for each remaining bean property. Saving first commits the form into the bean, then
 * hands the bean to a SettingsCommitter, whose answer decides whether the dialog closes.
 */
package com.telsaria.studio.ui.dbfirst.selecttables;

import com.telsaria.studio.common.model.GenerationSettings;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioFieldGroup;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

public class EntitySettingsDialog extends AbstractDialog {
    private StudioForm form;
    private GenerationSettings settings;
    private SettingsCommitter committer;

    public EntitySettingsDialog(App app, GenerationSettings settings) {
        super(app, "");
        this.settings = settings;

        setCaption(msg.getMessage("SelectTablesForMappingPanel.settings"));

        setWidth("550px");
        setHeight("480px");
        setResizable(false);

        // form is assigned only in initContentLayout, so that must already have run, or buildForm
        // fails on a null form. Because form has no field initializer, a value assigned during the
        // superclass constructor is kept.
        buildForm();
    }

    private void buildForm() {
        BeanItem entitySettings = new BeanItem(settings);
        form.setItemDataSource(entitySettings);

        StudioFieldGroup fieldGroup = form.getFieldGroup();
        FormGridLayout formLayout = form.getContainer();


        TextField packageNameTextField = fieldGroup.buildAndBind(msg.getMessage("SelectTablesForMappingPanel.packageName"), "packageName", TextField.class);

        packageNameTextField.setRequired(true);
        packageNameTextField.setRequiredError(msg.getMessage("SelectTablesForMappingPanel.packageNameIsRequired"));

        Project project = app.getBean(Project.class);

        // Overwrites any packageName the settings held with the project's root package plus
        // ".entity", so a root package com.example gives com.example.entity.
        packageNameTextField.setValue(project.getRootPackage() + ".entity");
        formLayout.addField(packageNameTextField);

        formLayout.addComponentInRow(new Label(msg.getMessage("SettingsDialog.systemColumnsMapping")));

        Label lbl = new Label();
        lbl.setCaption(msg.getMessage("SettingsDialog.attributes"));
        lbl.setValue(msg.getMessage("SettingsDialog.columns"));
        formLayout.addField(lbl);

        // Each settings property not bound above gets a field captioned from "SettingsDialog."
        // plus its name. "empty" is skipped because the isEmpty method, which the panel calls,
        // shows up as a bean property of that name.
        for (Object propertyId : fieldGroup.getUnboundPropertyIds()) {
            if ("empty".equals(propertyId))
                continue;
            formLayout.addField(fieldGroup.buildAndBind(msg.getMessage("SettingsDialog." + propertyId), propertyId));
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        form = new StudioForm();
        contentLayout.addComponent(form);
        contentLayout.setExpandRatio(form, 1);
        super.initContentLayout(contentLayout, buttonsLayout);
    }

    @Override
    protected void commit() {
        // The dialog closes only when the form commits, a committer is set and that committer
        // returns true; with no committer it stays open.
        if (form.commit(app)) {
            if (committer != null && committer.commit(settings)) {
                close();
            }
        }
    }

    public void setCommitter(SettingsCommitter committer) {
        this.committer = committer;
    }
}
