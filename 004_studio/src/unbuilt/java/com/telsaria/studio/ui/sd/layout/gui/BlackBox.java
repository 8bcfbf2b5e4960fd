/*
 * Declares an empty type, with no members, that components can implement.
 */
package com.telsaria.studio.ui.sd.layout.gui;

public interface BlackBox {
}
