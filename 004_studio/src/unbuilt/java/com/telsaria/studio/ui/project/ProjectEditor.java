/*
 * Edits a project's settings on a two-tab page (main and advanced panels), then writes them into
 * the Project model and the app properties files. Saving starts in setSavedState, which validates
 * the form and chooses a confirmation dialog by what changed. A confirmed path runs through
 * checkTomcatStopped, applyChangesOrConfirm and applySettings, which copies the form into the
 * project with applyFormValues, fires a history action on the event bus and saves. The changed
 * flag is set by valueChange, cleared by applyFormValues and read when the page is asked to close.
 * The page is on the event bus from construction until close, so it can reload after other edits
 * and fill in the server path when a project opens.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;

import com.telsaria.studio.ui.pm.AdvancedProjectPropertiesPanel;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.MessageService;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.backend.entity.EntityUtils;
import com.telsaria.studio.backend.validation.ProjectValidator;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.AppSettings;
import com.telsaria.studio.backend.project.DatabaseController;
import com.telsaria.studio.backend.project.ProjectHelper;
import com.telsaria.studio.backend.project.ServerStatusMonitor;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.AppPropertiesFile;
import com.telsaria.studio.backend.screen.ControllerUtils;
import com.telsaria.studio.backend.vcs.GitHelper;
import com.telsaria.studio.common.CommonUtils;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ContextHelpEvent;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.ProjectOpenedEvent;
import com.telsaria.studio.common.events.ReloadRequestEvent;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumDefinition;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.VaadinDependencies;
import com.telsaria.studio.common.model.VcsType;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.common.model.artifacts.ArtifactDependency;
import com.telsaria.studio.common.model.artifacts.ArtifactGroup;
import com.telsaria.studio.common.model.artifacts.ArtifactInfo;
import com.telsaria.studio.common.model.artifacts.MavenArtifact;
import com.telsaria.studio.common.model.artifacts.ProjectGroupType;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateTracker;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.project.dialogs.Dialogs;
import com.telsaria.studio.ui.ReopenablePage;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TabSheet;

import java.nio.file.Files;
import java.nio.file.Path;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

import com.telsaria.studio.ui.common.CloseListener;

/**
 * Implementing Property.ValueChangeListener lets this page be attached to form fields; each event
 * only sets changed, which hasUnsavedChanges reads when isClosable runs.
 */
public class ProjectEditor extends AbstractPage implements ReopenablePage, Property.ValueChangeListener {

    /**
     * Returned by getText as the page's identifying text.
     */
    public static final String PROJECT_ID = "prj";
    public static final String FULL_SIZE = "100%";

    /**
     * Set by valueChange and reset only at the end of applyFormValues, so a save path that never
     * reaches applyFormValues leaves the page marked as changed.
     */
    protected boolean changed;

    com.telsaria.studio.ui.app.PageNavigator navigator;
    protected EventEngine eventBus;
    protected Project project;
    protected AppSettings settings;
    protected AppProperties appProperties;
    protected LocMessageEditor messageEditor;
    protected final MessageService messageService;
    protected final ProjectStateTracker stateTracker;
    private Dialogs dialogs;
    protected ServerStatusMonitor serverStatus;
    private DatabaseController databaseController;
    protected final ProjectHelper projectHelper;

    private TabSheet tabSheet;

    /**
     * Package-private so the listener classes and panels in this package can reach it; this class
     * reads many of its fields directly when validating and applying.
     */
    final DependencyAddPanel mainPanel;
    /**
     * Receives this editor at construction; its fields, data stores and change checks are read
     * directly during validation and apply.
     */
    private final AdvancedProjectPropertiesPanel advancedPanel;

    protected final GitHelper gitHelper;
    protected final Notifier notifier;
    private final ProjectValidator validator;

    /**
     * Registers on the event bus first, then adds the OK and apply buttons ahead of the close
     * button, builds both panels and places them in a full-size tab sheet.
     */
    public ProjectEditor(PageNavigator navigator, EventEngine eventBus, Project project, App app,
                         Messages messages, AppSettings settings, AppProperties appProperties,
                         LocMessageEditor messageEditor, MessageService messageService,
                         Dialogs dialogs, ServerStatusMonitor serverStatus,
                         DatabaseController databaseController, BackendContext context,
                         ProjectStateTracker stateTracker, ProjectHelper projectHelper,
                         GitHelper gitHelper, Notifier notifier, ProjectValidator validator) {
        super(app, navigator, messages, context);
        this.navigator = navigator;
        this.eventBus = eventBus;
        this.project = project;
        this.settings = settings;
        this.appProperties = appProperties;
        this.messageEditor = messageEditor;
        this.messageService = messageService;
        this.dialogs = dialogs;
        this.serverStatus = serverStatus;
        this.databaseController = databaseController;
        this.stateTracker = stateTracker;
        this.projectHelper = projectHelper;
        this.gitHelper = gitHelper;
        this.notifier = notifier;
        this.validator = validator;

        // Without this registration the @Subscribe handlers onHistoryAction and onProjectEvent
        // never run; close undoes it.
        eventBus.register(this);

        Button okButton = createOkButton();
        insertBeforeClose(okButton);

        Button applyButton = createApplyButton();
        insertBeforeClose(applyButton);

        // createMainPanel is called from the constructor, so a subclass override runs before that
        // subclass's own field initializers.
        mainPanel = createMainPanel();
        advancedPanel = new AdvancedProjectPropertiesPanel(this);

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(mainPanel, messages.getMessage("ProjectPropertiesPage.mainTab"), null);
        tabSheet.addTab(advancedPanel, messages.getMessage("ProjectPropertiesPage.advancedTab"), null);

        contentLayout.addComponent(tabSheet);
        // Expand ratio 1 gives the tab sheet all the vertical space left in the content layout.
        contentLayout.setExpandRatio(tabSheet, 1);

        // The main panel is added first and is the tab shown when the page opens, so focus starts
        // there.
        mainPanel.focusFirstField();

        // The selected tab is cast to FocusableTab, so every tab added to this sheet must
        // implement it or switching tabs throws ClassCastException; help is reposted so it follows
        // the new tab.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                ((FocusableTab) event.getTabSheet().getSelectedTab()).focusFirstField();
                postContextHelp();
            }
        });
    }

    /**
     * Factory hook called once from the constructor; a subclass can return its own
     * DependencyAddPanel variant.
     */
    protected DependencyAddPanel createMainPanel() {
        return new DependencyAddPanel(this);
    }

    /**
     * Reposts context help each time the page is shown, so it matches whichever tab is currently
     * selected.
     */
    @Override
    public void onShow() {
        postContextHelp();
    }

    /**
     * Maps the selected tab to "main" or "advanced"; any other tab leaves panelName null. Both
     * results are posted under the "project_page" topic.
     */
    final void postContextHelp() {
        String panelName = null;
        if (tabSheet.getSelectedTab() == mainPanel) {
            panelName = "main";
        }

        if (tabSheet.getSelectedTab() == advancedPanel) {
            panelName = "advanced";
        }

        eventBus.post(new ContextHelpEvent(this, "project_page", panelName, null));
    }

    /**
     * Unregistering before super.close stops the bus from delivering history and project events to
     * a closed page.
     */
    @Override
    public void close() {
        eventBus.unregister(this);
        super.close();
    }

    @Override
    public String getTitle() {
        return messages.getMessage("ProjectPropertiesPage.projectProperties");
    }


    /**
     * Copies every form value into the project and the app properties files. markMainDependencies
     * must run first because it may tick mavenLocalBox, which is read into the project a few lines
     * later.
     */
    private void applyFormValues() {

        markMainDependencies();

        // The path is normalized through FileUtils before it is stored.
        project.setTomcatPath(FileUtils.normalizePath((String) mainPanel.tomcatPathField.getValue()));
        project.setIdeIdea(CommonUtils.toBoolean(mainPanel.ideaField.getValue()));
        project.setIdeEclipse(CommonUtils.toBoolean(mainPanel.eclipseField.getValue()));
        project.setVcs((VcsType) mainPanel.vcsBox.getValue());
        project.setCopyright(mainPanel.copyrightPanel.getCopyright());
        project.setClassComment(mainPanel.copyrightPanel.getClassComment());

        // Port values are stored as the typed strings; they were already checked by validateInputs
        // on the save path.
        project.setModulePrefix((String) advancedPanel.modulePrefixField.getValue());
        project.setTomcatPort((String) advancedPanel.tomcatPortField.getValue());
        project.setTomcatShutdownPort((String) advancedPanel.shutdownPortField.getValue());
        project.setTomcatAjpPort((String) advancedPanel.ajpPortField.getValue());
        project.setTomcatDebugPort((String) advancedPanel.debugPortField.getValue());
        project.setMavenLocal((Boolean) advancedPanel.mavenLocalBox.getValue());
        project.setIncludeRestForWeb((Boolean) advancedPanel.includeRestForWebBox.getValue());
        project.setDebugWidgetset((Boolean) advancedPanel.debugWidgetSetBox.getValue());
        project.setGroovySupport((Boolean) advancedPanel.groovySupportBox.getValue());
        project.setWidgetSetStyle((WidgetSetStyle) advancedPanel.widgetSetStyleGroup.getValue());

        advancedPanel.applyChanges();

        // Update all data stores
        project.getDataStores().clear();
        // Clearing first makes the panel's list the complete set, so a store removed in the panel
        // is also removed from the project.
        project.getDataStores().addAll(advancedPanel.getDataStores());

        // additional Db

        DbProperties newMainDb = mainPanel.dbEditor.getProperties();
        // oldMainDb is the entry in the editor that has the same type as the newly chosen main
        // database; it is dropped from the additional list so that type is not kept twice.
        DbProperties oldMainDb = mainPanel.dbEditor.findByType(newMainDb.getType());

        if (oldMainDb != null) {
            project.getAdditionalDb().remove(oldMainDb);
        }

        // Example: the main database is type A, the user picks B, and an additional B entry
        // exists. The B entry is removed, the old A settings move into the additional list, and B
        // becomes main. If the type is unchanged, nothing is added to the additional list.
        if (newMainDb.getType() != project.getMainDbProperties().getType()) {
            project.getAdditionalDb().add(project.getMainDbProperties());
        }

        project.setMainDbProperties(newMainDb);


        // Repository initialization runs on every apply while the VCS box holds a VcsType whose
        // name is "Git", not only when that choice is new.
        Object vcsBoxValue = mainPanel.vcsBox.getValue();
        if (vcsBoxValue instanceof VcsType && ((VcsType) vcsBoxValue).name.equals("Git")) {
            gitHelper.initRepository(Paths.get(project.getPath()));
        }

        // The database type id is stored lower-cased; trimToNull turns a blank or whitespace-only
        // version into null before it is passed on.
        appProperties.setProperty(AppPropertiesFile.CORE, "cuba.dbmsType", newMainDb.getType().getId().toLowerCase(), null);
        appProperties.setProperty(AppPropertiesFile.CORE, "cuba.dbmsVersion",
                StringUtils.trimToNull(newMainDb.getType().getDbmsVersion()), null);

        appProperties.setProperty(AppPropertiesFile.GLOBAL, "cuba.availableLocales", mainPanel.localesField.getAvailableLocales(), null);

        // ObjectUtils.toString writes "true" when the checkbox value is null.
        Boolean localeSelectVisible = (Boolean) mainPanel.localeSelectField.getValue();
        appProperties.setProperty(AppPropertiesFile.GLOBAL, "cuba.localeSelectVisible",
                ObjectUtils.toString(localeSelectVisible, "true"), null);

        // Pushes the module field values into the message packs of the four module types that
        // exist in the project.
        applyModuleSettings();

        appProperties.setProperty(AppPropertiesFile.WEB, "cuba.web.foldersPaneEnabled",
                String.valueOf(CommonUtils.toBoolean(mainPanel.foldersPaneField.getValue())), null);
        // The theme is written only when the base group allows theme selection and the panel
        // created a theme field, since themeField can be null.
        if (ProjectGroups.isThemeSelectable(project.getBaseProjectsGroup())
                && mainPanel.themeField != null) {
            appProperties.setProperty(AppPropertiesFile.WEB, "cuba.web.theme",
                    (String) mainPanel.themeField.getValue(), null);
        }

        String value = appProperties.getProperty(AppPropertiesFile.WEB, "cuba.web.useFontIcons");
        // A blank stored value counts as true. Example: the property is absent and the box is
        // unchecked, so "false" is written; the property is "false" and the box is checked, so
        // null is passed; when both agree, nothing is written.
        boolean boolValue = StringUtils.isBlank(value) || Boolean.parseBoolean(value);
        Boolean useFontIcons = (Boolean) mainPanel.fontIconsField.getValue();
        if (!Objects.equals(useFontIcons, boolValue)) {
            appProperties.setProperty(AppPropertiesFile.WEB, "cuba.web.useFontIcons",
                    useFontIcons ? null : "false", null);
        }

        // The new base list is the selected base projects followed by the dependency-panel
        // entries; both sides are then reduced to names for comparison.
        List<ArtifactGroup> baseProjects = new ArrayList<>((Collection<ArtifactGroup>) mainPanel.baseProjectsField.getValue());
        List<ArtifactDependency> dependencies = mainPanel.dependenciesPanel.getDependencies();
        baseProjects.addAll(dependencies);

        Collection<String> oldProjects = new ArrayList<>();
        for (ArtifactGroup artifactGroup : project.getBaseProjects()) {
            oldProjects.add(artifactGroup.getName());
        }
        Collection<String> newProjects = new ArrayList<>();
        for (ArtifactGroup artifactGroup : baseProjects) {
            newProjects.add(artifactGroup.getName());
        }

        // isEqualCollection compares names with their counts and ignores order, so [x, y] and [y,
        // x] do not trigger a rebuild, but a changed group does.
        if (!project.getBaseProjectsGroup().equals(mainPanel.baseGroupField.getValue())
                || !CollectionUtils.isEqualCollection(oldProjects, newProjects)) {
            project.setBaseProjectsGroup((ProjectGroupType) mainPanel.baseGroupField.getValue());
            project.getBaseProjects().clear();

            // The rebuild adds the group's own base projects, in the group's order, whose names
            // were selected. The next loop appends any selected entry, such as a dependency, that
            // equals no entry already added; refreshBaseProjects runs last.
            for (ArtifactGroup artifactGroup : project.getBaseProjectsGroup().getBaseProjects()) {
                if (newProjects.contains(artifactGroup.getName())) {
                    project.getBaseProjects().add(artifactGroup);
                }
            }

            for (ArtifactGroup artifactGroup : baseProjects) {
                if (!project.getBaseProjects().contains(artifactGroup)) {
                    project.getBaseProjects().add(artifactGroup);
                }
            }
            project.refreshBaseProjects();
        }

        // The only place changed is cleared; it runs after the project and properties are updated.
        changed = false;
    }

    /**
     * Only ever turns local Maven on, never off. It does so when some dependency not covered by a
     * known project group uses local Maven; if the box is already ticked, nothing is scanned.
     */
    private void markMainDependencies() {
        CheckBox mavenLocalBox = advancedPanel.mavenLocalBox;
        if (Boolean.TRUE.equals(mavenLocalBox.getValue())) {
            return;
        }

        List<ArtifactDependency> unmanagedDeps = collectUnmanagedDependencies();
        for (ArtifactDependency dependency : unmanagedDeps) {
            if (dependency.isUsedLocalMaven()) {
                mavenLocalBox.setValue(true);
                break;
            }
        }
    }

    /**
     * A dependency counts as managed when its artifact group string equals the artifact group of
     * any entry from project.getAllProjects(). Example: dependencies with groups a and b, project
     * groups {a}, returns only the b dependency.
     */
    private List<ArtifactDependency> collectUnmanagedDependencies() {
        List<ArtifactDependency> result = new ArrayList<>();
        List<ArtifactDependency> dependencies = mainPanel.dependenciesPanel.getDependencies();

        for (ArtifactDependency artifactDependency : dependencies) {
            boolean managed = false;
            List<ArtifactGroup> allProjects = project.getAllProjects();

            for (ArtifactGroup artifactGroup : allProjects) {
                if (Objects.equals(artifactDependency.getArtifactGroup(), artifactGroup.getArtifactGroup())) {
                    managed = true;
                }
            }

            if (!managed) {
                result.add(artifactDependency);
            }
        }

        return result;
    }


    /**
     * Silently does nothing when the project has no module of that class or the module has no
     * messages pack; otherwise every module field value is passed.
     */
    private void updateModuleMessages(Class<? extends Module> moduleClass) {
        Module module = project.findModule(moduleClass);
        if (module == null) return;
        String pack = messageService.getMessagesPack(module);
        if (pack == null) return;

        messageService.updateMessages(module, pack, mainPanel.moduleFields.values());
    }

    private void applyModuleSettings() {

        updateModuleMessages(BeanSource.class);
        updateModuleMessages(VaadinDependencies.class);
        updateModuleMessages(DesktopDependencies.class);
        updateModuleMessages(PortalDependencies.class);
    }


    /**
     * The rewrite flag only picks which build-script warning text is shown. A database-creation
     * note is appended unless the project's current base group skips database creation. Confirming
     * continues to checkTomcatStopped.
     */
    private void confirmGradleChange(final boolean finishEditing, boolean rewrite) {
        String message = "";

        if (!rewrite)
            message = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChangedWithoutRewrite");
        else
            message = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChanged");
        if (!ProjectGroups.skipsDatabaseCreation(project.getBaseProjectsGroup())) {
            message += messages.getMessage("ProjectPropertiesPage.createDbForNewBaseProjects");
        }

        app.showConfirmDialog(message, new CloseListener() {
            @Override
            public void onClose(boolean yes) {
                if (yes) {
                    checkTomcatStopped(finishEditing);
                }
            }
        });
    }

    /**
     * Validates the form and dependencies, then chooses one path. A module prefix or base project
     * change goes through the usage report and build-script confirmation. Otherwise the first
     * matching case wins: base group change, database change while the server runs, Maven
     * dependency change, port change, or a direct apply.
     */
    @Override
    protected void setSavedState(final boolean finishEditing) {
        if (!validateInputs()) {
            return;
        }
        // Only the base projects field is passed to validateDependencies here; dependency-panel
        // entries are not part of this collection.
        final Collection<ArtifactGroup> baseProjects = (Collection<ArtifactGroup>) mainPanel.baseProjectsField.getValue();

        if (!validator.validateDependencies(baseProjects, false)) {
            return;
        }

        boolean moduleChanged = isModulePrefixChanged();
        if (!moduleChanged && !isBaseProjectsChanged()) {

            // The undeploy note is filled into the message only when isTomcatInstalled finds a bin
            // directory under the stored server path; otherwise an empty string is used.
            if (isBaseGroupChanged()) {
                String message = messages.getMessage("ProjectPropertiesPage.baseProjectsVersionChanged",
                        new Object[]{isTomcatInstalled()
                                ? messages.getMessage("ProjectPropertiesPage.undeployNeeded") : ""});
                app.showConfirmDialog(message, new CloseListener() {
                    @Override
                    public void onClose(boolean yes) {
                        if (yes) {
                            checkTomcatStopped(finishEditing);
                        }
                    }
                });
            } else if (mainPanel.dbEditor.hasChanges() && CommonUtils.toBoolean(serverStatus.isRunning())) {
                app.showConfirmDialog(messages.getMessage("ProjectPropertiesPage.databaseSettingsChanged"), new DatabaseChangedListener(this, finishEditing));
            } else if (advancedPanel.hasDependencyChanges()) {
                app.showConfirmDialog(messages.getMessage("ProjectPropertiesPage.mavenDependenciesChange"), new MavenChangedListener(this, finishEditing));
            } else if (advancedPanel.hasPortChanges()) {
                String message = messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPortChanged");
                // A changed debug port adds an extra note to the port warning; other port changes
                // share the base text.
                if (!Objects.equals(advancedPanel.debugPortField.getValue(), project.getTomcatDebugPort()))
                    message += messages.getMessage("AdvancedProjectPropertiesPanel.debugPortChanged");
                app.showConfirmDialog(message, new TomcatPortChangedListener(this, finishEditing));
            } else {
                applyChangesOrConfirm(finishEditing);
            }
        } else {
            // Example: a changed module prefix makes rewrite true whatever the base group; with an
            // unchanged prefix it depends only on whether the current group updates scripts in
            // place.
            final boolean rewrite = !ProjectGroups.updatesScriptsInPlace(project.getBaseProjectsGroup()) || moduleChanged;

            // A non-blank report means some removed base project is still in use, so a
            // proceed/cancel dialog comes first and the build-script confirmation follows only on
            // proceed.
            String message = buildUsageReport();

            if (StringUtils.isNotBlank(message)) {
                app.showConfirmDialog((message), messages.getMessage(MessageKeys.PROCEED),
                        messages.getMessage(MessageKeys.CANCEL), new CloseListener() {
                            @Override
                            public void onClose(boolean yes) {
                                if (yes)
                                    confirmGradleChange(finishEditing, rewrite);
                            }
                        });
            } else
                confirmGradleChange(finishEditing, rewrite);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Field checks run in order and the first failure stops the rest. The tray text is a generic
     * empty-value message, else the exception's own text, else a generic error.
     * validateAppComponents throws the same exception type, so its combined message is shown as
     * is.
     */
    protected boolean validateInputs() {
        try {
            mainPanel.tomcatPathField.validate();
            mainPanel.dbEditor.validate();
            mainPanel.localesField.validate();
            mainPanel.baseGroupField.validate();
            advancedPanel.modulePrefixField.validate();
            advancedPanel.tomcatPortField.validate();
            advancedPanel.shutdownPortField.validate();
            advancedPanel.ajpPortField.validate();
            advancedPanel.debugPortField.validate();
            advancedPanel.validatePorts();
            validateAppComponents();
        } catch (Validator.InvalidValueException e) {
            String message;
            if (e instanceof Validator.EmptyValueException) {
                message = messages.getMessage("ProjectPropertiesPage.validation.empty");
            } else if (!Strings.isNullOrEmpty(e.getMessage())) {
                message = e.getMessage();
            } else {
                message = messages.getMessage("ProjectPropertiesPage.validation.error");
            }
            app.showTrayMessage(message);
            return false;
        }

        return true;
    }

    /**
     * Derives a module prefix from each dependency's artifact name up to its last '-'. Example:
     * "foo-core" gives "foo"; "core" and "-x" are skipped. The three problems it finds are joined
     * into one message, and a non-blank message is thrown as InvalidValueException.
     */
    private void validateAppComponents() {
        List<ArtifactDependency> dependencies = mainPanel.dependenciesPanel.getDependencies();
        if (dependencies.isEmpty()) return;

        String message = "";
        String prefix = (String) advancedPanel.modulePrefixField.getValue();
        List<ArtifactDependency> sameModulePrefix = new ArrayList<>();
        ListMultimap<String, String> sameArtifacts = ArrayListMultimap.create();
        List<String> appComponentGroups = new ArrayList<>();
        for (ArtifactDependency dep : dependencies) {
            ArtifactInfo artifactInfo = dep.as(ArtifactInfo.class);
            String artifact = artifactInfo.getArtifactName();
            if (StringUtils.isBlank(artifact)) continue;
            int idx = artifact.lastIndexOf('-');
            if (idx <= 0) continue;
            // Collects one entry per distinct Maven app component group, with distinctness decided
            // by isSameGroup rather than string equality.
            if (dep.as(MavenArtifact.class) != null && !isSameGroup(dep.getArtifactGroup(), appComponentGroups))
                appComponentGroups.add((dep.getArtifactGroup()));
            String modulePrefix = artifact.substring(0, idx);

            // Example: artifacts foo-core and foo-web both land under key foo, so the key has two
            // values and a same-prefix message is added for it.
            sameArtifacts.put(modulePrefix, dep.getArtifactGroup());

            // A dependency whose derived prefix equals the project's own module prefix is reported
            // separately.
            if (Objects.equals(prefix, modulePrefix)) {
                sameModulePrefix.add(dep);
            }
        }

        if (!sameModulePrefix.isEmpty()) {
            List<String> depsNames = (List<String>) sameModulePrefix.stream()
                    .map(ArtifactDependency::getArtifactGroup).collect(Collectors.toList());
            message = messages.getMessage("ProjectPropertiesPage.sameModulePrefixWithProject",
                    new Object[]{Joiner.on(", ").skipNulls().join(depsNames)});
        }

        Set<String> artifacts = sameArtifacts.keySet();
        for (String key : artifacts) {
            List<String> deps = sameArtifacts.get(key);
            if (deps.size() > 1) {
                if (StringUtils.isNotBlank(message)) {
                    message += "</br>";
                }

                message += messages.getMessage("ProjectPropertiesPage.sameModulePrefix",
                        new Object[]{Joiner.on(", ").join(deps), key});
            }
        }

        // More than one app component group is an error only when the project is not a web toolkit
        // project.
        if (appComponentGroups.size() > 1 && !project.isWebToolkit()) {
            if (StringUtils.isNotBlank(message)) {
                message += "</br>";
            }
            message += messages.getMessage("ProjectPropertiesPage.severalAppComponentsHaveWebToolkit",
                    new Object[]{Joiner.on(", ").join(appComponentGroups)});
        }

        if (StringUtils.isNotBlank(message)) {
            throw new Validator.InvalidValueException(message);
        }
    }

    /**
     * Resolves each collected name through project.findGroup and returns true at the first group
     * that isSameArtifactGroup matches for depName.
     */
    private boolean isSameGroup(String depName, List<String> groups) {
        for (String group : groups) {
            ArtifactGroup artifactGroup = project.findGroup(group);
            if (project.isSameArtifactGroup(depName, artifactGroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A base group change shown in the field goes through the group-change dialog, whose listener
     * decides the next step; otherwise settings are applied at once.
     */
    private void applyChangesOrConfirm(final boolean finishEditing) {
        ProjectGroupType baseGroup = (ProjectGroupType) mainPanel.baseGroupField.getValue();
        if (!project.getBaseProjectsGroup().equals(baseGroup)) {
            dialogs.confirmGroupChange(baseGroup, new BaseGroupChangeListener(ProjectEditor.this, finishEditing));
        } else {
            applySettings(finishEditing);
        }
    }

    /**
     * Boolean.TRUE.equals treats a null status as not running. When the server is running, it is
     * stopped, the thread waits three seconds and the status is checked again; if it still runs, a
     * tray error is shown and nothing is applied.
     */
    final void checkTomcatStopped(boolean finishEditing) {
        if (!Boolean.TRUE.equals(serverStatus.isRunning())) {
            applyChangesOrConfirm(finishEditing);
        } else {
            databaseController.stopServer();

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // an interrupted wait still goes on to the status check
            }

            if (!Boolean.TRUE.equals(serverStatus.isRunning())) {
                applyChangesOrConfirm(finishEditing);
            } else {
                app.showTrayMessage(messages.getMessage("ProjectPropertiesPage.stopTomcatError"));
            }
        }
    }

    /**
     * The history action is created with this page before applyFormValues changes the project and
     * fired after it; onHistoryAction skips actions whose source is this page.
     */
    final void applySettings(boolean finishEditing) {
        EntityListenerHistoryAction action = new EntityListenerHistoryAction(project, this);
        applyFormValues();
        action.fire(eventBus);

        // Either closes the page or shows the not-saved warning; save() runs after both branches.
        if (finishEditing) {
            navigator.closePage(false);
        } else {
            showNotSavedWarning();
        }

        save();
    }

    private boolean isBaseGroupChanged() {
        return !project.getBaseProjectsGroup().equals(mainPanel.baseGroupField.getValue());
    }

    /**
     * "<unknown>" is treated as no server path; otherwise the path counts as installed only if it
     * has a bin subdirectory.
     */
    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();
        return !"<unknown>".equals(tomcatPath) &&
                Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * Compares by size, then by containment, so order does not matter. Example: the project has
     * [A, B] and the form gives [B, A], which reports no change. Unlike applyFormValues, this uses
     * element equality rather than names.
     */
    private boolean isBaseProjectsChanged() {
        List<ArtifactGroup> baseProjects = new ArrayList<>((Collection<ArtifactGroup>) mainPanel.baseProjectsField.getValue());
        List<ArtifactDependency> dependencies = mainPanel.dependenciesPanel.getDependencies();
        baseProjects.addAll(dependencies);

        if (baseProjects.size() != project.getBaseProjects().size()) {
            return true;
        }

        Iterator<ArtifactGroup> iterator = baseProjects.iterator();
        while (iterator.hasNext()) {
            ArtifactGroup next = iterator.next();
            if (!project.getBaseProjects().contains(next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The project's stored prefix is compared with the advanced field value using equals.
     */
    private boolean isModulePrefixChanged() {
        return !project.getModulePrefix().equals(advancedPanel.modulePrefixField.getValue());
    }

    /**
     * Looks only at plain base projects (not dependency entries) that the field no longer selects.
     * Each one still in use is put back into the field selection and reported in an HTML block.
     * Example: the project has A and B, the field has A, and an entity of B is used, so the field
     * becomes A and B.
     */
    private String buildUsageReport() {
        Collection<ArtifactGroup> baseProjects = (Collection<ArtifactGroup>) mainPanel.baseProjectsField.getValue();

        String message = "";
        Set<ArtifactGroup> toRemove = new HashSet<>();

        for (ArtifactGroup group : project.getBaseProjects()) {
            if (!(group instanceof ArtifactDependency) && !baseProjects.contains(group)) {
                toRemove.add(group);
            }
        }

        List<ArtifactGroup> groups = new ArrayList<>(baseProjects);
        for (ArtifactGroup group : toRemove) {
            String used = buildUsages(group);
            if (StringUtils.isNotBlank(used)) {
                groups.add(group);
                mainPanel.baseProjectsField.setValue(groups);
                message += "<b>Can not remove app component '" + group.getName() + "'</b>" + "<br/>" + used + "\n";
            }
        }

        return message;
    }

    /**
     * Checks each entity of the group for use as a parent, in attributes and in data stores, then
     * enums and screens. Each header is the message pattern formatted with the item.
     */
    private String buildUsages(ArtifactGroup group) {
        StringBuilder sb = new StringBuilder("");
        for (Entity entity : group.getEntities()) {
            List usages = EntityUtils.findParentUsages(project, entity);
            appendUsages(usages, sb, String.format(messages.getMessage("ProjectPropertiesPage.entityUsedAsParent"), entity));

            usages = EntityUtils.findAttributeUsages(project, entity);
            appendUsages(usages, sb, String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedInAttr"), entity));

            usages = ControllerUtils.findDataStoreUsages(project, entity);
            appendUsages(usages, sb, String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedInDs"), entity));


        }

        for (EnumDefinition enumDef : group.getEnums()) {
            appendUsages(EntityUtils.findEnumUsages(project, enumDef), sb, String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedAsEnum"), enumDef));
        }

        for (Screen screen : group.getScreens()) {
            appendUsages(ControllerUtils.findScreenUsages(project, screen), sb, String.format(messages.getMessage("ProjectPropertiesPage.ScreenUsedAsParent"), screen));
        }

        return sb.toString();
    }

    /**
     * An empty list appends nothing, which is why a blank report from buildUsages means the group
     * is unused.
     */
    private void appendUsages(List usages, StringBuilder sb, String header) {
        if (!usages.isEmpty()) {
            sb.append(header);
            sb.append("<ul>");
            for (Object usage : usages) {
                sb.append("<li>");
                sb.append(usage);
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
    }
    /**
     * Any attached field change marks the form as changed; the event itself is not inspected.
     */
    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        changed = true;
    }

    /**
     * Port and dependency edits on the advanced panel count as unsaved even when changed is false.
     */
    private boolean hasUnsavedChanges() {
        return changed || advancedPanel.hasDependencyChanges() || advancedPanel.hasPortChanges();
    }

    /**
     * Returns false and shows a dialog when there are unsaved changes and no modal window is open;
     * with a modal window open it returns true regardless. Valid input offers save, don't save and
     * cancel; invalid input offers discard or cancel. The listener acts on the choice.
     */
    @Override
    public boolean isClosable() {
        //don't switch pages after prompting to save changes in studio project
        if (!app.hasModalWindow() && hasUnsavedChanges()) {
            if (validateInputs()) {
                app.showConfirmDialogWithButtons(
                        messages.getMessage("ProjectPropertiesPage.closeTitle"),
                        messages.getMessage("ProjectPropertiesPage.modified"),
                        new String[]{
                                messages.getMessage(MessageKeys.SAVE),
                                messages.getMessage(MessageKeys.DONT_SAVE),
                                messages.getMessage(MessageKeys.CANCEL)
                        },
                        new UnsavedChangesListener(this)
                );
            } else {
                app.showConfirmDialogWithButtons(
                        messages.getMessage("ProjectPropertiesPage.closeTitle"),
                        messages.getMessage("ProjectPropertiesPage.closeInvalidValues"),
                        new String[]{
                                messages.getMessage("ProjectPropertiesPage.closeDiscard"),
                                messages.getMessage(MessageKeys.CANCEL)
                        },
                        new InvalidChangesListener(this)
                );
            }
            return false;
        }
        return true;
    }

    @Override
    public String getText() {
        return PROJECT_ID;
    }

    /**
     * Actions fired by this page are ignored. Changes to name, server path or base projects from
     * elsewhere reload the page under the UI session lock through accessSynchronously.
     */
    @Subscribe
    public void onHistoryAction(EntityListenerHistoryAction action) {
        if (action.getSource() == this)
            return;

        ChangeSet changes = action.getChanges();
        if (changes.hasChange("name") || changes.hasChange("tomcatPath") || changes.hasChange("baseProjects")) {
            app.accessSynchronously(new ReloadPageRunnable(this));
        }
    }

    /**
     * Fills the path field only while it still shows "<unknown>" and the project now has a known
     * path. The read-only flag is cleared first because Vaadin rejects setValue on a read-only
     * field.
     */
    @Subscribe
    public void onProjectEvent(ProjectOpenedEvent event) {
        final String tomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(mainPanel.tomcatPathField.getValue())
                && !"<unknown>".equals(tomcatPath)) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    mainPanel.tomcatPathField.setReadOnly(false);
                    mainPanel.tomcatPathField.setValue(tomcatPath);
                }
            });
        }
    }

    /**
     * Protected accessors that expose inherited and injected collaborators to subclasses and
     * classes in this package.
     */
    protected Messages getMessages() {
        return messages;
    }

    protected App getApp() {
        return app;
    }

    protected Notifier getNotifier() {
        return notifier;
    }

    /**
     * A relative path; it is not joined with project.getPath() here.
     */
    @Nullable
    @Override
    protected Path getFilePath() {
        return Paths.get("build.gradle");
    }

    /**
     * Fixed label returned as the source name.
     */
    @Nullable
    @Override
    protected String getSourceName() {
        return "Apply project settings";
    }

    /**
     * Only posts a ReloadRequestEvent; the page does not rebuild its own fields here.
     */
    @Override
    public void reload() {
        eventBus.post(new ReloadRequestEvent());
    }

    /**
     * Always false; unsaved edits are tracked through hasUnsavedChanges and isClosable instead.
     */
    @Override
    public boolean isDirty() {
        return false;
    }
}
