/*
 * Checked exception with only a message and no cause or extra fields.
 */
package com.telsaria.studio.common.exceptions;

public class CubaRepositoryNotFoundException extends Exception {

    public CubaRepositoryNotFoundException(String message) {
        super(message);
    }
}
