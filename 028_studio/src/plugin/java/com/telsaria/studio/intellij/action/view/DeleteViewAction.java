/*
 * Deletes the view item chosen in the view config editor together with every view that inherits
 * from it, directly or through other views. doActionPerformed may first ask for confirmation. It
 * then groups all views under the same Views element by their parent view, putting views with no
 * parent under the Views element itself. collectChildren walks this map from the chosen item, and
 * the collected set is undefined in a write command, with an extra prompt when it holds more than
 * one view. Finally the config file is saved. The action is disabled whenever the data context
 * holds no VIEW_ITEM.
 */
package com.telsaria.studio.intellij.action.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.model.ViewConfig;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.VcsShowConfirmationOption;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ui.ConfirmationDialog;
import com.intellij.util.xml.DomElement;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DeleteViewAction extends CubaProjectAction {

    @Override
    protected boolean shouldDisableEverywhere(@NotNull AnActionEvent e, @NotNull Project project) {
        return ViewConfigEditor.VIEW_ITEM.getData(e.getDataContext()) == null;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ViewItem viewItem = ViewConfigEditor.VIEW_ITEM.getData(e.getDataContext());
        if (viewItem == null) {
            return;
        }
        // Only in the CUBA tree does a yes/no prompt come first; from other places a single view
        // is deleted without asking.
        if (CubaActionUtil.getActionPlace(e) == ActionPlace.CUBA_TREE &&
                Messages.NO == Messages.showYesNoDialog(project, String.format("Delete View \"%s\"?", viewItem.getName().getValue()),
                        "Delete", Messages.getQuestionIcon())) {
            return;
        }

        Views views = (Views) viewItem.getParent();
        // Example: A has no parent, B extends A and C extends B, which gives {views: [A], A: [B],
        // B: [C]}. Deleting A then collects A, B and C, while deleting B collects B and C.
        Map<DomElement, List<ViewItem>> map = views.getViews().stream().collect(Collectors.groupingBy(viewItem1 -> {
            ViewItem parentViewItem = viewItem1.getParentViewItem();
            return parentViewItem != null ? parentViewItem : views;
        }));
        Set<ViewItem> removedViews = new HashSet<>();
        // The selected item is always added first, so the set holds at least one view.
        collectChildren(viewItem, map, removedViews);

        assert removedViews.size() >= 1;

        // The file is looked up before deletion because undefine removes the item's tag. The
        // supplier yields null when the item has no tag.
        PsiFile psiFile = MetadataUtil.ra(() -> viewItem.getXmlTag() != null ? viewItem.getXmlTag().getContainingFile() : null);

        if (removedViews.size() == 1) {
            WriteCommandAction.runWriteCommandAction(project, "Delete View", null, viewItem::undefine);
        } else {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog(project,
                    "There are existing inherited views. They will be also deleted. Continue?", "Confirm views removal", null,
                    VcsShowConfirmationOption.STATIC_SHOW_CONFIRMATION);
            // If the user declines, nothing is deleted, but the config is still saved below.
            if (confirmationDialog.showAndGet()) {
                WriteCommandAction.runWriteCommandAction(project, "Delete Views", null, () ->
                        removedViews.forEach(DomElement::undefine));
            }
        }

        // The config is saved in every branch, as long as the item's file could be found.
        if (psiFile instanceof XmlFile) {
            ViewConfig viewConfig = ViewConfig.getInstance((XmlFile) psiFile);
            viewConfig.save();
        }
    }

    /**
     * Depth-first walk. The contains check skips views already collected, so repeated or cyclic
     * parent links cannot recurse forever.
     */
    private void collectChildren(ViewItem current, Map<DomElement, List<ViewItem>> map, Set<ViewItem> removedViews) {
        if (removedViews.contains(current)) {
            return;
        }
        removedViews.add(current);
        List<ViewItem> viewItems = map.get(current);
        if (viewItems != null) {
            viewItems.forEach((viewItem) ->
                collectChildren(viewItem, map, removedViews)
            );
        }
    }

}
