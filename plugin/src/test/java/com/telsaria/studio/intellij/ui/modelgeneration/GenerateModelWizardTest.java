package com.telsaria.studio.intellij.ui.modelgeneration;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBCheckBox;
import com.telsaria.studio.backend.dbfirst.DbMappingManager;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbprop.HsqlDbProperties;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model generation wizard as the declared action cuba.generateModel opens it for a data store (the action offers
 * only stores that are not HSQL, and no other database runs here: the wizard is opened as the action opens it, on the
 * project's in-memory HSQL store), under a display: a table shown, selected and mapped, with "Create standard
 * screens" on its screens page, Finish writes the entity and its browser and editor from the plug-in's
 * "Entity browser and editor screens" template (modules/backend/templates/screen), registered in web-screens.xml and
 * the chosen menu.
 */
@Tag("ide")
@Tag("display")
class GenerateModelWizardTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of a project file as the plug-in left it (its edits stay in the files' PSI). */
    private static String text(PluginHost host, String path) {
        return ReadAction.compute(() -> PsiManager.getInstance(host.getProject()).findFile(host.findFile(path)).getText());
    }

    /** The showing dialog with the title, waited for up to 20 seconds. */
    private static JDialog dialog(String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static AbstractButton toolbarButton(JDialog dialog, String key) {
        return findWhere(dialog.getRootPane(), AbstractButton.class, b -> DbFirstResourceBundle.message(key).equals(b.getToolTipText()));
    }

    @Test
    void writesTheScreensOfTheMappedEntity() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard needs a display");
        // the platform's root entity interface (the platform library holds only its descriptor)
        write("modules/global/src/com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("modules/global/src/com/demo/metadata.xml", "<metadata xmlns=\"http://schemas.telsaria.com/cuba/metadata.xsd\">\n"
                + "    <metadata-model root-package=\"com.demo\" namespace=\"demo\"/>\n</metadata>\n");
        write("modules/web/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/web-app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/web/src/com/demo/web-app.properties",
                "cuba.windowConfig = com/demo/web-screens.xml\ncuba.menuConfig = com/demo/web-menu.xml\n");
        write("modules/web/src/com/demo/web-screens.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<screen-config xmlns=\"http://schemas.telsaria.com/cuba/screens.xsd\">\n</screen-config>\n");
        write("modules/web/src/com/demo/web-menu.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<menu-config xmlns=\"http://schemas.telsaria.com/cuba/menu.xsd\">\n"
                + "    <menu id=\"application-demo\">\n    </menu>\n</menu-config>\n");
        ImportedProject.write(projectDir, "global", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        StudioProject studioProject = StudioProject.getInstance(host.getProject());
        // kept by hand: an in-memory store that the test fills (no database server runs here)
        studioProject.setMainDbProperties(new HsqlDbProperties().setUrl("jdbc:hsqldb:mem:generatemodel"));
        RdbmsStore store = studioProject.getMainDataStore();
        try (Connection connection = DbManager.getInstance(host.getProject()).getConnection(store);
             Statement statement = connection.createStatement()) {
            // no primary key: the project loads no base entities for a key to inherit from (DbMappingManagerTest)
            statement.execute("create table DEMO_CUSTOMER (CODE varchar(36), NAME varchar(50))");
        }

        // what the action does for the chosen store
        DbMappingManager.getInstance(host.getProject()).setDataStore(store);
        ApplicationManager.getApplication().invokeLater(() -> new GenerateModelWizard(host.getProject(), store).show());
        JDialog wizard = dialog(DbFirstResourceBundle.message("GenerateModelFromDbPage.caption"));
        assertNotNull(wizard, "no wizard shown");
        SwingUtilities.invokeAndWait(() -> {
            toolbarButton(wizard, "SelectTablesForMappingPanel.showTables").doClick();
            toolbarButton(wizard, "SelectTablesForMappingPanel.selectAll").doClick();
            find(wizard.getRootPane(), AbstractButton.class, "Next").doClick();
        });
        // the mapping asks whether to go on with the table's missing key
        List<Window> before = List.of(Window.getWindows());
        SwingUtilities.invokeLater(() -> find(wizard.getRootPane(), AbstractButton.class, "Next").doClick());
        JDialog problems = shownDialog(before);
        assertNotNull(problems, "no question about the mapping's problems");
        SwingUtilities.invokeAndWait(() -> find(problems.getRootPane(), AbstractButton.class, "Yes").doClick());
        // the screens page: standard screens (browser and editor) in the web module, in the project's menu
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(find(wizard.getRootPane(), JBCheckBox.class, "Create standard screens").isSelected());
            find(wizard.getRootPane(), AbstractButton.class, "Next").doClick();
            find(wizard.getRootPane(), AbstractButton.class, "Finish").doClick();
        });

        String screens = text(host, "modules/web/src/com/demo/web-screens.xml");
        assertTrue(screens.contains("<screen id=\"demo_DemoCustomer.browse\" template=\"com/demo/web/democustomer/demoCustomer-browse.xml\"/>")
                && screens.contains("<screen id=\"demo_DemoCustomer.edit\" template=\"com/demo/web/democustomer/demoCustomer-edit.xml\"/>"), screens);
        assertTrue(text(host, "modules/web/src/com/demo/web-menu.xml").contains("<item screen=\"demo_DemoCustomer.browse\"/>"));
        String browse = text(host, "modules/web/src/com/demo/web/democustomer/demoCustomer-browse.xml");
        assertTrue(browse.contains("<column id=\"name\"/>") && browse.contains("<rows datasource=\"demoCustomersDs\"/>"), browse);
        assertTrue(text(host, "modules/web/src/com/demo/web/democustomer/DemoCustomerBrowse.java")
                .contains("public class DemoCustomerBrowse extends AbstractLookup"));
        assertTrue(text(host, "modules/web/src/com/demo/web/democustomer/demoCustomer-edit.xml").contains("<field property=\"name\"/>"));
        assertTrue(text(host, "modules/web/src/com/demo/web/democustomer/DemoCustomerEdit.java")
                .contains("public class DemoCustomerEdit extends AbstractEditor<DemoCustomer>"));
    }
}
