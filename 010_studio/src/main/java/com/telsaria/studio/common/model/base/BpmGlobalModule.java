/*
 * Global module with artifact name bpm-global; it adds nothing to GlobalModule.
 */
package com.telsaria.studio.common.model.base;

public class BpmGlobalModule extends GlobalModule {
    public BpmGlobalModule(BaseProject baseProject) {
        super(baseProject, "bpm-global");
    }
}
