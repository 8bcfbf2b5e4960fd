/*
 * An empty package-private class with no fields or methods.
 */
package com.telsaria.studio.backend.screen;

class ScreenMarker {
}
