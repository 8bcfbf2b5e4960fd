/*
 * Package-private class that declares no fields, constructors or methods.
 */
package com.telsaria.studio.ui.screennavigator;

class PlaceholderScreen {
}
