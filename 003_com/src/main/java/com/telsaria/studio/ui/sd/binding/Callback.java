/*
 * Declares a two-method contract for clearing and setting a message.
 */
package com.telsaria.studio.ui.sd.binding;

public interface Callback {

    void clear();

    void setMessage(String message);
}
