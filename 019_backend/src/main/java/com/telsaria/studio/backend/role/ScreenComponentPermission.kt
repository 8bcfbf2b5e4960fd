/*
 * Describes one screen's deny, view and modify sets of component strings.
 */
package com.telsaria.studio.backend.role

interface ScreenComponentPermission {

    val screenId: String

    val deny: Set<String>

    val view: Set<String>

    val modify: Set<String>
}
