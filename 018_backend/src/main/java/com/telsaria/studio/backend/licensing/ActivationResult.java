/*
 * Four constants naming the outcomes of an activation attempt.
 */
package com.telsaria.studio.backend.licensing;

public enum ActivationResult {

    ACTIVATION_FAILED,
    SERVER_NOT_RESPOND,
    INVALID_SUBSCRIPTION,
    SUCCESS

}
