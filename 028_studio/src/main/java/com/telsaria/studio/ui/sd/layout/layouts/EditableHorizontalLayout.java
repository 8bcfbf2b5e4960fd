/*
 * Drag-and-drop horizontal layout, aliased to Vaadin's HorizontalLayout, that holds one
 * placeholder sized from the layout's own size. The constructor sizes and adds the placeholder.
 * After that, an attach listener re-runs the sizing whenever any LayoutPlaceHolder is attached,
 * and a detach listener removes the held placeholder whenever any LayoutPlaceHolder leaves.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.vaadin.ui.HorizontalLayout;

import fi.jasoft.dragdroplayouts.DDHorizontalLayout;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

@AliasComponent(HorizontalLayout.class)
public class EditableHorizontalLayout extends DDHorizontalLayout {

    /**
     * One instance is reused throughout: addLayoutPlaceHolder resizes it and attaches it only
     * while it has no parent, and removeLayoutPlaceHolder detaches it.
     */
    private final LayoutPlaceHolder placeHolder = new LayoutPlaceHolder();

    public EditableHorizontalLayout() {
        setDragMode(LayoutDragMode.CLONE);
        setComponentHorizontalDropRatio(0);
        setSizeUndefined();
        // This runs before the listeners are registered, so the first add does not reach the
        // attach listener; because the size was just made undefined, the placeholder gets its
        // default width and height.
        addLayoutPlaceHolder();

        addComponentAttachListener(new ComponentAttachListener() {
                    @Override
                    public void componentAttachedToContainer(ComponentAttachEvent event) {
                        if (event.getComponent() != null && event.getComponent() instanceof LayoutPlaceHolder) {
                            addLayoutPlaceHolder();
                        }
                    }
                });

        addComponentDetachListener(new ComponentDetachListener() {
                    @Override
                    public void componentDetachedFromContainer(ComponentDetachEvent event) {
                        if (event.getComponent() != null && event.getComponent() instanceof LayoutPlaceHolder) {
                            removeLayoutPlaceHolder();
                        }
                    }
                });
    }

    final void addLayoutPlaceHolder() {
        // A negative size means undefined; each undefined axis gets the default size and each
        // defined axis is filled at 100%. Example: width 300px with undefined height gives width
        // 100% and the default height.
        if (getWidth() < 0 && getHeight() < 0) {
            placeHolder.setDefaultWidth();
            placeHolder.setDefaultHeight();
        } else if (getWidth() < 0) {
            placeHolder.setHeight("100%");
            placeHolder.setDefaultWidth();
        } else if (getHeight() < 0) {
            placeHolder.setWidth("100%");
            placeHolder.setDefaultHeight();
        } else {
            placeHolder.setHeight("100%");
            placeHolder.setWidth("100%");
        }
        if (placeHolder.getParent() == null)
            addComponent(placeHolder);
    }

    final void removeLayoutPlaceHolder() {
        removeComponent(placeHolder);
    }
}
