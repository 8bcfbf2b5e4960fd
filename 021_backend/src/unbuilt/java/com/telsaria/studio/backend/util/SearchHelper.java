/*
 * Finds directories, files, XML configuration files and classes in an IDE project by path, name,
 * extension or package, within a chosen search scope. String paths go through parsePath and then
 * findDirectory or findFile. These cache a smart pointer per path, scope display name and (for
 * files) type name, and resolve absolute paths through the virtual file system and relative ones
 * through the filename index. Cached entries expire when the per-path directory tracker or the
 * studio project changes. Other helpers walk parent directories up to a module or library root to
 * find source roots and resource paths, and create missing folders and files along a path.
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
import java.util.HashMap;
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
 * Extends UserDataHolderBase so the helper itself holds the cached values that findDirectory and
 * findFile store under their per-query keys.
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

    /**
     * Maps the query string built in findDirectory to its cache Key. Each Key.create call yields a
     * distinct key, so computeIfAbsent on a concurrent map is what gives one stable key per string
     * across threads; otherwise every call would miss the cache.
     */
    private Map<String, Key<CachedValue<SmartPsiElementPointer<? extends PsiFileSystemItem>>>> cacheKeysMap;

    public SearchHelper(Project project) {
        this.project = project;
        projectRootManager = ProjectRootManager.getInstance(project);
        javaPsiFacade = JavaPsiFacade.getInstance(project);
        projectFileIndex = ProjectFileIndex.getInstance(project);
        cachedValuesManager = CachedValuesManager.getManager(project);
        smartPointerManager = SmartPointerManager.getInstance(project);
        psiManager = PsiManager.getInstance(project);

        cacheKeysMap = new ConcurrentHashMap<>();
    }

    public static SearchHelper getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, SearchHelper.class);
    }

    @Nullable
    public PsiDirectory findDirectory(@NotNull String pathString,
                                      @NotNull GlobalSearchScope scope) {
        // parsePath returns null for blank or malformed input, which ends the lookup with null.
        Path path = parsePath(pathString);
        if (path == null)
            return null;
        return findDirectory(path, scope);
    }

    @Nullable
    public PsiDirectory findDirectory(@NotNull Path path,
                                      @NotNull GlobalSearchScope scope) {
        // Builds the cache key from the path, the scope display name and a fixed suffix, e.g. path
        // "a/b" in a scope named "Project Files" gives "a/b:Project Files:CACHED_KEY". Two scopes
        // with the same display name therefore share one cached result.
        String stringCacheKey = new StringJoiner(":")
                .add(path.toString())
                .add(scope.getDisplayName())
                .add("CACHED_KEY")
                .toString();
        Key<CachedValue<SmartPsiElementPointer<? extends PsiFileSystemItem>>> key =
                cacheKeysMap.computeIfAbsent(stringCacheKey, k -> Key.create(k));

        GlobalSearchScopeWrapper scopeWrapper = new GlobalSearchScopeWrapper(scope);

        // The provider runs only when no valid value is stored under the key on this helper. The
        // final false leaves value tracking off, so only the listed dependencies expire the entry.
        SmartPsiElementPointer psiDirectoryPointer = cachedValuesManager.getCachedValue(this,
                key,
                () -> ReadAction.compute(() -> {
                        PsiDirectory foundDirectory = path.isAbsolute()
                                ? findDirectoryByAbsolutePath(path, scopeWrapper.getScope())
                                : findDirectoryFromRelativePath(path, scopeWrapper.getScope());
                        // A directory that is not found is stored as null, so the miss stays
                        // cached until the path's directory tracker or the studio project reports
                        // a change.
                        return CachedValueProvider.Result.create(
                                foundDirectory == null ? null : smartPointerManager
                                        .createSmartPsiElementPointer(foundDirectory),
                                DirectoryModificationTrackerManager.getDirectoryTracker(project,
                                                                                        path),
                                StudioProject.getInstance(project));
                    }
                 ),
                 false);

        if (psiDirectoryPointer == null) {
            return null;
        }
        // The pointer is resolved inside a read action. It may yield null if the directory was
        // deleted or invalidated after caching, which the debug line below records.
        PsiDirectory psiDirectory = (PsiDirectory) ReadAction.compute(psiDirectoryPointer::getElement);

        if (psiDirectory == null) {
            log.debug("Pointer found, but element is null! Directory: " + path.toString());
        }
        return psiDirectory;
    }

    @Nullable
    private PsiDirectory findDirectoryByAbsolutePath(@NotNull Path path, @NotNull GlobalSearchScope scope) {
        log.debug("Find dir: " + path.toString());
        // The true argument lets VfsUtil refresh the virtual file system if the path is not yet
        // known to it.
        VirtualFile virtualFile = VfsUtil.findFile(path, true);
        if (virtualFile == null) {
            log.debug("VirtualFile is null");
            return null;
        } else if (!scope.accept(virtualFile)) {
            log.debug("Scope non accept");
            return null;
        }
        // The directory must also be inside the scope, checked above. A file system entry that is
        // not a directory gives null here.
        PsiDirectory psiDirectory = psiManager.findDirectory(virtualFile);
        if (psiDirectory == null) {
            log.debug("PsiDirectory is null");
            return null;
        }
        return psiDirectory;
    }

    @Nullable
    private PsiDirectory findDirectoryFromRelativePath(@NotNull Path path, @NotNull GlobalSearchScope scope) {
        // Candidates come from the filename index by the last path component only. Path.endsWith
        // then compares whole components, so "b/c" matches ".../a/b/c" but not ".../ab/c".
        List<PsiDirectory> foundDirectories = findDirectoriesByName(path.getFileName().toString(), scope);

        // Among the matches, the one whose module comes first under the dependency comparator
        // wins. Directories with no module sort last because of nullsLast.
        return StreamEx.of(foundDirectories)
                .filter(d -> Paths.get(d.getVirtualFile().getPath()).endsWith(path))
                .min(Comparator.comparing(ModuleUtilCore::findModuleForPsiElement,
                        Comparator.nullsLast(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR)))
                .orElse(null);
    }

    @NotNull
    public List<PsiDirectory> findDirectoriesByName(@NotNull String dirName,
                                                    @NotNull GlobalSearchScope scope) {
        List<PsiDirectory> dirList = new ArrayList<>();
        // The final true asks the index to include directories. Plain files that share the name
        // are dropped by the instanceof check below.
        PsiFileSystemItem[] files = ReadAction.compute(() -> FilenameIndex.getFilesByName(project, dirName, scope, true));
        for (PsiFileSystemItem file : files)
            if(file instanceof PsiDirectory)
                dirList.add((PsiDirectory) file);

        return dirList;
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public <T extends PsiFile> T findFile(@Nullable String pathString,
                                    @NotNull Class<T> fileType,
                                    @NotNull GlobalSearchScope scope) {
        Path path = parsePath(pathString);
        if (path == null)
            return null;
        // Delegates to the Path overload, so string lookups share its cache and scope handling.
        return findFile(path, fileType, scope);
    }

    @Nullable
    public <T extends PsiFile> T findFile(@NotNull Path path,
                                    @NotNull Class<T> fileType,
                                    @NotNull GlobalSearchScope scope) {
        // Adds the requested type's simple name to the key, e.g. "conf/app.xml:XmlFile:Project
        // Files:CACHED_KEY", so lookups of one path for different types are cached apart.
        String stringCacheKey = new StringJoiner(":")
                .add(path.toString())
                .add(fileType.getSimpleName())
                .add(scope.getDisplayName())
                .add("CACHED_KEY")
                .toString();

        // The key comes from CacheKeyStore for this project and helper, not from cacheKeysMap as
        // in findDirectory.
        Key<CachedValue<SmartPsiElementPointer<? extends PsiFileSystemItem>>> key = CacheKeyStore.getKeys(project, this)
                .get(stringCacheKey);

        GlobalSearchScopeWrapper scopeWrapper = new GlobalSearchScopeWrapper(scope);

        SmartPsiElementPointer psiFilePointer = cachedValuesManager.getCachedValue(this,
                key,
                () -> ReadAction.compute(() -> {
                            PsiFile foundFile = path.isAbsolute()
                                    ? findFileFromAbsolutePath(path, fileType, scopeWrapper.getScope())
                                    : findFileFromRelativePath(path, fileType, scopeWrapper.getScope());
                            // As with directories, a miss is cached as null until the path's
                            // tracker or the studio project changes.
                            return CachedValueProvider.Result.create(
                                    foundFile == null ? null : smartPointerManager
                                            .createSmartPsiElementPointer(foundFile),
                                    DirectoryModificationTrackerManager.getDirectoryTracker(project,
                                            path),
                                    StudioProject.getInstance(project));
                        }
                ),
                false);

        if (psiFilePointer == null) {
            return null;
        }
        PsiFile psiFile = (PsiFile) ReadAction.compute(psiFilePointer::getElement);

        if (psiFile == null) {
            log.debug("Pointer found, but element is null! File: " + path.toString());
        }
        // The cast holds because both finders return only instances of fileType, and the key keeps
        // results for different type names apart.
        return (T)psiFile;
    }

    @Nullable
    private <T extends PsiFile> T findFileFromAbsolutePath(@NotNull Path path,
                                                           @NotNull Class<T> fileType,
                                                           @NotNull GlobalSearchScope scope) {
        log.debug("Find file: " + path.toString());
        VirtualFile virtualFile = VfsUtil.findFile(path, true);
        if (virtualFile == null) {
            log.debug("VirtualFile is null");
            return null;
        } else if (!scope.accept(virtualFile)) {
            log.debug("Scope non accept");
            return null;
        }

        // A virtual file with no PSI file, or one of another PSI type, yields null rather than an
        // exception.
        PsiFile psiFile = psiManager.findFile(virtualFile);

        if (psiFile == null) {
            log.debug("PsiFile is null");
            return null;
        } else if (!fileType.isInstance(psiFile)) {
            log.debug("PsiFile is not cast to '" + fileType + "' type");
            return null;
        } else {
            return (T)psiFile;
        }
    }

    @Nullable
    private <T extends PsiFile> T findFileFromRelativePath(@NotNull Path path,
                                                           @NotNull Class<T> fileType,
                                                           @NotNull GlobalSearchScope scope) {
        // Uses the same last-name lookup, component-wise suffix filter and module ordering as the
        // directory search.
        Set<T> foundFiles = findFilesByName(path.getFileName().toString(), fileType, scope);

        return StreamEx.of(foundFiles)
                .filter(d -> Paths.get(d.getVirtualFile().getPath()).endsWith(path))
                .min(Comparator.comparing(ModuleUtilCore::findModuleForFile,
                        Comparator.nullsLast(CubaModuleUtil.MODULES_BY_DEPENDENCY_COMPARATOR)))
                .orElse(null);
    }

    @NotNull
    public List<XmlFile> findXmlConfigFiles (@Nullable Module module, @NotNull String configName,
                                            boolean withLibraries) {
        if (module == null)
            return Collections.emptyList();

        // Config file names come first from the module's app properties. Only if that list is
        // empty are they read from the app component descriptor, and a second empty list ends the
        // search.
        Collection<String> configs = AppPropertiesFacade.getInstance(project).getProperties(module, configName);
        if (configs.isEmpty()) {
            configs = findConfigInAppComponentDescriptor(configName, module);
            if (configs.isEmpty())
                return Collections.emptyList();
        }

        // Passing false to the libraries scope leaves test sources out. Without libraries, only
        // the module and its dependencies are searched.
        GlobalSearchScope searchScope = withLibraries
                ? module.getModuleWithDependenciesAndLibrariesScope(false)
                : module.getModuleWithDependenciesScope();

        List<XmlFile> xmlFileList = new ArrayList<>();
        // Roots are only read from a ModuleWithDependenciesScope. Any other scope type yields an
        // empty list.
        if (searchScope instanceof ModuleWithDependenciesScope) {
            for (VirtualFile moduleRoot : ((ModuleWithDependenciesScope) searchScope).getRoots()) {
                xmlFileList.addAll(findXmlConfigFiles(moduleRoot, configs));
            }
        }
        return xmlFileList;
    }

    private List<XmlFile> findXmlConfigFiles (VirtualFile moduleRoot, Collection<String> files) {
        // A root inside the project's test scope contributes nothing, so config files are never
        // taken from test roots.
        if (GlobalSearchScopesCore.projectTestScope(project).accept(moduleRoot)) {
            return Collections.emptyList();
        }

        List<XmlFile> xmlList = new ArrayList<>();
        for (String file : files) {
            if (StringUtil.isEmpty(file))
                continue;

            // Backslashes become slashes and empty parts are dropped, so "\conf\a.xml",
            // "/conf/a.xml" and "conf//a.xml" all resolve to conf/a.xml under the root.
            VirtualFile configFile = VfsUtil.findRelativeFile(moduleRoot,
                    StringUtil.split(file.replace('\\', '/'), "/", true, true)
                            .toArray(ArrayUtil.EMPTY_STRING_ARRAY));
            if (configFile == null)
                continue;

            PsiFile psiFile = psiManager.findFile(configFile);
            // Only XML files are kept, and a file already listed for this root is not added again.
            if (psiFile instanceof XmlFile && !xmlList.contains(psiFile))
                xmlList.add((XmlFile) psiFile);
        }
        return xmlList;
    }

    private Collection<String> findConfigInAppComponentDescriptor (@NotNull String propertyName, @NotNull Module module){
        CubaModule cubaModule = CubaModule.fromModule(module);

        if (cubaModule != null) {
            AppComponentDescriptorLoader descriptorLoader = AppComponentDescriptorLoader.getInstance(project);
            String filesList = descriptorLoader.getPropertyFromDescriptor(propertyName, cubaModule.getModuleName());

            if (filesList != null) {
                // A leading "+" is removed before the value is split into file names.
                if (filesList.startsWith("+")) {
                    filesList = filesList.substring(1);
                }
                return Arrays.asList(NamingUtil.splitListOfFiles(filesList));
            }
        }
        return Collections.emptyList();
    }

    @NotNull
    public List<XmlFile> findXmlConfigFiles (@NotNull BaseProject baseProject, @NotNull BaseProject.PropertyScope propertyScope,
                                             @Nullable String propertyName) {
        // A missing property yields an empty list before any module lookup.
        String breakProperty = baseProject.getProperty(propertyScope, propertyName);
        if (breakProperty == null)
            return Collections.emptyList();

        String[] configFiles = NamingUtil.splitListOfFiles(breakProperty);

        BaseModule baseModule = null;
        // Each listed property scope picks its matching module. Any other scope leaves baseModule
        // null, and the result is empty.
        switch (propertyScope) {
            case CORE:
                baseModule = baseProject.getModule(BaseModule.Core.class);
                break;
            case WEB:
                baseModule = baseProject.getModule(BaseModule.Web.class);
                break;
            case PORTAL:
                baseModule = baseProject.getModule(BaseModule.Portal.class);
                break;
            case DESKTOP:
                baseModule = baseProject.getModule(BaseModule.Desktop.class);
                break;
        }

        if (baseModule == null)
            return Collections.emptyList();
        GlobalSearchScope searchScope = baseModule.getSearchScope();

        // Each name goes through the cached string findFile in the module's own scope. Names that
        // do not resolve to an XML file are dropped.
        return Arrays.stream(configFiles)
                .map(file -> findFile(file, XmlFile.class, searchScope))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public <T extends PsiFile> T findFile(@Nullable String pathString, @NotNull Class<T> fileType, boolean withLibraries) {
        Path path = parsePath(pathString);
        if (path == null)
            return null;
        return findFile(path, fileType, withLibraries);
    }

    @Nullable
    public <T extends PsiFile> T findFile(@NotNull Path path, @NotNull Class<T> fileType, boolean withLibraries) {
        // The boolean picks between the project scope without module exclude roots and that scope
        // joined with libraries, as built by getScope.
        return findFile(path, fileType, getScope(withLibraries));
    }

    @NotNull
    public <T extends PsiFile> Set<T> findFilesByName(@NotNull String fileName,
                                                      @NotNull Class<T> fileType,
                                                      @NotNull GlobalSearchScope searchScope) {
        Set<T> psiFiles = new SmartHashSet<>();

        // Without the directory flag the index returns PSI files only. The runtime class test
        // below then keeps those assignable to fileType.
        for (PsiFile file : ReadAction.compute(() -> FilenameIndex.getFilesByName(project, fileName, searchScope))) {
            if (fileType.isAssignableFrom(file.getClass())) {
                psiFiles.add((T)file);
            }
        }

        return psiFiles;
    }

    @NotNull
    public <T extends PsiFile> Set<T> findFilesByName(@NotNull String name,
                                                      @NotNull Class<T> fileType,
                                                      boolean withLibraries) {
        return findFilesByName(name, fileType, getScope(withLibraries));
    }

    @NotNull
    public List<PsiFile> findFilesByExt(@NotNull String ext, boolean withLibraries) {
        return findFilesByExt(ext, PsiFile.class, withLibraries);
    }

    @NotNull
    public <T extends PsiFile> List<T> findFilesByExt(@NotNull String ext, @NotNull Class<T> fileType,
                                                      boolean withLibraries) {
        PsiManager psiManager = PsiManager.getInstance(project);

        // The index yields virtual files. psiManager.findFile may return null for some, and select
        // then keeps only non-null instances of fileType.
        return StreamEx.of(FilenameIndex.getAllFilesByExt(project, ext, getScope(withLibraries)))
                .map(psiManager::findFile)
                .select(fileType)
                .toList();
    }

    /**
     * A directory counts as a root only when its URL exactly equals one of the collected root
     * URLs.
     */
    private boolean isRoot(PsiDirectory candidate, Set<String> rootUrls) {
        return rootUrls.contains(candidate.getVirtualFile().getUrl());
    }

    /**
     * For a directory inside the project, the roots are its module's source and content roots. For
     * one outside, they are the class and source roots of the first library that holds it. If
     * neither is found, the set is empty and no directory ever counts as a root.
     */
    private Set<String> getRootUrls(PsiDirectory invokeDir) {
        ImmutableSet.Builder<String> result = ImmutableSet.builder();
        ProjectFileIndex fileIndex = projectRootManager.getFileIndex();

        if (invokeDir.getManager().isInProject(invokeDir)) {
            Module module = fileIndex.getModuleForFile(invokeDir.getVirtualFile());
            if (module != null) {
                ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
                result.add(moduleRootManager.getSourceRootUrls());
                result.add(moduleRootManager.getContentRootUrls());
            }
        } else {
            Library library = findLibraryContainingFile(invokeDir.getVirtualFile());
            if (library != null) {
                result.add(library.getUrls(OrderRootType.CLASSES));
                result.add(library.getUrls(OrderRootType.SOURCES));
            }
        }

        return result.build();
    }

    @Nullable
    public Library findLibraryContainingFile(@NotNull VirtualFile virtualFile) {
        // Returns the library of the first library order entry only. getLibrary may itself return
        // null, as may the loop when the file belongs to no library.
        for (OrderEntry entry : projectFileIndex.getOrderEntriesForFile(virtualFile)) {
            if (entry instanceof LibraryOrderEntry) {
                return ((LibraryOrderEntry) entry).getLibrary();
            }
        }

        return null;
    }

    @Nullable
    public PsiDirectory getSourceRoot(@NotNull PsiDirectory invokeDir) {
        Set<String> rootUrls = getRootUrls(invokeDir);

        PsiDirectory candidate = invokeDir;
        // Walks upward until a directory matches a root URL. If the top is reached first, the
        // result is null.
        while (candidate != null && !isRoot(candidate, rootUrls)) {
            candidate = candidate.getParentDirectory();
        }
        return candidate;
    }

    /**
     * Creates a file at the given path relative to sourceRoot, creating missing directories.
     * Returns the existing file if it is already present.
     */
    @Nullable
    public PsiFile createFileFromPath(@NotNull PsiDirectory sourceRoot, @NotNull String fileName,
                                        @Nullable FileCreator fileCreator) {
        // For "com/foo/Bar.java" the parts are com, foo and Bar.java: the first two become
        // folders, found or created in turn, and the last is the file name. An empty path splits
        // to no parts and gives null.
        List<String> dirs = splitPath(fileName);
        if (dirs.isEmpty())
            return null;

        String singleFileName = dirs.get(dirs.size() - 1);
        // create folders
        PsiDirectory currentFolder = sourceRoot;
        for (int i = 0; i < dirs.size() - 1; i++) {
            String dirName = dirs.get(i);
            PsiDirectory dir = currentFolder.findSubdirectory(dirName);
            if (dir == null)
                dir = currentFolder.createSubdirectory(dirName);
            currentFolder = dir;
        }

        // return the file if it already exists
        PsiFile psiFile = currentFolder.findFile(singleFileName);
        if (psiFile != null)
            return psiFile;

        // With no creator given, the file is made by a plain createFile on the target folder.
        if (fileCreator == null)
            fileCreator = new DefaultFileCreator();

        // create file
        return fileCreator.createFile(currentFolder, singleFileName);
    }

    @NotNull
    @Contract(pure = true)
    public List<String> splitPath(@NotNull String path) {
        // When the split yields an empty first item, as a leading separator does, that item is
        // removed. For an empty path the single empty item is dropped, leaving an empty list.
        String[] items = StudioRegex.PATH_SEPARATORS.split(path);
        if (items.length > 0 && items[0].isEmpty()) {
            return Arrays.asList(ArrayUtil.remove(items, 0));
        } else {
            return Arrays.asList(items);
        }
    }

    @NotNull
    public <T> List<T> findFiles(@NotNull PsiFile searchFrom,
                                 @NotNull String fileName, @NotNull String packageName,
                                 @NotNull Class<T> fileType) {
        // An unknown package gives an empty list at once.
        PsiPackage aPackage = javaPsiFacade.findPackage(packageName);
        if (aPackage == null)
            return Collections.emptyList();

        Module module = null;

        // Only files inside the project get a module. For a library file, or one with no module,
        // the whole project scope is searched instead.
        if (searchFrom.getManager().isInProject(searchFrom)) {
            module = ModuleUtilCore.findModuleForPsiElement(searchFrom);
        }

        // search files from each directory
        return StreamEx.of(aPackage.getDirectories(module == null ? GlobalSearchScope.allScope(project) :
                        module.getModuleWithDependenciesAndLibrariesScope(true)))
                .map(d -> d.findFile(fileName))
                .select(fileType)
                .toImmutableList();
    }

    @NotNull
    public String getResourcePath(@NotNull PsiFile file) {
        // The path is made from the file name plus the directories between it and its root.
        return getResource(file.getContainingDirectory(), file.getName());
    }

    @NotNull
    public String getResourcePath(@NotNull PsiDirectory directory) {
        // Passes the parent directory, so the directory's own name ends the path.
        return getResource(directory.getParentDirectory(), directory.getName());
    }

    /**
     * For Bar.xml in src/com/foo with src as a root, the loop prepends "foo/" and then "com/",
     * stops at src, and adds a leading slash: "/com/foo/Bar.xml". A null directory gives "". If no
     * root is ever matched, every ancestor name up to the top is included.
     */
    private String getResource(@Nullable PsiDirectory directory, String fileName) {
        if (directory == null) {
            return "";
        }
        Set<String> rootUrls = getRootUrls(directory);

        StringBuilder sb = new StringBuilder();
        sb.append(fileName);

        PsiDirectory candidate = directory;
        while (candidate != null && !isRoot(candidate, rootUrls)) {
            sb.insert(0, '/');
            sb.insert(0, candidate.getName());
            candidate = candidate.getParentDirectory();
        }
        sb.insert(0, '/');

        return sb.toString();
    }

    @Nullable
    public PsiClass findEntityClass(String entityClassName) {
        PsiClass psiClass;
        try {
            // Project sources are tried first. Library classes are consulted only when the project
            // has none with that name.
            psiClass = javaPsiFacade.findClass(entityClassName, GlobalSearchScope.projectScope(project));

            if (psiClass == null) {
                psiClass = javaPsiFacade.findClass(entityClassName, ProjectScope.getLibrariesScope(project));
            }
        } catch (IndexNotReadyException e) {
            log.warn("Index not ready exception during entity search", e);
            psiClass = null;
        }
        return psiClass;
    }

    @Nullable
    public PsiClass findSourceClass(String className, GlobalSearchScope scope, boolean fallbackToAny) {
        // The qualified name is first mapped to a relative source path, e.g. "com.foo.Bar" to
        // "com/foo/Bar.java", through the cached file lookup. Only a top-level class of that file
        // with the exact qualified name is accepted.
        PsiJavaFile javaFile = findFile(className.replace('.', '/') + ".java", PsiJavaFile.class, scope);

        if (javaFile != null && javaFile.getClasses().length != 0) {
            PsiClass[] classes = javaFile.getClasses();
            for (PsiClass psiClass : classes) {
                if (className.equals(psiClass.getQualifiedName())) {
                    return psiClass;
                }
            }
        }

        PsiClass[] classes = javaPsiFacade.findClasses(className, scope);
        if (classes.length == 0){
            return null;
        }

        // Otherwise a PsiClassImpl, the source-backed PSI class, is preferred over other
        // implementations such as compiled classes. If there is none, the first result is returned
        // only when fallbackToAny is set.
        for (PsiClass cls : classes) {
            if (cls instanceof PsiClassImpl) {
                return cls;
            }
        }
        return fallbackToAny ? classes[0] : null;
    }

    @Nullable
    @Contract("null -> null")
    private Path parsePath (@Nullable String pathString) {
        // Blank or whitespace-only strings give null.
        if (StringUtil.isEmptyOrSpaces(pathString))
            return null;

        try {
            // One leading slash or backslash is removed, so "/conf/a.xml" becomes the relative
            // path conf/a.xml and takes the relative, index-based lookup.
            return !pathString.startsWith("\\") && !pathString.startsWith("/")
                    ? Paths.get(pathString)
                    : Paths.get(pathString.substring(1));
        } catch (InvalidPathException e) {
            log.debug("Invalid path: '" + pathString + "'");
            return null;
        }
    }

    @NotNull
    private GlobalSearchScope getScope(boolean withLibraries) {
        // Project scope is narrowed by removing every exclude root of the studio modules.
        // Libraries are added unchanged when requested.
        GlobalSearchScope excludeScope = getTomcatExcludeScope();

        GlobalSearchScope searchScope = ProjectScope.getProjectScope(project)
                .intersectWith(excludeScope);

        return withLibraries
                ? GlobalSearchScope.union(new GlobalSearchScope[]{searchScope, ProjectScope.getLibrariesScope(project)})
                : searchScope;
    }

    @NotNull
    private GlobalSearchScope getTomcatExcludeScope() {
        // The exclude scope is cached on the project and rebuilt when the studio project or the
        // module manager changes.
        GlobalSearchScope excludeScope = cachedValuesManager.getCachedValue(project,
                () -> {
                    VirtualFile[] excludeRoots = StreamEx.of(CubaModuleManager.getInstance(project).getModules())
                            .flatArray(m -> ModuleRootManager.getInstance(m).getExcludeRoots())
                            .toArray(VirtualFile.class);

                    // The true flag covers subdirectories too, so everything beneath an exclude
                    // root falls outside the returned scope.
                    GlobalSearchScope scope = GlobalSearchScope.notScope(
                            GlobalSearchScopesCore.directoriesScope(project, true, excludeRoots)
                    );

                    return CachedValueProvider.Result.create(scope, StudioProject.getInstance(project),
                            ModuleManager.getInstance(project));
                }
        );

        return excludeScope;
    }

    /**
     * Fallback used by createFileFromPath when the caller passes no creator.
     */
    private static class DefaultFileCreator implements FileCreator {
        @Nullable
        @Override
        public PsiFile createFile(@NotNull PsiDirectory dir, @NotNull String fileName) {
            return dir.createFile(fileName);
        }
    }

}
