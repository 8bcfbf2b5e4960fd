/*
 * Signals a studio error that carries neither message nor cause.
 */
package com.telsaria.studio.backend.sm

class DefaultStudioException: StudioException()
