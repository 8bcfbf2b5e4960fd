/*
 * Binds the fields of a menu item model to bean properties, so listeners on this bean are notified
 * when a field is set through it.
 */
package com.telsaria.studio.intellij.ui.menu

import com.telsaria.studio.backend.model.menu.MenuItem
import com.telsaria.studio.backend.model.menu.MenuItemModel

/**
 * Exposes menu item properties as bound bean properties.
 */
open class MenuItemModelBean(menuItem: MenuItemModel) : BeanWrapper<MenuItem>(menuItem) {

    /**
     * Each property name must match a getter and setter pair on the wrapped item; for example,
     * beanMethod resolves to getBeanMethod and setBeanMethod, and a missing getter fails on first
     * access.
     */
    var description: String? by beanProperty()
    var icon: String? by beanProperty()
    var styleName: String? by beanProperty()
    var id: String? by beanProperty()
    var screen: String? by beanProperty()
    var shortcut: String? by beanProperty()
    var fqn: String? by beanProperty()
    var openType: MenuItem.OpenType? by beanProperty()
    var bean: String? by beanProperty()
    var beanMethod:String? by beanProperty()
}
