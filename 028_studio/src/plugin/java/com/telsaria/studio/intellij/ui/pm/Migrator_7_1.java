/*
 * Migrator for target version 7.1 that declares no options. When the project is not on a
 * 7.0-or-later platform, it sets the web module's login and main screen properties to the legacy
 * screen ids. It also holds a static check that tells whether the project needs a REST API.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlFile;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class Migrator_7_1 implements Migrator {
    private static Logger log = Logger.getInstance(Migrator_7_1.class);

    @Override
    public String getTargetVersion() {
        return "7.1";
    }

    @Override
    public String getDescription() {
        return PmResourceBundle.message("migration_7_1.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        return Collections.emptyMap();
    }

    /**
     * Returns null on success; any exception thrown while running the write command is logged and
     * returned as its toString, which MigrationProcessor treats as the failure text that stops
     * later migrators.
     */
    @Nullable
    @Override
    public String migrate(Project project, String targetVersion, Map<String, Boolean> options) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(project);
        AppPropertiesFacade appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        try {
            // Property writes change project files, so they run inside a write command action; the
            // version check runs inside it too, so no write happens on 7.0-or-later projects.
            WriteCommandAction.runWriteCommandAction(project, "Migrate Project", null, () -> {
                if (!PlatformVersion.platform_7_0_plus(project)) {
                    registerLegacyLoginAndMainScreens(appPropertiesFacade, cubaModuleManager);
                }
            });
        } catch (Exception e) {
            log.warn("Migration Failed", e);
            return e.toString();
        }
        return null;
    }

    private void registerLegacyLoginAndMainScreens(AppPropertiesFacade appPropertiesFacade,
                                                   CubaModuleManager cubaModuleManager) {
        // Projects without a main web module are left unchanged, since both properties belong to
        // the web module.
        if(cubaModuleManager.getModuleMain(CubaModule.WEB) != null) {
            appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.loginScreenId", "loginWindow");
            appPropertiesFacade.setPropertyForce(CubaModule.WEB, "cuba.web.mainScreenId", "mainWindow");
        }
    }

    /**
     * Returns true at once when a FRONT module root exists. Otherwise it reads the REST queries
     * and services config properties of the web and portal modules. It returns true if any value
     * names an XML file found within the main web and portal module scope, and false when no
     * property is set.
     */
    static boolean isNeededAddRestApi(Project project, AppPropertiesFacade appProperties, CubaModuleManager moduleManager) {
        if (moduleManager.getModuleRoot(CubaModule.FRONT) != null) return true;
        List<String> properties = appProperties.getProperties(new CubaModule[]{CubaModule.WEB, CubaModule.PORTAL},
                new String[]{"cuba.rest.queriesConfig", "cuba.rest.servicesConfig"}, false);
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        GlobalSearchScope mainModulesScope = moduleManager.getMainModulesScope(CubaModule.WEB, CubaModule.PORTAL);
        return StreamEx.of(properties)
                .anyMatch(property -> searchHelper.findFile(property, XmlFile.class, mainModulesScope) != null);
    }
}
