package com.telsaria.studio.ui.dbfirst;

import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.MappingEntity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PlatformArtifacts;
import com.telsaria.studio.ui.app.StudioSessionFixture;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.ui.ed.attr.CreateAttributeWindow;
import com.telsaria.studio.ui.ed.attr.appender.AttributesAppendWindow;
import com.vaadin.ui.Form;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Window;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.telsaria.studio.ui.app.StudioSessionFixture.click;
import static com.telsaria.studio.ui.app.StudioSessionFixture.find;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 32 with "Create standard screens", on a project opened on the platform (PlatformArtifacts): a table
 * mapped to an entity is saved with its browser and editor, written from the studio's templates
 * (modules/backend/templates/sd/cuba-templates/screen: browse-screen, editor-screen) and registered in the web
 * module's screens and menu; then a collection attribute added to that entity is added to its editor.
 */
class GenerateModelScreensTest {

    @TempDir
    Path dir;

    /**
     * Data model > Generate model: Show tables, SALES_ORDER selected, Next maps it; the page then goes on to
     * the screens step, with browser and editor screens for the entity, and saves the model from the scripts step.
     */
    private static void generateOrderWithScreens(StudioSessionFixture studio) throws Exception {
        studio.await(() -> studio.find(Label.class, l -> String.valueOf(l.getValue()).startsWith("ProjectView.hsqlStatus")) != null);
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:9010/sales", "sa", "");
             Statement s = c.createStatement()) {
            // the platform's tables, as "Create database" leaves them: the page opens only when they exist
            s.execute("create table SYS_DB_CHANGELOG (SCRIPT_NAME varchar(300) not null primary key)");
            s.execute("create table SEC_USER (ID varchar(36) not null primary key)");
            s.execute("create table SALES_ORDER (ID varchar(36) not null primary key, NUM integer)");
        }
        studio.ui(() -> click(studio.find(DataModelNavigatorContent.class, n -> true),
                "DataModelNavigatorContent.generateModelFromDb"));
        GenerateModelFromDbPage page = (GenerateModelFromDbPage) studio.page();
        studio.ui(() -> click(page.getPageLayout(), "SelectTablesForMappingPanel.showTables"));
        Grid grid = studio.ui(() -> find(page.getPageLayout(), Grid.class, g -> true));
        studio.await(() -> !grid.getContainerDataSource().getItemIds().isEmpty());
        studio.ui(() -> {
            grid.select(grid.getContainerDataSource().getItemIds().stream()
                    .filter(e -> "SALES_ORDER".equalsIgnoreCase(((MappingEntity) e).getClearTable())).findFirst().orElseThrow());
            click(page.getPageLayout(), "GenerateModelFromDbPage.next");
            // the mapping step's Next goes on only with a subscription (GenerateModelMappingTest); from behind
            // that check, what it does then: the screens step gets the mapped entities
            page.screensPanel.setEntities(page.mappingPanel.getSuccessfulMappedEntities());
            page.activatePanel = page.screensPanel;
            page.screensPanel.activate();
            // the entity's row in the screens step: browser and editor screens
            page.screensPanel.getMappedEntities().get(0).setStandardScreensType(MappingEntity.StandardScreensType.BROWSER_AND_EDITOR);
            click(page.getPageLayout(), "GenerateModelFromDbPage.next");
            click(page.getPageLayout(), "Ctrl+Enter");
            click(studio.find(OptionsDialog.class, d -> true), "ok");
        });
        studio.await(() -> studio.find(OptionsDialog.class, d -> true) == null);
    }

    @Test
    void theEntityIsSavedWithItsBrowserAndEditor() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            generateOrderWithScreens(studio);
            String web = "modules/web/src/com/company/sales/";
            String screens = studio.read(web + "web-screens.xml");
            assertTrue(screens.contains("<screen id=\"sales$SalesOrder.browse\"\n            template=\"com/company/sales/web/salesorder/salesOrder-browse.xml\"/>"), screens);
            assertTrue(screens.contains("<screen id=\"sales$SalesOrder.edit\"\n            template=\"com/company/sales/web/salesorder/salesOrder-edit.xml\"/>"), screens);
            assertTrue(studio.read(web + "web-menu.xml").contains("<item screen=\"sales$SalesOrder.browse\"/>"));

            String browse = studio.read(web + "web/salesorder/salesOrder-browse.xml");
            assertTrue(browse.contains("<column id=\"num\"/>") && browse.contains("<rows datasource=\"salesOrdersDs\"/>"), browse);
            assertTrue(studio.read(web + "web/salesorder/SalesOrderBrowse.java").contains("public class SalesOrderBrowse extends AbstractLookup"));
            String edit = studio.read(web + "web/salesorder/salesOrder-edit.xml");
            assertTrue(edit.contains("<fieldGroup datasource=\"salesOrderDs\"") && edit.contains("<field property=\"num\"/>"), edit);
            assertTrue(studio.read(web + "web/salesorder/SalesOrderEdit.java").contains("public class SalesOrderEdit extends AbstractEditor<SalesOrder>"));
        }
    }

    /**
     * The entity designer's save with a new many-to-many attribute, on the generated entity: AttributesAppendWindow
     * offers the generated editor's field group, and its OK adds the attribute's table
     * (modules/backend/templates/sd/collectionAttributeTable.xml) and collection datasource to the editor.
     */
    @Test
    void aNewCollectionAttributeIsAddedToTheEditorAsATable() throws Exception {
        try (StudioSessionFixture studio = PlatformArtifacts.openPlatformProject(dir, s -> { })) {
            generateOrderWithScreens(studio);
            Project project = studio.ui(() -> studio.app.getBean(Project.class));
            studio.ui(() -> {
                studio.find(DataModelNavigatorContent.class, n -> true)
                        .designEntity(project.getEntity("com.company.sales.entity.SalesOrder"), false);
                click(studio.page().getPageLayout(), "new");
                Window attribute = studio.find(CreateAttributeWindow.class, w -> true);
                Form form = find(attribute, Form.class, f -> true);
                form.getField("name").setValue("users");
                form.getField("mappingType").setValue(EntityAttribute.MappingType.ASSOCIATION);
                form.getField("type").setValue(project.getEntity("com.telsaria.cuba.security.entity.User"));
                form.getField("cardinality").setValue(EntityAttribute.Cardinality.MANY_TO_MANY);
                click(attribute, "Ctrl+Enter");
                click(studio.page().getPageLayout(), "Ctrl+Enter");
            });
            studio.await(() -> studio.find(AttributesAppendWindow.class, w -> true) != null);
            studio.ui(() -> {
                AttributesAppendWindow append = studio.find(AttributesAppendWindow.class, w -> true);
                click(append, "AttributesAppendWindow.selectAll");
                click(append, "ok");
            });
            String edit = studio.read("modules/web/src/com/company/sales/web/salesorder/salesOrder-edit.xml");
            assertTrue(edit.contains("<collectionDatasource id=\"usersDs\"\n                                  property=\"users\"/>"), edit);
            assertTrue(edit.contains("<rows datasource=\"usersDs\"/>") && edit.contains("<column id=\"login\"/>")
                    && edit.contains("<action id=\"add\"/>"), edit);
        }
    }
}
