// Stand-in for fi.jasoft.dragdroplayouts.DDHorizontalLayout of the DragDropLayouts Vaadin add-on (not served on
// Maven Central). Built on the same-named Vaadin 7 component so that it renders with the default
// widgetset. Without the add-on's client code the browser offers no drag and drop on it; drag mode,
// drop handler and drop ratios are kept so that the Studio code runs unchanged.
package fi.jasoft.dragdroplayouts;

import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.DropTarget;
import com.vaadin.event.dd.TargetDetailsImpl;
import com.vaadin.shared.ui.dd.HorizontalDropLocation;
import com.vaadin.shared.ui.dd.VerticalDropLocation;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;

import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.util.Map;

public class DDHorizontalLayout extends HorizontalLayout implements DropTarget {

    private LayoutDragMode dragMode = LayoutDragMode.NONE;
    private DropHandler dropHandler;
    private float componentHorizontalDropRatio = 0.2f;
    private float componentVerticalDropRatio = 0.2f;

    public void setDragMode(LayoutDragMode dragMode) {
        this.dragMode = dragMode;
    }

    public LayoutDragMode getDragMode() {
        return dragMode;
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
    public HorizontalLayoutTargetDetails translateDropTargetDetails(Map<String, Object> clientVariables) {
        return new HorizontalLayoutTargetDetails(clientVariables, this);
    }

    public static class HorizontalLayoutTargetDetails extends TargetDetailsImpl {

        public HorizontalLayoutTargetDetails(Map<String, Object> rawDropData, DropTarget dropTarget) {
            super(rawDropData, dropTarget);
        }

        public Component getOverComponent() {
            return (Component) getData("overComponent");
        }

        public int getOverIndex() {
            Object index = getData("overIndex");
            return index == null ? -1 : Integer.parseInt(String.valueOf(index));
        }

        public HorizontalDropLocation getDropLocation() {
            Object location = getData("horizontalLocation");
            return location == null ? null : HorizontalDropLocation.valueOf(String.valueOf(location));
        }

    }
}
