/*
 * Sealed base for studio errors, with both message and cause defaulting to null.
 */
package com.telsaria.studio.backend.sm

sealed class StudioException(message: String? = null, cause: Exception? = null) : Exception(message, cause)
