/*
 * Navigates to one of a set of PSI elements. With exactly one target it jumps there at once; with
 * two or more it builds a movable chooser popup. Both openTargets overloads go through
 * navigateOrCreatePopup, which returns null when it has already navigated or when there is nothing
 * to show. Callers therefore show the popup only when the result is non-null, either at the mouse
 * event or at a given point.
 */
package com.telsaria.studio.intellij.codeinsight;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiElement;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.ui.popup.HintUpdateSupply;
import com.intellij.util.PsiNavigateUtil;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.Nullable;

public class MyPsiElementListNavigator {
    /**
     * Used only to assert that each chosen element is still valid just before navigating to it.
     */
    private static final Logger LOG = Logger.getInstance("#com.telsaria.studio.intellij.codeinsight.MyPsiElementListNavigator");

    public static void openTargets(MouseEvent e, final PsiElement[] targets, String title, ListCellRenderer renderer) {
        JBPopup popup = navigateOrCreatePopup(targets, title, renderer);
        if (popup != null) {
            popup.show(new RelativePoint(e));
        }
    }

    public static void openTargets(RelativePoint point, final PsiElement[] targets, String title, ListCellRenderer renderer) {
        JBPopup popup = navigateOrCreatePopup(targets, title, renderer);
        if (popup != null) {
            popup.show(point);
        }
    }

    @Nullable
    private static JBPopup navigateOrCreatePopup(final PsiElement[] targets, String title, ListCellRenderer renderer) {
        // An empty array yields neither navigation nor a popup, so both openTargets overloads then
        // do nothing.
        if (targets.length == 0) return null;

        if (targets.length == 1) {
            PsiNavigateUtil.navigate(targets[0]);
            return null;
        }

        CollectionListModel<PsiElement> listModel = new CollectionListModel(targets);
        final JBList targetList = new JBList(listModel);
        // Lets a hint shown for this list follow the selected entry; the cast holds because the
        // model was built from the targets array.
        final HintUpdateSupply hintHandler = new HintUpdateSupply(targetList) {
            @Override
            protected PsiElement getPsiElementForHint(Object selectedValue) {
                return (PsiElement) selectedValue;
            }
        };

        targetList.setCellRenderer(renderer);

        PopupChooserBuilder builder = new PopupChooserBuilder(targetList);

        // Type-to-filter is installed only for PsiElementListCellRenderer; any other renderer gets
        // a plain list.
        if (renderer instanceof PsiElementListCellRenderer) {
            ((PsiElementListCellRenderer) renderer).installSpeedSearch(builder);
        }

        return builder.setTitle(title).setMovable(true).setItemChoosenCallback(() -> {
            // Several entries can be selected, and each selected element is navigated to in list
            // order; an empty selection is ignored.
            int[] indices = targetList.getSelectedIndices();
            if (indices == null || indices.length == 0) return;
            List<PsiElement> selectedElements = targetList.getSelectedValuesList();
            for (PsiElement element : selectedElements) {
                LOG.assertTrue(element.isValid());
                PsiNavigateUtil.navigate(element);
            }
        }).setCancelCallback(() -> {
            // Closes any open hint; returning true lets the popup close.
            hintHandler.hideHint();
            return true;
        }).createPopup();
    }
}
