/*
 * The three access levels a role can grant on a screen component.
 */
package com.telsaria.studio.intellij.ui.role.screen

enum class ComponentPermissionType {
    Modify,
    Deny,
    View;
}
