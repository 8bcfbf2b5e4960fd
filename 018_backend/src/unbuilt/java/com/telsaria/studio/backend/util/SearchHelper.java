/*
 * Finds PSI files, directories and classes in an IntelliJ project by slash- or backslash-separated
 * paths, by name, extension or package, and builds resource paths relative to module or library
 * roots. Path lookups query FilenameIndex for the last path segment, then walk each candidate's
 * parent directories backwards, matching the earlier segments. A candidate is accepted only if
 * that walk ends at a directory named "/", runs out of parents, or lands on a root URL of the
 * owning module or library. Config-file lookups read a property value, split it into file paths,
 * and resolve each through the same path search.
 */
package com.telsaria.studio.backend.util;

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
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.impl.source.PsiClassImpl;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.xml.XmlFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchHelper {

    /**
     * The logger category is "#" followed by the simple class name, giving "#SearchHelper".
     */
    public static final Logger log = Logger.getInstance("#" + SearchHelper.class.getSimpleName());
    /**
     * This regex character class matches either a backslash or a forward slash, so Windows and
     * Unix style paths split the same way.
     */
    private static final String PATH_SEPARATORS = "[\\\\/]";

    private final JavaPsiFacade javaPsiFacade;

    /**
     * Supplies the file index used by getRootUrls to find a directory's owning module;
     * projectFileIndex below is used separately for library order entries.
     */
    private final ProjectRootManager projectRootManager;
    private final ProjectFileIndex projectFileIndex;
    private final Project project;

    public SearchHelper(Project project,
                        ProjectRootManager projectRootManager,
                        JavaPsiFacade javaPsiFacade,
                        ProjectFileIndex projectFileIndex) {
        this.project = project;
        this.projectRootManager = projectRootManager;
        this.javaPsiFacade = javaPsiFacade;
        this.projectFileIndex = projectFileIndex;
    }

    /**
     * Returns the instance registered as a service of the given project, built with that project's
     * collaborators.
     */
    public static SearchHelper getInstance(Project project) {
        return ServiceManager.getService(project, SearchHelper.class);
    }

    /**
     * Returns null for a null path or one that splits to nothing, such as "" or "/". For
     * "com/foo/ui" it looks up every directory named "ui", then requires the parents to be "foo"
     * and "com" and the walk to end at a root.
     */
    @Nullable
    public PsiDirectory findDirectory(String filePath, GlobalSearchScope scope) {
        if (filePath == null) {
            return null;
        }
        List<String> parts = splitPath(filePath);
        if (parts.isEmpty()) {
            return null;
        }

        // Only the final segment is looked up in the index and the rest are checked by checkDir.
        // When several candidates pass, the first in index order wins.
        List<PsiDirectory> dirs = findDirectoriesByName(parts.get(parts.size() - 1), scope);

        for (PsiDirectory dir : dirs) {
            if (checkDir(dir, parts)) {
                return dir;
            }
        }
        return null;
    }

    public List<PsiDirectory> findDirectoriesByName(String dirName, GlobalSearchScope scope) {
        List<PsiDirectory> result = new ArrayList<>();

        // The true argument makes the index include directories. Files with the same name are
        // dropped below by the PsiDirectory check.
        PsiFileSystemItem[] dirs = ReadAction.compute(() -> FilenameIndex.getFilesByName(project, dirName, scope, true));

        for (PsiFileSystemItem dir : dirs) {
            if (dir instanceof PsiDirectory) {
                result.add((PsiDirectory) dir);
            }
        }

        return result;
    }

    /**
     * Works like findDirectory but for files of the given PSI type. The file name itself is
     * matched by the index lookup, so checkPath verifies only the directory segments.
     */
    @Nullable
    public <T extends PsiFile> T findFile(String filePath, Class<T> type, GlobalSearchScope scope) {
        if (filePath == null) {
            return null;
        }
        List<String> parts = splitPath(filePath);
        if (parts.isEmpty()) {
            return null;
        }

        List<T> files = findFilesByName(parts.get(parts.size() - 1), type, scope);

        for (T file : files) {
            if (checkPath(file, parts)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Reads the module's config property from the app properties. When that yields nothing, it
     * falls back to the app component descriptor. Entries that do not resolve to an XmlFile are
     * dropped; asFrontend widens the search to the whole scope, libraries included.
     */
    public List<XmlFile> findXmlConfigFiles(@Nullable Module module, @NotNull String configName, boolean asFrontend) {
        if (module == null) {
            return Collections.emptyList();
        }

        // The property values are copied into a mutable list so the descriptor fallback can append
        // to it.
        Collection<String> xmlConfigFiles = new ArrayList<>(AppPropertiesFacade.getInstance(project).getProperties(module, configName));
        if (xmlConfigFiles.isEmpty()) {
            xmlConfigFiles.addAll(findConfigInAppComponentDescriptor(configName, module));
        }

        return xmlConfigFiles.stream()
                .map(config -> findFile(config, XmlFile.class, asFrontend))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list when the module is not a CubaModule or its descriptor has no value for
     * configName.
     */
    private Collection<String> findConfigInAppComponentDescriptor(@NotNull String configName, @NotNull Module module) {
        CubaModule cubaModule = CubaModule.fromModule(module);
        if (cubaModule != null) {
            String property = AppComponentDescriptorLoader.getInstance(project).getPropertyFromDescriptor(
                    configName, cubaModule.getModuleName());

            if (property != null) {
                // A leading "+" is stripped before splitting, so "+a.xml" is split as "a.xml".
                if (property.startsWith("+")) {
                    property = property.substring(1);
                }
                return Arrays.asList(NamingUtil.splitListOfFiles(property));
            }
        }

        return Collections.emptyList();
    }

    /**
     * The property scope both selects the property value and picks the base module whose search
     * scope resolves each listed file.
     */
    public List<XmlFile> findXmlConfigFiles(BaseProject baseProject, BaseProject.PropertyScope scope, String propertyName) {
        String persistenceXmlValue = baseProject.getProperty(scope, propertyName);
        if (persistenceXmlValue == null) {
            return Collections.emptyList();
        }
        String[] strings = NamingUtil.splitListOfFiles(persistenceXmlValue);

        BaseModule module = null;
        // A scope with no case here leaves module null, and the method then returns an empty list.
        switch (scope) {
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
        }
        if (module == null) {
            return Collections.emptyList();
        }
        GlobalSearchScope searchScope = module.getSearchScope();
        return Arrays.stream(strings).map(str -> findFile(str, XmlFile.class, searchScope))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * When asFrontend is true the search runs over ProjectScope.getAllScope, libraries included.
     * When false, it covers project content only.
     */
    @Nullable
    public <T extends PsiFile> T findFile(String filePath, Class<T> type, boolean asFrontend) {
        return findFile(filePath, type, asFrontend ? ProjectScope.getAllScope(project) :
                ProjectScope.getProjectScope(project));
    }

    /**
     * Compares segments from last to first against the candidate and its ancestors. Empty
     * segments, as from "a//b", are skipped. With parts ["foo","ui"] and directory src/foo/ui,
     * where src is a source root, "ui" and "foo" match and dir2 ends at src. isRoot then passes.
     * With parts ["ui"] alone, dir2 ends at foo and the check fails.
     */
    private boolean checkDir(PsiDirectory dir, List<String> parts) {
        return ReadAction.<Boolean, RuntimeException>compute(
                () -> {
                    PsiDirectory dir2 = dir;
                    // The roots are computed once from the starting directory, because the final
                    // isRoot test compares the ancestor reached against them.
                    List<String> roots = getRootUrls(dir2);

                    for (int i = parts.size() - 1; i >= 0; i--) {
                        String part = parts.get(i);
                        if (part.isEmpty()) {
                            continue;
                        }
                        if (dir2 == null) {
                            return false;
                        }
                        if (!part.equals(dir2.getName())) {
                            return false;
                        }
                        dir2 = dir2.getParentDirectory();
                    }
                    return (dir2 != null && dir2.getName().equals("/")) || (dir2 == null || isRoot(dir2, roots));

                }
        );
    }

    /**
     * Starts at the file's containing directory with index parts.size() - 2, because the last
     * segment is the file name. The ending rule is the same as in checkDir.
     */
    private <T extends PsiFile> boolean checkPath(T file, List<String> parts) {
        return ReadAction.<Boolean, RuntimeException>compute(
                () -> {
                    PsiDirectory dir = file.getContainingDirectory();
                    List<String> roots = getRootUrls(dir);

                    int i = parts.size() - 2;
                    while (i >= 0) {
                        String part = parts.get(i);
                        if (part.isEmpty()) {
                            i--;
                            continue;
                        }
                        if (dir == null) {
                            return false;
                        }
                        if (!part.equals(dir.getName())) {
                            return false;
                        }
                        dir = dir.getParentDirectory();
                        i--;
                    }
                    return (dir != null && dir.getName().equals("/")) || (dir == null || isRoot(dir, roots));

                }
        );
    }

    /**
     * Keeps files whose runtime class is assignable to type. The contains check skips duplicates,
     * but it scans the list for each file.
     */
    public <T> List<T> findFilesByName(String fileName, Class<T> type, GlobalSearchScope scope) {
        List<T> result = new ArrayList<>();
        PsiFile[] files = ReadAction.compute(() -> FilenameIndex.getFilesByName(project, fileName, scope));
        for (PsiFile file : files) {
            if (type.isAssignableFrom(file.getClass()) && !result.contains(file)) {
                //noinspection unchecked
                result.add((T) file);
            }
        }
        return result;
    }

    public <T> List<T> findFilesByName(String fileName, Class<T> type, boolean asFrontend) {
        // Chooses the scope from asFrontend in the same way as findFile.
        return findFilesByName(fileName, type, asFrontend ? ProjectScope.getAllScope(project) : ProjectScope.getProjectScope(project));
    }

    /**
     * The boolean is passed straight through as asFrontend, so true searches the whole scope
     * including libraries.
     */
    public List<PsiFile> findFilesByExt(String ext, boolean projectScope) {
        return findFilesByExt(ext, PsiFile.class, projectScope);
    }

    /**
     * Maps each indexed virtual file to its PSI file through PsiManager. StreamEx.select keeps
     * only instances of type, so unmapped (null) entries and other file types are dropped.
     */
    public <T extends PsiFile> List<T> findFilesByExt(String ext, Class<T> type, boolean asFrontend) {
        PsiManager psiManager = PsiManager.getInstance(project);

        GlobalSearchScope scope = asFrontend ? ProjectScope.getAllScope(project) : ProjectScope.getProjectScope(project);
        return StreamEx.of(FilenameIndex.getAllFilesByExt(project, ext, scope))
                .map(psiManager::findFile)
                .select(type)
                .toList();
    }

    /**
     * Exact string comparison of the directory's virtual file URL against the collected root URLs.
     */
    private boolean isRoot(PsiDirectory dir, List<String> roots) {
        return roots.contains(dir.getVirtualFile().getUrl());
    }

    /**
     * For a directory inside the project, returns the source and content root URLs of its module.
     * Otherwise it returns the CLASSES and SOURCES root URLs of the first library found. The
     * result is empty when neither a module nor a library is found, and isRoot can then never
     * succeed.
     */
    private List<String> getRootUrls(PsiDirectory dir) {
        List<String> result = new ArrayList<>();
        ProjectFileIndex fileIndex = projectRootManager.getFileIndex();
        if (dir.getManager().isInProject(dir)) {
            Module module = fileIndex.getModuleForFile(dir.getVirtualFile());
            if (module != null) {
                ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
                result.addAll(Arrays.asList(moduleRootManager.getSourceRootUrls()));
                result.addAll(Arrays.asList(moduleRootManager.getContentRootUrls()));
            }
        } else {
            Library library = findLibraryContainingFile(dir.getVirtualFile());
            if (library != null) {
                result.addAll(Arrays.asList(library.getUrls(OrderRootType.CLASSES)));
                result.addAll(Arrays.asList(library.getUrls(OrderRootType.SOURCES)));
            }
        }
        return result;
    }

    @Nullable
    public Library findLibraryContainingFile(VirtualFile virtualFile) {
        // Only the first LibraryOrderEntry among the file's order entries is used.
        List<OrderEntry> orderEntries = projectFileIndex.getOrderEntriesForFile(virtualFile);
        for (OrderEntry orderEntry : orderEntries) {
            if (orderEntry instanceof LibraryOrderEntry) {
                return ((LibraryOrderEntry) orderEntry).getLibrary();
            }
        }
        return null;
    }

    /**
     * Climbs the parents until one is a root. Returns null if the top is reached without meeting a
     * root.
     */
    public PsiDirectory getSourceRoot(PsiDirectory currentDirectory) {
        List<String> roots = getRootUrls(currentDirectory);

        PsiDirectory dir = currentDirectory;
        while (dir != null && !isRoot(dir, roots)) {
            dir = dir.getParentDirectory();
        }
        return dir;
    }

    /**
     * For "a/b/c.xml" it finds or creates directory a, then a/b, and then returns the existing
     * c.xml or asks the creator to make it. When no creator is given, DefaultFileCreator is used.
     * Returns null when the path splits to nothing.
     */
    public PsiFile createFileFromPath(@NotNull PsiDirectory sourceRoot, @NotNull String path, @Nullable FileCreator fileCreator) {
        if (fileCreator == null) {
            fileCreator = new DefaultFileCreator();
        }

        List<String> parts = splitPath(path);
        if (parts.isEmpty()) {
            return null;
        }

        String fileName = parts.get(parts.size() - 1);
        PsiDirectory parentDir = sourceRoot;
        for (int i = 0; i < parts.size() - 1; i++) {
            String name = parts.get(i);

            PsiDirectory newParent = parentDir.findSubdirectory(name);
            if (newParent == null) {
                newParent = parentDir.createSubdirectory(name);
            }

            parentDir = newParent;
        }

        PsiFile file = parentDir.findFile(fileName);
        if (file != null) {
            return file;

        } else {
            return fileCreator.createFile(parentDir, fileName);
        }
    }

    /**
     * String.split drops trailing empty strings, and a leading separator leaves an empty first
     * element, which is removed here. So "/com/foo/x.xml" becomes ["com","foo","x.xml"]. Empty
     * strings from doubled separators in the middle remain.
     */
    public List<String> splitPath(String path) {
        List<String> parts = new ArrayList<>(Arrays.asList(path.split(PATH_SEPARATORS)));
        if (parts.size() > 0
                && parts.get(0).length() == 0) {
            parts.remove(0);
        }
        return parts;
    }

    /**
     * Returns an empty list when the package is unknown. Otherwise it collects files named
     * fileName from each package directory within the context module's scope, which includes
     * dependencies and libraries.
     */
    public <T> List<T> findFiles(PsiFile context, String packageName, String fileName, Class<T> type) {
        List<T> result = new ArrayList<>();
        PsiPackage psiPackage = javaPsiFacade.findPackage(packageName);
        if (psiPackage == null) {
            return result;
        }

        GlobalSearchScope moduleScope = null;

        if (context.getManager().isInProject(context)) {
            Module module = ModuleUtilCore.findModuleForPsiElement(context);
            if (module != null) {
                // The true argument includes test sources in the module scope.
                moduleScope = module.getModuleWithDependenciesAndLibrariesScope(true);
            }
        }
        // Falls back to all scope when context is outside the project or has no module.
        if (moduleScope == null) {
            moduleScope = GlobalSearchScope.allScope(project);
        }
        for (PsiDirectory dir : psiPackage.getDirectories(moduleScope)) {
            PsiFile fileInPackage = dir.findFile(fileName);
            if (fileInPackage != null

                    && type.isAssignableFrom(fileInPackage.getClass())
                    ) {
                //noinspection unchecked
                result.add((T) fileInPackage);
            }
        }
        return result;
    }

    /**
     * For a file at <source root>/com/foo/x.xml this returns "/com/foo/x.xml".
     */
    public String getResourcePath(PsiFile file) {
        return getResource(file.getContainingDirectory(), file.getName());
    }

    /**
     * A directory's path is built from its parent, so a directory at <source root>/com/foo yields
     * "/com/foo".
     */
    public String getResourcePath(PsiDirectory dir) {
        return getResource(dir.getParentDirectory(), dir.getName());
    }

    /**
     * Returns "" when there is no parent directory. Otherwise it prepends each directory name
     * until a root is met, or until the top when no root matches.
     */
    private String getResource(PsiDirectory dir, String itemName) {
        if (dir == null) {
            return "";
        }
        PsiDirectory currentDir = dir;

        // Get source and content roots of the module or the library roots
        List<String> roots = getRootUrls(currentDir);
        // Build the path up to the root, starting from the item name
        StringBuilder builder = new StringBuilder();
        builder.append(itemName);
        while (currentDir != null) {
            if (!isRoot(currentDir, roots)) {
                String dirName = currentDir.getName();
                builder.insert(0, '/');
                builder.insert(0, dirName);

            } else {
                break;
            }
            currentDir = currentDir.getParentDirectory();
        }
        // The leading slash makes the result absolute relative to the root, for example
        // "/com/foo/x.xml".
        builder.insert(0, '/');
        return builder.toString();
    }

    /**
     * Searches project sources first, then libraries, so a project class shadows a library class
     * with the same name.
     */
    @Nullable
    public PsiClass findEntityClass(String qualifiedName) {
        try {
            PsiClass entityClass = javaPsiFacade.findClass(qualifiedName, GlobalSearchScope.projectScope(project));
            if (entityClass == null) {
                entityClass = javaPsiFacade.findClass(qualifiedName, ProjectScope.getLibrariesScope(project));
            }
            return entityClass;
        } catch (IndexNotReadyException ignored) {
            // Indexes are not ready yet
            return null;
        }
    }

    /**
     * First maps the name to a path, so "com.foo.Bar" becomes "com/foo/Bar.java", and looks for a
     * class with that exact qualified name in the file found. Otherwise it asks JavaPsiFacade for
     * all classes with that name.
     */
    @Nullable
    public PsiClass findSourceClass(String className, GlobalSearchScope scope, boolean sourceFallback) {
        String path = className.replace('.', '/') + ".java";
        PsiJavaFile file = findFile(path, PsiJavaFile.class, scope);

        if (file != null) {
            PsiClass[] classesFromClassFile = file.getClasses();

            if (classesFromClassFile.length != 0) {
                for (PsiClass psiClass : classesFromClassFile) {
                    if (className.equals(psiClass.getQualifiedName())) {
                        return psiClass;
                    }
                }
            }
        }

        PsiClass[] classes = javaPsiFacade.findClasses(className, scope);
        if (classes.length == 0) {
            return null;
        }

        for (PsiClass aClass : classes) {
            // An instance of PsiClassImpl is returned in preference to any other PsiClass
            // implementation found.
            if (aClass instanceof PsiClassImpl) {
                return aClass;
            }
        }

        // When no PsiClassImpl exists, the first found class is returned only if sourceFallback is
        // true. Otherwise the result is null.
        return sourceFallback ? classes[0] : null;
    }
}
