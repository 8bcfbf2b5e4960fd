/*
 * Routes property reads and writes for a named application scope to the matching module loader.
 * Each Scope constant pairs a Module class with a module name; CLIENT and WEB both use the web
 * loader. GLOBAL reads try the core loader and fall back to the web loader, while GLOBAL writes go
 * to all four loaders. getProperty finally falls back to a small built-in default map when no
 * loader returns a value.
 */
package com.telsaria.studio.backend.appprops;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class AppPropertiesFacade {
    /**
     * CLIENT shares Module.Web with WEB but keeps its own module name, "client".
     */
    public enum Scope {
        GLOBAL(Module.Global.class, "global"),
        CORE(Module.Core.class, "core"),
        CLIENT(Module.Web.class, "client"),
        WEB(Module.Web.class, "web"),
        DESKTOP(Module.Desktop.class, "desktop"),
        PORTAL(Module.Portal.class, "portal");

        private Class<? extends Module> moduleClass;
        private String moduleName;

        Scope(Class<? extends Module> moduleClass, String moduleName) {
            this.moduleClass = moduleClass;
            this.moduleName = moduleName;
        }

        public String getModuleName() {
            return moduleName;
        }

        /**
         * Unchecked cast: the caller chooses T, so a mismatch with moduleClass shows up as a
         * ClassCastException where the result is assigned.
         */
        public <T extends Module> T toModule(Project project) {
            return (T) project.getModule(moduleClass);
        }
    }

    private CoreAppPropertiesLoader coreLoader;
    private WebAppPropertiesLoader webLoader;
    private DesktopAppPropertiesLoader desktopLoader;
    private PortalAppPropertiesLoader portalLoader;

    /**
     * Fallbacks used only by getProperty, not getOwnProperties; holds one entry, for
     * cuba.availableLocales.
     */
    private Map<String, String> defaults = new HashMap<>();

    public AppPropertiesFacade(CoreAppPropertiesLoader coreLoader, WebAppPropertiesLoader webLoader,
                               DesktopAppPropertiesLoader desktopLoader, PortalAppPropertiesLoader portalLoader) {
        this.coreLoader = coreLoader;
        this.webLoader = webLoader;
        this.desktopLoader = desktopLoader;
        this.portalLoader = portalLoader;

        defaults.put("cuba.availableLocales", "English|en");
    }

    public List<String> getOwnProperties(Scope scope, String key) {
        List<String> properties;
        switch (scope) {
            case GLOBAL:
                properties = coreLoader.getOwnProperties(key);
                // The web loader is asked only when core has no own values; results from the two
                // are never merged.
                if (properties.isEmpty()) {
                    properties = webLoader.getOwnProperties(key);
                }
                break;
            case CORE:
                properties = coreLoader.getOwnProperties(key);
                break;
            case CLIENT:
                properties = webLoader.getOwnProperties(key);
                break;
            case WEB:
                properties = webLoader.getOwnProperties(key);
                break;
            case DESKTOP:
                properties = desktopLoader.getOwnProperties(key);
                break;
            case PORTAL:
                properties = portalLoader.getOwnProperties(key);
                break;
            default:
                // Reached only if a Scope constant has no case here.
                throw new UnsupportedOperationException("Unknown scope: " + scope);
        }
        return properties;
    }

    public String getProperty(Scope scope, String key) {
        String property;
        switch (scope) {
            case GLOBAL:
                property = coreLoader.getProperty(key);
                // getProperty includes base-project values, so core wins whenever it or any of its
                // base projects defines the key.
                if (property == null) {
                    property = webLoader.getProperty(key);
                }
                break;
            case CORE:
                property = coreLoader.getProperty(key);
                break;
            case CLIENT:
                property = webLoader.getProperty(key);
                break;
            case WEB:
                property = webLoader.getProperty(key);
                break;
            case DESKTOP:
                property = desktopLoader.getProperty(key);
                break;
            case PORTAL:
                property = portalLoader.getProperty(key);
                break;
            default:
                throw new UnsupportedOperationException("Unknown scope: " + scope);
        }

        // Defaults apply after scope resolution, so an unset cuba.availableLocales returns
        // English|en for any scope.
        return property != null ? property : defaults.get(key);
    }

    public void setProperty(Scope scope, String key, @Nullable String value, @Nullable String comment) {
        switch (scope) {
            case GLOBAL:
                // Saves run in the order core, web, desktop, portal; a RuntimeException from one
                // leaves earlier loaders already saved and later ones untouched.
                coreLoader.setPropertyAndSave(key, value, comment);
                webLoader.setPropertyAndSave(key, value, comment);
                desktopLoader.setPropertyAndSave(key, value, comment);
                portalLoader.setPropertyAndSave(key, value, comment);
                break;
            case CORE:
                coreLoader.setPropertyAndSave(key, value, comment);
                break;
            case CLIENT:
                webLoader.setPropertyAndSave(key, value, comment);
                break;
            case WEB:
                webLoader.setPropertyAndSave(key, value, comment);
                break;
            case DESKTOP:
                desktopLoader.setPropertyAndSave(key, value, comment);
                break;
            case PORTAL:
                portalLoader.setPropertyAndSave(key, value, comment);
                break;
            default:
                throw new UnsupportedOperationException("Unknown scope: " + scope);
        }
    }
}
