/*
 * Loader for the web module with scope WEB that reuses WebXmlAppPropertiesLoader but points it at
 * single-war-web.xml instead.
 */
package com.telsaria.studio.backend.appprops;

import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.BaseSources;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Paths;

public class SingleWarWebAppPropertiesLoader extends WebXmlAppPropertiesLoader {

    public SingleWarWebAppPropertiesLoader(Config config, Project project, BaseSources baseSources, EventEngine eventEngine,
                                           FileProc fileProc, AppLock appLock) {
        super(config, project, "web", baseSources, eventEngine, fileProc, appLock);
        // Assigned after super returns, so it takes effect only for uses after construction;
        // project path /p gives /p/modules/web/web/WEB-INF/single-war-web.xml.
        this.webXmlPath = Paths.get(project.getPath(), "modules", moduleName, "web", "WEB-INF", "single-war-web.xml");
    }

    @Override
    protected BaseProject.PropertyScope getPropertyScope() {
        return BaseProject.PropertyScope.WEB;
    }
}
