/*
 * Describes one base project a studio project can build on. It holds the project's name and
 * artifact group, the projects it depends on and its modules. It also holds the entities, screens,
 * enums and views it provides, plus the per-tier application properties and database tables it
 * contributes. Subclasses fill these in their constructors, a ProjectGroup sets the back reference
 * to itself, and lookups search the collections by fully qualified name or by module class.
 * Sorting projects with compareTo places each one after its dependencies.
 */
package com.telsaria.studio.common.model.project;

import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Equality and hash use only name and artifactGroup, so both must be set before the project goes
 * into a hash set. compareTo puts a project after its direct and transitive dependencies.
 */
public class BaseProject implements Comparable {
    /**
     * Back reference set by ProjectGroup's constructor; it is null until then, and module source
     * paths need it.
     */
    protected ProjectGroup group;
    /**
     * Direct dependencies only; the depth and ordering code walks this set recursively.
     */
    protected Set<BaseProject> dependsOn = new HashSet<>();
    protected String name;
    protected String artifactGroup;
    protected boolean required;

    /**
     * Subclass constructors add the modules; a hash set gives no fixed iteration order.
     */
    protected Set<BaseModule> modules = new HashSet<>();

    protected Set<NamedItem> entities = new HashSet<>();
    protected Set<Screen> screens = new HashSet<>();
    protected Set<Enum> enums = new HashSet<>();
    private List<View> views = new ArrayList<>();

    protected Map<String, String> coreAppProperties = new HashMap<>();
    protected Map<String, String> webAppProperties = new HashMap<>();
    protected Map<String, String> desktopAppProperties = new HashMap<>();
    protected Map<String, String> portalAppProperties = new HashMap<>();

    protected Set<String> requiredTables = new HashSet<>();
    protected Set<String> nonModelTables = new HashSet<>();

    protected String nonModelPrefixTable;

    public ProjectGroup getGroup() {
        return group;
    }

    public void setGroup(ProjectGroup group) {
        this.group = group;
    }

    public Set<BaseProject> getDependsOn() {
        return dependsOn;
    }

    public String getName() {
        return name;
    }

    public String getArtifactGroup() {
        return artifactGroup;
    }

    public boolean isRequired() {
        return required;
    }

    public Set<Screen> getScreens() {
        return screens;
    }

    public Set<NamedItem> getEntities() {
        return entities;
    }

    public Set<Enum> getEnums() {
        return enums;
    }

    public List<View> getViews() {
        return views;
    }

    public Set<BaseModule> getModules() {
        return modules;
    }

    public Map<String, String> getCoreAppProperties() {
        return coreAppProperties;
    }

    public Map<String, String> getWebAppProperties() {
        return webAppProperties;
    }

    public Map<String, String> getDesktopAppProperties() {
        return desktopAppProperties;
    }

    public Map<String, String> getPortalAppProperties() {
        return portalAppProperties;
    }

    /**
     * Looks the key up in the map for the given tier and passes the result through
     * TextUtils.stripPlusPrefix; a missing key passes null to that method.
     */
    @Nullable
    public String getPlatformProperty(@Nonnull Platform platform, String key) {
        switch (platform) {
            case CORE:
                return TextUtils.stripPlusPrefix(coreAppProperties.get(key));

            case WEB:
                return TextUtils.stripPlusPrefix(webAppProperties.get(key));

            case DESKTOP:
                return TextUtils.stripPlusPrefix(desktopAppProperties.get(key));

            case PORTAL:
                return TextUtils.stripPlusPrefix(portalAppProperties.get(key));

            // Reached only for a Platform constant with no case above; each of the four current
            // constants has one.
            default:
                throw new IllegalStateException("Unsupported " + platform + " scope");
        }
    }

    /**
     * Searches the project's own enums first, then enums nested in entities. A second match at
     * either stage throws, so one FQN must resolve to at most one enum, and a null FQN gives null.
     */
    public Enum findEnum(String fqn) {
        if (fqn == null)
            return null;

        Enum result = null;
        for (Enum enumeration : enums) {
            if (fqn.equals(enumeration.getFqn())) {
                if (result == null)
                    result = enumeration;
                else
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
            }
        }

        // enums nested in entities; the search stops at the first entity that has a match
        for (NamedItem entity : entities) {
            if (entity.getNestedEnums().isEmpty())
                continue;

            Enum thisResult = entity.getNestedEnum(fqn);
            // A nested match that follows a top-level match also counts as ambiguous.
            if (thisResult != null) {
                if (result == null)
                    result = thisResult;
                else
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);

                break;
            }
        }

        return result;
    }

    /**
     * Collects every entity with this FQN. Exactly one match is returned, none gives null, and
     * more than one throws with the matches. The matches go into a hash set, so entities that are
     * equal by their own equals count once.
     */
    @Nullable
    public NamedItem findEntity(String fqn) {
        if (fqn == null)
            return null;

        Set<NamedItem> found = new HashSet<>();
        for (NamedItem entity : entities) {
            if (fqn.equals(entity.getFqn()))
                found.add(entity);
        }

        if (found.size() == 1)
            return (NamedItem) found.toArray()[0];
        else if (found.size() > 1)
            throw new IllegalStateException("Ambiguous entity FQNs:" + found);
        else
            return null;

    }

    /**
     * Returns the first module whose class is moduleClass or a subclass of it. For example,
     * findModule(WebModule.class) on the reports project returns its ReportsWebModule, its only
     * WebModule. With several matches, the hash set's iteration order decides which one is
     * returned.
     */
    @Nullable
    public <T extends BaseModule> T findModule(Class<T> moduleClass) {
        for (BaseModule module : modules) {
            if (moduleClass.isAssignableFrom(module.getClass()))
                return (T) module;
        }

        return null;
    }

    public Collection<String> getRequiredTables() {
        return requiredTables;
    }

    public Set<String> getNonModelTables() {
        return nonModelTables;
    }

    public String getNonModelPrefixTable() {
        return nonModelPrefixTable;
    }

    /**
     * Base rule: only system-level entities belong to a base project; subclasses may add further
     * conditions.
     */
    public boolean acceptsEntity(NamedItem entity) {
        return entity.isSystemLevel();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * 1 if this project directly depends on the other, -1 for the reverse; otherwise the project
     * with the longer dependency chain is greater, so transitive dependencies sort first.
     */
    public int dependencyOrder(BaseProject otherProject) {
        // Example: A depends on B and B depends on C. A against C has no direct link, so depths
        // are compared; depth(A) is 2 and depth(C) is 0, the result is 1, and C sorts first.
        if (dependsOn.contains(otherProject)) {
            return 1;
        } else if (otherProject.dependsOn.contains(this)) {
            return -1;
        } else return Integer.compare(dependencyDepth(this), dependencyDepth(otherProject));
    }

    /**
     * Length of the longest dependency chain below the project: 0 with no dependencies, otherwise
     * one more than the deepest dependency.
     */
    private static int dependencyDepth(BaseProject project) {
        int depth = 0;
        for (BaseProject dependency : project.dependsOn) {
            depth = Math.max(depth, dependencyDepth(dependency) + 1);
        }
        return depth;
    }

    /**
     * Kept in step with hashCode; both use only name and artifactGroup, so modules, properties and
     * dependencies play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseProject)) return false;
        BaseProject project = (BaseProject) o;
        return Objects.equals(name, project.name) &&
                Objects.equals(artifactGroup, project.artifactGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, artifactGroup);
    }

    /**
     * Starts a builder around a fresh plain BaseProject; the builder writes the protected fields
     * directly.
     */
    public static BaseProjectBuilder builder() {
        return new BaseProjectBuilder(new BaseProject());
    }

    /**
     * Casts without a check, so comparing to anything that is not a BaseProject throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return dependencyOrder((BaseProject) o);
    }
}
