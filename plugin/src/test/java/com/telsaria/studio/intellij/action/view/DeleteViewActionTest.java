/*
 * Builds a project with a Customer entity, JPA annotation sources and a views file holding two
 * views, then opens it and builds a CubaProjectViewPane. The test walks the pane's tree to the
 * first entity-view node, selects it and gets the pane's delete provider. The delete runs on a
 * pool thread while the test thread finds the confirmation dialog, reads its question and clicks
 * Yes on the event thread. It then waits for the delete to finish and checks the in-memory views
 * file text. The steps must run in this order: select, snapshot the windows, start the delete,
 * answer the dialog, then join.
 */
package com.telsaria.studio.intellij.action.view;

import static com.telsaria.studio.host.ShownDialogs.find;
import static com.telsaria.studio.host.ShownDialogs.shownDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.intellij.ide.DeleteProvider;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiManager;
import com.telsaria.studio.host.ImportedProject;
import com.telsaria.studio.host.PluginHost;
import com.telsaria.studio.intellij.ui.cubatree.CubaProjectViewPane;
import com.telsaria.studio.intellij.ui.cubatree.datamodel.CubaEntityViewTreeNode;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting a view selected in the CUBA project tree (the declared pane's delete provider runs DeleteViewAction
 * there): its confirmation (under a display, such as Xvfb's) names the view, and Yes takes the view out of the
 * views file.
 */
@Tag("ide")
@Tag("display")
class DeleteViewActionTest {
    /**
     * JUnit supplies a fresh empty directory for each test and deletes it afterwards.
     */
    @TempDir
    Path projectDir;

    /**
     * Owns the opened host; disposed after each test so nothing the host registered outlives it.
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

    /** The path to the first node of the type in the tree, breadth first. */
    private static TreePath pathTo(TreeModel model, Class<?> type, StringBuilder seen) {
        // Breadth-first walk, level by level, starting from a path holding only the root.
        List<TreePath> level = List.of(new TreePath(model.getRoot()));
        // Up to twelve levels are examined, depths 0 through 11; a deeper match yields null.
        for (int depth = 0; depth < 12 && !level.isEmpty(); depth++) {
            List<TreePath> next = new ArrayList<>();
            for (TreePath path : level) {
                Object node = path.getLastPathComponent();
                // Each line shows the class name plus the presentable text for platform tree
                // nodes, or the node's string form otherwise. This lets a failure message show
                // which views were in the tree.
                seen.append("  ".repeat(depth)).append(node.getClass().getSimpleName()).append(' ')
                        .append(node instanceof AbstractTreeNode ? ((AbstractTreeNode<?>) node).getPresentation().getPresentableText() : node).append('\n');
                // The first match in level and model order is returned, so the shallowest node
                // wins.
                if (type.isInstance(node)) {
                    return path;
                }
                // Children are queued in model order for the next level.
                for (int i = 0; i < model.getChildCount(node); i++) {
                    next.add(path.pathByAddingChild(model.getChild(node, i)));
                }
            }
            level = next;
        }
        // Returned when the tree is exhausted or the depth limit is reached without a match.
        return null;
    }

    @Test
    void deletesTheViewConfirmedInTheTree() throws Exception {
        // Assumptions abort the test as skipped rather than failed when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display");
        // the platform's root entity interface and the JPA annotations (the platform library here holds no classes)
        write("modules/global/src/" + "com/telsaria/cuba/core/entity/Entity.java",
                "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        write("modules/global/src/" + "javax/persistence/Entity.java", "package javax.persistence;\n\npublic @interface Entity {\n    String name() default \"\";\n}\n");
        write("modules/global/src/" + "javax/persistence/Table.java", "package javax.persistence;\n\npublic @interface Table {\n    String name() default \"\";\n}\n");
        write("modules/global/src/" + "com/demo/entity/Customer.java", "package com.demo.entity;\n\n"
                + "@javax.persistence.Entity(name = \"demo_Customer\")\n"
                + "@javax.persistence.Table(name = \"DEMO_CUSTOMER\")\n"
                + "public class Customer implements com.telsaria.cuba.core.entity.Entity {\n"
                + "    protected String name;\n}\n");
        // customer-view comes first and order-view second; the test expects the first view node
        // found to be customer-view, and the dialog's question confirms this.
        write("modules/global/src/" + "com/demo/views.xml", "<views xmlns=\"http://www.telsaria.com/schema/cuba/view.xsd\">\n"
                + "    <view entity=\"demo_Customer\" name=\"customer-view\"/>\n"
                + "    <view entity=\"demo_Order\" name=\"order-view\"/>\n"
                + "</views>\n");
        // Unlike the view-creation test, core and web modules are declared alongside global.
        ImportedProject.write(projectDir, "global", "core", "web");
        PluginHost host = ImportedProject.open(projectDir, root);
        CubaProjectViewPane pane = new CubaProjectViewPane(host.getProject());
        pane.createComponent();
        StringBuilder seen = new StringBuilder();
        // seen becomes the assertion message below, so a missing node prints the visited tree.
        TreePath viewPath = ReadAction.compute(() -> pathTo(pane.getTree().getModel(), CubaEntityViewTreeNode.class, seen));
        assertNotNull(viewPath, seen.toString());
        // The selection is what pane.getData reports to the delete provider, so it must be set
        // before the provider is asked.
        pane.getTree().setSelectionPath(viewPath);
        // The cast assumes the pane answers this key with a DeleteProvider; a null answer would
        // fail only when the delete runs.
        DeleteProvider delete = (DeleteProvider) pane.getData(PlatformDataKeys.DELETE_ELEMENT_PROVIDER.getName());

        // the tree's data context in the IDE: the frame's project, and what the pane answers for its selection
        List<Window> before = Arrays.asList(Window.getWindows());
        // Runs off the test thread so the test can find and answer the confirmation while
        // deleteElement is still waiting on it. The context gives the project first and passes
        // every other id to the pane.
        CompletableFuture<Void> deleted = CompletableFuture.runAsync(() -> delete.deleteElement(dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? host.getProject() : pane.getData(dataId)));
        JDialog dialog = shownDialog(before);
        assertNotNull(dialog, "no dialog shown");
        String[] question = new String[1];
        // Swing components are read and clicked on the event dispatch thread; invokeAndWait
        // returns only after the click has been made.
        SwingUtilities.invokeAndWait(() -> {
            question[0] = find(dialog.getContentPane(), JLabel.class, null).getText();
            find(dialog.getRootPane(), AbstractButton.class, "Yes").doClick();
        });
        // Waits up to thirty seconds; a timeout, or an exception thrown by deleteElement, fails
        // the test here.
        deleted.get(30, TimeUnit.SECONDS);

        // Checked after the join, so the question was captured even if the delete took a while to
        // finish.
        assertEquals("Delete View \"customer-view\"?", question[0]);
        // the host keeps the edit in memory, in the file's PSI and document
        String views = ReadAction.compute(() ->
                PsiManager.getInstance(host.getProject()).findFile(host.findFile("modules/global/src/com/demo/views.xml")).getText());
        // The file text is the message, so a failure shows what the views file holds. Keeping
        // order-view proves only the selected view was removed.
        assertFalse(views.contains("customer-view"), views);
        assertTrue(views.contains("name=\"order-view\""), views);
    }
}
