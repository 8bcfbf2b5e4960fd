/*
 * Global module for the bpm project, registered under the name "bpm-global".
 */
package com.telsaria.studio.common.model.project;

public class BpmGlobalModule extends GlobalModule {

    public BpmGlobalModule(BaseProject project) {
        super(project, "bpm-global");
    }

}
