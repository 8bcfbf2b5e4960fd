/*
 * Models one base project that an application depends on, identified by name, artifact group and
 * version. Each module registered through addBaseModule contributes a library, and the union of
 * those libraries is the search scope used for entity and enum lookups. Entities found there are
 * kept only when their base project id equals this artifact group. Application properties come in
 * through addProperty per scope and are merged into four maps, where a leading plus appends words
 * instead of replacing them. Direct dependencies in dependsOn drive both the transitive lookup and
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
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.EnumPsi;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("StringBufferReplaceableByString")
public class BaseProject extends UserDataHolderBase implements Comparable<BaseProject> {
    /**
     * Entity names that stay non-system even when flagged system-level, but only when this
     * project's artifact group is the workflow one; read by isSystemLevelEntity.
     */
    private static final List<String> WORKFLOW_NON_SYSTEM_ENTITIES = Arrays.asList(
            "wf$Assignment",
            "wf$Attachment",
            "wf$AttachmentType",
            "wf$Card",
            "wf$CardAttachment",
            "wf$CardComment",
            "wf$CardRole",
            "wf$UserGroup"
    );

    /**
     * Counterpart exception list applied only when the artifact group is the cuba one.
     */
    private static final List<String> CUBA_NON_SYSTEM_ENTITIES = Arrays.asList(
            "sys$FileDescriptor",
            "sec$UserSubstitution",
            "sys$Category",
            "sys$AbstractNotPersistentEntity"
    );

    /**
     * Matches a single whitespace character; combined with omitEmptyStrings in addProperty so that
     * runs of spaces yield no empty words.
     */
    private final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s");

    private final Project project;
    private final EntitySearch entitySearch;
    private final EnumSearch enumSearch;
    private Logger log = Logger.getInstance(BaseProject.class);
    protected BaseProjectsGroup group;
    /**
     * Holds direct dependencies only; allDependsOn expands them transitively, and compareTo checks
     * just this direct set.
     */
    protected Set<BaseProject> dependsOn = new HashSet<>();
    protected String name;
    protected String artifactGroup;
    protected boolean platformProject;
    private String version;
    private String cubaVersion;
    /**
     * Fallback shown only when no Global module is registered; see getPresentationGav.
     */
    private String presentationGav;
    private boolean usedLocalMaven;
    /**
     * Filled by addBaseModule; getSearchScope builds from every entry, and getModule returns the
     * first match in the set's unspecified iteration order.
     */
    protected Set<BaseModule> modules = new HashSet<>();
    /**
     * The four per-scope maps are keyed by property name and hold values already merged by
     * addProperty; getProperty reads them back through StudioUtils.fromAdditiveProperty.
     */
    protected Map<String, String> coreAppProperties = new HashMap<>();
    protected Map<String, String> webAppProperties = new HashMap<>();
    protected Map<String, String> desktopAppProperties = new HashMap<>();
    protected Map<String, String> portalAppProperties = new HashMap<>();
    /**
     * Immutable set, returned by getNonModelTables only for the cuba artifact group.
     */
    protected Set<String> cubaNonModelTables = ImmutableSet.of("sec_entity_log_attr", "sys_db_changelog", "sys_sequence");
    protected String nonModelPrefixTable;
    protected Set<String> artifactGroupDependsOn = new HashSet<>();

    /**
     * Looks up the project's entity and enum search services once; every later lookup reuses these
     * instances.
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
     * Recursively collects the transitive closure: for A depending on B and B on C, A gets {B, C}.
     * Already-visited projects are not tracked, so this assumes the dependency graph has no
     * cycles. Duplicates reached by two paths collapse through equals on name, artifact group and
     * version.
     */
    public Set<BaseProject> allDependsOn() {
        Set<BaseProject> dependsOn0 = new HashSet<>(dependsOn);
        for (BaseProject baseProject : dependsOn) {
            Set<BaseProject> branch = baseProject.allDependsOn();
            dependsOn0.addAll(branch);
        }
        return dependsOn0;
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
     * A registered Global module's GAV takes precedence, so the value given to setPresentationGav
     * is returned only by projects without a Global module; toString relies on this too.
     */
    public String getPresentationGav() {
        BaseModule globalModule = getModule(BaseModule.Global.class);
        if (globalModule != null) {
            return globalModule.getGAV();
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

    public Collection<BaseScreen> getScreens() {
        // Runs inside a read action because loading screens walks PSI.
        return ReadAction.compute(() -> {
            List<BaseScreen> result = new ArrayList<>();
            ScreenLoader.getInstance(project).loadBaseProjectScreens(this, (parsed, uiControllerPointer) -> {
                if (parsed != null) {
                    String screenId = parsed.getScreen().getStringValue();
                    // A parsed descriptor is skipped when an already collected screen has a
                    // reference equal to the descriptor's screen string value, so earlier entries
                    // win on duplicates.
                    boolean hasPsiScreen = result.stream()
                            .anyMatch(screen -> Objects.equals(screen.getReference(), screenId));
                    if (!hasPsiScreen) {
                        ScreenItem screenItem = parsed.getScreen().getValue();
                        if (screenItem != null) {
                            // The cast depends on the Screen factory returning a BaseScreen here;
                            // any other subtype throws ClassCastException.
                            BaseScreen baseScreen = (BaseScreen) Screen.fromScreenItem(screenItem, parsed.getId().getValue());
                            result.add(baseScreen);
                        }
                    }
                }
                // A controller class is added as its own screen in every case, with no duplicate
                // check; each callback returns true.
                if (uiControllerPointer != null) {
                    BaseScreen baseScreen = (BaseScreen) Screen.fromController(uiControllerPointer);
                    result.add(baseScreen);
                }
                return true;
            });

            return result;
        });
    }

    public Collection<MenuConfig> getMenus() {
        return MenuConfigLoader.getInstance(project).getBaseProjectConfigs(this);
    }

    public Set<BaseEntity> getAllEntities() {
        // Takes every entity class in this project's library scope, wraps it as EntityPsi, keeps
        // only BaseEntity instances and then only those owned by this artifact group.
        return StreamEx.of(entitySearch.getEntities(getSearchScope()))
                .map(EntityPsi::getInstance)
                .select(BaseEntity.class)
                .filter(this::isMyEntity)
                .toSet();
    }

    /**
     * Keeps entities that use the common data store or any RDBMS store declared in the given
     * studio project; entities bound to other stores are left out. The parameter shadows the
     * IntelliJ project field.
     */
    public Collection<BaseEntity> getSuitableEntities(StudioProject project) {
        Set<String> rdbmsNames = RdbmsStore.getAllRdbms(project).stream()
                .map(DataStore::getName)
                .collect(Collectors.toSet());

        return getAllEntities().stream()
                .filter(e -> e.isCommonDataStore() || rdbmsNames.contains(e.getDataStoreName()))
                .collect(Collectors.toList());
    }

    public Collection<BaseEntity> getEntitiesOf(@Nullable String entityName) {
        // Uses the same wrapping and ownership filter as getAllEntities, but starts from the
        // entities matching the given name, which may be null. Duplicates collapse because the
        // result is collected into a set.
        return StreamEx.of(entitySearch.getEntitiesOf(getSearchScope(), entityName))
                .map(EntityPsi::getInstance)
                .select(BaseEntity.class)
                .filter(this::isMyEntity)
                .toSet();
    }

    /**
     * Restricts the enum search to one module's scope. A null module gives an empty set rather
     * than a project-wide search, and unlike entities the enums are not filtered by artifact
     * group.
     */
    public Set<Enum> getEnums(@Nullable BaseModule baseModule) {
        if (baseModule == null) {
            return Collections.emptySet();
        }
        return enumSearch.getEnums(baseModule.getSearchScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toSet());
    }

    /**
     * Searches the combined scope of all registered modules.
     */
    public Set<Enum> getEnums() {
        return enumSearch.getEnums(getSearchScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toSet());
    }

    public Set<BaseModule> getModules() {
        return modules;
    }

    /**
     * Builds a new scope on every call from each module's library, so modules added after earlier
     * lookups are included the next time.
     */
    public GlobalSearchScope getSearchScope() {
        List<Library> libraries = modules.stream()
                .map(BaseModule::getModuleLibrary)
                .collect(Collectors.toList());
        return new LibrariesScope(project, libraries);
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
    public String getProperty(@NotNull PropertyScope propertyScope, String propertyName) {
        // Each branch looks up the raw stored value, which is null for an unknown name, and passes
        // it to StudioUtils.fromAdditiveProperty. Every PropertyScope constant has a case, so the
        // default branch is not reached by the current constants. A null scope throws
        // NullPointerException from the enum switch.
        switch (propertyScope) {
            case CORE: {
                return StudioUtils.fromAdditiveProperty(coreAppProperties.get(propertyName));
            }
            case WEB: {
                return StudioUtils.fromAdditiveProperty(webAppProperties.get(propertyName));
            }
            case DESKTOP: {
                return StudioUtils.fromAdditiveProperty(desktopAppProperties.get(propertyName));
            }
            case PORTAL: {
                return StudioUtils.fromAdditiveProperty(portalAppProperties.get(propertyName));
            }
            default: {
                throw new IllegalStateException("Unsupported " + propertyScope + " scope");
            }
        }
    }

    /**
     * A null name returns null. Unlike getEntity, the search call is given no scope argument, and
     * the wrapped enum is not checked for ownership.
     */
    public Enum getEnum(String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }

        PsiClass enumPsi = enumSearch.findByQualifiedName(qualifiedName);
        return enumPsi == null ? null : EnumPsi.getInstance(enumPsi);
    }

    @Nullable
    public BaseEntity getEntity(String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }

        PsiClass psiClass = entitySearch.findByQualifiedName(qualifiedName, getSearchScope());
        if (psiClass == null) {
            log.info("PsiClass for entity " + qualifiedName + " not found in base project " + artifactGroup);
            return null;
        }

        EntityPsi entityPsi = EntityPsi.getInstance(psiClass);
        if (isMyEntity(entityPsi)) {
            return (BaseEntity) entityPsi;
        }

        log.info("Entity " + qualifiedName + " doesn't belong to base project " + artifactGroup);

        return null;
    }

    @Nullable
    public <T extends BaseModule> T getModule(Class<T> clazz) {
        for (BaseModule module : modules) {
            if (clazz.isAssignableFrom(module.getClass())) {
                //noinspection unchecked
                return (T) module;
            }
        }

        return null;
    }

    /**
     * Returns fixed table names for five known artifact groups and an empty list for any other
     * group, including a null one.
     */
    public Collection<String> getRequiredTables() {
        if ("com.telsaria.cuba".equals(artifactGroup)) {
            return Arrays.asList("sys_db_changelog", "sec_user");
        }
        if ("com.telsaria.bpm".equals(artifactGroup)) {
            return Collections.singleton("bpm_proc_instance");
        }
        if ("com.telsaria.ccpayments".equals(artifactGroup)) {
            return Collections.singleton("cc_credit_card");
        }
        if ("com.telsaria.reports".equals(artifactGroup)) {
            return Collections.singleton("report_report");
        }
        if ("com.telsaria.workflow".equals(artifactGroup)) {
            return Collections.singleton("wf_proc");
        }

        return Collections.emptyList();
    }

    /**
     * Only the cuba group reports non-model tables; every other group gets an empty set.
     */
    public Set<String> getNonModelTables() {
        return isCuba() ? cubaNonModelTables : Collections.emptySet();
    }

    public String getNonModelPrefixTable() {
        return nonModelPrefixTable;
    }

    /**
     * An entity must first flag itself system-level. For the cuba and workflow groups its name
     * then must not be on that group's exception list. For example, a system-level
     * sys$FileDescriptor yields false in the cuba project but true in any other group.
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
     * Merges one value into a map. A value starting with a backslash and a plus drops only the
     * backslash and replaces the old value, so \+x stores +x. A value starting with a plus appends
     * only the words the old value lacks, so an old value "a b" with "+b c" becomes "a b c". Any
     * other value replaces the old one.
     */
    private void addProperty(Map<String, String> properties, String name, String value) {
        String oldValue = properties.get(name);
        if (value.startsWith("\\+")) {
            if (oldValue != null) {
                log.debug("Overwrite value of property {} from {} to {}", name, oldValue, value);
            }
            properties.put(name, value.substring(1));
        } else if (value.startsWith("+")) {
            // When there is no old value, the plus is stripped and the rest is stored unchanged.
            value = value.substring(1);
            if (oldValue != null) {
                StringBuilder stringBuilder = new StringBuilder(oldValue);

                Splitter splitter = Splitter.on(SEPARATOR_PATTERN)
                        .omitEmptyStrings();
                // Only the old value's words are checked, so a word repeated inside the new value
                // is appended each time it appears.
                List<String> parts = splitter.splitToList(oldValue);
                for (String part : splitter.split(value)) {
                    if (!parts.contains(part)) {
                        stringBuilder.append(" ").append(part);
                    }
                }
                properties.put(name, stringBuilder.toString());
            } else {
                properties.put(name, value);
            }
        } else {
            if (oldValue != null) {
                log.debug("Overwrite value of property {} from {} to {}", name, oldValue, value);
            }
            properties.put(name, value);
        }
    }

    /**
     * "global" merges into all four maps, each one independently of the others. Any other unlisted
     * scope string is ignored without error, and a null string throws NullPointerException from
     * the switch.
     */
    public void addProperty(@NotNull String baseProjectScope, String name, String value) {
        switch (baseProjectScope) {
            case "global": {
                addProperty(coreAppProperties, name, value);
                addProperty(webAppProperties, name, value);
                addProperty(portalAppProperties, name, value);
                addProperty(desktopAppProperties, name, value);
                break;
            }
            case "core": {
                addProperty(coreAppProperties, name, value);
                break;
            }
            case "web": {
                addProperty(webAppProperties, name, value);
                break;
            }
            case "portal": {
                addProperty(portalAppProperties, name, value);
                break;
            }
            case "desktop": {
                addProperty(desktopAppProperties, name, value);
                break;
            }
        }
    }

    private boolean isMyEntity(@Nullable EntityPsi entityPsi) {
        // A null entity fails the instanceof check and gives false; a BaseEntity whose base
        // project id is null throws NullPointerException on equals.
        return entityPsi instanceof BaseEntity
                && ((BaseEntity) entityPsi).getBaseProjectId().equals(getArtifactGroup());
    }

    /**
     * Empties only the four property maps; modules, dependencies and identity fields are left as
     * they are.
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
     * Maps a module name to its BaseModule subtype and adds an instance. An unknown name gets an
     * anonymous BaseModule with all four boolean flags false, whose Gradle build variable is the
     * name plus "Module", so "extra" gives extraModule.
     */
    public void addBaseModule(@NotNull String moduleName, String name, Library library) {
        switch (moduleName) {
            case "global": {
                getModules().add(new BaseModule.Global(this, name, library));
                break;
            }
            case "core": {
                getModules().add(new BaseModule.Core(this, name, library));
                break;
            }
            case "rest-api": {
                getModules().add(new BaseModule.RestApi(this, name, library));
                break;
            }
            case "client": {
                getModules().add(new BaseModule.Client(this, name, library));
                break;
            }
            case "gui": {
                getModules().add(new BaseModule.Gui(this, name, library));
                break;
            }
            case "web": {
                getModules().add(new BaseModule.Web(this, name, library));
                break;
            }
            case "web-toolkit": {
                getModules().add(new BaseModule.WebToolkit(this, name, library));
                break;
            }
            case "web-themes": {
                getModules().add(new BaseModule.WebThemes(this, name, library));
                break;
            }
            case "desktop": {
                getModules().add(new BaseModule.Desktop(this, name, library));
                break;
            }
            case "portal": {
                getModules().add(new BaseModule.Portal(this, name, library));
                break;
            }

            default: {
                getModules().add(new BaseModule(this, name, library, false,
                        false, false, false) {
                    @Override
                    public String getGradleBuildVariableName() {
                        return moduleName + "Module";
                    }
                });
            }
        }
    }

    @Override
    public String toString() {
        return getPresentationGav();
    }

    @Override
    public int compareTo(BaseProject baseProject) {
        if (dependsOn.contains(baseProject)) {
            return 1;
        }
        if (baseProject.dependsOn.contains(this)) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseProject)) return false;
        BaseProject that = (BaseProject) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(artifactGroup, that.artifactGroup) &&
                Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, artifactGroup, version);
    }

    /**
     * Scopes read by getProperty; addProperty instead takes lowercase strings, including "global",
     * which fans out to all four maps.
     */
    public enum PropertyScope {
        CORE, WEB, PORTAL, DESKTOP
    }
}
