/*
 * Gui module registered under the suffix "fts-gui".
 */
package com.telsaria.studio.common.model.project;

public class FtsGuiModule extends GuiModule {

    public FtsGuiModule(BaseProject baseProject) {
        super(baseProject, "fts-gui");
    }

}
