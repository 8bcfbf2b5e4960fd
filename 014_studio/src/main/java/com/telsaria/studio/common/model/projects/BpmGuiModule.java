/*
 * Registers the BPM GUI module by handing "bpm-gui" and the owning project to the parent
 * constructor.
 */
package com.telsaria.studio.common.model.projects;

import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.GuiModule;

public class BpmGuiModule extends GuiModule {
    public BpmGuiModule(BaseProject project) {
        super(project, "bpm-gui");
    }
}
