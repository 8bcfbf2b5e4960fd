/*
 * A Kotlin property delegate that reads and writes the same-named property of the BeanWrapper's
 * wrapped bean through reflection on its get/set methods. It fires a vetoable change before a
 * write and a property change after it.
 */
package com.telsaria.studio.intellij.ui.menu

import com.jgoodies.common.bean.Bean
import java.beans.PropertyVetoException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BeanWrapperBeanProperty(val wrapper: BeanWrapper) : ReadWriteProperty<Bean, Any?> {
    override fun getValue(thisRef: Bean, property: KProperty<*>): Any? {
        val getterName = "get" + property.name.capitalize()
        // getMethod needs a public no-argument getter named "get" plus the capitalised name, and
        // throws NoSuchMethodException otherwise.
        val method = wrapper.wrappedBean.javaClass.getMethod(getterName)
        return method.invoke(wrapper.wrappedBean)
    }

    override fun setValue(thisRef: Bean, property: KProperty<*>, value: Any?) {
        val setterName = "set" + property.name.capitalize()
        // The setter is matched by name only, so the first overload found wins; if there is none,
        // first throws NoSuchElementException.
        val method = wrapper.wrappedBean.javaClass.methods.first { it.name == setterName }
        val oldValue = getValue(thisRef, property)
        try {
            wrapper.fireVetoableChange(property.name, oldValue, value)
        } catch (ex: PropertyVetoException) {
            // A veto silently skips the setter, and no property change is fired.
            return
        }
        method.invoke(wrapper.wrappedBean, value)
        wrapper.firePropertyChange(property.name, oldValue, value)
    }
}
