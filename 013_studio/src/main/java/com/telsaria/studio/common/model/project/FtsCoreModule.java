/*
 * Core module registered under the suffix "fts-core".
 */
package com.telsaria.studio.common.model.project;

public class FtsCoreModule extends CoreModule {
    public FtsCoreModule(BaseProject baseProject) {
        super(baseProject, "fts-core");
    }
}
