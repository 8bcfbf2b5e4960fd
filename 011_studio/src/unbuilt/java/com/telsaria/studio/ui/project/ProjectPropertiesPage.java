/*
 * Lets the user edit a project's settings on two tabs and apply them to the project model, the
 * application properties and the build. Saving first validates both tabs and the selected
 * components. It then chooses one confirmation path from what changed: module prefix or component
 * set, platform version, database while the server runs, Maven dependencies, or server ports. It
 * may stop the running server and load a new platform version before applyAndClose copies the tab
 * values into the Project and AppProperties. It then posts a ModelChangedEvent2 and closes or
 * refreshes the page. Event-bus subscriptions react to project changes made elsewhere and to a
 * server path that becomes known later.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPanel;
import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EnumService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.config.AppProperties;
import com.telsaria.studio.backend.config.ConfigScope;
import com.telsaria.studio.backend.entity.DbMetadataService;
import com.telsaria.studio.backend.validation.ActionGuard;
import com.telsaria.studio.backend.project.AppServerManager;
import com.telsaria.studio.backend.project.CubaVersionProvider;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.ProjectHelper;
import com.telsaria.studio.backend.project.ServerStatusChecker;
import com.telsaria.studio.backend.project.ThemeExtensionService;
import com.telsaria.studio.backend.sd.ControllerLookup;
import com.telsaria.studio.backend.page.PageContext;
import com.telsaria.studio.backend.vcs.GitHelper;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.event.EntitySnapshot;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.event.OpenProjectPropertiesEvent;
import com.telsaria.studio.common.event.ProjectRefreshEvent;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.DesktopModule;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.VcsType;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.PortalModuleDependencies;
import com.telsaria.studio.common.model.component.ArtifactInfoHolder;
import com.telsaria.studio.common.model.component.ArtifactVersion;
import com.telsaria.studio.common.model.component.BaseProject;
import com.telsaria.studio.common.model.component.Dependency;
import com.telsaria.studio.common.model.component.WebThemeFacet;
import com.telsaria.studio.common.model.component.WebToolkitFacet;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ChangeTracker;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.app.AppComponentsPanel;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.migration.RepositoryProvider;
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

public class ProjectPropertiesPage extends AbstractPage implements AccordionItem, ChangeTracker {

    /**
     * Page identifier returned by getId.
     */
    public static final String PROJECT_KEY = "prj";
    public static final String FULL_WIDTH = "100%";

    protected boolean modified;

    /**
     * Navigator that owns this page; applyAndClose asks it to close the page when closeAfter is
     * set.
     */
    PageNavigator projectView;

    protected Project project;

    protected CubaVersionProvider serverSettings;
    protected AppProperties appProperties;
    protected LocMessageEditor dbSelector;

    protected final EnumService resourceLocator;
    protected final AppComponentsPanel appComponents;

    private RepositoryProvider repositoryLoader;
    protected ServerStatusChecker tomcatState;
    private AppServerManager tomcatManager;
    protected final ProjectHelper gradleService;
    private TabSheet tabSheet;
    /**
     * Package-visible so that this page can read the tab's widgets directly; saveSettings and the
     * validation code reach into its fields by name.
     */
    final ProjectPropertiesPanel mainTab;
    private final AdvancedProjectPropertiesPanel advancedTab;

    protected final GitHelper gitHelper;

    protected final ThemeExtensionService webToolkitChecker;

    protected final Notifier baseProjectsSource;

    /**
     * Checks the checked component set in save before any change detection or dialog runs.
     */
    private final ActionGuard valueValidator;

    public ProjectPropertiesPage(PageNavigator projectView,
                                 Project project,
                                 App app,
                                 Messages messages,
                                 CubaVersionProvider serverSettings,
                                 AppProperties appProperties,
                                 LocMessageEditor dbSelector,
                                 EnumService resourceLocator,
                                 RepositoryProvider repositoryLoader,
                                 ServerStatusChecker tomcatState,
                                 AppServerManager tomcatManager,
                                 PageContext pageContext,
                                 AppComponentsPanel appComponents,
                                 ProjectHelper gradleService,
                                 ProjectPropertiesPanel mainTab,
                                 AdvancedProjectPropertiesPanel advancedTab,
                                 GitHelper gitHelper,
                                 ThemeExtensionService webToolkitChecker,
                                 Notifier baseProjectsSource,
                                 ActionGuard valueValidator) {
        super(app, projectView, messages, pageContext);
        this.projectView = projectView;
        this.project = project;
        this.serverSettings = serverSettings;
        this.appProperties = appProperties;
        this.dbSelector = dbSelector;
        this.resourceLocator = resourceLocator;
        this.repositoryLoader = repositoryLoader;
        this.tomcatState = tomcatState;
        this.tomcatManager = tomcatManager;
        this.appComponents = appComponents;
        this.gradleService = gradleService;
        this.mainTab = mainTab;
        this.advancedTab = advancedTab;
        this.gitHelper = gitHelper;
        this.webToolkitChecker = webToolkitChecker;
        this.baseProjectsSource = baseProjectsSource;
        this.valueValidator = valueValidator;

        // OK is added before Apply, so the buttons appear in that order ahead of the close button.
        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(mainTab, messages.getMessage("ProjectPropertiesPage.mainTab"), null);
        tabSheet.addTab(advancedTab, messages.getMessage("ProjectPropertiesPage.advancedTab"), null);

        contentLayout.addComponent(tabSheet);
        // Expand ratio 1 gives the tab sheet all the height the content layout has left.
        contentLayout.setExpandRatio(tabSheet, 1);

        // Loads the main tab's widgets from the current project before the page is shown.
        mainTab.refresh();

        // The listener is registered after both tabs are added, so the tab selection made while
        // the sheet is built here does not reach it; only later tab switches do.
        tabSheet.addSelectedTabChangeListener(new TabChangeListener(this));
    }

    /**
     * Exposes the page's event bus to code that holds only the page.
     */
    public EventEngine getBackend() {
        return eventBus;
    }

    @Override
    public void onShow() {
        // Each time the page is shown, the active tab is announced again.
        fireSelectedTabEvent();
    }

    /**
     * The tab name is "main" or "advanced" by identity with the two panels, and stays null if any
     * other component is selected. It is posted on the bus with the fixed page key "project_page".
     */
    final void fireSelectedTabEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == mainTab)
            tab = "main";

        if (tabSheet.getSelectedTab() == advancedTab)
            tab = "advanced";

        eventBus.post(new ActivePageEvent(this, "project_page", tab, null));

    }

    @Override
    public String getCaption() {
        return messages.getMessage("ProjectPropertiesPage.projectProperties");
    }

    /**
     * Copies every edited value from both tabs into the project and then into application
     * properties; runs only from applyAndClose, after all confirmations.
     */
    private void saveSettings() {
        // Must run before mavenLocalCheckBox is read below, because it may tick that checkbox when
        // a newly added dependency needs the local repository.
        ensureLocalMavenIfUsed();

        project.setTomcatPath(FileUtils2.normalizePath((String) mainTab.tomcatPathField.getValue()));

        project.setIdeIdea(CaptionFormatter.toBoolean(mainTab.ideaCheckBox.getValue()));
        project.setIdeEclipse(CaptionFormatter.toBoolean(mainTab.eclipseCheckBox.getValue()));
        project.setVcs((VcsType) mainTab.vcsCombo.getValue());
        project.setCopyright(mainTab.fileHeader.getCopyright());
        project.setClassComment(mainTab.fileHeader.getClassComment());

        project.setModulePrefix((String) advancedTab.modulePrefixField.getValue());
        project.setTomcatPort((String) advancedTab.tomcatPortField.getValue());
        project.setTomcatShutdownPort((String) advancedTab.shutdownPortField.getValue());
        project.setTomcatAjpPort((String) advancedTab.ajpPortField.getValue());
        project.setTomcatDebugPort((String) advancedTab.debugPortField.getValue());
        project.setMavenLocal(advancedTab.mavenLocalCheckBox.getValue());
        project.setIncludeRestForWeb(advancedTab.includeRestCheckBox.getValue());
        project.setGroovySupport(advancedTab.groovySupportCheckBox.getValue());
        project.setWidgetSetStyle((WidgetSetStyle) advancedTab.widgetSetStyleOptions.getValue());
        advancedTab.saveChanges();

        // The data store list is replaced wholesale with the advanced tab's current list, not
        // merged.
        project.getDataStores().clear();
        project.getDataStores().addAll(advancedTab.getDependencies());

        // Components are applied before the database settings; the returned main connection is
        // reused for the dbms properties below.
        applyBaseProjects();

        DatabaseConnection mainDb = applyDbProperties();

        Object selectedVcs = mainTab.vcsCombo.getValue();
        // Repository initialisation happens only when the combo holds a VcsType whose name is
        // exactly "Git"; other VCS choices change nothing on disk.
        if (selectedVcs instanceof VcsType && (((VcsType) selectedVcs).name.equals("Git"))) {
            gitHelper.initRepository(Paths.get(project.getPath()));
        }
        // The type id is written in lower case; trimToNull turns a blank DBMS version into null.
        appProperties.set(ConfigScope.DATABASE, "cuba.dbmsType", mainDb.getType().getId().toLowerCase(), null);
        appProperties.set(ConfigScope.DATABASE, "cuba.dbmsVersion", StringUtils.trimToNull(mainDb.getType().getDbmsVersion()), null);
        appProperties.set(ConfigScope.COMMON, "cuba.availableLocales", mainTab.localesField.getLocales(), null);

        Boolean localeSelectVisible = mainTab.localeSelectCheckBox.getValue();
        // A null checkbox value is written as "true".
        appProperties.set(ConfigScope.COMMON, "cuba.localeSelectVisible", ObjectUtils.toString(localeSelectVisible, "true"), null);

        updateComponentStyles();

        appProperties.set(ConfigScope.WEB, "cuba.web.foldersPaneEnabled",
                String.valueOf(CaptionFormatter.toBoolean(mainTab.foldersPaneCheckBox.getValue())), null);

        // The theme combo may be absent; then the stored theme is left as it was.
        if (mainTab.themeCombo != null)
            appProperties.set(ConfigScope.WEB, "cuba.web.theme", (String) mainTab.themeCombo.getValue(), null);

        // A missing or blank stored value counts as true. A write happens only when the checkbox
        // differs from that. Example: stored blank means current true; an unticked box writes
        // "false", a ticked box writes nothing. Going from "false" back to ticked passes null
        // rather than "true".
        String currentUseFontIconsSetting = appProperties.get(ConfigScope.WEB, "cuba.web.useFontIcons");
        boolean currentUseFontIcons =
                StringUtils.isBlank(currentUseFontIconsSetting) || Boolean.parseBoolean(currentUseFontIconsSetting);
        Boolean useFontIcons = mainTab.fontIconsCheckBox.getValue();
        if (!Objects.equals(useFontIcons, currentUseFontIcons)) {
            appProperties.set(ConfigScope.WEB, "cuba.web.useFontIcons", useFontIcons ? null : "false", null);
        }
    }

    /**
     * Makes the panel's main connection the project's main database and keeps the additional list
     * consistent. Example: main was type A and the user picks type B, which was also listed as
     * additional. The B entry found by the panel is removed, the old A connection is appended to
     * the additional list, and B becomes main. If the type did not change, the old main is simply
     * replaced.
     */
    private DatabaseConnection applyDbProperties() {
        DatabaseConnection mainDb = mainTab.dbPropertiesPanel.getMainDb();

        DatabaseConnection connection = mainTab.dbPropertiesPanel.findAdditionalDb(mainDb.getType());

        if (connection != null) {
            project.getAdditionalDb().remove(connection);
        }

        if (mainDb.getType() != project.getMainDbProperties().getType()) {
            project.getAdditionalDb().add(project.getMainDbProperties());
        }
        project.setMainDbProperties(mainDb);
        return mainDb;
    }

    /**
     * Merges checkbox-selected components with externally chosen dependencies. It rewrites the
     * project's component list only when the platform version or the component set differs.
     */
    private void applyBaseProjects() {
        project.setRepository(mainTab.repositoryField.getRepository());
        //noinspection unchecked
        Collection<BaseProject> componentsGroup = new ArrayList<>((Collection<BaseProject>) mainTab.componentsGroup.getValue());

        List<Dependency> dependencies = mainTab.componentsPanel.getSelectedDependencies();
        if (!dependencies.isEmpty()) {
            // For each checked component, the inner loop stops at the first dependency that the
            // project considers the same component and removes the checked entry. An externally
            // chosen dependency therefore replaces its checkbox counterpart instead of appearing
            // twice.
            for (Iterator<BaseProject> it = componentsGroup.iterator(); it.hasNext(); ) {
                BaseProject componentsGroupItem = it.next();
                for (Dependency d : dependencies) {
                    if (project.isSameComponent(componentsGroupItem.getArtifactGroup(), d)) {
                        it.remove();
                        break;
                    }
                }
            }
        }

        componentsGroup.addAll(dependencies);

        if (!project.getBaseProjectsGroup().equals(mainTab.platformField.getValue())
                || !hasSameProjects(componentsGroup, project.getBaseProjects())) {
            // The Gradle plugin version is always taken from the chosen platform version, so both
            // are changed together.
            ArtifactVersion group = (ArtifactVersion) mainTab.platformField.getValue();
            project.setBaseProjectsGroup(group);
            project.setCubaGradlePluginVersion(group.getPlatformVersion());

            project.getBaseProjects().clear();
            project.getBaseProjects().addAll(componentsGroup);
            // updateBaseProjects runs before the name snapshot below, so the snapshot reflects the
            // list as updated.
            project.updateBaseProjects();

            // Records each component's position before sorting, to break ties in the comparator.
            List<String> projectIds = new ArrayList<>();
            for (BaseProject baseProject : project.getBaseProjects()) {
                projectIds.add(baseProject.getName());
            }
            // Components are ordered by compareByDependency first. When that returns 0, the
            // earlier position in the snapshot wins. Example: A at index 0 and B at index 1 with
            // no dependency order give 0 - 1 = -1, so A stays first. A name not in the snapshot
            // would sort after all others.
            project.getBaseProjects().sort((o1, o2) -> {
                int res = o1.compareByDependency(o2);
                if (res != 0)
                    return res;
                int index1 = projectIds.contains(o1.getName()) ? projectIds.indexOf(o1.getName()) : projectIds.size();
                int index2 = projectIds.contains(o2.getName()) ? projectIds.indexOf(o2.getName()) : projectIds.size();
                return index1 - index2;
            });
        }
    }

    /**
     * True when both collections have the same size and the first contains every element of the
     * second; order is ignored.
     */
    private boolean hasSameProjects(Collection<BaseProject> p1, Collection<BaseProject> p2) {
        return p1.size() == p2.size() && p1.containsAll(p2);
    }

    /**
     * Only ever ticks the local-Maven checkbox, never clears it. It does nothing when the box is
     * already ticked. Otherwise it ticks it as soon as one newly added dependency reports that it
     * uses the local repository.
     */
    private void ensureLocalMavenIfUsed() {
        CheckBox mavenLocalCheckBox = advancedTab.mavenLocalCheckBox;
        if (Boolean.TRUE.equals(mavenLocalCheckBox.getValue()))
            return;
        List<Dependency> newDeps = findNewBaseProjects();
        for (Dependency dep : newDeps) {
            if (dep.isUsedLocalMaven()) {
                mavenLocalCheckBox.setValue(true);
                break;
            }
        }
    }

    /**
     * Returns the selected external dependencies whose artifact group matches none of the
     * project's existing base projects. The check uses getAllBaseProjects, not just the directly
     * listed ones. A selected dependency that occurs twice is returned twice.
     */
    private List<Dependency> findNewBaseProjects() {
        List<Dependency> componentsPanelChanges = mainTab.componentsPanel.getSelectedDependencies();
        List<Dependency> added = new ArrayList<>();
        for (Dependency dependency : componentsPanelChanges) {
            boolean exists = false;
            for (BaseProject baseProject : project.getAllBaseProjects()) {
                if (Objects.equals(dependency.getArtifactGroup(), baseProject.getArtifactGroup()))
                    exists = true;
            }
            if (!exists)
                added.add(dependency);
        }
        return added;
    }

    /**
     * Does nothing when the project has no module of the given class or the locator reports no
     * style for it. Otherwise the style is re-applied against the main tab's components by name.
     */
    private void updateComponentStyle(Class<? extends com.telsaria.studio.common.model.Module> entityClass) {
        Module module = project.getModule(entityClass);
        if (module == null) {
            return;
        }
        String res = resourceLocator.getStyle(module);
        if (res != null) {
            resourceLocator.applyStyle(module, res, mainTab.baseProjectsByName.values());
        }
    }

    /**
     * Refreshes styles for these four module kinds only; each one is skipped on its own if the
     * project lacks it.
     */
    private void updateComponentStyles() {
        updateComponentStyle(BeanFileType.class);
        updateComponentStyle(ApplicationMenu.class);
        updateComponentStyle(DesktopModule.class);
        updateComponentStyle(PortalModuleDependencies.class);
    }

    /**
     * rewriteScripts picks which warning text is shown. Only a confirmed dialog continues to
     * stopTomcatAndApply; declining leaves the project untouched.
     */
    private void confirmGradleChange(boolean closeAfter, boolean rewriteScripts) {
        String message;
        if (rewriteScripts) {
            message = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChanged");
        } else {
            message = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChangedWithoutRewrite");
        }
        app.showConfirmDialog(message, confirmed -> {
            if (confirmed) {
                stopTomcatAndApply(closeAfter);
            }
        });
    }

    /**
     * Validation failures return without a dialog. After that, only the first matching case below
     * asks the user. A save that changes both the platform version and the ports shows only the
     * version prompt. Nothing is written to the project until a listener or applyBaseProjectsGroup
     * gets to applyAndClose.
     */
    @Override
    protected void save(boolean closeAfter) {
        if (!validateAll())
            return;

        //noinspection unchecked
        Collection<BaseProject> componentsGroup = (Collection<BaseProject>) mainTab.componentsGroup.getValue();
        // The false argument is passed through to the component validator; a failed check stops
        // the save here.
        if (!valueValidator.validateComponents(componentsGroup, false))
            return;

        boolean modulePrefixChanged = isModulePrefixChanged();
        if (modulePrefixChanged || isBaseProjectsChanged()) {
            // A rewrite is skipped only when the platform group supports it and the prefix itself
            // did not change. Example: just adding a component on such a platform gives
            // rewriteScripts false, while any prefix edit always asks for a rewrite.
            boolean changePrefixWithoutRewrite = ProjectGroups.supportsPrefixChangeWithoutRewrite(project.getBaseProjectsGroup()) && !modulePrefixChanged;

            // Computed before the dialog, and it has a side effect: components that are still in
            // use are re-checked in the components group.
            String res = collectRemovalWarnings();
            if (StringUtils.isNotBlank(res))
                app.showYesNoDialog(
                        res,
                        messages.getMessage(MessageKeys.YES),
                        messages.getMessage(MessageKeys.CANCEL),
                        (ConfirmListener) confirmed -> {
                            if (confirmed) {
                                confirmGradleChange(closeAfter, !changePrefixWithoutRewrite);
                            }
                        });
            else {
                confirmGradleChange(closeAfter, !changePrefixWithoutRewrite);
            }

        } else if (isBaseProjectsGroupChanged()) {
            // The undeploy note is added to the message only when a server installation with a bin
            // folder exists.
            String message = messages.getMessage("ProjectPropertiesPage.baseProjectsVersionChanged",
                    isTomcatInstalled() ? messages.getMessage("ProjectPropertiesPage.undeployNeeded") : "");
            app.showConfirmDialog(message, new SaveConfirmListener(this, closeAfter));
        } else if (mainTab.dbPropertiesPanel.isChanged() && CaptionFormatter.toBoolean(tomcatState.isRunning())) {
            app.showConfirmDialog(
                    messages.getMessage("ProjectPropertiesPage.databaseSettingsChanged"),
                    new ReloadConfirmListener(this, closeAfter));
        } else if (advancedTab.isMavenDependenciesChanged()) {
            app.showConfirmDialog(
                    messages.getMessage("ProjectPropertiesPage.mavenDependenciesChange"),
                    new RevertConfirmListener(this, closeAfter));
        } else if (advancedTab.isTomcatPortChanged()) {
            String message = messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPortChanged");
            // The debug port note is appended only when that field differs from the project's
            // stored debug port.
            if (!Objects.equals(advancedTab.debugPortField.getValue(), project.getTomcatDebugPort())) {
                message += messages.getMessage("AdvancedProjectPropertiesPanel.debugPortChanged");
            }
            app.showConfirmDialog(
                    message,
                    new DiscardConfirmListener(this, closeAfter));
        } else {
            // Nothing needing confirmation changed, so settings are applied at once.
            applyBaseProjectsGroup(closeAfter);
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Runs the main tab, the advanced tab and the duplicate-module check in that order, and stops
     * at the first InvalidValueException. The exception's own text is preferred. A blank text
     * falls back to a generic message, or to a specific one for EmptyValueException. The user sees
     * a tray notification and false is returned.
     */
    protected boolean validateAll() {
        try {
            mainTab.validateFields();
            advancedTab.validateFields();
            checkDuplicateModules();
        } catch (Validator.InvalidValueException e) {
            String msg;
            if (StringUtils.isNotBlank(e.getMessage())) {
                msg = e.getMessage();
            } else {
                if (e instanceof Validator.EmptyValueException) {
                    msg = messages.getMessage("ProjectPropertiesPage.validation.empty");
                } else {
                    msg = messages.getMessage("ProjectPropertiesPage.validation.error");
                }
            }

            app.showTrayNotification(msg);

            return false;
        }
        return true;
    }

    /**
     * Collects every conflict among the externally selected components into one message and throws
     * it as a single InvalidValueException. It returns quietly when nothing is selected or nothing
     * conflicts.
     */
    private void checkDuplicateModules() throws Validator.InvalidValueException {
        List<Dependency> dependencies = mainTab.componentsPanel.getSelectedDependencies();
        if (dependencies.isEmpty()) {
            return;
        }
        String selectedPrefix = (String) advancedTab.modulePrefixField.getValue();

        List<Dependency> dependenciesMatchingPrefix = new ArrayList<>();

        ListMultimap<String, String> multimap = ArrayListMultimap.create();

        List<String> webToolkitAddons = new ArrayList<>();
        List<String> themeAddons = new ArrayList<>();

        for (Dependency dependency : dependencies) {
            // The module prefix of a component is the artifact name up to its last dash, e.g.
            // "abc-global" gives "abc".
            String artifactId = ((ArtifactInfoHolder) dependency.getFacet(ArtifactInfoHolder.class)).getArtifactName();

            if (StringUtils.isBlank(artifactId)) {
                continue;
            }

            int lastDashIndex = artifactId.lastIndexOf('-');
            // Names with no dash, or whose only dash is the first character, have no usable
            // prefix. They are skipped entirely and also escape the toolkit and theme counts.
            if (lastDashIndex <= 0) {
                continue;
            }

            WebToolkitFacet wtFacet = dependency.getFacet(WebToolkitFacet.class);
            // Web toolkit and theme add-ons are recorded once per component, using the project's
            // same-component test instead of plain string equality.
            if (wtFacet != null && !containsSameComponent(dependency.getArtifactGroup(), webToolkitAddons)) {
                webToolkitAddons.add(dependency.getArtifactGroup());
            }

            WebThemeFacet themeFacet = dependency.getFacet(WebThemeFacet.class);
            if (themeFacet != null && !containsSameComponent(dependency.getArtifactGroup(), themeAddons)) {
                themeAddons.add(dependency.getArtifactGroup());
            }

            String prefix = artifactId.substring(0, lastDashIndex);
            // Maps each prefix to the artifact groups that use it, so shared prefixes can be found
            // below.
            multimap.put(prefix, dependency.getArtifactGroup());

            if (Objects.equals(selectedPrefix, prefix)) {
                dependenciesMatchingPrefix.add(dependency);
            }
        }
        StringBuilder message = new StringBuilder();

        // Names components whose prefix equals the project's own module prefix; null artifact
        // groups are skipped in the list.
        if (!dependenciesMatchingPrefix.isEmpty()) {
            List<String> componentNames = dependenciesMatchingPrefix.stream()
                    .map(BaseProject::getArtifactGroup)
                    .collect(Collectors.toList());
            appendMessage(message, messages.getMessage("ProjectPropertiesPage.sameModulePrefixWithProject",
                    Joiner.on(", ").skipNulls().join(componentNames))
            );
        }

        for (String prefix : multimap.keySet()) {
            List<String> components = multimap.get(prefix);
            // A prefix used by just one component is no conflict.
            if (components.size() <= 1) {
                continue;
            }
            appendMessage(message, messages.getMessage("ProjectPropertiesPage.sameModulePrefix",
                    Joiner.on(", ").join(components), prefix)
            );
        }

        Collection<String> ids = multimap.values();
        String rootPackage = project.getRootPackage();

        // Reports a component id that shares leading package segments with the project's root
        // package.
        for (String id : ids) {
            if (isSubPackage(rootPackage, id)) {
                appendMessage(message, messages.getMessage("ProjectPropertiesPage.containsProjectComponentId", id));
            }
        }

        for (String id : ids) {
            // The count includes the id itself, because an id always matches itself. A count above
            // one therefore means another id is a segment prefix of it, or the reverse. For
            // example, "com.a" and "com.a.b" match both ways. Only the first such id is reported.
            if (ids.stream().filter(e -> isSubPackage(e, id)).count() > 1L) {
                appendMessage(message, messages.getMessage("ProjectPropertiesPage.sameComponentId", id));
                break;
            }
        }

        // Several web toolkit add-ons are an error only when the project has no web toolkit of its
        // own.
        if (webToolkitAddons.size() > 1 && !project.isWebToolkit()) {
            appendMessage(message, messages.getMessage("ProjectPropertiesPage.severalAppComponentsHaveWebToolkit",
                    Joiner.on(", ").join(webToolkitAddons)));
        }

        // Likewise, several theme add-ons are allowed only when theme extensions exist.
        if (themeAddons.size() > 1 && !webToolkitChecker.hasThemeExtensions()) {
            appendMessage(message, messages.getMessage("ProjectPropertiesPage.severalAppComponentsHaveWebThemes",
                    Joiner.on(", ").join(themeAddons)));
        }

        if (message.length() > 0) {
            throw new Validator.InvalidValueException(message.toString());
        }
    }

    /**
     * Compares dot-separated segments up to the shorter length. It is true when all of them are
     * equal, so it holds in either direction. Example: "com.foo" against "com.foo.bar" compares
     * two segments and returns true, while "com.foo" against "com.food" fails on the second
     * segment. If either string splits into no segments, the result is false.
     */
    private boolean isSubPackage(String pack1, String pack2) {
        String[] p1 = pack1.split("\\.");
        String[] p2 = pack2.split("\\.");

        int min = Math.min(p1.length, p2.length);
        for (int i = 0; i < min; i++) {
            if (!Objects.equals(p1[i], p2[i]))
                return false;

            if (i == min - 1)
                return true;

        }
        return false;
    }

    /**
     * Adds the separator only between messages, never before the first.
     */
    private void appendMessage(StringBuilder builder, String message) {
        if (builder.length() > 0) {
            builder.append("</br>");
        }
        builder.append(message);
    }

    /**
     * Resolves each recorded add-on back to its base project and asks the project whether the
     * candidate is the same component.
     */
    private boolean containsSameComponent(String possibleAddon, List<String> existingAddons) {
        for (String addon : existingAddons) {
            BaseProject base = project.findBaseProject(addon);
            if (project.isSameComponent(possibleAddon, base)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the chosen platform version differs, the version is handed to the repository loader
     * together with an ApplyRunnable that carries closeAfter. Otherwise settings are applied
     * directly.
     */
    private void applyBaseProjectsGroup(boolean closeAfter) {
        ArtifactVersion baseProjectsGroup = (ArtifactVersion) mainTab.platformField.getValue();
        if (!project.getBaseProjectsGroup().equals(baseProjectsGroup)) {
            repositoryLoader.load(baseProjectsGroup, new ApplyRunnable(this, closeAfter));
        } else {
            applyAndClose(closeAfter);
        }
    }

    /**
     * When the server is not running, or its state is null, the settings are applied directly.
     */
    final void stopTomcatAndApply(final boolean closeAfter) {
        if (!Boolean.TRUE.equals(tomcatState.isRunning())) {
            applyBaseProjectsGroup(closeAfter);
        } else {
            tomcatManager.stop();

            try {
                // Fixed three-second wait before checking again whether the stop took effect.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // swallow
            }

            if (!Boolean.TRUE.equals(tomcatState.isRunning())) {
                applyBaseProjectsGroup(closeAfter);
            } else {
                app.showOptionsDialog(messages.getMessage(MessageKeys.TOMCAT_RUNNING_TITLE),
                        messages.getMessage("ProjectPropertiesPage.stopTomcatError", "localhost", project.getTomcatPort()),
                        new String[]{messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.CANCEL)},
                        (OptionsDialog.Listener) selectIdx -> {
                            // Index 0 is the Yes button, which applies the settings even though
                            // the server still runs; Cancel does nothing.
                            if (selectIdx == 0) {
                                applyBaseProjectsGroup(closeAfter);
                            }
                        });
            }
        }
    }

    /**
     * The event is created before saveSettings changes the project and posted only after it, so
     * subscribers see the fully written settings. Its source is this page, which makes
     * onProjectEvent ignore it. The modified state is cleared last, after closing or refreshing.
     */
    final void applyAndClose(boolean closeAfter) {
        final ModelChangedEvent2 event = new ModelChangedEvent2(project, this);

        saveSettings();

        event.postTo(eventBus);
        if (closeAfter) {
            projectView.closePage(true);
        } else {
            refresh();
        }

        clearModified();
    }

    private boolean isBaseProjectsGroupChanged() {
        return !project.getBaseProjectsGroup().equals(mainTab.platformField.getValue());
    }

    /**
     * Counts as installed only when the path is not the literal "<unknown>" and has a bin
     * subfolder.
     */
    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();
        return !"<unknown>".equals(tomcatPath) && Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * Changed when the sizes differ or any selected component is missing from the project's list.
     */
    private boolean isBaseProjectsChanged() {
        List<BaseProject> selectedComponents = collectSelectedBaseProjects();
        if (selectedComponents.size() != project.getBaseProjects().size())
            return true;
        for (BaseProject selectedComponent : selectedComponents) {
            if (!project.getBaseProjects().contains(selectedComponent))
                return true;
        }

        return false;
    }

    /**
     * When external dependencies are selected, disabled checkbox entries are dropped before those
     * dependencies are added. With no external selection, the checked items are returned as they
     * are.
     */
    @SuppressWarnings("unchecked")
    private List<BaseProject> collectSelectedBaseProjects() {
        List<BaseProject> selectedComponents = new ArrayList<>((Collection<BaseProject>) mainTab.componentsGroup.getValue());
        List<Dependency> externalComponents = mainTab.componentsPanel.getSelectedDependencies();
        if (!externalComponents.isEmpty()) {
            selectedComponents.removeIf((BaseProject bp) -> !mainTab.componentsGroup.isItemEnabled(bp));
            selectedComponents.addAll(externalComponents);
        }
        return selectedComponents;
    }

    /**
     * Assumes the project's module prefix is non-null, since equals is called on it.
     */
    private boolean isModulePrefixChanged() {
        return !project.getModulePrefix().equals(advancedTab.modulePrefixField.getValue());
    }

    /**
     * Finds components the project lists that are now unchecked, ignoring Dependency instances.
     * Each one still in use is put back into the checkbox selection, and a bold heading plus its
     * usage list is appended. The result is an empty string when nothing blocks removal.
     */
    private String collectRemovalWarnings() {
        //noinspection unchecked
        Collection<BaseProject> selected = (Collection<BaseProject>) mainTab.componentsGroup.getValue();
        String result = "";

        Set<BaseProject> removedComponents = new HashSet<>();
        for (BaseProject existing : project.getBaseProjects()) {
            if (existing instanceof Dependency || selected.contains(existing)) {
                continue;
            }
            removedComponents.add(existing);
        }
        List<BaseProject> update = new ArrayList<>(selected);
        for (BaseProject removedComponent : removedComponents) {
            String errorMsg = describeUsage(removedComponent);
            if (StringUtils.isNotBlank(errorMsg)) {
                // The update list grows with each blocked component, so all of them stay checked
                // after several setValue calls.
                update.add(removedComponent);

                mainTab.componentsGroup.setValue(update);
                result += "<b>Can not remove app component '" + removedComponent.getName() + "'</b><br/>"
                        + errorMsg + "\n";
            }
        }

        return result;
    }

    /**
     * Lists, for each entity of the component, the entities that extend it, attributes that use it
     * and controller usages. It then covers attribute uses of its enums and controller uses of its
     * screens. Each group is appended only when non-empty, so an unused component yields "".
     */
    private String describeUsage(BaseProject baseProject) {
        StringBuilder sb = new StringBuilder("");
        Set<EntityModel> usedEntities = baseProject.getEntities(project);
        for (EntityModel e : usedEntities) {
            appendList(
                    DbMetadataService.findParentUsages(this.project, e),
                    sb,
                    String.format(messages.getMessage("ProjectPropertiesPage.entityUsedAsParent"), e));

            appendList(
                    DbMetadataService.findUsages(this.project, e),
                    sb,
                    String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedInAttr"), e));

            appendList(
                    ControllerLookup.findUsages(this.project, e),
                    sb,
                    String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedInDs"), e));
        }
        for (Enum enumDescriptor : baseProject.getEnums()) {
            appendList(
                    DbMetadataService.findUsages(this.project, enumDescriptor),
                    sb,
                    String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedAsEnum"), enumDescriptor));
        }
        for (Screen s : baseProject.getScreens()) {
            appendList(
                    ControllerLookup.findUsages(this.project, s),
                    sb,
                    String.format(messages.getMessage("ProjectPropertiesPage.ScreenUsedAsParent"), s));
        }

        return sb.toString();
    }

    /**
     * Writes the heading followed by an HTML list of each item's toString; an empty list writes
     * nothing, not even the heading.
     */
    private void appendList(List collection, StringBuilder sb, String msg) {
        if (!collection.isEmpty()) {
            sb.append(msg);
            sb.append("<ul>");
            for (Object o : collection) {
                sb.append("<li>");
                sb.append(o);
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
    }

    private boolean hasUnsavedChanges() {
        return advancedTab.isChanged() || mainTab.isModified();
    }

    @Override
    public boolean canClose() {
        // Dev mode or an unchanged page closes at once. Otherwise a dialog is shown and false is
        // returned, leaving the decision to its listener.
        if (app.isDevMode() || !hasUnsavedChanges()) {
            return true;
        } else {
            // Valid values offer Save, Discard and Cancel; invalid values offer only discard and
            // cancel, since they cannot be saved.
            if (validateAll()) {
                app.showOptionsDialog(
                        messages.getMessage("ProjectPropertiesPage.closeTitle"),
                        messages.getMessage("ProjectPropertiesPage.modified"),
                        new String[]{
                                messages.getMessage(MessageKeys.SAVE),
                                messages.getMessage(MessageKeys.DISCARD),
                                messages.getMessage(MessageKeys.CANCEL)},
                        new ProjectCloseListener(this)
                );

            } else {
                app.showOptionsDialog(
                        messages.getMessage("ProjectPropertiesPage.closeTitle"),
                        messages.getMessage("ProjectPropertiesPage.closeInvalidValues"),
                        new String[]{
                                messages.getMessage("ProjectPropertiesPage.closeDiscard"),
                                messages.getMessage(MessageKeys.CANCEL)},
                        new ProjectCloseOkListener(this)
                );

            }
            return false;
        }
    }

    @Override
    public String getId() {
        return PROJECT_KEY;
    }

    @Subscribe
    public void onProjectEvent(ModelChangedEvent2 event) {
        // Ignores events this page posted itself in applyAndClose.
        if (event.getSource() == this)
            return;

        EntitySnapshot changes = event.getChanges();

        // Only external changes to the name, server path or component list prompt the user; other
        // changes are ignored. The dialog is handed to app.accessSynchronously instead of being
        // run directly.
        if (changes.hasChanged("name") || changes.hasChanged("tomcatPath") || changes.hasChanged("baseProjects")) {
            app.accessSynchronously(new ShowExternalChangeDialog(this));
        }
    }

    @Subscribe
    public void onTomcatStarted(ProjectRefreshEvent event) {
        String tomcatPath = project.getTomcatPath();
        // Fills in the path only while the field still shows "<unknown>" and the project now knows
        // a real path, so a path the user typed is never overwritten.
        if ("<unknown>".equals(mainTab.tomcatPathField.getValue()) && !"<unknown>".equals(tomcatPath)) {
            app.accessSynchronously(new SetTextRunnable(this, tomcatPath));
        }
    }

    protected Messages getMessages() {
        return messages;
    }

    protected App getApp() {
        return app;
    }

    protected Notifier getBaseProjectsSource() {
        return baseProjectsSource;
    }

    @Nullable
    @Override
    protected ConfigWatcher getIdeTarget() {
        // Returns a new watcher on the relative path build.gradle on each call.
        return new ConfigWatcher(this, Paths.get("build.gradle"));
    }

    @Override
    @Nullable
    protected String getChangeMessage() {
        return "Apply project settings";
    }

    @Override
    public void fireReset() {
        // Resets the page by asking for the project properties to be opened again through the bus.
        eventBus.post(new OpenProjectPropertiesEvent());
    }

    @Override
    public boolean isAutoSaveEnabled() {
        // Changes here are applied only through OK or Apply, never automatically.
        return false;
    }

    @Override
    public SearchResult getSettingsPageType() {
        return new SearchResult(ObjectType.PROJECT_PROPERTIES);
    }
}
