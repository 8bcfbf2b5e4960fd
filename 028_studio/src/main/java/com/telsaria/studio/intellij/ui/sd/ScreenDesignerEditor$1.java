/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.telsaria.studio.intellij.ui.sd;

class ScreenDesignerEditor$1 {
}
