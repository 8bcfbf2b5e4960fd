/*
 * An empty package-private class with no fields, methods or behavior.
 */
package com.telsaria.studio.ui.ed.restquery;

class RestQueryPlaceholder {
}
