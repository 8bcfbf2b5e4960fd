/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.masterdetails;

class TableColumnsEditor$1 {
}
