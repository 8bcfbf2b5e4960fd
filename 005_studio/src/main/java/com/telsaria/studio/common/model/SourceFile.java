/*
 * Model objects that expose their source location as a reference string.
 */
package com.telsaria.studio.common.model;

public interface SourceFile {
    String getReference();
}
