/*
 * Abstract JGoodies bean holding a name, nullable view and modify flags, and a read-only flag.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.jgoodies.common.bean.Bean

abstract class AttributeAccess(val name:String) : Bean() {
    abstract var view : Boolean?
    abstract var modify : Boolean?
    abstract val readOnly : Boolean
}
