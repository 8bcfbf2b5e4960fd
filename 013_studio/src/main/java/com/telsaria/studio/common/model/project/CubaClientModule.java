/*
 * Client module "cuba-client" that reports no dependencies. The list returned is immutable, so
 * callers cannot append to it.
 */
package com.telsaria.studio.common.model.project;

import java.util.Collections;
import java.util.List;

public class CubaClientModule extends ClientModule {
    public CubaClientModule(BaseProject baseProject) {
        super(baseProject, "cuba-client");
    }

    @Override
    public List<String> getDependencies() {
        return Collections.emptyList();
    }
}
