/*
 * Unchecked exception with no fields and only the default constructor.
 */
package com.telsaria.studio.common.exceptions;

public class InternalRuntimeException extends RuntimeException {
}
