/*
 * Declares the fts project's global module under the artifact name "fts-global".
 */
package com.telsaria.studio.common.model.base;

public class FtsGlobalModule extends GlobalModule {
    public FtsGlobalModule(BaseProject baseProject) {
        super(baseProject, "fts-global");
    }
}
