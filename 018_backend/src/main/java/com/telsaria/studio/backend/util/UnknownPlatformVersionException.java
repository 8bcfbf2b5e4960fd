/*
 * Unchecked exception whose fixed message says the platform version could not be resolved.
 */
package com.telsaria.studio.backend.util;

public class UnknownPlatformVersionException extends RuntimeException {

    public UnknownPlatformVersionException() {
        super("Could not be resolved platform version. Project state is Dumb, baseProjectGroup is null.");
    }
}
