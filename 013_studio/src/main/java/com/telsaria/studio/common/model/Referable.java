/*
 * Contract for types that expose a string reference, as View does.
 */
package com.telsaria.studio.common.model;

public interface Referable {
    String getReference();
}
