/*
 * Keeps a placeholder in this drag-and-drop vertical layout whenever it holds no other component.
 * The constructor turns off dragging, makes the size undefined and adds the placeholder. An attach
 * listener then removes the placeholder as soon as any other component arrives, and a detach
 * listener puts it back once the count falls to zero. The placeholder's size follows whichever of
 * the layout's own dimensions are defined.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.vaadin.ui.VerticalLayout;

import fi.jasoft.dragdroplayouts.DDVerticalLayout;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

@AliasComponent(value = VerticalLayout.class)
public class EditableVerticalLayout extends DDVerticalLayout {

    private final LayoutPlaceHolder placeHolder;

    public EditableVerticalLayout() {
        this.placeHolder = new LayoutPlaceHolder();
        this.setDragMode(LayoutDragMode.NONE);
        this.setComponentVerticalDropRatio(0);
        this.setSizeUndefined();

        addLayoutPlaceHolder();

        //When a component is added the place holder needs to be removed
        addComponentAttachListener(new ComponentAttachListener() {

            @Override
            public void componentAttachedToContainer(ComponentAttachEvent event) {
                // the placeholder's own attach (addLayoutPlaceHolder) must not take it out again
                if (event.getAttachedComponent() != placeHolder) {
                    removeLayoutPlaceHolder();
                }
            }
        });

        // When all components are removed from the layout, add the placeholder
        // back
        addComponentDetachListener(new ComponentDetachListener() {

            @Override
            public void componentDetachedFromContainer(
                    ComponentDetachEvent event) {
                // When a new component takes the placeholder's place, the placeholder's own detach
                // fires after the new component is in, so the count is 1 and the placeholder is
                // not re-added.
                if (getComponentCount() == 0) {
                    addLayoutPlaceHolder();
                }
            }
        });
    }

    final void addLayoutPlaceHolder() {
        // A negative width or height means undefined, as set by setSizeUndefined in the
        // constructor. So a fresh layout gives the placeholder default width and height, and a
        // layout with only a defined height gets a placeholder at 100% height and default width.
        if (this.getWidth() < 0 && this.getHeight() < 0) {
            placeHolder.setDefaultWidth();
            placeHolder.setDefaultHeight();
        } else if (this.getWidth() < 0) {
            placeHolder.setHeight("100%");
            placeHolder.setDefaultWidth();
        } else if (this.getHeight() < 0) {
            placeHolder.setWidth("100%");
            placeHolder.setDefaultHeight();
        } else {
            placeHolder.setHeight("100%");
            placeHolder.setWidth("100%");
        }
        // The sizes above are refreshed on every call, but the placeholder is attached only once.
        if (placeHolder.getParent() == null) {
            addComponent(placeHolder);
        }
    }

    final void removeLayoutPlaceHolder() {
        removeComponent(placeHolder);
    }
}
