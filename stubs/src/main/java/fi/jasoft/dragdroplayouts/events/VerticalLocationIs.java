// Stand-in for fi.jasoft.dragdroplayouts.events.VerticalLocationIs of the DragDropLayouts Vaadin add-on
// (not served on Maven Central): accepts a drop whose VerticalDropLocation is the given one. The add-on checks it in
// the browser; without its client code this stand-in checks it on the server from the target details.
package fi.jasoft.dragdroplayouts.events;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.shared.ui.dd.VerticalDropLocation;

public class VerticalLocationIs extends ClientSideCriterion {

    public static final VerticalLocationIs TOP = new VerticalLocationIs(VerticalDropLocation.TOP);
    public static final VerticalLocationIs MIDDLE = new VerticalLocationIs(VerticalDropLocation.MIDDLE);
    public static final VerticalLocationIs BOTTOM = new VerticalLocationIs(VerticalDropLocation.BOTTOM);

    private final VerticalDropLocation location;

    public VerticalLocationIs(VerticalDropLocation location) {
        this.location = location;
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        Object value = dragEvent.getTargetDetails().getData("verticalLocation");
        return value != null && location.name().equals(String.valueOf(value));
    }
}
