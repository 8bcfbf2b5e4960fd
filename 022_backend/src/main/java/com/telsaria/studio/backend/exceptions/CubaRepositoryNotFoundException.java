/*
 * Checked exception that passes its caller-supplied message straight to Exception.
 */
package com.telsaria.studio.backend.exceptions;

public class CubaRepositoryNotFoundException extends Exception {

    public CubaRepositoryNotFoundException(String message) {
        super(message);
    }
}
