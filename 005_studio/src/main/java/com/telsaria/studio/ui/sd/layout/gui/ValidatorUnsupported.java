/*
 * Marker for component types that offer no validator; it declares no members.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface ValidatorUnsupported {
}
