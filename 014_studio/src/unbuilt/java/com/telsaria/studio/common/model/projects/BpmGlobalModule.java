package com.telsaria.studio.common.model.projects;

public class BpmGlobalModule extends GlobalModule {
    /**
     * Global module of the bpm project, named bpm-global.
     */
    public BpmGlobalModule(BaseProject project) {
        super(project, "bpm-global");
    }
}
