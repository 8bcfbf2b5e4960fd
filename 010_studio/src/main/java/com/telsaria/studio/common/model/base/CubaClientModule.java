/*
 * Declares the platform's client module under the artifact name "cuba-client".
 */
package com.telsaria.studio.common.model.base;

import java.util.Collections;
import java.util.List;

public class CubaClientModule extends ClientModule {

    public CubaClientModule(BaseProject baseProject) {
        super(baseProject, "cuba-client");
    }

    @Override
    public List<String> getDependencies() {
        // Collections.emptyList is immutable, so a subclass that called super and then added to it
        // would fail.
        return Collections.emptyList();
    }
}
