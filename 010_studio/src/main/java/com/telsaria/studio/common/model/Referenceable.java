/*
 * Marks anything that can report a string reference to itself through getReference.
 */
package com.telsaria.studio.common.model;

public interface Referenceable {
    String getReference();
}
