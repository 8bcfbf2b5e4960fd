package com.telsaria.studio.common.exceptions;

/**
 * Thrown when built cyclic dependency among views.
 */
public class CyclicViewReferenceException extends RuntimeException {
}
