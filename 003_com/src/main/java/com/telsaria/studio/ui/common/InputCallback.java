/*
 * Receives an input bar's result: submit is true for OK and false for Cancel, with the field's
 * text.
 */
package com.telsaria.studio.ui.common;

public interface InputCallback {
    void onResult(boolean submit, String value);
}
