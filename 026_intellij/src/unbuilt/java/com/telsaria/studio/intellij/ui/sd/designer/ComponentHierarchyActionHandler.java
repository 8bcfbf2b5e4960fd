/*
 * Connects the IDE's copy, cut, delete and paste actions to the components selected in a
 * ComponentHierarchy. Each method reads the selection fresh from the hierarchy, does nothing or
 * returns false when no suitable selection exists, and runs its checks or edits through UiWrapper,
 * passing the first selected component. Cut copies to the clipboard and deletes only when the copy
 * reports success. Cut and delete call screenChanged once, after removing every target. Enabled
 * checks run on the event dispatch thread, as getActionUpdateThread states.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.vaadin.ui.Component;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentHierarchyActionHandler implements CopyProvider, CutProvider, DeleteProvider, PasteProvider {

    private static final Logger log = Logger.getInstance(ComponentHierarchyActionHandler.class);

    private ComponentHierarchy componentHierarchy;

    public ComponentHierarchyActionHandler(ComponentHierarchy componentHierarchy) {
        this.componentHierarchy = componentHierarchy;
    }

    //region copy
    @Override
    public void performCopy(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if(!targets.isEmpty()) {
            // All targets are copied in one call; the first one only supplies the component
            // UiWrapper runs against.
            UiWrapper.runComponent(targets.iterator().next(), () ->
                    componentHierarchy.copyComponentsToClipboard(targets)
            );
        }
    }

    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if(targets.isEmpty())
            return false;

        // All four conditions must hold; && stops at the first false one, so later checks are
        // skipped.
        return UiWrapper.computeComponent(targets.iterator().next(), () ->
                componentHierarchy.checkComponent(targets)
                        && !componentHierarchy.isTab(targets)
                        && !componentHierarchy.isInnerButtonsPanel(targets)
                        && !componentHierarchy.hasAnotherParent(targets)
        );
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
        return true;
    }
    //endregion

    //region cut
    @Override
    public void performCut(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if(targets.isEmpty()) {
            return;
        }
        UiWrapper.runComponent(targets.iterator().next(), () -> {
            // If the copy reports failure nothing is deleted, so a cut never removes components
            // that did not reach the clipboard.
            boolean copied = componentHierarchy.copyComponentsToClipboard(targets);
            if (copied) {
                targets.forEach(target -> componentHierarchy.deleteComponent(target, true));
                componentHierarchy.screenChanged();
            }
        });
    }

    @Override
    public boolean isCutEnabled(@NotNull DataContext dataContext) {
        // Requires both copy and delete to be allowed; each half reads the selection on its own,
        // and a false copy result skips the delete checks.
        return isCopyEnabled(dataContext) && canDeleteElement(dataContext);
    }

    @Override
    public boolean isCutVisible(@NotNull DataContext dataContext) {
        return true;
    }

    //endregion

    //region delete
    @Override
    public void deleteElement(@NotNull DataContext dataContext) {
        try {
            Collection<Component> targets = getTargets();
            if(targets.isEmpty()) {
                return;
            }
            UiWrapper.runComponent(targets.iterator().next(), () -> {
                targets.forEach(target -> componentHierarchy.deleteComponent(target, true));
                componentHierarchy.screenChanged();
            });
        } catch (ProcessCanceledException e) {
            // Cancellation during deletion is logged as a warning and not rethrown; this is the
            // only action here that catches it.
            log.warn("Process canceled exception during element deletion");
        }
    }

    @Override
    public boolean canDeleteElement(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if(targets.isEmpty())
            return false;

        // Deletion needs checkComponent to pass and isComponentParent to be false for the
        // selection.
        return UiWrapper.computeComponent(targets.iterator().next(), () ->
                componentHierarchy.checkComponent(targets) && !componentHierarchy.isComponentParent(targets)
        );
    }
    //endregion

    //region paste
    @Override
    public void performPaste(@NotNull DataContext dataContext) {
        // Paste goes into the first selected component; isPastePossible only enables it when
        // exactly one is selected.
        Component target = getTarget();
        if(target != null) {
            UiWrapper.runComponent(target, () ->
                    componentHierarchy.pasteComponentsFromClipboard(target)
            );
        }
    }

    @Override
    public boolean isPastePossible(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        // Zero or several selected components disable paste; a GridLayout target is also refused
        // below.
        if(targets.size() != 1) return false;

        return UiWrapper.computeComponent(targets.iterator().next(), () ->
                componentHierarchy.isPasteAllowed() && !(targets.iterator().next() instanceof GridLayout)
        );
    }

    @Override
    public boolean isPasteEnabled(@NotNull DataContext dataContext) {
        return isPastePossible(dataContext);
    }
    //endregion

    private Collection<Component> getTargets() {
        return componentHierarchy.getSelectedComponents();
    }

    @Nullable
    private Component getTarget() {
        // Returns null for an empty selection, which performPaste checks before doing anything.
        return getTargets().stream()
                .findFirst()
                .orElse(null);
    }

    @NotNull
    @Override
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.EDT;
    }
}
