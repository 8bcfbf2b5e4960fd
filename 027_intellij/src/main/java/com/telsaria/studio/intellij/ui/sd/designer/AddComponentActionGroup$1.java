/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

class AddComponentActionGroup$1 { }
