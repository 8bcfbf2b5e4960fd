// Stand-in for fi.jasoft.dragdroplayouts.details.AccordionTargetDetails of the DragDropLayouts
// Vaadin add-on (not served on Maven Central): where a drop on a DDAccordion landed.
package fi.jasoft.dragdroplayouts.details;

import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Component;

import java.util.Map;

public class AccordionTargetDetails extends TargetDetailsImpl {

    public AccordionTargetDetails(Map<String, Object> rawDropData, DropTarget dropTarget) {
        super(rawDropData, dropTarget);
    }

    public Component getOverComponent() {
        return (Component) getData("overComponent");
    }

    public int getOverIndex() {
        Object index = getData("overIndex");
        return index == null ? -1 : Integer.parseInt(String.valueOf(index));
    }

    public VerticalDropLocation getDropLocation() {
        Object location = getData("verticalLocation");
        return location == null ? null : VerticalDropLocation.valueOf(String.valueOf(location));
    }
}
