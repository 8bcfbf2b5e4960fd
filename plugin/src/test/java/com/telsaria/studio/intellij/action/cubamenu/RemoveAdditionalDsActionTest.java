package com.telsaria.studio.intellij.action.cubamenu;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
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
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;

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
 * An additional data store's node in the CUBA tree: the declared remove action, run from the node's context
 * menu and confirmed (under a display, such as Xvfb's), takes the store's data source out of the core module's
 * Tomcat context and keeps the main one.
 */
@Tag("ide")
@Tag("display")
class RemoveAdditionalDsActionTest {
    private static final String CONTEXT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>\n"
            + "    <Resource name=\"jdbc/CubaDS\" type=\"javax.sql.DataSource\" maxIdle=\"2\" maxTotal=\"20\""
            + " maxWaitMillis=\"5000\" driverClassName=\"org.hsqldb.jdbc.JDBCDriver\""
            + " username=\"sa\" password=\"\" url=\"jdbc:hsqldb:hsql://localhost:9010/demo\"/>\n"
            + "    <Resource name=\"jdbc/reports\" type=\"javax.sql.DataSource\" maxIdle=\"2\" maxTotal=\"20\""
            + " maxWaitMillis=\"5000\" driverClassName=\"org.postgresql.Driver\""
            + " username=\"cuba\" password=\"cuba\" url=\"jdbc:postgresql://localhost/reports\"/>\n</Context>\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void removesTheStoreDataSourceFromTheTomcatContext() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the confirmation needs a display");
        Path context = projectDir.resolve("modules/core/web/META-INF/context.xml");
        Files.createDirectories(context.getParent());
        Files.write(context, CONTEXT.getBytes(StandardCharsets.UTF_8));
        PluginHost host = new PluginHost(projectDir, root);
        Project project = host.getProject();
        // what the Gradle import of the project leaves in StudioProject: its platform, its main and additional stores
        StudioProject studioProject = StudioProject.getInstance(project);
        studioProject.setArtifactGroup("com.demo");
        studioProject.setBaseProjectsGroup(new BaseProjectsGroup("cuba", "7.2.5", "7.2.5", List.of(), List.of(), null));
        studioProject.getMainDataStore().setDbProperties(
                DbProperties.create("jdbc:hsqldb:hsql://localhost:9010/demo", DbType.HSQL));
        RdbmsStore reports = new RdbmsStore("reports", studioProject, new DataStoreProviderId.JNDI("jdbc/reports"));
        reports.setDbProperties(DbProperties.create("jdbc:postgresql://localhost/reports", DbType.POSTGRES));
        studioProject.getDataStores().add(reports);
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
        AnAction action = ActionManager.getInstance().getAction("RemoveAdditionalDsAction");
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action,
                AnActionEvent.createFromAnAction(action, null, ActionPlace.PROJECT_TREE.getPlace(), dataContext)));
        JDialog confirmation = shownDialog(before);
        assertNotNull(confirmation, () -> "no confirmation shown: " + performed.getNow(null));
        SwingUtilities.invokeLater(() -> find(confirmation.getRootPane(), AbstractButton.class, "Yes").doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        // the host keeps the edited context in its PSI (it saves nothing)
        String written = ReadAction.compute(() ->
                PsiManager.getInstance(project).findFile(host.findFile("modules/core/web/META-INF/context.xml")).getText());
        assertFalse(written.contains("jdbc/reports"), written);
        assertTrue(written.contains("jdbc/CubaDS"), written);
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
