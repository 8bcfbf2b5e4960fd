/*
 * Holds one project's description for the studio: the projects it depends on, its artifact
 * modules, its entities, screens, enums and views, application properties per scope, and the
 * tables it requires. applyProperty sends a value to one scope map or all four, where a leading
 * "+" merges with the old value. getAppProperty reads values back through PropertyUtils. Lookups
 * by FQN scan the entity and enum sets and throw when the name is ambiguous. Projects are equal by
 * name and artifact group, and they order by direct dependencies.
 */
package com.telsaria.studio.common.model.module;

import com.google.common.base.Splitter;
import com.telsaria.studio.common.PropertyUtils;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataStores;
import com.telsaria.studio.common.model.EnumDescriptor;
import com.telsaria.studio.common.model.ScreenDescriptor;
import com.telsaria.studio.common.model.ViewDescriptor;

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

public class Project implements Comparable {

    /**
     * Matches a single whitespace character. The splitter in putProperty omits empty strings, so a
     * run of spaces, tabs or newlines acts as one separator.
     */
    private final Pattern whitespacePattern = Pattern.compile("\\s");
    private Logger logger = LoggerFactory.getLogger(Project.class);

    public static final List<String> corePackages = Arrays.asList(
    "com.telsaria.cuba",
    "com.telsaria.fts", 
    "com.telsaria.bpm", 
    "com.telsaria.workflow", 
    "com.telsaria.ccpayments",
    "com.telsaria.reports",
    "com.telsaria.charts"
    );

    protected ProjectGroup group;

    /**
     * Holds direct dependencies only; getAllDependencies builds the transitive set from them.
     * Because equality uses name and artifact group, two projects with the same pair count once.
     */
    protected Set<Project> dependsOn = new HashSet<>();

    protected String name;
    protected String artifactGroup;

    protected boolean required;

    protected Set<BaseModule> modules = new HashSet<>();

    protected Set<DataStoreEntity> entities = new HashSet<>();
    protected Set<ScreenDescriptor> screens = new HashSet<>();
    protected Set<EnumDescriptor> enums = new HashSet<>();

    private List<ViewDescriptor> views = new ArrayList<>();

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

    public Set<Project> getDependsOn() {
        return dependsOn;
    }

    public Set<Project> getAllDependencies() {
        // Starts from the direct dependencies and adds each one's own closure. If A depends on B
        // and B on C, A gets {B, C}. There is no visited set, so the dependency graph must be
        // acyclic or the recursion never ends.
        Set<Project> allDeps = new HashSet<>(dependsOn);
        for (Project dep : dependsOn) {
            allDeps.addAll(dep.getAllDependencies());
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

    public Set<ScreenDescriptor> getScreens() {
        return screens;
    }

    public Set<DataStoreEntity> getAllEntities() {
        return entities;
    }

    /**
     * Entities of the common data store and of the data stores available in the given project.
     */
    public Set<DataStoreEntity> getEntitiesFor(com.telsaria.studio.common.model.Project selectedProject) {
        Set<String> availableDataStoreNames = DataStores
                .listRdbmsStores(selectedProject)
                .stream()
                .map(DataStore::getName)
                .collect(Collectors.toSet());
        // Builds a new set on each call. An entity in store "db2" is kept only if the selected
        // project lists "db2"; an entity with a blank store name is always kept.
        return entities
                .stream()
                .filter(entity -> entity.isCommonDataStore() || availableDataStoreNames.contains(entity.getDataStoreName()))
                .collect(Collectors.toSet());
    }

    /**
     * Passing null returns only common-store entities, because any entity whose store name is null
     * is already blank. Passing "db2" returns the common entities plus those in "db2".
     */
    public Set<DataStoreEntity> getEntitiesInDataStore(@Nullable String dataStoreName) {
        return entities.stream()
                .filter(e -> e.isCommonDataStore() || Objects.equals(dataStoreName, e.getDataStoreName()))
                .collect(Collectors.toSet());
    }

    public Set<EnumDescriptor> getEnums() {
        return enums;
    }

    public List<ViewDescriptor> getViews() {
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
    public String getAppProperty(@Nonnull AppScope scope, String name) {
        // A null scope throws NullPointerException from the switch. A missing key passes null to
        // PropertyUtils.format.
        switch (scope) {
            case CORE:
                return PropertyUtils.format(coreAppProperties.get(name));
            case WEB:
                return PropertyUtils.format(webAppProperties.get(name));
            case DESKTOP:
                return PropertyUtils.format(desktopAppProperties.get(name));
            case PORTAL:
                return PropertyUtils.format(portalAppProperties.get(name));
            default:
                throw new IllegalStateException("Unsupported " + scope + " scope");
        }
    }

    public EnumDescriptor findEnum(String fqn) {
        if (fqn == null) {
            return null;
        }
        EnumDescriptor result = null;

        // A second top-level enum with the same FQN throws, and the message names the first one
        // found.
        for (EnumDescriptor enm : enums) {
            if (fqn.equals(enm.getFqn())) {
                if (result == null)
                    result = enm;
                else
                    throw new IllegalStateException("Ambiguous enum FQNs:" + result);
            }
        }

        // Nested enums of entities are searched after the top-level ones. A nested match found
        // after a top-level match also throws.
        for (DataStoreEntity entity : entities) {
            if (!entity.getNestedEnums().isEmpty()) {
                EnumDescriptor enm = entity.findNestedEnum(fqn);
                if (enm != null) {
                    if (result == null)
                        result = enm;
                    else
                        throw new IllegalStateException("Ambiguous enum FQNs:" + result);
                    // Stops at the first entity whose nested enums match, so later entities are
                    // not checked.
                    break;
                }
            }
        }
        return result;
    }

    @Nullable
    public DataStoreEntity findEntity(String fqn) {
        if (fqn == null) {
            return null;
        }
        // Collected in a set, so entities that are equal to each other collapse into one before
        // the count is checked.
        Set<DataStoreEntity> result = new HashSet<>();

        for (DataStoreEntity entity : entities) {
            if (fqn.equals(entity.getFqn())) {
                result.add(entity);
            }
        }
        // Exactly one match is returned and none gives null. Two or more distinct matches throw
        // IllegalStateException listing them.
        if (result.size() == 1)
            return (DataStoreEntity) result.toArray()[0];
        else if (result.size() > 1)
            throw new IllegalStateException("Ambiguous entity FQNs:" + result);
        else
            return null;
    }

    @Nullable
    public <T extends BaseModule> T getModule(Class<T> moduleClass) {
        // Returns the first module whose class is moduleClass or a subclass of it. modules is a
        // HashSet, so when several modules match, which one is returned is not fixed.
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

    public boolean isSystemEntity(DataStoreEntity entity) {
        return entity.isSystemLevel();
    }

    /**
     * A leading backslash-plus drops the backslash and replaces the old value, so "\+x" is stored
     * as "+x". A leading "+" merges the new tokens into the old value. Any other value replaces
     * the old one. A null value throws NullPointerException at startsWith.
     */
    private void putProperty(Map<String, String> appProperties, String key, String value) {
        String existingValue = appProperties.get(key);
        if (value.startsWith("\\+")) {
            if (existingValue != null)
                logger.debug("Overwrite value of property {} from {} to {}", key, existingValue, value);
            appProperties.put(key, value.substring(1));
        } else if (value.startsWith("+")) {
            String subValue = value.substring(1);

            if (existingValue != null) {
                StringBuilder builder = new StringBuilder(existingValue);

                Splitter splitter = Splitter.on(whitespacePattern).omitEmptyStrings();
                List<String> oldExplodedByWhitespace = splitter.splitToList(existingValue);
                // Only tokens missing from the old value are appended, each after one space: old
                // "a.xml b.xml" with "+b.xml c.xml" gives "a.xml b.xml c.xml". New tokens are
                // checked only against the old value, so "+c c" on "a" gives "a c c".
                for (String i : splitter.split(subValue)) {
                    if (!oldExplodedByWhitespace.contains(i))
                        builder.append(" ").append(i);
                }

                appProperties.put(key, builder.toString());
            } else
                appProperties.put(key, subValue);
        } else {
            if (existingValue != null) {
                logger.debug("Overwrite value of property {} from {} to {}", key, existingValue, value);
            }
            appProperties.put(key, value);
        }
    }

    public void applyProperty(@Nonnull String scope, String name, String value) {
        // "global" writes the value into each of the four maps in turn, so a "+" value merges
        // against each map's own old value. An unknown scope is ignored, and a null scope throws
        // NullPointerException from the switch.
        switch (scope) {
            case "global":
                putProperty(coreAppProperties, name, value);
                putProperty(webAppProperties, name, value);
                putProperty(portalAppProperties, name, value);
                putProperty(desktopAppProperties, name, value);
                break;
            case "core":
                putProperty(coreAppProperties, name, value);
                break;
            case "web":
                putProperty(webAppProperties, name, value);
                break;
            case "portal":
                putProperty(portalAppProperties, name, value);
                break;
            case "desktop":
                putProperty(desktopAppProperties, name, value);
                break;
            default:
        }
    }

    /**
     * Only the four property maps are emptied; entities, modules and dependencies stay as they
     * are.
     */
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

    public int compareDependencyOrder(Project o) {
        // Returns 1 when this project directly depends on o, so this project sorts after o, and -1
        // in the reverse case. Only direct edges are checked: if A depends on B and B on C, A and
        // C compare as 0.
        if (dependsOn.contains(o))
            return 1;

        if (o.dependsOn.contains(this))
            return -1;

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Project)) return false;
        Project project = (Project) o;
        // Modules and dependencies play no part in equality. hashCode uses the same two fields, so
        // the two methods agree inside the hash sets of this class.
        return Objects.equals(name, project.name) &&
                Objects.equals(artifactGroup, project.artifactGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, artifactGroup);
    }

    public static ProjectBuilder createProject() {
        // Wraps a new Project that has empty collections and no name or artifact group.
        return new ProjectBuilder(new Project());
    }

    @Override
    public int compareTo(Object o) {
        // A non-Project argument throws ClassCastException. A null argument throws
        // NullPointerException when compareDependencyOrder reads o.dependsOn.
        return compareDependencyOrder((Project) o);
    }
}
