/*
 * REST API module "cuba-rest-api" with no dependencies. The empty list returned is immutable and
 * cannot be appended to.
 */
package com.telsaria.studio.common.model.project;

import java.util.Collections;
import java.util.List;

public class CubaRestApiModule extends RestApiModule {
    public CubaRestApiModule(BaseProject baseProject) {
        super(baseProject, "cuba-rest-api");
    }

    @Override
    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
