/*
 * Registers the BPM global module by passing the module name "bpm-global" to its parent
 * constructor, bound to the given project.
 */
package com.telsaria.studio.common.model.projects;

import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.GlobalModule;

public class BpmGlobalModule extends GlobalModule {
    public BpmGlobalModule(BaseProject project) {
        super(project, "bpm-global");
    }
}
