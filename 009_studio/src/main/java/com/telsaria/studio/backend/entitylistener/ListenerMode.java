/*
 * Outcome of adding a listener interface: added, retyped, or left unchanged.
 */
package com.telsaria.studio.backend.entitylistener;

enum ListenerMode {
    GENERIC, NEW, UNCHANGED
}
