/*
 * Decides whether a permissions row is shown, using the panel's current options. It hides system
 * entities, hides rows with no assignments, and matches the search text.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.model.base.BaseEntity

class RoleEntityPermissionsPanelRowFilter(private val panel: RoleEntityPermissionsPanel) : (PermissionsBean) -> Boolean {
    override fun invoke(row: PermissionsBean): Boolean {

        // When showSystem is off, rows for BaseEntity entities are hidden.
        if (!panel.showSystem && row.entityPermission.entity is BaseEntity) {
                return false
        }

        // A row counts as unassigned only when it has no operations, no attribute wildcards and
        // empty modify and view attribute sets.
        if (panel.showOnlyAssigned
                && row.entityPermission.operations.isEmpty()
                && !row.attributesPermission.wildCardModify
                && !row.attributesPermission.wildCardView
                && row.attributesPermission.modify.isEmpty()
                && row.attributesPermission.view.isEmpty()) {

            return false
        }

        // The match ignores case and checks for a substring, so empty search text matches every
        // named entity. A null name always hides the row.
        return row.entityPermission.entity.name?.toLowerCase()
                ?.contains(panel.searchField.text.toLowerCase()) ?: false
    }
}
