/*
 * An empty package-private class with no members or behavior.
 */
package com.telsaria.studio.backend.polymer;

class PolymerPlaceholder {
}
