/*
 * Base for bindable models over a single ValueModel whose settings are stored as string
 * properties. Subclasses declare Kotlin properties delegated to the inner delegate classes. Each
 * get reads from valueModel and each set writes through writeProperty(), so nothing is cached
 * here. Writing null removes the property instead of storing text, and the function delegate keeps
 * its value in a PivotTableFunction child instead.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.backend.model.OpenType
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel
import com.jgoodies.binding.beans.Model
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class AbstractPropertyValueModel(val valueModel: ValueModel) : Model() {

    /**
     * Uses the Kotlin property name as the key unless propertyName is given.
     */
    open inner class StringPropertyDelegate(val propertyName: String? = null) :
        ReadWriteProperty<Any?, String?> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
            return valueModel.getPropertyValue(propertyName ?: property.name) as String?
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            writeProperty(valueModel, propertyName ?: property.name, value)
        }
    }

    open inner class BooleanPropertyDelegate(val defaultValue: Boolean = false) {

        /**
         * A missing property gives defaultValue. Otherwise the text is parsed by toBoolean(), so
         * any text other than "true" (case ignored) reads as false.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Boolean {
            val value = valueModel.getPropertyValue(property.name) as String?

            return value?.toBoolean() ?: defaultValue
        }

        /**
         * A value equal to the default is removed rather than stored. With default false, setting
         * false drops the key and setting true writes "true"; null also drops it.
         */
        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean?) {
            writeProperty(valueModel, property.name, if (defaultValue == value) null else value)
        }
    }

    open inner class IntPropertyDelegate {

        /**
         * Reads the stored text as an Int, or null when it is absent. Text that is not a number
         * makes toInt() throw NumberFormatException.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): Int? {
            val value = valueModel.getPropertyValue(property.name) as String?

            return value?.let {
                return@let it.toInt()
            }
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Int?) {
            writeProperty(valueModel, property.name, value)
        }
    }

    /**
     * Always uses the given propertyName as the key, never the Kotlin property name.
     */
    open inner class OpenTypeDelegate(val propertyName: String) :
        ReadWriteProperty<Any?, OpenType?> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): OpenType? {
            return OpenType.fromId(valueModel.getPropertyValue(propertyName) as String?)
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: OpenType?) {
            writeProperty(valueModel, propertyName, value)
        }
    }

    open inner class FunctionDelegate : ReadWriteProperty<Any?, String?> {

        override fun getValue(thisRef: Any?, property: KProperty<*>): String? {
            val findFunction = findFunction(valueModel)

            return findFunction?.getPropertyValue("function") as String?
        }

        /**
         * Removes the first PivotTableFunction child, then appends a new one holding the value at
         * the end of children. Null or blank text leaves no function child.
         */
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            val findFunction = findFunction(valueModel)
            valueModel.children.remove(findFunction)

            if (value is String && !value.isBlank()) {
                val pivotTableFunction = PivotTableFunction("function")
                pivotTableFunction.setPropertyValue("function", value)
                valueModel.children.add(pivotTableFunction)
            }
        }
    }

    /**
     * Returns the first PivotTableFunction among the children, or null if there is none.
     */
    private fun findFunction(item: ValueModel): PivotTableFunction? {
        return item.children.filterIsInstance<PivotTableFunction>().firstOrNull()
    }

    /**
     * Null removes the key, so an unset property leaves no entry; any other value is stored as its
     * toString() text.
     */
    protected fun writeProperty(item: ValueModel, propertyName: String, value: Any?) {
        if (value == null) {
            item.properties.remove(propertyName)
        } else {
            item.setPropertyValue(propertyName, value.toString())
        }
    }
}
