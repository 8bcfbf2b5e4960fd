// Stand-in for IntelliJ's com.intellij.ui.ListUtil (not in kotlin-compiler): moves the selected items of a
// Swing list over a DefaultListModel or CollectionListModel one place up or down, keeping them selected.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;

public class ListUtil {
    public static boolean canMoveSelectedItemsUp(@NotNull JList<?> list) {
        int[] indices = list.getSelectedIndices();
        return indices.length > 0 && indices[0] > 0;
    }

    public static boolean canMoveSelectedItemsDown(@NotNull JList<?> list) {
        int[] indices = list.getSelectedIndices();
        return indices.length > 0 && indices[indices.length - 1] < list.getModel().getSize() - 1;
    }

    public static int moveSelectedItemsUp(@NotNull JList<?> list) {
        if (!canMoveSelectedItemsUp(list)) {
            return 0;
        }
        int[] indices = list.getSelectedIndices();
        for (int i = 0; i < indices.length; i++) {
            exchange(list.getModel(), indices[i] - 1, indices[i]);
            indices[i]--;
        }
        list.setSelectedIndices(indices);
        return indices.length;
    }

    public static int moveSelectedItemsDown(@NotNull JList<?> list) {
        if (!canMoveSelectedItemsDown(list)) {
            return 0;
        }
        int[] indices = list.getSelectedIndices();
        for (int i = indices.length - 1; i >= 0; i--) {
            exchange(list.getModel(), indices[i], indices[i] + 1);
            indices[i]++;
        }
        list.setSelectedIndices(indices);
        return indices.length;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void exchange(ListModel model, int first, int second) {
        if (model instanceof CollectionListModel) {
            ((CollectionListModel) model).exchangeRows(first, second);
        } else if (model instanceof DefaultListModel) {
            DefaultListModel m = (DefaultListModel) model;
            Object a = m.get(first);
            m.set(first, m.get(second));
            m.set(second, a);
        }
    }
}
