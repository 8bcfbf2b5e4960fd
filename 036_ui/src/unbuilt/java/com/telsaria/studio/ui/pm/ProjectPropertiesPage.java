/*
 * Lets the user edit project settings on two tabs and writes them back to the Project model and to
 * the core, global and web property files. finishSave validates the form, then picks at most one
 * confirmation prompt for the riskiest kind of change. checkTomcatAndSave then stops a running
 * local server, applyBaseProjectChange runs a migration when the base-project group changed, and
 * doSave copies every field through saveProjectSettings and publishes an AppLockHolder on the
 * event bus. The page also listens on that bus, closing itself when another source changes the
 * name, server path or base projects. canClose turns a close with pending edits into a
 * save-or-discard dialog.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.StudioEventBus;
import com.telsaria.studio.backend.ServiceContext;
import com.telsaria.studio.backend.components.ComponentValidator;
import com.telsaria.studio.backend.config.ConfigStorage;
import com.telsaria.studio.backend.config.PropertiesFile;
import com.telsaria.studio.backend.entity.EntityHelper;
import com.telsaria.studio.backend.project.ModuleService;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.project.ProjectInfo;
import com.telsaria.studio.backend.project.ProjectService;
import com.telsaria.studio.backend.project.ThemeDeployer;
import com.telsaria.studio.backend.project.ThemeExtensionService;
import com.telsaria.studio.backend.sd.ScreenRegistry;
import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.backend.vcs.XmlFileEditor;
import com.telsaria.studio.common.DefaultMessages;
import com.telsaria.studio.common.FileContents;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.event.AppLockHolder;
import com.telsaria.studio.common.event.ChangeTracker;
import com.telsaria.studio.common.event.OpenProjectPropertiesEvent;
import com.telsaria.studio.common.event.PageChangedEvent;
import com.telsaria.studio.common.event.ProjectPathChangedEvent;
import com.telsaria.studio.common.model.AppModuleType;
import com.telsaria.studio.common.model.BaseProjectsGroupModel;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EnumModel;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PortalModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.VcsType;
import com.telsaria.studio.common.model.WidgetSetStyle;
import com.telsaria.studio.common.model.components.ArtifactNameProperty;
import com.telsaria.studio.common.model.components.BaseProject;
import com.telsaria.studio.common.model.components.BaseProjectGroup;
import com.telsaria.studio.common.model.components.ProjectLibrary;
import com.telsaria.studio.common.model.components.WebThemeProperty;
import com.telsaria.studio.common.model.components.WebToolkitProperty;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionTab;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.ChoiceListener;
import com.telsaria.studio.ui.app.DialogConfirmer;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.LocMessageEditor;
import com.telsaria.studio.ui.migration.MigrationProcessor;
import com.vaadin.data.Validator.EmptyValueException;
import com.vaadin.data.Validator.InvalidValueException;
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

/**
 * Page registered under the id "prj", holding a borderless tab sheet with the main and advanced
 * panels; the save logic reads both panels' fields directly rather than through a model.
 */
public class ProjectPropertiesPage extends AbstractPage implements AccordionTab {

    /**
     * Same literal that getPageId returns; getPageId does not use this constant, so the two must
     * be kept equal by hand.
     */
    public static final String PROJECT_KEY = "prj";

    public static final String FULL_SIZE = "100%";

    protected boolean changed;

    AppNavigator appController;
    protected Project project;
    protected ProjectInfo projectService;
    protected ConfigStorage settings;
    protected LocMessageEditor dialogs;
    /**
     * Reads and rewrites the bean scan package of each module in refreshAnnotation.
     */
    protected final ServiceContext componentRegistry;
    protected final DialogConfirmer uiHelper;
    /**
     * Runs the migration to a newly chosen base-project group and calls back into doSave when it
     * finishes.
     */
    private MigrationProcessor baseProjectsUpdater;
    /**
     * Queried for whether the local server is running; callers compare the result with
     * Boolean.TRUE, so a null answer is treated as not running.
     */
    protected ModuleService tomcatService;
    /**
     * Only stop() is used, from checkTomcatAndSave, before settings are written.
     */
    private ThemeDeployer tomcatController;
    protected final ProjectService projectManager;
    private TabSheet tabSheet;
    /**
     * Package-visible so code in this package can reach its input fields; saveProjectSettings and
     * validation read those fields directly.
     */
    final ProjectPropertiesPanel mainTab;
    private final ProjectListPanel advancedTab;
    protected final XmlFileEditor vcsService;
    protected final ThemeExtensionService webToolkitChecker;
    protected final Notifier context;
    /**
     * Vets the checked app components in finishSave before any prompt or save happens.
     */
    private final ComponentValidator appComponentChecker;

    public ProjectPropertiesPage(AppNavigator appController,
                                 Project project,
                                 App app,
                                 Messages messages,
                                 ProjectInfo projectService,
                                 ConfigStorage settings,
                                 LocMessageEditor dialogs,
                                 ServiceContext componentRegistry,
                                 MigrationProcessor baseProjectsUpdater,
                                 ModuleService tomcatService,
                                 ThemeDeployer tomcatController,
                                 ItemStore itemStore,
                                 DialogConfirmer uiHelper,
                                 ProjectService projectManager,
                                 ProjectPropertiesPanel mainPanel,
                                 ProjectListPanel advancedPanel,
                                 XmlFileEditor vcsService,
                                 ThemeExtensionService webToolkitChecker,
                                 Notifier context,
                                 ComponentValidator appComponentChecker) {
        super(app, appController, messages, itemStore);
        this.appController = appController;
        this.project = project;
        this.projectService = projectService;
        this.settings = settings;
        this.dialogs = dialogs;
        this.componentRegistry = componentRegistry;
        this.uiHelper = uiHelper;
        this.baseProjectsUpdater = baseProjectsUpdater;
        this.tomcatService = tomcatService;
        this.tomcatController = tomcatController;
        this.projectManager = projectManager;
        this.mainTab = mainPanel;
        this.advancedTab = advancedPanel;
        this.vcsService = vcsService;
        this.webToolkitChecker = webToolkitChecker;
        this.context = context;
        this.appComponentChecker = appComponentChecker;

        // OK is added before Apply, so that is their order in the header.
        addHeaderButton(createOkButton());
        addHeaderButton(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(mainPanel, messages.getMessage("ProjectPropertiesPage.mainTab"), null);
        tabSheet.addTab(advancedPanel, messages.getMessage("ProjectPropertiesPage.advancedTab"), null);
        this.contentLayout.addComponent(tabSheet);
        // An expand ratio of 1 gives the tab sheet all the vertical space left in the content
        // layout.
        contentLayout.setExpandRatio(tabSheet, 1);

        // Only the main panel gets onInit here, and only after both tabs are in the sheet.
        mainPanel.onInit();
        // Each tab switch re-posts the page event, so listeners always know which sub-page is
        // showing.
        tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
            @Override
            public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                sendPageEvent();
            }
        });
    }

    public StudioEventBus getController() {
        return eventBus;
    }

    @Override
    public void onActivate() {
        sendPageEvent();
    }

    /**
     * Compares the selected tab by identity with the two panels, giving "main" or "advanced"; with
     * any other selection the page stays null and the event is still posted.
     */
    final void sendPageEvent() {
        String page = null;
        if (tabSheet.getSelectedTab() == mainTab) {
            page = "main";
        }
        if (tabSheet.getSelectedTab() == advancedTab) {
            page = "advanced";
        }
        eventBus.post(new PageChangedEvent(this, "project_page", page, null));
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ProjectPropertiesPage.projectProperties");
    }

    private void saveProjectSettings() {
        // Must run first: it may tick the local-Maven box, and that box's value is copied into the
        // project a few lines below.
        updateLocalMavenFlag();

        // The server path is normalised before it is stored, so later checks such as
        // isTomcatInstalled see the cleaned form.
        project.setTomcatPath(FileContents.normalizePath((String) mainTab.tomcatPathField.getValue()));
        project.setIdeIdea(DefaultMessages.isTrue(mainTab.ideIdeaCheck.getValue()));
        project.setIdeEclipse(DefaultMessages.isTrue(mainTab.ideEclipseCheck.getValue()));
        project.setVcs((VcsType) mainTab.vcsBox.getValue());
        project.setCopyright(mainTab.headerInfo.getCopyright());
        project.setClassComment(mainTab.headerInfo.getClassComment());

        project.setModulePrefix((String) advancedTab.modulePrefixField.getValue());
        project.setTomcatPort((String) advancedTab.tomcatPortField.getValue());
        project.setTomcatShutdownPort((String) advancedTab.shutdownPortField.getValue());
        project.setTomcatAjpPort((String) advancedTab.ajpPortField.getValue());
        project.setTomcatDebugPort((String) advancedTab.debugPortField.getValue());
        project.setMavenLocal(advancedTab.localMavenCheck.getValue());
        project.setIncludeRestForWeb((Boolean) advancedTab.includeRestCheck.getValue());
        project.setDebugWidgetset((Boolean) advancedTab.debugWidgetsetCheck.getValue());
        project.setGroovySupport((Boolean) advancedTab.groovySupportCheck.getValue());
        project.setWidgetSetStyle((WidgetSetStyle) advancedTab.widgetSetStyleBox.getValue());

        // Called before getDataStores is read, so the list copied next reflects whatever this step
        // applies from the panel.
        advancedTab.applyDataStores();

        // Clears and refills the project's own list rather than replacing it, so any holder of
        // that list instance sees the new stores.
        project.getDataStores().clear();
        project.getDataStores().addAll(advancedTab.getDataStores());

        updateBaseProjects();

        // Returns the new main database, whose type feeds the DBMS type and version properties
        // written below.
        DbProperties dbProperties = updateMainDb();

        Object value = mainTab.vcsBox.getValue();
        // Git setup runs only when the chosen VCS reports the display name "Git"; any other type,
        // or no selection, skips it.
        if (value instanceof VcsType && ((VcsType) value).displayName.equals("Git")) {
            vcsService.setupGit(Paths.get(project.getPath()));
        }

        // The type id is stored in lower case, and a blank DBMS version is trimmed to null before
        // it is written.
        settings.setProperty(PropertiesFile.CORE, "cuba.dbmsType", dbProperties.getType().getId().toLowerCase(), null);
        settings.setProperty(PropertiesFile.CORE, "cuba.dbmsVersion", StringUtils.trimToNull(dbProperties.getType().getDbmsVersion()), null);
        settings.setProperty(PropertiesFile.GLOBAL, "cuba.availableLocales", mainTab.localeField.getLocales(), null);
        Boolean localesCheckValue = (Boolean) mainTab.localesCheck.getValue();
        // ObjectUtils.toString yields "true" when the checkbox value is null, so an unset box
        // stores "true".
        settings.setProperty(PropertiesFile.GLOBAL, "cuba.localeSelectVisible", ObjectUtils.toString(localesCheckValue, "true"), null);

        applyAnnotations();

        settings.setProperty(PropertiesFile.WEB, "cuba.web.foldersPaneEnabled", String.valueOf(DefaultMessages.isTrue(mainTab.foldersPaneCheck.getValue())), null);
        // The theme is written only when the current group allows theme choice and the theme box
        // was created.
        if (ProjectGroupUtils.isThemeSelectable(project.getBaseProjectsGroup())
                && mainTab.themeBox != null) {
            settings.setProperty(PropertiesFile.WEB, "cuba.web.theme", (String) mainTab.themeBox.getValue(), null);
        }

        String fontIconPropertyValue = settings.getProperty(PropertiesFile.WEB, "cuba.web.useFontIcons");
        // A missing or blank stored value counts as true. Example: stored value blank gives true;
        // the user unticks the box, false differs from true, and "false" is written. With "false"
        // stored and the box ticked again, the write below stores null instead.
        Boolean fontIconsValue = StringUtils.isBlank(fontIconPropertyValue) || Boolean.parseBoolean(fontIconPropertyValue);
        // Without a font-icons checkbox the stored value is reused, so the comparison below finds
        // no change and nothing is written.
        Boolean useFontIcons = mainTab.fontIconsCheck != null ? (Boolean) mainTab.fontIconsCheck.getValue() : fontIconsValue;
        if (!Objects.equals(useFontIcons, fontIconsValue)) {
            settings.setProperty(PropertiesFile.WEB, "cuba.web.useFontIcons", useFontIcons.booleanValue() ? null : "false", null);
        }
    }

    /**
     * Example: the main database was type A and the user picks B while the additional list holds a
     * B entry. The B entry leaves the additional list, the old A main joins it, and B becomes
     * main. If the type is unchanged, the old main is simply replaced.
     */
    private DbProperties updateMainDb() {
        DbProperties mainDb = mainTab.dbPropertiesPanel.getMainDb();
        // The lookup uses the panel's list but the removal uses the project's list, so it only
        // takes effect if that list holds an element equal to the one found.
        DbProperties sameTypeAdditionalDb = mainTab.dbPropertiesPanel.findByType(mainDb.getType());
        if (sameTypeAdditionalDb != null) {
            project.getAdditionalDb().remove(sameTypeAdditionalDb);
        }

        // Types are compared by reference, and the old main database is kept as an additional one
        // only when its type differs.
        if (mainDb.getType() != project.getMainDbProperties().getType()) {
            project.getAdditionalDb().add(project.getMainDbProperties());
        }
        project.setMainDbProperties(mainDb);
        return mainDb;
    }

    /**
     * Builds the new base-project list from the checked components plus the selected libraries,
     * and rewrites the project's list only when the group or the set of names changed.
     */
    private void updateBaseProjects() {
        // Copied so that removing entries through the iterator does not alter the option field's
        // own value.
        Collection<BaseProject> appComponents = new ArrayList<>((Collection<BaseProject>) mainTab.componentOptions.getValue());
        List<ProjectLibrary> libraries = mainTab.componentSelector.getLibraries();
        if (!libraries.isEmpty()) {
            Iterator<BaseProject> iterator = appComponents.iterator();
            while (iterator.hasNext()) {
                BaseProject baseProject = iterator.next();
                for (ProjectLibrary library : libraries) {
                    // A checked component is dropped when a selected library has the same
                    // artifact, so the library entry takes its place.
                    if (project.isSameArtifact(baseProject.getArtifactGroup(), library)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        List<BaseProject> newBaseProjects = new ArrayList<>(appComponents);
        newBaseProjects.addAll(libraries);

        // Names are captured before the project's list is cleared, because the sort below ranks
        // entries by their old positions.
        List<String> oldIds = new ArrayList<>();
        for (BaseProject project : project.getBaseProjects()) {
            oldIds.add(project.getName());
        }

        List<String> newIds = new ArrayList<>();
        for (BaseProject project : newBaseProjects) {
            newIds.add(project.getName());
        }

        // isEqualCollection ignores order but counts repeats, so reordering alone triggers no
        // rewrite while a changed group always does.
        if (!project.getBaseProjectsGroup().equals(mainTab.baseProjectBox.getValue())
                || !CollectionUtils.isEqualCollection(oldIds, newIds)) {
            BaseProjectGroup newBaseProjectsGroup = (BaseProjectGroup) mainTab.baseProjectBox.getValue();
            project.setBaseProjectsGroup(newBaseProjectsGroup);
            // The build plugin version follows the platform version of the newly selected group.
            project.setCubaGradlePluginVersion(newBaseProjectsGroup.getPlatformVersion());
            project.getBaseProjects().clear();
            project.getBaseProjects().addAll(newBaseProjects);
            project.refreshBaseProjects();

            // restore original order of base projects
            project.getBaseProjects().sort((bp1, bp2) -> {
                int itemAppComponentsOrder = bp1.compareOrder(bp2);
                if (itemAppComponentsOrder != 0) {
                    return itemAppComponentsOrder;
                }

                // Ties from compareOrder are broken by old position, and names absent from the old
                // list get oldIds.size() so they sort last. Example: with old names [a, b] and a
                // new x tied with b, b gets 1 and x gets 2, so b comes first.
                int i = oldIds.contains(bp1.getName()) ? oldIds.indexOf(bp1.getName()) : oldIds.size();
                int j = oldIds.contains(bp2.getName()) ? oldIds.indexOf(bp2.getName()) : oldIds.size();
                return i - j;
            });
        }
    }

    /**
     * Only ever turns the local-Maven flag on: if it is already ticked nothing happens, and
     * otherwise one newly added library that uses local Maven is enough to tick it.
     */
    private void updateLocalMavenFlag() {
        CheckBox locaMavenCheck = advancedTab.localMavenCheck;
        if (Boolean.TRUE.equals(locaMavenCheck.getValue())) {
            return;
        }

        List<ProjectLibrary> libraries = findNewArtifacts();
        for (ProjectLibrary library : libraries) {
            if (library.isUsedLocalMaven()) {
                locaMavenCheck.setValue(true);
                break;
            }
        }
    }

    /**
     * Returns the selected libraries whose artifact group equals, by Objects.equals, none of the
     * project's current app components. The inner loop has no break, so any single match marks a
     * library as already present.
     */
    private List<ProjectLibrary> findNewArtifacts() {
        List<ProjectLibrary> newArtifacts = new ArrayList<>();
        List<ProjectLibrary> artifactGroups = mainTab.componentSelector.getLibraries();
        for (ProjectLibrary library : artifactGroups) {
            boolean contains = false;
            for (BaseProject appComponent : project.getAppComponents()) {
                if (Objects.equals(library.getArtifactGroup(), appComponent.getArtifactGroup())) {
                    contains = true;
                }
            }
            if (!contains) {
                newArtifacts.add(library);
            }
        }
        return newArtifacts;
    }

    /**
     * Does nothing for a module the project lacks or one without a scan package; otherwise it
     * rewrites that package using the entity types currently held by the main tab.
     */
    private void refreshAnnotation(Class<? extends Module> type) {
        Module module = project.getModule(type);
        if (module == null) {
            return;
        }
        String beanSourcePkg = componentRegistry.getScanPackage(module);
        if (beanSourcePkg != null) {
            componentRegistry.updateScanPackage(module, beanSourcePkg, mainTab.entityTypes.values());
        }
    }

    private void applyAnnotations() {
        refreshAnnotation(BeanSource.class);

        refreshAnnotation(BaseProjectsGroupModel.class);

        refreshAnnotation(AppModuleType.class);

        refreshAnnotation(PortalModule.class);
    }

    /**
     * The cleanBuild flag only picks which of two messages is shown. The database-creation note is
     * based on the project's stored group, which still holds the previous group because the
     * settings are not copied until doSave.
     */
    private void saveGradleScripts(boolean closeAfterSave, boolean cleanBuild) {
        String confirmMessage;
        if (cleanBuild) {
            confirmMessage = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChanged");
        } else {
            confirmMessage = messages.getMessage("ProjectPropertiesPage.gradleScriptsHaveToBeChangedWithoutRewrite");
        }
        if (!ProjectGroupUtils.isDbCreationSkipped(project.getBaseProjectsGroup())) {
            confirmMessage += messages.getMessage("ProjectPropertiesPage.createDbForNewBaseProjects");
        }

        // Nothing is saved unless the user confirms; a confirmation goes through the server check
        // first.
        app.confirm(confirmMessage, b -> {
            if (b) {
                checkTomcatAndSave(closeAfterSave);
            }
        });
    }

    /**
     * Each gate returns quietly on failure. Then exactly one branch runs, in priority order:
     * prefix or component-list changes, group version change, database change while the server
     * runs, Maven settings, server ports. Only the final branch saves without asking.
     */
    @Override
    protected void finishSave(boolean closeAfterSave) {
        if (!validateForm()) {
            return;
        }

        Collection<BaseProject> appComponents = (Collection<BaseProject>) mainTab.componentOptions.getValue();
        if (!appComponentChecker.validate(appComponents, false)) {
            return;
        }

        // A changed module prefix always needs the clean-build message, and so does any group
        // without incremental update support.
        boolean requireCleanBuild = isModulePrefixChanged();
        boolean filesRemovalNeeded = !ProjectGroupUtils.isIncrementalUpdateSupported(project.getBaseProjectsGroup()) || requireCleanBuild;
        if (requireCleanBuild || hasBaseProjectsDiff()) {
            // Besides building the text, this puts any still-used component back into the checked
            // options, so a save that follows keeps it.
            String warnings = collectRemovalWarnings();
            if (StringUtils.isNotBlank(warnings)) {
                app.confirmWithCaptions(warnings, messages.getMessage(MessageKeys.CONTINUE), messages.getMessage(MessageKeys.CANCEL),
                        (ConfirmListener) b -> {
                            if (b) {
                                saveGradleScripts(closeAfterSave, filesRemovalNeeded);
                            }
                        });
            } else {
                saveGradleScripts(closeAfterSave, filesRemovalNeeded);
            }
        } else if (isBaseProjectsChanged()) {
            String warningMessage = messages.formatMessage("ProjectPropertiesPage.baseProjectsVersionChanged",
                    new Object[]{isTomcatInstalled() ? messages.getMessage("ProjectPropertiesPage.undeployNeeded") : ""});
            app.confirm(warningMessage, closedByOk -> {
                if (closedByOk) {
                    checkTomcatAndSave(closeAfterSave);
                }
            });
        } else if (mainTab.dbPropertiesPanel.isChanged() && DefaultMessages.isTrue(tomcatService.isRunning())) {
            app.confirm(messages.getMessage("ProjectPropertiesPage.databaseSettingsChanged"), closedByOk -> {
                if (closedByOk) {
                    checkTomcatAndSave(closeAfterSave);
                }
            });
        } else if (advancedTab.isMavenSettingsChanged()) {
            app.confirm(messages.getMessage("ProjectPropertiesPage.mavenDependenciesChange"), closedByOk -> {
                if (closedByOk) {
                    checkTomcatAndSave(closeAfterSave);
                }
            });
        } else if (advancedTab.isTomcatPortChanged()) {
            String warningMsg = messages.getMessage("AdvancedProjectPropertiesPanel.tomcatPortChanged");
            // The debug-port note is added only when the debug field differs from the port stored
            // in the project.
            if (!Objects.equals(advancedTab.debugPortField.getValue(), project.getTomcatDebugPort())) {
                warningMsg += messages.getMessage("AdvancedProjectPropertiesPanel.debugPortChanged");
            }
            app.confirm(warningMsg, closedByOk -> {
                if (closedByOk) {
                    checkTomcatAndSave(closeAfterSave);
                }
            });
        } else {
            applyBaseProjectChange(closeAfterSave);
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Stops at the first failing step: main tab, then advanced tab, then cross-component checks.
     * EmptyValueException extends InvalidValueException and so gets its own generic text; other
     * failures show their message, or a generic error when that message is empty.
     */
    protected boolean validateForm() {
        try {
            mainTab.validateInputs();
            advancedTab.validateInputs();
            validateProject();
            return true;
        } catch (InvalidValueException e) {
            String errorText;
            if (e instanceof EmptyValueException) {
                errorText = messages.getMessage("ProjectPropertiesPage.validation.empty");
            } else if (!Strings.isNullOrEmpty(e.getMessage())) {
                errorText = e.getMessage();
            } else {
                errorText = messages.getMessage("ProjectPropertiesPage.validation.error");
            }
            app.showError(errorText);
            return false;
        }
    }

    /**
     * Gathers every problem among the selected libraries into one text, separated by appendLine,
     * and throws it as a single InvalidValueException. With no libraries selected nothing is
     * checked.
     */
    private void validateProject() {
        List<ProjectLibrary> appComponents = mainTab.componentSelector.getLibraries();
        if (appComponents.isEmpty()) {
            return;
        }

        String modulePrefix = (String) advancedTab.modulePrefixField.getValue();

        List<BaseProject> sameAsModulePrefix = new ArrayList<>();
        ListMultimap<String, String> sortedComponentMap = ArrayListMultimap.create();
        List<String> webToolkitComponents = new ArrayList<>();
        List<String> webThemeComponents = new ArrayList<>();
        for (ProjectLibrary component : appComponents) {
            String artifactName = component.getProperty(ArtifactNameProperty.class).getArtifactName();
            if (StringUtils.isBlank(artifactName)) {
                continue;
            }
            // Names with no '-', or only a leading one, are skipped entirely, including the
            // toolkit and theme counts.
            int index = artifactName.lastIndexOf('-');
            if (index <= 0) {
                continue;
            }
            WebToolkitProperty webToolkitProperty = component.getProperty(WebToolkitProperty.class);
            // containsArtifact keeps one entry per artifact, so one component with several
            // versions is not counted twice.
            if (webToolkitProperty != null && !containsArtifact(component.getArtifactGroup(), webToolkitComponents)) {
                webToolkitComponents.add(component.getArtifactGroup());
            }

            WebThemeProperty webThemeProperty = component.getProperty(WebThemeProperty.class);
            if (webThemeProperty != null && !containsArtifact(component.getArtifactGroup(), webThemeComponents)) {
                webThemeComponents.add(component.getArtifactGroup());
            }


            // The component id is the artifact name up to its last '-'. Example:
            // "sales-core-global" gives "sales-core", which becomes the multimap key for that
            // library's artifact group.
            String componentId = artifactName.substring(0, index);
            sortedComponentMap.put(componentId, component.getArtifactGroup());

            if (Objects.equals(modulePrefix, componentId)) {
                sameAsModulePrefix.add(component);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (!sameAsModulePrefix.isEmpty()) {
            List<String> ids = sameAsModulePrefix.stream().map(BaseProject::getArtifactGroup).collect(Collectors.toList());
            appendLine(sb, messages.formatMessage("ProjectPropertiesPage.sameModulePrefixWithProject",
                    new Object[]{Joiner.on(", ").skipNulls().join(ids)}));
        }

        // A key mapped to two or more artifact groups means several components share one id.
        for (String key : sortedComponentMap.keySet()) {
            List<String> components = sortedComponentMap.get(key);
            if (components.size() > 1) {
                appendLine(sb, messages.formatMessage("ProjectPropertiesPage.sameModulePrefix",
                        new Object[]{Joiner.on(", ").join(components), key}));
            }
        }

        // The values are artifact groups, checked against the project's root package by package
        // segments.
        Collection<String> componentMapValues = sortedComponentMap.values();
        for (String component : componentMapValues) {
            String projectRootPackage = project.getRootPackage();
            if (isSamePackagePrefix(projectRootPackage, component)) {
                appendLine(sb, messages.formatMessage("ProjectPropertiesPage.containsProjectComponentId", new Object[]{component}));
            }
        }

        // Every group matches itself, so the count is at least 1; above 1 means another group
        // shares its segment prefix. The break reports only the first such group.
        for (String component : componentMapValues) {
            long similarComponentsCount = componentMapValues.stream()
                    .filter(s -> isSamePackagePrefix(s, component))
                    .count();
            if (similarComponentsCount > 1) {
                appendLine(sb, messages.formatMessage("ProjectPropertiesPage.sameComponentId", new Object[]{component}));
                break;
            }
        }

        // Several toolkit components are an error only while the project has no web toolkit of its
        // own; themes are likewise allowed once a custom theme exists.
        if (webToolkitComponents.size() > 1 && !project.isWebToolkit()) {
            appendLine(sb, messages.formatMessage("ProjectPropertiesPage.severalAppComponentsHaveWebToolkit",
                    new Object[]{Joiner.on(", ").join(webToolkitComponents)}));
        }

        if (webThemeComponents.size() > 1 && !webToolkitChecker.hasCustomTheme()) {
            appendLine(sb, messages.formatMessage("ProjectPropertiesPage.severalAppComponentsHaveWebThemes",
                    new Object[]{Joiner.on(", ").join(webThemeComponents)}));
        }

        if (sb.length() > 0) {
            throw new InvalidValueException(sb.toString());
        }
    }

    /**
     * True when every segment of the shorter name equals the segment at the same place in the
     * longer one. Example: "com.acme" and "com.acme.app" give true, while "com.acme" and
     * "com.acmex" give false. An input made only of dots splits into zero parts, so the loop never
     * runs and false is returned.
     */
    private boolean isSamePackagePrefix(String rootPackage1, String rootPackage2) {
        String[] parts1 = rootPackage1.split("\\.");
        String[] parts2 = rootPackage2.split("\\.");

        int minPartSize = Math.min(parts1.length, parts2.length);
        for (int i = 0; i < minPartSize; i++) {
            if (!Objects.equals(parts1[i], parts2[i])) {
                return false;
            }
            if (i == minPartSize - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The separator goes only between entries, so a single problem has no leading break.
     */
    private void appendLine(StringBuilder sb, String string) {
        if (sb.length() > 0) {
            sb.append("</br>");
        }
        sb.append(string);
    }

    /**
     * Each recorded group is first resolved to the project's library and then compared by
     * artifact, not by exact string.
     */
    private boolean containsArtifact(String artifactGroup, List<String> artifactGroups) {
        for (String group : artifactGroups) {
            if (project.isSameArtifact(artifactGroup, project.getLibrary(group))) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the selected group differs from the stored one, the migration runs first and doSave
     * only happens in its callback; otherwise the save runs at once.
     */
    private void applyBaseProjectChange(boolean closeAfterSave) {
        BaseProjectGroup selectedVersion = (BaseProjectGroup) mainTab.baseProjectBox.getValue();
        if (!project.getBaseProjectsGroup().equals(selectedVersion)) {
            baseProjectsUpdater.migrate(selectedVersion, new Runnable() {
                @Override
                public void run() {
                    doSave(closeAfterSave);
                }
            });
        } else {
            doSave(closeAfterSave);
        }
    }

    /**
     * A server that is not running, or reports null, goes straight on. A running one is stopped
     * and checked again after a fixed wait. If it is still up, the user can continue anyway
     * (choice 0) or cancel. The message shows the port stored in the project, not the one being
     * edited.
     */
    final void checkTomcatAndSave(boolean closeAfterSave) {
        if (!Boolean.TRUE.equals(tomcatService.isRunning())) {
            applyBaseProjectChange(closeAfterSave);
        } else {
            tomcatController.stop();

            // give the server time to shut down
            try {
                // Blocks the calling thread for 3000 ms. An interrupt ends the wait early and is
                // swallowed, and the second check runs regardless.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }

            if (!Boolean.TRUE.equals(tomcatService.isRunning())) {
                applyBaseProjectChange(closeAfterSave);
            } else {
                String tomcatPort = project.getTomcatPort();
                String message = messages.formatMessage("ProjectPropertiesPage.stopTomcatError", new Object[]{"localhost", tomcatPort});
                String[] options = new String[]{messages.getMessage(MessageKeys.CONTINUE), messages.getMessage(MessageKeys.CANCEL)};
                app.showOptions(messages.getMessage(MessageKeys.WARNING), message, options, new ChoiceListener() {
                    @Override
                    public void choiceMade(int choice) {
                        if (choice == 0) {
                            applyBaseProjectChange(closeAfterSave);
                        }
                    }
                });
            }
        }
    }

    final void doSave(boolean closeAfterSave) {
        // Created with this page before the fields are copied and published afterwards;
        // onSettingsUpdated returns early for a holder whose source is this page, so the page does
        // not close itself.
        AppLockHolder lockHolder = new AppLockHolder(project, this);
        saveProjectSettings();
        lockHolder.publish(eventBus);

        // Saving with close shuts the page through the navigator, plain Apply shows warnings and
        // the log instead, and help is opened in both cases.
        if (closeAfterSave) {
            appController.close(true);
        } else {
            showWarningAndLog();
        }
        openHelp();
    }

    private boolean isBaseProjectsChanged() {
        return !project.getBaseProjectsGroup().equals(mainTab.baseProjectBox.getValue());
    }

    /**
     * The literal "<unknown>" means no path; any other path counts as installed only if it has a
     * bin subfolder.
     */
    private boolean isTomcatInstalled() {
        String tomcatPath = project.getTomcatPath();
        return !"<unknown>".equals(tomcatPath) && Files.exists(Paths.get(tomcatPath, "bin"));
    }

    /**
     * Compares the checked options plus libraries with the stored list by size, then by object
     * containment, without dropping components that duplicate a library as updateBaseProjects
     * does.
     */
    private boolean hasBaseProjectsDiff() {
        List<BaseProject> newVersionBaseProjects = new ArrayList<>((Collection<BaseProject>) mainTab.componentOptions.getValue());
        newVersionBaseProjects.addAll(mainTab.componentSelector.getLibraries());

        if (newVersionBaseProjects.size() != project.getBaseProjects().size()) {
            return true;
        }

        for (BaseProject baseProject : newVersionBaseProjects) {
            if (!project.getBaseProjects().contains(baseProject)) {
                return true;
            }
        }
        return false;
    }

    private boolean isModulePrefixChanged() {
        return !project.getModulePrefix().equals(advancedTab.modulePrefixField.getValue());
    }

    /**
     * Only unchecked components that are not libraries can be blocked. The HashSet removes
     * repeats. Each entry with usages is reported under a bold header, and entries are joined by
     * newlines; an empty string means nothing blocks removal.
     */
    private String collectRemovalWarnings() {
        Collection<BaseProject> version = (Collection<BaseProject>) mainTab.componentOptions.getValue();
        String aggregateWarning = "";

        Set<BaseProject> toRemove = new HashSet<>();
        for (BaseProject baseProject : project.getBaseProjects()) {
            if (!(baseProject instanceof ProjectLibrary) && !version.contains(baseProject)) {
                toRemove.add(baseProject);
            }
        }

        for (BaseProject baseProject : toRemove) {
            String warning = describeUsages(baseProject);
            if (StringUtils.isNotBlank(warning)) {
                // keep components restored in earlier iterations
                List<BaseProject> value = new ArrayList<>((Collection<BaseProject>) mainTab.componentOptions.getValue());
                value.add(baseProject);
                mainTab.componentOptions.setValue(value);
                aggregateWarning += "<b>Can not remove app component '" + baseProject.getName() + "'</b><br/>" + warning + "\n";
            }
        }

        return aggregateWarning;
    }

    /**
     * Looks for subclasses of the component's entities, attributes using them and data sources
     * over them, then attributes using its enums and screens extending its screens. Each non-empty
     * result adds a heading and a list.
     */
    private String describeUsages(BaseProject baseProject) {
        StringBuilder warnings = new StringBuilder("");

        Set<Entity> entities = baseProject.getEntities(project);
        for (Entity entity : entities) {
            List appComponentsWithEntityAsParent = EntityHelper.findSubclasses(project, entity);
            appendList(appComponentsWithEntityAsParent, warnings,
                    String.format(messages.getMessage("ProjectPropertiesPage.entityUsedAsParent"), entity));

            List appComponentsWithEntityRefs = EntityHelper.findAttributeUsages(project, entity);
            appendList(appComponentsWithEntityRefs, warnings,
                    String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedInAttr"), entity));

            List dsScreens = ScreenRegistry.findDatasourceUsages(project, entity);
            appendList(dsScreens, warnings,
                    String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedInDs"), entity));
        }

        Set<EnumModel> enums = baseProject.getEnums();
        for (EnumModel enumModel : enums) {
            List appComponentsWithEnumRefs = EntityHelper.findEnumUsages(project, enumModel);
            appendList(appComponentsWithEnumRefs, warnings,
                    String.format(messages.getMessage("ProjectPropertiesPage.EntityUsedAsEnum"), enumModel));
        }

        Set<Screen> screens = baseProject.getScreens();
        for (Screen screen : screens) {
            List screensWithInheritance = ScreenRegistry.findExtendingScreens(project, screen);
            appendList(screensWithInheritance, warnings,
                    String.format(messages.getMessage("ProjectPropertiesPage.ScreenUsedAsParent"), screen));
        }

        return warnings.toString();
    }

    /**
     * Items are written through StringBuilder.append(Object), so each one shows its toString; an
     * empty list adds nothing, not even the heading.
     */
    private void appendList(List components, StringBuilder sb, String message) {
        if (!components.isEmpty()) {
            sb.append(message);
            sb.append("<ul>");
            for (Object componentObj : components) {
                sb.append("<li>");
                sb.append(componentObj);
                sb.append("</li>");
            }
            sb.append("</ul>");
        }
    }

    private boolean hasUnsavedChanges() {
        return advancedTab.isModified() || mainTab.isModified();
    }

    /**
     * Returns true only while the application is closing or when neither tab reports changes.
     * Otherwise it opens a dialog and returns false, and any close happens later through the
     * user's choice. A failed validateForm has already shown its error before the discard dialog
     * appears.
     */
    @Override
    public boolean canClose() {
        if (app.isClosing()) {
            return true;
        }

        if (!hasUnsavedChanges()) {
            return true;
        }

        if (validateForm()) {
            app.showOptions(messages.getMessage("ProjectPropertiesPage.closeTitle"), messages.getMessage("ProjectPropertiesPage.modified"),
                    new String[]{messages.getMessage(MessageKeys.SAVE_AND_CLOSE),
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.CANCEL)},
                    new ChoiceListener() {
                        @Override
                        public void choiceMade(int choice) {
                            // Choice 0 saves and closes, choice 1 saves and stays, and any other
                            // choice, including Cancel, does nothing.
                            switch (choice) {
                                case 0:
                                    finishSave(true);
                                    break;
                                case 1:
                                    finishSave(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        } else {
            app.showOptions(messages.getMessage("ProjectPropertiesPage.closeTitle"), messages.getMessage("ProjectPropertiesPage.closeInvalidValues"),
                    new String[]{messages.getMessage("ProjectPropertiesPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)}, new ChoiceListener() {
                        @Override
                        public void choiceMade(int choice) {
                            if (choice == 0) {
                                appController.close(false);
                            }
                        }
                    });
        }

        return false;
    }

    @Override
    public String getPageId() {
        return "prj";
    }

    /**
     * Ignores its own publications. When another source changed the name, server path or base
     * projects, the page closes without saving, since those values would now be stale in the form.
     */
    @Subscribe
    public void onSettingsUpdated(AppLockHolder holder) {
        if (holder.getSource() == this) {
            return;
        }

        ChangeTracker changes = holder.getChanges();
        if (changes.contains("name") || changes.contains("tomcatPath") || changes.contains("baseProjects")) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    appController.close(false);
                }
            });
        }
    }

    /**
     * Only refills the path field: when the field still shows "<unknown>" but the project now
     * holds a real path, that path is copied in through app.accessSynchronously.
     */
    @Subscribe
    public void shouldAskBeforeClosing(final ProjectPathChangedEvent event) {
        String currentTomcatPath = project.getTomcatPath();
        if ("<unknown>".equals(mainTab.tomcatPathField.getValue())
                && !"<unknown>".equals(currentTomcatPath)) {
            app.accessSynchronously(new Runnable() {
                @Override
                public void run() {
                    mainTab.tomcatPathField.setValue(currentTomcatPath);
                }
            });
        }
    }

    protected Messages getMessages() {
        return messages;
    }

    protected App getApp() {
        return app;
    }

    protected Notifier getContext() {
        return context;
    }

    /**
     * A relative path with no project directory attached.
     */
    @Nullable
    @Override
    protected Path getFilePath() {
        return Paths.get("build.gradle");
    }

    @Nullable
    @Override
    protected String getHelpTopic() {
        return "Apply project settings";
    }

    /**
     * Does not save directly; it only posts an OpenProjectPropertiesEvent on the bus.
     */
    @Override
    public void requestSave() {
        eventBus.post(new OpenProjectPropertiesEvent());
    }

    @Override
    public boolean isModal() {
        return false;
    }
}
