/*
 * Models one application module of a project. It holds the module's identity (name plus artifact
 * group), the modules it directly depends on, and the entities, screens, enums and views it
 * contributes. It also holds table lists and four scope-specific property maps. Lookups by fully
 * qualified name search the entity and enum sets and throw when a name matches more than once.
 * Properties are written through setProperty, which routes a scope string to one or all four maps
 * and applies overwrite, escape or append rules, and are read back per AppScope through
 * getProperty.
 */
package com.telsaria.studio.common.model.module;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataStoreUtils;
import com.telsaria.studio.common.model.EnumType;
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

public class AppModule implements Comparable{

    /**
     * Matches a single whitespace character; putProperty splits on it and drops the empty pieces
     * that a run of spaces leaves, so "a  b" yields just the tokens a and b.
     */
    private final Pattern whitespacePattern = Pattern.compile("\\s");

    private Logger logger = LoggerFactory.getLogger(AppModule.class);

    public static final List<String> corePackagePrefixes = Arrays.asList(
            "com.telsaria.cuba", "com.telsaria.fts", "com.telsaria.bpm", "com.telsaria.workflow", "com.telsaria.ccpayments",
            "com.telsaria.reports", "com.telsaria.charts");

    protected BaseProjectsGroup group;
    /**
     * Holds direct dependencies only; getTransitiveDependencies walks them and compareDependency
     * checks membership, which relies on equals by name and artifact group.
     */
    protected Set<AppModule> dependsOn = new HashSet<>();

    protected String name;
    protected String artifactGroup;
    protected boolean required;

    protected Set<CubaModule> modules = new HashSet<>();
    protected Set<BaseProjectEntity> allEntities = new HashSet<>();
    protected Set<Screen> screens = new HashSet<>();
    protected Set<EnumType> enums = new HashSet<>();
    private List<View> views = new ArrayList<>();

    /**
     * One map per application scope, keyed by property name; setProperty fills them, getProperty
     * reads them and clearProperties empties all four.
     */
    protected Map<String, String> coreAppProperties = new HashMap<>();
    protected Map<String, String> webAppProperties = new HashMap<>();
    protected Map<String, String> desktopAppProperties = new HashMap<>();
    protected Map<String, String> portalAppProperties = new HashMap<>();

    protected Set<String> requiredTables = new HashSet<>();
    protected Set<String> nonModelTables = new HashSet<>();
    protected String nonModelPrefixTable;

    public BaseProjectsGroup getGroup() {
        return group;
    }

    public void setGroup(BaseProjectsGroup group) {
        this.group = group;
    }

    public Set<AppModule> getDependsOn() {
        return dependsOn;
    }

    /**
     * Retrieves all AppModule's dependencies recursively.
     * Result includes direct and nested dependencies.
     */
    public Set<AppModule> getTransitiveDependencies() {
        // Seeds the result with the direct dependencies, then merges each one's own transitive
        // set. With A depending on B and B on C, A gets {B, C}, and a module reached by two paths
        // is kept once by the set.
        Set<AppModule> result = new HashSet<>(dependsOn);
        for (AppModule module : dependsOn) {
            result.addAll(module.getTransitiveDependencies());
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

    /**
     * Builds the set of data store names known to the given project. It keeps each entity that
     * either has a blank data store name, and so counts as common, or names one of those stores.
     */
    public Collection<BaseProjectEntity> getEntitiesForScope(Project scope) {
        Set<String> dataStores = DataStoreUtils.getDataStores(scope).stream()
                .map(DataStore::getName)
                .collect(Collectors.toSet());

        return allEntities.stream()
                .filter(entity -> entity.isCommonDataStore() || dataStores.contains(entity.getDataStoreName()))
                .collect(Collectors.toList());
    }

    /**
     * Keeps common entities plus those whose data store name equals the argument. With null,
     * Objects.equals matches only entities whose name is null, and those are already common, so
     * the result is just the common entities.
     */
    public Collection<BaseProjectEntity> getEntitiesByDataStore(@Nullable String dataStoreName) {
        return allEntities.stream()
                .filter(entity -> entity.isCommonDataStore() || Objects.equals(dataStoreName, entity.getDataStoreName()))
                .collect(Collectors.toList());
    }

    public Set<EnumType> getEnums() {
        return enums;
    }

    public List<View> getViews() {
        return views;
    }

    public Set<CubaModule> getModules() {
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
     * Looks up the raw value in the map for the scope and passes it, null when the key is absent,
     * to StudioUtils.resolveValue; a scope outside the four handled cases throws
     * IllegalStateException.
     */
    @Nullable
    public String getProperty(@Nonnull AppScope scope, String propertyName) {
        switch (scope) {
            case CORE:
                return StudioUtils.resolveValue(coreAppProperties.get(propertyName));
            case WEB:
                return StudioUtils.resolveValue(webAppProperties.get(propertyName));
            case DESKTOP:
                return StudioUtils.resolveValue(desktopAppProperties.get(propertyName));
            case PORTAL:
                return StudioUtils.resolveValue(portalAppProperties.get(propertyName));
            default:
                throw new IllegalStateException("Unsupported " + scope + " scope");
        }
    }

    /**
     * Returns the single enum with this FQN, searching top-level enums and then the nested enums
     * of all entities. A null FQN or no match gives null. Two top-level matches, or a top-level
     * match plus a nested one, throw IllegalStateException.
     */
    public EnumType findEnumByFqn(String fqn) {
        if (fqn == null) {
            return null;
        }

        EnumType found = null;

        for (EnumType classDescriptor : enums) {
            if (!fqn.equals(classDescriptor.getFqn())) {
                continue;
            }

            if (found == null) {
                found = classDescriptor;
            } else {
                throw new IllegalStateException("Ambiguous enum FQNs:" + found);
            }
        }

        // Entities with no nested enums are skipped before findNestedEnum is called; the loop
        // stops at the first entity that yields a nested match, so later entities are not checked.
        for (BaseProjectEntity entity : allEntities) {
            if (entity.getNestedEnums().isEmpty()) {
                continue;
            }

            EnumType nestedEnum = entity.findNestedEnum(fqn);

            if (nestedEnum == null) {
                continue;
            }

            if (found != null) {
                throw new IllegalStateException("Ambiguous enum FQNs:" + found);
            }

            found = nestedEnum;
            break;
        }

        return found;
    }

    /**
     * Gathers every entity with the exact FQN. One match is returned, several throw
     * IllegalStateException listing them, and none or a null FQN gives null.
     */
    @Nullable
    public BaseProjectEntity findEntityByFqn(String fqn) {
        if (fqn == null) {
            return null;
        }

        Set<BaseProjectEntity> entities = new HashSet<>();
        for (BaseProjectEntity classDescriptor : allEntities) {
            if (fqn.equals(classDescriptor.getFqn())) {
                entities.add(classDescriptor);
            }
        }

        if (entities.size() == 1) {
            return (BaseProjectEntity) entities.toArray()[0];
        } else if (entities.size() > 1) {
            throw new IllegalStateException("Ambiguous entity FQNs:" + entities);
        }

        return null;
    }

    /**
     * Returns a module whose class is the requested type or a subtype, or null; since modules is a
     * HashSet, which match comes back is not fixed when several qualify.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends CubaModule> T getModule(Class<T> moduleType) {
        for (CubaModule module : modules) {
            if (moduleType.isAssignableFrom(module.getClass())) {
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

    /**
     * Ignores the module's own state and defers to the entity's system-level flag.
     */
    public boolean isSystemEntity(BaseProjectEntity entity) {
        return entity.isSystemLevel();
    }

    /**
     * Merges one value into one map; value must not be null because startsWith is called on it. A
     * leading backslash-plus stores the rest literally, a leading plus appends tokens, and
     * anything else replaces the old value.
     */
    private void putProperty(Map<String, String> properties, String key, String value) {
        String existingValue = properties.get(key);
        // The Java literal is a backslash followed by a plus. Only the first character is dropped,
        // so a value written as \+x is stored as +x rather than being treated as an append.
        if (value.startsWith("\\+")) { //escaped special symbols
            if (existingValue != null) {
                logger.debug("Overwrite value of property {} from {} to {}", key, existingValue, value);
            }
            properties.put(key, value.substring(1));
        } else if (value.startsWith("+")) { //append to the end
            String appendedValue = value.substring(1);
            if (existingValue != null) {
                StringBuilder result = new StringBuilder(existingValue);
                Splitter splitter = Splitter.on(whitespacePattern).omitEmptyStrings();
                List<String> existedTokens = splitter.splitToList(existingValue);
                for (String token : splitter.split(appendedValue)) {
                    if (!existedTokens.contains(token)) {
                        result.append(" ").append(token);
                    }
                }
                properties.put(key, result.toString());
            } else {
                properties.put(key, appendedValue);
            }
        } else { // overwrite
            if (existingValue != null) {
                logger.debug("Overwrite value of property {} from {} to {}", key, existingValue, value);
            }
            properties.put(key, value);
        }
    }

    /**
     * Routes a scope name to its map. "global" applies the same value to all four maps, each
     * merged on its own, and a name not listed in the cases changes nothing.
     */
    public void setProperty(@Nonnull String scope, String key, String value) {
        switch (scope) {
            case "global":
                putProperty(coreAppProperties, key, value);

                putProperty(webAppProperties, key, value);
                putProperty(portalAppProperties, key, value);
                putProperty(desktopAppProperties, key, value);
                break;
            case "core":
                putProperty(coreAppProperties, key, value);
                break;
            case "web":
                putProperty(webAppProperties, key, value);
                break;
            case "portal":
                putProperty(portalAppProperties, key, value);
                break;
            case "desktop":
                putProperty(desktopAppProperties, key, value);
                break;
        }
    }

    public void clearProperties() {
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
     * Returns 1 when this module directly depends on o, -1 when o directly depends on this, and 0
     * otherwise. Only direct edges are checked, so with A depending on B and B on C, comparing A
     * with C gives 0.
     */
    public int compareDependency(AppModule o) {
        if (dependsOn.contains(o)) {
            return 1;
        }

        if (o.dependsOn.contains(this)) {
            return -1;
        }

        return 0;
    }

    /**
     * Casts the argument to AppModule, so any other type throws ClassCastException, then delegates
     * to compareDependency.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Object o) {
        return (this).compareDependency((AppModule)o);
    }

    /**
     * Identity is name plus artifact group, matching hashCode, so sets such as dependsOn treat two
     * instances with the same pair as one module.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppModule)) return false;
        AppModule appModule = (AppModule) o;
        return Objects.equals(name, appModule.name) &&
                Objects.equals(artifactGroup, appModule.artifactGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, artifactGroup);
    }

    /**
     * Wraps a new empty AppModule in an AppModuleBuilder.
     */
    public static AppModuleBuilder builder() {
        return new AppModuleBuilder(new AppModule());
    }
}
