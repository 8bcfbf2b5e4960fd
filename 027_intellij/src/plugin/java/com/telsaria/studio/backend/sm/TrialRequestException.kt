package com.telsaria.studio.backend.sm

/**
 * The licence server refused a trial subscription request; the message says why.
 */
class TrialRequestException(message: String?) : Exception(message)
