/*
 * Holds the settings used to create a project, either left empty for the setters to fill or copied
 * from an existing StudioProject. The root path is derived from the root package by its setter
 * rather than set directly, and a blank module prefix reads as "app". allBaseProjects merges the
 * own base projects with every project their allDependsOn returns, removes duplicates and sorts
 * the result.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.model.Service;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class ProjectCreationInfo {

    private String path;
    private String name;

    private String namespace;
    private String rootPackage;
    private String rootPath;

    private List<Repository> repositories = new ArrayList<>();

    private BaseProjectsGroup baseProjectsGroup;
    private String modulePrefix;

    private DbProperties mainDbProperties;

    private String copyright;
    private String classComment;

    private List<Service> services = new ArrayList<>();
    private List<BaseProject> ownBaseProjects = new ArrayList<>();

    public ProjectCreationInfo() {
    }

    /**
     * Services and own base projects are added to this object's own lists, so changing these lists
     * does not resize the project's lists. Repositories are not copied and start empty.
     */
    public ProjectCreationInfo(StudioProject project) {
        this.path = project.getPath();
        this.name = project.getName();
        this.namespace = project.getNamespace();
        this.rootPackage = project.getRootPackage();
        this.rootPath = project.getRootPath();
        this.baseProjectsGroup = project.getBaseProjectsGroup();
        this.modulePrefix = project.getModulePrefix();
        this.mainDbProperties = project.getMainDbProperties();
        this.copyright = project.getCopyright();
        this.classComment = project.getClassComment();
        this.services.addAll(project.getServices());
        this.ownBaseProjects.addAll(project.getOwnBaseProjects());
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getRootPackage() {
        return rootPackage;
    }

    public void setRootPackage(String rootPackage) {
        // The root path is recomputed only when the package actually changes; for example,
        // "com.example.app" gives "com/example/app", and null gives a null path.
        if (!Objects.equals(rootPackage, this.rootPackage)) {
            this.rootPackage = rootPackage;
            this.rootPath = this.rootPackage == null ? null : this.rootPackage.replace(".", "/");
        }
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Returns the live list, so repositories are added by changing it directly.
     */
    public List<Repository> getRepositories() {
        return repositories;
    }

    // First repository, or null if there are none
    public Repository getRepository() {
        return repositories.isEmpty() ? null : repositories.get(0);
    }

    public BaseProjectsGroup getBaseProjectsGroup() {
        return baseProjectsGroup;
    }

    public void setBaseProjectsGroup(BaseProjectsGroup baseProjectsGroup) {
        this.baseProjectsGroup = baseProjectsGroup;
    }

    public void setModulePrefix(String modulePrefix) {
        this.modulePrefix = modulePrefix;
    }

    public String getModulePrefix() {
        // Null, empty or whitespace-only values read as "app"; the stored field is left unchanged.
        return StringUtils.isNotBlank(modulePrefix) ? modulePrefix : "app";
    }

    public void setMainDbProperties(DbProperties mainDbProperties) {
        this.mainDbProperties = mainDbProperties;
    }

    public DbProperties getMainDbProperties() {
        return mainDbProperties;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getClassComment() {
        return classComment;
    }

    public List<Service> getServices() {
        return services;
    }

    public List<BaseProject> getOwnBaseProjects() {
        return ownBaseProjects;
    }

    // Own base projects plus all their dependencies, sorted
    public List<BaseProject> allBaseProjects() {
        // Starts with the own projects, then adds each dependency once, using equals through
        // contains, so a dependency shared by several own projects appears only once. The final
        // sort uses BaseProject's compareTo.
        List<BaseProject> projects = new ArrayList<>(ownBaseProjects);
        for (BaseProject project : ownBaseProjects) {
            Collection<BaseProject> dependsOn = project.allDependsOn();
            for (BaseProject bp : dependsOn) {
                if (!projects.contains(bp)) {
                    projects.add(bp);
                }
            }
        }
        projects.sort(BaseProject::compareTo);
        return projects;
    }
}
