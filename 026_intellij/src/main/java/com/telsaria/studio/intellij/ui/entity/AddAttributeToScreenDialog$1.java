/*
 * Declares an empty package-private class with no members.
 */
package com.telsaria.studio.intellij.ui.entity;

class AddAttributeToScreenDialog$1 {
}
