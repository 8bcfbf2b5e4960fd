/*
 * Wraps any object in a JGoodies Bean so that UI bindings can observe it. Properties declared with
 * beanProperty() read and write the wrapped object through reflection. Each write runs a
 * vetoable-change check, then the setter, then a property-change event.
 */
package com.telsaria.studio.intellij.ui

import com.jgoodies.common.bean.Bean
import java.beans.PropertyVetoException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class BeanWrapper<out B : Any>(val wrappedBean: B) : Bean() {
    // Delegates the property to the wrapped bean's getter/setter found by reflection, firing bean change events
    fun <T> beanProperty(): ReadWriteProperty<Bean, T> {
        return object : ReadWriteProperty<Bean, T> {
            override fun getValue(thisRef: Bean, property: KProperty<*>): T {
                // A property named title maps to getTitle. getMethod finds only public no-argument
                // methods, so a missing getter throws NoSuchMethodException.
                val getterName = "get" + property.name.capitalize()
                return wrappedBean.javaClass.getMethod(getterName).invoke(wrappedBean) as T
            }

            override fun setValue(thisRef: Bean, property: KProperty<*>, value: T) {
                val setterName = "set" + property.name.capitalize()
                // Setters are matched by name alone, so the first public method with that name is
                // used; none at all throws NoSuchElementException.
                wrappedBean.javaClass.methods.first { it.name == setterName }.let { setter ->
                    val oldValue = getValue(thisRef, property)
                    try {
                        // A veto ends the write quietly: the setter is not called and no property
                        // change fires.
                        fireVetoableChange(property.name, oldValue, value)
                    } catch (ignored: PropertyVetoException) {
                        return
                    }
                    setter.invoke(wrappedBean, value)
                    firePropertyChange(property.name, oldValue, value)
                }
            }
        }
    }
}
