/*
 * Unchecked exception that can carry a string code beside its message; the code stays null unless
 * the two-argument constructor is used.
 */
package com.telsaria.studio.common.exceptions;

public class CodedRuntimeException extends RuntimeException {

    private String code;

    public CodedRuntimeException() {
    }

    public CodedRuntimeException(String message) {
        super(message);
    }

    public CodedRuntimeException(String message, String code) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
