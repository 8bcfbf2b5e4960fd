/*
 * Builds the wizard page where the user picks one or more install points from a tree, with a
 * documentation pane beside it. The tree comes from a MyTreeChooser that is handed this step. The
 * chooser reads the selection back through getInstallPoint and calls updateDocumentation whenever
 * the selection changes. The wizard fills the tree through setInstallPoints before the page is
 * shown, _init then expands it, and getInstallPoints returns the chosen member nodes when the
 * wizard is done.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate;

import com.telsaria.studio.intellij.action.insight.InstalledMethodsUtils;
import com.telsaria.studio.intellij.generator.ui.InstallPoint;
import com.telsaria.studio.intellij.generator.ui.Target;
import com.telsaria.studio.intellij.ui.TreeChooser;
import com.telsaria.studio.intellij.ui.codegeneration.DocumentationPanel;
import com.intellij.ide.wizard.Step;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMethod;
import com.intellij.ui.JBSplitter;
import com.intellij.ui.OnePixelSplitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.treeStructure.Tree;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import one.util.streamex.StreamEx;

public class ChooseInstallPointStep implements Step {

    /**
     * Shared preferred height for both halves of the splitter, so the tree pane and the
     * documentation pane start at the same height.
     */
    protected static final int PREFERRED_HEIGHT = 450;

    /**
     * The chooser's own tree, kept with package access because the chooser's renderer passes it to
     * speed-search highlighting.
     */
    final Tree myTree;

    private final JPanel myPanel;

    private final DocumentationPanel documentationPanel;

    /**
     * Field initialisers run before the constructor body, so the chooser already exists when the
     * constructor takes its tree; it receives this step before construction finishes and only
     * stores it.
     */
    private TreeChooser<InstallPoint> treeChooser = new MyTreeChooser(this);

    /**
     * Package access lets the chooser trigger the wizard's OK action and update its buttons.
     */
    InstallDelegateWizard myWizard;

    public ChooseInstallPointStep(Project project, InstallDelegateWizard myWizard) {
        this.myWizard = myWizard;

        myTree = treeChooser.getTree();
        // The text that speed search matches is supplied by the node classes'
        // getSpeedSearchMatchingParts.
        treeChooser.installSpeedSearch();

        myPanel = new JPanel(new BorderLayout());
        myPanel.add(treeChooser.getToolPanel(), BorderLayout.NORTH);

        documentationPanel = new DocumentationPanel(project);
        documentationPanel.getComponent().setPreferredSize(new Dimension(350, PREFERRED_HEIGHT));

        JScrollPane pane = ScrollPaneFactory.createScrollPane(treeChooser.getTree());
        pane.setPreferredSize(new Dimension(500, PREFERRED_HEIGHT));
        // The key makes the divider position persist between openings; 0.55 gives the tree
        // slightly more than half the width by default.
        JBSplitter splitter = new OnePixelSplitter(false,
                "CubaChooseInstallPoint.SplitterProportion",
                0.55f);
        splitter.setFirstComponent(pane);
        splitter.setSecondComponent(documentationPanel.getComponent());
        myPanel.add(splitter);
    }

    /**
     * Rebuilds the whole tree model from the given points and replaces any earlier content.
     */
    void setInstallPoints(Collection<InstallPoint> collection) {
        treeChooser.createModel(collection);
    }

    public void _init() {
        myWizard.setProtectedCheckBoxVisible(true);

        // Every level is expanded, so component chains of any depth are visible without clicking.
        treeChooser.expandFirstNode();
        TreeUtil.expandAll(myTree);

        // Queued on the event dispatch thread instead of run inline, so it reads the selection
        // after events already pending have been handled.
        SwingUtilities.invokeLater(this::updateDocumentation);
    }

    public void _commit(boolean finishChosen) {
    }

    public Icon getIcon() {
        return null;
    }

    /**
     * Looks only at the last path in the selection array. It returns null when nothing is selected
     * or when that path ends at a group or component node, and the chooser relies on this to
     * enable or disable finishing.
     */
    InstallPoint getInstallPoint() {
        Object lastSelected = getLastSelectionComponent();
        return lastSelected instanceof MemberNode
                ? ((MemberNode) lastSelected).delegate : null;
    }

    /**
     * Covers the whole discontiguous selection, but only MemberNode entries. Selecting only group
     * or component nodes yields an empty list.
     */
    List<InstallPoint> getInstallPoints() {
        return StreamEx.of(myTree.getSelectedNodes(MemberNode.class, null))
                .map(node -> node.delegate)
                .toList();
    }

    private Object getLastSelectionComponent() {
        TreePath[] selectionPaths = myTree.getSelectionModel().getSelectionPaths();
        if (selectionPaths == null || selectionPaths.length == 0) {
            return null;
        }
        return selectionPaths[selectionPaths.length - 1].getLastPathComponent();
    }

    private Target getSelectedGroup() {
        Object selectedNode = getLastSelectionComponent();
        if (selectedNode instanceof GroupNode) {
            return ((GroupNode) selectedNode).type;
        }
        return null;
    }

    public JComponent getComponent() {
        return myPanel;
    }

    public JComponent getPreferredFocusedComponent() {
        return myTree;
    }

    /**
     * Gives text only when the last selected node is a group; any other selection gives an empty
     * string. A target not listed in the switch still gets the html wrapper around empty text.
     */
    public String getTargetDocumentation() {
        Target target = getSelectedGroup();
        if (target == null) {
            return "";
        }
        String text = "";
        switch (target) {
            case COMPONENT:
                text = "CUBA components installation points";
                break;
            case CONTROLLER:
                text = "Screen controller installation points";
                break;
            case PARENT_CONTROLLER:
                text = "Installation points of parent screen controller";
                break;
            case FRAME:
                text = "Installation points of CUBA Window";
                break;
            case DATA_LOADER:
                text = "Data loaders installation points";
                break;
            case DATA_CONTAINER:
                text = "Data containers installation points";
                break;
            case DATA_CONTEXT:
                text = "Data contexts installation points";
                break;
        }
        return "<html><base>" + text + "</base></html>";
    }

    /**
     * The last selected node decides the side pane's content. For a member, the method whose
     * subject matches is looked up in the installation class that belongs to the wizard's selected
     * class; if either lookup returns null, nothing is shown and the previous content stays. A
     * group shows its target text, and a component shows its id in italics.
     */
    final void updateDocumentation() {
        Object lastSelectionComponent = getLastSelectionComponent();
        if (lastSelectionComponent instanceof MemberNode) {
            InstallPoint point = ((MemberNode) lastSelectionComponent).delegate;
            PsiClass pc = InstalledMethodsUtils.findInstallationPointClass(myWizard.getSelectedClass(), point.getTarget(), point.getComponentId());
            if (pc != null) {
                PsiMethod method = InstalledMethodsUtils.findMethodBySubject(pc, point.getSubject());
                if (method != null) {
                    documentationPanel.showDocumentation(method);
                }
            }

        } else if (lastSelectionComponent instanceof GroupNode) {
            String documentation = getTargetDocumentation();
            documentationPanel.showText(documentation);
        } else if (lastSelectionComponent instanceof ComponentNode) {
            documentationPanel.showText(String.format("<html>Installation points of <i>%s</i> component",
                    ((ComponentNode) lastSelectionComponent).componentId));
        }
    }
}
