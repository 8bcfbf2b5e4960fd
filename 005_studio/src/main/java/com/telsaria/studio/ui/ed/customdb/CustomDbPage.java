/*
 * Builds the page that creates a custom database type: the constructor binds a form to a new
 * CustomDbInfo prefilled with id "custom" and caption "Custom Database", and an OK button added to
 * the caption calls apply. apply commits the form and works out the target folder from the id
 * under the custom DB folder of the Core module's source path. If that folder already exists, the
 * user must confirm before _apply generates the files through CustomDbLoader, shows which packages
 * were written, and closes the page.
 */
package com.telsaria.studio.ui.ed.customdb;

import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.CustomDbInfo;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Button;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;

import java.io.File;

import javax.annotation.Nullable;

public class CustomDbPage extends AbstractPage {

    private final StudioForm form;

    private CustomDbLoader customDbLoader;

    private Project project;

    public CustomDbPage(App app,
                        PageContainer pageContainer,
                        Messages msg,
                        StatManager statManager,
                        CustomDbLoader customDbLoader,
                        Project project) {
        super(app, pageContainer, msg, statManager);
        this.customDbLoader = customDbLoader;
        this.project = project;

        // The content margin and spacing are only visual; the form added below is the page's sole
        // component.
        content.setMargin(true);
        content.setSpacing(true);

        CustomDbInfo newCustomDb = new CustomDbInfo();
        newCustomDb.setId("custom");
        newCustomDb.setCaption("Custom Database");

        BeanItem<CustomDbInfo> customDbItem = new BeanItem(newCustomDb);
        form = new StudioForm(customDbItem);
        // Every field built from here on is marked required, so both the id and the caption must
        // be filled before commit can succeed.
        form.setMakeFieldRequired(true);
        content.addComponent(form);

        TextField idField = form.buildAndBind("DB type id", "id",
                TextField.class);
        // The id later becomes a folder name under the custom DB folder and part of a package name
        // in _apply, so it is checked by DbIdValidator before commit accepts it.
        idField.addValidator(new DbIdValidator(this, msg.get("CustomDbPage.idFieldNotValid")));
        form.addField(idField);

        TextField captionField = form.buildAndBind("DB type name", "caption",
                TextField.class);
        form.addField(captionField);

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);
    }

    @Override
    public String getPageCaption() {
        return msg.get("CreateCustomDbPage.caption");
    }

    @Override
    protected void apply(boolean close) {
        // If the form fails to commit (for example an empty or invalid id), nothing is written and
        // the page stays open.
        if (!form.commit(app)) {
            return;
        }

        // The cast holds because the form was built from a BeanItem of CustomDbInfo in the
        // constructor, so getBean returns the edited object.
        BeanItem<CustomDbInfo> itemDataSource = (BeanItem<CustomDbInfo>) form.getFieldGroup().getItemDataSource();
        CustomDbInfo customDbInfo = itemDataSource.getBean();

        File customDbDir = customDbLoader.getCustomDbDir(
                project.getModule(Module.Core.class).getSrcPath());

        File targetDbDir = new File(customDbDir, customDbInfo.getId());
        // If a folder with this id already exists, the user must choose first: option 0 is
        // Continue, the first entry in the array, and only that choice calls _apply. Cancel or any
        // other result leaves the files and the page as they are.
        if (targetDbDir.exists()) {
            app.showOptionsDialog(msg.get("CustomDbPage.rewriteDir"),
                    msg.format("CustomDbPage.customDbExists", targetDbDir.getAbsolutePath()),
                    new String[]{msg.get(Messages.Common.CONTINUE),
                            msg.get(Messages.Common.CANCEL)},
                    result -> {
                        if (result == 0) {
                            _apply(customDbInfo);
                        }
                    });
        } else {
            _apply(customDbInfo);
        }
    }

    private void _apply(CustomDbInfo bean) {
        customDbLoader.createCustomDbFiles(bean);

        // Both package names are only shown to the user; for id "oracle2" the first line reads
        // com.telsaria.studio.db.oracle2.
        String studioDbPath = "com.telsaria.studio.db." + bean.getId();
        String platformImplPath = "com.telsaria.cuba.core.sys.persistence";
        app.showWrapNotification(msg.format("CustomDbPage.dbFilesCreated",
                studioDbPath + "<br>" + platformImplPath));

        // The page closes only after the files are created, so a failure in createCustomDbFiles
        // leaves it open.
        pageContainer.closePage(false);
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        // The page has no tabs, so it returns null, which the @Nullable contract allows.
        return null;
    }

    @Override
    public String getName() {
        return "custom_db";
    }

    @Override
    public void opened() {
        // On opening, this posts a help context change so that help shows the "custom_db_page"
        // topic.
        eventEngine.post(new HelpContextChangeEvent(this, "custom_db_page", null, null));
    }
}
