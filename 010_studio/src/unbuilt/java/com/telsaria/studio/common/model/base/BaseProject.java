/*
 * Core model of a project, holding its direct dependencies, modules, entities, screens, enums,
 * views and per-scope application properties. setProperty writes string values into the core, web,
 * desktop and portal maps, where a leading "+" merges whitespace-separated tokens into the
 * existing value. getProperty reads them back through StudioUtils.stripPlusPrefix. Projects order
 * themselves after their dependencies through compareDependency, which compareTo uses. Lookups by
 * FQN throw when more than one match is found. Equality uses only the name and artifact group.
 */
package com.telsaria.studio.common.model.base;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.Project;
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

public class BaseProject implements Comparable {
    /**
     * Splits property values on single whitespace characters when "+" values are merged.
     */
    private final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s");
    private Logger logger = LoggerFactory.getLogger(BaseProject.class);

    /**
     * Arrays.asList gives a fixed-size list: elements can be replaced but not added or removed.
     */
    public static final List<String> platformPackages = Arrays.asList("com.telsaria.cuba", "com.telsaria.fts", "com.telsaria.bpm", "com.telsaria.workflow",
            "com.telsaria.ccpayments", "com.telsaria.reports", "com.telsaria.charts");

    protected ProjectGroup group;
    /**
     * Direct dependencies only; the transitive set is computed on demand. The recursive walks over
     * it assume the graph has no cycles, and a cycle would recurse until the stack overflows.
     */
    protected Set<BaseProject> dependsOn = new HashSet<>();
    protected String name;
    protected String artifactGroup;
    protected boolean required;

    /**
     * Hash set with no defined order, which decides what getModule returns when several modules
     * match.
     */
    protected Set<BaseModule> modules = new HashSet<>();

    protected Set<BaseProjectEntity> allEntities = new HashSet<>();
    protected Set<Screen> screens = new HashSet<>();
    protected Set<Enum> enums = new HashSet<>();
    private List<View> views = new ArrayList<>();

    /**
     * One map per scope, filled through setProperty; the "global" scope writes into all four.
     */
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

    /**
     * Recursively adds the dependencies of each direct dependency. If A depends on B and B depends
     * on C, A gets {B, C}, and the result never contains A itself unless there is a cycle.
     */
    public Set<BaseProject> getAllDependencies() {
        Set<BaseProject> result = new HashSet<>(dependsOn);
        for (BaseProject project : dependsOn) {
            result.addAll(project.getAllDependencies());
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

    public Set<BaseProjectEntity> getAllEntities() {
        return allEntities;
    }

    public Collection<BaseProjectEntity> getEntitiesForDataStores(Project project) {
        // Collects the names of the data stores RdbmsStore reports for the given project.
        Set<String> dataStores = RdbmsStore.getDataStores(project)
                .stream()
                .map(DataStore::getName)
                .collect(Collectors.toSet());

        // Keeps entities in the common data store plus those whose store name is in that set,
        // returned as a new list.
        return allEntities.stream()
                .filter(e -> e.isCommonDataStore() || dataStores.contains(e.getDataStoreName()))
                .collect(Collectors.toList());
    }

    public Collection<BaseProjectEntity> getEntitiesByDataStore(@Nullable String dataStore) {
        // Objects.equals lets a null store name match entities whose store name is also null;
        // common-store entities are always kept.
        return allEntities.stream()
                .filter(e -> e.isCommonDataStore() || Objects.equals(dataStore, e.getDataStoreName()))
                .collect(Collectors.toList());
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

    @Nullable
    public String getProperty(@Nonnull BaseProject$PropertyScope scope, String propertyName) {
        switch (scope) {
            case CORE:
                return StudioUtils.stripPlusPrefix(coreAppProperties.get(propertyName));
            case WEB:
                return StudioUtils.stripPlusPrefix(webAppProperties.get(propertyName));
            case DESKTOP:
                return StudioUtils.stripPlusPrefix(desktopAppProperties.get(propertyName));
            case PORTAL:
                return StudioUtils.stripPlusPrefix(portalAppProperties.get(propertyName));
            default:
                throw new IllegalStateException("Unsupported " + scope + " scope");
        }
    }

    /**
     * Returns null for a null name or when nothing matches. Top-level enums are scanned in full
     * and a second match throws.
     */
    public Enum findEnumByFqn(String classCanonicalName) {
        if (classCanonicalName == null) {
            return null;
        }
        Enum enumeration = null;
        for (Enum aEnum : enums) {
            if (classCanonicalName.equals(aEnum.getFqn())) {
                if (enumeration == null) {
                    enumeration = aEnum;
                } else {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + enumeration);
                }
            }
        }

        // Among entities, only the first one with a matching nested enum is used, and the loop
        // then stops. A nested match combined with a top-level match also throws.
        for (BaseProjectEntity entity : allEntities) {
            if (entity.getNestedEnums().isEmpty()) {
                continue;
            }
            Enum aEnum = entity.findNestedEnum(classCanonicalName);
            if (aEnum == null) {
                continue;
            }
            if (enumeration == null) {
                enumeration = aEnum;
            } else {
                throw new IllegalStateException("Ambiguous enum FQNs:" + enumeration);
            }
            break;
        }

        return enumeration;
    }

    @Nullable
    public BaseProjectEntity findEntityByFqn(String fqn){
        if (fqn == null) return null;

        Set<BaseProjectEntity> set = new HashSet<>();
        for (BaseProjectEntity entity : allEntities){
            if (fqn.equals(entity.getFqn())){
                set.add(entity);
            }
        }
        if (set.size() == 1){
            return (BaseProjectEntity)set.toArray()[0];
        }
        if (set.size() > 1){
            throw new IllegalStateException("Ambiguous entity FQNs:" + set);
        }
        return null;
    }

    @Nullable
    public <T extends BaseModule> T getModule(Class<T> moduleClass) {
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

    public boolean isSystemEntity(BaseProjectEntity entity) {
        return entity.isSystemLevel();
    }

    /**
     * Three forms of value. A value starting with a backslash and "+" drops the backslash and
     * replaces the stored value, so "\+x" stores "+x". A value starting with "+" merges: with
     * current "a c", "+a b" stores "a c b". Only tokens missing from the current value are
     * appended, so "+b b" over "a" gives "a b b". A plain value replaces the stored one. A null
     * value throws NullPointerException at startsWith.
     */
    private void applyProperty(Map<String, String> target, String key, String value) {
        String current = target.get(key);
        if (value.startsWith("\\+")) {
            if (current != null) {
                logger.debug("Overwrite value of property {} from {} to {}", key, current, value);
            }
            target.put(key, value.substring(1));
        } else if (value.startsWith("+")) {
            String stripped = value.substring(1);
            if (current != null) {
                StringBuilder sb = new StringBuilder(current);
                Splitter splitter = Splitter.on(WHITESPACE_PATTERN).omitEmptyStrings();
                List<String> currentValues = splitter.splitToList(current);
                Iterable<String> strippedValues = splitter.split(stripped);
                for (String strippedValue : strippedValues) {
                    if (!currentValues.contains(strippedValue)) {
                        sb.append(" ").append(strippedValue);
                    }
                }
                target.put(key, sb.toString());
            } else {
                target.put(key, stripped);
            }
        } else {
            if (current != null) {
                logger.debug("Overwrite value of property {} from {} to {}", key, current, value);
            }
            target.put(key, value);
        }
    }

    /**
     * Each map under "global" is merged separately against its own current value. Unknown scopes
     * are ignored without error, and a null scope throws NullPointerException.
     */
    public void setProperty(@Nonnull String scope, String key, String value) {
        switch (scope) {
            case "global":
                applyProperty(coreAppProperties, key, value);
                applyProperty(webAppProperties, key, value);
                applyProperty(portalAppProperties, key, value);
                applyProperty(desktopAppProperties, key, value);
                break;
            case "core":
                applyProperty(coreAppProperties, key, value);
                break;
            case "web":
                applyProperty(webAppProperties, key, value);
                break;
            case "portal":
                applyProperty(portalAppProperties, key, value);
                break;
            case "desktop":
                applyProperty(desktopAppProperties, key, value);
                break;
        }
    }

    /**
     * Removes all occured properties info from project
     */
    public void clearProperties() {
        this.coreAppProperties.clear();
        this.webAppProperties.clear();
        this.portalAppProperties.clear();
        this.desktopAppProperties.clear();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Direct dependsOn decides first. Otherwise projects are ordered by the length of their longest
     * dependency chain, so a project sorts after its transitive dependencies.
     */
    public int compareDependency(BaseProject project) {
        if (this.dependsOn.contains(project)) {
            return 1;
        }

        if (project.dependsOn.contains(this)) {
            return -1;
        }

        // Neither project depends directly on the other, so the longer longest-chain sorts later.
        // With A depending on B and B on C, the depths are C=0, B=1 and A=2, and equal depths
        // compare as 0.
        return Integer.compare(dependencyDepth(this), dependencyDepth(project));
    }

    /**
     * Computes the length of the longest dependsOn chain by recursion, with no caching, on each
     * call.
     */
    private static int dependencyDepth(BaseProject project) {
        int depth = 0;
        for (BaseProject dependency : project.dependsOn) {
            depth = Math.max(depth, dependencyDepth(dependency) + 1);
        }
        return depth;
    }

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
     * Each call wraps a new, empty BaseProject.
     */
    public static ProjectBuilder builder() {
        return new ProjectBuilder(new BaseProject());
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for any argument that is not a BaseProject.
        return compareDependency((BaseProject) o);
    }
}
