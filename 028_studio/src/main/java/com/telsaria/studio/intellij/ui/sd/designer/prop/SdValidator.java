/*
 * Declares one check that takes a candidate property value and returns a string result.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

public interface SdValidator {
    String validatePropertyValue(Object value);
}
