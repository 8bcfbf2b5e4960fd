// Stand-in for the client half of the DragDropLayouts Vaadin add-on's DDVerticalLayout (not served on
// Maven Central), compiled into the studio's widgetset: a VerticalLayout whose child, in drag mode CLONE,
// is dragged out with the mouse. The drag's transferable names the layout as its source and the child
// under "component"; the child stays where it is.
package fi.jasoft.dragdroplayouts.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.vaadin.client.ComponentConnector;
import com.vaadin.client.ui.dd.VDragAndDropManager;
import com.vaadin.client.ui.dd.VDragEvent;
import com.vaadin.client.ui.dd.VTransferable;
import com.vaadin.client.ui.orderedlayout.VerticalLayoutConnector;
import com.vaadin.shared.ui.Connect;

import fi.jasoft.dragdroplayouts.DDVerticalLayout;

@Connect(DDVerticalLayout.class)
public class DDVerticalLayoutConnector extends VerticalLayoutConnector {

    @Override
    public void init() {
        super.init();
        getWidget().addDomHandler(new MouseDownHandler() {

            @Override
            public void onMouseDown(MouseDownEvent event) {
                if (getState().dragMode != LayoutDragMode.CLONE || !isEnabled()
                        || event.getNativeButton() != NativeEvent.BUTTON_LEFT) {
                    return;
                }
                ComponentConnector child = getChildAt(Element.as(event.getNativeEvent().getEventTarget()));
                if (child == null) {
                    return;
                }
                VTransferable transferable = new VTransferable();
                transferable.setDragSource(DDVerticalLayoutConnector.this);
                transferable.setData("component", child);
                // the drag starts once the mouse moves a few pixels; a click stays a click
                VDragEvent drag = VDragAndDropManager.get().startDrag(transferable, event.getNativeEvent(), true);
                drag.createDragImage(child.getWidget().getElement(), true);
                event.preventDefault();
            }
        }, MouseDownEvent.getType());
    }

    private ComponentConnector getChildAt(Element target) {
        for (ComponentConnector child : getChildComponents()) {
            if (child.getWidget().getElement().isOrHasChild(target)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public DDVerticalLayoutState getState() {
        return (DDVerticalLayoutState) super.getState();
    }
}
