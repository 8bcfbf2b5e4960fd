package com.telsaria.studio.intellij.action.cubamenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An additional data store's node in the CUBA tree: the declared edit action, run from the node's context menu,
 * opens the store's editor (under a display, such as Xvfb's) on the store; once renamed there and confirmed, the
 * store's data source in the core module's Tomcat context is renamed in place, its persistence file and app properties
 * take the new name, and the store's JDBC driver, which the core module's dependencies in build.gradle lacked, is added.
 */
@Tag("ide")
@Tag("display")
class EditDataStoreActionTest {
    private static final String CONTEXT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>\n"
            + "    <Resource name=\"jdbc/CubaDS\" type=\"javax.sql.DataSource\" maxIdle=\"2\" maxTotal=\"20\""
            + " maxWaitMillis=\"5000\" driverClassName=\"org.hsqldb.jdbc.JDBCDriver\""
            + " username=\"sa\" password=\"\" url=\"jdbc:hsqldb:hsql://localhost:9010/demo\"/>\n"
            + "    <Resource name=\"jdbc/reports\" type=\"javax.sql.DataSource\" maxIdle=\"2\" maxTotal=\"20\""
            + " maxWaitMillis=\"5000\" driverClassName=\"org.postgresql.Driver\""
            + " username=\"cuba\" password=\"cuba\" url=\"jdbc:postgresql://localhost/reports\"/>\n</Context>\n";

    /** The core's JDBC drivers in build.gradle. */
    private static final String JDBC = "        jdbc('org.hsqldb:hsqldb:2.4.1')\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void renamesTheStoreDataSourceAndAddsItsDriverToTheBuild() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display");
        PluginHost host = open();
        Project project = host.getProject();
        // the pane shown in the project view, as the IDE shows the declared one for a CUBA project
        CubaProjectViewPane pane = new CubaProjectViewPane(project);
        ProjectView.getInstance(project).addProjectPane(pane);
        pane.createComponent();
        StringBuilder seen = new StringBuilder();
        TreePath storePath = ReadAction.compute(() -> pathTo(pane.getTree().getModel(), seen));
        assertNotNull(storePath, seen.toString());
        pane.getTree().setSelectionPath(storePath);

        // the tree's data context in the IDE: the frame's project, and what the pane answers for its selection
        DataContext dataContext = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : pane.getData(dataId);
        AnAction action = ActionManager.getInstance().getAction("cuba.editDataStore");
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action,
                AnActionEvent.createFromAnAction(action, null, ActionPlace.PROJECT_TREE.getPlace(), dataContext)));
        JDialog editor = shownDialog(before);
        assertNotNull(editor, () -> "no editor shown: " + performed.getNow(null));
        String[] shownName = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            JBTextField name = fieldAfter(editor.getContentPane(), PmResourceBundle.message("DataStoreEditor.name"));
            shownName[0] = name.getText();
            name.setText("archive");
        });
        SwingUtilities.invokeLater(() -> find(editor.getRootPane(), AbstractButton.class, "OK").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // the host keeps the edited context in its PSI (it saves nothing)
        String written = ReadAction.compute(() ->
                PsiManager.getInstance(project).findFile(host.findFile("modules/core/web/META-INF/context.xml")).getText());
        assertEquals("reports", shownName[0]);
        assertTrue(written.contains("<Resource name=\"jdbc/archive\""), written);
        assertFalse(written.contains("jdbc/reports"), written);
        assertTrue(written.contains("jdbc/CubaDS"), written);
        String buildGradle = ReadAction.compute(() ->
                PsiManager.getInstance(project).findFile(host.findFile("build.gradle")).getText());
        assertTrue(buildGradle.contains("jdbc('org.hsqldb:hsqldb:2.4.1')"), buildGradle);
        assertTrue(buildGradle.contains("jdbc('org.postgresql:postgresql:42.2.5')"), buildGradle);
        // the persistence file, named after the store, is renamed on the disk (through the host's local file system)
        assertFalse(Files.exists(projectDir.resolve("modules/global/src/com/demo/reports-persistence.xml")));
        assertTrue(Files.exists(projectDir.resolve("modules/global/src/com/demo/archive-persistence.xml")));
        String properties = ReadAction.compute(() ->
                PsiManager.getInstance(project).findFile(host.findFile("modules/core/src/com/demo/app.properties")).getText());
        assertTrue(properties.contains("cuba.additionalStores=archive"), properties);
        assertFalse(properties.contains("_reports"), properties);
    }

    /** The text field that follows the label with the given text (or the first one in the component after it). */
    private static JBTextField fieldAfter(Container container, String label) {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JBLabel && label.equals(((JBLabel) children[i]).getText()) && i + 1 < children.length) {
                return children[i + 1] instanceof JBTextField ? (JBTextField) children[i + 1]
                        : find((Container) children[i + 1], JBTextField.class, null);
            }
            if (children[i] instanceof Container) {
                JBTextField found = fieldAfter((Container) children[i], label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The project's global and core modules, imported as README's commands import it (hold /tmp/hsql9010.lock: its
     * main store's HSQL server starts): the core's Tomcat context with the main and the additional store's data
     * sources, its app properties naming its Spring context and the additional store, the store's persistence file in
     * the global module, and the core's JDBC drivers in build.gradle.
     */
    private PluginHost open() throws Exception {
        write("modules/core/web/META-INF/context.xml", CONTEXT);
        write("modules/core/web/WEB-INF/web.xml", "<web-app>\n    <context-param>\n"
                + "        <param-name>appPropertiesConfig</param-name>\n"
                + "        <param-value>classpath:com/demo/app.properties</param-value>\n"
                + "    </context-param>\n</web-app>\n");
        write("modules/core/src/com/demo/app.properties", "cuba.springContextConfig = +com/demo/spring.xml\n"
                + "cuba.additionalStores = reports\ncuba.dataSourceJndiName_reports = jdbc/reports\n"
                + "cuba.persistenceConfig_reports = +com/demo/reports-persistence.xml\n");
        write("modules/core/src/com/demo/spring.xml", "<beans xmlns=\"http://www.springframework.org/schema/beans\">\n</beans>\n");
        write("modules/global/src/com/demo/reports-persistence.xml", "<persistence/>\n");
        ImportedProject.write(projectDir, "global", "core");
        Path build = projectDir.resolve("build.gradle");
        Files.writeString(build, Files.readString(build).replace("compile(globalModule)\n", "compile(globalModule)\n" + JDBC));
        return ImportedProject.open(projectDir, root);
    }

    /** The path to the additional store's node in the tree, breadth first. */
    private static TreePath pathTo(TreeModel model, StringBuilder seen) {
        List<TreePath> level = List.of(new TreePath(model.getRoot()));
        for (int depth = 0; depth < 6 && !level.isEmpty(); depth++) {
            List<TreePath> next = new ArrayList<>();
            for (TreePath path : level) {
                Object node = path.getLastPathComponent();
                seen.append("  ".repeat(depth)).append(node).append('\n');
                if (node instanceof DataStoreSection && !((DataStoreSection) node).isMain()) {
                    return path;
                }
                for (int i = 0; i < model.getChildCount(node); i++) {
                    next.add(path.pathByAddingChild(model.getChild(node, i)));
                }
            }
            level = next;
        }
        return null;
    }
}
