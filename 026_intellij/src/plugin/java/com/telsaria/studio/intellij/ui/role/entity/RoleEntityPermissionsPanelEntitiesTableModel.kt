/*
 * Supplies the rows of the entity permissions table, with one PermissionsBean for each entity.
 * Column definitions map each column to a getter on the bean, and to a setter where the column can
 * be edited. The init block then sets a fixed row order and a row filter taken from the panel.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.base.BaseEntity
import com.telsaria.studio.backend.msg.RoleResourceBundle
import com.telsaria.studio.backend.role.EntityAttributesPermissionModel
import com.telsaria.studio.intellij.util.swing.CubaAbstractTableModel
import java.util.function.Predicate

class RoleEntityPermissionsPanelEntitiesTableModel(panel: RoleEntityPermissionsPanel)
    : CubaAbstractTableModel<PermissionsBean>() {

    /**
     * The Entity and Attributes columns have only getters, so they are read-only. The five Boolean
     * columns write back through their setter lambdas. javaObjectType gives the boxed
     * java.lang.Boolean class rather than the primitive boolean class.
     */
    override fun createColumnMetaInfo(): MutableList<ColumnMetaInfo<PermissionsBean, out Any?>> {
        return mutableListOf(
                ColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.EntityTable.Entity"), { it.entityPermission.entity }, Entity::class.java),
                EditableColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.EntityTable.AllowAll"), { it.all }, { entityPermissionsBean, value -> entityPermissionsBean.all = value }, Boolean::class.javaObjectType),
                EditableColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.EntityTable.Create"), { it.create }, { entityPermissionsBean, value -> entityPermissionsBean.create = value }, Boolean::class.javaObjectType),
                EditableColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.EntityTable.Read"), { it.read }, { entityPermissionsBean, value -> entityPermissionsBean.read = value }, Boolean::class.javaObjectType),
                EditableColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.EntityTable.Update"), { it.update }, { entityPermissionsBean, value -> entityPermissionsBean.update = value }, Boolean::class.javaObjectType),
                EditableColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.EntityTable.Delete"), { it.delete }, { entityPermissionsBean, value -> entityPermissionsBean.delete = value }, Boolean::class.javaObjectType),
                ColumnMetaInfo(RoleResourceBundle.message("EntityPermissionEditor.EntityTable.Attributes"), { it.attributesPermission }, EntityAttributesPermissionModel::class.java)
        )
    }

    init {
        init()

        // false sorts before true, so rows whose entity is not a BaseEntity come first, and each
        // group is then ordered by className. For example, a non-BaseEntity "Z" is listed before a
        // BaseEntity "A".
        val comparator = compareBy<PermissionsBean> { it.entityPermission.entity is BaseEntity }.thenBy { it.entityPermission.entity.className }


        sorter = comparator
        // The SAM constructor wraps the panel's myFilter function as a
        // java.util.function.Predicate.
        filter = Predicate<PermissionsBean>(panel.myFilter)


    }

}
