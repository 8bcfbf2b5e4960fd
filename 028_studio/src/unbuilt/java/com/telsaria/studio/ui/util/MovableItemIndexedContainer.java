/*
 * Container contract for moving an item to a position, or one step up or down.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.data.Container;

public interface MovableItemIndexedContainer extends Container, Container.Indexed {

    void moveItemTo(Object itemId, int index);

    void moveItemUp(Object itemId);

    void moveItemDown(Object itemId);
}
