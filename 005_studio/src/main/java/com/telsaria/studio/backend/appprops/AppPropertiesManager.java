/*
 * Lists, per property scope, the properties files of the core, web, desktop and portal loaders
 * that exist under each module's src directory. Each loader's getFileNames() triggers its load if
 * needed; each name is turned into a path with getPropertiesFilePath and kept only if that file
 * exists. The LinkedHashMultimap keeps insertion order, core first, and allows several paths per
 * scope.
 */
package com.telsaria.studio.backend.appprops;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;

public class AppPropertiesManager {

    private CoreAppPropertiesLoader coreAppPropsLoader;
    private WebAppPropertiesLoader webAppPropsLoader;
    private DesktopAppPropertiesLoader desktopAppPropsLoader;
    private PortalAppPropertiesLoader portalAppPropsLoader;

    public AppPropertiesManager(CoreAppPropertiesLoader coreAppPropsLoader, WebAppPropertiesLoader webAppPropsLoader,
                                DesktopAppPropertiesLoader desktopAppPropsLoader, PortalAppPropertiesLoader portalAppPropsLoader) {
        this.coreAppPropsLoader = coreAppPropsLoader;
        this.webAppPropsLoader = webAppPropsLoader;
        this.desktopAppPropsLoader = desktopAppPropsLoader;
        this.portalAppPropsLoader = portalAppPropsLoader;
    }

    /**
     * Each call builds a new map from the disk state at that moment; nothing is cached.
     */
    public Multimap<BaseProject.PropertyScope, Path> getAppPropertiesFiles() {
        Multimap<BaseProject.PropertyScope, Path> appPropertiesFiles = LinkedHashMultimap.create();

        coreAppPropsLoader.getFileNames().forEach(fileName -> {
            Path path = coreAppPropsLoader.getPropertiesFilePath(fileName);

            // Files that the loaders reach only through baseSources are left out, since only the
            // module path is checked.
            if (Files.exists(path)) {
                appPropertiesFiles.put(BaseProject.PropertyScope.CORE, path);
            }
        });

        webAppPropsLoader.getFileNames().forEach(fileName -> {
            Path path = webAppPropsLoader.getPropertiesFilePath(fileName);

            if (Files.exists(path)) {
                appPropertiesFiles.put(BaseProject.PropertyScope.WEB, path);
            }
        });

        desktopAppPropsLoader.getFileNames().forEach(fileName -> {
            Path path = desktopAppPropsLoader.getPropertiesFilePath(fileName);

            if (Files.exists(path)) {
                appPropertiesFiles.put(BaseProject.PropertyScope.DESKTOP, path);
            }
        });

        portalAppPropsLoader.getFileNames().forEach(fileName -> {
            Path path = portalAppPropsLoader.getPropertiesFilePath(fileName);

            if (Files.exists(path)) {
                appPropertiesFiles.put(BaseProject.PropertyScope.PORTAL, path);
            }
        });

        return appPropertiesFiles;
    }
}
