/*
 * Annotation naming a screen's XML descriptor file; its value is required.
 */
package com.telsaria.cuba.gui.screen;

public @interface UiDescriptor {
    String value();
}
