/*
 * Declares the fts project's desktop module under the artifact name "fts-desktop".
 */
package com.telsaria.studio.common.model.base;

public class FtsDesktopModule extends DesktopModule {
    public FtsDesktopModule(BaseProject baseProject) {
        super(baseProject, "fts-desktop");
    }
}
