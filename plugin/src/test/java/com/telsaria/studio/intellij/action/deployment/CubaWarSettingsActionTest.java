package com.telsaria.studio.intellij.action.deployment;

import static com.telsaria.studio.host.ShownDialogs.find;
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
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.deployment.WarSubSection;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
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
 * The WAR node of the CUBA tree's deployment section: its declared settings action, run from the node's
 * context menu in the tree, opens the WAR settings dialog (under a display, such as Xvfb's), where building a WAR
 * can be turned on; confirmed, build.gradle gets the buildWar task with the dialog's settings.
 */
@Tag("ide")
@Tag("display")
class CubaWarSettingsActionTest {
    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    @Test
    void warNodeOpensTheWarSettingsDialogWhichWritesTheBuildWarTask() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // a project without a buildWar task yet
        ImportedProject.write(projectDir, "global");
        PluginHost host = ImportedProject.open(projectDir, root);
        // the pane shown in the project view, as the IDE shows the declared one for a CUBA project
        CubaProjectViewPane pane = new CubaProjectViewPane(host.getProject());
        ProjectView.getInstance(host.getProject()).addProjectPane(pane);
        pane.createComponent();
        StringBuilder seen = new StringBuilder();
        TreePath warPath = ReadAction.compute(() -> pathTo(pane.getTree().getModel(), WarSubSection.class, seen));
        assertNotNull(warPath, seen.toString());
        pane.getTree().setSelectionPath(warPath);

        // the tree's data context in the IDE: the frame's project, and what the pane answers for its selection
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : pane.getData(dataId);
        AnAction action = ActionManager.getInstance().getAction(CubaWarSettingsAction.ID);
        List<Window> before = List.of(Window.getWindows());
        CompletableFuture<Boolean> performed = CompletableFuture.supplyAsync(() -> ActionManager.performIfEnabled(action,
                AnActionEvent.createFromAnAction(action, null, ActionPlace.PROJECT_TREE.getPlace(), context)));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        String title = dialog.getTitle();
        SwingUtilities.invokeAndWait(() -> {
            find(dialog.getContentPane(), JBCheckBox.class, CdBundle.message("WarDeploymentPropertiesPanel.buildWar")).doClick();
            find(dialog.getRootPane(), AbstractButton.class, CommonBundle.getOkButtonText()).doClick();
        });
        assertTrue(performed.get(30, TimeUnit.SECONDS));

        assertEquals(CdBundle.message("WarDeploymentPropertiesPanel.title"), title);
        String buildGradle = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("build.gradle")).getText());
        assertTrue(buildGradle.endsWith("}\n\ntask buildWar(type: CubaWarBuilding) {\nsingleWar = false\n"
                + "appProperties = ['cuba.automaticDatabaseUpdate' : true]\nappHome = '../app_home'\n}"), buildGradle);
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
