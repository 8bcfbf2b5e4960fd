package com.telsaria.studio.common.model.projects;

public class BpmGuiModule extends GuiModule {
    /**
     * Gui module of the bpm project, named bpm-gui.
     */
    public BpmGuiModule(BaseProject project) {
        super(project, "bpm-gui");
    }
}
