/*
 * Reads and writes application properties for CubaModule scopes on top of
 * ApplicationContextService. A read maps a scope to its root IntelliJ Module and takes the first
 * application context in scope of that module. The resolved value is cached per module and per
 * key, and it depends on the property files returned with it. GLOBAL is a virtual scope: reads try
 * CORE and then WEB, while writes go to the CORE, WEB, DESKTOP and PORTAL roots. List variants
 * split one value with NamingUtil.splitListOfFiles. Writes edit PSI directly and start no write
 * action themselves, so callers must supply one.
 */
package com.telsaria.studio.backend.metadata.context;

import com.telsaria.studio.backend.Pair;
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
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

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

public class AppPropertiesFacade extends UserDataHolderBase {
    private static final Logger log = Logger.getInstance(AppPropertiesFacade.class);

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

    public static AppPropertiesFacade getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, AppPropertiesFacade.class);
    }

    /**
     * @param scope - CubaModule
     * @param key   - ключ поиска свойства в appPropertiesFiles
     * @return String - значение
     * Поиск проперти в контекстах в рамках ПРОЕКТА или CUBA МОДУЛЯ.
     */
    @Nullable
    public String getProperty(CubaModule scope, String key) {
        return getProperty(scope, key, true);
    }

    /**
     * GLOBAL tries CORE first and falls back to WEB only when CORE gives a blank value.
     */
    @Nullable
    public String getProperty(CubaModule scope, String key, boolean items) {
        // A CORE value that is null, empty or only whitespace counts as missing. In that case the
        // WEB result is returned as it is, even if null. For example, CORE "  " leads to a WEB
        // lookup, and CORE "x" returns "x" without querying WEB.
        if (scope == CubaModule.GLOBAL) {
            String stringValue = getProperty(CubaModule.CORE, key, items);
            if (StringUtils.isNotBlank(stringValue)) {
                return stringValue;
            }
            return getProperty(CubaModule.WEB, key, items);
        }

        // Uses the scope's root module. When it is absent, only a debug line is logged and null is
        // returned.
        Module intellijModule = cubaModuleManager.getModuleRoot(scope);
        if (intellijModule == null) {
            log.debug("Module: '" + scope.getModuleName() + "' not found");
        }
        return intellijModule == null ? null : getProperty(intellijModule, key, items);
    }

    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] scopes, @NotNull String[] keys) {
        List<String> list = getProperties(scopes, keys, true);

        return list;
    }

    @NotNull
    public List<String> getProperties(@NotNull CubaModule[] scopes, @NotNull String[] keys, boolean items) {
        // Values are appended for each scope in order and, within it, each key in order, and
        // duplicates are kept. Scopes {CORE, WEB} with keys {a, b} give the items of CORE/a,
        // CORE/b, WEB/a and then WEB/b.
        List<String> list = StreamEx
                .of(scopes)
                .flatMap(scope ->
                        StreamEx.of(keys)
                                .flatCollection(key -> getProperties(scope, key, items)))
                .toList();

        return list;
    }

    public Collection<String> getProperties(CubaModule scope, String key) {
        return getProperties(scope, key, true);
    }

    public Collection<String> getProperties(CubaModule scope, String key, boolean items) {
        // A blank value gives an empty list. Otherwise the result comes from Arrays.asList, a
        // fixed-size list that callers cannot add to.
        String str = getProperty(scope, key, items);
        if (StringUtils.isBlank(str))
            return Collections.emptyList();

        return Arrays.asList(NamingUtil.splitListOfFiles(str));
    }

    @Nullable
    public String getPropertyFromGlobal(String key) {
        return getProperty(CubaModule.GLOBAL, key);
    }

    public Collection<String> getPropertiesFromGlobal(String key) {
        String str = getPropertyFromGlobal(key);
        if (StringUtils.isBlank(str))
            return Collections.emptyList();

        return Arrays.asList(NamingUtil.splitListOfFiles(str));
    }

    /**
     * @param module - модуль для поиска property в рамках модуля
     * @param key    - ключ поиска свойства в appPropertiesFiles
     * @return String - значение, может быть NULL
     */
    @Nullable
    @Contract("null, _, _ -> null")
    public String getProperty(@Nullable Module module, @NotNull String key, boolean items) {
        // Matches the contract "null, _, _ -> null": a missing module short-circuits before any
        // read action.
        if (module == null)
            return null;

        // Runs inside a read action because the cached lookup reads PSI. The global module is sent
        // back through the GLOBAL scope, which resolves the CORE and WEB roots.
        return ReadAction.compute(() -> {
            // the global module is resolved through the CORE and WEB scopes
            if (cubaModuleManager.isGlobalModule(module)) {
                return getProperty(CubaModule.GLOBAL, key, items);
            } else {
                return getPropertyCached(module, key, items);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public String getPropertyCached(@NotNull Module module, @NotNull String key, boolean items) {
        // The cache key is built from the property key and the items flag together. For example,
        // "cuba.x" with items true becomes "Property[cuba.x, components: true]", so the same key
        // with a different flag is cached separately.
        Key<CachedValue<String>> cacheKey = (Key<CachedValue<String>>) CacheKeyStore.getKeys(module.getProject(), this)
                .get(String.format("Property[%s, components: %s]", key, items));
        // The value is stored on the module itself. The final false turns off value tracking, so
        // only the dependencies listed in each Result decide when the value expires.
        return cachedValuesManager.getCachedValue(module, cacheKey, () -> {
            log.debug("Find property '" + cacheKey + "' in module: " + module.getName());
            // Only the first context in scope of the module is used, because the loop returns on
            // it and later matching contexts are never consulted.
            for (ApplicationContext applicationContext : appContextService.getAllContexts()) {
                log.debug("Search in appContext: - " + applicationContext.getMainFile().getVirtualFile().getPath());
                if (!appContextService.isContextInScope(module, applicationContext)) {
                    log.debug("Module not accept for ApplicationContext");
                    continue;
                }

                Pair<String, List<PsiFile>> pair = appContextService.resolveAppPropertyWithDependencies(applicationContext, key, items);
                // With no file dependencies, EVER_CHANGED makes the value recompute on every
                // access. Otherwise it stays valid until one of those files changes.
                Collection<?> dependencies = pair.second.isEmpty()
                        ? Collections.singleton(ModificationTracker.EVER_CHANGED)
                        : pair.second;
                return CachedValueProvider.Result.create(pair.first, dependencies);
            }

            // When no context is in scope, null is cached against EVER_CHANGED, so every later
            // call searches the contexts again.
            return CachedValueProvider.Result.create(null, Collections.<Object>singleton(ModificationTracker.EVER_CHANGED));
        }, false);
    }

    /**
     * @param module - модуль для поиска property в рамках модуля
     * @param key    - ключ поиска свойства в appPropertiesFiles
     * @return List of filePath in property
     */
    @NotNull
    public List<String> getProperties(@Nullable Module module, @NotNull String key) {
        // Always resolves with items set to true.
        String str = getProperty(module, key, true);
        if (StringUtils.isBlank(str)) {
            return Collections.emptyList();
        }
        return Arrays.asList(NamingUtil.splitListOfFiles(str));
    }

    public Collection<String> getProperties(VirtualFile file, String key) {
        String str = getProperty(file, key);
        if (StringUtils.isBlank(str))
            return Collections.emptyList();

        return Arrays.asList(NamingUtil.splitListOfFiles(str));
    }

    @Nullable
    public String getProperty(VirtualFile file, String key) {
        // Not cached and not wrapped in a read action. The first context whose scope contains the
        // file decides the result, and the two-argument resolveAppProperty does the resolving.
        for (ApplicationContext applicationContext : appContextService.getAllContexts()) {
            if (!appContextService.isContextInScope(file, applicationContext))
                continue;
            return appContextService.resolveAppProperty(applicationContext, key);
        }
        return null;
    }

    public List<String> getFileNames(CubaModule scope) {
        // GLOBAL returns CORE's file names if there are any, else WEB's.
        if (scope == CubaModule.GLOBAL) {
            List<String> list = getFileNames(CubaModule.CORE);
            return !list.isEmpty() ? list : getFileNames(CubaModule.WEB);
        }

        Module intellijModule = cubaModuleManager.getModuleRoot(scope);
        return intellijModule == null ? Collections.emptyList() : getFileNames(intellijModule);
    }

    public List<String> getFileNames(Module module) {
        List<String> fileNames = new ArrayList<>();
        // Every context in scope of the module adds its main file path, so several paths can be
        // returned, unlike the single-context property lookup.
        for (ApplicationContext applicationContext : appContextService.getAllContexts()) {
            if (!appContextService.isContextInScope(module, applicationContext))
                continue;

            fileNames.add(applicationContext.getMainFile().getVirtualFile().getPath());
        }
        return fileNames;
    }

    public void setPropertyForce(@Nullable Module module, String key, String value) {
        // A null module is a no-op. A null value means deleting the key rather than setting it.
        if (module == null)
            return;

        // Every context in scope of the module is written, not just the first one.
        for (ApplicationContext applicationContext : appContextService.getAllContexts()) {
            if (!appContextService.isContextInScope(module, applicationContext))
                continue;

            PropertiesFile propertiesFile = getWritableFile(applicationContext, key, value);
            // Contexts with no writable property file are skipped; getWritableFile has already
            // logged a warning for each read-only file it passed.
            if (propertiesFile == null)
                continue;

            Document document = psiDocumentManager.getDocument(propertiesFile.getContainingFile());
            // Commits pending editor changes first, so the PSI edits below work on text that
            // matches the document.
            if (document != null && !psiDocumentManager.isCommitted(document)) {
                psiDocumentManager.commitDocument(document);
            }

            if (value != null) {
                IProperty existingProperty = propertiesFile.findPropertyByKey(key);
                // Sets the first property found for the key, or appends a new property when there
                // is none.
                if (existingProperty == null) {
                    propertiesFile.addProperty(key, value);
                } else {
                    existingProperty.setValue(value);
                }
            } else {
                // Deleting removes every property with this key in the file, including duplicates.
                List<? extends IProperty> properties = propertiesFile.findPropertiesByKey(key);
                for (IProperty property : properties) {
                    property.getPsiElement().delete();
                }
            }
        }
    }

    @Nullable
    private PropertiesFile getWritableFile(ApplicationContext context, String key, String value) {
        // Files are checked in chain order, and the first writable one wins. Each read-only file
        // before it logs a warning that names its path, or its name when it has no virtual file.
        // If the whole chain is read-only, the result is null.
        List<PropertiesFile> files = appContextService.loadAppPropertyFiles(context).getFiles();
        for (int i = 0; i < files.size(); i ++) {
            PropertiesFile propertiesFile = files.get(i);
            if (propertiesFile.getContainingFile().isWritable()) {
                return propertiesFile;
            }

            VirtualFile vf = propertiesFile.getVirtualFile();
            String path = vf != null ? vf.getPath() : propertiesFile.getName();
            log.warn(String.format("Trying to set property value to the read-only file: %s. Property key: %s, property value: %s\n" +
                    "Please check web.xml appPropertiesConfig parameter value. It shouldn't contain reference to the app.properties files from application components " +
                    "(e.g. cuba-app.properties)", path, key, value));
        }
        return null;
    }

    public List<IProperty> getPsiProperties(@Nullable Module module, String key) {
        List<IProperty> properties = new ArrayList<>();
        for (ApplicationContext applicationContext : appContextService.getAllContexts()) {
            if (!appContextService.isContextInScope(module, applicationContext))
                continue;

            AppPropertyFileChain appPropertyFileChain = appContextService.loadAppPropertyFiles(applicationContext);
            // A context whose chain has no files adds nothing.
            if (appPropertyFileChain.getFiles().isEmpty()) {
                continue;
            }
            // Gathers every property with the key from all files of each context in scope, in
            // chain order and with duplicates, so one key may give several entries.
            List<IProperty> propertyList = StreamEx.of(appPropertyFileChain.getFiles())
                    .flatMap(f -> f.findPropertiesByKey(key).stream())
                    .toList();
            properties.addAll(propertyList);
        }
        return properties;
    }

    public void setPropertyForce(CubaModule scope, String key, String value) {
        // For GLOBAL, the CORE, WEB, DESKTOP and PORTAL roots are written in turn. Execution then
        // also reaches the final call with GLOBAL's own root.
        if (scope.equals(CubaModule.GLOBAL)) {
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.CORE), key, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.WEB), key, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.DESKTOP), key, value);
            setPropertyForce(cubaModuleManager.getModuleRoot(CubaModule.PORTAL), key, value);
        }

        // For other scopes only the scope's root module is written. A missing root becomes null,
        // which makes the call a no-op.
        setPropertyForce(cubaModuleManager.getModuleRoot(scope), key, value);
    }
}
