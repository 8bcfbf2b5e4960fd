// Stand-in for fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode of the DragDropLayouts Vaadin
// add-on (not served on Maven Central): how components of a layout may be dragged.
package fi.jasoft.dragdroplayouts.client.ui;

public enum LayoutDragMode {
    NONE, CLONE
}
