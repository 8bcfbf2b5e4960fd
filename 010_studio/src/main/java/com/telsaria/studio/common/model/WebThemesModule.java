/*
 * Web themes module of a project; it requires a web themes base module and lives inside the web
 * module's folder instead of a folder of its own.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.model.base.BaseModule;

import java.nio.file.Path;
import java.nio.file.Paths;

public class WebThemesModule extends Module {
    public static final String WEB_THEMES_NAME = "web-themes";

    public WebThemesModule(Project project) {
        super(project, WEB_THEMES_NAME, "Web Themes Module");
    }

    @Override
    public Path getPath() {
        // E.g. project path "/p" gives "/p/modules/web/themes".
        return Paths.get(project.getPath(), "modules", "web", "themes");
    }

    @Override
    public boolean requiresBaseModule(BaseModule module) {
        return module instanceof com.telsaria.studio.common.model.base.WebThemesModule;
    }
}
