/*
 * Backs a Kotlin property with the wrapped bean's public getter and setter, found by reflection.
 * Writes fire a vetoable change first and, unless vetoed, call the setter and then a property
 * change.
 */
package com.telsaria.studio.intellij.ui

import com.jgoodies.common.bean.Bean
import java.beans.PropertyVetoException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BeanPropertyDelegate(private val wrapper: BeanWrapper) : ReadWriteProperty<Bean, Any?> {
    override fun getValue(thisRef: Bean, property: KProperty<*>): Any? {
        // For example, a property named "title" maps to the getter "getTitle".
        val propertyGetterName = "get${property.name.capitalize()}"

        return wrapper.wrappedBean::class.java.getMethod(propertyGetterName)
                .invoke(wrapper.wrappedBean)
    }

    override fun setValue(thisRef: Bean, property: KProperty<*>, value: Any?) {
        val propertySetterName = "set${property.name.capitalize()}"

        // Takes the first public method with that name, whatever its parameters; throws if there
        // is none.
        wrapper.wrappedBean.javaClass.methods.first { it.name == propertySetterName }.let {
            val oldValue = getValue(thisRef, property)
            try {
                wrapper.fireVetoableChange(property.name, oldValue, value)
            } catch (e: PropertyVetoException) {
                // A veto cancels the write silently, and no change event fires.
                return
            }
            it.invoke(wrapper.wrappedBean, value)
            wrapper.firePropertyChange(property.name, oldValue, value)
        }
    }
}
