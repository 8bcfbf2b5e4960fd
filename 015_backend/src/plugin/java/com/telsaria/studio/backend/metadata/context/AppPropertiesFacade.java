/*
 * Reads and writes application property values for project modules, using the application contexts
 * held by ApplicationContextService. Lookups by CubaModule first map the enum to a module root
 * through CubaModuleManager, with GLOBAL trying CORE and then WEB. Lookups by Module run inside a
 * read action and go through getPropertyCached, which memoizes one result per module, property
 * name and flag pair, and can answer from environment variables before consulting the contexts.
 * The list-returning variants take that single value and split it with
 * NamingUtil.splitListOfFiles. Writes go through setPropertyForce, which picks the first writable
 * properties file of each in-scope context, commits its document, and then sets, adds or deletes
 * the key.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.common.Pair;
import com.telsaria.studio.backend.util.CacheKeyStore;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.lang.properties.IProperty;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passed as the holder argument to CacheKeyStore.getKeys, together with the project, to obtain the
 * map of cache keys used by getPropertyCached.
 */
public class AppPropertiesFacade extends UserDataHolderBase {

    private static final Logger log = Logger.getInstance(AppPropertiesFacade.class);

    /**
     * The services below are resolved once from the project in the constructor, so each instance
     * serves exactly one project.
     */
    private final ApplicationContextService appContextService;
    private final CubaModuleManager cubaModuleManager;
    private final CachedValuesManager cachedValuesManager;
    private final PsiDocumentManager psiDocumentManager;

    public AppPropertiesFacade(Project project) {
        this.appContextService = ApplicationContextService.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.cachedValuesManager = CachedValuesManager.getManager(project);
        this.psiDocumentManager = PsiDocumentManager.getInstance(project);
    }

    /**
     * Returns the project-level service instance, which the platform creates through the Project
     * constructor below.
     */
    public static AppPropertiesFacade getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, AppPropertiesFacade.class);
    }

    @Nullable
    public String getProperty(CubaModule cubaModule, String propertyName) {
        return getProperty(cubaModule, propertyName, true);
    }

    @Nullable
    public String getProperty(CubaModule cubaModule, String propertyName, boolean includeComponents) {
        return getProperty(cubaModule, propertyName, includeComponents, false);
    }

    /**
     * For GLOBAL, only includeComponents is forwarded, so the CORE and WEB lookups run with
     * replacePlaceholders false.
     */
    @Nullable
    public String getProperty(CubaModule cubaModule, String propertyName, boolean includeComponents, boolean replacePlaceholders) {
        // A blank core value, empty or whitespace only, is treated as absent, so a core value of
        // "" falls through to the web module.
        if (cubaModule == CubaModule.GLOBAL) {
            String propertyValue = getProperty(CubaModule.CORE, propertyName, includeComponents);
            if (StringUtils.isNotBlank(propertyValue)) {
                return propertyValue;
            } else {
                return getProperty(CubaModule.WEB, propertyName, includeComponents);
            }
        }

        // If the enum has no module root in this project, the lookup logs at debug level and
        // yields null.
        Module module = cubaModuleManager.getModuleRoot(cubaModule);
        if (module == null) {
            log.debug("Module: '" + cubaModule.getModuleName() + "' not found");
        }
        return module == null ? null : getProperty(module, propertyName, includeComponents, replacePlaceholders);
    }

    /**
     * @return aggregated property values for all provided modules and property names
     */
    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] modules, @NotNull String[] propertyNames) {
        return getProperties(modules, propertyNames, true);
    }

    /**
     * @return aggregated property values for all provided modules and property names
     */
    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] modules, @NotNull String[] propertyNames, boolean includeComponents) {
        // Modules form the outer loop and names the inner one, so modules [CORE, WEB] with names
        // [a, b] produce the values of CORE.a, CORE.b, WEB.a, WEB.b in that order; a blank value
        // contributes nothing.
        return StreamEx.of(modules)
                .flatMap(module ->
                        StreamEx.of(propertyNames)
                                .flatCollection(name -> getProperties(module, name, includeComponents)))
                .toList();
    }

    public Collection<String> getProperties(CubaModule cubaModule, String propertyName) {
        return getProperties(cubaModule, propertyName, true);
    }

    /**
     * A null or blank value yields an empty list; otherwise the value is split into entries, and
     * Arrays.asList returns a fixed-size list.
     */
    public Collection<String> getProperties(CubaModule cubaModule, String propertyName, boolean includeComponents) {
        String value = getProperty(cubaModule, propertyName, includeComponents);
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(NamingUtil.splitListOfFiles(value));
        }
    }

    @Nullable
    public String getPropertyFromGlobal(String propertyName) {
        return getProperty(CubaModule.GLOBAL, propertyName);
    }

    /**
     * Same splitting as the CubaModule variant, applied to the CORE-then-WEB lookup.
     */
    public Collection<String> getPropertiesFromGlobal(String propertyName) {
        String value = getPropertyFromGlobal(propertyName);
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(NamingUtil.splitListOfFiles(value));
        }
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public String getProperty(@Nullable Module module, @NotNull String propertyName, boolean includeComponents) {
        return getProperty(module, propertyName, includeComponents, false);
    }

    @Nullable
    @Contract("null, _, _, _ -> null")
    public String getProperty(@Nullable Module module, @NotNull String propertyName, boolean includeComponents,
                              boolean replacePlaceholders) {
        // Short-circuits a null module, matching the declared contract.
        if (module == null) {
            return null;
        }
        // The lookup reads PSI and cached values, so it runs under a read action.
        return ReadAction.compute(() -> {
            // A global module is answered through the core-then-web lookup with the caller's flags.
            if (cubaModuleManager.isGlobalModule(module)) {
                return getProperty(CubaModule.GLOBAL, propertyName, includeComponents, replacePlaceholders);
            } else {
                ApplicationContextService.PropertyValue propertyValue = getPropertyCached(module, propertyName, includeComponents, replacePlaceholders);
                return propertyValue.getValue();
            }
        });
    }

    /**
     * Uses components and placeholder replacement, so the environment-variable branch in
     * getPropertyCached is skipped, and returns the raw value of the result rather than getValue.
     */
    public String getPropertyRaw(@NotNull Module module, @NotNull String propertyName) {
        ApplicationContextService.PropertyValue propertyValue = getPropertyCached(module, propertyName, true, true);
        return propertyValue.getRawValue();
    }

    public ApplicationContextService.PropertyValue getPropertyCached(@NotNull Module module,
                                                                     @NotNull String propertyName,
                                                                     boolean includeComponents,
                                                                     boolean replacePlaceholders) {
        // The key string folds in all three inputs, e.g. "Property[cuba.x, components: true,
        // placeholders: false]", so each combination of name and flags is cached separately on the
        // module.
        Map<String, Key<CachedValue<ApplicationContextService.PropertyValue>>> cacheKeysMap =
                CacheKeyStore.getKeys(module.getComponent(Project.class), this);

        Key<CachedValue<ApplicationContextService.PropertyValue>> cacheKey =
                cacheKeysMap.get(String.format("Property[%s, components: %s, placeholders: %s]", propertyName, includeComponents, replacePlaceholders));


        return cachedValuesManager.getCachedValue(module, cacheKey, () -> {
            // Environment variables are consulted only when placeholders are not being replaced.
            if (!replacePlaceholders) {
                // This nested lookup passes replacePlaceholders true, so it goes straight to the
                // application contexts without re-entering the environment branch; a null or
                // non-"true" result leaves the uppercase fallback enabled.
                boolean removeUppercasePropertyNames = Boolean.parseBoolean(
                        getProperty(CubaModule.CORE, "cuba.disableUppercaseEnvironmentProperties", false, true));

                log.debug("Search for property '" + propertyName + "' in environment variables");
                // The exact name is tried first; if that is blank and the fallback is enabled,
                // dots become underscores and the name is uppercased, so "cuba.web.host" is looked
                // up as "CUBA_WEB_HOST".
                String envVar = System.getenv(propertyName);
                if (StringUtils.isBlank(envVar) && !removeUppercasePropertyNames) {
                    envVar = System.getenv(propertyName.replace('.', '_').toUpperCase());
                }

                if (StringUtils.isNotBlank(envVar)) {
                    log.debug("Property '" + propertyName + "' found in environment variables");
                    // An environment hit is stored with both value and raw value set to the
                    // variable, and EVER_CHANGED makes it recomputed on every access.
                    return CachedValueProvider.Result.create(
                            new ApplicationContextService.PropertyValue(envVar, envVar),
                            Collections.singleton(ModificationTracker.EVER_CHANGED));
                }
            }

            log.debug("Search for property '" + propertyName + "' in module: " + module.getName());
            List<ApplicationContext> contexts = appContextService.getAllContexts();
            // The first context in scope of the module decides the result, whatever value it
            // yields; later contexts are not examined.
            for (ApplicationContext context : contexts) {
                log.debug("Search in the application context: " + context.getMainFile().getVirtualFile().getPath());
                if (appContextService.isContextInScope(module, context)) {
                    Pair<ApplicationContextService.PropertyValue, ? extends List<?>> propertyValue
                            = appContextService.resolveAppPropertyWithDependencies(context, propertyName, includeComponents);
                    // Without tracked dependencies the result falls back to EVER_CHANGED, so it is
                    // recomputed on each access.
                    Collection<?> dependencies = propertyValue.second.isEmpty()
                            ? Collections.singleton(ModificationTracker.EVER_CHANGED)
                            : propertyValue.second;
                    log.debug("Found property '" + propertyName + "'");
                    return CachedValueProvider.Result.create(propertyValue.first, dependencies);
                } else {
                    log.debug("Application context not in scope of the module");
                }
            }
            log.debug("Property '" + propertyName + "' not found");
            // A property found nowhere is cached as EMPTY with EVER_CHANGED, so a property added
            // later is picked up on the next call.
            return CachedValueProvider.Result.create(ApplicationContextService.PropertyValue.EMPTY, Collections.singleton(ModificationTracker.EVER_CHANGED));
        }, false);
    }

    /**
     * @param module module
     * @param key    app.properties key
     * @return values of the property or empty list if it is not found or module is null
     */
    @NotNull
    public List<String> getProperties(@Nullable Module module, @NotNull String key) {
        // Looks up with components included and without placeholder replacement, then splits like
        // the other list variants.
        String propertyValue = getProperty(module, key, true);

        if (StringUtils.isBlank(propertyValue)) {
            return Collections.emptyList();
        }

        return Arrays.asList(NamingUtil.splitListOfFiles(propertyValue));
    }

    public Collection<String> getProperties(VirtualFile vf, String propertyName) {
        String value = getProperty(vf, propertyName);
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(NamingUtil.splitListOfFiles(value));
        }
    }

    /**
     * Resolves against the first context in scope of the file, without caching, environment lookup
     * or a read action; returns null when no context covers the file.
     */
    @Nullable
    public String getProperty(VirtualFile vf, String propertyName) {
        List<ApplicationContext> contexts = appContextService.getAllContexts();
        for (ApplicationContext context : contexts) {
            if (appContextService.isContextInScope(vf, context)) {
                return appContextService.resolveAppProperty(context, propertyName);
            }
        }
        return null;
    }

    /**
     * For GLOBAL, the core file names are used unless that list is empty, in which case the web
     * ones are returned.
     */
    public List<String> getFileNames(CubaModule cubaModule) {
        if (cubaModule == CubaModule.GLOBAL) {
            List<String> coreFileNames = getFileNames(CubaModule.CORE);
            return !coreFileNames.isEmpty() ? coreFileNames : getFileNames(CubaModule.WEB);
        }

        Module module = cubaModuleManager.getModuleRoot(cubaModule);
        return module == null ? Collections.emptyList() : getFileNames(module);
    }

    /**
     * Collects the main file path of every context in scope of the module, in the order
     * getAllContexts returns them; the list is mutable and empty when none match.
     */
    public List<String> getFileNames(Module module) {
        List<String> fileNames = new ArrayList<>();
        List<ApplicationContext> contexts = appContextService.getAllContexts();
        for (ApplicationContext context : contexts) {
            if (appContextService.isContextInScope(module, context)) {
                fileNames.add(context.getMainFile().getVirtualFile().getPath());
            }
        }
        return fileNames;
    }

    /**
     * A null module makes this a no-op; otherwise every in-scope context is written, and a context
     * with no writable file is skipped.
     */
    public void setPropertyForce(@Nullable Module module, String key, String value) {
        if (module == null) return;

        List<ApplicationContext> contexts = appContextService.getAllContexts();

        for (ApplicationContext context : contexts) {
            if (appContextService.isContextInScope(module, context)) {
                PropertiesFile propertiesFile = getWritableFile(context, key, value);
                if (propertiesFile == null) {
                    continue;
                }

                // Pending document changes are committed first so the PSI edits below operate on
                // the current text.
                Document document = psiDocumentManager.getDocument(propertiesFile.getContainingFile());
                if (document != null && !psiDocumentManager.isCommitted(document)) {
                    psiDocumentManager.commitDocument(document);
                }

                // A non-null value updates the first property found with the key or appends a new
                // one; a null value deletes every property with that key in the file.
                if (value != null) {
                    IProperty property = propertiesFile.findPropertyByKey(key);
                    if (property != null) {
                        property.setValue(value);
                    } else {
                        propertiesFile.addProperty(key, value);
                    }
                } else {
                    for (IProperty property : propertiesFile.findPropertiesByKey(key)) {
                        PsiElement element = property.getPsiElement();
                        element.delete();
                    }
                }
            }
        }
    }

    /**
     * Walks the chain in order and returns the first writable file, logging a warning for each
     * read-only file before it; returns null when none is writable.
     */
    @Nullable
    private PropertiesFile getWritableFile(ApplicationContext context, String key, String value) {
        AppPropertyFileChain propFileChain = appContextService.loadAppPropertyFiles(context);
        List<PropertiesFile> propertiesFiles = propFileChain.getFiles();

        for (int j = 0; j < propertiesFiles.size(); j++) {
            PropertiesFile propertiesFile = propertiesFiles.get(j);
            if (propertiesFile.getContainingFile().isWritable()) {
                return propertiesFile;
            } else {
                String path = propertiesFile.getVirtualFile() != null
                        ? propertiesFile.getVirtualFile().getPath()
                        : propertiesFile.getName();

                log.warn(String.format("Trying to set property value to the read-only file: %s. Property key: %s, property value: %s\n" +
                        "Please check web.xml appPropertiesConfig parameter value. It shouldn't contain reference to the app.properties files from application components (e.g. cuba-app.properties)", path, key, value));
            }
        }
        return null;
    }

    /**
     * Gathers every property with the key from all files of all in-scope contexts, so the same key
     * may appear several times in the result.
     */
    public List<IProperty> getPsiProperties(@Nullable Module module, String key) {
        List<IProperty> propertyList = new ArrayList<>();
        List<ApplicationContext> contexts = appContextService.getAllContexts();
        for (ApplicationContext context : contexts) {
            if (appContextService.isContextInScope(module, context)) {
                AppPropertyFileChain propFileChain = appContextService.loadAppPropertyFiles(context);
                if (propFileChain.getFiles().isEmpty()) continue;
                propertyList.addAll(
                        StreamEx.of(propFileChain.getFiles())
                                .flatMap(f -> f.findPropertiesByKey(key).stream())
                                .toList()
                );
            }
        }
        return propertyList;
    }

    /**
     * GLOBAL writes to the core, web, desktop and portal roots, then falls through to the GLOBAL
     * root itself; any root that resolves to null is skipped by the null check in the Module
     * overload.
     */
    public void setPropertyForce(CubaModule cubaModule, String key, String value) {
        if (cubaModule.equals(CubaModule.GLOBAL)) {
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.CORE), key, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.WEB), key, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.DESKTOP), key, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.PORTAL), key, value);
        }
        setPropertyForce(cubaModuleManager.getModuleRoot(cubaModule), key, value);
    }

    /**
     * The write happens only when the lookup, which ignores components, returns null; a present
     * but blank value is left as it is.
     */
    public void setPropertyIfEmpty(CubaModule cubaModule, String name, String value) {
        String property = getProperty(cubaModule, name, false);
        if (property == null) {
            setPropertyForce(cubaModule, name, value);
        }
    }
}
