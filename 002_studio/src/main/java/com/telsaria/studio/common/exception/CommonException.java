/*
 * Checked exception that carries only a caller-supplied message, with no cause.
 */
package com.telsaria.studio.common.exception;

public class CommonException extends Exception {

    public CommonException(String message) {
        super(message);
    }
}
