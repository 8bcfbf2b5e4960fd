/*
 * Finds directories, files, XML config files, message keys, theme folders and classes in an
 * IntelliJ project through the file name index, the virtual file system and Java PSI lookups, and
 * creates nested folders and files under a source root. A path given as a string is first parsed
 * by parsePath. An absolute path is then resolved directly, while a relative path is matched by
 * its last name and then by path suffix. The hit is stored as a smart pointer in a CachedValue
 * held on this helper, keyed by path and scope display name, and dropped when the directory
 * tracker or StudioProject reports a change. The shared scopes come from getScope: project content
 * outside every module exclude root, optionally joined with library content. Index and PSI reads
 * are wrapped in ReadAction, so callers need not hold a read lock for the lookups.
 */
package com.telsaria.studio.backend.util;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.intellij.lang.properties.PropertiesFileType;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.module.impl.scopes.ModuleWithDependenciesScope;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.SmartHashSet;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends UserDataHolderBase so the helper itself can be the data holder passed to
 * CachedValuesManager.getCachedValue. Each project gets one instance, obtained as a project
 * service through getInstance.
 */
public class SearchHelper extends UserDataHolderBase {

    public static final Logger log = Logger.getInstance(SearchHelper.class);

    private final JavaPsiFacade javaPsiFacade;
    private final ProjectRootManager projectRootManager;
    private final ProjectFileIndex projectFileIndex;
    private final Project project;
    private final CachedValuesManager cachedValuesManager;
    private final SmartPointerManager smartPointerManager;
    private final PsiManager psiManager;
    private final CubaModuleManager cubaModuleManager;
    /**
     * Key.create returns a new, distinct key on every call, so this map hands back the same Key
     * for the same name. That lets repeated findDirectory calls reach the same cached slot. It is
     * a ConcurrentHashMap so computeIfAbsent stays consistent across threads. Only findDirectory
     * uses it; findFile gets its keys from CacheKeyStore.
     */
    private Map<String, Key<CachedValue<SmartPsiElementPointer<? extends PsiFileSystemItem>>>> cacheKeysMap;

    /**
     * Resolves the project-level managers once, so the lookups below do not fetch them on each
     * call.
     */
    public SearchHelper(Project project) {
        this.project = project;
        this.projectRootManager = ProjectRootManager.getInstance(project);
        this.javaPsiFacade = JavaPsiFacade.getInstance(project);
        this.projectFileIndex = ProjectFileIndex.getInstance(project);
        this.cachedValuesManager = CachedValuesManager.getManager(project);
        this.smartPointerManager = SmartPointerManager.getInstance(project);
        this.psiManager = PsiManager.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.cacheKeysMap = new ConcurrentHashMap<>();
    }

    public static SearchHelper getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, SearchHelper.class);
    }

    /**
     * A blank or unparsable string yields null. Because parsePath strips one leading slash or
     * backslash, "/web/themes" is searched as the relative path "web/themes" through the name
     * index, not as an absolute path.
     */
    @Nullable
    public PsiDirectory findDirectory(@NotNull String path, @NotNull GlobalSearchScope searchScope) {
        Path tmpPath = parsePath(path);
        if (tmpPath == null) {
            return null;
        }

        return findDirectory(tmpPath, searchScope);
    }

    @Nullable
    public PsiDirectory findDirectory(@NotNull Path path, @NotNull GlobalSearchScope searchScope) {
        // The cache slot is named from the path, the scope's display name and a fixed suffix. For
        // example, "web/themes" in a scope shown as "Project Files" becomes "web/themes:Project
        // Files:CACHED_KEY".
        String cacheKeyName = new StringJoiner(":")
                .add(path.toString())
                .add(searchScope.getDisplayName())
                .add("CACHED_KEY")
                .toString();

        Key<CachedValue<SmartPsiElementPointer<? extends PsiFileSystemItem>>> cacheKey =
                cacheKeysMap.computeIfAbsent(cacheKeyName, k -> Key.create(k));

        GlobalSearchScopeWrapper scopeWrapper = new GlobalSearchScopeWrapper(searchScope);

        // The provider runs only when the slot is empty or a dependency has changed. It caches a
        // smart pointer rather than the PsiDirectory, so the hit survives PSI reparsing. A null
        // result is cached the same way, so a missing directory is not searched again until the
        // directory tracker or StudioProject changes.
        SmartPsiElementPointer<? extends PsiFileSystemItem> pointer = cachedValuesManager.getCachedValue(
                this, cacheKey, () -> ReadAction.compute(() -> {
                    PsiDirectory directory = path.isAbsolute()
                            ? findDirectoryByAbsolutePath(path, scopeWrapper.getScope())
                            : findDirectoryFromRelativePath(path, scopeWrapper.getScope());

                    SmartPsiElementPointer<PsiDirectory> result = directory == null
                            ? null
                            : smartPointerManager.createSmartPsiElementPointer(directory);

                    return CachedValueProvider.Result.create(result,
                            DirectoryModificationTrackerManager.getDirectoryTracker(project, path),
                            StudioProject.getInstance(this.project)
                    );
                }), false);

        // A null pointer means the cached lookup found nothing.
        if (pointer == null) { //pointer == null if directory is null
            return null;
        }

        // The pointer can outlive its element, for example when the directory was deleted but the
        // dependencies have not changed yet. In that case the caller gets null.
        PsiDirectory directory = (PsiDirectory) ReadAction.compute(pointer::getElement);
        if (directory == null) {
            log.debug("Pointer found, but element is null! Directory: " + path.toString());
        }

        return directory;
    }

    /**
     * VfsUtil.findFile is called with refresh enabled, so a directory created on disk but not yet
     * known to the VFS can still be found. A directory outside the scope is rejected even if it
     * exists.
     */
    @Nullable
    private PsiDirectory findDirectoryByAbsolutePath(@NotNull Path path, @NotNull GlobalSearchScope scope) {
        log.debug("Find dir: " + path.toString());

        VirtualFile vf = VfsUtil.findFile(path, true);
        if (vf == null) {
            log.debug("VirtualFile is null");
            return null;
        }
        if (!scope.accept(vf)) {
            log.debug("Scope non accept");
            return null;
        }
        PsiDirectory result = psiManager.findDirectory(vf);
        if (result == null) {
            log.debug("PsiDirectory is null");
            return null;
        }

        return result;
    }

    /**
     * Candidates share the last name of the path and must end with every element of it. For
     * example, "web/themes" matches ".../modules/web/themes" but not ".../other/themes". When
     * several match, the one whose module sorts first under MODULES_BY_DEPENDENCY_COMPARATOR wins,
     * and directories without a module come last.
     */
    @Nullable
    private PsiDirectory findDirectoryFromRelativePath(@NotNull Path path, @NotNull GlobalSearchScope scope) {
        return StreamEx.of(findDirectoriesByName(path.getFileName().toString(), scope))
                .filter(item -> Paths.get(item.getVirtualFile().getPath()).endsWith(path))
                .min(Comparator.comparing(ModuleUtilCore::findModuleForPsiElement,
                        Comparator.nullsLast(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR))
                )
                .orElse(null);
    }

    @NotNull
    public List<PsiDirectory> findDirectoriesByName(@NotNull final String dirName, @NotNull final GlobalSearchScope searchScope) {
        List<PsiDirectory> directories = new ArrayList<>();
        PsiFileSystemItem[] files = ReadAction.compute(() -> FilenameIndex.getFilesByName(project, dirName, searchScope, true));
        for (PsiFileSystemItem file : files) {
            if (file instanceof PsiDirectory) {
                directories.add((PsiDirectory) file);
            }
        }

        return directories;
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public <T extends PsiFile> T findFile(@Nullable String path, @NotNull Class<T> fileType, @NotNull GlobalSearchScope searchScope) {
        Path tmpPath = parsePath(path);
        if (tmpPath == null) {
            return null;
        }

        return findFile(tmpPath, fileType, searchScope);
    }

    @Nullable
    public <T extends PsiFile> T findFile(@NotNull Path path, @NotNull Class<T> fileType, @NotNull GlobalSearchScope searchScope) {
        // The file type's simple name is part of the slot name, so the same path asked for as
        // XmlFile and as PsiFile is cached in separate slots.
        String cacheKeyName = new StringJoiner(":")
                .add(path.toString())
                .add(fileType.getSimpleName())
                .add(searchScope.getDisplayName())
                .add("CACHED_KEY")
                .toString();

        // Keys for file lookups come from CacheKeyStore for this project and helper, not from
        // cacheKeysMap.
        Map<String, Key<CachedValue<SmartPsiElementPointer<? extends PsiFileSystemItem>>>> cacheKeys = CacheKeyStore.getKeys(project, this);
        Key<CachedValue<SmartPsiElementPointer<? extends PsiFileSystemItem>>> cacheKey = cacheKeys.get(cacheKeyName);

        GlobalSearchScopeWrapper scopeWrapper = new GlobalSearchScopeWrapper(searchScope);

        SmartPsiElementPointer<? extends PsiFileSystemItem> pointer = cachedValuesManager.getCachedValue(
                this, cacheKey, () -> ReadAction.compute(() -> {
                    T foundFile = path.isAbsolute()
                            ? findFileFromAbsolutePath(path, fileType, scopeWrapper.getScope())
                            : findFileFromRelativePath(path, fileType, scopeWrapper.getScope());

                    SmartPsiElementPointer<T> filePointer = foundFile == null
                            ? null
                            : smartPointerManager.createSmartPsiElementPointer(foundFile);

                    return CachedValueProvider.Result.create(filePointer,
                            DirectoryModificationTrackerManager.getDirectoryTracker(project, path),
                            StudioProject.getInstance(project)
                    );
                }), false);

        if (pointer == null) {
            return null;
        }

        PsiFile file = (PsiFile) ReadAction.compute(pointer::getElement);
        if (file == null) {
            log.debug("Pointer found, but element is null! File: " + path.toString());
        }
        // The cached pointer only ever wraps a result of findFileFromAbsolutePath or
        // findFileFromRelativePath, and both return instances of fileType only.
        return (T) file;
    }

    @Nullable
    private <T extends PsiFile> T findFileFromAbsolutePath(@NotNull Path path, @NotNull Class<T> fileType, @NotNull GlobalSearchScope scope) {
        log.debug("Find file: " + path.toString());

        VirtualFile vf = VfsUtil.findFile(path, true);
        if (vf == null) {
            log.debug("VirtualFile is null");
            return null;
        }
        if (!scope.accept(vf) && !scope.accept(vf.getCanonicalFile())) {
            log.debug("Scope non accept");
            return null;
        }
        PsiFile file = psiManager.findFile(vf);
        if (file == null) {
            log.debug("PsiFile is null");
            return null;
        }
        if (!fileType.isInstance(file)) {
            log.debug("PsiFile is not cast to '" + fileType + "' type");
            return null;
        }

        return (T) file;
    }

    @Nullable
    private <T extends PsiFile> T findFileFromRelativePath(@NotNull Path path, @NotNull Class<T> fileType, @NotNull GlobalSearchScope scope) {
        return StreamEx.of(findFilesByName(path.getFileName().toString(), fileType, scope))
                .filter(item -> Paths.get(item.getVirtualFile().getPath()).endsWith(path))
                .min(Comparator.comparing(ModuleUtilCore::findModuleForFile,
                        Comparator.nullsLast(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR))
                )
                .orElse(null);
    }

    /**
     * Collects the module's production .properties files whose names end in "-app.properties",
     * except the module's own "<moduleName>-app.properties". For module "core",
     * "core-app.properties" is skipped and "dev-app.properties" is kept. Files without a PSI file
     * are dropped.
     */
    public List<PsiFile> findProfileAppPropertiesFiles(@NotNull CubaModule cubaModule, @NotNull Module module) {
        // Test sources of the module are excluded.
        Collection<VirtualFile> files = FileTypeIndex.getFiles(PropertiesFileType.INSTANCE, module.getModuleScope().intersectWith(GlobalSearchScopesCore.projectProductionScope(project)));

        String appPropertyName = cubaModule.getModuleName() + "-app.properties";
        return StreamEx.of(files)
                .filter(file -> !file.getName().equals(appPropertyName) && file.getName().endsWith("-app.properties"))
                .map(psiManager::findFile)
                .nonNull()
                .toList();
    }

    @NotNull
    public List<XmlFile> findXmlConfigFiles(@Nullable Module module, @NotNull String configName, boolean libraries) {
        if (module == null) {
            return Collections.emptyList();
        }

        List<XmlFile> result;

        final AppPropertiesFacade appPropertiesService = AppPropertiesFacade.getInstance(project);

        Collection<String> configValues = appPropertiesService.getProperties(module, configName);
        if (configValues.isEmpty()) {
            configValues = findConfigInAppComponentDescriptor(configName, module);
        }

        if (configValues.isEmpty()) {
            return Collections.emptyList();
        }

        // With libraries false, library jars are left out of the roots searched.
        GlobalSearchScope scope = libraries
                ? module.getModuleWithDependenciesAndLibrariesScope(false)
                : module.getModuleWithDependenciesScope();
        result = new ArrayList<>();
        // Roots are read only from a ModuleWithDependenciesScope; any other scope type leaves the
        // result empty.
        if (scope instanceof ModuleWithDependenciesScope) {
            for (VirtualFile file : ((ModuleWithDependenciesScope) scope).getRoots()) {
                List<XmlFile> xmlConfigs = findXmlConfigFiles(file, configValues);
                result.addAll(xmlConfigs);
            }
        }

        return result;
    }

    /**
     * Roots in the project test scope are skipped entirely. Within one root a file is added once,
     * even when it is listed twice in the config values.
     */
    private List<XmlFile> findXmlConfigFiles(VirtualFile root, Collection<String> configValues) {
        if (GlobalSearchScopesCore.projectTestScope(project).accept(root)) {
            return Collections.emptyList();
        }

        List<XmlFile> result = new ArrayList<>();
        for (String configName : configValues) {
            if (StringUtil.isEmpty(configName)) {
                continue;
            }
            // Backslashes become slashes and empty segments are dropped, so
            // "\com\\acme/screens.xml" is looked up as com, acme, screens.xml under the root.
            VirtualFile configFile = VfsUtil.findRelativeFile(
                    root, StringUtil.split(configName.replace('\\', '/'), "/", true, true).toArray(ArrayUtil.EMPTY_STRING_ARRAY)
            );
            if (configFile == null) {
                continue;
            }
            PsiFile psiFile = psiManager.findFile(configFile);
            if (psiFile instanceof XmlFile && !result.contains(psiFile)) {
                result.add((XmlFile) psiFile);
            }
        }

        return result;
    }

    /**
     * Only modules that CubaModule.fromModule recognises are asked. A missing property gives an
     * empty list, and one leading "+" is removed before the value is split into file paths.
     */
    private Collection<String> findConfigInAppComponentDescriptor(@NotNull String configName, @NotNull Module module) {
        final AppComponentDescriptorLoader descriptorLoader = AppComponentDescriptorLoader.getInstance(project);
        final CubaModule cubaModule = CubaModule.fromModule(module);

        if (cubaModule != null) {
            String paramValue = descriptorLoader.getPropertyFromDescriptor(configName, cubaModule.getModuleName());
            if (paramValue == null) {
                return Collections.emptyList();
            }
            if (paramValue.startsWith("+")) {
                paramValue = paramValue.substring(1);
            }
            return Arrays.asList(NamingUtil.splitListOfFiles(paramValue));
        }

        return Collections.emptyList();
    }

    @NotNull
    public List<XmlFile> findXmlConfigFiles(@NotNull BaseProject baseProject, @NotNull BaseProject.PropertyScope propScope, @Nullable String propName) {
        String property = baseProject.getProperty(propScope, propName);
        if (property == null) {
            return Collections.emptyList();
        }

        String[] fileNames = NamingUtil.splitListOfFiles(property);

        BaseModule module = null;
        switch (propScope) {
            case CORE:
                module = baseProject.getModule(BaseModule.Core.class);
                break;
            case WEB:
                module = baseProject.getModule(BaseModule.Web.class);
                break;
            case PORTAL:
                module = baseProject.getModule(BaseModule.Portal.class);
                break;
            case DESKTOP:
                module = baseProject.getModule(BaseModule.Desktop.class);
                break;
            default:
                break;
        }

        if (module == null) {
            return Collections.emptyList();
        }

        GlobalSearchScope searchScope = module.getSearchScope();

        return Arrays.stream(fileNames)
                .map(fileName -> findFile(fileName, XmlFile.class, searchScope))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public <T extends PsiFile> T findFile(@Nullable String path, @NotNull Class<T> fileType, boolean libraries) {
        Path tmpPath = parsePath(path);
        if (tmpPath == null) {
            return null;
        }

        return findFile(tmpPath, fileType, libraries);
    }

    /**
     * The libraries flag picks between project-only and project-plus-libraries through getScope.
     */
    @Nullable
    public <T extends PsiFile> T findFile(@NotNull Path path, @NotNull Class<T> fileType, boolean libraries) {
        return findFile(path, fileType, getScope(libraries));
    }

    @NotNull
    public <T extends PsiFile> Set<T> findFilesByName(@NotNull String fileName, @NotNull Class<T> fileType, @NotNull GlobalSearchScope searchScope) {
        Set<T> set = new SmartHashSet<>();
        PsiFile[] files = ReadAction.compute(() -> FilenameIndex.getFilesByName(project, fileName, searchScope));
        for (PsiFile file : files) {
            if (fileType.isAssignableFrom(file.getClass())) {
                set.add((T) file);
            }
        }

        return set;
    }

    @NotNull
    public <T extends PsiFile> Set<T> findFilesByName(@NotNull String fileName, @NotNull Class<T> fileType, boolean libraries) {
        return findFilesByName(fileName, fileType, getScope(libraries));
    }

    /**
     * Whether a theme of this name is present: a folder of that name right under a "themes"
     * folder, in the project or in its libraries.
     */
    public boolean existsAnyThemeByName(@Nullable String themeName) {
        // A blank name returns false without touching the index. The name is trimmed, so " halo "
        // looks for a "halo" folder whose parent is named "themes".
        if (themeName == null || themeName.trim().isEmpty()) {
            return false;
        }
        return ReadAction.compute(() -> StreamEx.of(findDirectoriesByName(themeName.trim(), getScope(true)))
                .map(PsiDirectory::getParentDirectory)
                .nonNull()
                .anyMatch(parent -> "themes".equals(parent.getName())));
    }

    /**
     * Whether any message pack (messages*.properties) of the project or its libraries defines
     * this key.
     */
    public boolean existsAnyMessageByKey(@Nullable String key) {
        if (key == null || key.isEmpty()) {
            return false;
        }
        // The whole stream runs in one read action because reading names and properties touches
        // PSI. It stops at the first messages file that defines the key. Files that are not
        // PropertiesFile instances are skipped.
        return ReadAction.compute(() -> StreamEx.of(findFilesByExt("properties", true))
                .filter(file -> file.getName().startsWith("messages"))
                .select(PropertiesFile.class)
                .anyMatch(file -> file.findPropertyByKey(key) != null));
    }

    @NotNull
    public List<PsiFile> findFilesByExt(@NotNull String ext, boolean libraries) {
        return findFilesByExt(ext, PsiFile.class, libraries);
    }

    @NotNull
    public <T extends PsiFile> List<T> findFilesByExt(@NotNull String ext, @NotNull Class<T> fileType, boolean libraries) {
        PsiManager psiManager = PsiManager.getInstance(project);
        List<T> files = StreamEx.of(FilenameIndex.getAllFilesByExt(project, ext, getScope(libraries)))
                .map(psiManager::findFile)
                .select(fileType)
                .toList();

        return files;
    }

    // ----------------------------------------------------
    // Methods for creation folders and files by path

    private boolean isRoot(PsiDirectory packageDir, Set<String> rootUrls) {
        return rootUrls.contains(packageDir.getVirtualFile().getUrl());
    }

    /**
     * For a directory in project content, the roots are its module's source and content roots; for
     * library content, they are the first containing library's class and source roots. If neither
     * is found the set is empty, so walks that use it run up to the top of the file system.
     */
    private Set<String> getRootUrls(PsiDirectory dir) {
        ImmutableSet.Builder<String> builder = ImmutableSet.builder();

        ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
        if (dir.getManager().isInProject(dir)) {
            Module module = fileIndex.getModuleForFile(dir.getVirtualFile());
            if (module != null) {
                ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
                builder.add(moduleRootManager.getSourceRootUrls());
                builder.add(moduleRootManager.getContentRootUrls());
            }
        } else {
            Library library = findLibraryContainingFile(dir.getVirtualFile());
            if (library != null) {
                builder.add(library.getUrls(OrderRootType.CLASSES));
                builder.add(library.getUrls(OrderRootType.SOURCES));
            }
        }

        return builder.build();
    }

    @Nullable
    public Library findLibraryContainingFile(@NotNull VirtualFile virtualFile) {
        List<OrderEntry> orderEntries = projectFileIndex.getOrderEntriesForFile(virtualFile);
        for (OrderEntry orderEntry : orderEntries) {
            if (orderEntry instanceof LibraryOrderEntry) {
                return ((LibraryOrderEntry) orderEntry).getLibrary();
            }
        }

        return null;
    }

    @Nullable
    public PsiDirectory getSourceRoot(@NotNull PsiDirectory invokeDir) {
        PsiDirectory dir = invokeDir;
        Set<String> roots = getRootUrls(invokeDir);
        while (dir != null && !isRoot(dir, roots)) {
            dir = dir.getParentDirectory();
        }

        return dir;
    }

    @Nullable
    public PsiFile createFileFromPath(@NotNull PsiDirectory sourceRoot, @NotNull String path, @Nullable FileCreator fileCreator) {
        FileCreator creator = fileCreator != null ? fileCreator : new DefaultFileCreator();

        List<String> parts = splitPath(path);

        if (parts.isEmpty()) {
            return null;
        }

        // For "com/acme/web/screen.xml", the folders com, acme and web are found or created under
        // sourceRoot in that order, and "screen.xml" is the file to find or create.
        String fileName = parts.get(parts.size() - 1);

        PsiDirectory curDir = sourceRoot;
        for (int i = 0; i < parts.size() - 1; i++) {
            String part = parts.get(i);
            PsiDirectory directory = curDir.findSubdirectory(part);
            if (directory == null) {
                directory = curDir.createSubdirectory(part);
            }
            curDir = directory;
        }

        // An existing file with that name is returned as is and the creator is not called.
        PsiFile file = curDir.findFile(fileName);
        if (file != null) {
            return file;
        } else {
            return creator.createFile(curDir, fileName);
        }
    }

    @Contract(pure = true)
    @NotNull
    public List<String> splitPath(@NotNull String path) {
        // A path that starts with a separator yields an empty first element, which is removed so
        // "/a/b" gives a and b. The list returned by Arrays.asList is fixed-size.
        String[] split = StudioRegex.PATH_SEPARATORS.split(path);
        if (split.length > 0 && split[0].isEmpty()) {
            split = ArrayUtil.remove(split, 0);
        }
        return Arrays.asList(split);
    }

    @NotNull
    public <T> List<T> findFiles(@NotNull PsiFile sourceFile, @NotNull String fileName, @NotNull String javaPackage,
                                 @NotNull Class<T> fileType) {
        // Returns an empty list when the package is unknown.
        PsiPackage javaPackageObj = javaPsiFacade.findPackage(javaPackage);

        if (javaPackageObj == null) {
            return Collections.emptyList();
        }

        Module module = null;
        if (sourceFile.getManager().isInProject(sourceFile)) {
            module = ModuleUtilCore.findModuleForPsiElement(sourceFile);
        }

        // For a project file with a module, the scope is that module with dependencies, libraries
        // and tests. Otherwise every project and library file is searched.
        GlobalSearchScope scope = module != null
                ? module.getModuleWithDependenciesAndLibrariesScope(true)
                : GlobalSearchScope.allScope(project);

        // Each package directory is asked for the name. Missing files come back as null, and
        // select drops them along with files that are not fileType.
        List<T> foundFiles = StreamEx.of(javaPackageObj.getDirectories(scope))
                .map(dir -> dir.findFile(fileName))
                .select(fileType)
                .toImmutableList();

        return foundFiles;
    }

    @NotNull
    public String getResourcePath(@NotNull PsiFile file) {
        return getResource(file.getContainingDirectory(), file.getName());
    }

    @NotNull
    public String getResourcePath(@NotNull PsiDirectory directory) {
        return getResource(directory.getParentDirectory(), directory.getName());
    }

    /**
     * Prepends each directory name until a root is reached; the root's own name is not included.
     * For root src, directory src/com/acme and name m.xml, it builds "acme/m.xml", then
     * "com/acme/m.xml", and finally "/com/acme/m.xml".
     */
    private String getResource(@Nullable PsiDirectory dir, String name) {
        if (dir == null) {
            return "";
        }
        Set<String> roots = getRootUrls(dir);
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        while (dir != null && !isRoot(dir, roots)) {
            name = dir.getName();
            sb.insert(0, '/');
            sb.insert(0, name);
            dir = dir.getParentDirectory();
        }
        sb.insert(0, '/');

        return sb.toString();
    }

    @Nullable
    public PsiClass findEntityClass(String entityClassName) {
        PsiClass pc;
        try {
            pc = javaPsiFacade.findClass(entityClassName, GlobalSearchScope.projectScope(project));
            if (pc == null) {
                pc = javaPsiFacade.findClass(entityClassName, ProjectScope.getLibrariesScope(project));
            }
            return pc;
        } catch (IndexNotReadyException e) {
            log.warn("Index not ready exception during entity search", e);
            return null;
        }
    }

    @Nullable
    public PsiClass findSourceClass(String clsFqn, GlobalSearchScope scope, boolean canDecompile) {
        // The qualified name is mapped to a relative source path, so "com.acme.Foo" looks for
        // "com/acme/Foo.java" via the cached findFile. Nested classes do not map to a file and
        // fall through to findClasses.
        PsiJavaFile psiJavaFile = findFile(clsFqn.replace('.', '/') + ".java", PsiJavaFile.class, scope);
        if (psiJavaFile != null && psiJavaFile.getClasses().length != 0) {
            // A Java file can declare several top-level classes, so the qualified name is matched
            // explicitly.
            for (PsiClass cls : psiJavaFile.getClasses()) {
                if (clsFqn.equals(cls.getQualifiedName())) {
                    return cls;
                }
            }
        }

        PsiClass[] classes = javaPsiFacade.findClasses(clsFqn, scope);
        if (classes.length == 0) {
            // not found
            return null;
        }

        // Classes backed by source files are PsiClassImpl, while classes from compiled library
        // files are not. The first source-backed one is returned.
        for (PsiClass cls : classes) {
            if (cls instanceof PsiClassImpl) {
                return cls;
            }
        }

        // With no source-backed class, the first class found is returned only when the last flag
        // is true; otherwise the result is null.
        return canDecompile ? classes[0] : null;
    }

    @Nullable
    @Contract("null -> null")
    private Path parsePath(@Nullable String path) {
        // Null, empty and whitespace-only strings give null.
        if (StringUtil.isEmptyOrSpaces(path)) {
            return null;
        }

        try {
            // Only one leading slash or backslash is removed. "\com\a.xml" becomes the relative
            // path "com\a.xml", while "//a" keeps one slash.
            return !path.startsWith("\\") && !path.startsWith("/")
                    ? Paths.get(path)
                    : Paths.get(path.substring(1));
        } catch (InvalidPathException e) {
            log.debug("Invalid path: '" + path + "'");
            return null;
        }
    }

    @NotNull
    private GlobalSearchScope getScope(boolean libraries) {
        GlobalSearchScope tomcatExcludeScope = getTomcatExcludeScope();
        GlobalSearchScope projectScope = ProjectScope.getProjectScope(project).intersectWith(tomcatExcludeScope);
        GlobalSearchScope scope = libraries
                ? GlobalSearchScope.union(new GlobalSearchScope[]{projectScope, ProjectScope.getLibrariesScope(project)})
                : projectScope;

        return scope;
    }

    @NotNull
    private GlobalSearchScope getTomcatExcludeScope() {
        // The scope is cached on the project and rebuilt when StudioProject or the module manager
        // reports a change. It covers everything outside the exclude roots of each module that
        // cubaModuleManager returns, including their subfolders. With no exclude roots, nothing is
        // excluded.
        GlobalSearchScope searchScope = CachedValuesManager.getManager(project).getCachedValue(
                project, () -> {
                    VirtualFile[] excludedRoots = StreamEx.of(cubaModuleManager.getModules())
                            .flatArray(m -> ModuleRootManager.getInstance(m).getExcludeRoots())
                            .toArray(VirtualFile.class);

                    GlobalSearchScope searchScope1 = GlobalSearchScope.notScope(GlobalSearchScopesCore.directoriesScope(
                            project, true, excludedRoots
                    ));

                    return CachedValueProvider.Result.create(searchScope1,
                            StudioProject.getInstance(project),
                            ModuleManager.getInstance(project)
                    );
                });

        return searchScope;
    }

    /**
     * Used by createFileFromPath when no creator is given. It creates an empty file through PSI
     * only after the caller has checked that no file of that name exists.
     */
    private static class DefaultFileCreator implements FileCreator {
        @Nullable
        @Override
        public PsiFile createFile(@NotNull PsiDirectory dir, @NotNull String fileName) {
            return dir.createFile(fileName);
        }
    }
}
