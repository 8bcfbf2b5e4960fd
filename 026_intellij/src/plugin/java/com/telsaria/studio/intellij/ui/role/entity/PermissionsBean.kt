/*
 * Exposes an entity permission model and its attribute permission model as Boolean bean
 * properties, firing JGoodies change events after each write. Operations live in
 * entityPermission.operations, while attribute rules are explicit view and modify sets plus
 * wildcard flags. Per-attribute and wildcard accessors write the same attributesPermission, and
 * any write can change the derived all flag, so most setters fire a multiple-properties change.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.role.EntityAttributesPermissionModel
import com.telsaria.studio.backend.role.EntityOperation
import com.telsaria.studio.backend.role.EntityPermissionModel
import com.jgoodies.common.bean.Bean
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class PermissionsBean(val entityPermission: EntityPermissionModel, val attributesPermission: EntityAttributesPermissionModel) : Bean() {
    var create: Boolean by entityOperationProperty(EntityOperation.CREATE)

    var read: Boolean by object : ReadWriteProperty<PermissionsBean, Boolean> {
        // Reuses the shared operation delegate so read keeps its set handling and events, then
        // adds the rule below.
        val delegate = entityOperationProperty(EntityOperation.READ)

        override fun getValue(thisRef: PermissionsBean, property: KProperty<*>): Boolean {
            return delegate.getValue(thisRef, property)
        }

        override fun setValue(thisRef: PermissionsBean, property: KProperty<*>, value: Boolean) {
            delegate.setValue(thisRef, property, value)
            // granting read with no attribute rules defined enables viewing of all attributes
            if (value && attributesPermission.view.isEmpty() &&
                                attributesPermission.modify.isEmpty() &&
                                !attributesPermission.wildCardModify) {
                attributesPermission.wildCardView = true
                fireMultiplePropertiesChanged()
            }
        }
    }

    var update: Boolean by entityOperationProperty(EntityOperation.UPDATE)
    var delete: Boolean by entityOperationProperty(EntityOperation.DELETE)

    /**
     * True only with create, read, update and delete, wildcard modify on and no explicit view
     * entries; all four plus wildCardModify with view = {name} gives false.
     */
    var all: Boolean
        get() = create && read && update && delete && attributesPermission.wildCardModify && attributesPermission.view.isEmpty()
        set(selected) {
            if (selected) {
                entityPermission.operations += EntityOperation.values()
                attributesPermission.wildCardModify = true
                // Clears wildcard view and both sets so the getter's conditions hold afterwards.
                attributesPermission.wildCardView = false
                attributesPermission.view = emptySet()
                attributesPermission.modify = emptySet()
            } else {
                // Leaves explicit sets and wildcard view untouched.
                entityPermission.operations -= EntityOperation.values()
                attributesPermission.wildCardModify = false
            }

            fireMultiplePropertiesChanged()
        }

    private fun entityOperationProperty(operation: EntityOperation) = object : ReadWriteProperty<PermissionsBean, Boolean> {
        override fun getValue(thisRef: PermissionsBean, property: KProperty<*>): Boolean {
            return thisRef.entityPermission.operations.contains(operation)
        }

        override fun setValue(thisRef: PermissionsBean, property: KProperty<*>, value: Boolean) {
            // Sampled before the write so a flip of all can be detected; a flip fires a broad
            // event, otherwise only this property's change is fired.
            val allBefore = all;
            val valueBefore = getValue(thisRef, property)
            if (value)
                thisRef.entityPermission.operations += operation
            else
                thisRef.entityPermission.operations -= operation

            if (allBefore != this@PermissionsBean.all) {
                fireMultiplePropertiesChanged()
            } else {
                firePropertyChange(property.name, valueBefore, value)
            }
        }
    }

    /**
     * Builds a new accessor per call. With wildcard view on, view reads null (inherited) unless
     * the attribute is in the modify set, which gives false; with it off, view reports view-set
     * membership. For example, wildCardView on and modify = {price} makes price read false and
     * name read null. modify mirrors this against the view set.
     */
    fun getAttributeAccess(attr: String): AttributeAccess = object : AttributeAccess(attr) {
        // Computed once at creation; an unknown attribute name counts as not read-only.
        override val readOnly: Boolean = entityPermission.entity.allAttributes.find { it.name == attr }?.isReadOnly ?: false

        // null means the value is inherited from the wildcard setting
        override var view: Boolean?
            get() = if (attributesPermission.wildCardView) if (attributesPermission.modify.contains(attr)) false else null else attributesPermission.view.contains(attr)
            set(value) {
                // Null leaves the model unchanged but still fires events.
                if (value != null) {
                    // Granting view ends wildcard view and moves the attribute out of the modify
                    // set.
                    if (value) {
                        attributesPermission.wildCardView = false
                        attributesPermission.view += attr
                        attributesPermission.modify -= attr
                    } else {
                        attributesPermission.view -= attr
                    }
                }
                // Both beans notify, since all and other accessors may change.
                fireMultiplePropertiesChanged()
                this@PermissionsBean.fireMultiplePropertiesChanged()
            }

        override var modify: Boolean?
            get() = if (attributesPermission.wildCardModify) if (attributesPermission.view.contains(attr)) false else null else attributesPermission.modify.contains(attr)
            set(value) {
                if (value != null) {
                    // Mirror of view: ends wildcard modify and removes the attribute from the view
                    // set.
                    if (value) {
                        attributesPermission.wildCardModify = false
                        attributesPermission.modify += attr
                        attributesPermission.view -= attr
                    } else {
                        attributesPermission.modify -= attr
                    }
                }
                fireMultiplePropertiesChanged()
                this@PermissionsBean.fireMultiplePropertiesChanged()
            }
    }

    val wildCardAttributeAccess = object : AttributeAccess("[*]") {
        override var view: Boolean?
            get() = attributesPermission.wildCardView
            set(value) {
                // Null throws NullPointerException here.
                attributesPermission.wildCardView = value!!
                // Turns off wildcard modify and clears explicit view entries; the modify set
                // stays, so its attributes still read view false.
                if (value) {
                    attributesPermission.wildCardModify = false
                    attributesPermission.view = emptySet()
                }
                this@PermissionsBean.fireMultiplePropertiesChanged()
            }
        override var modify: Boolean?
            get() = attributesPermission.wildCardModify
            set(value) {
                attributesPermission.wildCardModify = value!!
                // Clears explicit modify entries but keeps the view set, whose attributes then
                // read modify false.
                if (value) {
                    attributesPermission.wildCardView = false
                    attributesPermission.modify = emptySet()
                }
                this@PermissionsBean.fireMultiplePropertiesChanged()
            }
        override val readOnly: Boolean = false
    }
}
