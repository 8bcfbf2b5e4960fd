/*
 * Declares the platform's REST API module, "cuba-rest-api".
 */
package com.telsaria.studio.common.model.base;

import java.util.Collections;
import java.util.List;

public class CubaRestApiModule extends RestApiModule {

    public CubaRestApiModule(BaseProject baseProject) {
        super(baseProject, "cuba-rest-api");
    }

    @Override
    public List<String> getDependencies() {
        // The empty list is immutable, so callers cannot append to this result.
        return Collections.emptyList();
    }
}
