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
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Actions;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.Collection;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Keeps tabs, info panel, properties editor and layout editor in step with the hierarchy
 * selection.
 */
class ObjectInspector$ComponentHierarchyChangeListener implements TreeSelectionListener {
    final ObjectInspector inspector;

    ObjectInspector$ComponentHierarchyChangeListener(ObjectInspector inspector) {
        this.inspector = inspector;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // The work is deferred, so the project may already be disposed when it runs.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (inspector.project.isDisposed()) {
                return;
            }

            if (!(e.getSource() instanceof ComponentHierarchy)) {
                return;
            }

            ComponentHierarchy componentHierarchy = (ComponentHierarchy) e.getSource();

            int[] selectionRows = componentHierarchy.getSelectionRows();
            int selectionCount = selectionRows == null ? 0 : selectionRows.length;
            // Exactly one selected row shows the tabs. Any other count removes them: index 0
            // twice, which drops Properties and then Handlers if present. Tabs are reinserted only
            // when none remain.
            if (selectionCount == 1) {
                if (inspector.tabbedPane.getTabCount() == 0) {
                    inspector.insertPropertiesAndHandlersTab();
                }
            } else if (inspector.tabbedPane.getTabCount() > 0) {
                inspector.tabbedPane.removeTabAt(0);
                if (inspector.tabbedPane.getTabCount() > 0) {
                    inspector.tabbedPane.removeTabAt(0);
                }
            }

            inspector.infoPanel.setVisible(selectionCount == 1);

            Collection components = componentHierarchy.getSelectedComponents();
            Component selectedComponent =
                    components.isEmpty() ? null : (Component) components.iterator().next();

            // Internal grid and horizontal layouts, and any selection other than one, leave the
            // editor as it was.
            if ((selectedComponent instanceof InternalGridLayout)
                    || (selectedComponent instanceof InternalHorizontalLayout)
                    || selectionCount != 1) {
                return;
            }

            // The root component, or no component at all, disables the editor.
            if (selectedComponent == null
                    || selectedComponent instanceof RootComponent) {
                inspector.propertiesEditor.setEnabled(false);
                return;
            }

            inspector.propertiesEditor.setEnabled(true);

            java.awt.Component selectedTab = inspector.tabbedPane.getSelectedComponent();
            if (selectedTab instanceof ComponentPropertiesPanel) {
                ((ComponentPropertiesPanel) selectedTab).setComponent(selectedComponent);
            }

            inspector.infoPanel.updateSelectedNode(componentHierarchy);

            LayoutEditor layoutEditor = inspector.designer == null ? null : inspector.designer.getLayoutEditor();
            if (layoutEditor != null) {
                // Runs on the layout editor's UI side. A component that is a TabSheet tab is also
                // brought to the front.
                UiWrapper.runComponent(layoutEditor, () -> {
                    layoutEditor.setActiveComponent(getComponentForActiveInLayout(selectedComponent));

                    if (selectedComponent.getParent() instanceof TabSheet) {
                        ((TabSheet) selectedComponent.getParent()).setSelectedTab(selectedComponent);
                    }
                });
            }

        });
    }

    /**
     * Columns and column groups activate their table. Actions activate their holder when one
     * exists, otherwise the action itself.
     */
    private Component getComponentForActiveInLayout(Component selectedComponent) {
        if (selectedComponent instanceof TableColumns
                || selectedComponent instanceof TableColumn
                || selectedComponent instanceof TableGroup) {
            return ModelHelper.findParentComponent(selectedComponent, AbstractTable.class);
        }

        if (selectedComponent instanceof Action || selectedComponent instanceof Actions) {
            GuiComponent.ActionsHolder actionsHolder = ((GuiComponent.ActionsHolder) ModelHelper.findParentComponent(selectedComponent, GuiComponent.ActionsHolder.class));
            if (actionsHolder != null) {
                return actionsHolder;
            }
        }

        return selectedComponent;
    }
}
