package com.telsaria.studio.backend.sm

/**
 * The licence server refused a trial subscription request because this user's trial has expired.
 */
class TrialExpiredException : Exception()
