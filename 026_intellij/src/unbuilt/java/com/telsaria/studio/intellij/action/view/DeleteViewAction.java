/*
 * Deletes the view item that the view config editor publishes, together with every view that
 * inherits from it directly or through other views. All views under the same parent are grouped by
 * the view they extend, and a depth-first walk from the target collects its inheritance subtree. A
 * lone view is removed at once, while a larger subtree needs a second confirmation. Finally, the
 * view config of the XML file that contains the item is saved.
 */
package com.telsaria.studio.intellij.action.view;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.dom.view.Views;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.action.ActionPlace;
import com.telsaria.studio.intellij.action.CubaActionUtil;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.view.config.ViewConfigEditor;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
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
        // Disabled in every place when the data context carries no view item.
        return ViewConfigEditor.VIEW_ITEM.getData(e.getDataContext()) == null;
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        ViewItem viewItem = ViewConfigEditor.VIEW_ITEM.getData(e.getDataContext());

        // Only items that sit directly under a Views element are handled; anything else returns
        // silently.
        if (viewItem == null || !(viewItem.getParent() instanceof Views))
            return;

        // The first confirmation is asked only when the action runs from the Cuba tree; from other
        // places deletion goes ahead without it.
        if (CubaActionUtil.getActionPlace(e) == ActionPlace.CUBA_TREE) {
            String text = String.format("Delete View \"%s\"?", viewItem.getName().getValue());
            int result = Messages.showYesNoDialog(project, text, "Delete", Messages.getQuestionIcon());
            if (result == Messages.NO) {
                return;
            }
        }

        Views parent = (Views) viewItem.getParent();

        // Keys each view by the view it extends, and views with no parent view are keyed by the
        // Views element itself. For example, A, B extending A, and C extending B give {Views: [A],
        // A: [B], B: [C]}.
        Map<DomElement, List<ViewItem>> elements = parent.getViews().stream()
                .collect(Collectors.groupingBy(item -> {
                            ViewItem vi = item.getParentViewItem();
                            return (DomElement) (vi != null ? vi : parent);
                        }
                ));
        Set<ViewItem> subViews = new HashSet<>();
        collectChildren(viewItem, elements, subViews);

        // collectChildren always adds its starting item first, so the set cannot be empty.
        assert subViews.size() >= 1;  // has at least the original viewItem

        // The containing file is resolved before any item is undefined; it is passed to the write
        // command and then used for saving.
        PsiFile file = MetadataUtil.ra(() -> viewItem.getXmlTag() != null ? viewItem.getXmlTag().getContainingFile() : null);

        if (subViews.size() == 1) {
            WriteCommandAction.runWriteCommandAction(project, "Delete View", null, viewItem::undefine, file);
        } else {
            String text = "There are existing inherited views. They will be also deleted. Continue?";
            int res = Messages.showYesNoDialog(project, text, "Confirm Views Removal", Messages.getQuestionIcon());
            // Answering no keeps every view, including the one already confirmed in the Cuba tree.
            if (res == Messages.YES) {
                WriteCommandAction.runWriteCommandAction(project, "Delete Views", null, () -> subViews.forEach(ViewItem::undefine), file);
            }
        }
        // Saving is skipped when no file was found for the tag.
        if (file instanceof XmlFile) {
            com.telsaria.studio.backend.model.ViewConfig.getInstance((XmlFile) file).save();
        }
    }

    /**
     * Depth-first walk over the grouping map. The visited check stops the walk from adding an item
     * twice or looping on a cyclic inheritance chain. In the A/B/C example, starting at B collects
     * B and C but not A.
     */
    private void collectChildren(ViewItem viewItem, Map<DomElement, List<ViewItem>> elements, Set<ViewItem> subViews) {
        if (subViews.contains(viewItem))
            return;

        subViews.add(viewItem);

        List<ViewItem> children = elements.get(viewItem);
        if (children != null) {
            children.forEach(child -> collectChildren(child, elements, subViews));
        }
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
