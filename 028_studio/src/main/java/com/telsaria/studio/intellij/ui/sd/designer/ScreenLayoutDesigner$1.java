/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

class ScreenLayoutDesigner$1 {
}
