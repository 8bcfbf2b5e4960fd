/*
 * Callback that receives a text result and whether the user confirmed it.
 */
package com.telsaria.studio.ui.common;

public interface StringResultListener {
    void acceptInput(boolean confirmed, String result);
}
