/*
 * Mutable box for one ClassModel, kept as reference; the constructor sets it and setReference
 * swaps it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassModel;

public class ModelReferenceHolder {

    private ClassModel reference;

    public ModelReferenceHolder(final ClassModel reference) {
        this.reference = reference;
    }

    public ClassModel getReference() {
        return reference;
    }

    public void setReference(final ClassModel reference) {
        this.reference = reference;
    }
}
