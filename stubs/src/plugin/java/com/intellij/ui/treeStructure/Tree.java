// Stand-in for IntelliJ's com.intellij.ui.treeStructure.Tree (not in kotlin-compiler): a plain Swing JTree
// that shows its empty text while its model has no root.
package com.intellij.ui.treeStructure;

import java.awt.Color;
import java.awt.Graphics;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import com.intellij.util.ui.StatusText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Tree extends JTree {
    public interface NodeFilter<T> {
        boolean accept(T node);
    }

    private final StatusText emptyText = new StatusText();

    public Tree() {
        super();
    }

    public Tree(TreeModel model) {
        super(model);
    }

    @NotNull
    public StatusText getEmptyText() {
        return emptyText;
    }

    public boolean isEmpty() {
        TreeModel model = getModel();
        return model == null || model.getRoot() == null;
    }

    @SuppressWarnings("unchecked")
    public <T> T @NotNull [] getSelectedNodes(@NotNull Class<T> nodeType, @Nullable NodeFilter<? super T> filter) {
        List<T> nodes = new ArrayList<>();
        TreePath[] paths = getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                Object last = path.getLastPathComponent();
                if (nodeType.isInstance(last) && (filter == null || filter.accept((T) last))) {
                    nodes.add((T) last);
                }
            }
        }
        return nodes.toArray((T[]) Array.newInstance(nodeType, nodes.size()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The empty text is drawn as plain grey text at a fixed offset near the top left, not laid
        // out and painted by StatusText as in IntelliJ's Tree.
        if (isEmpty() && !emptyText.getText().isEmpty()) {
            g.setColor(Color.GRAY);
            g.drawString(emptyText.getText(), 8, g.getFontMetrics().getHeight() * 2);
        }
    }
}
