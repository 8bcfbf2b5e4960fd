/*
 * Models one module of a project. It holds the module's name and description, its source and web
 * directories under the project's modules folder, the configuration files found in it (screen,
 * menu, service, persistence, metadata, view and REST configs), its Maven dependencies and its
 * base modules. Path helpers turn dotted class names into source file paths and prefer a Groovy
 * file when one exists. Subclasses decide through acceptsBaseModule which base modules fit, and
 * collectBaseModules uses that to gather them.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.SourceLocation;
import com.telsaria.studio.common.model.module.BaseModule;
import com.telsaria.studio.common.model.module.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AppModule {
    public static final String MAVEN_DEPENDENCIES = "mavenDependencies";

    protected Project project;

    protected final String name;

    protected final String description;

    /**
     * Volatile, so a config set by one thread is seen by readers on other threads; the collections
     * below are not marked this way.
     */
    protected volatile XmlConfig screenConfig;

    protected volatile XmlResource2 menuConfig;

    protected volatile SourceFile serviceConfig;

    protected volatile ModuleFile persistenceConfig;

    protected List<ModuleDocument> metadataConfigs = new ArrayList<>();

    protected Set<ModuleDocument2> viewConfigs = new HashSet<>();

    protected Set<XmlFileResource> restServiceConfigs = new HashSet<>();

    protected Set<XmlResource> restQueryConfigs = new HashSet<>();

    protected List<BaseModule> baseModules = new ArrayList<>();

    protected LinkedHashSet<ConfigArtifact> mavenDependencies = new LinkedHashSet<>();

    /**
     * A single instance shared by every AppModule and subclass, created when the class loads.
     */
    protected static final XmlConfig defaultScreenConfig = new UninitializedScreenConfig();

    public AppModule(Project project, String name, String description) {
        // Each argument is checked, so a null project, name or description throws
        // NullPointerException before any field is set.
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

    public XmlConfig getScreenConfig() {
        return screenConfig;
    }

    public void setScreenConfig(XmlConfig screenConfig) {
        this.screenConfig = screenConfig;
    }

    public XmlResource2 getMenuConfig() {
        return menuConfig;
    }

    public void setMenuConfig(XmlResource2 menuConfig) {
        this.menuConfig = menuConfig;
    }

    public List<ModuleDocument> getMetadataConfigs() {
        return metadataConfigs;
    }

    public void setMetadataConfigs(List<ModuleDocument> metadataConfigs) {
        this.metadataConfigs = metadataConfigs;
    }

    public ModuleFile getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(ModuleFile persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    public LinkedHashSet<ConfigArtifact> getMavenDependencies() {
        return mavenDependencies;
    }

    public void setMavenDependencies(LinkedHashSet<ConfigArtifact> mavenDependencies) {
        this.mavenDependencies = mavenDependencies;
    }

    public Set<ModuleDocument2> getViewConfigs() {
        return viewConfigs;
    }

    /**
     * Returns a new set holding only the entries whose isValid is true, and leaves viewConfigs
     * unchanged.
     */
    public Set<ModuleDocument2> getViewConfigForProjectModule() {
        Set<ModuleDocument2> forProject = new LinkedHashSet<>();
        for (ModuleDocument2 cfg : viewConfigs) {
            if (cfg.isValid())
                forProject.add(cfg);
        }
        return forProject;
    }

    public Set<XmlFileResource> getRestServiceConfigs() {
        return restServiceConfigs;
    }

    public Set<XmlResource> getRestQueryConfigs() {
        return restQueryConfigs;
    }

    public void addViewConfig(ModuleDocument2 doc) {
        viewConfigs.add(doc);
    }

    public SourceFile getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(SourceFile serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public Path getSrcPath() {
        // For project path "/work/app" and name "core", this gives "/work/app/modules/core/src".
        return Paths.get(project.getPath(), "modules", name, "src");
    }

    public Path getWebPath() {
        return Paths.get(project.getPath(), "modules", name, "web");
    }

    public Path resolveSrcPath(String relativePath) {
        return Paths.get(getSrcPath().toString(), relativePath);
    }

    public Path javaPath(String clazz) {
        return resolvePath(clazz, ".java");
    }

    public Path resolvePath(String clazz, String ext) {
        // Dots become slashes before the extension is added: "a.b.Foo" with ".java" gives
        // src/a/b/Foo.java.
        return resolveSrcPath(clazz.replace('.', '/') + ext);
    }

    public Path groovyPath(String clazz) {
        return resolvePath(clazz, ".groovy");
    }

    public SourceLocation findSourceFile(String clazz) {
        Path groovy = groovyPath(clazz);
        // The Groovy file wins when it exists on disk; otherwise the Java path is returned whether
        // or not that file exists.
        if (Files.exists(groovy))
            return new SourceLocation(groovy, false);
        else
            return new SourceLocation(javaPath(clazz), true);
    }

    public String getGradleBuildVariableName() {
        // The name "core" gives "coreModule".
        return name + "Module";
    }

    public List<BaseModule> getBaseModules() {
        return baseModules;
    }

    public abstract boolean acceptsBaseModule(BaseModule baseModule);

    public void collectBaseModules(BaseProject baseProject) {
        // Set only when a module is newly added from baseProject itself.
        boolean current = false;
        for (BaseModule module : baseProject.getModules()) {
            if (acceptsBaseModule(module)
                    && !baseModules.contains(module)) {
                baseModules.add(module);
                current = true;
            }
        }
        // Dependencies are searched only when baseProject added nothing new, and only one level
        // deep, so a dependency's own dependencies are not visited. For example, if every accepted
        // module of baseProject is already in baseModules, its dependencies are scanned instead.
        if (!current) {
            for (BaseProject dependency : baseProject.getDependsOn()) {
                for (BaseModule module : dependency.getModules()) {
                    if (acceptsBaseModule(module)
                            && !baseModules.contains(module))
                        baseModules.add(module);
                }
            }
        }
    }

    @Override
    public String toString() {
        return description;
    }
}
