package com.telsaria.studio.intellij.action.deployment;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.findWhere;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.CommonBundle;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBTextField;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.UberJar;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.deployment.UberJarSubSection;
import com.telsaria.studio.intellij.ui.deployment.CoreContextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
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
 * The uber JAR node of the CUBA tree's deployment section: its declared settings action, run from the node's
 * context menu in the tree, opens the uber JAR settings dialog (under a display, such as Xvfb's) on the project's
 * uber JAR settings: building it turned on, its web port shown; another web port confirmed, build.gradle's
 * buildUberJar task has it. The Jetty environment field's Generate writes jetty-env.xml from the studio's template
 * (modules/backend/templates/deployment) with the project's main data store.
 */
@Tag("ide")
@Tag("display")
class CubaUberJarSettingsActionTest {
    private static final String TASK = "\ntask buildUberJar(type: CubaUberJarBuilding) {\n"
            + "    coreJettyEnvPath = 'modules/core/web/META-INF/jetty-env.xml'\n    webPort = 8090\n"
            + "    appProperties = ['cuba.automaticDatabaseUpdate' : true]\n}\n";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    private PluginHost host;
    /** The action's performing, which ends when its dialog closes. */
    private CompletableFuture<Boolean> performed;

    /**
     * The project as the import of a project with a buildUberJar task on port 8090 leaves it (hold /tmp/hsql9010.lock:
     * its main store's HSQL server starts), its CUBA tree's uber JAR node selected and the declared settings action run
     * from there: the dialog it shows.
     */
    private JDialog openUberJarSettings() throws Exception {
        Path contextXml = projectDir.resolve("modules/core/web/META-INF/context.xml");
        Files.createDirectories(contextXml.getParent());
        Files.writeString(contextXml, "<Context>\n    <Resource name=\"jdbc/CubaDS\" username=\"sa\" password=\"\""
                + " url=\"jdbc:hsqldb:hsql://localhost:9010/demo\"/>\n</Context>\n");
        ImportedProject.write(projectDir, "global", "core");
        Files.writeString(projectDir.resolve("build.gradle"), TASK, StandardOpenOption.APPEND);
        host = ImportedProject.open(projectDir, root);
        // only Gradle gives the task its type (from the platform's Gradle plug-in), so the host's import leaves the uber
        // JAR settings unset: those the import of this task gives
        UberJar uberJar = new UberJar();
        uberJar.setCustomJettyEnvironmentXml("modules/core/web/META-INF/jetty-env.xml");
        uberJar.setWebPort(8090);
        uberJar.setAppProperties("['cuba.automaticDatabaseUpdate' : true]");
        StudioProject.getInstance(host.getProject()).setUberJar(uberJar);
        // the pane shown in the project view, as the IDE shows the declared one for a CUBA project
        CubaProjectViewPane pane = new CubaProjectViewPane(host.getProject());
        ProjectView.getInstance(host.getProject()).addProjectPane(pane);
        pane.createComponent();
        StringBuilder seen = new StringBuilder();
        TreePath uberJarPath = ReadAction.compute(() -> pathTo(pane.getTree().getModel(), UberJarSubSection.class, seen));
        assertNotNull(uberJarPath, seen.toString());
        pane.getTree().setSelectionPath(uberJarPath);

        // the tree's data context in the IDE: the frame's project, and what the pane answers for its selection
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : pane.getData(dataId);
        AnAction action = ActionManager.getInstance().getAction(CubaUberJarSettingsAction.ID);
        List<Window> before = List.of(Window.getWindows());
        performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action,
                AnActionEvent.createFromAnAction(action, null, ActionPlace.PROJECT_TREE.getPlace(), context)));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        return dialog;
    }

    @Test
    void uberJarNodeOpensTheUberJarSettingsDialogWhichChangesTheBuildUberJarTask() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        JDialog dialog = openUberJarSettings();
        String title = dialog.getTitle();
        List<String> texts = new ArrayList<>();
        boolean[] building = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            building[0] = find(dialog.getContentPane(), JBCheckBox.class, "Build uber jar").isSelected();
            texts(dialog.getContentPane(), texts);
            findWhere(dialog.getContentPane(), JBTextField.class, field -> "8090".equals(field.getText())).setText("8091");
        });
        SwingUtilities.invokeLater(() -> find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals(CdBundle.message("UberJarDeploymentPropertiesPanel.title"), title);
        assertTrue(building[0]);
        assertTrue(texts.contains("8090"), texts.toString());
        String buildGradle = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("build.gradle")).getText());
        assertTrue(buildGradle.endsWith(TASK.replace("8090", "8091")), buildGradle);
    }

    @Test
    void generateWritesTheJettyEnvironmentOfTheMainDataStore() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        JDialog dialog = openUberJarSettings();
        // the Jetty environment field's Generate, confirmed in its data store dialog (filled from the main data store)
        List<Window> before = List.of(Window.getWindows());
        SwingUtilities.invokeLater(() -> find(findWhere(dialog.getContentPane(), CoreContextField.class, field -> true),
                AbstractButton.class, CdBundle.message("CloudDeploymentPropertiesPage.generate")).doClick());
        JDialog dataStore = shownDialog(before);
        assertNotNull(dataStore, "no data store dialog shown");
        SwingUtilities.invokeAndWait(() -> find(dataStore.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick());
        SwingUtilities.invokeLater(() -> find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getCancelButtonText()).doClick());
        performed.get(30, TimeUnit.SECONDS);

        String jettyEnv = ReadAction.compute(() -> PsiManager.getInstance(host.getProject())
                .findFile(host.findFile("modules/core/web/META-INF/jetty-env.xml")).getText());
        assertTrue(jettyEnv.contains("<Arg>jdbc/CubaDS</Arg>"), jettyEnv);
        assertTrue(jettyEnv.contains("<Set name=\"driverClassName\">org.hsqldb.jdbc.JDBCDriver</Set>"), jettyEnv);
        assertTrue(jettyEnv.contains("<Set name=\"url\">jdbc:hsqldb:hsql://localhost:9010/demo</Set>"), jettyEnv);
        assertTrue(jettyEnv.contains("<Set name=\"username\">sa</Set>"), jettyEnv);
    }

    /** The texts of the container's text fields. */
    private static void texts(Container container, List<String> texts) {
        for (Component child : container.getComponents()) {
            if (child instanceof JBTextField) {
                texts.add(((JBTextField) child).getText());
            } else if (child instanceof Container) {
                texts((Container) child, texts);
            }
        }
    }

    /** The path to the first node of the type in the tree, breadth first. */
    private static TreePath pathTo(TreeModel model, Class<?> type, StringBuilder seen) {
        List<TreePath> level = List.of(new TreePath(model.getRoot()));
        for (int depth = 0; depth < 6 && !level.isEmpty(); depth++) {
            List<TreePath> next = new ArrayList<>();
            for (TreePath path : level) {
                Object node = path.getLastPathComponent();
                seen.append("  ".repeat(depth)).append(node.getClass().getSimpleName()).append('\n');
                if (type.isInstance(node)) {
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
