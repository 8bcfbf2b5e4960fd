/*
 * Models a base project that an application can build on: its name and artifact group, direct
 * dependencies, modules, entities, screens, enums, views, the tables it needs, and four per-client
 * maps of application properties. Subclasses fill these fields in their constructors. A
 * BaseProjectsGroup links each project back to its group through setGroup. Property values are
 * merged by a prefix rule in addProperty, where a leading plus appends space-separated parts
 * instead of replacing the value. Lookups by fully qualified name throw on ambiguity rather than
 * picking one of several matches.
 */
package com.telsaria.studio.common.model.base;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseProject implements Comparable<BaseProject> {

    public enum PropertyScope {
        CORE, WEB, PORTAL, DESKTOP
    }

    /**
     * Matches a single whitespace character. The splitter in addProperty pairs it with
     * omitEmptyStrings, so runs of spaces or tabs between parts produce no empty entries.
     */
    private final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s");

    private Logger log = LoggerFactory.getLogger(BaseProject.class);

    /**
     * Artifact groups of the platform's own base projects, including com.telsaria.bpm and
     * com.telsaria.ccpayments declared in this package. Arrays.asList gives a fixed-size list, so
     * adding or removing entries at runtime throws.
     */
    public static final List<String> CUBA_BASE_PROJECT_ARTIFACTS = Arrays.asList("com.telsaria.cuba",
            "com.telsaria.fts", "com.telsaria.bpm", "com.telsaria.workflow", "com.telsaria.ccpayments",
            "com.telsaria.reports", "com.telsaria.charts");

    /**
     * Back-reference to the owning group. It stays null until BaseProjectsGroup's constructor
     * calls setGroup on this project.
     */
    protected BaseProjectsGroup group;

    /**
     * Holds direct dependencies only. Membership uses equals, which compares name and artifact
     * group, and compareTo, allDependsOn and BaseProjectsGroup all read this set.
     */
    protected Set<BaseProject> dependsOn = new HashSet<>();

    protected String name;

    protected String artifactGroup;

    protected boolean required;

    protected Set<BaseModule> modules = new HashSet<>();

    protected Set<BaseEntity> entities = new HashSet<>();

    protected Set<Screen> screens = new HashSet<>();

    protected Set<com.telsaria.studio.common.model.Enum> enums = new HashSet<>();

    private List<View> views = new ArrayList<>();

    /**
     * Per-client property maps keyed by property name. A value may hold several space-separated
     * parts merged by addProperty, and Builder setters can replace the core and web maps with
     * caller-supplied maps.
     */
    protected Map<String, String> coreAppProperties = new HashMap<>();

    protected Map<String, String> webAppProperties = new HashMap<>();

    protected Map<String, String> desktopAppProperties = new HashMap<>();

    protected Map<String, String> portalAppProperties = new HashMap<>();

    /**
     * Table names filled by subclass constructors; BpmProject, for example, adds one required
     * table, one non-model table and the prefix act_.
     */
    protected Set<String> requiredTables = new HashSet<>();

    protected Set<String> nonModelTables = new HashSet<>();

    protected String nonModelPrefixTable;

    public BaseProjectsGroup getGroup() {
        return group;
    }

    public void setGroup(BaseProjectsGroup group) {
        this.group = group;
    }

    public Set<BaseProject> getDependsOn() {
        return dependsOn;
    }

    /**
     * Builds the transitive closure by recursing into each direct dependency, and the result set
     * collapses projects reached along several paths. It does not track visited projects, so it
     * relies on the dependency graph being acyclic.
     */
    public Set<BaseProject> allDependsOn() {
        Set<BaseProject> result = new HashSet<>(dependsOn);
        for (BaseProject baseProject : dependsOn) {
            result.addAll(baseProject.allDependsOn());
        }
        return result;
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

    public Set<BaseEntity> getAllEntities() {
        return entities;
    }

    /**
     * Keeps an entity if it sits in the common data store, or if its data store name matches one
     * of the RDBMS stores that RdbmsStore.getAllRdbms lists for the project.
     */
    public Collection<BaseEntity> getSuitableEntities(Project project) {
        Set<String> allRdbmNames = RdbmsStore.getAllRdbms(project).stream()
                .map(DataStore::getName)
                .collect(Collectors.toSet());
        return entities.stream()
                .filter(baseEntity -> baseEntity.isCommonDataStore() ||
                        allRdbmNames.contains(baseEntity.getDataStoreName()))
                .collect(Collectors.toList());
    }

    /**
     * A null dataStoreName matches entities whose data store name is also null, because the
     * comparison uses Objects.equals. Common-store entities are included whatever name is passed.
     */
    public Collection<BaseEntity> getEntitiesOf(@Nullable String dataStoreName) {
        return entities.stream()
                .filter(baseEntity -> baseEntity.isCommonDataStore() ||
                        Objects.equals(dataStoreName, baseEntity.getDataStoreName()))
                .collect(Collectors.toList());
    }

    public Set<com.telsaria.studio.common.model.Enum> getEnums() {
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

    @Nullable
    public String getProperty(@Nonnull PropertyScope scope, String key) {
        // Reads the raw value from the map for the scope and passes it through
        // StudioUtils.fromAdditiveProperty; a missing key hands null to that call.
        switch (scope) {
            case CORE:
                return StudioUtils.fromAdditiveProperty(coreAppProperties.get(key));
            case WEB:
                return StudioUtils.fromAdditiveProperty(webAppProperties.get(key));
            case DESKTOP:
                return StudioUtils.fromAdditiveProperty(desktopAppProperties.get(key));
            case PORTAL:
                return StudioUtils.fromAdditiveProperty(portalAppProperties.get(key));
        }
        // Required because Java does not treat a switch statement over an enum as exhaustive. It
        // runs only for a PropertyScope constant that has no case above.
        throw new IllegalStateException("Unsupported " + scope + " scope");
    }

    /**
     * Searches the project's top-level enums first, throwing if two of them share the FQN, then
     * searches the enums nested in entities.
     */
    public com.telsaria.studio.common.model.Enum getEnum(String fqn) {
        if (fqn == null) {
            return null;
        }
        com.telsaria.studio.common.model.Enum found = null;
        for (com.telsaria.studio.common.model.Enum e : enums) {
            if (fqn.equals(e.getFqn())) {
                if (found == null) {
                    found = e;
                } else {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + found);
                }
            }
        }
        // Entities without nested enums are skipped before getNestedEnum is called. The loop stops
        // at the first entity that yields a match, and a nested match found after a top-level
        // match throws.
        for (BaseEntity entity : entities) {
            if (entity.getNestedEnums().isEmpty()) {
                continue;
            }
            com.telsaria.studio.common.model.Enum e = entity.getNestedEnum(fqn);
            if (e == null) {
                continue;
            }
            if (found != null) {
                throw new IllegalStateException("Ambiguous enum FQNs:" + found);
            } else {
                found = e;
                break;
            }
        }
        return found;
    }

    @Nullable
    public BaseEntity getEntity(String fqn) {
        if (fqn == null)
            return null;

        // Collecting into a HashSet merges entities that are equal to each other, so only distinct
        // matches count toward the ambiguity check.
        Set<BaseEntity> found = new HashSet<>();
        for (BaseEntity entity : entities) {
            if (fqn.equals(entity.getFqn())) {
                found.add(entity);
            }
        }
        if (found.size() == 1) {
            return (BaseEntity) found.toArray()[0];
        } else if (found.size() > 1) {
            throw new IllegalStateException("Ambiguous entity FQNs:" + found);
        }
        return null;
    }

    @Nullable
    public <T extends BaseModule> T getModule(Class<T> moduleClass) {
        // Returns the first module whose class is moduleClass or a subclass of it. Because modules
        // is a HashSet, its iteration order decides which one comes back when several match.
        for (BaseModule module : modules) {
            if (moduleClass.isAssignableFrom(module.getClass())) {
                return (T) module;
            }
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

    public boolean isSystemLevelEntity(BaseEntity entity) {
        return entity.isSystemLevel();
    }

    /**
     * Merges one value into a property map according to its prefix. A value starting with a
     * backslash and a plus loses the backslash and replaces the old value, which lets a literal
     * leading plus be stored. A value starting with a plus appends only the whitespace-separated
     * parts the existing value lacks. Any other value replaces the old one. The value must be
     * non-null, because startsWith is called on it.
     */
    private void addProperty(Map<String, String> properties, String name, String value) {
        String existingValue = properties.get(name);

        if (value.startsWith("\\+")) {
            if (existingValue != null) {
                log.debug("Overwrite value of property {} from {} to {}", name, existingValue, value);
            }
            properties.put(name, value.substring(1));
        } else if (value.startsWith("+")) {
            String cleanValue = value.substring(1);
            if (existingValue != null) {
                StringBuilder newValue = new StringBuilder(existingValue);

                Splitter splitter = Splitter.on(SEPARATOR_PATTERN).omitEmptyStrings();
                List<String> existingParts = splitter.splitToList(existingValue);

                // Example: an existing value of "a.xml b.xml" and a new value of "+b.xml c.xml"
                // split into b.xml and c.xml. Only c.xml is new, so the stored value becomes
                // "a.xml b.xml c.xml".
                for (String part : splitter.split(cleanValue)) {
                    if (!existingParts.contains(part)) {
                        newValue.append(" ")
                                .append(part);
                    }
                }

                properties.put(name, newValue.toString());
            } else {
                // With no previous value, the clean value is stored unsplit, keeping its original
                // spacing.
                properties.put(name, cleanValue);
            }
        } else {
            if (existingValue != null) {
                log.debug("Overwrite value of property {} from {} to {}", name, existingValue, value);
            }
            properties.put(name, value);
        }
    }

    /**
     * Routes a property to the map of the named module. "global" writes into all four maps, and
     * each map merges against its own existing value. Any unrecognised module name is ignored
     * without error.
     */
    public void addProperty(@Nonnull String moduleName, String name, String value) {
        switch (moduleName) {
            case "global":
                addProperty(coreAppProperties, name, value);
                addProperty(webAppProperties, name, value);
                addProperty(portalAppProperties, name, value);
                addProperty(desktopAppProperties, name, value);
                break;
            case "core":
                addProperty(coreAppProperties, name, value);
                break;
            case "web":
                addProperty(webAppProperties, name, value);
                break;
            case "portal":
                addProperty(portalAppProperties, name, value);
                break;
            case "desktop":
                addProperty(desktopAppProperties, name, value);
                break;
        }
    }

    public void clearAllProperties() {
        coreAppProperties.clear();
        webAppProperties.clear();
        portalAppProperties.clear();
        desktopAppProperties.clear();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Direct dependencies decide first; otherwise projects are ordered by the length of their
     * longest dependency chain, so a project sorts after its transitive dependencies. It is not
     * consistent with equals.
     */
    @Override
    public int compareTo(BaseProject other) {
        if (this.dependsOn.contains(other)) {
            return 1;
        } else if (other.dependsOn.contains(this)) {
            return -1;
        } else {
            return Integer.compare(dependencyDepth(this), dependencyDepth(other));
        }
    }

    /**
     * Gives the length of the longest dependency chain below a project. A project with no
     * dependencies gets 0; BpmProject, whose only dependency is CubaProject, gets 1 if that
     * project has none of its own. Like allDependsOn, it assumes the graph is acyclic.
     */
    private static int dependencyDepth(BaseProject project) {
        int depth = 0;
        for (BaseProject dependency : project.dependsOn) {
            depth = Math.max(depth, dependencyDepth(dependency) + 1);
        }
        return depth;
    }

    /**
     * Identity is name plus artifact group, so instances of different subclasses with equal values
     * count as equal in dependsOn and in the group's project sets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseProject)) return false;
        BaseProject that = (BaseProject) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(artifactGroup, that.artifactGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, artifactGroup);
    }

    /**
     * Creates a blank project and a Builder bound to it through the inner-class reference. Every
     * setter writes straight into that instance.
     */
    public static Builder newBuilder() {
        return new BaseProject().new Builder();
    }

    public class Builder {

        private Builder() {
        }

        public Builder setName(String name) {
            BaseProject.this.name = name;
            return this;
        }

        public Builder setArtifactGroup(String artifactGroup) {
            BaseProject.this.artifactGroup = artifactGroup;
            return this;
        }

        public Builder setRequired(boolean required) {
            BaseProject.this.required = required;
            return this;
        }

        /**
         * Stores the given map itself, so later addProperty calls on the project write into the
         * caller's map.
         */
        public Builder setCoreAppProperties(Map<String, String> coreAppProperties) {
            BaseProject.this.coreAppProperties = coreAppProperties;
            return this;
        }

        public Builder setWebAppProperties(Map<String, String> webAppProperties) {
            BaseProject.this.webAppProperties = webAppProperties;
            return this;
        }

        /**
         * Returns the same instance the setters wrote to, not a copy, so setter calls made on the
         * Builder after build still change the returned project.
         */
        public BaseProject build() {
            return BaseProject.this;
        }
    }
}
