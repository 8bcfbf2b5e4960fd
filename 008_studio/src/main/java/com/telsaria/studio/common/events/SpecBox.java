/*
 * Wraps one Referenceable given at construction, with no way to replace it.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Referenceable;

public class SpecBox {

    private Referenceable spec;

    public SpecBox(Referenceable spec) {
        this.spec = spec;
    }

    public Referenceable getSpec() {
        return spec;
    }
}
