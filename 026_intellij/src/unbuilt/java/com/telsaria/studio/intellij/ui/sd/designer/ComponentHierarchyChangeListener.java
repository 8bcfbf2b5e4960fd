/*
 * Keeps the object inspector in step with the selection in the component hierarchy tree. Each
 * change is handled later on the IDE event thread. With exactly one row selected it makes sure the
 * Properties/Handlers tabs exist, shows the info panel, loads the selected component into the
 * properties panel and marks it active in the layout editor. With no rows or several rows selected
 * it removes those tabs and hides the info panel. It reads and changes the inspector's
 * package-visible fields (project, tabbedPane, infoPanel, propertiesEditor, designer) directly.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.LayoutEditor;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumns;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElement;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioElementsGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFacet;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.Collection;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class ComponentHierarchyChangeListener implements TreeSelectionListener {

    final ObjectInspector inspector;

    ComponentHierarchyChangeListener(ObjectInspector inspector) {
        this.inspector = inspector;
    }

    @Override
    public void valueChanged(TreeSelectionEvent event) {
        // The handling is deferred with invokeLater, so by the time it runs the project may
        // already be disposed; that is why the disposal check is inside the lambda.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (inspector.project.isDisposed() || !(event.getSource() instanceof ComponentHierarchy))
                return;
            ComponentHierarchy componentHierarchy = (ComponentHierarchy) event.getSource();
            int[] selectionRows = componentHierarchy.getSelectionRows();
            // getSelectionRows can return null when nothing is selected, so null is counted as
            // zero selected rows.
            int selectedCount = selectionRows == null ? 0 : selectionRows.length;

            if (selectedCount == 1) {
                inspector.insertPropertiesAndHandlersTab();
            } else {
                // Removes at most two tabs, both at index 0, which matches the Properties tab at 0
                // and the optional Handlers tab at 1 that insertPropertiesAndHandlersTab inserts.
                if (inspector.tabbedPane.getTabCount() > 0) {
                    inspector.tabbedPane.removeTabAt(0);
                    if (inspector.tabbedPane.getTabCount() > 0) {
                        inspector.tabbedPane.removeTabAt(0);
                    }
                }
            }

            inspector.infoPanel.setVisible(selectedCount == 1);

            Collection<Component> selected = componentHierarchy.getSelectedComponents();

            // Only the first selected component is used. With an empty selection it is null, which
            // falls through to disabling the properties editor below.
            Component firstSelected = selected.isEmpty() ? null : selected.iterator().next();

            // For internal grid/horizontal layouts and for multi-selection the editor is left as
            // it is. In the multi-selection case the tabs have already been removed above.
            if (firstSelected instanceof InternalGridLayout || firstSelected instanceof InternalHorizontalLayout
                    || selectedCount > 1) {
                return;
            }
            if (firstSelected != null && !(firstSelected instanceof RootComponent)) {
                inspector.propertiesEditor.setEnabled(true);

                java.awt.Component comp = inspector.tabbedPane.getSelectedComponent();
                // The properties panel is refreshed only while it is the visible tab. Switching to
                // it later is handled by the tab change listener in ObjectInspector.
                if (comp instanceof ComponentPropertiesPanel) {
                    ((ComponentPropertiesPanel) comp).setComponent(firstSelected);
                }
                inspector.infoPanel.updateSelectedNode(componentHierarchy);

                LayoutEditor layoutEditor = inspector.designer == null ? null : inspector.designer.getLayoutEditor();

                if (layoutEditor != null) {
                    // Layout editor changes are made through UiWrapper.runComponent on the layout
                    // editor rather than directly on this thread.
                    UiWrapper.runComponent(layoutEditor, () -> {
                        layoutEditor.setActiveComponent(getComponentForActiveInLayout(firstSelected));

                        // When the selected component is a direct child of a TabSheet, its tab is
                        // selected so the component becomes visible in the layout.
                        if (firstSelected.getParent() instanceof TabSheet) {
                            ((TabSheet) firstSelected.getParent()).setSelectedTab(firstSelected);
                        }
                    });
                }
            } else {
                inspector.propertiesEditor.setEnabled(false);
            }

        });
    }

    /**
     * Chooses what the layout editor marks as active. Table column containers, columns and groups
     * return the nearest AbstractTable ancestor directly. Actions return their ActionsHolder
     * ancestor when there is one, otherwise they fall through. Studio elements and groups prefer a
     * StudioGuiComponent ancestor, then a StudioFacet ancestor. Anything else, and any case that
     * finds no ancestor, returns the selected component itself.
     */
    private Component getComponentForActiveInLayout(Component firstSelected) {
        if (firstSelected instanceof TableColumns || firstSelected instanceof TableColumn ||
                firstSelected instanceof TableGroup) {

            return ModelHelper.findParentComponent(firstSelected, AbstractTable.class);
        } else if (firstSelected instanceof Action || firstSelected instanceof Actions) {
            GuiComponent.ActionsHolder actionsHolder = ModelHelper.findParentComponent(firstSelected, GuiComponent.ActionsHolder.class);

            if (actionsHolder != null) {
                return actionsHolder;
            }
        }
        if (firstSelected instanceof StudioElement || firstSelected instanceof StudioElementsGroup) {
            StudioComponent studioParent = ModelHelper.findParentComponent(firstSelected, StudioGuiComponent.class);
            if (studioParent != null) {
                return studioParent;
            }
            studioParent = ModelHelper.findParentComponent(firstSelected, StudioFacet.class);
            if (studioParent != null) {
                return studioParent;
            }
        }

        return firstSelected;
    }
}
