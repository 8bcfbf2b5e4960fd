/*
 * Finds files, directories, classes and libraries in an IntelliJ project through the PSI layer,
 * and builds slash-separated resource paths relative to module or library roots. A relative path
 * is resolved through the filename index and matched by path suffix, while an absolute one is
 * resolved through the virtual file system. Both results are cached on this holder as smart
 * pointers, keyed by path, file type and scope name, and are invalidated by a directory
 * modification tracker. Directory matching walks up parent directories comparing path segments and
 * must end at a root. The XML config lookups read file lists from app properties, an app component
 * descriptor or a project property and resolve each entry through findFile.
 */
package com.telsaria.studio.backend.util;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Obtained per project through getInstance. It extends UserDataHolderBase because findFile stores
 * its cached values on this instance as the user data holder.
 */
public class SearchHelper extends UserDataHolderBase {
    public static final Logger log = Logger.getInstance(SearchHelper.class);

    /**
     * Matches either slash or backslash, so "a\b/c" splits into [a, b, c] and both Windows and
     * Unix style paths are accepted.
     */
    private static final Pattern PATH_SEPARATORS_PATTERN = Pattern.compile("[\\\\/]");

    private final JavaPsiFacade javaPsiFacade;
    private final ProjectRootManager projectRootManager;
    private final ProjectFileIndex projectFileIndex;
    private final Project project;
    private final CachedValuesManager cachedValuesManager;
    private final SmartPointerManager smartPointerManager;
    private final PsiManager psiManager;

    /**
     * Holds one Key per distinct cache string. Key.create makes a new, unequal key on every call,
     * so reusing keys from this map is what lets repeated lookups hit the same cached value.
     * computeIfAbsent on a ConcurrentHashMap creates at most one key per string even when called
     * from several threads.
     */
    private Map<String, Key<CachedValue<SmartPsiElementPointer<? extends PsiFile>>>> cacheKeysMap;


    public SearchHelper(Project project,
                        ProjectRootManager projectRootManager,
                        JavaPsiFacade javaPsiFacade,
                        ProjectFileIndex projectFileIndex,
                        CachedValuesManager cachedValuesManager,
                        SmartPointerManager smartPointerManager,
                        PsiManager psiManager) {
        this.project = project;
        this.projectRootManager = projectRootManager;
        this.javaPsiFacade = javaPsiFacade;
        this.projectFileIndex = projectFileIndex;
        this.cachedValuesManager = cachedValuesManager;
        this.smartPointerManager = smartPointerManager;
        this.psiManager = psiManager;
        cacheKeysMap = new ConcurrentHashMap<>();
    }

    public static SearchHelper getInstance(@NotNull Project project) {
        return ServiceManager.<SearchHelper>getService(project, SearchHelper.class);
    }

    /**
     * Returns the first directory whose own name is the last path segment and whose chain of
     * parents matches the earlier segments up to a root, or null when none matches. An empty path
     * yields no segments and throws.
     */
    @Nullable
    public PsiDirectory findDirectory(@NotNull String path, @NotNull GlobalSearchScope searchScope) {
        List<String> parts = splitPath(path);

        if (parts.isEmpty()) {
            throw new IllegalArgumentException(String.format("Path: '%s' is invalid", path));
        }

        String dirName = parts.get(parts.size() - 1);

        for (PsiDirectory dir : findDirectoriesByName(dirName, searchScope)) {
            if (checkDir(dir, parts)) {
                return dir;
            }
        }

        return null;
    }

    @NotNull
    public List<PsiDirectory> findDirectoriesByName(@NotNull String dirName, @NotNull GlobalSearchScope searchScope) {
        List<PsiDirectory> directories = new ArrayList<>();
        // Passing true makes the index return directories as well as files. Only directories are
        // kept, so a file named like the directory is ignored.
        PsiFileSystemItem[] items = ((PsiFileSystemItem[]) ReadAction.compute(() -> {
            return FilenameIndex.getFilesByName(project, dirName, searchScope, true);
        }));
        for (PsiFileSystemItem item : items) {
            if (item instanceof PsiDirectory) {
                directories.add((PsiDirectory) item);
            }
        }

        return directories;
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public <T extends PsiFile> T findFile(@Nullable String pathString, @NotNull Class<T> fileType,
                                          @NotNull GlobalSearchScope scope) {
        Path path = parsePath(pathString);

        if (path == null) {
            return null;
        }

        return findFile(path, fileType, scope);
    }

    @Nullable
    public <T extends PsiFile> T findFile(@NotNull Path path, @NotNull Class<T> fileType,
                                          @NotNull GlobalSearchScope scope) {
        // Builds a key from the path, the file type's simple name and the scope's display name, so
        // the same path looked up as a different type or in a different scope gets its own cache
        // entry.
        String cachedKey = new StringJoiner(":")
                .add(path.toString())
                .add(fileType.getSimpleName())
                .add(scope.getDisplayName())
                .add("CACHED_KEY")
                .toString();
        Key<CachedValue<SmartPsiElementPointer<? extends PsiFile>>> cacheKey =
                cacheKeysMap.computeIfAbsent(cachedKey, k -> Key.create(k));
        // Computes the value inside a read action on a cache miss. The result depends on the
        // directory tracker for this path, so it is recomputed after that tracker reports a change
        // and is reused until then.
        SmartPsiElementPointer<? extends PsiFile> psiPointer = cachedValuesManager.getCachedValue(this, cacheKey, () -> {
            return (CachedValueProvider.Result) ReadAction.compute(() -> {
                PsiFile psiFile = path.isAbsolute() ? findFileFromAbsolutePath(path, fileType, scope) : findFileFromRelativePath(path, fileType, scope);
                // Caches a smart pointer rather than the PsiFile, so the entry can still be
                // dereferenced after the file is reparsed. A failed lookup is cached as null and
                // returned as null until the tracker changes.
                return CachedValueProvider.Result.create(psiFile == null ? null : smartPointerManager.createSmartPsiElementPointer(psiFile),
                        new Object[]
                        { DirectoryModificationTrackerManager.getDirectoryTracker(project, path) });
            });
        }, false);

        // Dereferencing the pointer needs read access, and getElement returns null once the file
        // no longer exists.
        return psiPointer != null ? (T) ReadAction.compute(psiPointer::getElement) : null;
    }

    @Nullable
    private <T extends PsiFile> T findFileFromAbsolutePath(@NotNull Path path, @NotNull Class<T> fileType,
                                                           @NotNull GlobalSearchScope scope) {
        // Passing true lets the VFS refresh when the file is not known yet. The file must also lie
        // inside the given scope.
        VirtualFile vfile = VfsUtil.findFile(path, true);

        if (vfile != null && scope.accept(vfile)) {
            PsiFile psiFile = psiManager.findFile(vfile);

            // isInstance is false for null, so a file with no PSI falls through to the null
            // return.
            if (fileType.isInstance(psiFile)) {
                return (T) psiFile;
            }
        }

        return null;
    }

    @Nullable
    private <T extends PsiFile> T findFileFromRelativePath(@NotNull Path path, @NotNull Class<T> fileType,
                                                           @NotNull GlobalSearchScope scope) {
        // Queries the index by the last name element, then keeps files whose full path ends with
        // the whole relative path. Path.endsWith compares whole elements, so "com/x/a.xml" matches
        // "/src/com/x/a.xml" but not "/src/mycom/x/a.xml".
        StreamEx<T> selected = StreamEx.of(findFilesByName(path.getFileName().toString(), fileType, scope))
                .filter(file -> Paths.get(file.getVirtualFile().getPath()).endsWith(path));

        if (scope.isSearchInLibraries()) {
            // files outside libraries come first
            GlobalSearchScope librariesScope = ProjectScope.getLibrariesScope(project);
            // Sorting by a boolean puts false before true. Among files on the same side, the order
            // follows the order in which the result set is iterated.
            selected = selected.sortedBy(file -> librariesScope.accept(file.getVirtualFile()));
        }

        return selected.findFirst().orElse(null);
    }

    @NotNull
    public List<XmlFile> findXmlConfigFiles(@Nullable Module module, @NotNull String propertyName, boolean allScope) {
        if (module == null) {
            return Collections.emptyList();
        } else {
            Collection<String> fileNames = AppPropertiesFacade.getInstance(project).getProperties(module, propertyName);
            if (fileNames.isEmpty()) {
                fileNames = findConfigInAppComponentDescriptor(propertyName, module);
            }

            List<XmlFile> xmlFiles = fileNames.stream().map((name) -> {
                return (XmlFile) findFile(name, XmlFile.class, allScope);
            }).filter(Objects::nonNull).collect(Collectors.toList());

            return xmlFiles;
        }
    }

    /**
     * Reads the property for the module's name from the app component descriptor. This happens
     * only when CubaModule.fromModule returns a value. It returns an empty list when there is no
     * such module or property. For example, "+x.xml" becomes "x.xml" before NamingUtil splits it.
     */
    private Collection<String> findConfigInAppComponentDescriptor(@NotNull String propertyName, @NotNull Module module) {
        CubaModule cubaModule = CubaModule.fromModule(module);
        if (cubaModule != null) {
            String propertyCommaListString = AppComponentDescriptorLoader.getInstance(project).getPropertyFromDescriptor(propertyName, cubaModule.getModuleName());
            if (propertyCommaListString != null) {
                // drop a leading '+' before splitting the file list
                if (propertyCommaListString.startsWith("+")) {
                    propertyCommaListString = propertyCommaListString.substring(1);
                }

                return Arrays.asList(NamingUtil.splitListOfFiles(propertyCommaListString));
            }
        }

        return Collections.emptyList();
    }

    @NotNull
    public List<XmlFile> findXmlConfigFiles(@NotNull BaseProject baseProject, @NotNull BaseProject.PropertyScope propertyScope,
                                            @Nullable String propertyName) {
        String propertyCommaListString = baseProject.getProperty(propertyScope, propertyName);
        if (propertyCommaListString == null) {
            return Collections.emptyList();
        } else {
            String[] configs = NamingUtil.splitListOfFiles(propertyCommaListString);
            BaseModule module = null;
            switch (propertyScope) {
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
            }

            if (module == null) {
                return Collections.emptyList();
            } else {
                GlobalSearchScope scope = module.getSearchScope();
                List<XmlFile> xmlFiles = Arrays.stream(configs).map((name) -> {
                    return (XmlFile) findFile(name, XmlFile.class, scope);
                }).filter(Objects::nonNull).collect(Collectors.toList());

                return xmlFiles;
            }
        }
    }

    @Nullable
    @Contract("null, _, _ -> null")
    public <T extends PsiFile> T findFile(@Nullable String pathString, @NotNull Class<T> fileType, boolean allScope) {
        Path path = parsePath(pathString);

        if (path == null) {
            return null;
        }

        return findFile(path, fileType, allScope);
    }

    @Nullable
    public <T extends PsiFile> T findFile(@NotNull Path path, @NotNull Class<T> fileType, boolean allScope) {
        GlobalSearchScope searchScope = getScope(allScope);
        return findFile(path, fileType, searchScope);
    }

    /**
     * Consumes segments from last to first, requiring each one to equal the current directory's
     * name and then moving to its parent. Empty segments, such as the middle one from "a//b", are
     * skipped. For "com/foo" with foo inside com inside source root src, the loop ends at src,
     * which is a root, so the result is true. With an extra non-root directory between com and
     * src, the result is false.
     */
    private boolean checkDir(PsiDirectory dir, List<String> path) {
        return (Boolean) ReadAction.compute(() -> {
            PsiDirectory current = dir;
            // Roots are computed once, from the candidate directory, and reused for the final
            // check.
            Set<String> roots = getRootUrls(current);

            for (int i = path.size() - 1; i >= 0; --i) {
                String pathPart = (String) path.get(i);
                if (!pathPart.isEmpty()) {
                    if (current == null) {
                        return false;
                    }

                    if (!pathPart.equals(current.getName())) {
                        return false;
                    }

                    current = current.getParentDirectory();
                }
            }

            boolean isRootPathElement = current != null && current.getName().equals("/");
            // Success also covers running out of parents, and reaching a directory named "/". This
            // lets a path that goes all the way up to the top still match.
            return current == null || isRootPathElement || isRoot(current, roots);
        });
    }

    @NotNull
    public <T extends PsiFile> Set<T> findFilesByName(@NotNull String fileName, @NotNull Class<T> fileType,
                                                      @NotNull GlobalSearchScope searchScope) {
        // The set removes duplicates, and the runtime class check keeps only files of the
        // requested type or its subtypes.
        Set<T> fileSet = new SmartHashSet();
        PsiFile[] files = ((PsiFile[]) ReadAction.compute(() -> {
            return FilenameIndex.getFilesByName(project, fileName, searchScope);
        }));
        for (PsiFile file : files) {
            if (fileType.isAssignableFrom(file.getClass())) {
                fileSet.add((T) file);
            }
        }

        return fileSet;
    }

    @NotNull
    public <T extends PsiFile> Set<T> findFilesByName(@NotNull String fileName, @NotNull Class<T> fileType, boolean allScope) {
        return findFilesByName(fileName, fileType, getScope(allScope));
    }

    @NotNull
    public List<PsiFile> findFilesByExt(@NotNull String ext, boolean allScope) {
        return findFilesByExt(ext, PsiFile.class, allScope);
    }

    @NotNull
    public <T extends PsiFile> List<T> findFilesByExt(@NotNull String ext, @NotNull Class<T> fileType, boolean allScope) {
        PsiManager psiManager = PsiManager.getInstance(project);
        // The index returns virtual files, which are mapped to PSI. select keeps only instances of
        // fileType, which also drops files without PSI.
        return StreamEx.of(FilenameIndex.getAllFilesByExt(project, ext, getScope(allScope))).map(psiManager::findFile).select(fileType).toList();
    }

    private boolean isRoot(PsiDirectory psiDirectory, Set<String> roots) {
        // Compares by URL because getRootUrls collects URLs, not PSI objects.
        return roots.contains(psiDirectory.getVirtualFile().getUrl());
    }

    /**
     * A directory in the project contributes its module's source and content root URLs, and one
     * outside the project contributes the classes and sources URLs of a library containing it. An
     * in-project directory with no module, or an outside one with no library, gives an empty set.
     */
    private Set<String> getRootUrls(PsiDirectory psiDirectory) {
        ImmutableSet.Builder<String> roots = ImmutableSet.builder();
        ProjectFileIndex moduleProjectFileIndex = projectRootManager.getFileIndex();
        if (psiDirectory.getManager().isInProject(psiDirectory)) {
            Module module = moduleProjectFileIndex.getModuleForFile(psiDirectory.getVirtualFile());
            if (module != null) {
                ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
                roots.add(moduleRootManager.getSourceRootUrls());
                roots.add(moduleRootManager.getContentRootUrls());
            }
        } else {
            Library library = findLibraryContainingFile(psiDirectory.getVirtualFile());
            if (library != null) {
                roots.add(library.getUrls(OrderRootType.CLASSES));
                roots.add(library.getUrls(OrderRootType.SOURCES));
            }
        }

        return roots.build();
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
        Set<String> roots = getRootUrls(invokeDir);

        PsiDirectory current;
        for (current = invokeDir; current != null && !isRoot(current, roots); current = current.getParentDirectory()) {
        }

        return current;
    }

    @Nullable
    public PsiFile createFileFromPath(@NotNull PsiDirectory sourceRoot, @NotNull String path, @Nullable FileCreator creator) {
        if (creator == null) {
            // Without a creator, DefaultFileCreator makes the file through the directory itself.
            creator = new DefaultFileCreator();
        }

        List<String> parts = splitPath(path);
        if (parts.isEmpty()) {
            return null;
        } else {
            String fileName = (String) parts.get(parts.size() - 1);
            PsiDirectory currDir = sourceRoot;
            int i = 0;

            while (i < parts.size() - 1) {
                String part = (String) parts.get(i);
                PsiDirectory subdir = currDir.findSubdirectory(part);
                if (subdir == null) {
                    subdir = currDir.createSubdirectory(part);
                }

                ++i;
                currDir = subdir;
            }

            PsiFile file = currDir.findFile(fileName);
            return file != null ? file : creator.createFile(currDir, fileName);
        }
    }

    @NotNull
    @Contract(pure = true)
    public List<String> splitPath(@NotNull String path) {
        String[] parts = PATH_SEPARATORS_PATTERN.split(path);
        return parts.length > 0 && parts[0].isEmpty() ? Arrays.asList(ArrayUtil.remove(parts, 0)) : Arrays.asList(parts);
    }

    @NotNull
    public <T> List<T> findFiles(@NotNull PsiFile searchFrom, @NotNull String fileName, @NotNull String packageName, @NotNull Class<T> fileType) {
        PsiPackage rootPackage = javaPsiFacade.findPackage(packageName);
        if (rootPackage == null) {
            return Collections.emptyList();
        } else {
            Module thisModule = null;
            if (searchFrom.getManager().isInProject(searchFrom)) {
                thisModule = ModuleUtilCore.findModuleForPsiElement(searchFrom);
            }

            GlobalSearchScope searchScope = (GlobalSearchScope) (thisModule != null ? thisModule.getModuleWithDependenciesAndLibrariesScope(true) : GlobalSearchScope.allScope(project));
            List<T> files = StreamEx.of(rootPackage.getDirectories(searchScope)).map((dir) -> {
                return dir.findFile(fileName);
            }).select(fileType).toImmutableList();

            return files;
        }
    }

    @NotNull
    public String getResourcePath(@NotNull PsiFile file) {
        return getResource(file.getContainingDirectory(), file.getName());
    }

    @NotNull
    public String getResourcePath(@NotNull PsiDirectory psiDirectory) {
        return getResource(psiDirectory.getParentDirectory(), psiDirectory.getName());
    }

    private String getResource(@Nullable PsiDirectory dir, String filename) {
        if (dir == null) {
            return "";
        } else {
            Set<String> roots = getRootUrls(dir);
            PsiDirectory current = dir;
            StringBuilder sb = new StringBuilder();

            // Prepends each ancestor name until a root is reached. When no ancestor is a root, the
            // loop runs to the top, so every ancestor name ends up in the result.
            for (sb.append(filename); current != null && !isRoot(current, roots); current = current.getParentDirectory()) {
                String name = current.getName();
                sb.insert(0, '/');
                sb.insert(0, name);
            }

            sb.insert(0, '/');
            return sb.toString();
        }
    }

    @Nullable
    public PsiClass findEntityClass(String className) {
        try {
            PsiClass aClass = javaPsiFacade.findClass(className, GlobalSearchScope.projectScope(project));
            if (aClass == null) {
                aClass = javaPsiFacade.findClass(className, ProjectScope.getLibrariesScope(project));
            }

            return aClass;
        } catch (IndexNotReadyException e) {
            log.warn("Index not ready exception during entity search", e);
            return null;
        }
    }

    @Nullable
    public PsiClass findSourceClass(String className, GlobalSearchScope globalSearchScope, boolean allowNonSource) {
        // First tries the file derived from the qualified name, for example "com.foo.Bar" becomes
        // "com/foo/Bar.java", matched by path suffix. It returns the class in that file whose
        // qualified name matches exactly. A nested class name maps to no such file and falls
        // through to the class search.
        PsiJavaFile javaFile = findFile(className.replace('.', '/') + ".java", PsiJavaFile.class, globalSearchScope);
        if (javaFile != null && javaFile.getClasses().length != 0) {
            for (PsiClass pc : javaFile.getClasses()) {
                if (className.equals(pc.getQualifiedName())) {
                    return pc;
                }
            }
        }

        // Prefers a PsiClassImpl among the found classes. Otherwise it returns the first found
        // class only when allowNonSource is set, and null when nothing is found.
        PsiClass[] classes = javaPsiFacade.findClasses(className, globalSearchScope);
        if (classes.length == 0) {
            return null;
        } else {
            for (PsiClass pc : classes) {
                if (pc instanceof PsiClassImpl) {
                    return pc;
                }
            }

            return allowNonSource ? classes[0] : null;
        }
    }

    @Nullable
    @Contract("null -> null")
    private Path parsePath(@Nullable String pathString) {
        // Null, empty and blank strings give null, which is why the public overloads return null
        // for them.
        if (StringUtil.isEmptyOrSpaces(pathString)) {
            return null;
        } else {
            try {
                // Strips one leading slash or backslash, so "/com/a.xml" becomes the relative
                // "com/a.xml" and is resolved through the index by suffix. Unparseable strings are
                // logged at debug level and give null.
                return !pathString.startsWith("\\") && !pathString.startsWith("/") ? Paths.get(pathString) : Paths.get(pathString.substring(1));
            } catch (InvalidPathException e) {
                log.debug("Invalid path: '" + pathString + "'");
                return null;
            }
        }
    }

    @NotNull
    private GlobalSearchScope getScope(boolean allScope) {
        // true selects the project with its libraries, and false selects project content only.
        return allScope ? ProjectScope.getAllScope(project) : ProjectScope.getProjectScope(project);
    }

    /**
     * Used by createFileFromPath when no creator is given. It creates the file under the parent
     * with the given name.
     */
    static class DefaultFileCreator implements FileCreator {
        DefaultFileCreator() {
        }

        @Override
        public PsiFile createFile(PsiDirectory parent, String name) {
            return parent.createFile(name);
        }
    }
}
