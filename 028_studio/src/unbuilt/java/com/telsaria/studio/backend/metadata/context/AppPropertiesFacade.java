/*
 * Reads and writes application properties for project modules and files by finding the application
 * contexts whose scope covers them and delegating the lookup to ApplicationContextService. Lookups
 * by CubaModule go through that module's root module. The GLOBAL scope tries CORE first and falls
 * back to WEB when the core value is blank. List-valued properties are read as one string and
 * split with NamingUtil.splitListOfFiles. Writes go to the first properties file of each matching
 * context, where the key is updated, added or deleted.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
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

    private final ApplicationContextService appContextService;
    private final CubaModuleManager cubaModuleManager;

    public AppPropertiesFacade(ApplicationContextService appContextService, CubaModuleManager cubaModuleManager) {
        this.appContextService = appContextService;
        this.cubaModuleManager = cubaModuleManager;
    }

    public static AppPropertiesFacade getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, AppPropertiesFacade.class);
    }

    /**
     * Expands the value by default.
     */
    @Nullable
    public String getProperty(CubaModule cubaModule, String name) {
        return getProperty(cubaModule, name, true);
    }

    @Nullable
    public String getProperty(CubaModule scope, String name, boolean expand) {
        if (scope == CubaModule.GLOBAL) {
            String propertyFromCore = getProperty(CubaModule.CORE, name, expand);
            if (StringUtils.isNotBlank(propertyFromCore)) {
                return propertyFromCore;
            }
            return getProperty(CubaModule.WEB, name, expand);
        }

        Module module = cubaModuleManager.getModuleRoot(scope);
        if (module == null) {
            return null;
        }
        return getProperty(module, name, expand);
    }

    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] scopes, @NotNull String[] keys) {
        return getProperties(scopes, keys, true);
    }

    /**
     * Results are joined scope by scope, and key by key within each scope. For scopes [CORE, WEB]
     * and keys [a, b] the order is CORE a, CORE b, WEB a, WEB b. Blank values add no entries.
     */
    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] scopes, @NotNull String[] keys, boolean expand) {
        return StreamEx.of(scopes)
                .flatMap(scope ->
                        StreamEx.of(keys).flatCollection(key -> getProperties(scope, key, expand))
                ).toList();
    }

    public Collection<String> getProperties(CubaModule module, String name) {
        return getProperties(module, name, true);
    }

    /**
     * A blank raw value gives an empty list instead of being split. Otherwise the result is a
     * fixed-size list backed by the array from the splitter, so add and remove are not supported.
     */
    public Collection<String> getProperties(CubaModule module, String name, boolean expand) {
        String rawValue = getProperty(module, name, expand);
        if (StringUtils.isBlank(rawValue)) {
            return Collections.emptyList();
        }

        return Arrays.asList(NamingUtil.splitListOfFiles(rawValue));
    }

    @Nullable
    public String getPropertyFromGlobal(String name) {
        return getProperty(CubaModule.GLOBAL, name);
    }

    /**
     * Same as getProperties with the GLOBAL scope and expansion on, through getPropertyFromGlobal.
     */
    public Collection<String> getPropertiesFromGlobal(String name) {
        String rawValue = getPropertyFromGlobal(name);
        if (StringUtils.isBlank(rawValue)) {
            return Collections.emptyList();
        }

        return Arrays.asList(NamingUtil.splitListOfFiles(rawValue));
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public String getProperty(@Nullable Module module, @NotNull String name, boolean expand) {
        if (module == null) {
            return null;
        }
        return ReadAction.compute(() -> {
            if (cubaModuleManager.isGlobalModule(module)) {
                return getProperty(CubaModule.GLOBAL, name, expand);
            }

            for (ApplicationContext ctx : appContextService.getAllContexts()) {
                if (appContextService.isContextInScope(module, ctx)) {
                    return appContextService.resolveAppProperty(ctx, name, expand);
                }
            }
            return null;
        });
    }

    @NotNull
    public List<String> getProperties(@Nullable Module module, @NotNull String name) {
        String rawValue = getProperty(module, name, true);

        if (StringUtils.isBlank(rawValue)) {
            return Collections.emptyList();
        }

        return Arrays.asList(NamingUtil.splitListOfFiles(rawValue));
    }

    public Collection<String> getProperties(VirtualFile file, String name) {
        String rawValue = getProperty(file, name);

        if (StringUtils.isBlank(rawValue)) {
            return Collections.emptyList();
        }

        return Arrays.asList(NamingUtil.splitListOfFiles(rawValue));
    }

    /**
     * Unlike the Module overload, this runs without a read action and calls the two-argument
     * resolveAppProperty. The first context whose scope contains the file supplies the value.
     */
    @Nullable
    public String getProperty(VirtualFile file, String name) {
        for (ApplicationContext ctx : appContextService.getAllContexts()) {
            if (appContextService.isContextInScope(file, ctx)) {
                return appContextService.resolveAppProperty(ctx, name);
            }
        }
        return null;
    }

    /**
     * For GLOBAL, the CORE file names are used when there are any, otherwise those of WEB. A
     * missing root module gives an empty list.
     */
    public List<String> getFileNames(CubaModule cubaModule) {
        if (cubaModule == CubaModule.GLOBAL) {
            List<String> fileNames = getFileNames(CubaModule.CORE);
            if (!fileNames.isEmpty()) {
                return fileNames;
            }
            return getFileNames(CubaModule.WEB);
        }

        Module module = cubaModuleManager.getModuleRoot(cubaModule);
        if (module == null) {
            return Collections.emptyList();
        }
        return getFileNames(module);
    }

    /**
     * Adds the path of each in-scope context's main file, which is the web XML descriptor or the
     * desktop class's file, so a module covered by two contexts yields two paths.
     */
    public List<String> getFileNames(Module module) {
        List<String> result = new ArrayList<>();
        for (ApplicationContext ctx : appContextService.getAllContexts()) {
            if (appContextService.isContextInScope(module, ctx)) {
                result.add(ctx.getMainFile().getVirtualFile().getPath());
            }
        }
        return result;
    }

    /**
     * Every context in scope of the module is updated, not just the first. Contexts whose file
     * chain is empty are skipped.
     */
    public void setPropertyForce(@Nullable Module module, String name, String value) {
        if (module == null) {
            return;
        }

        for (ApplicationContext ctx : appContextService.getAllContexts()) {
            if (appContextService.isContextInScope(module, ctx)) {
                AppPropertyFileChain propertyFile = appContextService.loadAppPropertyFiles(ctx);
                if (propertyFile.getFiles().isEmpty()) {
                    continue;
                }
                // Only the first file of the chain is written, and the other files in the chain
                // are left unchanged.
                PropertiesFile file = propertyFile.getFiles().get(0);
                // A non-null value replaces the value of the entry found for the key or adds a new
                // entry. A null value deletes every entry with that key, duplicates included.
                if (value != null) {
                    IProperty property = file.findPropertyByKey(name);
                    if (property == null) {
                        file.addProperty(name, value);
                    } else {
                        property.setValue(value);
                    }
                } else {
                    List<IProperty> properties = file.findPropertiesByKey(name);
                    for (IProperty property : properties) {
                        property.getPsiElement().delete();
                    }
                }
            }
        }
    }

    /**
     * For GLOBAL the value is written to the CORE, WEB, DESKTOP and PORTAL roots, and then the
     * final call also writes to the root of GLOBAL itself. Any other scope writes only to its own
     * root. Missing roots arrive as null and are ignored by the Module overload.
     */
    public void setPropertyForce(CubaModule module, String name, String value) {
        if (module.equals(CubaModule.GLOBAL)) {
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.CORE), name, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.WEB), name, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.DESKTOP), name, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.PORTAL), name, value);
        }
        setPropertyForce(cubaModuleManager.getModuleRoot(module), name, value);
    }
}
