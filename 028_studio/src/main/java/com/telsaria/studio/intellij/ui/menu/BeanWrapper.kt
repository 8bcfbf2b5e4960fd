/*
 * Adapts a wrapped object into a JGoodies bound bean. Subclasses declare properties delegated to
 * beanProperty(), which reads and writes the wrapped object's accessors of the same name by
 * reflection. Each write fires a vetoable change event first and then a bound change event.
 */
package com.telsaria.studio.intellij.ui.menu

import com.jgoodies.common.bean.Bean
import java.beans.PropertyVetoException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

open class BeanWrapper<B : Any>(val wrappedBean: B) : Bean() {

    fun <T> beanProperty(): ReadWriteProperty<Bean, T> {
        return object : ReadWriteProperty<Bean, T> {
            @Suppress("UNCHECKED_CAST")
            override fun getValue(thisRef: Bean, property: KProperty<*>): T {
                // The delegate ignores thisRef and always reads from wrappedBean; for example,
                // property screen calls getScreen() with no arguments.
                val getter = "get" + property.name.capitalize()
                return wrappedBean.javaClass.getMethod(getter).invoke(wrappedBean) as T
            }

            override fun setValue(thisRef: Bean, property: KProperty<*>, value: T) {
                val setter = "set" + property.name.capitalize()
                // Takes the first public method with the setter's name, whatever its parameter
                // types; if there is none, first throws NoSuchElementException.
                val method = wrappedBean.javaClass.methods.first {
                    it.name == setter
                }
                // The old value is read before the veto check and the write, so both events carry
                // the prior value.
                val oldValue = getValue(thisRef, property)
                try {
                    fireVetoableChange(property.name, oldValue, value)
                } catch (e: PropertyVetoException) {
                    // A veto drops the write silently, and no property change event fires.
                    return
                }
                method.invoke(wrappedBean, value)
                firePropertyChange(property.name, oldValue, value)
            }
        }
    }
}
