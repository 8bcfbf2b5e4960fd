/*
 * Desktop module registered under the suffix "fts-desktop".
 */
package com.telsaria.studio.common.model.project;

public class FtsDesktopModule extends DesktopModule {
    public FtsDesktopModule(BaseProject baseProject) {
        super(baseProject, "fts-desktop");
    }
}
