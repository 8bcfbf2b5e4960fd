/*
 * Declares the fts project's gui module under the artifact name "fts-gui".
 */
package com.telsaria.studio.common.model.base;

public class FtsGuiModule extends GuiModule {
    public FtsGuiModule(BaseProject baseProject) {
        super(baseProject, "fts-gui");
    }
}
