/*
 * Declares a package-private class with no fields and only an empty constructor.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

class EmptyPlaceholder {

    EmptyPlaceholder() {
    }
}
