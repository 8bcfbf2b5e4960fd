/*
 * Sorts permission beans whose entity is not a BaseEntity before those whose entity is, because
 * false compares below true.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.model.base.BaseEntity

class BaseEntityComparator : Comparator<PermissionsBean> {

    override fun compare(first: PermissionsBean, second: PermissionsBean): Int {
        return compareValues(first.entityPermission.entity is BaseEntity, second.entityPermission.entity is BaseEntity)
    }
}
