/*
 * Holds one table row: a container and its per-attribute tick map, where a missing key means the
 * attribute is not offered. The row label is "screenId : type", with "(containerId)" appended only
 * when the id is not null or blank; it is computed once when the row is created.
 */
package com.telsaria.studio.intellij.ui.entity.multattrtoscreens

import com.telsaria.studio.backend.ed.attr.AttributesContainerInfo
import com.telsaria.studio.backend.model.EntityAttribute

data class AttributesContainersTableItem(
        val container: AttributesContainerInfo,
        val attributes: MutableMap<EntityAttribute, Boolean>) {
    val containerString =
            if (container.containerId.isNullOrBlank())
                "${container.screen.id} : ${container.containerType}"
            else
                "${container.screen.id} : ${container.containerType}(${container.containerId})"
}
