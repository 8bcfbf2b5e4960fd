/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.telsaria.studio.ui.pm.appprops;

class AppPropertiesMarker {
}
