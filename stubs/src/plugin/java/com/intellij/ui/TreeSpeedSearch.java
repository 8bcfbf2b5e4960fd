// Stand-in for IntelliJ's com.intellij.ui.TreeSpeedSearch (not in kotlin-compiler): speed search over the
// visible rows of a Swing tree (all nodes when it may expand), matching each path's text (the code's
// converter, or the last node's toString) and selecting the first match.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.intellij.util.containers.Convertor;

import org.jetbrains.annotations.NotNull;

public class TreeSpeedSearch extends SpeedSearchBase<JTree> {
    protected boolean myCanExpand;
    private final Convertor<? super TreePath, String> toString;

    public TreeSpeedSearch(@NotNull JTree tree) {
        this(tree, path -> String.valueOf(path.getLastPathComponent()));
    }

    public TreeSpeedSearch(@NotNull JTree tree, @NotNull Convertor<? super TreePath, String> toString) {
        super(tree);
        this.toString = toString;
    }

    @Override
    protected Object @NotNull [] getAllElements() {
        List<TreePath> paths = new ArrayList<>();
        if (myCanExpand) {
            TreeModel model = myComponent.getModel();
            Object root = model.getRoot();
            if (root != null) {
                collect(model, new TreePath(root), paths);
            }
        } else {
            for (int row = 0; row < myComponent.getRowCount(); row++) {
                paths.add(myComponent.getPathForRow(row));
            }
        }
        return paths.toArray();
    }

    private static void collect(TreeModel model, TreePath path, List<TreePath> paths) {
        paths.add(path);
        Object node = path.getLastPathComponent();
        for (int i = 0; i < model.getChildCount(node); i++) {
            collect(model, path.pathByAddingChild(model.getChild(node, i)), paths);
        }
    }

    @Override
    protected String getElementText(Object element) {
        return toString.convert((TreePath) element);
    }

    @Override
    protected void selectElement(Object element, String selectedText) {
        TreePath path = (TreePath) element;
        myComponent.setSelectionPath(path);
        myComponent.scrollPathToVisible(path);
    }
}
