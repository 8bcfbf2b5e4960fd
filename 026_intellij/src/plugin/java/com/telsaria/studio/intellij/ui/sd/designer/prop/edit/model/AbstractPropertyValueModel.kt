/*
 * Exposes entries of a ValueModel's string property map as typed Kotlin properties, through
 * delegates that subclasses attach with `by`. Each delegate reads the raw string from the
 * enclosing instance's valueModel and converts it. Each write goes through writeProperty, which
 * removes the key on null and otherwise stores the value's toString(). The function delegate is
 * the exception: it keeps its value in a PivotTableFunction child of the model, located with
 * findFunction.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.common.model.ScreenOpenType as OpenType
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import com.jgoodies.binding.beans.Model
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class AbstractPropertyValueModel(open val valueModel: ValueModel) : Model() {
    /**
     * Returns the first PivotTableFunction child, or null when there is none; any later function
     * children are ignored.
     */
    internal fun findFunction(item: ValueModel): PivotTableFunction? = item.children.stream()
            .filter { child -> child is PivotTableFunction }
            .map { c -> c as PivotTableFunction? }
            .findFirst().orElse(null)

    /**
     * A null value deletes the key instead of storing text, so the getters below return their
     * unset result again.
     */
    protected fun writeProperty(item: ValueModel, propertyName: String, value: Any?) {
        if (value == null) {
            item.properties.remove(propertyName)
        } else {
            item.setPropertyValue(propertyName, value.toString())
        }
    }

    /**
     * A value equal to defaultValue is never stored. With the default false, setting false removes
     * the key and setting true stores "true"; reading an absent key gives defaultValue back.
     */
    open inner class BooleanPropertyDelegate(val defaultValue: Boolean = false) {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
            // toBoolean is true only for "true" in any letter case, so any other stored text reads
            // as false.
            val propertyValue = valueModel.getPropertyValue(property.name) as String?
            return if (propertyValue != null) propertyValue.toBoolean() else defaultValue
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) {
            writeProperty(valueModel, property.name, if (defaultValue == value) null else value)
        }
    }

    /**
     * When propertyName is given, it replaces the Kotlin property's name as the key.
     */
    open inner class StringPropertyDelegate(val propertyName: String? = null) : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
            return valueModel.getPropertyValue(propertyName ?: property.name) as String?
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            writeProperty(valueModel, propertyName ?: property.name, value)
        }
    }

    open inner class IntPropertyDelegate() {
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Int? {
            // Stored text that is not a decimal integer makes parseInt throw.
            val propertyName = valueModel.getPropertyValue(property.name) as String?
            return if (propertyName != null) {
                Integer.parseInt(propertyName)
            } else {
                null
            }
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int?) {
            writeProperty(valueModel, property.name, value)
        }
    }

    open inner class FunctionDelegate : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
            return findFunction(valueModel)?.getPropertyValue("function") as String?
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            // The current function child is removed before a new one is added, so repeated sets do
            // not pile up children. A null or blank value just leaves the child removed.
            val function = findFunction(valueModel)
            valueModel.children.remove(function)
            if (!value.isNullOrBlank()) {
                val function = PivotTableFunction("function")
                function.setPropertyValue("function", value)
                valueModel.children.add(function)
            }
        }
    }

    /**
     * Reads go through OpenType.fromId with the stored id. Writes store value.toString(), and null
     * removes the key.
     */
    open inner class OpenTypeDelegate(val propertyName: String) : ReadWriteProperty<Any?, OpenType?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): OpenType? {
            val id: String? = valueModel.getPropertyValue(propertyName)
            return OpenType.fromId(id as String?)
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: OpenType?) {
            writeProperty(valueModel, propertyName, value)
        }
    }
}
