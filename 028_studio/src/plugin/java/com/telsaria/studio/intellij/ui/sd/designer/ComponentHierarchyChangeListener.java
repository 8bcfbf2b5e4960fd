/*
 * Keeps the tool tab sheet and the layout editor in step with the selection in the component
 * hierarchy tree. When exactly one row is selected, the Properties tab and possibly the Handlers
 * tab are restored if only the palette tab is left. For any other row count, those tabs are
 * removed and the palette tab is selected. The first selected component is then passed to the
 * properties panel, marked active in the layout editor, and brought to the front if it sits inside
 * a TabSheet.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.sd.layout.RootComponent;
import com.telsaria.studio.ui.sd.layout.components.InternalGridLayout;
import com.telsaria.studio.ui.sd.layout.components.InternalHorizontalLayout;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.application.ApplicationManager;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;

import java.util.Collection;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class ComponentHierarchyChangeListener implements TreeSelectionListener {

    final EditorTools tools;

    ComponentHierarchyChangeListener(EditorTools tools) {
        this.tools = tools;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // The work runs later on the application's event queue instead of inside the tree's
        // selection callback.
        ApplicationManager.getApplication().invokeLater(() -> {
            int[] selectedRows = tools.componentHierarchy.getSelectionRows();
            // getSelectionRows can return null when nothing is selected, so null counts as zero
            // rows.
            int selectionRowCount = selectedRows == null ? 0 : selectedRows.length;
            if (selectionRowCount == 1) {
                // A tab count of 1 means only the palette tab at index 0 is left, so the property
                // tabs are inserted again; a higher count skips the insert, so the tabs are not
                // added twice.
                if (tools.tabSheet.getTabCount() == 1) {
                    tools.insertPropertiesAndHandlersTab();
                }
            } else {
                if (tools.tabSheet.getTabCount() > 1) {
                    tools.tabSheet.setSelectedComponent(tools.palette);
                    // The first removal at index 1 takes Properties; if Handlers was present it
                    // then shifts down to index 1 and is removed by the second call.
                    tools.tabSheet.removeTabAt(1);
                    if (tools.tabSheet.getTabCount() > 1) {
                        tools.tabSheet.removeTabAt(1);
                    }
                }
            }

            Collection<Component> selected = tools.componentHierarchy.getSelectedComponents();
            Component firstSelected = selected.isEmpty() ? null : selected.iterator().next();

            // Grid and horizontal layouts and multi-row selections leave the editor untouched. A
            // zero-row selection reaches the branch below with a null component.
            if (!(firstSelected instanceof InternalGridLayout)
                    && !(firstSelected instanceof InternalHorizontalLayout)
                    && selectionRowCount <= 1) {
                if (firstSelected == null || firstSelected instanceof RootComponent) {
                    tools.propertiesEditor.setEnabled(false);
                } else {
                    tools.propertiesEditor.setEnabled(true);
                    java.awt.Component selectedComponent = tools.tabSheet.getSelectedComponent();
                    // The panel is only updated when it is the visible tab; the tab sheet listener
                    // in EditorTools fills it when that tab is chosen later.
                    if (selectedComponent instanceof ComponentPropertiesPanel) {
                        ((ComponentPropertiesPanel) selectedComponent).setComponent(firstSelected);
                    }

                    UiWrapper.runComponent(tools.editor, () -> {
                        tools.editor.setActiveComponent(firstSelected);
                        // A component that is a tab of a TabSheet gets its tab selected, so the
                        // active component is the one on screen.
                        if (firstSelected.getParent() instanceof TabSheet) {
                            TabSheet tabSheet = (TabSheet) firstSelected.getParent();
                            tabSheet.setSelectedTab(firstSelected);
                        }
                    });
                }
            }
        });
    }
}
