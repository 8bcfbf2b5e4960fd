/*
 * An unchecked exception that carries only a message about a platform version.
 */
package com.telsaria.studio.backend.util;

public class UnknownPlatformVersionException extends RuntimeException {
    
    public UnknownPlatformVersionException(String message) {
        super(message);
    }
    
}
