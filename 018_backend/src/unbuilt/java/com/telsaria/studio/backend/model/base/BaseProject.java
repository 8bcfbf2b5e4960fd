/*
 * Models a library project that a studio project builds on: its identity (name, artifact group,
 * version), direct links to other such projects, the modules added by id, and four per-scope
 * application property maps filled through addProperty. Entity, enum, screen and menu lookups run
 * over a search scope made from the libraries of its modules, and each entity class found is
 * wrapped as a BaseEntity tied back to this project. The artifact group selects special cases such
 * as required tables, non-model tables and which system-level entities count as non-system.
 * Equality and hashing use name, artifact group and version, while ordering looks only at direct
 * dependsOn links.
 */
package com.telsaria.studio.backend.model.base;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.enumd.indexing.EnumSearch;
import com.telsaria.studio.backend.md.MenuConfigLoader;
import com.telsaria.studio.backend.model.DataStore;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BaseProject implements Comparable<BaseProject> {


    /**
     * When the artifact group is com.telsaria.workflow, isSystemLevelEntity reports entities with
     * these names as non-system even if they are system level.
     */
    private static final List<String> WORKFLOW_NON_SYSTEM_ENTITIES = Arrays.asList(
            "wf$Assignment",
            "wf$Attachment",
            "wf$AttachmentType",
            "wf$Card",
            "wf$CardAttachment",
            "wf$CardComment",
            "wf$CardRole",
            "wf$UserGroup");

    /**
     * These play the same role for the com.telsaria.cuba group.
     */
    private static final List<String> CUBA_NON_SYSTEM_ENTITIES = Arrays.asList(
            "sys$FileDescriptor",
            "sec$UserSubstitution",
            "sys$Category",
            "sys$AbstractNotPersistentEntity");

    /**
     * Matches a single whitespace character; together with omitEmptyStrings in addProperty, any
     * run of whitespace acts as one separator.
     */
    private final Pattern SEPARATOR_PATTERN = Pattern.compile("\\s");

    private final Project project;
    private final EntitySearch entitySearch;
    private final EnumSearch enumSearch;
    private Logger log = Logger.getInstance(BaseProject.class);

    protected BaseProjectsGroup group;
    /**
     * Holds direct dependencies only; allDependsOn walks them transitively and compareTo reads
     * them directly.
     */
    protected Set<BaseProject> dependsOn = new HashSet<>();
    protected String name;
    protected String artifactGroup;
    protected boolean platformProject;
    private String version;
    private String cubaVersion;
    private String presentationGav;
    private boolean usedLocalMaven;
    /**
     * Filled by addBaseModule; HashSet iteration order is unspecified, so when several modules
     * match a type in getModule, which one is returned is not fixed.
     */
    protected Set<BaseModule> modules = new HashSet<>();

    /**
     * Values are stored as already resolved by addProperty and are read back through getProperty.
     */
    protected Map<String, String> coreAppProperties = new HashMap<>();
    protected Map<String, String> webAppProperties = new HashMap<>();
    protected Map<String, String> desktopAppProperties = new HashMap<>();
    protected Map<String, String> portalAppProperties = new HashMap<>();
    /**
     * Returned only when the artifact group is com.telsaria.cuba. It is immutable, so callers
     * cannot add to it.
     */
    protected Set<String> cubaNonModelTables = ImmutableSet.of("sec_entity_log_attr", "sys_db_changelog", "sys_sequence");

    /**
     * Only read in this class; because it is protected, subclasses can assign it.
     */
    protected String nonModelPrefixTable;

    /**
     * Handed out live by getArtifactGroupDependsOn, so callers fill this set directly.
     */
    protected Set<String> artifactGroupDependsOn = new HashSet<>();

    /**
     * Name, artifact group and version stay null until set, and equals and hashCode depend on
     * them.
     */
    public BaseProject(Project project) {
        this.project = project;
        entitySearch = EntitySearch.getInstance(project);
        enumSearch = EnumSearch.getInstance(project);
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
     * Recursive union of the dependency graph: if A depends on B and B on C, A gets {B, C}. The
     * graph must be acyclic, since a cycle would make the recursion never end.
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
     * Prefers the GAV of the Global module, if one was added, over the stored value; toString also
     * relies on this.
     */
    public String getPresentationGav() {
        BaseModule moduleGlobal = getModule(BaseModule.Global.class);
        if (moduleGlobal != null) {
            return moduleGlobal.getGAV();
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
        // Runs inside a read action; the loader calls back with a screen config, a controller
        // class, or both, and each non-null part becomes its own screen.
        return ReadAction.compute(() -> {
            List<BaseScreen> screens = new ArrayList<>();
            ScreenLoader.getInstance(project).loadBaseProjectScreens(this, (screenConfig, uiControllerPointer) -> {
                if (screenConfig != null) {
                    String fileScreen = screenConfig.getScreen().getStringValue();
                    //show only unique screens in the screen browser
                    if (screens.stream().noneMatch(screen -> Objects.equals(screen.getReference(), fileScreen))) {
                        // A config whose screen value is null is skipped; the id value is cast to
                        // String, and the cast to BaseScreen fails with ClassCastException unless
                        // the factory returns that type.
                        ScreenItem screenItem = (ScreenItem) screenConfig.getScreen().getValue();
                        if (screenItem != null) {
                            screens.add((BaseScreen) Screen.fromScreenItem(screenItem, (String) screenConfig.getId().getValue()));
                        }
                    }
                }
                // Controller-based screens skip the duplicate check that config screens go
                // through.
                if (uiControllerPointer != null) {
                    screens.add((BaseScreen) Screen.fromController(uiControllerPointer));
                }
                return true;
            });

            return screens;
        });
    }

    public Collection<MenuConfig> getMenus() {
        return MenuConfigLoader.getInstance(project).getBaseProjectConfigs(this);
    }

    /**
     * Each found class goes through BaseEntity.getInstance, so repeated calls reuse cached
     * wrappers; the set removes duplicates according to BaseEntity equality.
     */
    public Set<BaseEntity> getAllEntities() {
        Set<BaseEntity> entities = new HashSet<>();

        for (PsiClass psiClass : entitySearch.getEntities(getSearchScope())) {
            entities.add(BaseEntity.getInstance(psiClass, this));
        }
        return entities;
    }

    /**
     * The parameter shadows the project field. An entity passes when its data store name is blank,
     * or when it equals the name of one of the studio project's RDBMS stores; for example, an
     * entity registered to store "legacy" passes only if the studio project has an RDBMS store
     * named "legacy".
     */
    public Collection<BaseEntity> getSuitableEntities(StudioProject project) {

        Set<String> studioProjectRDBMSes = RdbmsStore.getAllRdbms(project).stream()
                .map(DataStore::getName)
                .collect(Collectors.toSet());

        return getAllEntities().stream()
                .filter(entity -> entity.isCommonDataStore() || studioProjectRDBMSes.contains(entity.getDataStoreName()))
                .collect(Collectors.toList());
    }

    public Collection<BaseEntity> getEntitiesOf(@Nullable String imported) {
        // imported may be null and is passed on unchanged to the search.
        Collection<PsiClass> entities = entitySearch.getEntitiesOf(getSearchScope(), imported);
        return entities.stream().map(psiClass ->
                BaseEntity.getInstance(psiClass, this)).collect(Collectors.toList());
    }

    /**
     * A null module returns an empty, immutable set; otherwise only that module's own scope is
     * searched, not the whole project.
     */
    public Set<Enum> getEnums(@Nullable BaseModule baseModule) {

        if (baseModule == null) {
            return Collections.emptySet();
        }
        return enumSearch.getEnums(baseModule.getSearchScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toSet());
    }

    public Set<Enum> getEnums() {
        return enumSearch.getEnums(getSearchScope()).stream()
                .map(EnumPsi::getInstance)
                .collect(Collectors.toSet());
    }

    public Set<BaseModule> getModules() {
        return modules;
    }

    /**
     * A fresh LibrariesScope is built on every call, so each entity or enum lookup rebuilds it
     * from the current modules.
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

    /**
     * A key that is absent gives null from the map before it reaches
     * StudioUtils.fromAdditiveProperty. A null scope throws NullPointerException from the switch,
     * and the default branch is reached only by a constant not listed here.
     */
    @Nullable
    public String getProperty(@Nonnull PropertyScope propertyScope, String propertyName) {
        switch (propertyScope) {
            case CORE:
                return StudioUtils.fromAdditiveProperty(coreAppProperties.get(propertyName));
            case WEB:
                return StudioUtils.fromAdditiveProperty(webAppProperties.get(propertyName));
            case DESKTOP:
                return StudioUtils.fromAdditiveProperty(desktopAppProperties.get(propertyName));
            case PORTAL:
                return StudioUtils.fromAdditiveProperty(portalAppProperties.get(propertyName));
                default:
                    throw new IllegalStateException("Unsupported " + propertyScope + " scope");
        }
    }

    public Enum getEnum(String name) {
        if (name == null) {
            return null;
        }
        // Unlike getEntity, this lookup is given no scope of this project, so the result can be an
        // enum from outside its libraries.
        PsiClass aClass = enumSearch.findByQualifiedName(name);

        return aClass == null ? null : EnumPsi.getInstance(aClass);
    }

    @Nullable
    public BaseEntity getEntity(String name) {
        if (name == null) {
            return null;
        }

        PsiClass aClass = entitySearch.findByQualifiedName(name, getSearchScope());
        return aClass == null ? null : BaseEntity.getInstance(aClass, this);
    }

    @Nullable
    public <T extends BaseModule> T getModule(Class<T> type) {
        for (BaseModule module : modules) {
            if (type.isAssignableFrom(module.getClass())) {
                // The unchecked cast holds because isAssignableFrom has just confirmed the module
                // is the requested type or a subtype.
                return (T)module;
            }
        }
        return null;
    }

    public Collection<String> getRequiredTables() {
        // Fixed tables per known artifact group: com.telsaria.cuba needs two, four other groups
        // need one each, and any other group gives an empty list.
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
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Only the com.telsaria.cuba group reports non-model tables, as an immutable set; all other
     * groups get an empty set.
     */
    public Set<String> getNonModelTables() {
        if(isCuba()){
            return cubaNonModelTables;
        }else{
            return Collections.emptySet();
        }
    }

    public String getNonModelPrefixTable() {
        return nonModelPrefixTable;
    }

    /**
     * Non-system entities always give false. A system-level entity gives true unless the group is
     * cuba or workflow and its name is in that group's list; for example, sys$Category in the cuba
     * group gives false, while any other system-level cuba entity gives true.
     */
    public boolean isSystemLevelEntity(BaseEntity entity){
        if(entity.isSystemLevel()){
            if(isCuba()){
                return !CUBA_NON_SYSTEM_ENTITIES.contains(entity.getName());
            }else if(isWorkflow()){
                return !WORKFLOW_NON_SYSTEM_ENTITIES.contains(entity.getName());
            }
            return true;
        }else{
            return false;
        }
    }

    public boolean isCuba() {
        return "com.telsaria.cuba".equals(getArtifactGroup());
    }

    public boolean isWorkflow() {
        return "com.telsaria.workflow".equals(getArtifactGroup());
    }

    /**
     * Merges one value into a map with three cases, and value must not be null. A value starting
     * with a backslash and plus has its first character dropped and replaces the old value, so \+x
     * is stored as +x. A value with no leading plus simply replaces the old one.
     */
    private void addProperty(Map<String, String> map, String key, String value) {
        String oldValue = map.get(key);
        if (value.startsWith("\\+")) { //plain value starting with '+'
            if (oldValue != null) {
                log.debug("Overwrite value of property {} from {} to {}", key, oldValue, value);
            }
            map.put(key, value.substring(1));
        } else if (!value.startsWith("+")) { //simple substitution scenario
            if (oldValue != null) {
                log.debug("Overwrite value of property {} from {} to {}", key, oldValue, value);
            }
            map.put(key, value);
        } else { //value with plus sign
            // Additive case: tokens of the new value that are absent from the old value are
            // appended with one space; for example, old "a b" plus "+b c" gives "a b c". Tokens
            // are checked only against the old value, so "+c c" on old "a" gives "a c c", and with
            // no old value the text after the plus is stored as is.
            String realValue = value.substring(1);
            if (oldValue != null) {
                StringBuilder builder = new StringBuilder(oldValue);
                Splitter splitter = Splitter.on(SEPARATOR_PATTERN).omitEmptyStrings();
                //remove duplicates
                List<String> oldValuesList = splitter.splitToList(oldValue);
                for (String splitValue : splitter.split(realValue)) {
                    if (!oldValuesList.contains(splitValue)) {
                        builder.append(" ").append(splitValue);
                    }
                }
                map.put(key, builder.toString());
            } else {
                map.put(key, realValue);
            }
        }
    }

    /**
     * "global" writes the same value into all four maps, each merged separately; any scope string
     * not listed is ignored without error, and a null scope throws NullPointerException from the
     * switch.
     */
    public void addProperty(@Nonnull String propertyScope, String key, String value) {
        switch (propertyScope) {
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

    public void clearAllProperties(){
        coreAppProperties.clear();
        webAppProperties.clear();
        portalAppProperties.clear();
        desktopAppProperties.clear();
    }

    public Project getProject() {
        return project;
    }

    /**
     * Known ids map to their BaseModule subclasses; any other id becomes an anonymous BaseModule
     * that carries the id and four false flags. Each call adds a new module to the set.
     */
    public void addBaseModule(@Nonnull String moduleId, String name, Library library) {
        switch (moduleId) {
            case "global":
                getModules().add(new BaseModule.Global(this, name, library));
                break;
            case "portal":
                getModules().add(new BaseModule.Portal(this, name, library));
                break;
            case "client":
                getModules().add(new BaseModule.Client(this, name, library));
                break;
            case "rest-api":
                getModules().add(new BaseModule.RestApi(this, name, library));
                break;
            case "core":
                getModules().add(new BaseModule.Core(this, name, library));
                break;
            case "web":
                getModules().add(new BaseModule.Web(this, name, library));
                break;
            case "web-toolkit":
                getModules().add(new BaseModule.WebToolkit(this, name, library));
                break;
            case "desktop":
                getModules().add(new BaseModule.Desktop(this, name, library));
                break;
            case "gui":
                getModules().add(new BaseModule.Gui(this, name, library));
                break;
            case "web-themes":
                getModules().add(new BaseModule.WebThemes(this, name, library));
                break;
            default:
                getModules().add(new BaseModule(this, name, library, false, false, false, false, moduleId) {
                });
        }
    }

    /**
     * Scopes that getProperty reads; addProperty takes lowercase strings instead and also accepts
     * "global", which has no constant here.
     */
    public static enum PropertyScope {
        CORE,
        WEB,
        DESKTOP,
        PORTAL
    }

    @Override
    public String toString() {
        return getPresentationGav();
    }

    /**
     * A project that directly depends on o sorts after it. Only direct links count, so if A
     * depends on B and B on C, comparing A with C gives 0, as it does for unrelated projects.
     */
    @Override
    public int compareTo(BaseProject o) {
        if (dependsOn.contains(o)) {
            return 1;
        }
        if (o.dependsOn.contains(this)) {
            return -1;
        }
        return 0;
    }

    /**
     * Only name, artifact group and version take part, so modules and properties are ignored.
     * Changing those three through the setters while an instance sits in a hashed set, such as
     * dependsOn, changes its hash.
     */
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
}
