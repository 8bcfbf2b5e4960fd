/*
 * Edits a project's settings on a two-tab page, a main and an advanced panel, and writes them back
 * to the project model, app properties and module message packs. The apply method validates both
 * panels and the chosen app components and checks the add-on subscription. It then picks one
 * confirmation path from what changed: platform group, base projects, module prefix, database
 * settings, dependencies, Tomcat ports or artifact version. Confirmed paths end in
 * migrateAndApply, which either starts a migration or calls doApply, and doApply copies panel
 * values into the project via commitComponents. Event bus handlers react to changes made
 * elsewhere, and confirmBeforeClose offers save, discard or cancel for unsaved edits.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.licenseutils.SubscriptionUtils;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.ProjectChecker;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.sd.ScreenDesignHelper;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.backend.vcs.VcsSupport;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.AppPropertiesSourceChangeEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.GoToProjectProperties;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.Vcs;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.common.model.base.ComponentBaseProject;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.pm.migrators.MigrationProcessor;
import com.telsaria.studio.ui.project.DiscardConfirmListener;
import com.telsaria.studio.ui.project.ReloadConfirmListener;
import com.telsaria.studio.ui.project.RevertConfirmListener;
import com.telsaria.studio.ui.project.SaveConfirmListener;
import com.telsaria.studio.ui.projectprops.DeferredFlagTask;
import com.telsaria.studio.ui.projectprops.ReadOnlyValueTask;
import com.telsaria.studio.ui.projectprops.SingleConfirmCloseListener;
import com.vaadin.data.Validator;
import com.vaadin.ui.Button;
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
 * Panel values stay in the two panels until commitComponents copies them into the project, so the
 * project model still holds the old values while apply decides which dialogs to show.
 */
public class ProjectPropertiesPage extends AbstractPage implements ReopenPage, PageHistory {
    /**
     * Page identifier returned by getName.
     */
    public static final String NAME = "prj";
    public static final String WIDTH = "100%";

    protected boolean modified;

    /**
     * Used to close this page after a save with close requested, on discard, or when an external
     * change is confirmed.
     */
    public PageContainer pageContainer;

    /**
     * Model edited in place by the commit methods; before commit its values are compared with the
     * panel values to detect what changed.
     */
    protected Project project;
    protected BaseProjectsRepo baseProjectsRepo;

    protected AppPropertiesFacade appPropertiesFacade;

    protected LocMessageEditor messageEditor;
    protected final LocMessageLoader messageLoader;

    protected final ProjectState projectState;

    private MigrationProcessor migrationProcessor;

    protected RunningProjectWatcher runningProjectWatcher;
    private ProjectControl projectControl;

    protected final ProjectWriter projectWriter;

    private TabSheet tabSheet;

    public final MainProjectPropertiesPanel mainPanel;
    private final AdvancedProjectPropertiesPanel advancedPanel;

    protected final VcsSupport vcsSupport;
    protected final ThemeManager themeManager;
    protected final Console console;
    private final SubscriptionUtils subscriptionUtils;
    protected final WebAppPropertiesLoader webAppPropertiesLoader;

    /**
     * Stores the collaborators, then adds OK and Apply buttons to the caption and builds the tab
     * sheet with the main tab first, which is why the main panel gets the first focus.
     */
    public ProjectPropertiesPage(
            PageContainer pageContainer, Project project, App app, Messages msg,
            BaseProjectsRepo baseProjectsRepo, AppPropertiesFacade appPropertiesFacade,
            LocMessageEditor messageEditor, LocMessageLoader messageLoader,
            MigrationProcessor migrationProcessor, RunningProjectWatcher runningProjectWatcher,
            ProjectControl projectControl, StatManager statManager, ProjectState projectState,
            ProjectWriter projectWriter, MainProjectPropertiesPanel mainPanel,
            AdvancedProjectPropertiesPanel advancedPanel, VcsSupport vcsSupport,
            ThemeManager themeManager, Console console, SubscriptionUtils subscriptionUtils,
            WebAppPropertiesLoader webAppPropertiesLoader) {
        super(app, pageContainer, msg, statManager);
        this.pageContainer = pageContainer;
        this.project = project;
        this.baseProjectsRepo = baseProjectsRepo;
        this.appPropertiesFacade = appPropertiesFacade;
        this.messageEditor = messageEditor;
        this.messageLoader = messageLoader;
        this.migrationProcessor = migrationProcessor;
        this.runningProjectWatcher = runningProjectWatcher;
        this.projectControl = projectControl;
        this.projectState = projectState;
        this.projectWriter = projectWriter;
        this.mainPanel = mainPanel;
        this.advancedPanel = advancedPanel;
        this.vcsSupport = vcsSupport;
        this.themeManager = themeManager;
        this.console = console;
        this.subscriptionUtils = subscriptionUtils;
        this.webAppPropertiesLoader = webAppPropertiesLoader;

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);
        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        // Tab order matters: postHelpContextChangeEvent maps the selected component back to "main"
        // or "advanced" by identity.
        tabSheet.addTab(mainPanel, msg.get("ProjectPropertiesPage.mainTab"), null);
        tabSheet.addTab(advancedPanel, msg.get("ProjectPropertiesPage.advancedTab"), null);

        content.addComponent(tabSheet);
        // Expand ratio 1 lets the tab sheet take all spare height in the content layout.
        content.setExpandRatio(tabSheet, 1);

        mainPanel.openingFocus();

        // The cast requires every tab added to the sheet to be a ProjectPropertiesPanel; each tab
        // switch refocuses the new panel and re-posts the help context so help follows the visible
        // tab.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                ProjectPropertiesPanel selectedTab = (ProjectPropertiesPanel) event.getTabSheet().getSelectedTab();
                selectedTab.openingFocus();
                postHelpContextChangeEvent();
            }
        });
    }

    /**
     * Exposes the inherited eventEngine, the same bus this page posts help context, navigation and
     * project change events to.
     */
    public EventEngine getEventEngine() {
        return eventEngine;
    }

    @Override
    public void opened() {
        postHelpContextChangeEvent();
    }

    /**
     * Tab stays null when the selected component is neither panel, and the event then carries only
     * the "project_page" context.
     */
    private void postHelpContextChangeEvent() {
        String tab = null;

        if (tabSheet.getSelectedTab() == mainPanel)
            tab = "main";
        if (tabSheet.getSelectedTab() == advancedPanel)
            tab = "advanced";

        eventEngine.post(new HelpContextChangeEvent(this, "project_page", tab, null));
    }

    @Override
    public String getPageCaption() {
        return msg.get("ProjectPropertiesPage.projectProperties");
    }

    /**
     * Runs only inside doApply, after every confirmation has passed. updateMavenLocalField must
     * run first: it may tick the maven-local checkbox, and that value is read back into the
     * project further down, so the order decides whether a newly added local-Maven component is
     * honoured.
     */
    private void commitComponents() {
        // not saved values needed for migration
        updateMavenLocalField();

        // Stored path uses Unix separators whatever the platform the path was typed on.
        project.setTomcatPath(StudioFiles.toUnix(mainPanel.tomcatPathField.getValue()));
        project.setIdeIdea(StudioUtils.isTrue(mainPanel.ideaCheckbox.getValue()));
        project.setIdeEclipse(StudioUtils.isTrue(mainPanel.eclipseCheckbox.getValue()));
        project.setVcs((Vcs) mainPanel.vcsCombo.getValue());
        project.setCopyright(mainPanel.javaHeaders.getCopyright());
        project.setClassComment(mainPanel.javaHeaders.getClassComment());
        project.setModulePrefix(advancedPanel.prefixField.getValue());
        project.setArtifactVersion(advancedPanel.versionField.getValue());
        project.setArtifactSnapshot(advancedPanel.snapshotField.getValue());
        project.setTomcatPort(advancedPanel.tomcatPortField.getValue());
        project.setTomcatShutdownPort(advancedPanel.shutdownPortField.getValue());
        project.setTomcatAjpPort(advancedPanel.ajpPortField.getValue());
        project.setTomcatDebugPort(advancedPanel.debugPortField.getValue());
        project.setMavenLocal(advancedPanel.mavenLocalField.getValue());
        project.setIncludeRestForWeb(advancedPanel.includeRestField.getValue());
        project.setGroovySupport(advancedPanel.supportGroovyField.getValue());
        project.setWidgetSetStyle((WidgetSetStyle) advancedPanel.widgetSetStyleOptGroup.getValue());

        // Dependencies are committed by the advanced panel itself rather than copied here.
        advancedPanel.commitDependencies();

        // Data stores are replaced wholesale: the list is emptied and refilled with clones of the
        // panel's entries rather than the entries themselves.
        project.getDataStores().clear();
        project.getDataStores().addAll(
                advancedPanel.getDataStores().stream()
                        .map(DataStore::clone)
                        .collect(Collectors.toList())
        );

        // Base projects and the main database are committed before the property writes below,
        // which read the committed database type.
        commitBaseProjects();

        DbProperties dbProperties = commitMainDbProperties();

        // Whenever Git is the selected VCS on apply, initGitRepo is called on the project
        // directory.
        Object vcsValue = mainPanel.vcsCombo.getValue();
        if (vcsValue instanceof Vcs && ((Vcs) vcsValue).name.equals("Git")) {
            // init empty git repository
            vcsSupport.initGitRepo(Paths.get(project.getPath()));
        }

        // The DBMS type id is stored lower-cased in core scope; the version is trimmed and a blank
        // version becomes null.
        appPropertiesFacade.setProperty(
                AppPropertiesFacade.Scope.CORE, "cuba.dbmsType", dbProperties.getType().getId().toLowerCase(), null);
        appPropertiesFacade.setProperty(
                AppPropertiesFacade.Scope.CORE,
                "cuba.dbmsVersion", StringUtils.trimToNull(dbProperties.getType().getDbmsVersion()), null);
        appPropertiesFacade.setProperty(
                AppPropertiesFacade.Scope.GLOBAL,
                "cuba.availableLocales", mainPanel.localesField.getValue(), null);
        // A null checkbox value is written as "true" through the ObjectUtils.toString default.
        Boolean localeSelectVisible = mainPanel.localeSelectVisibleField.getValue();
        appPropertiesFacade.setProperty(AppPropertiesFacade.Scope.GLOBAL,
                "cuba.localeSelectVisible", ObjectUtils.toString(localeSelectVisible, "true"), null);

        saveDataFormatValues();

        // The default passed is "true" for platforms before 6.1 and "false" from 6.1 on, so an
        // unchanged field matching that default is not written when no value exists yet.
        setAndSaveFieldPropertyValue(
                "cuba.web.foldersPaneEnabled",
                String.valueOf(mainPanel.foldersPaneCheckbox.getValue()),
                // backward comp. for platform version < 6.1
                String.valueOf(!BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup()))
        );

        // The theme field may be absent; then the theme property is left untouched.
        if (mainPanel.themeField != null) {
            setAndSaveFieldPropertyValue(
                    "cuba.web.theme",
                    (String) mainPanel.themeField.getValue(),
                    ThemeManager.getDefaultTheme(project)
            );
        }

        // A missing or blank stored value counts as true. When the checkbox differs, true is
        // written as null and false as the string "false". Example: stored blank, box unticked,
        // current true differs, so "false" is written; stored "false", box ticked, null is
        // written.
        String useFontIconsValue = appPropertiesFacade.getProperty(AppPropertiesFacade.Scope.WEB, "cuba.web.useFontIcons");
        boolean useFontIconCurr = StringUtils.isBlank(useFontIconsValue) || Boolean.parseBoolean(useFontIconsValue);
        Boolean useFontIconNew = mainPanel.useFontIconsField.getValue();
        if (!Objects.equals(useFontIconNew, useFontIconCurr)) {
            appPropertiesFacade.setProperty(AppPropertiesFacade.Scope.WEB, "cuba.web.useFontIcons",
                    useFontIconNew ? null : "false", null);
        }
    }

    /**
     * Writes the property only if the field value would differ from what is set. The last entry of
     * each list is taken as the effective value. Since && binds before ||, it writes when the own
     * value exists and differs, when the overall value exists and differs, or when nothing is set
     * and the field differs from the default. Example: nothing set, default "true", field "true"
     * means no write; field "false" means a write.
     */
    private void setAndSaveFieldPropertyValue(String propertyKey,
                                              @Nullable String fieldValue, String defaultValue) {
        List<String> allScopeProperties = webAppPropertiesLoader.getProperties(propertyKey);
        String allScopeValue = allScopeProperties.isEmpty()
                ? null : allScopeProperties.get(allScopeProperties.size() - 1);

        List<String> ownProperties = webAppPropertiesLoader.getOwnProperties(propertyKey);
        String projectValue = ownProperties.isEmpty() ? null : ownProperties.get(ownProperties.size() - 1);

        if (projectValue != null && !projectValue.equals(fieldValue) ||
                allScopeValue != null && !allScopeValue.equals(fieldValue) ||
                allScopeValue == null && !Objects.equals(fieldValue, defaultValue)) {
            webAppPropertiesLoader.setPropertyAndSave(propertyKey, fieldValue, null);
        }
    }

    /**
     * Builds the new main database settings from the panel and keeps the additional list
     * consistent: any additional entry the panel returns for the chosen type is removed so it is
     * not listed twice, and on a type change the old main settings move into the additional list.
     */
    private DbProperties commitMainDbProperties() {
        DbProperties dbProperties = mainPanel.dbComponents.createDbProperties();

        DbProperties prevAdditionalProperties = mainPanel.dbComponents.getAdditionalProp(dbProperties.getType());
        if (prevAdditionalProperties != null) {
            project.getAdditionalDb().remove(prevAdditionalProperties);
        }

        // Example: main type A, switching to an additional type B removes B's entry from the
        // additional list and adds A's old settings to it; with the same type, nothing is added.
        if (dbProperties.getType() != project.getMainDbProperties().getType()) {
            project.getAdditionalDb().add(project.getMainDbProperties());
        }

        project.setMainDbProperties(dbProperties);
        return dbProperties;
    }

    /**
     * Copies repositories, then rewrites the own base projects and platform group only when the
     * group or the selected set differs from the project.
     */
    private void commitBaseProjects() {
        project.setRepositories(new ArrayList<>(mainPanel.repositoryField.getRepositories()));

        // if user select Premium Add-ons and then selects any App Component that contains dependence to this Premium Add-ons
        Collection<BaseProject> premiumAddons = new ArrayList<>((Collection<BaseProject>) mainPanel.baseProjectsField.getValue());
        List<ComponentBaseProject> appComponents = mainPanel.componentBaseProjectsLayout.getValue();
        // An add-on is dropped from the selection when any selected app component depends on its
        // artifact group and it was not already an own base project, so add-ons reached only
        // through a component are not stored as own ones; the break stops after the first such
        // component.
        if (!appComponents.isEmpty()) {
            Iterator<BaseProject> premiumAddonsIterator = premiumAddons.iterator();
            while (premiumAddonsIterator.hasNext()) {
                BaseProject selectedPremiumAddon = premiumAddonsIterator.next();
                for (ComponentBaseProject appComponent : appComponents) {
                    if (project.isDependsOn(selectedPremiumAddon.getArtifactGroup(), appComponent)
                            && !project.getOwnBaseProjects().contains(selectedPremiumAddon)) {
                        premiumAddonsIterator.remove();
                        break;
                    }
                }
            }
        }

        List<BaseProject> selectedBaseProjects = new ArrayList<>(premiumAddons);
        selectedBaseProjects.addAll(appComponents);
        // Example: same group and the same members in another order compare equal, so nothing
        // below runs.
        if (!project.getBaseProjectsGroup().equals(mainPanel.baseGroupsCombo.getValue())
                || !equalsBaseProjects(selectedBaseProjects, project.getOwnBaseProjects())) {
            BaseProjectsGroup baseProjectsGroup = (BaseProjectsGroup) mainPanel.baseGroupsCombo.getValue();

            project.setBaseProjectsGroup(baseProjectsGroup);
            // The Gradle plugin version is set to the platform version of the chosen group.
            project.setCubaGradlePluginVersion(baseProjectsGroup.getPlatformVersion());

            project.clearOwnBaseProjects();
            for (BaseProject selectedBaseProject : selectedBaseProjects) {
                project.addOwnBaseProject(selectedBaseProject);
            }

            // Names are captured after processBaseProjects so the sort below can fall back on the
            // order it left.
            project.processBaseProjects();

            final List<String> baseProjectNames = new ArrayList<>();
            for (BaseProject baseProject : project.getOwnBaseProjects()) {
                baseProjectNames.add(baseProject.getName());
            }

            // Primary order is the base projects' own compareTo; ties keep the order recorded in
            // baseProjectNames, and a name not in the list sorts after all listed ones.
            project.getOwnBaseProjects().sort((bp1, bp2) -> {
                int res = bp1.compareTo(bp2);
                if (res != 0)
                    return res;
                int idx1 = baseProjectNames.contains(bp1.getName()) ? baseProjectNames.indexOf(bp1.getName()) : baseProjectNames.size();
                int idx2 = baseProjectNames.contains(bp2.getName()) ? baseProjectNames.indexOf(bp2.getName()) : baseProjectNames.size();
                return idx1 - idx2;
            });
        }
    }

    /**
     * Treats the collections as equal sets: same size and every element of b present in a.
     */
    private boolean equalsBaseProjects(Collection<BaseProject> a, Collection<BaseProject> b) {
        return a.size() == b.size() && a.containsAll(b);
    }

    /**
     * Turns the maven-local option on when a newly added app component uses local Maven. It never
     * turns it off, and a ticked box returns at once.
     */
    private void updateMavenLocalField() {
        CheckBox mavenLocalField = advancedPanel.mavenLocalField;
        // if field set to true then don't change it, user knows better what he does
        if (Boolean.TRUE.equals(mavenLocalField.getValue())) {
            return;
        }
        List<ComponentBaseProject> newComponentBaseProjects = getNewComponentBaseProjects();
        for (ComponentBaseProject newComponentBaseProject : newComponentBaseProjects) {
            if (newComponentBaseProject.isUsedLocalMaven()) {
                mavenLocalField.setValue(true);
                break;
            }
        }
    }

    /**
     * A selected app component counts as new when no base project in allBaseProjects shares its
     * artifact group; the inner loop scans every entry.
     */
    private List<ComponentBaseProject> getNewComponentBaseProjects() {
        List<ComponentBaseProject> result = new ArrayList<>();
        List<ComponentBaseProject> customAppComponents = mainPanel.componentBaseProjectsLayout.getValue();
        for (ComponentBaseProject customAppComponent : customAppComponents) {
            boolean projectExist = false;
            for (BaseProject baseProject : project.allBaseProjects()) {
                if (Objects.equals(customAppComponent.getArtifactGroup(), baseProject.getArtifactGroup())) {
                    projectExist = true;
                }
            }
            if (!projectExist) {
                result.add(customAppComponent);
            }
        }
        return result;
    }

    /**
     * Skips modules the project lacks and modules without a main message pack; otherwise all data
     * format values from the main panel are saved to that pack.
     */
    private void saveDataFormatValues(Class<? extends Module> moduleClass) {
        Module module = project.getModuleOrNull(moduleClass);
        if (module == null) return;

        String mainMessagePack = messageLoader.getMainMessagePack(module);
        if (mainMessagePack == null) return;

        messageLoader.saveMessages(module, mainMessagePack, mainPanel.dataFormats.values());
    }

    /**
     * Applies the same data format values to the core, web, desktop and portal modules, each
     * skipped on its own if absent.
     */
    private void saveDataFormatValues() {
        saveDataFormatValues(Module.Core.class);
        saveDataFormatValues(Module.Web.class);
        saveDataFormatValues(Module.Desktop.class);
        saveDataFormatValues(Module.Portal.class);
    }

    /**
     * The message differs only by whether Gradle scripts will be rewritten; a confirmed dialog
     * goes on to stop the running project, migrate and apply.
     */
    private void gradleScriptConfirm(boolean close, boolean rewriteGradle) {
        String confirmMessage;
        if (rewriteGradle) {
            confirmMessage = msg.get("ProjectPropertiesPage.gradleScriptsHaveToBeChanged");
        } else {
            confirmMessage = msg.get("ProjectPropertiesPage.gradleScriptsHaveToBeChangedWithoutRewrite");
        }
        app.showConfirmDialog(confirmMessage, confirmed -> {
            if (confirmed) {
                stopProjectMigrateAndApply(close);
            }
        });
    }

    /**
     * Entry point for OK and Apply. Validation failures and a failed subscription check end here
     * with nothing committed. The subscription check receives only the add-on selection, not the
     * app components.
     */
    @Override
    public void apply(boolean close) {
        if (!validate()) {
            return;
        }

        Collection<BaseProject> selectedBaseProjects = (Collection<BaseProject>) mainPanel.baseProjectsField.getValue();
        boolean checkPassed = subscriptionUtils.checkBaseProjects(selectedBaseProjects, false);
        if (!checkPassed) {
            return;
        }

        // Computed once and captured by the lambda below, so the later Gradle decision uses the
        // value seen here.
        boolean modulePrefixChanged = isModulePrefixChanged();

        // if only base project version changed, migrate to the new version after confirmation
        if (!(modulePrefixChanged || isBaseProjectsChanged())) {
            // Reached when neither prefix nor base projects changed; a different platform group
            // alone leads to a compatibility check and then the version-change dialog.
            if (isBaseProjectsVersionChanged()) {
                checkUncompatibilityAppComponentVersions(
                        () -> applyBeforeMigrate(close)
                );
                return;
            }
            // if only Db Settings changed and application is running
            if (mainPanel.dbComponents.areDatabaseSettingsChanged() &&
                    StudioUtils.isTrue(runningProjectWatcher.isRunning())) {
                // Each branch below shows one dialog and returns, so when several things changed
                // only the first match in this order is confirmed, and the listener passed decides
                // what runs next.
                app.showConfirmDialog(msg.get("ProjectPropertiesPage.databaseSettingsChanged"), new DiscardConfirmListener(this, close));
                return;
            }
            // if only Maven dependencies changed
            if (advancedPanel.isChangeDependencies()) {
                app.showConfirmDialog(msg.get("ProjectPropertiesPage.mavenDependenciesChange"), new ReloadConfirmListener(this, close));
                return;
            }
            // if only Tomcat ports changed
            if (advancedPanel.isChangeTomcatPorts()) {
                String confirmMsg = msg.get("AdvancedProjectPropertiesPanel.tomcatPortChanged");
                // The debug port note is appended only when the debug port differs from the
                // project's stored value.
                if (!Objects.equals(advancedPanel.debugPortField.getValue(), project.getTomcatDebugPort())) {
                    confirmMsg += msg.get("AdvancedProjectPropertiesPanel.debugPortChanged");
                }
                app.showConfirmDialog(confirmMsg, new RevertConfirmListener(this, close));
                return;
            }
            // if only artifact version changed
            if (advancedPanel.isChangeArtifactVersion()) {
                String confirmMsg = msg.get("AdvancedProjectPropertiesPanel.artifactVersionChanged");
                app.showConfirmDialog(confirmMsg, new SaveConfirmListener(this, close));
                return;
            }
            // No change needing a confirmation was found, so migration or the plain apply runs
            // directly.
            migrateAndApply(close);
        } else {
            // before changes need to check compatibility
            checkUncompatibilityAppComponentVersions(
                    () -> applyBeforeGradleChanges(close, modulePrefixChanged)
            );
        }
    }

    /**
     * Runs the action at once when the checker reports no errors for the chosen platform version;
     * otherwise the errors are shown and the action runs only on Continue.
     */
    private void checkUncompatibilityAppComponentVersions(Runnable action) {
        List<ComponentBaseProject> allComponentBaseProjects = mainPanel.componentBaseProjectsLayout.getValue();
        BaseProjectsGroup baseProjectsGroup = (BaseProjectsGroup) mainPanel.baseGroupsCombo.getValue();
        String platformVersion = baseProjectsGroup.getPlatformVersion();

        String versionIncompatibilityErrors = ProjectChecker.getVersionIncompatibilityErrors(platformVersion, allComponentBaseProjects);
        if (StringUtils.isBlank(versionIncompatibilityErrors)) {
            action.run();
        } else {
            app.showConfirmDialog(
                    msg.format("ProjectPropertiesPage.incompatibleVersion", platformVersion, versionIncompatibilityErrors),
                    msg.get(Messages.Common.CONTINUE), msg.get(Messages.Common.CANCEL),
                    confirmed -> {
                        if (confirmed) {
                            action.run();
                        }
                    }
            );
        }
    }

    /**
     * The undeploy note is added only when a Tomcat installation is found; on confirm the running
     * project is stopped before migrating.
     */
    private void applyBeforeMigrate(boolean close) {
        String message = msg.format("ProjectPropertiesPage.baseProjectsVersionChanged",
                isTomcatInstalled() ? msg.get("ProjectPropertiesPage.undeployNeeded") : "");

        app.showConfirmDialog(message, new ConfirmListener() {
            @Override
            public void onClose(boolean confirmed) {
                if (confirmed) {
                    stopProjectMigrateAndApply(close);
                }
            }
        });
    }

    /**
     * Gradle scripts are marked for rewrite when the project's current group is older than
     * platform 6.3, or when the prefix changed and build.gradle has no modulePrefix definition.
     * Example: on 6.3 or later with the prefix changed and the definition present, rewriteGradle
     * is false.
     */
    private void applyBeforeGradleChanges(boolean close, boolean modulePrefixChanged) {
        boolean platform_6_3_plus = BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup());
        boolean rewriteGradle = !platform_6_3_plus || (modulePrefixChanged && !containsModulePrefixInBuildGradle());
        // usedBaseProjects may also put still-used add-ons back into the selection field before
        // the dialogs show.
        String usedBaseProjectMsg = usedBaseProjects();

        if (StringUtils.isNotBlank(usedBaseProjectMsg)) {
            app.showConfirmDialog(usedBaseProjectMsg, msg.get(Messages.Common.CONTINUE), msg.get(Messages.Common.CANCEL),
                    confirmed -> {
                        if (confirmed) {
                            gradleScriptConfirm(close, rewriteGradle);
                        }
                    }
            );
        } else {
            gradleScriptConfirm(close, rewriteGradle);
        }
    }

    /**
     * Parses build.gradle as Groovy source and reports whether a module definition named
     * "modulePrefix" is found.
     */
    private boolean containsModulePrefixInBuildGradle() {
        String buildGradleSource = StudioFiles.readString(project.files().getBuildGradle());
        AstNode rootNode = app.getBean(AstGenerator.class).getRootNode(buildGradleSource, "", SourceType.GROOVY);
        return ProjectParseHelper.getModuleDefinition(rootNode, "modulePrefix") != AstNode.NOT_FOUND;
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Panels are validated in order and the first InvalidValueException stops the rest. The notice
     * uses the exception's own text if it has any, else a generic message for empty values or for
     * other errors.
     */
    protected boolean validate() {
        try {
            mainPanel.validate();
            advancedPanel.validate();

            validateComponentBaseProjects();

            return true;
        } catch (Validator.InvalidValueException e) {
            String message;
            if (StringUtils.isNotBlank(e.getMessage())) {
                message = e.getMessage();
            } else if (e instanceof Validator.EmptyValueException) {
                message = msg.get("ProjectPropertiesPage.validation.empty");
            } else {
                message = msg.get("ProjectPropertiesPage.validation.error");
            }
            app.showWrapNotification(message);
        }
        return false;
    }

    /**
     * Collects every problem into one message and throws a single InvalidValueException, so the
     * user sees all conflicts among the selected app components at once.
     */
    private void validateComponentBaseProjects() throws Validator.InvalidValueException {
        List<ComponentBaseProject> allComponentBaseProjects = mainPanel.componentBaseProjectsLayout.getValue();

        if (allComponentBaseProjects.isEmpty()) {
            return;
        }

        String appModulePrefix = advancedPanel.prefixField.getValue();
        List<ComponentBaseProject> appComponentsWithPrefixAsProject = new ArrayList<>();
        ListMultimap<String, String> multimap = ArrayListMultimap.create();

        List<String> appComponentsHaveWebToolkit = new ArrayList<>();
        List<String> appComponentsHaveWebThemes = new ArrayList<>();

        for (ComponentBaseProject componentBaseProject : allComponentBaseProjects) {
            ComponentBaseProject.Global globalModule = componentBaseProject.getModule(ComponentBaseProject.Global.class);

            String artifactName = globalModule.getArtifactName();
            if (StringUtils.isBlank(artifactName)) {
                continue;
            }

            // The module prefix is the artifact name before its last hyphen; a name with no hyphen
            // or one starting with a hyphen is skipped. Example: "abc-global" gives prefix "abc".
            int lastHyphen = artifactName.lastIndexOf('-');
            if (lastHyphen <= 0) {
                continue;
            }

            BaseModule.WebToolkit webToolkit = componentBaseProject.getModule(BaseModule.WebToolkit.class);
            // A component's artifact group is listed only if it does not depend on one already
            // listed, so a component built on another listed one is not counted again; the result
            // depends on list order.
            if (webToolkit != null && !isDepends(componentBaseProject.getArtifactGroup(), appComponentsHaveWebToolkit)) {
                appComponentsHaveWebToolkit.add(componentBaseProject.getArtifactGroup());
            }

            BaseModule.WebThemes webThemes = componentBaseProject.getModule(BaseModule.WebThemes.class);
            if (webThemes != null && !isDepends(componentBaseProject.getArtifactGroup(), appComponentsHaveWebThemes)) {
                appComponentsHaveWebThemes.add(componentBaseProject.getArtifactGroup());
            }

            String baseProjectModulePrefix = artifactName.substring(0, lastHyphen);
            // Keys are module prefixes and values are artifact groups, with repeats kept, so a
            // prefix with two or more values marks a clash.
            multimap.put(baseProjectModulePrefix, componentBaseProject.getArtifactGroup());

            // A component whose prefix equals the app's own module prefix is reported as a clash
            // with the project.
            if (Objects.equals(appModulePrefix, baseProjectModulePrefix)) {
                appComponentsWithPrefixAsProject.add(componentBaseProject);
            }
        }

        // collect all error messages before failing validation
        StringBuilder errorMsg = new StringBuilder();

        if (!appComponentsWithPrefixAsProject.isEmpty()) {
            List<String> artifactGroups = appComponentsWithPrefixAsProject.stream()
                    .map(BaseProject::getArtifactGroup).collect(Collectors.toList());
            appendErrorMsg(errorMsg, msg.format("ProjectPropertiesPage.sameModulePrefixWithProject",
                    Joiner.on(", ").skipNulls().join(artifactGroups)));
        }

        for (String modulePrefix : multimap.keySet()) {
            List<String> values = multimap.get(modulePrefix);
            if (values.size() <= 1) {
                continue;
            }

            appendErrorMsg(errorMsg, msg.format("ProjectPropertiesPage.sameModulePrefix",
                    Joiner.on(", ").join(values), modulePrefix));
        }

        // The values view holds one artifact group per component that reached the multimap;
        // skipped components are absent here.
        Collection<String> componentIds = multimap.values();
        for (String componentId : componentIds) {
            // check that any of component base project has the same root package as Project has
            if (containsSubPath(project.getRootPackage(), componentId)) {
                appendErrorMsg(errorMsg, msg.format("ProjectPropertiesPage.containsProjectComponentId", componentId));
            }
        }

        for (String componentId : componentIds) {
            // check that any of component base project has the same root package as another component base project
            long count = componentIds.stream().filter(s -> containsSubPath(s, componentId)).count();
            if (count > 1) {
                appendErrorMsg(errorMsg, msg.format("ProjectPropertiesPage.sameComponentId", componentId));
                break;
            }
        }

        // Several components with a web toolkit are accepted when the project itself has a web
        // toolkit module.
        if (appComponentsHaveWebToolkit.size() > 1) {
            if (!project.isWebToolkit()) {
                appendErrorMsg(errorMsg, msg.format("ProjectPropertiesPage.severalAppComponentsHaveWebToolkit",
                        Joiner.on(", ").join(appComponentsHaveWebToolkit)));
            }
        }

        // Several components with web themes are accepted when a custom theme exists in the
        // project.
        if (appComponentsHaveWebThemes.size() > 1) {
            if (!themeManager.isCustomThemeExists()) {
                appendErrorMsg(errorMsg, msg.format("ProjectPropertiesPage.severalAppComponentsHaveWebThemes",
                        Joiner.on(", ").join(appComponentsHaveWebThemes)));
            }
        }

        if (errorMsg.length() > 0) {
            throw new Validator.InvalidValueException(errorMsg.toString());
        }
    }

    /**
     * True when the shorter of the two dotted names matches the other one segment by segment, in
     * either direction. Example: "com.a" and "com.a.b" compare two segments and return true;
     * "com.a" and "com.c" stop at the second segment and return false.
     */
    private boolean containsSubPath(String a, String b) {
        String[] aParts = a.split("\\.");
        String[] bParts = b.split("\\.");
        int minLength = Math.min(aParts.length, bParts.length);
        for (int i = 0; i < minLength; i++) {
            String rootPackageCurrPart = aParts[i];
            String componentIdCurrPart = bParts[i];
            if (!Objects.equals(rootPackageCurrPart, componentIdCurrPart)) {
                break;
            }
            if (i == minLength - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The separator is added only between messages, never before the first.
     */
    private void appendErrorMsg(StringBuilder fullMsg, String errorMsg) {
        if (fullMsg.length() > 0) {
            fullMsg.append("</br>");
        }
        fullMsg.append(errorMsg);
    }

    /**
     * Used for both the web toolkit and web themes lists: true when the given artifact group
     * depends on any group already listed.
     */
    private boolean isDepends(String dependentArtifactGroup, List<String> appComponentsHaveWebToolkit) {
        for (String appComponent : appComponentsHaveWebToolkit) {
            if (project.isDependsOn(dependentArtifactGroup, project.getBaseProjectOrNull(appComponent))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A changed platform group is handed to the migration processor with a deferred task carrying
     * the close flag; an unchanged group applies at once.
     */
    private void migrateAndApply(boolean close) {
        BaseProjectsGroup newGroup = (BaseProjectsGroup) mainPanel.baseGroupsCombo.getValue();
        if (!project.getBaseProjectsGroup().equals(newGroup)) {
            migrationProcessor.migrate(newGroup, new DeferredFlagTask(this, close));
        } else {
            doApply(close);
        }
    }

    /**
     * With no running project it goes straight to migrateAndApply. Otherwise it stops the project,
     * waits three seconds and checks again; if it still runs, the user may continue anyway or
     * cancel.
     */
    public void stopProjectMigrateAndApply(boolean close) {
        if (!Boolean.TRUE.equals(runningProjectWatcher.isRunning())) {
            migrateAndApply(close);
        } else {
            projectControl.stopProject();
            try {
                Thread.sleep(3000); // allow port to free
            } catch (InterruptedException e) {
                // ignore
            }
            // The Boolean is compared with TRUE so a null running state counts as not running.
            if (!Boolean.TRUE.equals(runningProjectWatcher.isRunning())) {
                migrateAndApply(close);
            } else {
                app.showOptionsDialog(
                        msg.get(Messages.Common.WARNING),
                        msg.format("ProjectPropertiesPage.stopTomcatError",
                                "localhost", project.getTomcatPort()),
                        new String[]{
                                msg.get(Messages.Common.CONTINUE),
                                msg.get(Messages.Common.CANCEL)
                        },
                        result -> {
                            // Option index 0 is Continue; Cancel or closing the dialog does
                            // nothing.
                            if (result == 0) {
                                migrateAndApply(close);
                            }
                        }
                );
            }
        }
    }

    public void doApply(boolean close) {
        // The event is built before the values are committed and posted afterwards through
        // postIfChanged. Its source is this page, so onProjectChange on this page ignores it.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);

        commitComponents();

        projectChangeEvent.postIfChanged(eventEngine);

        // With close the page is closed without another prompt; otherwise a notice is shown and
        // the page stays open.
        if (close)
            pageContainer.closePage(true);
        else
            showApplyNotification();

        // Runs after the page is closed or the notice is shown.
        commitLocalChanges();
    }

    /**
     * True when the combo's group differs from the project's, the same test migrateAndApply uses
     * to decide on migration.
     */
    private boolean isBaseProjectsVersionChanged() {
        return !project.getBaseProjectsGroup().equals(mainPanel.baseGroupsCombo.getValue());
    }

    /**
     * "<unknown>" marks a path that is not set; otherwise Tomcat counts as installed only when a
     * bin folder exists under the path.
     */
    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();
        return !"<unknown>".equals(tomcatPath) && Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * Checks size first, then that each selected item is an own base project; with equal sizes
     * this detects any swap.
     */
    private boolean isBaseProjectsChanged() {
        List<BaseProject> selectedBaseProjects = getSelectedBaseProjects();

        if (selectedBaseProjects.size() != project.getOwnBaseProjects().size())
            return true;

        for (BaseProject baseProject : selectedBaseProjects) {
            if (!project.getOwnBaseProjects().contains(baseProject))
                return true;
        }

        return false;
    }

    /**
     * Starts from the add-on selection; when app components are selected, disabled add-ons that
     * are not already own base projects are dropped, then the components are appended.
     */
    private List<BaseProject> getSelectedBaseProjects() {
        List<BaseProject> selectedBaseProjects = new ArrayList<>((Collection<BaseProject>) mainPanel.baseProjectsField.getValue());

        List<ComponentBaseProject> selectedComponentBaseProjects = mainPanel.componentBaseProjectsLayout.getValue();
        if (!selectedComponentBaseProjects.isEmpty()) {
            selectedBaseProjects.removeIf(baseProject -> !mainPanel.baseProjectsField.isItemEnabled(baseProject)
                    && !project.getOwnBaseProjects().contains(baseProject));

            selectedBaseProjects.addAll(selectedComponentBaseProjects);
        }

        return selectedBaseProjects;
    }

    /**
     * Compares the project's stored prefix with the advanced panel's field.
     */
    private boolean isModulePrefixChanged() {
        return !project.getModulePrefix().equals(advancedPanel.prefixField.getValue());
    }

    /**
     * Looks only at non-component own base projects that were deselected. Any still used by the
     * project is put back into the selection and explained in the returned text; an empty string
     * means nothing blocks the removal.
     */
    private String usedBaseProjects() {
        Collection<BaseProject> valueUnmodifiable = (Collection<BaseProject>) mainPanel.baseProjectsField.getValue();

        String result = "";
        Set<BaseProject> removed = new HashSet<>();
        for (BaseProject baseProject : project.getOwnBaseProjects()) {
            if ((!(baseProject instanceof ComponentBaseProject)) && !valueUnmodifiable.contains(baseProject)) {
                removed.add(baseProject);
            }
        }

        List<BaseProject> newValue = new ArrayList<>(valueUnmodifiable);
        for (BaseProject baseProject : removed) {
            String msg = usedBaseProject(baseProject);
            if (StringUtils.isNotBlank(msg)) {
                newValue.add(baseProject);
                result += "<b>Can not remove app component '" + baseProject.getName() + "'</b><br/>"
                        + msg + "\n";
            }
        }
        // The field is reset only when at least one project was restored, so its value is not
        // touched otherwise.
        if (newValue.size() > valueUnmodifiable.size()) {
            mainPanel.baseProjectsField.setValue(newValue);
        }

        return result;
    }

    /**
     * Lists, for the given base project, entities used as parents, in attributes or in screen
     * datasources, enums referenced by the project, and screens extended by it; an empty result
     * means it is unused.
     */
    private String usedBaseProject(BaseProject baseProject) {
        StringBuilder sb = new StringBuilder("");
        for (Entity entity : baseProject.getSuitableEntities(project)) {
            addMsgList(EntityDesignHelper.getChildEntities(project, entity), sb, String.format(msg.get("ProjectPropertiesPage.entityUsedAsParent"), entity));
            addMsgList(EntityDesignHelper.getReferencesEntities(project, entity), sb, String.format(msg.get("ProjectPropertiesPage.EntityUsedInAttr"), entity));
            addMsgList(ScreenDesignHelper.getAllUsed(project, entity), sb, String.format(msg.get("ProjectPropertiesPage.EntityUsedInDs"), entity));
        }
        for (com.telsaria.studio.common.model.Enum enumeration : baseProject.getEnums()) {
            addMsgList(EntityDesignHelper.getReferencesEnum(project, enumeration), sb, String.format(msg.get("ProjectPropertiesPage.EntityUsedAsEnum"), enumeration));
        }
        for (Screen screen : baseProject.getScreens()) {
            addMsgList(ScreenDesignHelper.getChildScreens(project, screen), sb, String.format(msg.get("ProjectPropertiesPage.ScreenUsedAsParent"), screen));
        }
        return sb.toString();
    }

    /**
     * Adds nothing for an empty list; otherwise writes the heading followed by each item's
     * toString as a list item.
     */
    private void addMsgList(List list, StringBuilder sb, String msg) {
        if (!list.isEmpty()) {
            sb.append(msg);
            sb.append("<ul>");
            for (Object obj : list) {
                sb.append("<li>");
                sb.append(obj);
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
    }

    /**
     * The page counts as modified when either panel reports changes.
     */
    private boolean isModified() {
        return advancedPanel.isModified() || mainPanel.isModified();
    }

    /**
     * Read-only mode or no edits lets the close go ahead. Otherwise a dialog is shown and false is
     * returned, so any closing is done later by the dialog's own callbacks.
     */
    @Override
    public boolean confirmBeforeClose() {
        if (!app.isReadOnlyMode() && isModified()) {
            if (validate()) {
                app.showOptionsDialog(
                        msg.get("ProjectPropertiesPage.closeTitle"),
                        msg.get("ProjectPropertiesPage.modified"),
                        new String[]{
                                msg.get(Messages.Common.DONT_SAVE),
                                msg.get(Messages.Common.SAVE),
                                msg.get(Messages.Common.CANCEL)
                        },
                        new OptionsDialog.Listener() {
                            @Override
                            public void onClose(int result) {
                                // Index 0 discards and closes, 1 saves and closes through
                                // apply(true), which may still stop at its own confirmations; 2 is
                                // Cancel and does nothing.
                                if (result == 0) {
                                    pageContainer.closePage(true);
                                } else if (result == 1) {
                                    apply(true);
                                }
                            }
                        }
                );
            } else {
                app.showOptionsDialog(
                        msg.get("ProjectPropertiesPage.closeTitle"),
                        msg.get("ProjectPropertiesPage.closeInvalidValues"),
                        new String[]{
                                msg.get("ProjectPropertiesPage.closeDiscard"),
                                msg.get(Messages.Common.CANCEL),
                        },
                        new SingleConfirmCloseListener(this)
                );
            }
            return false;
        }
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Events posted by this page are skipped; from others, only changes to the name, Tomcat path
     * or own base projects prompt the user.
     */
    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        if (event.getSource() == this) {
            return;
        }

        Changes changes = event.getChanges();

        if (changes.isChanged("name") || changes.isChanged("tomcatPath")
                || changes.isChanged("ownBaseProjects")) {
            showExternalChangeDialog();
        }
    }

    /**
     * Any change of the app properties source prompts the user, whatever changed.
     */
    @Subscribe
    public void onAppPropertiesChange(AppPropertiesSourceChangeEvent event) {
        showExternalChangeDialog();
    }

    /**
     * Runs under the UI session lock because it is called from event bus handlers; confirming
     * closes the page and drops unsaved edits.
     */
    @Override
    public void showExternalChangeDialog() {
        app.accessSynchronously(() -> app.showConfirmDialog(
                msg.get("ProjectPropertiesPage.changedExternally"),
                msg.get("ProjectPropertiesPage.changedExternally.close"),
                msg.get("ProjectPropertiesPage.changedExternally.ignore"),
                confirmed -> {
                    if (confirmed) {
                        pageContainer.closePage(true);
                    }
                }
        ));
    }

    /**
     * Fills the Tomcat path field only when it still shows "<unknown>" and the project now holds a
     * real path, running the update task under the UI session lock.
     */
    @Subscribe
    public void onTomcatPathChange(final TomcatPathChangeEvent event) {
        final String tomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(mainPanel.tomcatPathField.getValue()) && !"<unknown>".equals(tomcatPath)) {
            app.accessSynchronously(new ReadOnlyValueTask(this, tomcatPath));
        }
    }

    protected Messages getMessages() {
        return msg;
    }

    protected App getApp() {
        return app;
    }

    protected Console getConsole() {
        return console;
    }

    /**
     * Points to build.gradle by relative path as the file linked to this page.
     */
    @Nullable
    @Override
    protected AbstractPage.OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(Paths.get("build.gradle"));
    }

    @Nullable
    @Override
    protected String generateCommitMessage() {
        return "Apply project settings";
    }

    /**
     * Reopening posts a navigation event instead of rebuilding the page here.
     */
    @Override
    public void reopen() {
        eventEngine.post(new GoToProjectProperties());
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public SearchItem getPageHistoryItem() {
        return new SearchItem(SearchItem.Type.PROJECT_PROPERTIES);
    }

    /**
     * Same as stopProjectMigrateAndApply, exposed under a second public name.
     */
    public void stopTomcatAndSave(boolean close) {
        stopProjectMigrateAndApply(close);
    }

    /**
     * Lets other code re-post the help context for the tab now selected.
     */
    public void postPageEvent() {
        postHelpContextChangeEvent();
    }
}
