/*
 * Contract for Vaadin containers whose items can be moved to an index or shifted one step up or
 * down.
 */
package com.telsaria.studio.ui.container2;

import com.vaadin.data.Container;

public interface MovableContainer extends Container, Container.Indexed {

    void moveToIndex(Object itemId, int position);

    void moveUp(Object itemId);

    void moveDown(Object itemId);
}
