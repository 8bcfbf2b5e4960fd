/*
 * A contract for objects that expose a single reference string.
 */
package com.telsaria.studio.backend.model;

public interface SourceFile {
    String getReference();
}
