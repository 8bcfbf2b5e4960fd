/*
 * Container whose items can be moved to a given index, or one step up or down.
 */
package com.telsaria.studio.ui.util;

import com.vaadin.data.Container;

public interface MovableItemIndexedContainer extends Container, Container.Indexed {

    void moveItemTo(Object itemId, int newIndex);

    void moveItemUp(Object itemId);

    void moveItemDown(Object itemId);

}
