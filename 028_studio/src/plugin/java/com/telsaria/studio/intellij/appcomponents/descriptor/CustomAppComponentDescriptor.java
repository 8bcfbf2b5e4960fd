/*
 * Adds no members to the abstract base, so it differs from it only by its type.
 */
package com.telsaria.studio.intellij.appcomponents.descriptor;

public class CustomAppComponentDescriptor extends AbstractAppComponentDescriptor {
}
