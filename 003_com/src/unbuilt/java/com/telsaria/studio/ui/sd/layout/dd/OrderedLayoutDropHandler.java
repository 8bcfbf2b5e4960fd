/*
 * Handles drops onto the screen designer's horizontal and vertical ordered layouts. drop first
 * gets the component to insert from one of four sources: the same layout (a reorder), the
 * component palette (a new instance), the component hierarchy tree, or another drag-drop layout.
 * Where needed it detaches that component from its old container. It then turns the hovered index
 * and drop location into an insertion index, adds the component with the alignment it carries, and
 * makes it the designer's active component. getAcceptCriterion limits which drop positions reach
 * drop at all.
 */
package com.telsaria.studio.ui.sd.layout.dd;

import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.ComponentHierarchy;
import com.telsaria.studio.ui.sd.layout.ComponentInitializer;
import com.telsaria.studio.ui.sd.layout.ComponentPaletteContent;
import com.telsaria.studio.ui.sd.layout.components.AddonComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.ComponentIcon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.TargetDetails;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.And;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.event.dd.acceptcriteria.Or;
import com.vaadin.event.dd.acceptcriteria.TargetDetailIs;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Layout.AlignmentHandler;

import fi.jasoft.dragdroplayouts.DDHorizontalLayout.HorizontalLayoutTargetDetails;
import fi.jasoft.dragdroplayouts.DDVerticalLayout.VerticalLayoutTargetDetails;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

public class OrderedLayoutDropHandler extends ScreenDesignDropHandler {

	@Override
	public void drop(DragAndDropEvent dropEvent) {
		TargetDetails targetDetails = dropEvent.getTargetDetails();
		ComponentContainer vtarget = (ComponentContainer) targetDetails.getTarget();
		Component source = dropEvent.getTransferable().getSourceComponent();
		// Stays 0 when the target details are neither kind, so such a drop goes through the
		// location steps unchanged and is inserted at 0 into an ordered layout.
		int index = 0;
		if (targetDetails instanceof HorizontalLayoutTargetDetails) {
			index = ((HorizontalLayoutTargetDetails) targetDetails).getOverIndex();
		} else if (targetDetails instanceof VerticalLayoutTargetDetails) {
			index = ((VerticalLayoutTargetDetails) targetDetails).getOverIndex();
		}
		
		Component insertComponent;
		// Palette and hierarchy drops carry no alignment, so they get TOP_LEFT. Only a reorder, or
		// a move out of an AlignmentHandler source, keeps the alignment it had.
		Alignment alignment = Alignment.TOP_LEFT;
		// Stays -1 unless the component was taken out of this same layout, so only the reorder
		// branch triggers the index shift applied after the location step.
		int removedIndex = -1;
	
		if (vtarget == source) {
			// Reordering inside same layout
			insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();
			if (source instanceof AlignmentHandler) {
				AlignmentHandler alignmentHandler = (AlignmentHandler) source;
				// Read before the removal below, while the layout still holds the component.
				alignment = alignmentHandler.getComponentAlignment(insertComponent);
			}
			if (vtarget instanceof AbstractOrderedLayout) {
				removedIndex = ((AbstractOrderedLayout) vtarget).getComponentIndex(insertComponent);
			}
			// The layout holds each component once, so it must leave before being re-added at its
			// new index.
			vtarget.removeComponent(insertComponent);
		} else if (source instanceof ComponentPaletteContent) {
			ComponentIcon componentIcon = (ComponentIcon)dropEvent.getTransferable()
					.getData("component");
			if (componentIcon instanceof AddonComponentIcon) {
				insertComponent = ComponentInitializer.initializeAddon(((AddonComponentIcon) componentIcon).getClassName());
			} else {
				insertComponent = ComponentInitializer.createNewComponent(componentIcon.getComponentClass(),
						componentIcon.getLocCaptionProvider());
			}
			// A new Tab dropped on a Tab is added to that Tab's parent container rather than
			// nested inside it. The checks below then run against that parent.
			if (vtarget instanceof Tab && insertComponent instanceof Tab) {
				vtarget = (ComponentContainer)vtarget.getParent();
			}
			// Refused components are dropped silently: the new instance is discarded and nothing
			// is shown.
			if ((vtarget instanceof SelectiveContainer) && !((SelectiveContainer)vtarget).canContain(insertComponent)) {
				return;
			}

			if (insertComponent instanceof InternalPart && !((InternalPart) insertComponent).isSuitableFor(vtarget)) {
				return;
			}
		} else if (source instanceof ComponentHierarchy) {

			insertComponent = (Component) dropEvent.getTransferable()
					.getData("itemId");

			// Dropping a container onto itself is ignored.
			if (insertComponent == vtarget) {
				return;
			}

			if ((vtarget instanceof SelectiveContainer) && !((SelectiveContainer)vtarget).canContain(insertComponent)) {
				return;
			}

			if (insertComponent instanceof InternalPart && !((InternalPart) insertComponent).isSuitableFor(vtarget)) {
				return;
			}

			// Walks up from the target and refuses the drop if the dragged component is one of its
			// ancestors, since that would make the component contain itself.
			Component parent = vtarget.getParent();
			while (parent != null) {
				if (parent == insertComponent) {
					return;
				}
				parent = parent.getParent();
			}

			// The component is detached here only when the tree itself is a container.
			if (source instanceof ComponentContainer) {
				((ComponentContainer) source).removeComponent(insertComponent);
			}

		} else if (dropEvent.getTransferable() instanceof LayoutBoundTransferable) {
			// Handle dropping from inside dragdroplayouts
			insertComponent = ((LayoutBoundTransferable) dropEvent.getTransferable()).getComponent();

			if (insertComponent == vtarget) {
				return;
			}

			if ((vtarget instanceof SelectiveContainer) && !((SelectiveContainer)vtarget).canContain(insertComponent)) {
				return;
			}

			if (insertComponent instanceof InternalPart && !((InternalPart) insertComponent).isSuitableFor(vtarget)) {
				return;
			}

			Component parent = vtarget.getParent();
			while (parent != null) {
				if (parent == insertComponent) {
					return;
				}
				parent = parent.getParent();
			}

			// Alignment is read before removal, because the source layout no longer knows the
			// component afterwards.
			if (source instanceof ComponentContainer) {
				ComponentContainer sourceContainer = (ComponentContainer)source;
				if (sourceContainer instanceof AlignmentHandler) {
					AlignmentHandler alignmentHandler = (AlignmentHandler) source;
					alignment = alignmentHandler.getComponentAlignment(insertComponent);
				}
				sourceContainer.removeComponent(insertComponent);
			}
		} else {
			// Any other kind of transferable is refused with a notice and changes neither layout.
			App.showError("Layout error", "Could not drop that item there");
			return;
		}

		// Check drop location
		if (targetDetails instanceof HorizontalLayoutTargetDetails) {

			HorizontalDropLocation location = ((HorizontalLayoutTargetDetails) targetDetails).getDropLocation();
			// Dropping on the centre or right half of the hovered component inserts after it; LEFT
			// keeps the index and inserts before it.
			if (location == HorizontalDropLocation.CENTER || location == HorizontalDropLocation.RIGHT) {
				index++;
			}

		} else if (targetDetails instanceof VerticalLayoutTargetDetails) {

			VerticalDropLocation location = ((VerticalLayoutTargetDetails) targetDetails).getDropLocation();
			// Example: hovered index 2 with a BOTTOM drop gives 3, the slot after the hovered
			// component.
			if (location == VerticalDropLocation.MIDDLE || location == VerticalDropLocation.BOTTOM) {
				index++;
			}
		}
		
		// The over index was taken before the removal, so it is lowered by one only when the
		// component sat before the insertion point.
		if (removedIndex >= 0 && removedIndex < index) {
			// Continuing the example, a reorder of a component taken from index 0 turns 3 into 2.
			// A component taken from index 5 leaves 3 as it is.
			index--;
		}

		// Compensate when dropping over a placeholder
		Component overComponent = null;
		// The hovered component is read only to detect a placeholder.
		if (targetDetails instanceof HorizontalLayoutTargetDetails) {
			overComponent = ((HorizontalLayoutTargetDetails) targetDetails).getOverComponent();
		} else if (targetDetails instanceof VerticalLayoutTargetDetails) {
			overComponent = ((VerticalLayoutTargetDetails) targetDetails).getOverComponent();
		}
		
		if (overComponent instanceof LayoutPlaceHolder) {
			// Example: a MIDDLE drop over a placeholder at index 1 first becomes 2, then goes back
			// to 1 here. A drop over a placeholder at index 0 with TOP would give -1 and fall
			// through to appending.
			index--;
		}

		// A negative index, or a target that is not an ordered layout, falls back to appending.
		if (index >= 0 && vtarget instanceof AbstractOrderedLayout) {
			((AbstractOrderedLayout) vtarget).addComponent(insertComponent, index);
		}
		else {
			vtarget.addComponent(insertComponent);
		}

		// Applied after the add, since only components already in the layout can have an alignment
		// set. New components get TOP_LEFT here.
		if (vtarget instanceof AbstractOrderedLayout) {
			((AbstractOrderedLayout) vtarget).setComponentAlignment(insertComponent, alignment);
		}

        // Only drops that reach the end select the component in the editor tools; every early
        // return skips this.
        setActiveComponent(insertComponent);
	}

	@Override
	public AcceptCriterion getAcceptCriterion() {
		// Names the client-side placeholder widget class reported as the hovered component.
		TargetDetailIs overCriteria = new TargetDetailIs("overClass",
				"com.telsaria.studio.ui.client.placeholder.LayoutPlaceHolderWidget");
		TargetDetailIs hdetailCriteria = new TargetDetailIs("hdetail", HorizontalDropLocation.CENTER.toString());
		TargetDetailIs vdetailCriteria = new TargetDetailIs("vdetail", VerticalDropLocation.MIDDLE.toString());
		// Counts as a centre drop if either axis reports it, so one criterion serves both
		// horizontal and vertical layouts.
		Or centerCriterion = new Or(hdetailCriteria, vdetailCriteria);
		// Drops off the centre of a component always pass; centre drops pass only over a
		// placeholder widget.
		return new Or(new And(overCriteria, centerCriterion), new Not(centerCriterion));
	}
}
