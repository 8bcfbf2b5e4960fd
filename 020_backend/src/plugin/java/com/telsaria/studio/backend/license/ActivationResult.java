/*
 * Lists the outcomes of an activation attempt. Each one carries a user-facing error message,
 * looked up in the message bundle when the enum class is initialized; SUCCESS carries an empty
 * message.
 */
package com.telsaria.studio.backend.license;

import com.telsaria.studio.backend.msg.UtilResourceBundle;

import org.jetbrains.annotations.NotNull;

public enum ActivationResult {
    ACTIVATION_FAILED(UtilResourceBundle.message("SM.acFa")),
    SERVER_NOT_RESPOND(UtilResourceBundle.message("SM.acSeNoRe")),
    INVALID_SUBSCRIPTION(UtilResourceBundle.message("SM.invSub")),
    SUCCESS("");
    
    private String errorMessage;
    
    public static ActivationResult[] valuesCopy() {
        return values().clone();
    }
    
    /**
     * The name must match a constant exactly: an unknown name throws IllegalArgumentException and
     * null throws NullPointerException.
     */
    public static ActivationResult fromName(String name) {
        return ActivationResult.valueOf(name);
    }
    
    ActivationResult(@NotNull String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    @NotNull
    public String getErrorMessage() {
        return errorMessage;
    }
}
