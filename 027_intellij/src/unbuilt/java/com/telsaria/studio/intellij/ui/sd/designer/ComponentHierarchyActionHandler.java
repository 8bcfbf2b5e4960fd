/*
 * Supplies copy, cut, delete and paste actions for the current selection in a ComponentHierarchy.
 * Every operation reads the selection through getTargets. It returns early or reports disabled
 * when the selection is empty, and runs its hierarchy calls through UiWrapper with the first
 * selected component passed along. Cut combines the copy and delete checks, and paste works only
 * on a single selected component.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.DeleteProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.vaadin.ui.Component;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentHierarchyActionHandler implements CopyProvider, CutProvider, DeleteProvider, PasteProvider {
    private static final Logger log = Logger.getInstance(ComponentHierarchyActionHandler.class);

    public ComponentHierarchyActionHandler(ComponentHierarchy componentHierarchy) {
        this.componentHierarchy = componentHierarchy;
    }

    private ComponentHierarchy componentHierarchy;

    @Override
    public void performCopy(@NotNull DataContext dataContext) {
        Collection<Component> components = getTargets();

        if (components.isEmpty()) return;

        // The first selected component is handed to UiWrapper for the whole batch; the other
        // selected components are not passed to it separately.
        Component organizer = components.iterator().next();

        UiWrapper.runComponent(organizer, () -> {
            componentHierarchy.copyComponentsToClipboard(components);
        });
    }

    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {
        Collection<Component> components = getTargets();

        if (components.isEmpty()) return false;

        Component organizer = components.iterator().next();

        // Copy is refused when the hierarchy check fails, when the selection is a tab or an inner
        // buttons panel, or when hasAnotherParent reports true for it.
        return UiWrapper.computeComponent(organizer, () ->
               componentHierarchy.checkComponent(components)
               && !componentHierarchy.isTab(components)
               && !componentHierarchy.isInnerButtonsPanel(components)
               && !componentHierarchy.hasAnotherParent(components)
        );
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
        return true;
    }

    @Override
    public void performCut(@NotNull DataContext dataContext) {
        Collection<Component> components = getTargets();

        if (components.isEmpty()) return;

        Component organizer = components.iterator().next();

        UiWrapper.runComponent(organizer, () -> {
            // Components are deleted only after the clipboard copy reports success, so a failed
            // copy leaves the screen untouched; screenChanged is called once after all deletions,
            // not once per component.
            if (componentHierarchy.copyComponentsToClipboard(components)) {
                components.forEach(component ->
                        componentHierarchy.deleteComponent(component, true));
                componentHierarchy.screenChanged();
            }
        });
    }

    @Override
    public boolean isCutEnabled(@NotNull DataContext dataContext) {
        // Cut needs both checks, so a selection that can be copied but not deleted keeps cut
        // disabled.
        return isCopyEnabled(dataContext) && canDeleteElement(dataContext);
    }

    @Override
    public boolean isCutVisible(@NotNull DataContext dataContext) {
        return true;
    }


    @Override
    public void deleteElement(@NotNull DataContext dataContext) {
        // A ProcessCanceledException during deletion is logged as a warning instead of propagating
        // to the caller.
        try {
            Collection<Component> components = getTargets();

            if (components.isEmpty()) return;

            Component organizer = components.iterator().next();

            UiWrapper.runComponent(organizer, () -> {
                components.forEach(component ->
                        componentHierarchy.deleteComponent(component, true));

                componentHierarchy.screenChanged();
            });
        } catch (ProcessCanceledException e) {
            log.warn("Process canceled exception during element deletion");
        }
    }

    @Override
    public boolean canDeleteElement(@NotNull DataContext dataContext) {
        Collection<Component> components = getTargets();

        if (components.isEmpty()) return false;

        Component organizer = components.iterator().next();

        // Deletion is refused when the hierarchy check fails or when isComponentParent reports
        // true for the selection.
        return UiWrapper.computeComponent(organizer, () ->
                componentHierarchy.checkComponent(components)
                && !componentHierarchy.isComponentParent(components)
        );
    }

    @Override
    public void performPaste(@NotNull DataContext dataContext) {
        Component component = getTarget();

        // getTarget gives null only for an empty selection, in which case paste does nothing.
        if (component == null) return;

        UiWrapper.runComponent(component, () -> {
            componentHierarchy.pasteComponentsFromClipboard(component);
        });
    }

    @Override
    public boolean isPastePossible(@NotNull DataContext dataContext) {
        Collection<Component> components = getTargets();

        // Paste is possible only with exactly one component selected; zero, two or more selected
        // components disable it.
        if (components.size() != 1) return false;

        // A GridLayout target is excluded even when the hierarchy reports that pasting is allowed.
        return UiWrapper.computeComponent(components.iterator().next(), () ->
                componentHierarchy.isPasteAllowed()
                && !(components.iterator().next() instanceof GridLayout)
        );
    }

    @Override
    public boolean isPasteEnabled(@NotNull DataContext dataContext) {
        return isPastePossible(dataContext);
    }

    private Collection<Component> getTargets() {
        return componentHierarchy.getSelectedComponents();
    }


    @Nullable
    private Component getTarget() {
        // Returns the first element in the selection's iteration order, or null when the selection
        // is empty.
        return getTargets().stream().findFirst().orElse(null);
    }
}
