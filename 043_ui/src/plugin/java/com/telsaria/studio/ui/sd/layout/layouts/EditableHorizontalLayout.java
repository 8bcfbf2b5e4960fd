/*
 * Keeps a drag-and-drop horizontal layout from ever looking empty by showing a placeholder while
 * it has no real children. The constructor sizes and inserts the placeholder. Attach and detach
 * listeners then remove it when a real child arrives, restore it when the last real child leaves,
 * and adjust the drop ratio.
 */
package com.telsaria.studio.ui.sd.layout.layouts;

import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents.ComponentAttachListener;
import com.vaadin.ui.HasComponents.ComponentDetachListener;
import com.vaadin.ui.HorizontalLayout;

import fi.jasoft.dragdroplayouts.DDHorizontalLayout;
import fi.jasoft.dragdroplayouts.client.ui.LayoutDragMode;

import java.io.Serializable;
import java.util.Iterator;

@AliasComponent(HorizontalLayout.class)
public class EditableHorizontalLayout extends DDHorizontalLayout {

    private final LayoutPlaceHolder placeHolder = new LayoutPlaceHolder();

    public EditableHorizontalLayout() {
        setDragMode(LayoutDragMode.CLONE);
        setComponentHorizontalDropRatio(0f);
        setSizeUndefined();
        // The placeholder goes in before the listeners are registered, so this first add triggers
        // neither listener.
        addLayoutPlaceHolder();
        addComponentAttachListener((ComponentAttachListener & Serializable) event -> {
            Component attachedComponent = event.getAttachedComponent();
            Iterator<Component> iterator = iterator();
            // Only the first child is checked. When the first real child is appended, the
            // placeholder is still first, so the ratio stays 0. Removing the placeholder below
            // then fires the detach listener, which sees the real child first and sets 0.5.
            boolean notEmpty = iterator.hasNext() && !(this.iterator().next() instanceof  LayoutPlaceHolder);
            if (notEmpty) {
                setComponentHorizontalDropRatio(0.5f);
            } else {
                setComponentHorizontalDropRatio(0f);
            }

            if (!(attachedComponent instanceof LayoutPlaceHolder)) {
                removeLayoutPlaceHolder();
            }
        });

        addComponentDetachListener((ComponentDetachListener & Serializable) event -> {
            Component detachedComponent = event.getDetachedComponent();
            Iterator<Component> iterator = iterator();
            boolean notEmpty = iterator.hasNext() && !(this.iterator().next() instanceof LayoutPlaceHolder);
            if (notEmpty) {
                setComponentHorizontalDropRatio(0.5f);
            } else {
                setComponentHorizontalDropRatio(0f);
            }

            // Detaching the placeholder itself never re-adds it.
            if (!(detachedComponent instanceof LayoutPlaceHolder) && getComponentCount() == 0) {
                addLayoutPlaceHolder();
            }
        });
    }

    private void addLayoutPlaceHolder() {
        // Vaadin reports an undefined size as a negative width or height. Each defined axis makes
        // the placeholder fill 100% along that axis.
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
        // Skips the add when the placeholder is already a child, so it is never added twice.
        if (placeHolder.getParent() == null) {
            addComponent(placeHolder);
        }
    }

    private void removeLayoutPlaceHolder(){
        removeComponent(placeHolder);
    }

}
