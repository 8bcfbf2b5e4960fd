/*
 * Models one base project that an application builds on, identified by name, artifact group and
 * version, and answers questions about it for the IDE. Modules added through addBaseModule supply
 * the libraries that make up the project's search scope, and that scope drives the entity, enum
 * and screen lookups. Entities found by search are kept only when their base project id matches
 * this project's artifact group. Application properties are gathered per scope through
 * addProperty, which can replace, extend or escape values. Dependencies between base projects feed
 * the ordering used by compareTo.
 */
package com.telsaria.studio.backend.model.base;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.EnumPsi;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.model.MenuConfig;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.screen.ScreenLoader;
import com.telsaria.studio.backend.screen.dommodel.ScreenItem;
import com.telsaria.studio.backend.util.LibrariesScope;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiClass;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends UserDataHolderBase, so callers can attach their own keyed data to each base project
 * instance.
 */
public class BaseProject extends UserDataHolderBase implements Comparable<BaseProject> {
    private Logger log = Logger.getInstance(BaseProject.class);
    protected BaseProjectsGroup group;

    /**
     * Direct dependencies only; allDependsOn walks them for the transitive set.
     */
    protected Set<BaseProject> dependsOn = new HashSet<>();
    protected String name;
    /**
     * Acts as the project's identity for lookups: entities are matched against it, and it selects
     * the required tables and the system-entity rules.
     */
    protected String artifactGroup;
    protected boolean platformProject;
    private String version;
    private String cubaVersion;
    private String presentationGav;
    private boolean usedLocalMaven;

    /**
     * Filled by addBaseModule; the libraries of these modules form the search scope for entities
     * and enums.
     */
    protected Set<BaseModule> modules = new HashSet<>();
    protected Map<String, String> coreAppProperties = new HashMap<>();
    protected Map<String, String> webAppProperties = new HashMap<>();
    protected Map<String, String> desktopAppProperties = new HashMap<>();
    protected Map<String, String> portalAppProperties = new HashMap<>();

    /**
     * Returned by getNonModelTables only when the artifact group is the cuba one.
     */
    protected Set<String> cubaNonModelTables = ImmutableSet.of("sec_entity_log_attr", "sys_db_changelog", "sys_sequence");
    protected String nonModelPrefixTable;

    /**
     * Matches one whitespace character; with omitEmptyStrings, runs of spaces still give clean
     * tokens when additive values are split.
     */
    private final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s");

    /**
     * Workflow entity names that stay non-system even when the entity reports itself as
     * system-level.
     */
    private static final Set<String> WORKFLOW_NON_SYSTEM_ENTITIES = ImmutableSet.of(
            "wf$Assignment", "wf$Attachment", "wf$AttachmentType", "wf$Card",
            "wf$CardAttachment", "wf$CardComment", "wf$CardRole", "wf$UserGroup");
    /**
     * Cuba entity names exempted from system-level treatment in isSystemLevelEntity.
     */
    private static final Set<String> CUBA_NON_SYSTEM_ENTITIES = ImmutableSet.of("sys$FileDescriptor",
            "sec$UserSubstitution", "sys$Category", "sys$AbstractNotPersistentEntity");

    protected Set<String> artifactGroupDependsOn = new HashSet<>();

    private final Project project;

    private final EntitySearch entitySearch;
    private final EnumSearch enumSearch;


    /**
     * The entity and enum search services are fetched once here and reused by every lookup on this
     * instance.
     */
    public BaseProject(Project project) {
        this.project = project;
        this.entitySearch = EntitySearch.getInstance(project);
        this.enumSearch = EnumSearch.getInstance(project);
    }

    public BaseProject(Project project, String name, String artifactGroup, String version, boolean platformProject) {
        this(project);
        this.name = name;
        this.artifactGroup = artifactGroup;
        this.version = version;
        this.platformProject = platformProject;
    }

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
     * Collects every dependency reachable through dependsOn by recursing into each direct
     * dependency and merging its result into a copy of the direct set.
     */
    public Set<BaseProject> allDependsOn() {
        Set<BaseProject> set = new HashSet<>(dependsOn);
        for (BaseProject project : dependsOn) {
            set.addAll(project.allDependsOn());
        }
        return set;
    }

    public String getName() {
        return name;
    }

    public String getArtifactGroup() {
        return artifactGroup;
    }

    public boolean isPlatformProject() {
        return platformProject;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArtifactGroup(String artifactGroup) {
        this.artifactGroup = artifactGroup;
    }

    public Set<String> getArtifactGroupDependsOn() {
        return artifactGroupDependsOn;
    }

    /**
     * Prefers the GAV of the Global module when one has been added; otherwise falls back to the
     * value stored through setPresentationGav.
     */
    public String getPresentationGav() {
        BaseModule module = getModule(BaseModule.Global.class);
        if (module != null) {
            return module.getGAV();
        }
        return presentationGav;
    }

    public void setPresentationGav(String presentationGav) {
        this.presentationGav = presentationGav;
    }

    public String getCubaVersion() {
        return cubaVersion;
    }

    public void setCubaVersion(String cubaVersion) {
        this.cubaVersion = cubaVersion;
    }

    public boolean isUsedLocalMaven() {
        return usedLocalMaven;
    }

    public void setUsedLocalMaven(boolean usedLocalMaven) {
        this.usedLocalMaven = usedLocalMaven;
    }

    /**
     * Runs inside a read action because the screen loader reads PSI; the list is built from the
     * loader's callback and returned once loading ends.
     */
    public Collection<BaseScreen> getScreens() {
        return ReadAction.compute(() -> {
            List<BaseScreen> screens = new ArrayList<>();

            ScreenLoader.getInstance(project).loadBaseProjectScreens(
                    this, (item, controller) -> {
                        // Descriptor items are deduplicated by their screen reference string, so
                        // the same reference reported twice yields one screen.
                        if (item != null) {
                            String reference = item.getScreen().getStringValue();
                            if (screens.stream().noneMatch(s -> Objects.equals(s.getReference(), reference))) {
                                ScreenItem screenItem = item.getScreen().getValue();
                                // An item whose screen value does not resolve to a ScreenItem is
                                // skipped.
                                if (screenItem != null) {
                                    screens.add(asBaseScreen(Screen.fromScreenItem(screenItem, item.getId().getValue())));
                                }
                            }
                        }
                        // Controllers are added without the reference check, so each reported
                        // controller produces its own screen.
                        if (controller != null) {
                            screens.add(asBaseScreen(Screen.fromController(controller)));
                        }
                        // True is returned after each item/controller pair reported by the loader.
                        return true;
                    });

            return screens;
        });
    }

    /**
     * Narrows a loaded screen to BaseScreen; when the loader produced a different Screen type, the
     * error carries the stack trace stored on the PSI element at creation as its cause.
     */
    private BaseScreen asBaseScreen(Screen screen) {
        if (!(screen instanceof BaseScreen)) {
            Throwable throwable = screen.getPsiElement().getUserData(Screen.CREATION_STACK_TRACE);
            throw new RuntimeException(
                    String.format("Screen expected to be BaseScreen turned to be project Screen. Controller: %s, descriptor: %s",
                            screen.getControllerFqn(), screen.getDescriptorPath()),
                    throwable);
        } else {
            return (BaseScreen) screen;
        }
    }

    public Collection<MenuConfig> getMenus() {
        return MenuConfigLoader.getInstance(project).getBaseProjectConfigs(this);
    }

    /**
     * Searches entities in this project's library scope, wraps each PSI class, keeps only
     * BaseEntity instances, and drops those whose base project id differs from the artifact group.
     */
    public Set<BaseEntity> getAllEntities() {
        return StreamEx.of(entitySearch.getEntities(getSearchScope())).
                map(EntityPsi::getInstance)
                .select(BaseEntity.class)
                .filter(this::isMyEntity)
                .toSet();
    }

    /**
     * Keeps entities in the common data store or in any RDBMS store of the given studio project,
     * matched by store name; entities of other stores are left out.
     */
    public Collection<BaseEntity> getSuitableEntities(StudioProject studioProject) {
        Set<String> rdbmsStoreNames = RdbmsStore.getAllRdbms(studioProject).stream()
                .map(DataStore::getName).collect(Collectors.toSet());

        return getAllEntities().stream()
                .filter(baseEntity -> baseEntity.isCommonDataStore() || rdbmsStoreNames.contains(baseEntity.getDataStoreName()))
                .collect(Collectors.toList());
    }

    /**
     * Same ownership filter as getAllEntities, but the candidates come from the search for
     * entities related to the given qualified name.
     */
    public Collection<BaseEntity> getEntitiesOf(@Nullable String entityQualifiedName) {
        return StreamEx.of(entitySearch.getEntitiesOf(this, entityQualifiedName))
                .map(EntityPsi::getInstance)
                .select(BaseEntity.class)
                .filter(this::isMyEntity)
                .toSet();
    }

    /**
     * A null module yields an empty set; otherwise only enums within that module's own scope are
     * returned.
     */
    public Set<com.telsaria.studio.backend.model.Enum> getEnums(@Nullable BaseModule baseModule) {
        return baseModule == null ? Collections.emptySet() :
                enumSearch.getEnums(baseModule.getSearchScope()).stream()
                        .map(EnumPsi::getInstance)
                        .collect(Collectors.toSet());
    }

    public Set<com.telsaria.studio.backend.model.Enum> getEnums() {
        return enumSearch.getEnums(getSearchScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toSet());
    }


    public Set<BaseModule> getModules() {
        return modules;
    }

    public GlobalSearchScope getSearchScope() {
        return getSearchScope(true);
    }

    /**
     * Builds a scope over the libraries of all added modules; the flag is passed on to
     * LibrariesScope, and the no-argument overload passes true.
     */
    public GlobalSearchScope getSearchScope(Boolean addLibPsi) {
        List<Library> libraries = modules.stream() //NOSONAR
                .map(BaseModule::getModuleLibrary)
                .collect(Collectors.toList());
        return new LibrariesScope(project, libraries, addLibPsi);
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
     * A null scope is rejected with IllegalArgumentException through reportNullArgument(0);
     * otherwise the raw stored value is passed through StudioUtils.fromAdditiveProperty.
     */
    @Nullable
    public String getProperty(@NotNull PropertyScope scope, String key) {
        if (scope == null) {
            reportNullArgument(0);
        }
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
        // Reached only for a PropertyScope constant without a case above.
        throw new IllegalStateException("Unsupported " + scope + " scope");
    }

    /**
     * Unlike getEntity, the lookup is by name alone, with no scope argument and no ownership
     * check, so an enum from elsewhere can be returned.
     */
    public com.telsaria.studio.backend.model.Enum getEnum(String enumFqn) {
        if (enumFqn == null) {
            return null;
        }
        // todo(enums) check belongs enum to base project or maybe to project model
        PsiClass foundViaPSI = enumSearch.findByQualifiedName(enumFqn);
        return foundViaPSI == null ? null : EnumPsi.getInstance(foundViaPSI);
    }

    /**
     * Returns null for a null name, for a class not found in this project's scope, or for an
     * entity owned by another base project; the last two cases are logged at info level.
     */
    @Nullable
    public BaseEntity getEntity(String entityClassFqn) {
        if (entityClassFqn == null) {
            return null;
        }
        PsiClass entityPsi = entitySearch.findByQualifiedName(entityClassFqn, getSearchScope());
        if (entityPsi == null) {
            log.info("PsiClass for entity " + entityClassFqn + " not found in base project " + artifactGroup);
            return null;
        }

        EntityPsi entity = EntityPsi.getInstance(entityPsi);
        if (isMyEntity(entity)) {
            return (BaseEntity) entity;
        } else {
            log.info("Entity " + entityClassFqn + " doesn't belong to base project " + artifactGroup);
            return null;
        }
    }

    /**
     * Returns the first module whose class is the given class or a subclass of it; the unchecked
     * cast holds because of the isAssignableFrom check. Modules live in a HashSet, so with several
     * matches the one returned follows set iteration order.
     */
    @Nullable
    public <T extends BaseModule> T getModule(Class<T> clazz) {
        for (BaseModule baseProjectModule : modules) {
            if (clazz.isAssignableFrom(baseProjectModule.getClass())) {
                return (T) baseProjectModule;
            }
        }
        return null;
    }

    /**
     * Known platform artifact groups map to fixed table names; any other group, including null,
     * gets an empty list.
     */
    public Collection<String> getRequiredTables() {
        if ("com.telsaria.cuba".equals(artifactGroup)) {
            return Arrays.asList("sys_db_changelog", "sec_user");
        } else if ("com.telsaria.bpm".equals(artifactGroup)) {
            return Collections.singleton("bpm_proc_instance");
        } else if ("com.telsaria.ccpayments".equals(artifactGroup)) {
            return Collections.singleton("cc_credit_card");
        } else if ("com.telsaria.reports".equals(artifactGroup)) {
            return Collections.singleton("report_report");
        } else if ("com.telsaria.workflow".equals(artifactGroup)) {
            return Collections.singleton("wf_proc");
        }
        return Collections.emptyList();
    }

    public Set<String> getNonModelTables() {
        if (isCuba()) {
            return cubaNonModelTables;
        }
        return Collections.emptySet();
    }

    public String getNonModelPrefixTable() {
        return nonModelPrefixTable;
    }

    /**
     * An entity that is not system-level is never treated as such. For example, in the cuba
     * project sys$FileDescriptor reports system-level but is in the exemption set, so the result
     * is false; projects other than cuba and workflow keep the entity's own answer.
     */
    public boolean isSystemLevelEntity(BaseEntity baseEntity) {
        if (!baseEntity.isSystemLevel()) {
            return false;
        }
        if (isCuba()) {
            return !CUBA_NON_SYSTEM_ENTITIES.contains(baseEntity.getName());
        } else if (isWorkflow()) {
            return !WORKFLOW_NON_SYSTEM_ENTITIES.contains(baseEntity.getName());
        }
        return true;
    }

    public boolean isCuba() {
        return "com.telsaria.cuba".equals(getArtifactGroup());
    }

    public boolean isWorkflow() {
        return "com.telsaria.workflow".equals(getArtifactGroup());
    }

    /**
     * Merges one value into a property map in three ways: a value starting with backslash-plus has
     * the backslash dropped and replaces the old value, so "\+x" is stored as "+x"; a value
     * starting with plus is additive; anything else replaces the old value.
     */
    private void addProperty(Map<String, String> appProperties, String key, String value) {
        String oldValue = appProperties.get(key);
        // The Java literal "\\+" is a backslash followed by plus, so this branch handles escaped
        // plus signs and must come before the plain plus check.
        if (value.startsWith("\\+")) {
            if (oldValue != null) {
                log.debug("Overwrite value of property ", key, " from ", oldValue, " to ", value);
            }
            appProperties.put(key, value.substring(1));
        } else if (value.startsWith("+")) {
            // Additive case, traced: old "a b" and value "+b c" give tokens b and c; b is already
            // present, so only c is appended, storing "a b c".
            String escapedValue = value.substring(1);

            if (oldValue != null) {
                StringBuilder resultBuilder = new StringBuilder(oldValue);
                Splitter splitter = Splitter.on(SEPARATOR_PATTERN).omitEmptyStrings();
                List<String> parts = splitter.splitToList(oldValue);
                // Only tokens missing from the old value are appended, each preceded by one space,
                // so the old value's text is kept unchanged as the prefix.
                for (String part : splitter.split(escapedValue)) {
                    if (!parts.contains(part)) {
                        resultBuilder.append(" ").append(part);
                    }
                }
                appProperties.put(key, resultBuilder.toString());
            } else {
                appProperties.put(key, escapedValue);
            }
        } else {
            if (oldValue != null) {
                log.debug("Overwrite value of property ", key, " from ", oldValue, " to ", value);
            }
            appProperties.put(key, value);
        }
    }

    /**
     * "global" applies the value to all four scope maps, each merged separately against its own
     * old value; a scope string not listed here changes nothing, and a null scope throws through
     * reportNullArgument(1).
     */
    public void addProperty(@NotNull String scope, String key, String value) {
        if (scope == null) {
            reportNullArgument(1);
        }
        switch (scope) {
            case "global":
                addProperty(coreAppProperties, key, value);
                addProperty(webAppProperties, key, value);
                addProperty(portalAppProperties, key, value);
                addProperty(desktopAppProperties, key, value);
                break;
            case "core":
                addProperty(coreAppProperties, key, value);
                break;
            case "web":
                addProperty(webAppProperties, key, value);
                break;
            case "portal":
                addProperty(portalAppProperties, key, value);
                break;
            case "desktop":
                addProperty(desktopAppProperties, key, value);
                break;
        }
    }

    /**
     * Ownership test used by every entity lookup: only BaseEntity instances whose base project id
     * equals this artifact group belong here; null or other EntityPsi types never do.
     */
    private boolean isMyEntity(@Nullable EntityPsi entity) {
        if (entity instanceof BaseEntity) {
            return ((BaseEntity) entity).getBaseProjectId().equals(getArtifactGroup());
        } else {
            return false;
        }
    }

    /**
     * Empties all four scope maps, so later addProperty calls start with no old values to merge or
     * overwrite.
     */
    public void clearAllProperties() {
        coreAppProperties.clear();
        webAppProperties.clear();
        portalAppProperties.clear();
        desktopAppProperties.clear();
    }

    public Project getProject() {
        return project;
    }

    /**
     * Maps a module id to its BaseModule subtype and adds it to the module set; a null id throws
     * through reportNullArgument(2).
     */
    public void addBaseModule(@NotNull String baseProjectModuleId,
                              String rootDirectory,
                              Library moduleLibrary) {
        if (baseProjectModuleId == null) {
            reportNullArgument(2);
        }
        switch (baseProjectModuleId) {
            case "global":
                getModules().add(new BaseModule.Global(this, rootDirectory, moduleLibrary));
                break;
            case "portal":
                getModules().add(new BaseModule.Portal(this, rootDirectory, moduleLibrary));
                break;
            case "client":
                getModules().add(new BaseModule.Client(this, rootDirectory, moduleLibrary));
                break;
            case "rest-api":
                getModules().add(new BaseModule.RestApi(this, rootDirectory, moduleLibrary));
                break;
            case "core":
                getModules().add(new BaseModule.Core(this, rootDirectory, moduleLibrary));
                break;
            case "web":
                getModules().add(new BaseModule.Web(this, rootDirectory, moduleLibrary));
                break;
            case "web-toolkit":
                getModules().add(new BaseModule.WebToolkit(this, rootDirectory, moduleLibrary));
                break;
            case "desktop":
                getModules().add(new BaseModule.Desktop(this, rootDirectory, moduleLibrary));
                break;
            case "gui":
                getModules().add(new BaseModule.Gui(this, rootDirectory, moduleLibrary));
                break;
            case "web-themes":
                getModules().add(new BaseModule.WebThemes(this, rootDirectory, moduleLibrary));
                break;
            default:
                // unknown module id: plain module keeping the given id
                getModules().add(
                        new BaseModule(this, rootDirectory, moduleLibrary, false, false, false, false) {
                            // The Gradle variable name is the id plus "Module", so an id of "foo"
                            // yields "fooModule".
                            @Override
                            public String getGradleBuildVariableName() {
                                return baseProjectModuleId + "Module";
                            }
                        });
        }
    }

    /**
     * Shows the presentation GAV, which comes from the Global module when one exists.
     */
    @Override
    public String toString() {
        return getPresentationGav();
    }

    /**
     * A project that depends on the other compares greater, so dependencies sort first in
     * ascending order. Otherwise the project with the longer dependency chain is greater, so a
     * project also sorts after its transitive dependencies.
     */
    @Override
    public int compareTo(@NotNull BaseProject o) {
        if (o == null) {
            reportNullArgument(3);
        }
        if (dependsOn.contains(o)) {
            return 1;
        } else if (o.dependsOn.contains(this)) {
            return -1;
        }
        return Integer.compare(dependencyDepth(this), dependencyDepth(o));
    }

    /**
     * Length of the longest dependency chain below the project: if A depends on B and B depends on
     * C, C has depth 0, B has 1 and A has 2.
     */
    private static int dependencyDepth(BaseProject project) {
        int depth = 0;
        for (BaseProject dependency : project.dependsOn) {
            depth = Math.max(depth, dependencyDepth(dependency) + 1);
        }
        return depth;
    }

    /**
     * Identity is name, artifact group and version, and all three have setters; set them before
     * placing the project in hash-based collections such as dependsOn, since they also feed
     * hashCode.
     */
    @Override
    @Contract(value = "null -> false", pure = true)
    public boolean equals(@Nullable Object o) {
        if (this == o)
            return true;
        if (!(o instanceof BaseProject))
            return false;
        BaseProject project = (BaseProject) o;
        return Objects.equals(name, project.name) &&
                Objects.equals(artifactGroup, project.artifactGroup) &&
                Objects.equals(version, project.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, artifactGroup, version);
    }

    /**
     * Matches on name and artifact group only, so two versions of the same project compare equal
     * here.
     */
    public boolean equalsIgnoreVersion(BaseProject baseProject) {
        return Objects.equals(name, baseProject.name) &&
                Objects.equals(artifactGroup, baseProject.artifactGroup);
    }

    /**
     * Selects which of the four property maps getProperty reads.
     */
    public static enum PropertyScope {
        CORE,
        WEB,
        DESKTOP,
        PORTAL
    }

    /**
     * Builds the null-argument error from two parallel arrays indexed the same way: index 2, for
     * example, names parameter baseProjectModuleId of method addBaseModule.
     */
    @SuppressWarnings("ALL")
    private static void reportNullArgument(int index) {
        String[] parameters = {"scope", "scope", "baseProjectModuleId", "o"};
        String[] methods = {"getProperty", "addProperty", "addBaseModule", "compareTo"};
        throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                parameters[index], "com/telsaria/studio/backend/model/base/BaseProject", methods[index]));
    }
}
