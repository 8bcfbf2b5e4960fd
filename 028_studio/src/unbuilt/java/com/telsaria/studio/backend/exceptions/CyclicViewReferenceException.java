/*
 * Unchecked exception with no message or fields of its own.
 */
package com.telsaria.studio.backend.exceptions;

public class CyclicViewReferenceException extends RuntimeException {
}
