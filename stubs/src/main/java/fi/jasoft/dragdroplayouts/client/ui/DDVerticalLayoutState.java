// Stand-in for the shared state of the DragDropLayouts Vaadin add-on's DDVerticalLayout (not served on
// Maven Central): a VerticalLayout's state with the layout's drag mode, which its client half reads.
package fi.jasoft.dragdroplayouts.client.ui;

import com.vaadin.shared.ui.orderedlayout.VerticalLayoutState;

public class DDVerticalLayoutState extends VerticalLayoutState {

    public LayoutDragMode dragMode = LayoutDragMode.NONE;
}
