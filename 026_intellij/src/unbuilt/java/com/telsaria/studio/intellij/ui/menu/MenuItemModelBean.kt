/*
 * Wraps a MenuItemModel as a BeanWrapper over MenuItem and declares the item's editable fields as
 * nullable properties, each delegated to beanProperty.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.menu.MenuItem
import com.telsaria.studio.backend.model.menu.MenuItemModel
import com.telsaria.studio.intellij.ui.BeanWrapper

class MenuItemModelBean(menuItem: MenuItemModel) : BeanWrapper<MenuItem>(menuItem) {
    var description by beanProperty<String?>()
    var caption by beanProperty<String?>()
    var icon by beanProperty<String?>()
    var styleName by beanProperty<String?>()
    var id by beanProperty<String?>()
    var screen by beanProperty<String?>()
    var shortcut by beanProperty<String?>()
    var fqn by beanProperty<String?>()
    /**
     * openType is the only property that is not a String; it is typed by MenuItem.OpenType.
     */
    var openType by beanProperty<MenuItem.OpenType?>()
    var bean by beanProperty<String?>()
    var beanMethod by beanProperty<String?>()
}
