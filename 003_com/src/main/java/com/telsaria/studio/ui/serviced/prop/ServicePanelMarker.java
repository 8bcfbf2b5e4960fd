/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.telsaria.studio.ui.serviced.prop;

class ServicePanelMarker {
}
