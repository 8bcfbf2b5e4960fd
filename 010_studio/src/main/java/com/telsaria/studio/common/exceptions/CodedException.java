/*
 * Checked exception carrying a string code beside an optional message; the one-argument
 * constructor sets only the code, which leaves the message null.
 */
package com.telsaria.studio.common.exceptions;

public class CodedException extends Exception {

    private String code;

    public CodedException(String message, String code) {
        super(message);
        this.code = code;
    }

    public CodedException(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
