/*
 * Base for project modules: it holds a module's name, description, parsed configuration files and
 * base modules, and derives its folders under <project>/modules/<name>. Subclasses decide through
 * acceptsModule which base modules fit; collectBaseModules applies that test to a base project
 * and, when nothing there is added, to the projects it depends on. Config references are volatile
 * so a reference set from one thread is seen by others, while the collections are plain and
 * returned live, so callers change the module's own state through them.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.SourceFile;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractModule {
    public static final String MAVEN_DEPENDENCIES = "mavenDependencies";

    protected Project project;
    protected final String name;
    protected final String description;
    protected volatile XmlFile screenConfig;
    protected volatile XmlResource2 menuConfig;
    protected volatile XmlResource serviceConfig;
    protected volatile PersistenceConfig persistenceConfig;
    /**
     * Collections start empty; setters may replace them.
     */
    protected List<ParsedXmlFile> metadataConfigs = new ArrayList<>();
    protected Set<ModuleResource> viewConfigs = new HashSet<>();
    protected Set<ModuleXmlResource> restServiceConfigs = new HashSet<>();
    protected Set<ModuleXmlFile> restQueryConfigs = new HashSet<>();
    protected List<BaseModule> baseModules = new ArrayList<>();
    /**
     * Keeps insertion order and drops duplicates by DependencyDeclaration equality.
     */
    protected LinkedHashSet<DependencyDeclaration> mavenDependencies = new LinkedHashSet<>();
    /**
     * Shared placeholder screen config that subclasses such as WebModule install in their
     * constructor.
     */
    protected static final XmlFile defaultScreenConfig = new UninitializedScreenConfig();

    public AbstractModule(Project project, String name, String description) {
        // A null project, name or description fails here with NullPointerException, so paths and
        // toString can rely on them.
        Objects.requireNonNull(project);
        Objects.requireNonNull(name);
        Objects.requireNonNull(description);

        this.project = project;
        this.name = name;
        this.description = description;
    }

    public Project getProject() {
        return project;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public XmlFile getScreenConfig() {
        return screenConfig;
    }

    public void setScreenConfig(XmlFile screenConfig) {
        this.screenConfig = screenConfig;
    }

    public XmlResource2 getMenuConfig() {
        return menuConfig;
    }

    public void setMenuConfig(XmlResource2 menuConfig) {
        this.menuConfig = menuConfig;
    }

    public List<ParsedXmlFile> getMetadataConfigs() {
        return metadataConfigs;
    }

    public void setMetadataConfigs(List<ParsedXmlFile> metadataConfigs) {
        this.metadataConfigs = metadataConfigs;
    }

    public PersistenceConfig getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    public LinkedHashSet<DependencyDeclaration> getMavenDependencies() {
        return mavenDependencies;
    }

    public void setMavenDependencies(LinkedHashSet<DependencyDeclaration> mavenDependencies) {
        this.mavenDependencies = mavenDependencies;
    }

    public Set<ModuleResource> getViewConfigs() {
        return viewConfigs;
    }

    /**
     * Builds a new set holding only the view configs flagged valid, in the iteration order of the
     * stored hash set; the stored set is left unchanged.
     */
    public Set<ModuleResource> getViewConfigForProjectModule() {
        Set<ModuleResource> viewConfigs = new LinkedHashSet<>();
        for (ModuleResource viewConfig : this.viewConfigs) {
            if (viewConfig.isValid()) {
                viewConfigs.add(viewConfig);
            }
        }

        return viewConfigs;
    }

    public Set<ModuleXmlResource> getRestServiceConfigs() {
        return restServiceConfigs;
    }

    public Set<ModuleXmlFile> getRestQueryConfigs() {
        return restQueryConfigs;
    }

    public void addViewConfig(ModuleResource moduleResource) {
        viewConfigs.add(moduleResource);
    }

    public XmlResource getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(XmlResource serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    /**
     * E.g. project path "/p" and name "core" give "/p/modules/core"; subclasses may override this.
     */
    public Path getPath() {
        return Paths.get(project.getPath(), "modules", name);
    }

    public Path getSrcPath() {
        return Paths.get(project.getPath(), "modules", name, "src");
    }

    public Path getWebPath() {
        return Paths.get(project.getPath(), "modules", name, "web");
    }

    /**
     * Resolved against src, e.g. "com/a/Foo.java" gives "/p/modules/core/src/com/a/Foo.java".
     */
    public Path resolveSrcPath(String first) {
        return Paths.get(getSrcPath().toString(), first);
    }

    public Path getJavaSourcePath(String fqn) {
        return resolveSourcePath(fqn, ".java");
    }

    public Path resolveSourcePath(String fqn, String extension) {
        // Dots become slashes: "com.a.Foo" with ".java" gives src/com/a/Foo.java.
        return resolveSrcPath(fqn.replace('.', '/') + extension);
    }

    public Path getGroovySourcePath(String fqn) {
        return resolveSourcePath(fqn, ".groovy");
    }

    public SourceFile getSourceFile(String fqn) {
        // A Groovy file wins when it exists on disk; otherwise the Java path is returned whether
        // or not that file exists, with the flag set to true.
        Path path = getGroovySourcePath(fqn);
        if (Files.exists(path)) {
            return new SourceFile(path, false);
        } else {
            return new SourceFile(getJavaSourcePath(fqn), true);
        }
    }

    public String getGradleBuildVariableName() {
        // E.g. "core" gives "coreModule".
        return name + "Module";
    }

    public List<BaseModule> getBaseModules() {
        return baseModules;
    }

    public abstract boolean acceptsModule(BaseModule module);

    /**
     * Adds each accepted base module not already in the list, e.g. a core module picks up the base
     * project's core module and then skips the dependencies. The flag is raised only for modules
     * newly added here, so if every match was already present from an earlier call, dependencies
     * are searched too. Calls accumulate; nothing is removed.
     */
    public void collectBaseModules(BaseProject baseProject) {
        boolean isProjectModuleExists = false;
        for (BaseModule baseModule : baseProject.getModules()) {
            if (acceptsModule(baseModule) && !baseModules.contains(baseModule)) {
                baseModules.add(baseModule);
                isProjectModuleExists = true;
            }
        }

        // nothing matched in the project itself, so look in the projects it depends on
        if (!isProjectModuleExists) {
            for (BaseProject dependency : baseProject.getDependsOn()) {
                for (BaseModule baseModule : dependency.getModules()) {
                    if (acceptsModule(baseModule) && !baseModules.contains(baseModule)) {
                        baseModules.add(baseModule);
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return description;
    }
}
