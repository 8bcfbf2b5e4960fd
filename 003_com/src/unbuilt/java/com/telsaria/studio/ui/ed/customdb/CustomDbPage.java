/*
 * Page for creating a custom database type. A form bound to a new CustomDbType, prefilled with id
 * "custom" and caption "Custom Database", edits the id and name. On save the form is committed and
 * the target directory under the DDL generator's custom database folder is checked. If that
 * directory already exists, the user is asked before the generator writes the files. After
 * writing, a message lists the packages and the page closes.
 */
package com.telsaria.studio.ui.ed.customdb;

import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;

import java.io.File;

import javax.annotation.Nullable;

public class CustomDbPage extends AbstractPage {
    private final StudioForm form;
    private DdlGenerator ddlGenerator;
    private Project project;

    public CustomDbPage(App app, PageNavigator pageNavigator, Messages messages,
                        EditorSettings editorSettings, DdlGenerator ddlGenerator, Project project) {
        super(app, pageNavigator, messages, editorSettings);
        this.ddlGenerator = ddlGenerator;
        this.project = project;

        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        CustomDbType dbImportModel = new CustomDbType();
        dbImportModel.setId("custom");
        dbImportModel.setCaption("Custom Database");

        // The form edits this bean through the BeanItem, so a commit writes the id and caption
        // into dbImportModel, which afterSave reads back from the field group.
        BeanItem item = new BeanItem<>(dbImportModel);
        form = new StudioForm(item);
        form.setMakeFieldRequired(true);
        contentLayout.addComponent(form);

        TextField dbId = form.buildAndBind("DB type id", "id", TextField.class);
        // The id must pass DbIdValidator; failures show the CustomDbPage.idFieldNotValid message.
        dbId.addValidator(new DbIdValidator(this, messages.getMessage("CustomDbPage.idFieldNotValid")));
        form.addField(dbId);
        TextField dbName = form.buildAndBind("DB type name", "caption", TextField.class);
        form.addField(dbName);

        addButtonBeforeClose(createOkButton());
    }

    @Override
    public String getCaption() {
        return messages.getMessage("CreateCustomDbPage.caption");
    }

    @Override
    protected void afterSave(boolean showNotification) {
        // Nothing is written when commit returns false.
        if (form.commit(app)) {
            CustomDbType model = (CustomDbType) ((BeanItem<CustomDbType>) form.getFieldGroup().getItemDataSource()).getBean();
            // The directory is the custom database folder for the source path of the module found
            // for BeanAnnotation, plus a subfolder named by the id; for example, id "mydb" gives
            // <customDbDir>/mydb.
            File dbFilePath = new File(ddlGenerator.getCustomDbDir(project.getModule(BeanAnnotation.class).getSrcPath()),
                    model.getId());
            if (dbFilePath.exists()) {
                app.showOptionDialog(messages.getMessage("CustomDbPage.rewriteDir"),
                        messages.formatMessage("CustomDbPage.customDbExists", new Object[]{dbFilePath.getAbsolutePath()}),
                        new String[]{
                                messages.getMessage(Messages.Common.CONTINUE),
                                messages.getMessage(Messages.Common.CANCEL)
                        }, (CloseCallback) selection -> {
                            // Selection 0 is Continue, the first button. Cancel or any other
                            // selection leaves the files and the page untouched.
                            if (selection == 0) {
                                saveDatabase(model);
                            }
                        });
            } else {
                saveDatabase(model);
            }
        }
    }

    private void saveDatabase(CustomDbType dbImportModel) {
        ddlGenerator.createCustomDbFiles(dbImportModel);
        // The package is derived from the id; for example, "mydb" gives
        // com.telsaria.studio.db.mydb. The message shows it and the fixed persistence package
        // separated by an HTML line break.
        String enumsPackage = "com.telsaria.studio.db." + dbImportModel.getId();
        app.showMessage(messages.formatMessage("CustomDbPage.dbFilesCreated", new Object[]{enumsPackage + "<br>" + "com.telsaria.cuba.core.sys.persistence"}));
        // The page closes, passing false, only after the files have been created.
        pageManager.closePage(false);
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        // This page has no tab sheet, so it returns null.
        return null;
    }

    @Override
    public String getPageId() {
        return "custom_db";
    }

    @Override
    public void onShow() {
        // Publishes a PageSelectedEvent with id "custom_db_page" each time the page is shown.
        eventBus.publish(new PageSelectedEvent(this, "custom_db_page", null, null));
    }
}
