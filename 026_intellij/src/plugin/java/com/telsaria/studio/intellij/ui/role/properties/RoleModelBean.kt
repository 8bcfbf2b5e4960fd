/*
 * Exposes a RoleModel's name, default flag, security scope, description and super-role flag as
 * beanProperty delegates from BeanWrapper, so the properties panel can bind Swing fields to them.
 */
package com.telsaria.studio.intellij.ui.role.properties

import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.intellij.ui.BeanWrapper

class RoleModelBean(role: RoleModel) : BeanWrapper<RoleModel>(role) {

    var name: String? by beanProperty()
    var default: Boolean by beanProperty()
    var securityScope: String? by beanProperty()
    var description: String? by beanProperty()
    var superRole: Boolean by beanProperty()
}
