/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.telsaria.studio.backend.plugin.dynamic;

class DynamicPluginStub {
}
