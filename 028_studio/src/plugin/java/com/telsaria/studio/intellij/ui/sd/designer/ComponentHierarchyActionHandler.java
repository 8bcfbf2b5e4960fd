/*
 * Connects the IDE's copy, cut, delete and paste actions to a ComponentHierarchy. Every check and
 * action reads the hierarchy's current selection and ignores the DataContext it is given. Each one
 * runs inside UiWrapper.runComponent or computeComponent, keyed on the first selected component.
 * The enabled checks combine hierarchy predicates. The cut and delete actions change the hierarchy
 * and then call screenChanged once.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.vaadin.ui.Component;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentHierarchyActionHandler implements CopyProvider, CutProvider, DeleteProvider, PasteProvider {

    /**
     * Supplies the selection, clipboard, predicates and edit operations that every method here
     * delegates to.
     */
    private ComponentHierarchy componentHierarchy;

    public ComponentHierarchyActionHandler(ComponentHierarchy componentHierarchy) {
        this.componentHierarchy = componentHierarchy;
    }

    @Override
    public void performCopy(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        // An empty selection makes copy a no-op. The first component only picks the wrapper
        // context; the whole selection is copied.
        if (!targets.isEmpty()) {
            Component component = targets.iterator().next();
            UiWrapper.runComponent(component, () -> componentHierarchy.copyComponentsToClipboard(targets));
        }
    }

    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if (targets.isEmpty()) return false;

        Component component = targets.iterator().next();
        // Copy is enabled only when checkComponent passes and the selection is not a tab, not an
        // inner buttons panel, and not under another parent, all evaluated inside the wrapper.
        return UiWrapper.computeComponent(component,
                () -> componentHierarchy.checkComponent(targets) &&
                        !componentHierarchy.isTab(targets) &&
                        !componentHierarchy.isInnerButtonsPanel(targets) &&
                        !componentHierarchy.hasAnotherParent(targets));
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
        return true;
    }

    @Override
    public void performCut(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if (targets.isEmpty()) return;

        Component component = targets.iterator().next();
        UiWrapper.runComponent(component, () -> {
            // Deletion happens only when copying to the clipboard reports success, so a failed
            // copy leaves the screen untouched.
            if (componentHierarchy.copyComponentsToClipboard(targets)) {
                targets.forEach(c -> componentHierarchy.deleteComponent(c, true));
                // This is called once after every target is deleted, not once per component.
                componentHierarchy.screenChanged();
            }
        });
    }

    @Override
    public boolean isCutEnabled(@NotNull DataContext dataContext) {
        // Cut needs both the copy and the delete conditions, and each of them reads the selection
        // again.
        return isCopyEnabled(dataContext) && canDeleteElement(dataContext);
    }

    @Override
    public boolean isCutVisible(@NotNull DataContext dataContext) {
        return true;
    }

    @Override
    public void deleteElement(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if (targets.isEmpty()) return;

        Component component = targets.iterator().next();
        UiWrapper.runComponent(component, () -> {
            // Each selected component is deleted with the flag set to true, then a single
            // screenChanged call follows.
            targets.forEach(c -> componentHierarchy.deleteComponent(c, true));
            componentHierarchy.screenChanged();
        });
    }

    @Override
    public boolean canDeleteElement(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        if (targets.isEmpty()) return false;

        Component component = targets.iterator().next();
        // Delete is allowed when checkComponent passes and isComponentParent is false for the
        // selection.
        return UiWrapper.computeComponent(component,
                () -> componentHierarchy.checkComponent(targets) &&
                        !componentHierarchy.isComponentParent(targets));
    }

    @Override
    public void performPaste(@NotNull DataContext dataContext) {
        // The paste target is the first selected component. With nothing selected it is null and
        // paste does nothing.
        Component targetComponent = getTarget();
        if (targetComponent != null) {
            UiWrapper.runComponent(targetComponent, () -> componentHierarchy.pasteComponentsFromClipboard(targetComponent));
        }
    }

    @Override
    public boolean isPastePossible(@NotNull DataContext dataContext) {
        Collection<Component> targets = getTargets();
        // Paste needs exactly one selected component: a selection of zero or two gives false.
        if (targets.size() != 1) return false;

        Component component = targets.iterator().next();
        // The single target must also not be a GridLayout, and the hierarchy must allow pasting.
        return UiWrapper.computeComponent(component,
                () -> componentHierarchy.isPasteAllowed() &&
                        !(targets.iterator().next() instanceof GridLayout));
    }

    @Override
    public boolean isPasteEnabled(@NotNull DataContext dataContext) {
        // Enabled and possible are the same test.
        return isPastePossible(dataContext);
    }

    private Collection<Component> getTargets() {
        // The selection is read again on every call and never cached.
        return componentHierarchy.getSelectedComponents();
    }

    @Nullable
    private Component getTarget() {
        // The first element in the collection's iteration order, or null when nothing is selected.
        return getTargets().stream().findFirst().orElse(null);
    }
}
