/*
 * Callback contract that receives one untyped value through accept.
 */
package com.telsaria.studio.ui;

public interface ValueAcceptor {
    void accept(Object value);
}
