/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.telsaria.studio.common.exceptions;

public class AddonArchiveProcessingException extends Exception {
    public AddonArchiveProcessingException(String message) {
        super(message);
    }
}
