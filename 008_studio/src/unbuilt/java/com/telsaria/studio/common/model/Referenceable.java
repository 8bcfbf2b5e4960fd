/*
 * Implemented by model objects that identify themselves by a reference string. ViewDescriptor
 * builds its reference from the entity's fully qualified name and the view name.
 */
package com.telsaria.studio.common.model;

public interface Referenceable {

    String getReference();
}
