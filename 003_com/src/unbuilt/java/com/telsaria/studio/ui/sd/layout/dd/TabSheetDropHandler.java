/*
 * Handles drops on a tab sheet held from construction. Palette entries other than Tab are ignored.
 * A new Tab from the palette, or a Tab from the hierarchy tree, goes before or after the hovered
 * tab. Tabs dragged within or between tab sheets go through dropForTabSheet, which finds both tabs
 * by iteration and recomputes the insertion index. Unlike the other handlers, this one only
 * selects the inserted tab in the sheet and does not set an active component in the editor tools.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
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

	private final DDTabSheet tabSheet;
	
	public TabSheetDropHandler(DDTabSheet tabSheet) {
		this.tabSheet = tabSheet;
	}
	
	@Override
	public AcceptCriterion getAcceptCriterion() {
		// Rejects the horizontal centre of a tab, so drops arrive as LEFT or RIGHT.
		return new Not(HorizontalLocationIs.CENTER);
	}

	@Override
	public void drop(DragAndDropEvent dropEvent) {
		TabSheetTargetDetails targetDetails = (TabSheetTargetDetails) dropEvent.getTargetDetails();
		EditableTabSheet target = (EditableTabSheet) targetDetails.getTarget();
		Component source = dropEvent.getTransferable().getSourceComponent();
		Component overComponent = targetDetails.getOverComponent();
		Component insertComponent = null;
		HorizontalDropLocation dropLocation = targetDetails.getDropLocation();
		if (source instanceof ComponentPaletteContent) {
			ComponentIcon componentIcon = (ComponentIcon) dropEvent.getTransferable()
					.getData("component");
			int overIndex = targetDetails.getOverIndex();
			// Only the Tab palette entry creates anything; every other entry returns without
			// change.
			if (componentIcon.getComponentClass() == Tab.class) {
				insertComponent = ComponentInitializer.createNewComponent(componentIcon.getComponentClass(),
						componentIcon.getLocCaptionProvider());
				if (insertComponent instanceof ComponentContainer) {
					((ComponentContainer)insertComponent).setSizeFull();
				}
				com.vaadin.ui.TabSheet.Tab insertTab;
				// Example: hovered index 1 with LEFT inserts at 1, with RIGHT at 2. Any other
				// location appends at the end.
				if (dropLocation == HorizontalDropLocation.LEFT) {
					insertTab = tabSheet.addTab(insertComponent, "Tab", null, overIndex);
				} else if (dropLocation == HorizontalDropLocation.RIGHT) {
					insertTab = tabSheet.addTab(insertComponent, "Tab", null, overIndex + 1);
				} else {
					insertTab = tabSheet.addTab(insertComponent, "Tab", null);
				}
				tabSheet.setSelectedTab(insertTab.getComponent());
			} else {
				return;
			}
		} else if (source instanceof ComponentHierarchy) {
			insertComponent = (Component) dropEvent.getTransferable()
					.getData("itemId");

			// Only Tab items from the tree are moved into the sheet.
			if (insertComponent instanceof Tab) {
				// A tab cannot be dropped into a tab sheet nested inside itself
				Component parent = target.getParent();
				while (parent != null) {
					if (parent == insertComponent) {
						return;
					}
					parent = parent.getParent();
				}

				if (source instanceof ComponentContainer) {
					((ComponentContainer) source).removeComponent(insertComponent);
				}

				int overIndex = targetDetails.getOverIndex();
				// The accept criterion rules out CENTER, so LEFT and RIGHT cover every drop that
				// reaches here.
				if (dropLocation == HorizontalDropLocation.LEFT) {
					tabSheet.addTab(insertComponent, "Tab", null, overIndex);
				} else if (dropLocation == HorizontalDropLocation.RIGHT) {
					tabSheet.addTab(insertComponent, "Tab", null, overIndex + 1);
				}
			}
		} else if (source == tabSheet) {
			insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();
			// The casts below depend on this check that both components are Tabs inside TabSheets.
			if (toInsert(overComponent, insertComponent)) {
				dropForTabSheet((Tab) insertComponent, (Tab) overComponent, dropLocation,
						(TabSheet) overComponent.getParent(), (TabSheet) insertComponent.getParent());
			}
		} else {
			insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();

			// Dropping the tab sheet onto itself is ignored.
			if (insertComponent == target) {
				return;
			}
			if (insertComponent instanceof Tab) {
				if (toInsert(overComponent, insertComponent)) {
					dropForTabSheet((Tab) insertComponent, (Tab) overComponent, dropLocation,
							(TabSheet) overComponent.getParent(), (TabSheet) insertComponent.getParent());
				}
			} else {
				return;
			}
		}
		// The sheet shows the dropped component as its selected tab.
		if (insertComponent != null) {
			tabSheet.setSelectedTab(insertComponent);
		}
	}

	private boolean toInsert(Component overComponent, Component insertComponent) {
		// True only when both components are Tabs whose parents are TabSheets.
		return insertComponent instanceof Tab && overComponent instanceof Tab
				&& overComponent.getParent() instanceof TabSheet && insertComponent.getParent() instanceof TabSheet;
	}

	private void dropForTabSheet(Tab insertComp, Tab overComp, HorizontalDropLocation dropLocation, TabSheet overSheet,
			TabSheet sourceSheet) {
		int index = 0;
		// Both positions are read before any removal, so they refer to the sheets as they were.
		int insIndex = getComponentPos(overComp, overSheet);
		int sourceIndex = getComponentPos(insertComp, sourceSheet);
		// A centre drop returns before removing anything, leaving the tab where it was.
		if (dropLocation == HorizontalDropLocation.CENTER) {
			return;
		} else {
			sourceSheet.removeComponent(insertComp);
		}
		// Example: in one sheet, a tab at 0 dropped RIGHT of the tab at 2 gives 3, then 2 after
		// the shift below, because removing it moved the later tabs up by one.
		index = dropLocation == HorizontalDropLocation.LEFT ? insIndex : insIndex + 1;
		// Counted after the removal. An index outside 0 to this count appends the tab at the end.
		int compCount = overSheet.getComponentCount();
		if (sourceSheet == overSheet) {
			if (sourceIndex < index) {
				index -= 1;
			}
		}
		if (index < 0 || index > compCount) {
			index = compCount;
		}
		// The tab keeps its caption when it is re-added.
		overSheet.addTab(insertComp, insertComp.getCaption(), null, index);
	}

	private int getComponentPos(Tab comp, TabSheet sheet) {
		int pos = 0;
		// Counts tabs in iteration order until it reaches the one given. If that tab is not there,
		// the result equals the number of components.
		for (Iterator<Component> iterator = sheet.iterator(); iterator.hasNext();) {
			Component tab = iterator.next();
			if (tab == comp) {
				break;
			}
			pos++;
		}
		return pos;
	}
}
