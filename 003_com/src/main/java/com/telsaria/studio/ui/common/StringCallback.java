/*
 * Receives one string; FieldValueCallback writes it into a field.
 */
package com.telsaria.studio.ui.common;

public interface StringCallback {
    void accept(String s);
}
