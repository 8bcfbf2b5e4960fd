/*
 * Wraps an Exception as a studio error: the message stays null and the exception is kept as the
 * cause.
 */
package com.telsaria.studio.backend.sm

class WrappedStudioException(cause: Exception): StudioException(cause = cause)
