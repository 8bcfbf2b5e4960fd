package com.telsaria.studio.ui.sd.layout.gui;

import com.telsaria.studio.ui.sd.layout.gui.impl.Inheritable;

import java.util.Collection;

/**
 * Containers should implement this interface to access their managed component collections.
 */
public interface Container extends Inheritable {
    /**
     * The components this container manages itself.
     */
    Collection<GuiComponent> getOwnComponents();

    /**
     * Container that expands.
     */
    interface Expanding extends Container {
        /**
         * Id of the child that takes the free space; containers that do not keep one answer null.
         */
        default String getExpand() {
            return null;
        }

        default void setExpand(String expand) {
        }
    }

    /**
     * Component that expands horizontally.
     */
    interface ExpandingHorizontally extends Expanding {
    }

    /**
     * Component that expands vertically.
     */
    interface ExpandingVertically extends Expanding {
    }

    /**
     * Containers that implement this interface can add spacing around member components.
     */
    interface Spacing extends Container {
    }
}
