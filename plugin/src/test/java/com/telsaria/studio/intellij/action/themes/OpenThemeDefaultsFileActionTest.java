/*
 * Builds a project folder with one theme under the web module, opens it, and shows a
 * CubaProjectViewPane in the project view. It walks the pane's tree to the first ThemeSection node
 * and selects it. The registered "OpenThemeDefaultsFileAction" is then performed from the
 * project-tree place. The data context layers the project, a recording IdeView and the pane's own
 * answers, and the test checks that the action asked the view to select the theme's defaults file.
 * The selection must be set before the action runs, because pane.getData is what answers for it.
 */
package com.telsaria.studio.intellij.action.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.ide.IdeView;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.genericui.ThemeSection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A theme's node in the CUBA tree, on a project folder with a web module holding the theme: the declared action
 * that opens the theme's variables, run from the node's context menu, selects the theme's defaults file in the
 * project view.
 */
@Tag("ide")
class OpenThemeDefaultsFileActionTest {
    /**
     * JUnit supplies a fresh empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Owns the opened host; disposed in tearDown so nothing the host registered outlives the test.
     */
    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        Disposer.dispose(root);
    }

    /**
     * Creates missing parent directories, then writes the text as UTF-8, replacing any existing
     * file.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void themeNodeSelectsTheThemeDefaultsFile() throws Exception {
        write("modules/web/themes/mytheme/mytheme-defaults.scss", "$v-font-size: 14px;\n");
        ImportedProject.write(projectDir, "global", "core", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        Project project = host.getProject();
        // the pane shown in the project view, as the IDE shows the declared one for a CUBA project
        CubaProjectViewPane pane = new CubaProjectViewPane(project);
        // Registering the pane with the project view makes it one of that view's panes before its
        // tree component is built.
        ProjectView.getInstance(project).addProjectPane(pane);
        // Builds the tree component; getTree is used only after this call.
        pane.createComponent();
        StringBuilder seen = new StringBuilder();
        // The walk runs inside a read action, so any PSI the model reads while building its
        // children is read under the platform's read lock; seen collects the visited node classes
        // as the failure message.
        TreePath themePath = ReadAction.compute(() -> pathTo(pane.getTree().getModel(), ThemeSection.class, seen));
        assertNotNull(themePath, seen.toString());
        pane.getTree().setSelectionPath(themePath);

        // the tree's data context in the IDE: the frame's project, the project view, and what the pane answers
        List<PsiElement> selected = new ArrayList<>();
        // Records each element passed to selectElement instead of moving a real selection. It
        // offers no directories, and getOrChooseDirectory returns null, so the recorded list is
        // the only result the action can leave here.
        IdeView view = new IdeView() {
            @Override
            public void selectElement(@NotNull PsiElement element) {
                selected.add(element);
            }

            @NotNull
            @Override
            public PsiDirectory[] getDirectories() {
                return PsiDirectory.EMPTY_ARRAY;
            }

            @Override
            public PsiDirectory getOrChooseDirectory() {
                return null;
            }
        };
        // Checked in order: the project key first, then IDE_VIEW to the stub, and any other id to
        // the pane. The pane's own answers for these two keys are therefore never used.
        DataContext context = dataId -> CommonDataKeys.PROJECT.is(dataId) ? project
                : LangDataKeys.IDE_VIEW.is(dataId) ? view : pane.getData(dataId);
        AnAction action = ActionManager.getInstance().getAction("OpenThemeDefaultsFileAction");

        // The place string comes from the plugin's PROJECT_TREE place; the assertion requires
        // performIfEnabled to report true.
        assertTrue(ActionManager.performIfEnabled(action,
                AnActionEvent.createFromAnAction(action, null, ActionPlace.PROJECT_TREE.getPlace(), context)));

        // Exactly one selectElement call is expected, so selecting nothing or several elements
        // both fail.
        assertEquals(1, selected.size());
        // The cast assumes the selected element is a file.
        assertEquals("mytheme-defaults.scss", ((PsiFile) selected.get(0)).getName());
    }

    /** The path to the first node of the type in the tree, breadth first. */
    private static TreePath pathTo(TreeModel model, Class<?> type, StringBuilder seen) {
        List<TreePath> level = List.of(new TreePath(model.getRoot()));
        // Examines at most eight levels: depth 0 is the root, so a matching node at depth 8 or
        // deeper is never reached and null is returned.
        for (int depth = 0; depth < 8 && !level.isEmpty(); depth++) {
            List<TreePath> next = new ArrayList<>();
            for (TreePath path : level) {
                Object node = path.getLastPathComponent();
                // Each node's class name is indented two spaces per level. For example, a
                // grandchild of the root gets four spaces.
                seen.append("  ".repeat(depth)).append(node.getClass().getSimpleName()).append('\n');
                // Levels are scanned in model order, so the match is the shallowest one, and among
                // nodes at that depth, the first one.
                if (type.isInstance(node)) {
                    return path;
                }
                for (int i = 0; i < model.getChildCount(node); i++) {
                    next.add(path.pathByAddingChild(model.getChild(node, i)));
                }
            }
            level = next;
        }
        // Reached when the tree runs out of nodes or the depth limit is hit without a match.
        return null;
    }
}
