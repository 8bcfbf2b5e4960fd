/*
 * Base for one module of a project. It holds the module's name and description, volatile
 * references to its loaded config files, its view files, the base modules it builds on and its
 * Maven dependencies. It resolves source paths under <project>/modules/<name>/src. Each subclass
 * decides through acceptsModule which base-project modules match it. addBaseModules uses that test
 * to gather modules from a base project or, failing that, from the projects it depends on.
 */
package com.telsaria.studio.common.model;

import com.telsaria.studio.common.PathFlag;
import com.telsaria.studio.common.model.project.BaseModule;
import com.telsaria.studio.common.model.project.BaseProject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class Module {

    public static final String MAVEN_DEPENDENCIES = "mavenDependencies";

    protected Project project;
    protected final String name;
    protected final String description;
    protected volatile XmlFile screenConfig;
    protected volatile ModuleFile menuConfig;
    protected volatile ModuleResource serviceConfig;
    protected volatile PersistenceConfig persistenceConfig;
    protected volatile MetadataConfig metadataConfig;
    protected Set<ViewFile> viewConfigs = new HashSet<>();
    protected List<BaseModule> baseModules = new ArrayList<>();
    protected LinkedHashSet<Dependency> mavenDependencies = new LinkedHashSet<>();

    /**
     * One instance shared by all modules. The Gui, Web and Desktop modules set it in their
     * constructors, so any use of their screen config fails with IllegalStateException instead of
     * a null dereference.
     */
    protected static final XmlFile emptyScreenConfig = new EmptyScreenConfig();

    public Module(Project project, String name, String description) {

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

    public ModuleFile getMenuConfig() {
        return menuConfig;
    }

    public void setMenuConfig(ModuleFile menuConfig) {
        this.menuConfig = menuConfig;
    }

    public MetadataConfig getMetadataConfig() {
        return metadataConfig;
    }

    public void setMetadataConfig(MetadataConfig metadataConfig) {
        this.metadataConfig = metadataConfig;
    }

    public PersistenceConfig getPersistenceConfig() {
        return persistenceConfig;
    }

    public void setPersistenceConfig(PersistenceConfig persistenceConfig) {
        this.persistenceConfig = persistenceConfig;
    }

    public LinkedHashSet<Dependency> getMavenDependencies() {
        return mavenDependencies;
    }

    public void setMavenDependencies(LinkedHashSet<Dependency> mavenDependencies) {
        this.mavenDependencies = mavenDependencies;
    }

    public Set<ViewFile> getViewConfigs() {
        return viewConfigs;
    }

    /**
     * Returns a new set holding only the view files whose isValid is true. The set is a copy, so
     * adding to it leaves viewConfigs unchanged. Its order follows the HashSet's iteration order.
     */
    public Set<ViewFile> getViewConfigForProjectModule() {
        Set<ViewFile> result = new LinkedHashSet<>();
        for (ViewFile viewFile : viewConfigs) {
            if (viewFile.isValid()) {
                result.add(viewFile);
            }
        }
        return result;
    }

    public void addViewConfig(ViewFile viewFile) {
        viewConfigs.add(viewFile);
    }

    public ModuleResource getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(ModuleResource serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    public Path getSrcPath() {
        return Paths.get(project.getPath(), "modules", name, "src");
    }

    public Path getWebPath() {
        return Paths.get(project.getPath(), "modules", name, "web");
    }

    /**
     * Paths.get joins the parts. For example, relative path "a/b.xml" with project path P and
     * module "core" gives P/modules/core/src/a/b.xml.
     */
    public Path resolveSrcPath(String relativePath) {
        return Paths.get(getSrcPath().toString(), relativePath);
    }

    public Path javaSourcePath(String className) {
        return resolveSrcPathWithExtension(className, ".java");
    }

    /**
     * Turns dots into slashes: "a.b.Foo" with ".java" resolves to src/a/b/Foo.java.
     */
    public Path resolveSrcPathWithExtension(String fqn, String extension) {
        return resolveSrcPath(fqn.replace('.', '/') + extension);
    }

    public Path groovySourcePath(String className) {
        return resolveSrcPathWithExtension(className, ".groovy");
    }

    /**
     * Prefers Groovy. If the .groovy file exists, its path comes back with flag false; otherwise
     * the .java path comes back with flag true, whether or not that file exists.
     */
    public PathFlag findSourceFile(String className) {
        Path groovyPath = groovySourcePath(className);

        if (Files.exists(groovyPath)) {
            return new PathFlag(groovyPath, false);
        } else {
            return new PathFlag(javaSourcePath(className), true);
        }
    }

    /**
     * The module name plus "Module": "core" gives "coreModule", and "web-toolkit" gives
     * "web-toolkitModule".
     */
    public String getGradleBuildVariableName() {
        return name + "Module";
    }

    public List<BaseModule> getBaseModules() {
        return baseModules;
    }

    public abstract boolean acceptsModule(BaseModule baseModule);

    /**
     * Adds each accepted module of baseProject that is not already in the list. Only if none was
     * newly added does it look one level down, at each project in getDependsOn, and add the
     * accepted modules from those; dependencies of dependencies are not visited. A project whose
     * accepted modules are all already present also counts as none added, so its dependencies are
     * searched too.
     */
    public void addBaseModules(BaseProject baseProject) {
        boolean foundFromTheSameProject = false;
        for (BaseModule baseModule : baseProject.getModules()) {
            if (!this.acceptsModule(baseModule)) {
                continue;
            }
            if (!baseModules.contains(baseModule)) {
                baseModules.add(baseModule);
                foundFromTheSameProject = true;
            }
        }
        if (!foundFromTheSameProject) {
            for (BaseProject dependsOnProject : baseProject.getDependsOn()) {
                for (BaseModule baseModule : dependsOnProject.getModules()) {
                    if (!this.acceptsModule(baseModule)) {
                        continue;
                    }
                    if (!baseModules.contains(baseModule)) {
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
