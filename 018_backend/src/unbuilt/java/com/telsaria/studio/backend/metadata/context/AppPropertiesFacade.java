/*
 * Reads and writes application properties. It finds each ApplicationContext whose scope covers a
 * module or file and lets ApplicationContextService resolve the value or load the property files.
 * The GLOBAL pseudo-module has no root of its own: reads try CORE and fall back to WEB, and writes
 * fan out to CORE, WEB, DESKTOP and PORTAL. The Collection-returning variants treat a blank value
 * as an empty list and otherwise split it with NamingUtil.splitListOfFiles.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppPropertiesFacade implements ProjectComponent {
    private final Project project;
    private final ApplicationContextService appContextService;
    private final SearchHelper searchHelper;
    private final ProjectFileIndex projectFileIndex;
    private final CubaModuleManager cubaModuleManager;

    public static AppPropertiesFacade getInstance(Project project) {
        return ServiceManager.getService(project, AppPropertiesFacade.class);
    }

    public AppPropertiesFacade(Project project,
                               ApplicationContextService appContextService,
                               SearchHelper searchHelper,
                               ProjectFileIndex projectFileIndex,
                               CubaModuleManager cubaModuleManager) {
        this.project = project;
        this.appContextService = appContextService;
        this.searchHelper = searchHelper;
        this.projectFileIndex = projectFileIndex;
        this.cubaModuleManager = cubaModuleManager;
    }

    @Nullable
    public String getProperty(CubaModule cubaModule, String name) {
        return getProperty(cubaModule, name, true);
    }

    /**
     * For a non-GLOBAL module, the value comes from that module's root module, or is null if there
     * is none. For example, GLOBAL with CORE returning "  " is blank, so the WEB value is
     * returned, even if that is null.
     */
    @Nullable
    public String getProperty(CubaModule cubaModule, String name, boolean mustExists) {
        // GLOBAL is resolved from CORE first, and WEB is asked only when the CORE value is blank.
        if (cubaModule == CubaModule.GLOBAL) {
            String property = getProperty(CubaModule.CORE, name, mustExists);
            if (StringUtils.isNotBlank(property)) {
                return property;
            } else {
                return getProperty(CubaModule.WEB, name, mustExists);
            }
        } else {
            Module globalModule = cubaModuleManager.getModuleRoot(cubaModule);
            if (globalModule == null) return null;

            return getProperty(globalModule, name, mustExists);
        }
    }

    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] cubaModule, @NotNull String[] name) {

        return getProperties(cubaModule, name, true);
    }

    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] cubaModules, @NotNull String[] names, boolean mustExists) {

        // Modules form the outer loop and names the inner one. For example, modules [CORE, WEB]
        // and names [a, b] give the split pieces of CORE.a, CORE.b, WEB.a and WEB.b, in that
        // order. Missing or blank values contribute nothing.
        return StreamEx.of(cubaModules)
                .flatMap(scope ->
                    StreamEx.of(names)
                            .flatCollection(property -> getProperties(scope, property, mustExists)))
                .toList();
    }

    public Collection<String> getProperties(CubaModule cubaModule, String name) {
        return getProperties(cubaModule, name, true);
    }

    /**
     * Null and blank values both give an empty list. A non-blank value gives the fixed-size list
     * from Arrays.asList over the split pieces.
     */
    public Collection<String> getProperties(CubaModule cubaModule, String name, boolean mustExists) {
        String property = getProperty(cubaModule, name, mustExists);
        if (StringUtils.isBlank(property))
            return Collections.emptyList();

        return Arrays.asList(NamingUtil.splitListOfFiles(property));
    }

    @Nullable
    public String getPropertyFromGlobal(String name) {
        return getProperty(CubaModule.GLOBAL, name);
    }

    public Collection<String> getPropertiesFromGlobal(String name) {
        String property = getPropertyFromGlobal(name);
        if (StringUtils.isBlank(property))
            return Collections.emptyList();

        return Arrays.asList(NamingUtil.splitListOfFiles(property));
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public String getProperty(@Nullable Module module, @NotNull String name, boolean mustExists) {
        if (module == null) return null;

        // Context lookup and resolution read PSI, so they run inside a read action.
        return ReadAction.compute(() -> {
            if (cubaModuleManager.isGlobalModule(module)) {
                // A global module is resolved like CubaModule.GLOBAL.
                return getProperty(CubaModule.GLOBAL, name, mustExists);
            } else {
                // Only the first context in scope is used, and its result is returned even if it
                // is null. Later contexts that also cover the module are never consulted.
                for (ApplicationContext context : appContextService.getAllContexts()) {
                    boolean contextInScope = appContextService.isContextInScope(module, context);
                    if (contextInScope)
                        return appContextService.resolveAppProperty(context, name, mustExists);
                }
            }

            // Reached when no context covers a non-global module.
            return null;
        });
    }

    public Collection<String> getProperties(Module module, String name) {
        String property = getProperty(module, name, true);
        if (StringUtils.isBlank(property))
            return Collections.emptyList();

        return Arrays.asList(NamingUtil.splitListOfFiles(property));
    }

    public Collection<String> getProperties(VirtualFile file, String name) {
        String property = getProperty(file, name);
        if (StringUtils.isBlank(property))
            return Collections.emptyList();

        return Arrays.asList(NamingUtil.splitListOfFiles(property));
    }

    @Nullable
    public String getProperty(VirtualFile virtualFile, String name) {
        // Like the module variant, only the first covering context is used. It calls the
        // two-argument resolveAppProperty, so there is no mustExists choice here.
        for (ApplicationContext context : appContextService.getAllContexts()) {
            boolean contextInScope = appContextService.isContextInScope(virtualFile, context);
            if (contextInScope)
                return appContextService.resolveAppProperty(context, name);
        }

        return null;
    }

    /**
     * GLOBAL gives CORE's file names, or WEB's when CORE has none. This mirrors the CORE-then-WEB
     * fallback in getProperty, but it tests for an empty list instead of a blank value.
     */
    public List<String> getFileNames(CubaModule cubaModule) {
        if (cubaModule == CubaModule.GLOBAL) {
            List<String> fileNames = getFileNames(CubaModule.CORE);
            return fileNames.isEmpty() ? getFileNames(CubaModule.WEB) : fileNames;
        } else {
            Module globalModule = cubaModuleManager.getModuleRoot(cubaModule);
            if (globalModule == null) return Collections.emptyList();

            return getFileNames(globalModule);
        }
    }

    /**
     * Unlike the property lookups, this collects the main file path of every context in scope, not
     * just the first.
     */
    public List<String> getFileNames(Module module) {
        List<String> list = new ArrayList<>();

        for (ApplicationContext context : appContextService.getAllContexts()) {
            boolean contextInScope = appContextService.isContextInScope(module, context);
            if (contextInScope)
                list.add(context.getMainFile().getVirtualFile().getPath());
        }

        return list;
    }

    /**
     * A null module is a no-op. Every context in scope is edited, but only the first file of its
     * property chain is changed, and contexts with an empty chain are skipped. A non-null value
     * updates the entry found by findPropertyByKey or adds a new one. A null value deletes every
     * entry with that key in that file.
     */
    public void setPropertyForce(@Nullable Module module, String name, String value) {
        if (module == null) return;

        for (ApplicationContext context : appContextService.getAllContexts()) {
            boolean contextInScope = appContextService.isContextInScope(module, context);
            if (contextInScope) {
                AppPropertyFileChain files = appContextService.loadAppPropertyFiles(context);
                if (files.getFiles().isEmpty())
                    continue;

                PropertiesFile propertiesFile = files.getFiles().get(0);
                if (value != null) {
                    IProperty property = propertiesFile.findPropertyByKey(name);
                    if (property == null) {
                        propertiesFile.addProperty(name, value);
                    } else {
                        property.setValue(value);
                    }
                } else {
                    List<IProperty> properties = propertiesFile.findPropertiesByKey(name);
                    for (IProperty property : properties) {
                        property.getPsiElement().delete();
                    }
                }
            }
        }
    }

    /**
     * The final call runs for every module, GLOBAL included. A module whose root cannot be found
     * yields null and is ignored by the Module overload.
     */
    public void setPropertyForce(CubaModule cubaModule, String propertyName, String value) {
        if (cubaModule.equals(CubaModule.GLOBAL)) {
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.CORE), propertyName, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.WEB), propertyName, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.DESKTOP), propertyName, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.PORTAL), propertyName, value);
        }
        setPropertyForce(cubaModuleManager.getModuleRoot(cubaModule), propertyName, value);
    }
}
