/*
 * Result of ensuring a class implements an interface: retyped, added, or untouched.
 */
package com.telsaria.studio.backend.listener;

enum InterfaceChangeType {
    GENERIC,
    NEW,
    UNCHANGED
}
