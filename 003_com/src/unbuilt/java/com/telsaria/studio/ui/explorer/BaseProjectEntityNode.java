/*
 * Tree node for an entity that comes from a base project; it differs from a plain entity node only
 * in that it refuses removal.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.common.model.SourceFile;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.container2.CategoryNode;

class BaseProjectEntityNode extends EntityItem {
    BaseProjectEntityNode(BaseEntity baseEntity, CategoryNode<SourceFile> parent) {
        super(baseEntity, parent);
    }

    @Override
    public boolean canRemove() {
        return false;
    }
}
