/*
 * GUI module with artifact name bpm-gui; it adds nothing to GuiModule.
 */
package com.telsaria.studio.common.model.base;

public class BpmGuiModule extends GuiModule {
    public BpmGuiModule(BaseProject baseProject) {
        super(baseProject, "bpm-gui");
    }
}
