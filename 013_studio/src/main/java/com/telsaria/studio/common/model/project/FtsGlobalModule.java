/*
 * Global module registered under the suffix "fts-global".
 */
package com.telsaria.studio.common.model.project;

public class FtsGlobalModule extends GlobalModule{

    public FtsGlobalModule(BaseProject baseProject) {
        super(baseProject, "fts-global");
    }
}
