// Stand-in for fi.jasoft.dragdroplayouts.events.LayoutBoundTransferable of the DragDropLayouts
// Vaadin add-on (not served on Maven Central): the transferable of a component dragged out of a
// layout; the dragged component is kept under the data key "component".
package fi.jasoft.dragdroplayouts.events;

import com.vaadin.event.TransferableImpl;
import com.vaadin.ui.Component;

import java.util.Map;

public class LayoutBoundTransferable extends TransferableImpl {

    public LayoutBoundTransferable(Component sourceComponent, Map<String, Object> rawVariables) {
        super(sourceComponent, rawVariables);
    }

    public Component getComponent() {
        return (Component) getData("component");
    }
}
