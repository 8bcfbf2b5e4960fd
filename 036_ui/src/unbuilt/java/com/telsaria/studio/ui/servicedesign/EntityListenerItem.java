/*
 * Tree node that wraps an EntityListener for the navigator. It passes the listener to the
 * NavigatorItem base and keeps its own reference, which the getter returns and toString shows as
 * the listener's class name.
 */
package com.telsaria.studio.ui.servicedesign;

import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.ItemModel;
import com.telsaria.studio.ui.NavigatorItem;
import com.telsaria.studio.ui.tree.ItemContent;

class EntityListenerItem extends NavigatorItem {

    private EntityListener entityListener;

    EntityListenerItem(EntityListener entityListener, ItemContent<ItemModel> content) {
        super(entityListener, content);
        this.entityListener = entityListener;
    }

    public EntityListener getEntityListener() {
        return entityListener;
    }

    public void setEntityListener(EntityListener entityListener) {
        this.entityListener = entityListener;
    }

    @Override
    public String toString() {
        return entityListener.getClassName();
    }
}
