/*
 * Declares the fts project's core module under the artifact name "fts-core".
 */
package com.telsaria.studio.common.model.base;

public class FtsCoreModule extends CoreModule {
    public FtsCoreModule(BaseProject baseProject) {
        super(baseProject, "fts-core");
    }
}
