/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.telsaria.studio.ui.enumd.prop;

class PanelMarker {
}
