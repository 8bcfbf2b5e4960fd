/*
 * Edits a project's build and runtime settings through two tab panels and writes the results into
 * the Project model and the app property files. When the user saves, afterSave runs
 * validateInputs, which checks both panels and then checkConflicts, and then checks the selected
 * base projects. It then checks for kinds of change in a fixed order and picks the first that
 * applies. Each kind leads through its own confirmation, and some of these stop Tomcat first. All
 * paths end in saveOrApply. If the platform group changed, saveOrApply runs migrations; otherwise
 * commitChanges calls saveSettings and posts a ProjectChangeEvent. Event-bus handlers watch for
 * changes made elsewhere and offer to close the page.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.backend.pm.CompatibilityChecker;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.backend.pm.TomcatServer;
import com.telsaria.studio.backend.sd.ScreenControllerResolver;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.backend.vcs.VcsHelper;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ConfigChangedEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ReloadEvent;
import com.telsaria.studio.common.events.ReloadRequestedEvent;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.VcsType;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.common.model.base.AppComponent;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.GlobalModuleInfo;
import com.telsaria.studio.common.model.base.WebThemesModuleInfo;
import com.telsaria.studio.common.model.base.WebToolkitModuleInfo;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.CloseCallback;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.pm.migrators.MigrationRunner;
import com.vaadin.data.Validator;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Project properties page with a main and an advanced tab. On OK or Apply it validates the input,
 * asks the user to confirm the first risky kind of change it finds, writes the settings into the
 * project and app properties, and posts a ProjectChangeEvent.
 */
public class ProjectPropertiesPage extends AbstractPage implements SearchItemProvider, ExternalChangeAware {

    /**
     * Page identifier returned by getPageId.
     */
    public static final String PAGE_ID = "prj";
    public static final String FULL_SIZE = "100%";

    /**
     * Used to close this page after OK and when the user chooses to close after an external
     * change.
     */
    PageNavigator navigator;

    protected Project project;
    protected BaseProjectsRepo projectsRepo;
    protected AppPropertiesFacade appProperties;
    protected LocMessageEditor binder;
    protected final DataService dataService;
    protected final ProjectStateHandler stateHandler;
    private MigrationRunner migrationRunner;
    protected TomcatServer tomcatServer;
    private ProjectManager projectManager;
    protected final GradleEditor projectUpdater;
    private TabSheet tabSheet;
    final MainProjectPropertiesPanel generalTab;
    private final AdvancedProjectPropertiesPanel advancedTab;
    protected final VcsHelper vcsHelper;
    protected final ProjectDescriptors toolkitChecker;
    protected final ConfigurationStore sessionContext;
    private final ProjectValidator validator;
    protected final AppProperties propertyStore;

    protected boolean dirty;

    /**
     * All collaborators come in from outside; the page creates only the TabSheet. The two panels
     * must be ready before they are added as tabs, because later methods read their fields
     * directly.
     */
    public ProjectPropertiesPage(PageNavigator navigator, Project project, App app, Messages messages,
                                 BaseProjectsRepo projectsRepo, AppPropertiesFacade appProperties,
                                 LocMessageEditor binder, DataService dataService, MigrationRunner migrationRunner,
                                 TomcatServer tomcatServer, ProjectManager projectManager,
                                 EditorSettings editorSettings,
                                 ProjectStateHandler stateHandler, GradleEditor projectUpdater,
                                 MainProjectPropertiesPanel mainPanel, AdvancedProjectPropertiesPanel advancedPanel,
                                 VcsHelper vcsHelper, ProjectDescriptors toolkitChecker,
                                 ConfigurationStore sessionContext, ProjectValidator validator, AppProperties propertyStore) {
        super(app, navigator, messages, editorSettings);
        this.navigator = navigator;
        this.project = project;
        this.projectsRepo = projectsRepo;
        this.appProperties = appProperties;
        this.binder = binder;
        this.dataService = dataService;
        this.migrationRunner = migrationRunner;
        this.tomcatServer = tomcatServer;
        this.projectManager = projectManager;
        this.stateHandler = stateHandler;
        this.projectUpdater = projectUpdater;
        this.generalTab = mainPanel;
        this.advancedTab = advancedPanel;
        this.vcsHelper = vcsHelper;
        this.toolkitChecker = toolkitChecker;
        this.sessionContext = sessionContext;
        this.validator = validator;
        this.propertyStore = propertyStore;

        // OK and Apply are placed ahead of the close button that the base page provides.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(generalTab, messages.getMessage("ProjectPropertiesPage.mainTab"), null);
        tabSheet.addTab(advancedTab, messages.getMessage("ProjectPropertiesPage.advancedTab"), null);

        contentLayout.addComponent(tabSheet);
        // An expand ratio of 1 gives the tab sheet all the vertical space the button bar does not
        // use.
        contentLayout.setExpandRatio(tabSheet, 1.0F);

        // The first tab added is already selected before the change listener below is registered,
        // so its selection hook is called by hand here.
        generalTab.onTabSelected();

        tabSheet.addSelectedTabChangeListener(new TabChangeListener(this));
    }

    public EventEngine getEventBus() {
        return eventBus;
    }

    @Override
    public void onShow() {
        postPageEvent();
    }

    /**
     * Maps the selected tab to a help-context section: "main" for the general tab, "advanced" for
     * the advanced one, and null if neither is selected.
     */
    final void postPageEvent() {
        String selectedTab = null;
        if (tabSheet.getSelectedTab() == generalTab) {
            selectedTab = "main";
        }
        if (tabSheet.getSelectedTab() == advancedTab) {
            selectedTab = "advanced";
        }
        eventBus.post(new HelpContextChangeEvent(this, "project_page", selectedTab, null));
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ProjectPropertiesPage.projectProperties");
    }

    /**
     * Copies every editor value into the project and the app properties. The order matters: local
     * Maven is switched on first so that the checkbox read further down sees the updated value.
     * Base projects are applied before the folders-pane and theme defaults are worked out, because
     * both defaults depend on the new base group.
     */
    private void saveSettings() {
        // May tick the local-Maven checkbox when a newly added component needs it; the checkbox is
        // read into the project further down this method.
        enableLocalMavenIfNeeded();
        project.setTomcatPath(StudioFiles.normalizePath((String) generalTab.tomcatPathField.getValue()));
        project.setIdeIdea(ExceptionFormatter.isTrue(generalTab.ideaCheckBox.getValue()));
        project.setIdeEclipse(ExceptionFormatter.isTrue(generalTab.eclipseCheckBox.getValue()));
        project.setVcs((VcsType) generalTab.vcsCombo.getValue());
        project.setCopyright(generalTab.javaHeader.getCopyright());
        project.setClassComment(generalTab.javaHeader.getClassComment());
        project.setModulePrefix((String) advancedTab.modulePrefixField.getValue());
        project.setArtifactVersion((String) advancedTab.artifactVersionField.getValue());
        project.setArtifactSnapshot((Boolean) advancedTab.artifactSnapshotCheckBox.getValue());
        project.setTomcatPort((String) advancedTab.tomcatPortField.getValue());
        project.setTomcatShutdownPort((String) advancedTab.tomcatShutdownPortField.getValue());
        project.setTomcatAjpPort((String) advancedTab.tomcatAjpPortField.getValue());
        project.setTomcatDebugPort((String) advancedTab.tomcatDebugPortField.getValue());
        project.setMavenLocal((Boolean) advancedTab.mavenLocalCheckBox.getValue());
        project.setIncludeRestForWeb((Boolean) advancedTab.includeRestForWebCheckBox.getValue());
        project.setGroovySupport((Boolean) advancedTab.groovySupportCheckBox.getValue());
        project.setWidgetSetStyle((WidgetSetStyle) advancedTab.widgetSetStyleGroup.getValue());
        // Lets the advanced panel commit its own edits before its data-store list is read below.
        advancedTab.saveChanges();
        // The list is replaced as a whole, so data stores the user removed do not survive.
        project.getDataStores().clear();
        project.getDataStores().addAll(advancedTab.getDataStores().stream().map(DataStore::toDataStore)
                .collect(Collectors.toList()));

        applyBaseProjects();

        final DbProperties dbProperties = applyDbProperties();

        Object vcsTypeObject = generalTab.vcsCombo.getValue();

        // A repository is initialised only when the combo holds a VcsType named "Git"; a null or
        // other value skips it.
        if (vcsTypeObject instanceof VcsType && ((VcsType) vcsTypeObject).name.equals("Git")) {
            vcsHelper.initRepository(Paths.get(project.getPath()));
        }

        // The database type id is stored in lower case in core scope.
        appProperties.setProperty(AppPropertiesFacade.Scope.CORE,
                "cuba.dbmsType",
                dbProperties.getType().getId().toLowerCase(),
                null);

        // A blank or whitespace-only database version is passed on as null, not as an empty
        // string.
        appProperties.setProperty(AppPropertiesFacade.Scope.CORE,
                "cuba.dbmsVersion",
                StringUtils.trimToNull(dbProperties.getType().getDbmsVersion()),
                null);

        appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL,
                "cuba.availableLocales",
                generalTab.localesField.getLocalesValue(),
                null);

        // A null checkbox value is written as "true".
        Boolean localeSelectValue = (Boolean) generalTab.localeSelectCheck.getValue();
        appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.localeSelectVisible",
                ObjectUtils.toString(localeSelectValue, "true"), null);

        applyAppComponents();

        // The default is "true" unless the newly applied base group disables the folders pane.
        // applyProperty writes only when this differs from what is stored or from that default.
        applyProperty("cuba.web.foldersPaneEnabled",
                String.valueOf(generalTab.foldersPaneCheck.getValue()),
                String.valueOf(!BaseProjectVersions.isFoldersPaneDisabled(project.getBaseProjectsGroup())));

        // The theme combo may be absent; in that case the theme property is left as it is.
        if (generalTab.themeCombo != null) {
            applyProperty("cuba.web.theme", (String) generalTab.themeCombo.getValue(),
                    ProjectDescriptors.getDefaultTheme(project));
        }

        // A missing or blank property counts as enabled. Example: the property is missing and the
        // box is unticked, so enabled is true and the value is false; they differ, so "false" is
        // written. A ticked box writes null.
        String fontIconsProp = appProperties.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.web.useFontIcons");
        boolean fontIconsEnabled = StringUtils.isBlank(fontIconsProp) || Boolean.parseBoolean(fontIconsProp);
        Boolean fontIconsValue = (Boolean) generalTab.fontIconsCheck.getValue();
        if (!Objects.equals(fontIconsValue, fontIconsEnabled)) {
            appProperties.setProperty(AppPropertiesFacade.Scope.WEB, "cuba.web.useFontIcons", fontIconsValue ? null : "false", null);
        }
    }

    /**
     * Writes a property only when it would change something. It uses the last value in the core
     * list and the last in the global list. It writes if either existing value differs from the
     * new one, or if there is no core value and the new value differs from the default. Example:
     * no stored values, value "true", default "true" gives no write. The same with value "false"
     * gives a write. Global "false" with value "true" also gives a write.
     */
    private void applyProperty(String name, @Nullable String value, String defaultValue) {
        List<String> coreValues = propertyStore.getCoreValues(name);
        String coreValue = coreValues.isEmpty() ? null : coreValues.get(coreValues.size() - 1);

        List<String> globalValues = propertyStore.getGlobalValues(name);
        String globalValue = globalValues.isEmpty() ? null : globalValues.get(globalValues.size() - 1);

        if ((globalValue != null && !globalValue.equals(value))
                || (coreValue != null && !coreValue.equals(value))
                || (coreValue == null && !Objects.equals(value, defaultValue))) {
            propertyStore.setProperty(name, value, null);
        }
    }

    /**
     * Makes the chosen settings the main database and keeps the additional list consistent.
     * Example: the main type was A and the user picks B. Any stored additional entry of type B is
     * removed, since B is becoming the main database, and the old type-A settings join the
     * additional list. If the type is unchanged, only the main properties are replaced. The new
     * settings are returned for the type and version properties.
     */
    private DbProperties applyDbProperties() {
        DbProperties dbProperties = generalTab.dbSettingsPanel.getDbProperties();
        DbProperties oldDbProperties = generalTab.dbSettingsPanel.getAdditionalDbProperties(dbProperties.getType());
        if (oldDbProperties != null) {
            project.getAdditionalDb().remove(oldDbProperties);
        }

        if (dbProperties.getType() != project.getMainDbProperties().getType()) {
            project.getAdditionalDb().add(project.getMainDbProperties());
        }

        project.setMainDbProperties(dbProperties);
        return dbProperties;
    }

    /**
     * Rebuilds the project's base projects from the component options plus the selected app
     * components. A ticked option is dropped when a selected component provides its artifact group
     * and the project does not own it directly, so it is not listed twice. The project is rebuilt
     * only when the base group or the own-project set differs. The plugin version follows the
     * group's platform version.
     */
    private void applyBaseProjects() {
        project.setRepositories(new ArrayList<>(generalTab.repositorySelect.getRepositories()));

        //noinspection unchecked
        Collection<BaseProject> selectedProjects = new ArrayList<>((Collection) generalTab.componentOptions.getValue());
        List<AppComponent> componentSelectorProjects = generalTab.componentSelector.getSelectedComponents();
        if (!componentSelectorProjects.isEmpty()) {
            for (Iterator<BaseProject> iterator = selectedProjects.iterator(); iterator.hasNext(); ) {
                BaseProject baseProject = iterator.next();
                for (AppComponent selectorProject : componentSelectorProjects) {
                    // The inner loop stops at the first providing component, because one match is
                    // enough to remove the option.
                    if (project.isProvidedBy(baseProject.getArtifactGroup(), selectorProject)
                            && !project.getOwnBaseProjects().contains(baseProject)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        List<BaseProject> newSelectedProjects = new ArrayList<>(selectedProjects);
        newSelectedProjects.addAll(componentSelectorProjects);

        // When neither the group nor the set changed, the existing base projects and their order
        // are left untouched.
        if (!project.getBaseProjectsGroup().equals(generalTab.baseProjectSelect.getValue())
                || !sameProjects(newSelectedProjects, project.getOwnBaseProjects())) {
            BaseProjectsGroup selectedBaseProjectGroup =
                    (BaseProjectsGroup) generalTab.baseProjectSelect.getValue();
            project.setBaseProjectsGroup(selectedBaseProjectGroup);
            project.setCubaGradlePluginVersion(selectedBaseProjectGroup.getPlatformVersion());

            project.clearBaseProjects();

            for (BaseProject baseProject : newSelectedProjects) {
                project.addBaseProject(baseProject);
            }

            // Resolution runs before the order is captured, so the captured list reflects the
            // resolved projects.
            project.resolveBaseProjects();

            // Captures the order after resolution so that the comparator below can keep it for
            // ties.
            List<String> customSortOrder = new ArrayList<>();
            for (BaseProject baseProject : project.getOwnBaseProjects()) {
                customSortOrder.add(baseProject.getName());
            }

            // Natural order first, ties keep their previous position
            project.getOwnBaseProjects().sort((o1, o2) -> {
                int compare = o1.compareByOrder(o2);
                if (compare != 0) {
                    return compare;
                }

                // A name missing from the captured list ranks after every listed one. Example:
                // with the list [a, b], an unknown name gets index 2, so a sorts before b, which
                // sorts before it.
                int customIndex1 = customSortOrder.contains(o1.getName()) ?
                        customSortOrder.indexOf(o1.getName()) : customSortOrder.size();
                int customIndex2 = customSortOrder.contains(o2.getName()) ?
                        customSortOrder.indexOf(o2.getName()) : customSortOrder.size();

                return customIndex1 - customIndex2;
            });
        }
    }

    /**
     * Equal when both sizes match and the new collection contains every element of the other.
     * Example: [x, y] and [y, x] are the same.
     */
    private boolean sameProjects(Collection<BaseProject> newProjects, Collection<BaseProject> projects) {
        return newProjects.size() == projects.size()
                && newProjects.containsAll(projects);
    }

    /**
     * Does nothing if local Maven is already ticked. Otherwise it ticks the box as soon as one
     * newly added component reports that it uses local Maven, and stops there.
     */
    private void enableLocalMavenIfNeeded() {
        CheckBox mavenLocalCheckBox = advancedTab.mavenLocalCheckBox;
        if (Boolean.TRUE.equals(mavenLocalCheckBox.getValue()))
            return;
        for (AppComponent newBaseProject : getNewBaseProjects()) {
            if (newBaseProject.isUsedLocalMaven()) {
                mavenLocalCheckBox.setValue(true);
                return;
            }
        }
    }

    /**
     * Returns the selected app components whose artifact group matches no base project already in
     * the project, directly or indirectly. An empty selection gives an empty list.
     */
    private List<AppComponent> getNewBaseProjects() {
        List<AppComponent> newBaseProjects = new ArrayList<>();
        for (AppComponent addonProject : generalTab.componentSelector.getSelectedComponents()) {
            boolean found = false;
            for (BaseProject baseProject : project.getAllBaseProjects()) {
                if (Objects.equals(addonProject.getArtifactGroup(), baseProject.getArtifactGroup())) {
                    found = true;
                }
            }
            if (!found) {
                newBaseProjects.add(addonProject);
            }
        }
        return newBaseProjects;
    }

    /**
     * Does nothing if the project has no module of this kind or no root dispatcher is found for
     * it. Otherwise the dispatcher is updated with the base projects currently held by the general
     * tab.
     */
    private void updateAppComponent(Class<? extends Module> moduleClass) {
        Module module = project.getModule(moduleClass);
        if (module == null) {
            return;
        }

        final String rootDispatcher = dataService.findRootDispatcher(module);
        if (rootDispatcher != null) {
            dataService.updateRootDispatcher(module, rootDispatcher, generalTab.baseProjects.values());
        }
    }

    /**
     * Four module kinds are updated one after another, and each one that is missing is skipped.
     */
    private void applyAppComponents() {
        updateAppComponent(BeanAnnotation.class);
        updateAppComponent(WebModule.class);
        updateAppComponent(DesktopModule.class);
        updateAppComponent(PortalDependencyGroup.class);
    }

    /**
     * The confirmation text depends on whether the build-script rewrite will drop component
     * assignments. Only a confirmed answer goes on to stopping Tomcat and saving; cancelling
     * leaves everything unsaved.
     */
    private void saveWithScriptPrompt(final boolean saveChanges, final boolean removeComponentAssignment) {
        String msg;
        if (removeComponentAssignment)
            msg = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChanged");
        else
            msg = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChangedWithoutRewrite");

        app.showConfirmation(msg, new CloseCallback() {
            @Override
            public void close(boolean confirmed) {
                if (confirmed)
                    stopTomcatAndSave(saveChanges);
            }
        });
    }

    /**
     * The order of checks below sets the priority: module prefix or own projects, then the base
     * group, then database settings, then dependencies, then ports, then artifact version. Only
     * the first matching kind is confirmed, and each branch returns, so saveOrApply runs directly
     * only when none applies. Failed validation returns silently, because validateInputs has
     * already shown the error.
     */
    @Override
    protected void afterSave(final boolean saveChanges) {
        if (!validateInputs())
            return;

        //noinspection unchecked
        Collection<BaseProject> selectedProjects = (Collection<BaseProject>) generalTab.componentOptions.getValue();

        // The false argument is passed through to the validator as it stands; if validation fails,
        // nothing is saved.
        if (!validator.validateBaseProjects(selectedProjects, false)) {
            return;
        }

        // Computed once, because confirmAndSave needs the value again to decide whether component
        // assignments are removed.
        boolean modulePrefixChanged = isModulePrefixChanged();
        if(modulePrefixChanged || isOwnProjectsChanged()) {
            runIfCompatible(() -> confirmAndSave(saveChanges, modulePrefixChanged));
            return;
        } else if (isBaseProjectsChanged()) {
            runIfCompatible(() -> saveWithVersionConfirm(saveChanges));
            return;
        } else if (generalTab.dbSettingsPanel.isChanged() && ExceptionFormatter.isTrue(tomcatServer.isRunning())) {
            app.showConfirmation(this.messages.getMessage("ProjectPropertiesPage.databaseSettingsChanged"), new ConfirmAndApplyListener(this, saveChanges));
            return;
        } else if (advancedTab.hasDependencyChanges()) {
            app.showConfirmation(this.messages.getMessage("ProjectPropertiesPage.mavenDependenciesChange"), new ConfirmAndRevertListener(this, saveChanges));
            return;
        } else if (advancedTab.hasPortChanges()) {
            // When the debug port also differs from the project's value, its notice is appended to
            // the same message.
            String message = this.messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPortChanged");
            if (!Objects.equals(advancedTab.tomcatDebugPortField.getValue(), project.getTomcatDebugPort()))
                message += this.messages.getMessage("AdvancedProjectPropertiesPanel.debugPortChanged");
            app.showConfirmation(message, new ConfirmAndSwitchListener(this, saveChanges));
            return;
        } else if (advancedTab.hasArtifactChanges()) {
            String messageKey = "AdvancedProjectPropertiesPanel.artifactVersionChanged";
            // A confirmed artifact-version change goes through the Tomcat stop; cancelling leaves
            // the page as it is.
            app.showConfirmation(this.messages.getMessage(messageKey), new CloseCallback() {
                @Override
                public void close(boolean confirmed) {
                    if (confirmed)
                        stopTomcatAndSave(saveChanges);
                }
            });
            return;
        }

        saveOrApply(saveChanges);
    }

    /**
     * Runs the action at once when the checker returns a blank message. Otherwise it shows the
     * incompatibility against the chosen group's platform version and runs the action only if the
     * user picks Continue; Cancel drops it.
     */
    private void runIfCompatible(Runnable runnable) {
        final List<AppComponent> appComponents = generalTab.componentSelector.getSelectedComponents();
        final String platformVersion = ((BaseProjectsGroup) generalTab.baseProjectSelect.getValue()).getPlatformVersion();
        final String message = CompatibilityChecker.findIncompatibleComponents(platformVersion, appComponents);
        if (StringUtils.isBlank(message)) {
            runnable.run();
        } else {
            app.showChoice(
                    this.messages.format("ProjectPropertiesPage.incompatibleVersion", platformVersion, message),
                    this.messages.get(Messages.Common.CONTINUE),
                    this.messages.get(Messages.Common.CANCEL),
                    new CloseCallback() {
                        @Override
                        public void close(boolean continueEdit) {
                            if (continueEdit)
                                runnable.run();
                        }
                    }
            );
        }
    }

    /**
     * The undeploy notice is added only when a Tomcat install is found; otherwise an empty string
     * goes into the message.
     */
    private void saveWithVersionConfirm(final boolean saveChanges) {
        String undeployMessage = isTomcatInstalled() ? this.messages.getMessage("ProjectPropertiesPage.undeployNeeded") : "";
        String message = this.messages.format("ProjectPropertiesPage.baseProjectsVersionChanged", undeployMessage);
        app.showConfirmation(message, new ConfirmAndRefreshListener(this, saveChanges));
    }

    /**
     * Component assignments are removed when the base group does not support app components, or
     * when the prefix changed and the build script has no modulePrefix property to update. Removal
     * warnings, if any, must be accepted before the script prompt appears.
     */
    private void confirmAndSave(final boolean saveChanges, boolean modulePrefixChanged) {
        final boolean removeComponentAssignment = !BaseProjectVersions.supportsAppComponents(project.getBaseProjectsGroup())
                || (modulePrefixChanged && !hasModulePrefixInBuildScript());

        String warnings = collectRemovalWarnings();
        if (StringUtils.isNotBlank(warnings)) {
            app.showChoice(
                    warnings,
                    this.messages.get(Messages.Common.CONTINUE),
                    this.messages.get(Messages.Common.CANCEL),
                    new CloseCallback() {
                        @Override
                        public void close(boolean confirmed) {
                            if (confirmed) {
                                saveWithScriptPrompt(saveChanges, removeComponentAssignment);
                            }
                        }
                    }
            );
        } else {
            saveWithScriptPrompt(saveChanges, removeComponentAssignment);
        }
    }

    /**
     * Parses build.gradle as Groovy and looks for a modulePrefix property. AstNode.NONE is the
     * not-found sentinel.
     */
    private boolean hasModulePrefixInBuildScript() {
        String buildScriptText = StudioFiles.readString(project.getProjectFiles().getBuildGradle());
        AstNode astNode = app.getBean(AstGenerator.class)
                .parse(buildScriptText, "", ScriptLanguage.GROOVY);
        AstNode usagePlace = BuildScriptUtil.findProperty(astNode, "modulePrefix");

        return usagePlace != AstNode.NONE;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * The checks run in order and stop at the first InvalidValueException. The exception's own
     * message is preferred; if it is blank, an empty-value exception gets the generic empty text
     * and any other gets the generic error. The message is shown to the user and false is
     * returned.
     */
    protected boolean validateInputs() {
        boolean valid = false;
        try {
            generalTab.validate();
            advancedTab.validate();
            checkConflicts();
            valid = true;
        } catch (Validator.InvalidValueException e) {
            String message;
            if (StringUtils.isNotBlank(e.getMessage())) {
                message = e.getMessage();
            } else if (e instanceof Validator.EmptyValueException) {
                message = this.messages.getMessage("ProjectPropertiesPage.validation.empty");
            } else {
                message = this.messages.getMessage("ProjectPropertiesPage.validation.error");
            }

            app.showError(message);
        }

        return valid;
    }

    /**
     * Gathers every conflict among the selected app components into one message and throws it as a
     * validation error. It does nothing when no component is selected. A component whose global
     * artifact name is blank, or has no '-' after its first character, is skipped. Example:
     * "foo-global" gives the prefix "foo", "-x" is skipped, and "abc" is skipped.
     */
    private void checkConflicts() {
        List<AppComponent> appComponents = generalTab.componentSelector.getSelectedComponents();
        if (appComponents.isEmpty())
            return;

        String modulePrefix = (String) advancedTab.modulePrefixField.getValue();
        List<AppComponent> withSamePrefix = new ArrayList<>();
        ListMultimap<String, String> groupIdsMapByArtifactPrefix = ArrayListMultimap.create();

        List<String> appComponentGroups = new ArrayList<>();
        List<String> webToolkitThemeGroups = new ArrayList<>();

        for (AppComponent appComponent : appComponents) {
            // The module info is cast directly, so each selected component is expected to carry
            // global module info.
            String artifactName = ((GlobalModuleInfo) appComponent.getModuleInfo(GlobalModuleInfo.class)).getArtifactName();

            if (StringUtils.isBlank(artifactName))
                continue;

            int index = artifactName.lastIndexOf('-');
            if (index <= 0)
                continue;

            // A group is recorded only if no group already listed provides it, so one toolkit
            // component and a component it provides count once.
            if (appComponent.getModuleInfo(WebToolkitModuleInfo.class) != null)
                if (!containsArtifactGroup(appComponent.getArtifactGroup(), appComponentGroups))
                    appComponentGroups.add(appComponent.getArtifactGroup());

            if (appComponent.getModuleInfo(WebThemesModuleInfo.class) != null)
                if (!containsArtifactGroup(appComponent.getArtifactGroup(), webToolkitThemeGroups))
                    webToolkitThemeGroups.add(appComponent.getArtifactGroup());

            String artifactPrefix = artifactName.substring(0, index);
            // Groups are keyed by artifact prefix, so two different groups sharing a prefix end up
            // under one key.
            groupIdsMapByArtifactPrefix.put(artifactPrefix, appComponent.getArtifactGroup());

            // A component whose prefix equals the project's module prefix would clash with the
            // project's own artifacts.
            if (Objects.equals(modulePrefix, artifactPrefix))
                withSamePrefix.add(appComponent);

        }

        StringBuilder errorBuilder = new StringBuilder();

        if (!withSamePrefix.isEmpty()) {
            List<String> artifactGroups = withSamePrefix.stream().map(BaseProject::getArtifactGroup)
                    .collect(Collectors.toList());

            appendMessage(errorBuilder,
                    this.messages.format(
                            "ProjectPropertiesPage.sameModulePrefixWithProject",
                            Joiner.on(", ").skipNulls().join(artifactGroups)
                    )
            );
        }

        // Reports each prefix shared by two or more groups, with those groups and the prefix.
        for (String s : groupIdsMapByArtifactPrefix.keySet()) {
            List<String> artifactGroups = groupIdsMapByArtifactPrefix.get(s);
            if (artifactGroups.size() <= 1)
                continue;

            appendMessage(errorBuilder,
                    this.messages.format(
                            "ProjectPropertiesPage.sameModulePrefix",
                            Joiner.on(", ").join(artifactGroups),
                            s
                    )
            );
        }


        // The multimap's values hold one entry per component that was not skipped, duplicates
        // included.
        Collection<String> allComponentIds = groupIdsMapByArtifactPrefix.values();

        for (String groupId : allComponentIds) {
            if (hasCommonPrefix(project.getRootPackage(), groupId)) {
                appendMessage(errorBuilder, this.messages.format("ProjectPropertiesPage.containsProjectComponentId", groupId));
            }
        }

        // The count includes groupId itself, so a count above 1 means another entry shares its
        // leading dot segments. Only the first such group is reported.
        for (String groupId : allComponentIds) {
            long otherGroupIds = allComponentIds.stream().filter(other -> hasCommonPrefix(other, groupId)).count();
            if (otherGroupIds > 1) {
                appendMessage(errorBuilder, this.messages.format("ProjectPropertiesPage.sameComponentId", groupId));
                break;
            }
        }

        // More than one web-toolkit provider is a conflict unless the project has its own web
        // toolkit.
        if (appComponentGroups.size() > 1 && !project.isWebToolkit()) {
            appendMessage(errorBuilder,
                    this.messages.format("ProjectPropertiesPage.severalAppComponentsHaveWebToolkit", Joiner.on(", ").join(appComponentGroups)));

        }

        // The same applies to web-theme providers unless the project has its own theme module.
        if (webToolkitThemeGroups.size() > 1 && !toolkitChecker.hasThemeModule()) {
            appendMessage(errorBuilder,
                    this.messages.format("ProjectPropertiesPage.severalAppComponentsHaveWebThemes", Joiner.on(", ").join(webToolkitThemeGroups)));
        }

        if (errorBuilder.length() > 0)
            throw new Validator.InvalidValueException(errorBuilder.toString());
    }

    /**
     * Compares dot-separated segments up to the shorter length and is true only if every compared
     * segment matches. Example: "com.a.b" and "com.a" compare 2 segments and return true; "com.a"
     * and "com.b.c" differ at the second segment and return false. If no segments are compared, it
     * returns false.
     */
    private boolean hasCommonPrefix(String packageName, String componentId) {
        String[] packageParts = packageName.split("\\.");

        String[] componentIdParts = componentId.split("\\.");

        int count = Math.min(packageParts.length, componentIdParts.length);

        for (int i = 0; i < count; i++) {
            if (!Objects.equals(packageParts[i], componentIdParts[i])) {
                return false;
            }

            if (i == count - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A line-break tag goes between messages only, never before the first one.
     */
    private void appendMessage(StringBuilder messages, String message) {
        if (messages.length() > 0) {
            messages.append("</br>");
        }
        messages.append(message);
    }

    /**
     * True when the project finds that the component registered under any listed group provides
     * artifactGroup.
     */
    private boolean containsArtifactGroup(String artifactGroup, List<String> containersGroups) {
        for (String containerGroup : containersGroups) {
            if (project.isProvidedBy(artifactGroup, project.findAppComponent(containerGroup))) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the base group changed, migrations run first and receive a task built from this page
     * and the save flag. Otherwise the changes are committed now.
     */
    private void saveOrApply(final boolean saveChanges) {
        BaseProjectsGroup newBaseProjectsGroup =
                (BaseProjectsGroup) generalTab.baseProjectSelect.getValue();
        if (!project.getBaseProjectsGroup().equals(newBaseProjectsGroup)) {
            migrationRunner.runMigrations(newBaseProjectsGroup, new DeferredFlagTask(this, saveChanges));
        } else {
            commitChanges(saveChanges);
        }
    }

    /**
     * If Tomcat is not running, it saves at once. Otherwise it asks the project manager to stop
     * the server, waits 3 seconds and checks again. If the server is still up, a warning offers
     * Continue (index 0), which saves anyway, or Cancel, which saves nothing. Boolean.TRUE.equals
     * treats a null answer as not running.
     */
    final void stopTomcatAndSave(final boolean saveChanges) {
        if (!Boolean.TRUE.equals(tomcatServer.isRunning())) {
            saveOrApply(saveChanges);
            return;
        }

        projectManager.stopServer();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        if (!Boolean.TRUE.equals(tomcatServer.isRunning())) {
            saveOrApply(saveChanges);
            return;
        }

        app.showOptions(
                this.messages.get(Messages.Common.WARNING),
                this.messages.format("ProjectPropertiesPage.stopTomcatError", "localhost", project.getTomcatPort()),
                new String[]{this.messages.get(Messages.Common.CONTINUE), this.messages.get(Messages.Common.CANCEL)},
                id -> {
                    if (id == 0) {
                        saveOrApply(saveChanges);
                    }
                }
        );
    }

    final void commitChanges(boolean saveChanges) {
        // The event is created before saveSettings changes the project and posted after it. Its
        // source is this page, so onProjectChanged ignores it here.
        final ProjectChangeEvent projectChangedEvent = new ProjectChangeEvent(project, this);
        saveSettings();

        projectChangedEvent.postTo(eventBus);

        // OK closes the page; Apply leaves it open and shows the done notice.
        if (saveChanges) {
            this.navigator.closePage(true);
        } else {
            showDone();
        }

        onSaveCompleted();
    }

    /**
     * Compares only the selected base group with the project's; a changed component selection does
     * not count here.
     */
    private boolean isBaseProjectsChanged() {
        return !project.getBaseProjectsGroup().equals(generalTab.baseProjectSelect.getValue());
    }

    /**
     * "<unknown>" marks a Tomcat path that is not set; otherwise the install counts only if its
     * bin directory exists.
     */
    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();
        return !"<unknown>".equals(tomcatPath) && Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * Changed when the sizes differ, or when a selected project is not among the owned ones.
     * Example: owned [a, b] and selected [a, c] have equal sizes, but c is missing, so the result
     * is true.
     */
    private boolean isOwnProjectsChanged() {
        List<BaseProject> selectedProjects = getSelectedProjects();
        if (selectedProjects.size() != project.getOwnBaseProjects().size()) {
            return true;
        } else {
            for (BaseProject baseProject : selectedProjects) {
                if (!project.getOwnBaseProjects().contains(baseProject))
                    return true;
            }
            return false;
        }
    }

    /**
     * The filter differs from applyBaseProjects: it drops only disabled options the project does
     * not own. The filter and the appending of components happen only when at least one app
     * component is selected.
     */
    private List<BaseProject> getSelectedProjects() {
        //noinspection unchecked
        List<BaseProject> selectedProjects = new ArrayList<>((Collection<BaseProject>) generalTab.componentOptions.getValue());
        // Drop disabled options the project does not own, then add the selected app components
        List<AppComponent> componentSelectorProjects = generalTab.componentSelector.getSelectedComponents();
        if (!componentSelectorProjects.isEmpty()) {
            for (Iterator<BaseProject> iterator = selectedProjects.iterator(); iterator.hasNext(); ) {
                BaseProject baseProject = iterator.next();
                if (!generalTab.componentOptions.isItemEnabled(baseProject)) {
                    if (!project.getOwnBaseProjects().contains(baseProject)) {
                        iterator.remove();
                    }
                }
            }
            selectedProjects.addAll(componentSelectorProjects);
        }
        return selectedProjects;
    }

    /**
     * Compares the stored prefix with the advanced tab's field value.
     */
    private boolean isModulePrefixChanged() {
        return !project.getModulePrefix().equals(advancedTab.modulePrefixField.getValue());
    }

    /**
     * Collects owned projects that are not app components and have been unticked. For each one
     * still in use, it is ticked again in the component options, so a later save keeps it, and a
     * warning with its usages is added. The result is empty when nothing blocks removal.
     */
    private String collectRemovalWarnings() {
        //noinspection unchecked
        Collection<BaseProject> selectedProjects = (Collection<BaseProject>) generalTab.componentOptions.getValue();
        String warnings = "";
        final Set<BaseProject> toBeRemoved = new HashSet<>();

        for (BaseProject baseProject : project.getOwnBaseProjects()) {
            if (!(baseProject instanceof AppComponent) && !selectedProjects.contains(baseProject)) {
                toBeRemoved.add(baseProject);
            }
        }

        List<BaseProject> newProjects = new ArrayList<>(selectedProjects);
        for (BaseProject baseProject : toBeRemoved) {
            String warning = collectUsageWarnings(baseProject);

            if (StringUtils.isNotBlank(warning)) {
                newProjects.add(baseProject);
                // The whole list is set again each time, so projects re-ticked in earlier rounds
                // stay ticked.
                generalTab.componentOptions.setValue(new ArrayList<>(newProjects));

                warnings += "<b>Can not remove app component '" + baseProject.getName() + "'</b><br/>" + warning + "\n";
            }
        }

        return warnings;
    }

    /**
     * Lists where the component's entities, enums and screens are still used in the project. Each
     * usage kind gets its own header and list; an empty string means nothing is used.
     */
    private String collectUsageWarnings(BaseProject component) {
        StringBuilder result = new StringBuilder("");
        for (Entity entity : component.getEntities(project)) {
            String header = String.format(this.messages.getMessage("ProjectPropertiesPage.entityUsedAsParent"), entity);
            appendUsages(EntityDesignHelper.findChildEntities(project, entity), result, header);

            header = String.format(this.messages.getMessage("ProjectPropertiesPage.EntityUsedInAttr"), entity);
            appendUsages(EntityDesignHelper.findAttributeUsages(project, entity), result, header);

            header = String.format(this.messages.getMessage("ProjectPropertiesPage.EntityUsedInDs"), entity);
            appendUsages(ScreenControllerResolver.findDatasourceUsages(project, entity), result, header);
        }

        for (com.telsaria.studio.common.model.Enum enumItem : component.getEnums()) {
            String header = String.format(this.messages.getMessage("ProjectPropertiesPage.EntityUsedAsEnum"), enumItem);
            appendUsages(EntityDesignHelper.findEnumUsages(project, enumItem), result, header);
        }

        for (Screen screen : component.getScreens()) {
            String header = String.format(this.messages.getMessage("ProjectPropertiesPage.ScreenUsedAsParent"), screen);
            appendUsages(ScreenControllerResolver.findChildScreens(project, screen), result, header);
        }

        return result.toString();
    }

    /**
     * Adds the header and an HTML list only when there are usages; an empty list adds nothing.
     */
    private void appendUsages(List usages, StringBuilder result, String header) {
        if (!usages.isEmpty()) {
            result.append(header);
            result.append("<ul>");
            for (Object usage : usages) {
                result.append("<li>").append(usage).append("</li>");
            }
            result.append("</ul>");
        }
    }

    private boolean hasChanges() {
        return advancedTab.isModified() || generalTab.isModified();
    }

    /**
     * Decides whether the page may be left. It allows it while the app is closing or when nothing
     * changed. With changes, it shows Don't save, Save and Cancel if the inputs are valid, or only
     * Discard and Cancel if they are not. It returns false so that the dialog's listener decides
     * what happens next.
     */
    @Override
    public boolean isPageEnabled() {
        if (app.isClosing()) {
            return true;
        }

        if (hasChanges()) {
            if (validateInputs()) {
                app.showOptions(
                        this.messages.getMessage("ProjectPropertiesPage.closeTitle"),
                        this.messages.getMessage("ProjectPropertiesPage.modified"),
                        new String[]{this.messages.get(Messages.Common.DONT_SAVE), this.messages.get(Messages.Common.SAVE), this.messages.get(Messages.Common.CANCEL)},
                        new ProjectDialogCloseListener(this));
            } else {
                app.showOptions(
                        this.messages.getMessage("ProjectPropertiesPage.closeTitle"),
                        this.messages.getMessage("ProjectPropertiesPage.closeInvalidValues"),
                        new String[]{this.messages.getMessage("ProjectPropertiesPage.closeDiscard"), this.messages.get(Messages.Common.CANCEL)},
                        new SingleConfirmCloseListener(this));
            }
            return false;
        }
        return true;
    }

    @Override
    public String getPageId() {
        return PAGE_ID;
    }

    /**
     * Ignores events this page posted itself. Only changes to the name, Tomcat path or own base
     * projects trigger the external-change prompt.
     */
    @Subscribe
    public void onProjectChanged(ProjectChangeEvent event) {
        if (event.getSource() == this)
            return;
        ChangeSet changes = event.getChanges();
        if (changes.contains("name") || changes.contains("tomcatPath") || changes.contains("ownBaseProjects")) {
            checkExternalChanges();
        }
    }

    @Subscribe
    public void onReloadRequested(ReloadRequestedEvent event) {
        checkExternalChanges();
    }

    /**
     * The choice runs inside app.accessSynchronously. Close closes the page without a further
     * prompt; Ignore keeps it open with the user's edits.
     */
    @Override
    protected void checkExternalChanges() {
        app.accessSynchronously(new Runnable() {
            @Override
            public void run() {
                app.showChoice(
                        messages.getMessage("ProjectPropertiesPage.changedExternally"),
                        messages.getMessage("ProjectPropertiesPage.changedExternally.close"),
                        messages.getMessage("ProjectPropertiesPage.changedExternally.ignore"),
                        new CloseCallback() {
                            @Override
                            public void close(boolean closePage) {
                                if (closePage)
                                    navigator.closePage(true);
                            }
                        }
                );
            }
        });
    }

    /**
     * Fills the Tomcat path field only when it still shows "<unknown>" and the project now has a
     * known path, so a value the user typed is not overwritten.
     */
    @Subscribe
    public void onTomcatPathChanged(ConfigChangedEvent event) {
        String tomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(generalTab.tomcatPathField.getValue()) && !"<unknown>".equals(tomcatPath)) {
            app.accessSynchronously(new ReadOnlyValueTask(this, tomcatPath));
        }
    }

    protected Messages getMessages() {
        return messages;
    }

    protected App getApp() {
        return app;
    }

    protected ConfigurationStore getSessionContext() {
        return sessionContext;
    }

    @Nullable
    @Override
    protected PageLocation getLocation() {
        return new PageLocation(this, Paths.get("build.gradle"));
    }

    @Nullable
    @Override
    protected String getEventPayload() {
        return "Apply project settings";
    }

    @Override
    public void reload() {
        eventBus.post(new ReloadEvent());
    }

    /**
     * Always returns false. Unsaved edits are handled by the prompt in isPageEnabled instead.
     */
    @Override
    public boolean hasUnsavedChanges() {
        return false;
    }

    @Override
    public SearchItem getSearchItem() {
        return new SearchItem(SearchItem.Type.PROJECT_PROPERTIES);
    }
}
