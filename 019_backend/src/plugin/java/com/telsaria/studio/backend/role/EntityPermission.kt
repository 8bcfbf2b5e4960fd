/*
 * Pairs an entity with the set of operations allowed on it.
 */
package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.model.Entity

interface EntityPermission {
    val entity: Entity
    val operations: Set<EntityOperation>
}
