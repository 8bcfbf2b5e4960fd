/*
 * Handles drops onto the designer's tab sheets and works only with Tab components. A palette Tab
 * is created and inserted before or after the tab under the cursor. A Tab from the hierarchy is
 * detached and re-inserted. A Tab dragged from this or another sheet is repositioned through
 * dropForTabSheet. Every insertion and selection goes to the DDTabSheet passed to the constructor.
 * The event's EditableTabSheet is used to find the DesignerComponentProcessor and to ignore the
 * sheet being dropped onto itself. At the end the dropped component becomes the selected tab.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.DesignerComponentProcessor;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.layouts.EditableTabSheet;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import fi.jasoft.dragdroplayouts.DDTabSheet;
import fi.jasoft.dragdroplayouts.DDTabSheet.TabSheetTargetDetails;
import fi.jasoft.dragdroplayouts.events.HorizontalLocationIs;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

import java.util.Iterator;

public class TabSheetDropHandler implements DropHandler {

    /**
     * Every addTab and setSelectedTab call in this class goes to this sheet, not to the event's
     * target.
     */
    private final DDTabSheet tabSheet;

    public TabSheetDropHandler(DDTabSheet tabSheet) {
        this.tabSheet = tabSheet;
    }

    @Override
    public AcceptCriterion getAcceptCriterion() {
        return new Not(HorizontalLocationIs.CENTER);
    }

    @Override
    public void drop(DragAndDropEvent event) {
        // The event's target details are cast to TabSheetTargetDetails without a check, and the
        // target to EditableTabSheet.
        TabSheetTargetDetails target = (TabSheetTargetDetails) event.getTargetDetails();

        EditableTabSheet dropTabSheet = (EditableTabSheet) target.getTarget();

        Component sourceComponent = event.getTransferable().getSourceComponent();
        Component overComponent = target.getOverComponent();
        Component newSelected = null;
        HorizontalDropLocation location = target.getDropLocation();

        DesignerComponentProcessor designerComponentProcessor = RootWindow.getInstance(dropTabSheet)
                .getDesignerComponentProcessor();

        if (sourceComponent instanceof ComponentPaletteContent) {
            ComponentIcon raw = (ComponentIcon) event.getTransferable().getData("component");

            // getOverIndex is the position of the tab under the cursor: LEFT inserts at it and
            // RIGHT one past it.
            int newTabIndex = target.getOverIndex();

            // Only palette icons whose component class is Tab are added. Any other icon leaves
            // newSelected null, so the selection does not change.
            if (raw.getComponentClass() == Tab.class) {
                newSelected = ComponentInitializer.createNewComponent(raw);
                // A container created for a new tab is sized to fill the whole tab.
                if (newSelected instanceof ComponentContainer) {
                    newSelected.setSizeFull();
                }
                com.vaadin.ui.TabSheet.Tab tab;
                if (location == HorizontalDropLocation.LEFT) {
                    tab = designerComponentProcessor.addTab(newSelected, tabSheet, "Tab", newTabIndex);
                } else if (location == HorizontalDropLocation.RIGHT) {
                    tab = designerComponentProcessor.addTab(newSelected, tabSheet, "Tab", newTabIndex + 1);
                } else {
                    // Any location other than LEFT or RIGHT passes -1 instead of a position.
                    tab = designerComponentProcessor.addTab(newSelected, tabSheet, "Tab", -1);
                }
                tabSheet.setSelectedTab(tab.getComponent());
            }

        } else if (sourceComponent instanceof ComponentHierarchy) {
            newSelected = (Component) event.getTransferable().getData("itemId");

            if (newSelected instanceof Tab) {
                // stop if the tab is among the target sheet's ancestors
                if (newSelected.getParent() != null) {
                    // The walk starts at the receiving sheet, so it stops the drop when the
                    // dragged tab is that sheet or one of its ancestors.
                    Component parent = tabSheet;
                    while (parent != null) {
                        if (parent == newSelected) {
                            return;
                        }

                        parent = parent.getParent();
                    }
                }

                // The old parent is detached only when the tab's parent is a container.
                if (newSelected.getParent() instanceof ComponentContainer) {
                    ComponentContainer oldParent = (ComponentContainer) newSelected.getParent();
                    designerComponentProcessor.remove(newSelected, oldParent, false);
                }
                // The index is read after the removal above. LEFT inserts before the hovered tab
                // and RIGHT after it.
                int newTabIndex = target.getOverIndex();
                if (location == HorizontalDropLocation.LEFT) {
                    designerComponentProcessor.addTab(newSelected, tabSheet, "Tab", newTabIndex);
                } else if (location == HorizontalDropLocation.RIGHT) {
                    designerComponentProcessor.addTab(newSelected, tabSheet, "Tab", newTabIndex + 1);
                }
            }

        } else if (sourceComponent == tabSheet) {
            // The source is this sheet, so a tab is being reordered within it.
            newSelected = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            if (toInsert(overComponent, newSelected)) {
                Tab dropTab = (Tab) newSelected;
                Tab droppedTab = (Tab) overComponent;
                TabSheet oldTabSheet = (TabSheet) droppedTab.getParent();
                TabSheet newTabSheet = (TabSheet) dropTab.getParent();

                dropForTabSheet(designerComponentProcessor, dropTab, droppedTab, location, oldTabSheet, newTabSheet);
            }
        } else {
            // Anything else is treated as a layout-bound drag from another layout, and the
            // transferable is cast without a check.
            newSelected = ((LayoutBoundTransferable) event.getTransferable()).getComponent();

            // Dropping the target sheet onto itself is ignored.
            if (newSelected == dropTabSheet) {
                return;
            }

            if (!(newSelected instanceof Tab)) {
                // only Tab is allowed
                return;
            }

            if (toInsert(overComponent, newSelected)) {
                // Simulate tab dragging
                Tab dropTab = (Tab) newSelected;
                Tab droppedTab = (Tab) overComponent;
                TabSheet oldTabSheet = (TabSheet) droppedTab.getParent();// may not be equal to newTabSheet, when we drag to other tabsheet
                TabSheet newTabSheet = (TabSheet) dropTab.getParent();

                dropForTabSheet(designerComponentProcessor, dropTab, droppedTab, location, oldTabSheet, newTabSheet);
            }
        }
        if (newSelected != null) {
            tabSheet.setSelectedTab(newSelected);
        }
    }

    /**
     * True only when the dragged and hovered components are both Tabs and both sit directly in a
     * TabSheet, which makes the parent casts in drop valid.
     */
    private boolean toInsert(Component overComponent, Component newSelected) {
        return newSelected instanceof Tab && overComponent instanceof Tab &&
                (overComponent.getParent() instanceof TabSheet) && newSelected.getParent() instanceof TabSheet;
    }

    private void dropForTabSheet(DesignerComponentProcessor designerComponentProcessor, Tab dropTab,
                                 Tab droppedTab, HorizontalDropLocation location, TabSheet oldTabSheet,
                                 TabSheet newTabSheet) {
        if (location == HorizontalDropLocation.CENTER) {
            // in this case just select the needed tab
            return;
        }

        // Both positions are read before the removal, so they refer to each sheet's original
        // order.
        int droppedTabSheetPos = getComponentPos(droppedTab, oldTabSheet);
        int droppedTabPos = getComponentPos(dropTab, newTabSheet);

        designerComponentProcessor.remove(dropTab, newTabSheet, false);

        int updatedTabIndex = location == HorizontalDropLocation.LEFT ? droppedTabSheetPos : droppedTabSheetPos + 1;

        // The count is taken after the removal, so when both tabs share a sheet it is already one
        // lower.
        int componentCount = oldTabSheet.getComponentCount();
        if (newTabSheet == oldTabSheet) {
            if (droppedTabPos < updatedTabIndex) {
                updatedTabIndex--;
            }
        }

        // if updatedTabIndex is not in [0, componentCount], then add it to the end
        updatedTabIndex = (updatedTabIndex >= 0 && updatedTabIndex <= componentCount) ? updatedTabIndex : componentCount;

        designerComponentProcessor.addTab(dropTab, tabSheet, dropTab.getCaption(), updatedTabIndex);
    }

    /**
     * Returns the component's position in iteration order. A component that is not found yields
     * the sheet's component count.
     */
    private int getComponentPos(Tab dropTab, TabSheet newTabSheet) {
        int pos = 0;
        Iterator<Component> it = newTabSheet.iterator();
        while (it.hasNext()) {
            Component c = it.next();
            if (c == dropTab) {
                break;
            }
            pos++;
        }
        return pos;
    }
}
