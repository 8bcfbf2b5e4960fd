// Stand-in for IntelliJ's com.intellij.ide.projectView.impl.AbstractProjectViewPane (not in kotlin-compiler): a pane of the project view: a tree over the structure the code creates, whose selection the code reads; a Disposable, the parent of the connections its panes open.
package com.intellij.ide.projectView.impl;

import com.intellij.ide.SelectInTarget;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.extensions.ProjectExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Builds the pane's tree lazily. createComponent asks the subclass for its structure and wraps a
 * JTree over a model that asks the structure for children on every call, so nothing is cached. The
 * model drops listeners, so changes appear only when updateFromRoot installs a fresh model, which
 * can re-expand the rows that were open. updateFromRoot does nothing before createComponent. After
 * dispose clears the tree, the selection getters return null or empty, and getSelectedPSIElements
 * keeps only nodes whose value is a PsiElement.
 */
public abstract class AbstractProjectViewPane implements Disposable {
    public static final ProjectExtensionPointName<AbstractProjectViewPane> EP =
            new ProjectExtensionPointName<>("com.intellij.projectViewPane");

    protected final Project myProject;
    protected JTree myTree;
    private ProjectAbstractTreeStructureBase structure;

    protected AbstractProjectViewPane(Project project) {
        this.myProject = project;
    }

    public abstract String getId();

    public abstract String getTitle();

    public abstract Icon getIcon();

    public abstract int getWeight();

    public abstract SelectInTarget createSelectInTarget();

    protected abstract ProjectAbstractTreeStructureBase createStructure();

    public String getComponentName() {
        return getId();
    }

    public boolean isInitiallyVisible() {
        return true;
    }

    public void addToolbarActions(DefaultActionGroup actionGroup) {
    }

    public Object getData(String dataId) {
        return null;
    }

    /** The tree over the structure's root; children are asked of the nodes as the tree opens them. */
    public JComponent createComponent() {
        structure = createStructure();
        myTree = new JTree(new StructureModel(structure));
        return new JScrollPane(myTree);
    }

    public JTree getTree() {
        return myTree;
    }

    public JComponent getComponentToFocus() {
        return myTree;
    }

    public void updateFromRoot() {
        updateFromRoot(false);
    }

    /** Rebuilds the tree from the structure's root; with restoreExpandedPaths the paths open before stay open. */
    public void updateFromRoot(boolean restoreExpandedPaths) {
        if (myTree != null) {
            List<TreePath> expanded = new ArrayList<>();
            if (restoreExpandedPaths) {
                for (int row = 0; row < myTree.getRowCount(); row++) {
                    if (myTree.isExpanded(row)) {
                        expanded.add(myTree.getPathForRow(row));
                    }
                }
            }
            myTree.setModel(new StructureModel(structure));
            expanded.forEach(myTree::expandPath);
        }
    }

    @Override
    public void dispose() {
        myTree = null;
    }

    public TreePath[] getSelectionPaths() {
        return myTree == null ? null : myTree.getSelectionPaths();
    }

    public NodeDescriptor getSelectedDescriptor() {
        TreePath path = myTree == null ? null : myTree.getSelectionPath();
        return path != null && path.getLastPathComponent() instanceof NodeDescriptor
                ? (NodeDescriptor) path.getLastPathComponent() : null;
    }

    public PsiElement[] getSelectedPSIElements() {
        List<PsiElement> elements = new ArrayList<>();
        TreePath[] paths = getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                Object node = path.getLastPathComponent();
                if (node instanceof AbstractTreeNode && ((AbstractTreeNode<?>) node).getValue() instanceof PsiElement) {
                    elements.add((PsiElement) ((AbstractTreeNode<?>) node).getValue());
                }
            }
        }
        return elements.toArray(PsiElement.EMPTY_ARRAY);
    }

    private static class StructureModel implements TreeModel {
        private final ProjectAbstractTreeStructureBase structure;

        StructureModel(ProjectAbstractTreeStructureBase structure) {
            this.structure = structure;
        }

        @Override
        public Object getRoot() {
            return structure.getRootElement();
        }

        @Override
        public Object getChild(Object parent, int index) {
            return structure.getChildElements(parent)[index];
        }

        @Override
        public int getChildCount(Object parent) {
            return structure.getChildElements(parent).length;
        }

        @Override
        public boolean isLeaf(Object node) {
            return structure.isAlwaysLeaf(node);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
            Object[] children = structure.getChildElements(parent);
            for (int i = 0; i < children.length; i++) {
                if (children[i].equals(child)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
        }
    }
}
