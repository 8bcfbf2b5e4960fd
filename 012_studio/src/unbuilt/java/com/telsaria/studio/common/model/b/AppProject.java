/*
 * Describes one application project: its name and artifact group, which together form its
 * identity, a required flag, modules, entities, screens, enums, views, four per-client property
 * maps and table lists. Property text is merged into those maps through setProperty, which routes
 * a scope to applyProperty, and is read back through getAppProperty. Lookups by FQN scan the sets
 * and throw when more than one item matches. Projects are ordered by direct dependency through
 * compareTo, and new instances come from builder().
 */
package com.telsaria.studio.common.model.b;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ViewModel;
import com.telsaria.studio.common.model.JdbcDataStore;
import com.telsaria.studio.common.model.Screen;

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

public class AppProject implements Comparable {

    /**
     * Used by applyProperty to split space-separated property values into tokens.
     */
    private final Pattern whitespacePattern = Pattern.compile("\\s");
    private Logger logger = LoggerFactory.getLogger(AppProject.class);

    public static final List<String> KNOWN_PACKAGES = Arrays.asList("com.telsaria.cuba",
            "com.telsaria.fts", "com.telsaria.bpm", "com.telsaria.workflow", "com.telsaria.ccpayments",
            "com.telsaria.reports", "com.telsaria.charts");

    protected ProjectGroup group;
    protected Set<AppProject> dependsOn = new HashSet<>();
    protected String name;
    protected String artifactGroup;
    protected boolean required;
    protected Set<ModuleDir> modules = new HashSet<>();
    protected Set<DataStoreEntity> allEntities = new HashSet<>();
    protected Set<Screen> screens = new HashSet<>();

    protected Set<EnumModel> enums = new HashSet<>();
    private List<ViewModel> views = new ArrayList<>();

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

    public Set<AppProject> getDependsOn() {
        return dependsOn;
    }

    /**
     * Adds the direct dependencies, then recursively merges each one's full dependency set into a
     * new set; projects reached by several paths collapse into one through equals on name and
     * artifact group.
     */
    public Set<AppProject> getAllDependencies() {
        Set<AppProject> allDeps = new HashSet<>(dependsOn);
        for (AppProject project : dependsOn) {
            allDeps.addAll(project.getAllDependencies());
        }
        return allDeps;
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

    public Set<DataStoreEntity> getAllEntities() {
        return allEntities;
    }

    /**
     * Store names come from JdbcDataStore.getDataStores(project). An entity is kept when its store
     * name is blank (the common store) or is one of those names.
     */
    public Set<DataStoreEntity> getEntitiesForStore(Project project) {
        Set<String> storeNames = JdbcDataStore.getDataStores(project)
                .stream()
                .map(DataStore::getName)
                .collect(Collectors.toSet());

        return allEntities.stream().
                filter(entity -> entity.isCommonDataStore() || storeNames.contains(entity.getDataStoreName()))
                .collect(Collectors.toSet());
    }

    /**
     * Entities with a blank store name are always included. For example, storeName "db2" returns
     * the "db2" entities plus the common ones.
     */
    public Set<DataStoreEntity> getEntitiesByDataStore(@Nullable String storeName) {
        return allEntities.stream()
                .filter(entity -> entity.isCommonDataStore() || Objects.equals(storeName, entity.getDataStoreName()))
                .collect(Collectors.toSet());
    }

    public Set<EnumModel> getEnums() {
        return enums;
    }

    public List<ViewModel> getViews() {
        return views;
    }

    public Set<ModuleDir> getModules() {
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
    public String getAppProperty(@Nonnull PropertyDefinitionType type, String name) {
        switch (type) {
            case CORE:
                return StudioUtils.resolveValue(coreAppProperties.get(name));
            case WEB:
                return StudioUtils.resolveValue(webAppProperties.get(name));
            case DESKTOP:
                return StudioUtils.resolveValue(desktopAppProperties.get(name));
            case PORTAL:
                return StudioUtils.resolveValue(portalAppProperties.get(name));
            default:
                throw new IllegalStateException("Unsupported " + type + " scope");
        }
    }

    /**
     * Returns null for a null fqn.
     */
    public EnumModel findEnumByFqn(String fqn) {
        if (fqn == null) {
            return null;
        }

        // Top-level enums are searched first, and two top-level matches throw.
        EnumModel enumModel = null;
        for (EnumModel alien : enums) {
            if (fqn.equals(alien.getFqn())) {
                if (enumModel == null) {
                    enumModel = alien;
                } else {
                    throw new IllegalStateException("Ambiguous enum FQNs:" + enumModel);
                }
            }
        }

        // Next, only entities that have nested enums are asked. The first entity that returns a
        // match either supplies the result or throws if a top-level match was already found, and
        // the loop then stops.
        for (DataStoreEntity entity : allEntities) {
            if (entity.getNestedEnums().isEmpty()) {
                continue;
            }

            EnumModel nestedEnum = entity.findNestedEnum(fqn);
            if (nestedEnum == null) {
                continue;
            }

            if (enumModel == null) {
                enumModel = nestedEnum;
            } else {
                throw new IllegalStateException("Ambiguous enum FQNs:" + enumModel);
            }
            break;
        }
        return enumModel;
    }

    @Nullable
    public DataStoreEntity findEntityByFqn(String fqn) {
        if (fqn == null) {
            return null;
        }

        // Every match is collected so that duplicates can be reported: exactly one is returned,
        // more than one throws with the whole set, and none gives null.
        Set<DataStoreEntity> entities = new HashSet<>();
        for (DataStoreEntity e : allEntities) {
            if (fqn.equals(e.getFqn()))
                entities.add(e);
        }
        if (entities.size() == 1) {
            return (DataStoreEntity) entities.toArray()[0];
        } else if (entities.size() > 1) {
            throw new IllegalStateException("Ambiguous entity FQNs:" + entities);
        } else {
            return null;
        }
    }

    @Nullable
    public <T extends ModuleDir> T getModule(Class<T> type) {
        for (ModuleDir module : modules) {
            if (type.isAssignableFrom(module.getClass())) {
                return (T)module;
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

    public boolean isSystemEntity(DataStoreEntity entity) {
        return entity.isSystemLevel();
    }

    // A value starting with "+" is appended to the existing one; "\+" stores the rest literally.
    private void applyProperty(Map<String, String> map, String name, String value) {
        String existing = map.get(name);

        // The Java literal is a backslash followed by a plus, and substring(1) drops only the
        // backslash, so "\+x" is stored as "+x" and replaces any existing value.
        if (value.startsWith("\\+")) {
            if (existing != null) {
                logger.debug("Overwrite value of property {} from {} to {}", name, existing, value);
            }

            map.put(name, value.substring(1));
        } else if (value.startsWith("+")) {
            // Merging splits both values on whitespace and appends each new token missing from the
            // existing tokens, separated by one space. For example, existing "a b" with "+b c"
            // gives "a b c".
            value = value.substring(1);

            if (existing != null) {
                StringBuilder sb = new StringBuilder(existing);

                Splitter splitter = Splitter.on(whitespacePattern).omitEmptyStrings();
                // existingParts is computed once, so a token repeated within the new value is
                // appended each time: existing "a" with "+c c" gives "a c c".
                List<String> existingParts = splitter.splitToList(existing);
                for (String newPart : splitter.split(value)) {
                    if (!existingParts.contains(newPart)) {
                        sb.append(" ").append(newPart);
                    }
                }
                map.put(name, sb.toString());
            } else {
                // With no prior value the plus is simply stripped, so "+a" is stored as "a".
                map.put(name, value);
            }
        } else {
            if (existing != null) {
                logger.debug("Overwrite value of property {} from {} to {}", name, existing, value);
            }

            // A plain value replaces the old one, which is logged at debug level first.
            map.put(name, value);
        }
    }

    /**
     * "global" applies the value to all four maps in turn, and an unknown scope changes nothing.
     * The value must be non-null because applyProperty calls startsWith on it.
     */
    public void setProperty(@Nonnull String scope, String name, String value) {
        switch (scope) {
            case "core":
                applyProperty(coreAppProperties, name, value);
                break;
            case "web":
                applyProperty(webAppProperties, name, value);
                break;
            case "portal":
                applyProperty(portalAppProperties, name, value);
                break;
            case "desktop":
                applyProperty(desktopAppProperties, name, value);
                break;
            case "global":
                applyProperty(coreAppProperties, name, value);
                applyProperty(webAppProperties, name, value);
                applyProperty(portalAppProperties, name, value);
                applyProperty(desktopAppProperties, name, value);
                break;
        }
    }

    public void clearAppProperties() {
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
     * Only direct dependencies count: the result is 1 if this depends on o, -1 if o depends on
     * this, and 0 otherwise. With A depending on B and B on C, comparing A with C gives 0.
     */
    public int compareDependency(AppProject o) {
        if (dependsOn.contains(o)) return 1;
        if (o.dependsOn.contains(this)) return -1;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof AppProject))
            return false;

        AppProject that = (AppProject) o;

        return Objects.equals(name, that.name)
                && Objects.equals(artifactGroup, that.artifactGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, artifactGroup);
    }

    public static AppProjectBuilder builder() {
        return new AppProjectBuilder(new AppProject());
    }

    public boolean isExcludedFrom(DbType type) {
        // A project is excluded only when it has a DbSupportModule and that module does not
        // support the type; without such a module nothing is excluded.
        DbSupportModule excludeDbType = getModule(DbSupportModule.class);
        if (excludeDbType != null && !excludeDbType.supports(type)) {
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not an AppProject fails the cast with ClassCastException.
        return compareDependency((AppProject) o);
    }
}
