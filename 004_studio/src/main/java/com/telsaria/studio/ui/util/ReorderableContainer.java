package com.telsaria.studio.ui.util;

import com.vaadin.data.util.IndexedContainer;

public class ReorderableContainer extends IndexedContainer {

    public void moveItemTo(Object itemId, int dstIndex) {
        int srcIndex = indexOfId(itemId);
        if (srcIndex < 0 || dstIndex < 0 || dstIndex >= getAllItemIds().size() || srcIndex == dstIndex)
            return;

        int i = srcIndex < dstIndex ? 1 : -1;
        int pos = srcIndex;
        while (pos != dstIndex) {
            getAllItemIds().set(pos, getAllItemIds().get(pos + i));
            getAllItemIds().set(pos + i, itemId);
            pos += i;
        }
        fireItemSetChange();
    }

}
