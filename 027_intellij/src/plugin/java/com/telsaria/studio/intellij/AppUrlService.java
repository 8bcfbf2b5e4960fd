/*
 * Builds the localhost address of a running module. A per-project service caches the studio
 * project and its app properties. getUrl joins a fixed scheme and host, the project's Tomcat port
 * and a context path chosen by module kind.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.front.FrontProject;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

public class AppUrlService {
  private static final String DIRECTORY_ROOT = "ROOT";
  private static final String URL_BASE = "http://localhost:";
  private static final String URL_DELIMITER = "/";

  private StudioProject studioProject;
  private AppPropertiesFacade appPropertiesFacade;

  public AppUrlService(Project project) {
    this.studioProject = StudioProject.getInstance(project);
    this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
  }

  public static AppUrlService getInstance(Project project) {
    return ServiceManager.getService(project, AppUrlService.class);
  }

  public String getUrl(CubaModule cm) {
    String prefix;
    switch (cm) {
      case WEB:
        prefix = studioProject.getModulePrefix();
        if (prefix.equalsIgnoreCase(DIRECTORY_ROOT)) {
          prefix = "";
        }
        break;
      case PORTAL:
        // An explicit context name in the portal's properties wins. Without one, prefix "app"
        // becomes "app-portal".
        prefix = appPropertiesFacade.getProperty(CubaModule.PORTAL, "cuba.webContextName");
        if (prefix == null) {
          prefix = studioProject.getModulePrefix() + "-portal";
        }
        if (prefix.equalsIgnoreCase(DIRECTORY_ROOT)) {
          prefix = "";
        }
        break;
      case DESKTOP:
        prefix = studioProject.getModulePrefix() + "-webstart";
        break;
      case FRONT:
        prefix = studioProject.getModulePrefix() + "-front";
        FrontProject frontProject = studioProject.getFrontProject();
        if (frontProject != null && frontProject.getBasePath() != null) {
          prefix = frontProject.getBasePath();
        }

        // Strips one leading slash, so base path "/front" ends the address as .../front instead of
        // producing a double slash.
        if (prefix.startsWith("/")) {
          prefix = prefix.substring(1);
        }
        break;
      default:
        throw new IllegalArgumentException();
    }
    return URL_BASE + studioProject.getTomcatPort() + URL_DELIMITER + prefix;
  }
}
