/*
 * Receives one string value; the environments browser passes its chosen domain through it.
 */
package com.telsaria.studio.ui.common;

public interface StringSetter {
    void setValue(String value);
}
