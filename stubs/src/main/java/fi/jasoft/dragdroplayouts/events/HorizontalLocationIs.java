// Stand-in for fi.jasoft.dragdroplayouts.events.HorizontalLocationIs of the DragDropLayouts Vaadin add-on
// (not served on Maven Central): accepts a drop whose HorizontalDropLocation is the given one. The add-on checks it in
// the browser; without its client code this stand-in checks it on the server from the target details.
package fi.jasoft.dragdroplayouts.events;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;

public class HorizontalLocationIs extends ClientSideCriterion {

    public static final HorizontalLocationIs LEFT = new HorizontalLocationIs(HorizontalDropLocation.LEFT);
    public static final HorizontalLocationIs CENTER = new HorizontalLocationIs(HorizontalDropLocation.CENTER);
    public static final HorizontalLocationIs RIGHT = new HorizontalLocationIs(HorizontalDropLocation.RIGHT);

    private final HorizontalDropLocation location;

    public HorizontalLocationIs(HorizontalDropLocation location) {
        this.location = location;
    }

    @Override
    public boolean accept(DragAndDropEvent dragEvent) {
        Object value = dragEvent.getTargetDetails().getData("horizontalLocation");
        return value != null && location.name().equals(String.valueOf(value));
    }
}
