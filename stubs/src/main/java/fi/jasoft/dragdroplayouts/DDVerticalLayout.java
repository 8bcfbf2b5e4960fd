// Stand-in for fi.jasoft.dragdroplayouts.DDVerticalLayout of the DragDropLayouts Vaadin add-on (not served on
// Maven Central). Built on the same-named Vaadin 7 component so that it renders with the default
// widgetset. Its drag mode goes to the client in its state: in mode CLONE its client half
// (client.ui.DDVerticalLayoutConnector, in the studio's widgetset) drags a child out, and the server
// reads the drag as a LayoutBoundTransferable with the child under "component". It offers no drop in
// the browser; drop handler and drop ratios are kept so that the Studio code runs unchanged.
package fi.jasoft.dragdroplayouts;

import com.vaadin.event.dd.DragSource;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import fi.jasoft.dragdroplayouts.client.ui.DDVerticalLayoutState;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;
import fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable;

import java.util.Map;

public class DDVerticalLayout extends VerticalLayout implements DropTarget, DragSource {

    private DropHandler dropHandler;
    private float componentHorizontalDropRatio = 0.2f;
    private float componentVerticalDropRatio = 0.2f;

    public void setDragMode(LayoutDragMode dragMode) {
        getState().dragMode = dragMode;
    }

    public LayoutDragMode getDragMode() {
        return getState(false).dragMode;
    }

    @Override
    protected DDVerticalLayoutState getState() {
        return (DDVerticalLayoutState) super.getState();
    }

    @Override
    protected DDVerticalLayoutState getState(boolean markAsDirty) {
        return (DDVerticalLayoutState) super.getState(markAsDirty);
    }

    @Override
    public LayoutBoundTransferable getTransferable(Map<String, Object> rawVariables) {
        return new LayoutBoundTransferable(this, rawVariables);
    }

    public void setDropHandler(DropHandler dropHandler) {
        this.dropHandler = dropHandler;
    }

    @Override
    public DropHandler getDropHandler() {
        return dropHandler;
    }

    public void setComponentHorizontalDropRatio(float ratio) {
        this.componentHorizontalDropRatio = ratio;
    }

    public float getComponentHorizontalDropRatio() {
        return componentHorizontalDropRatio;
    }

    public void setComponentVerticalDropRatio(float ratio) {
        this.componentVerticalDropRatio = ratio;
    }

    public float getComponentVerticalDropRatio() {
        return componentVerticalDropRatio;
    }

    @Override
    public VerticalLayoutTargetDetails translateDropTargetDetails(Map<String, Object> clientVariables) {
        return new VerticalLayoutTargetDetails(clientVariables, this);
    }

    public static class VerticalLayoutTargetDetails extends TargetDetailsImpl {

        public VerticalLayoutTargetDetails(Map<String, Object> rawDropData, DropTarget dropTarget) {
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
}
