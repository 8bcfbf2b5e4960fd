/*
 * GUI module for the bpm project, registered under the name "bpm-gui".
 */
package com.telsaria.studio.common.model.project;

public class BpmGuiModule extends GuiModule {

    public BpmGuiModule(BaseProject project) {
        super(project, "bpm-gui");
    }

}
