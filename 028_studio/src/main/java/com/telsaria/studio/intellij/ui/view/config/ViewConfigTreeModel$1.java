/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.telsaria.studio.intellij.ui.view.config;

class ViewConfigTreeModel$1 {

}
