// Stands in for the IntelliJ host's project model (part of the host example PluginHost): the
// project's modules as the IDE reads them from the folder's .idea/modules.xml and the modules' .iml
// files (name, content roots, source folders, module dependencies), each module with its
// ModuleRootManager. A folder without .idea/modules.xml has no modules.
package com.telsaria.studio.host;

import com.intellij.mock.MockComponentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.impl.scopes.ModuleWithDependenciesScope;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaModuleSourceRootTypes;
import org.jetbrains.jps.model.java.JavaSourceRootProperties;
import org.jetbrains.jps.model.module.JpsModuleSourceRoot;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads from each .iml only the name, content roots, source folders and module-type order entries;
 * the IDE also reads exclude folders, library and SDK entries and a source folder's packagePrefix,
 * which this stub drops, so no module has libraries and getExcludeRoots is always empty.
 */
class HostModuleManager extends ModuleManager {
    private final Map<String, HostModule> modules = new LinkedHashMap<>();

    HostModuleManager(Project project, Path projectDir) throws Exception {
        Path modulesXml = projectDir.resolve(".idea/modules.xml");
        if (!Files.exists(modulesXml)) {
            return;
        }
        Map<HostModule, List<Element>> dependencies = new LinkedHashMap<>();
        for (Element entry : elements(read(modulesXml), "module")) {
            Path iml = Path.of(entry.getAttribute("filepath").replace("$PROJECT_DIR$", projectDir.toString()));
            String moduleDir = iml.getParent().toString();
            HostModule module = new HostModule(project, iml.getFileName().toString().replaceFirst("\\.iml$", ""));
            Element imlRoot = read(iml);
            for (Element content : elements(imlRoot, "content")) {
                List<SourceFolder> sources = elements(content, "sourceFolder").stream()
                        .map(f -> sourceFolder(url(f, moduleDir), Boolean.parseBoolean(f.getAttribute("isTestSource"))))
                        .collect(Collectors.toList());
                module.roots.entries.add(contentEntry(url(content, moduleDir), sources));
            }
            dependencies.put(module, elements(imlRoot, "orderEntry"));
            modules.put(module.getName(), module);
        }
        dependencies.forEach((module, entries) -> entries.stream()
                .filter(e -> "module".equals(e.getAttribute("type")))
                .map(e -> modules.get(e.getAttribute("module-name")))
                .forEach(module.roots.dependencies::add));
    }

    @NotNull
    @Override
    public Module[] getModules() {
        return modules.values().toArray(Module.EMPTY_ARRAY);
    }

    private static Element read(Path xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile()).getDocumentElement();
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList found = parent.getElementsByTagName(tag);
        return IntStream.range(0, found.getLength()).mapToObj(i -> (Element) found.item(i)).collect(Collectors.toList());
    }

    private static String url(Element element, String moduleDir) {
        // the folder's url as the IDE keeps it, with the module's folder filled in and ".." resolved
        String path = element.getAttribute("url").replace("file://", "").replace("$MODULE_DIR$", moduleDir);
        return "file://" + Path.of(path).normalize().toString().replace(File.separatorChar, '/');
    }

    private static VirtualFile file(String url) {
        return VirtualFileManager.getInstance().findFileByUrl(url);
    }

    private static ContentEntry contentEntry(String url, List<SourceFolder> sources) {
        return new ContentEntry() {
            public SourceFolder @NotNull [] getSourceFolders() {
                return sources.toArray(new SourceFolder[0]);
            }

            public @NotNull String getUrl() {
                return url;
            }

            public VirtualFile getFile() {
                return file(url);
            }
        };
    }

    private static SourceFolder sourceFolder(String url, boolean test) {
        return new SourceFolder() {
            public boolean isTestSource() {
                return test;
            }

            public @NotNull JpsModuleSourceRootType<?> getRootType() {
                return JavaModuleSourceRootTypes.SOURCES;
            }

            @SuppressWarnings("unchecked")
            public @NotNull JpsModuleSourceRoot getJpsElement() {
                // a Java source root of hand-written sources
                return new JpsModuleSourceRoot() {
                    public <P> P getProperties(@NotNull JpsModuleSourceRootType<P> type) {
                        return type == JavaModuleSourceRootTypes.SOURCES ? (P) (JavaSourceRootProperties) () -> false : null;
                    }
                };
            }

            public VirtualFile getFile() {
                return file(url);
            }

            public @NotNull String getUrl() {
                return url;
            }
        };
    }

    /** A module of the project: its name, its root manager and, as a component, its project. */
    private static class HostModule extends MockComponentManager implements Module {
        private final Project project;
        private final String name;
        private final HostRootManager roots = new HostRootManager(this);

        HostModule(Project project, String name) {
            super(project.getPicoContainer(), project);
            this.project = project;
            this.name = name;
            registerService(ModuleRootManager.class, roots);
        }

        @Override
        public <T> T getComponent(@NotNull Class<T> interfaceClass) {
            return interfaceClass == Project.class ? interfaceClass.cast(project) : super.getComponent(interfaceClass);
        }

        @NotNull
        @Override
        public String getName() {
            return name;
        }

        /** The files under the module's content roots. */
        @NotNull
        @Override
        public GlobalSearchScope getModuleScope() {
            return new GlobalSearchScope(project) {
                public boolean contains(@NotNull VirtualFile file) {
                    return Arrays.stream(roots.getContentRoots()).anyMatch(root -> VfsUtilCore.isAncestor(root, file, false));
                }

                public boolean isSearchInModuleContent(@NotNull Module aModule) {
                    return aModule == HostModule.this;
                }

                public boolean isSearchInLibraries() {
                    return false;
                }
            };
        }

        // the host has no libraries: the scope with libraries is the module's content
        @NotNull
        @Override
        public GlobalSearchScope getModuleWithLibrariesScope() {
            return getModuleScope();
        }

        @NotNull
        @Override
        public GlobalSearchScope getModuleWithDependenciesScope() {
            return withDependenciesScope();
        }

        @NotNull
        @Override
        public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
            // includeTests is ignored: test source folders stay in the scope, where the IDE leaves
            // them out for false.
            return withDependenciesScope();
        }

        // the IDE's scope of a module with its dependencies (the modules its .iml names, and theirs), whose roots are
        // their source roots (the host has no libraries)
        private GlobalSearchScope withDependenciesScope() {
            Set<HostModule> modules = new LinkedHashSet<>();
            withDependencies(this, modules);
            return new ModuleWithDependenciesScope(project) {
                @NotNull
                public Collection<VirtualFile> getRoots() {
                    return modules.stream().flatMap(module -> Arrays.stream(module.roots.getContentEntries()))
                            .flatMap(entry -> Arrays.stream(entry.getSourceFolders()))
                            .map(SourceFolder::getFile).filter(f -> f != null).collect(Collectors.toList());
                }

                public boolean contains(@NotNull VirtualFile file) {
                    return modules.stream().anyMatch(module -> module.getModuleScope().contains(file));
                }

                public boolean isSearchInModuleContent(@NotNull Module aModule) {
                    return modules.contains(aModule);
                }

                public boolean isSearchInLibraries() {
                    return false;
                }
            };
        }

        /**
         * Follows every dependency and theirs in turn, while the IDE's scope with dependencies
         * goes past a direct dependency only through exported ones.
         */
        private static void withDependencies(HostModule module, Set<HostModule> modules) {
            if (modules.add(module)) {
                module.roots.dependencies.stream().filter(dependency -> dependency != null)
                        .forEach(dependency -> withDependencies((HostModule) dependency, modules));
            }
        }

        @NotNull
        @Override
        public GlobalSearchScope getModuleWithDependentsScope() {
            // Unlike the IDE, whose scope here also holds the modules that depend on this one,
            // this stub answers only the module's own content.
            return getModuleScope();
        }

        @NotNull
        @Override
        public GlobalSearchScope getModuleTestsWithDependentsScope() {
            return getModuleScope();
        }

        @NotNull
        @Override
        public GlobalSearchScope getModuleRuntimeScope(boolean includeTests) {
            // includeTests is ignored and no dependency or library is added, unlike the IDE's
            // runtime scope.
            return getModuleScope();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static class HostRootManager extends ModuleRootManager {
        private final Module module;
        private final List<ContentEntry> entries = new ArrayList<>();
        private final List<Module> dependencies = new ArrayList<>();

        HostRootManager(Module module) {
            this.module = module;
        }

        @NotNull
        @Override
        public Module getModule() {
            return module;
        }

        @NotNull
        @Override
        public ContentEntry[] getContentEntries() {
            return entries.toArray(new ContentEntry[0]);
        }

        @NotNull
        @Override
        public VirtualFile[] getContentRoots() {
            return entries.stream().map(ContentEntry::getFile).filter(f -> f != null).toArray(VirtualFile[]::new);
        }

        @Override
        public boolean isDependsOn(@NotNull Module module) {
            return dependencies.contains(module);
        }

        @NotNull
        @Override
        public Module[] getDependencies() {
            return dependencies.toArray(Module.EMPTY_ARRAY);
        }

        @NotNull
        @Override
        public VirtualFile[] getExcludeRoots() {
            return VirtualFile.EMPTY_ARRAY;
        }
    }
}
