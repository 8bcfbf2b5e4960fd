/*
 * Turns the app components that a project's build declares into BaseProject entries on a
 * StudioProject. For each dependency, it finds the Gradle library named after the dependency's
 * coordinates. It then scans that library's class roots for an XML descriptor whose root tag is
 * app-component, and builds a BaseProject from the descriptor's modules, artifacts, properties and
 * dependsOn list. The dependsOn groups are then linked recursively, either to base projects the
 * StudioProject already lists or to new ones built from a matching "-global" library. Each new
 * base project joins a BaseProjectsGroup of the same name if one exists, or gets a new group.
 */
package com.telsaria.studio.backend.pm;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.base.CubaGradlePlugin;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentResolver {

    public static final Logger log = Logger.getInstance("#AppComponentResolver");
    /**
     * Library names follow this pattern, so a dependency org.sample:reports-global:2.1 is looked
     * up as "Gradle: org.sample:reports-global:2.1".
     */
    private static final String LIBRARY_NAME_TEMPLATE = "Gradle: %s:%s:%s";
    private final Project project;
    /**
     * Maps the files found in library roots to PSI, so their XML root tags can be read.
     */
    private PsiManager psiManager;

    public AppComponentResolver(Project project, PsiManager psiManager) {
        this.project = project;
        this.psiManager = psiManager;
    }

    /**
     * Fetches the instance held by the project's service container rather than building a new one.
     */
    public static AppComponentResolver getInstance(Project project) {
        return ServiceManager.getService(project, AppComponentResolver.class);
    }

    /**
     * Own base projects are cleared first, so each call rebuilds them from the given dependencies.
     * The result is true only when a CUBA base project is among them.
     */
    public boolean resolveAppComponents(StudioProject studioProject, List<AppComponentDependency> componentDependencies) {
        studioProject.clearOwnBaseProjects();

        // Keys are library names. Collectors.toMap throws IllegalStateException if two libraries
        // share a name.
        Map<String, Library> libraryMap = Arrays.stream(LibraryTablesRegistrar.getInstance().getLibraryTable(project).getLibraries())
                .collect(Collectors.toMap(Library::getName, t -> t));

        // The whole loop runs under a read action, because it walks VFS children and reads PSI.
        // That includes the recursive dependsOn resolution.
        return ReadAction.compute(() -> {
            for (AppComponentDependency dependency : componentDependencies) {
                String libraryName = String.format(LIBRARY_NAME_TEMPLATE, dependency.getGroup(), dependency.getName(), dependency.getVersion());
                // A dependency with no matching library is skipped without any log entry.
                if (!libraryMap.containsKey(libraryName))
                    continue;

                XmlFile appComponentDescriptor = findAppComponentDescriptor(libraryMap.get(libraryName));
                if (appComponentDescriptor == null)
                    continue;

                // Only the dependency's group and version are passed on. The base project's name
                // is taken from the group, not from the artifact name.
                BaseProject baseProject = createBaseProjectByAppComponentDescriptor(appComponentDescriptor,
                        studioProject, dependency.getGroup(), dependency.getVersion(), libraryMap);
                if (baseProject != null) {
                    studioProject.addOwnBaseProject(baseProject);
                    // The dependsOn groups are linked only for projects that were actually added.
                    resolveDependsOn(baseProject, studioProject, libraryMap);
                }
            }

            // Succeeds only when one of the resolved components is the CUBA base project. Its
            // group becomes the project's base projects group, and its version the platform version.
            BaseProject cubaProject = studioProject.getCubaProject();
            if (cubaProject != null) {
                studioProject.setBaseProjectsGroup(cubaProject.getGroup());
                studioProject.setPlatformVersion(cubaProject.getVersion());
                return true;
            }

            log.info("CUBA base project not found");
            return false;
        });
    }

    @Nullable
    private XmlFile findAppComponentDescriptor(Library library) {
        // CLASSES roots are the library's binary roots, such as a jar's root. Each one is walked
        // in full.
        VirtualFile[] files = library.getFiles(OrderRootType.CLASSES);
        List<VirtualFile> metaInfComponents = new ArrayList<VirtualFile>();
        for (VirtualFile root : files) {
            // Symlinks are not followed. Any file whose name ends with "-app-component.xml" is
            // collected, whatever directory it sits in.
            VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor(VirtualFileVisitor.NO_FOLLOW_SYMLINKS) {
                @Override
                public boolean visitFile(@NotNull VirtualFile file) {
                    // Returning true for a directory makes the visitor descend into it.
                    if (file.isDirectory())
                        return true;

                    if (file.getName().endsWith("-app-component.xml")) {
                        metaInfComponents.add(file);
                    }

                    return true;
                }
            });
        }

        // Candidates are checked in the order they were found. The first one whose PSI is an
        // XmlFile with an app-component root tag wins, and null means none qualified.
        for (VirtualFile componentFile : metaInfComponents) {
            PsiFile file = psiManager.findFile(componentFile);
            if (file instanceof XmlFile) {
                XmlFile xmlFile = (XmlFile) file;
                XmlTag rootTag = xmlFile.getRootTag();
                if (rootTag != null && "app-component".equals(rootTag.getName())) {
                    return xmlFile;
                }
            }
        }

        return null;
    }

    @SuppressWarnings("ConstantConditions")
    @Nullable
    private BaseProject createBaseProjectByAppComponentDescriptor(@NotNull XmlFile appComponentDescriptor,
                                                                  StudioProject project,
                                                                  String group,
                                                                  String versionForDependencies,
                                                                  Map<String, Library> libraryMap) {
        // The name is the last dot-separated segment of the group, so "org.sample.reports" gives
        // "reports". A group without a dot gives the whole group, since lastIndexOf returns -1.
        String name = group.substring(group.lastIndexOf('.') + 1);
        boolean isCubaProject = CubaConstants.CUBA_BASE_PROJECT_ARTIFACTS.contains(group);
        BaseProject baseProject = new BaseProject(this.project, name, group, versionForDependencies, isCubaProject);

        XmlTag rootTag = appComponentDescriptor.getRootTag();
        // A descriptor whose root tag is not app-component yields null. The caller then either
        // skips it or logs an error.
        if (rootTag != null && "app-component".equals(rootTag.getName())) {
            String dependsOn = rootTag.getAttributeValue("dependsOn");
            if (StringUtils.isNotBlank(dependsOn)) {
                // Splits on a comma plus any whitespace after it, so "a.b, c.d" gives ["a.b",
                // "c.d"]. The values are appended to the existing list.
                baseProject.getArtifactGroupDependsOn().addAll(Splitter.on(Pattern.compile(",\\s*")).splitToList(dependsOn));
            }

            for (XmlTag moduleTag : rootTag.findSubTags("module")) {
                String moduleName = moduleTag.getAttributeValue("name");
                if (StringUtils.isBlank(moduleName))
                    continue;

                // If a module has no artifact tag without a configuration attribute, artifactId
                // stays empty. The lookup below then searches for a name like "Gradle:
                // group::version".
                String artifactId = "";
                for (XmlTag artifactTag : moduleTag.findSubTags("artifact")) {
                    // Artifacts with a configuration attribute are skipped. The first one without
                    // it supplies the artifact id.
                    if (artifactTag.getAttribute("configuration") != null)
                        continue;

                    artifactId = artifactTag.getAttributeValue("name");
                    break;
                }

                String libraryName = String.format(LIBRARY_NAME_TEMPLATE, group, artifactId, versionForDependencies);
                // A module is added only when its library is present. Its properties are recorded
                // either way.
                if (libraryMap.keySet().contains(libraryName)) {
                    baseProject.addBaseModule(moduleName, artifactId, libraryMap.get(libraryName));
                }

                for (XmlTag propertyTag : moduleTag.findSubTags("property")) {
                    String propertyName = propertyTag.getAttributeValue("name");
                    if (StringUtils.isBlank(propertyName))
                        continue;

                    // The value is passed as read, so a property tag without a value attribute
                    // gives a null value.
                    baseProject.addProperty(moduleName, propertyName, propertyTag.getAttributeValue("value"));
                }
            }

            // The group is resolved after the modules and properties are filled in.
            resolveAppComponentGroups(baseProject, project);

            return baseProject;
        }

        return null;
    }

    /**
     * Rebuilds the dependsOn list from the artifact groups named in the descriptor. Each group is
     * either matched to an existing base project or built from a library, and new projects are
     * resolved the same way, to any depth.
     */
    private void resolveDependsOn(BaseProject baseProject, StudioProject studioProject, Map<String, Library> libraryMap) {
        baseProject.getDependsOn().clear();
        if (baseProject.getArtifactGroupDependsOn().isEmpty())
            return;

        for (String dependsOnGroup : baseProject.getArtifactGroupDependsOn()) {
            if (resolveDependsOnByExist(baseProject, studioProject, dependsOnGroup))
                continue;

            // Takes the first library whose name starts with "Gradle: <group>:" and contains
            // "-global:". For group org.sample.reports, "Gradle:
            // org.sample.reports:reports-global:2.1" qualifies.
            String key = libraryMap.keySet().stream()
                    .filter(k -> k.startsWith("Gradle: " + dependsOnGroup + ":"))
                    .filter(k -> k.contains("-global:")).findFirst().orElse(null);
            if (key == null)
                continue;

            XmlFile appComponentDescriptor = findAppComponentDescriptor(libraryMap.get(key));
            if (appComponentDescriptor == null)
                continue;

            // The version is whatever follows the last colon, so the key above gives "2.1".
            String version = key.substring(key.lastIndexOf(":") + 1);
            BaseProject dependsOnProject = createBaseProjectByAppComponentDescriptor(appComponentDescriptor, studioProject,
                    dependsOnGroup, version, libraryMap);

            // A project built here is attached only through this dependsOn list, not added to the
            // StudioProject's own base projects.
            if (dependsOnProject != null) {
                baseProject.getDependsOn().add(dependsOnProject);
                if (!dependsOnProject.getArtifactGroupDependsOn().isEmpty()) {
                    resolveDependsOn(dependsOnProject, studioProject, libraryMap);
                }
            } else {
                // Reached when the descriptor's root tag is not app-component, so no project could
                // be built.
                log.error("Cannot load base project with component id '" + dependsOnGroup + "'");
            }
        }
    }

    /**
     * Links the first base project in allBaseProjects whose artifact group equals the given group.
     * It returns true so the caller skips loading that group from a library.
     */
    private boolean resolveDependsOnByExist(BaseProject baseProject, StudioProject studioProject, String dependsOnGroup) {
        for (BaseProject otherBaseProject : studioProject.allBaseProjects()) {
            if (Objects.equals(dependsOnGroup, otherBaseProject.getArtifactGroup())) {
                baseProject.getDependsOn().add(otherBaseProject);
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves a base project's group unchanged if it already has one.
     */
    private void resolveAppComponentGroups(BaseProject baseProject, StudioProject studioProject) {
        if (baseProject.getGroup() != null)
            return;

        // Every CUBA base artifact shares the group "platform". Any other component gets a group
        // named after its own short name.
        String groupName = CubaConstants.CUBA_BASE_PROJECT_ARTIFACTS.contains(baseProject.getArtifactGroup()) ? "platform" : baseProject.getName();
        if (resolveExistAppComponentGroup(baseProject, studioProject, groupName))
            return;

        // The plugin takes the base project's version, and so does the new group.
        CubaGradlePlugin cubaGradlePlugin = new CubaGradlePlugin(baseProject.getVersion());
        // The built group also takes a platform version (the same version, as for the plugin) and
        // the common model's base projects, which this project's base projects are not: it gets
        // none, and each base project is given its group below.
        BaseProjectsGroup group = new BaseProjectsGroup(groupName, baseProject.getVersion(), baseProject.getVersion(),
                new ArrayList<>(), Collections.singletonList(cubaGradlePlugin), Studio.getTemplatesPath());
        baseProject.setGroup(group);
    }

    /**
     * Reuses the group of the first base project whose group has the wanted name. This lets
     * components of one kind share a single group object.
     */
    private boolean resolveExistAppComponentGroup(BaseProject baseProject, StudioProject studioProject, String groupName) {
        for (BaseProject otherBaseProject : studioProject.allBaseProjects()) {
            BaseProjectsGroup group = otherBaseProject.getGroup();
            if (Objects.equals(group.getName(), groupName)) {
                baseProject.setGroup(group);
                return true;
            }
        }

        return false;
    }

    /**
     * One app component that the project's build depends on, by its Maven coordinates.
     */
    public static class AppComponentDependency {
        /**
         * Maven group id, used in library names and as the source of the base project's name.
         */
        private final String group;
        private final String name;
        private final String version;

        /**
         * Values are stored as given, with no checks for null or blank.
         */
        public AppComponentDependency(String group, String name, String version) {
            this.group = group;
            this.name = name;
            this.version = version;
        }

        public String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }
}
