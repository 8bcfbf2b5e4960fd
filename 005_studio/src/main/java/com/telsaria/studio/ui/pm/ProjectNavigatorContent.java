/*
 * Builds the side panel for one open project: a top bar with edit, IDE and statistics buttons, a
 * scrollable grid of project properties, an optional list of platform update notices and a bottom
 * grid of actions for modules, themes, descriptors and settings pages. The constructor wires all
 * parts and registers this object as a page-change listener on the page container and as a
 * subscriber on the event bus. The subscriber methods re-read the project and patch labels, button
 * captions and visibility through app.accessSynchronously. Module toggles find a boolean Project
 * property by reflection, ask for confirmation and hand the setter to a ModuleActionCloseListener.
 * Ignored release numbers are kept in project settings as ';'-separated text that hides matching
 * update rows.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.git.GitBranchWatcher;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates;
import com.telsaria.studio.backend.pm.ProjectControl;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.pm.RegisteredProjectsLoader;
import com.telsaria.studio.backend.pm.RunningProjectWatcher;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.polymer.FrontModuleCreator;
import com.telsaria.studio.backend.settings.SettingsType;
import com.telsaria.studio.backend.settings.SettingsValue;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.AvailableThemesChangedEvent;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ThemeExtensionCreatedEvent;
import com.telsaria.studio.common.events.TomcatPathChangeEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.appcomponent.AppComponentDescriptorPage;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.customdb.CustomDbPage;
import com.telsaria.studio.ui.project.AppComponentDescriptionListener;
import com.telsaria.studio.ui.project.EditClickListener;
import com.telsaria.studio.ui.project.GenerateDynamicPluginListener;
import com.telsaria.studio.ui.project.GenerateUiComponentListener;
import com.telsaria.studio.ui.project.StatisticsClickListener;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesSourcePanel;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.pm.uicomponent.ComponentGenerationPage;
import com.telsaria.studio.ui.project.RefreshClickListener;
import com.telsaria.studio.ui.projectprops.ButtonToggleHandler;
import com.telsaria.studio.ui.projectprops.DeployActionHandler;
import com.telsaria.studio.ui.projectprops.ModuleActionCloseListener;
import com.telsaria.studio.ui.projectprops.ProjectCloseCallback;
import com.vaadin.data.Validator;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Navigator panel for one project. The label and button fields are filled while the constructor
 * builds the layouts, and the event handlers later update them in place. Most collaborators are
 * public so the separate listener classes that receive this object can reach them.
 */
public class ProjectNavigatorContent extends VerticalLayout implements PageContainer.Listener {

    /**
     * The project shown; handlers read its current values rather than copying data out of the
     * events.
     */
    public final Project project;
    public final App app;
    public final PageContainer pageContainer;
    public final EventEngine eventEngine;
    public final Messages msg;
    public final IdeIntegration ide;
    protected final ProjectWriter projectWriter;
    protected final FrontModuleCreator frontModuleCreator;

    /**
     * Enabled or disabled by pageChanged so the properties page cannot be opened twice.
     */
    protected Button editBtn;
    /**
     * pageChanged checks this for null because the page listener is registered before the bottom
     * layout is built.
     */
    protected Button cloudDeploymentSettingsButton;

    /**
     * Caption labels are the ones returned by addProjectProperty; handlePropertiesVisibility hides
     * the tomcat and database caption/value pairs together.
     */
    public Label namespaceLab, rootPackageLab, tomcatPathCaption;
    public Label tomcatPathLab, dbNameCaption, dbNameLab;
    public Label dbUserCaption, dbUserLab, gitLab, gitBranchLab;

    protected Button createWebToolkitButton;
    protected PopupButton themeManagementBtn;
    protected Button createThemeExtensionButton;
    /**
     * Edit-variables buttons keyed by theme name, in insertion order, so
     * initEditThemeVariablesButtons can remove the previous set from the theme popup before adding
     * a new one.
     */
    protected Map<String, Button> editThemeVariablesButtons = new LinkedHashMap<>();

    /**
     * Created lazily by createUpdateLayout and reused afterwards; its children are
     * NewReleaseComponent rows, and it is hidden whenever none of them is visible.
     */
    protected VerticalLayout updateLayout;
    public final RunningProjectWatcher runningProjectWatcher;
    protected final ThemeManager themeManager;
    public final ProjectControl projectControl;
    protected final BaseProjectsRepo baseProjectsRepo;
    protected final BaseProjectsUpdates baseProjectsUpdates;
    protected final RegisteredProjectsLoader projectsLoader;
    public final ProjectState projectState;
    protected Config config;
    protected GitBranchWatcher gitBranchWatcher;

    private static final Log log = LogFactory.getLog(ProjectNavigatorContent.class);
    protected Button generateUiComponentButton;
    protected Button generateCustomDbBtn;

    public ProjectNavigatorContent(Project project, App app, PageContainer pageContainer,
                                   EventEngine eventEngine, Messages msg, IdeIntegration ide,
                                   ProjectWriter projectWriter, RunningProjectWatcher runningProjectWatcher,
                                   ThemeManager themeManager, ProjectControl projectControl,
                                   BaseProjectsRepo baseProjectsRepo, BaseProjectsUpdates baseProjectsUpdates,
                                   RegisteredProjectsLoader projectsLoader,
                                   ProjectState projectState,
                                   Config config, GitBranchWatcher gitBranchWatcher,
                                   FrontModuleCreator frontModuleCreator) {
        this.project = project;
        this.app = app;
        this.pageContainer = pageContainer;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.ide = ide;
        this.projectWriter = projectWriter;
        this.runningProjectWatcher = runningProjectWatcher;
        this.themeManager = themeManager;
        this.projectControl = projectControl;
        this.baseProjectsRepo = baseProjectsRepo;
        this.baseProjectsUpdates = baseProjectsUpdates;
        this.projectsLoader = projectsLoader;
        this.projectState = projectState;
        this.config = config;
        this.gitBranchWatcher = gitBranchWatcher;
        this.frontModuleCreator = frontModuleCreator;

        setSizeFull();
        // Bottom margin only; the top, left and right edges stay flush with the surrounding
        // container.
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // Both registrations happen before any component exists, so handlers that fire during
        // construction would find null fields; stop undoes only the event bus registration.
        pageContainer.addListener(this);
        eventEngine.register(this);

        addComponent(createButtonsLayout());

        StudioPanel propertiesPanel = new StudioPanel();
        propertiesPanel.setSizeFull();
        ((VerticalLayout) propertiesPanel.getContent()).setSpacing(true);
        // The properties panel wraps the grid so it can scroll when the project has more rows than
        // fit.
        propertiesPanel.addComponent(createPropertiesLayout());
        addComponent(propertiesPanel);
        // Ratio 1 gives all leftover height to the properties panel; the button bar, update
        // notices and bottom layout keep their natural height.
        setExpandRatio(propertiesPanel, 1f);

        // Update notices are only built for projects whose base group is named "platform";
        // onProjectChange can add them later if the group changes.
        if ("platform".equals(project.getBaseProjectsGroup().getName())) {
            addComponent(createUpdateLayout());
        }
        // The bottom layout must stay the last child, because onProjectChange inserts the update
        // layout at getComponentCount() - 1, directly above it.
        Layout bottomLayout = createBottomLayout();
        addComponent(bottomLayout);
    }

    /**
     * Called when the bean is destroyed; unregistering keeps the event bus from delivering events
     * to a panel that is gone.
     */
    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    private GridLayout createPropertiesLayout() {
        // Two columns, caption then value; the grid grows past its initial two rows as
        // addProjectProperty calls newLine for each property.
        GridLayout propertiesLayout = new GridLayout(2, 2);
        propertiesLayout.addStyleName("vertical-spacing-off");
        propertiesLayout.setSpacing(true);
        propertiesLayout.setMargin(true);

        Label pathLab = new Label(project.getPath());
        addProjectProperty(propertiesLayout, msg.get("ProjectNavigatorContent.path"), pathLab);

        namespaceLab = new Label(project.getNamespace());
        addProjectProperty(propertiesLayout, msg.get("ProjectNavigatorContent.namespace"), namespaceLab);

        rootPackageLab = new Label(project.getRootPackage());
        addProjectProperty(propertiesLayout, msg.get("ProjectNavigatorContent.rootPackage"), rootPackageLab);

        // Shown relative to the project folder when the tomcat folder lies inside it.
        tomcatPathLab = new Label(getRelativeTomcatPath());
        tomcatPathCaption = addProjectProperty(propertiesLayout, msg.get("ProjectNavigatorContent.tomcatPath"), tomcatPathLab);

        // The main database URL and user are shown, but handlePropertiesVisibility hides them for
        // projects without a core module.
        DbProperties dbProperties = project.getMainDbProperties();
        dbNameLab = new Label(dbProperties.getUrl());
        dbNameCaption = addProjectProperty(propertiesLayout, msg.get("ProjectNavigatorContent.dbNameLab"), dbNameLab);

        dbUserLab = new Label(dbProperties.getUser());
        dbUserCaption = addProjectProperty(propertiesLayout, msg.get("ProjectNavigatorContent.dbUserLab"), dbUserLab);

        // The git caption and branch label fill the two cells of one row directly, without
        // addProjectProperty, and are shown only when the watcher reports a repository.
        gitLab = new Label(msg.get("ProjectNavigatorContent.git"));
        gitLab.setVisible(gitBranchWatcher.hasRepository());
        propertiesLayout.addComponent(gitLab);

        gitBranchLab = new Label(gitBranchWatcher.getGitBranch());
        gitBranchLab.setVisible(gitBranchWatcher.hasRepository());
        propertiesLayout.addComponent(gitBranchLab);

        // Applied once here and again by onProjectChange whenever the core flag changes.
        handlePropertiesVisibility();

        return propertiesLayout;
    }

    /**
     * The database and tomcat rows belong to the core module, so both caption and value are hidden
     * together when the project has no core.
     */
    private void handlePropertiesVisibility() {
        boolean isCore = project.isCore();
        dbNameCaption.setVisible(isCore);
        dbNameLab.setVisible(isCore);
        dbUserCaption.setVisible(isCore);
        dbUserLab.setVisible(isCore);
        tomcatPathCaption.setVisible(isCore);
        tomcatPathLab.setVisible(isCore);
    }

    /**
     * Builds or rebuilds the update notices: a second call clears the existing layout instead of
     * creating another, so the instance already attached to the panel stays in place. It checks in
     * turn for a newer bug-fix, minor and major release; any failure is logged and the rows added
     * before it stay. It always finishes by recomputing the layout's visibility.
     */
    public Layout createUpdateLayout() {
        if (updateLayout == null) {
            updateLayout = new VerticalLayout();
            updateLayout.setMargin(true);
            updateLayout.setSpacing(true);
        } else {
            updateLayout.removeAllComponents();
        }
        try {
            // Check available updates
            String currentVersion = project.getBaseProjectsGroup().getVersion();
            // The group list is fetched once and shared by all three release lookups below.
            List<BaseProjectsGroup> baseProjectGroups = baseProjectsRepo.getGroups(project, project.getCubaRepositoryNN());
            // Shown only when the latest bug fix is strictly newer than the current version and
            // neither it nor its major.minor or major line has been ignored.
            String latestBugFix = baseProjectsUpdates.getLatestBugFixRelease(baseProjectGroups, currentVersion);
            if (latestBugFix != null && BaseProjectVersions.compare(latestBugFix, currentVersion) > 0 && !isBugFixIgnored(latestBugFix)) {
                // The first two dot-separated parts form the major.minor used in the release notes
                // link, e.g. "7.2.5" splits to ["7","2","5"] and gives "7.2"; versions newer than
                // "6.5-SNAPSHOT" use one link format, older ones another that also appends "#"
                // plus the full version.
                String[] split = latestBugFix.split("\\.");
                String releaseNotesLink = BaseProjectVersions.compare(latestBugFix, "6.5-SNAPSHOT") > 0 ?
                        String.format("http://files.cuba-platform.com/cuba/release-notes/%s/#platform", split[0] + "." + split[1]) :
                        String.format("http://files.cuba-platform.com/cuba/platform/platform-%s-release.html%s", split[0] + "." + split[1], "#" + latestBugFix);

                // Arguments are the message key, the release number, the notes link, the settings
                // key where an ignore is stored and the confirmation message key.
                NewReleaseComponent bugFixReleaseLayout = new NewReleaseComponent("ProjectNavigatorContent.newBugFix",
                        latestBugFix, releaseNotesLink, "ignoredBugFixReleases",
                        "ProjectNavigatorContent.confirmIgnoreBugfixRelease");
                updateLayout.addComponent(bugFixReleaseLayout);
            }

            String latestMinor = baseProjectsUpdates.getLatestMinorRelease(baseProjectGroups, currentVersion);
            // The minor check compares the latest minor with the current version reduced by
            // getMajorMinor, so a newer patch of the same minor line does not count as a new
            // minor.
            if (latestMinor != null) {
                String currentMinor = BaseProjectVersions.getMajorMinor(currentVersion);
                if (BaseProjectVersions.compare(latestMinor, currentMinor) > 0 && !isMinorIgnored(latestMinor)) {
                    // Here the release number goes into the link as it is, with no anchor for the
                    // older format.
                    String releaseNotesLink = BaseProjectVersions.compare(latestMinor, "6.5-SNAPSHOT") > 0 ?
                            String.format("http://files.cuba-platform.com/cuba/release-notes/%s/#platform", latestMinor) :
                            String.format("http://files.cuba-platform.com/cuba/platform/platform-%s-release.html%s", latestMinor, "");

                    NewReleaseComponent minorReleaseLayout = new NewReleaseComponent("ProjectNavigatorContent.newMinor",
                            latestMinor, releaseNotesLink, "ignoredMinorReleases", "ProjectNavigatorContent.confirmIgnoreMinorRelease");
                    updateLayout.addComponent(minorReleaseLayout);
                }
            }

            // The latest major is looked up without the current version and compared only with the
            // current version's major part.
            String latestMajor = baseProjectsUpdates.getLatestMajorRelease(baseProjectGroups);
            if (latestMajor != null) {
                String currentMajor = BaseProjectVersions.getMajor(currentVersion);
                if (BaseProjectVersions.compare(latestMajor, currentMajor) > 0 && !isMajorIgnored(latestMajor)) {
                    // A major number gets ".0" appended before the threshold comparison and in the
                    // link, e.g. "8" becomes "8.0".
                    String releaseNotesLink = BaseProjectVersions.compare(latestMajor + ".0", "6.5-SNAPSHOT") > 0 ?
                            String.format("http://files.cuba-platform.com/cuba/release-notes/%s/#platform", latestMajor + ".0") :
                            String.format("http://files.cuba-platform.com/cuba/platform/platform-%s-release.html%s", latestMajor + ".0", "");

                    NewReleaseComponent majorReleaseLayout = new NewReleaseComponent("ProjectNavigatorContent.newMajor",
                            latestMajor, releaseNotesLink, "ignoredMajorReleases", "ProjectNavigatorContent.confirmIgnoreMajorRelease");
                    updateLayout.addComponent(majorReleaseLayout);
                    majorReleaseLayout.setVisible(BaseProjectVersions.compare(latestMajor, currentMajor) > 0 && !isMajorIgnored(latestMajor));
                }
            }
        } catch (Throwable e) {
            log.warn("Error when creating update layout", e);
        }
        refreshVisibleUpdateLayout();
        return updateLayout;
    }

    /**
     * Returns the "<unknown>" marker unchanged without parsing it as a path. Otherwise, if the
     * tomcat folder lies under the project folder, the relative form is returned, e.g. project
     * "/work/app" and tomcat "/work/app/deploy/tomcat" give "deploy/tomcat". Path.startsWith
     * compares whole name elements, so "/work/app2/tomcat" is not treated as under "/work/app" and
     * is returned as stored.
     */
    public String getRelativeTomcatPath() {
        if ("<unknown>".equals(project.getTomcatPath())) {
            return project.getTomcatPath();
        }
        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(project.getTomcatPath());
        if (tomcatPath.startsWith(projectPath)) {
            return projectPath.relativize(tomcatPath).toString();
        } else {
            return project.getTomcatPath();
        }
    }

    /**
     * Full-width bar; the statistics button takes the spare width and aligns right, pushing it to
     * the far side.
     */
    private HorizontalLayout createButtonsLayout() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setWidth(100, Unit.PERCENTAGE);
        buttonsLayout.addStyleName("navigator-buttons-panel");

        editBtn = new StudioButton(msg.get(Messages.Common.EDIT), StudioMoon.EDIT);
        editBtn.addStyleName("borderless");
        editBtn.addClickListener(new EditClickListener(this));
        buttonsLayout.addComponent(editBtn);

        Button ideBtn = new StudioButton(msg.get(Messages.Common.IDE), FontAwesome.GEARS);
        // In read-only mode the IDE button stays visible but cannot be used.
        ideBtn.setEnabled(!app.isReadOnlyMode());
        ideBtn.addStyleName("borderless");
        ideBtn.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The file opened depends on the page currently shown: theme defaults for a theme
                // variables page, the file behind the selected tab for the app properties page,
                // and build.gradle for anything else, including no page.
                Page page = pageContainer.getPage();
                if (page instanceof ThemeVariablesPage) {
                    ThemeManager.ThemeInfo themeInfo = ((ThemeVariablesPage) page).getThemeInfo();
                    ide.open(themeManager.getThemeDefaultsPath(themeInfo), 0);
                } else if (page instanceof AppPropertiesEditPage) {
                    Component selectedTab = ((AppPropertiesEditPage) page).getTabSheet().getSelectedTab();

                    // If the selected tab is not a properties panel, nothing is opened.
                    if (selectedTab instanceof AppPropertiesSourcePanel.PropertiesPanel)
                        ide.open(((AppPropertiesSourcePanel.PropertiesPanel) selectedTab).getFullPath(), 0);
                } else {
                    // A relative path, resolved by the IDE integration rather than against the
                    // project folder here.
                    ide.open(Paths.get("build.gradle"), 0);
                }
            }
        });

        buttonsLayout.addComponent(ideBtn);

        Button statisticsBtn = new StudioButton(msg.get("ProjectNavigatorContent.statistics"));
        statisticsBtn.setIcon(FontAwesome.BAR_CHART);
        statisticsBtn.setStyleName("borderless");
        statisticsBtn.addStyleName("button-stat");

        statisticsBtn.addClickListener(new StatisticsClickListener(this));
        buttonsLayout.addComponent(statisticsBtn);
        // The expand ratio makes the statistics button absorb the remaining width, so the edit and
        // IDE buttons stay packed on the left.
        buttonsLayout.setExpandRatio(statisticsBtn, 1f);
        buttonsLayout.setComponentAlignment(statisticsBtn, Alignment.MIDDLE_RIGHT);

        return buttonsLayout;
    }

    /**
     * Builds an HTML bullet list with the counts of entities, enums, entity listeners, screens and
     * services, and shows it in a dialog with a single OK option and no close listener.
     */
    public void showStatistics() {
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        sb.append("<li>" + "Entities - ").append(project.getEntities().size()).append("</li>");
        sb.append("<li>" + "Enumerations - ").append(project.getEnums().size()).append("</li>");
        sb.append("<li>" + "Entity listeners - ").append(project.getEntityListeners().size()).append("</li>");
        sb.append("<li>" + "Screens - ").append(project.getScreens().size()).append("</li>");
        sb.append("<li>" + "Services - ").append(project.getServices().size()).append("</li>");
        sb.append("</ul>");

        OptionsDialog dialog = app.showOptionsDialog(msg.get("ProjectNavigatorContent.statistics"), sb.toString(),
                new String[]{msg.get(Messages.Common.OK)}, null);
        // Narrow fixed width, since the list has only five short lines.
        dialog.setWidth(350, Unit.PIXELS);
    }

    private Layout createBottomLayout() {
        // Two columns and four rows with explicit cell coordinates, so the order of the
        // addComponent calls does not decide the position: row 0 modules and themes, row 1
        // descriptor and UI component generation, row 2 app properties and dynamic plugin, row 3
        // cloud deployment and custom database.
        GridLayout layout = new GridLayout(2, 4);
        layout.setStyleName("project-bottom-layout");
        layout.setMargin(new MarginInfo(false, true, true, true));
        layout.setWidth("100%");
        layout.setHeightUndefined();

        PopupButton newModuleBtn = createNewModuleButtonsLayout();
        layout.addComponent(newModuleBtn, 0, 0);

        createThemeManagementButton();
        // createThemeManagementButton assigns themeManagementBtn as a side effect, so it must run
        // before this line.
        layout.addComponent(themeManagementBtn, 1, 0);

        Button appComponentDescriptionBtn = new StudioButton(msg.get("ProjectNavigatorContent.appComponentDescription"));
        appComponentDescriptionBtn.setHeight("26px");
        appComponentDescriptionBtn.addStyleName("link");
        appComponentDescriptionBtn.addClickListener(new AppComponentDescriptionListener(this, app, "6.3.0"));
        layout.addComponent(appComponentDescriptionBtn, 0, 1);

        generateUiComponentButton = new StudioButton(msg.get("ProjectNavigatorContent.generateUiComponent"));
        generateUiComponentButton.setHeight("26px");
        generateUiComponentButton.setEnabled(!app.isReadOnlyMode());
        generateUiComponentButton.setStyleName("link");
        // Hidden without a web client; onProjectChange updates this when the webClient flag
        // changes.
        generateUiComponentButton.setVisible(project.isWebClient());
        generateUiComponentButton.addClickListener(new GenerateUiComponentListener(this));
        layout.addComponent(generateUiComponentButton, 1, 1);

        cloudDeploymentSettingsButton = new StudioButton(msg.get("ProjectNavigatorContent.cloudDeploymentSettings"));
        cloudDeploymentSettingsButton.setHeight("26px");
        cloudDeploymentSettingsButton.setStyleName("link");
        // Shown only for core projects; onProjectChange keeps this and the custom database button
        // in step with the core flag.
        cloudDeploymentSettingsButton.setVisible(project.isCore());
        cloudDeploymentSettingsButton.addClickListener(new DeployActionHandler(this, app, "6.1.0"));
        layout.addComponent(cloudDeploymentSettingsButton, 0, 3);

        Button generateDynamicPluginPluginButton =
                new StudioButton(msg.get("ProjectNavigatorContent.generateDynamicPlugin"));
        generateDynamicPluginPluginButton.setHeight("26px");
        generateDynamicPluginPluginButton.setEnabled(!app.isReadOnlyMode());
        generateDynamicPluginPluginButton.setStyleName("link");
        generateDynamicPluginPluginButton.addClickListener(new GenerateDynamicPluginListener(this));
        layout.addComponent(generateDynamicPluginPluginButton, 1, 2);

        Button appPropertiesDesignBtn = new StudioButton(msg.get("ProjectNavigatorContent.appPropertiesEditBtn"));
        appPropertiesDesignBtn.setHeight("26px");
        appPropertiesDesignBtn.addStyleName("link");
        // The intersection cast makes the lambda serializable like the other listeners held by
        // components; a fresh page bean is fetched from the app on each click.
        appPropertiesDesignBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                    AppPropertiesEditPage propertiesPage = app.getBean(AppPropertiesEditPage.class);
                    pageContainer.openPage(propertiesPage);
                });
        layout.addComponent(appPropertiesDesignBtn, 0, 2);

        generateCustomDbBtn = new StudioButton(msg.get("ProjectNavigatorContent.customDb"));
        generateCustomDbBtn.setWidthUndefined();
        generateCustomDbBtn.setStyleName("link");
        // Core-only like the cloud deployment button.
        generateCustomDbBtn.setVisible(project.isCore());
        generateCustomDbBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                    CustomDbPage customDbPage = app.getBean(CustomDbPage.class);
                    pageContainer.openPage(customDbPage);
                });
        layout.addComponent(generateCustomDbBtn, 1, 3);

        return layout;
    }

    /**
     * A project still using the module prefix "app" gets a confirmation first; the descriptor page
     * opens only if the user continues, while any other prefix opens it directly.
     */
    public void checkModulePrefixAndOpenAppDescriptorPage() {
        if ("app".equals(project.getModulePrefix())) {
            app.showConfirmDialog(msg.get("ProjectNavigatorContent.projectHaveDefaultPrefix"),
                    msg.get(Messages.Common.CONTINUE),
                    msg.get(Messages.Common.CANCEL),
                    confirmed -> {
                        if (confirmed)
                            openAppComponentDescriptorPage();
                    });
        } else {
            openAppComponentDescriptorPage();
        }
    }

    /**
     * activate is called on the bean before it is handed to the page container.
     */
    private void openAppComponentDescriptorPage() {
        AppComponentDescriptorPage appComponentDescriptorPage = app.getBean(AppComponentDescriptorPage.class);
        appComponentDescriptorPage.activate();
        pageContainer.openPage(appComponentDescriptorPage);
    }

    /**
     * Popup of module toggle buttons. Each caption reads "create" or "remove" depending on whether
     * the module exists now, and each button first closes the popup through the listener added in
     * createNewModuleButton. Core and web client are built by hand because they use their own
     * confirmation key prefix, and the web client also needs a hook; the frontend client goes
     * through ButtonToggleHandler instead of reflection.
     */
    private PopupButton createNewModuleButtonsLayout() {
        PopupButton createModuleBtn = new PopupButton(msg.get("ProjectNavigatorContent.manageModules"));
        createModuleBtn.setHeight("26px");
        createModuleBtn.addStyleName("link");

        VerticalLayout popupContent = new VerticalLayout();
        popupContent.setWidthUndefined();
        createModuleBtn.setContent(popupContent);

        Button createCoreButton = createNewModuleButton("core", createModuleBtn, project.isCore());
        createCoreButton.addClickListener((Button.ClickListener & Serializable) event -> createModule("core", "core",
                "ProjectNavigatorContent.coreModuleConfirmation.", createCoreButton, null));
        createCoreButton.setHeight("26px");
        createCoreButton.setEnabled(!app.isReadOnlyMode());
        popupContent.addComponent(createCoreButton);

        Button createGuiButton = setupNewModuleButton("gui", "gui", createModuleBtn, project.isGui());
        createGuiButton.setHeight("26px");
        createGuiButton.setEnabled(!app.isReadOnlyMode());
        popupContent.addComponent(createGuiButton);

        Button createWebButton = createNewModuleButton("web client", createModuleBtn, project.isWebClient());
        // The hook reads isWebClient when it runs, so it clears the toolkit and themes flags only
        // if the web client flag is false at that moment, keeping those dependent modules from
        // staying on alone.
        createWebButton.addClickListener((Button.ClickListener & Serializable) event -> createModule("web client", "webClient",
                "ProjectNavigatorContent.webModuleConfirmation.", createWebButton,
                () -> {
                    if (!project.isWebClient()) {
                        project.setWebToolkit(false);
                        project.setWebThemes(false);
                    }
                }));
        createWebButton.setHeight("26px");
        createWebButton.setEnabled(!app.isReadOnlyMode());
        popupContent.addComponent(createWebButton);

        Button createDesktopButton = setupNewModuleButton("desktop client", "desktopClient", createModuleBtn,
                project.isDesktopClient());
        createDesktopButton.setHeight("26px");
        createDesktopButton.setEnabled(!app.isReadOnlyMode());
        popupContent.addComponent(createDesktopButton);

        Button createPortalButton = setupNewModuleButton("portal client", "portal", createModuleBtn, project.isPortal());
        createPortalButton.setHeight("26px");
        createPortalButton.setEnabled(!app.isReadOnlyMode());
        popupContent.addComponent(createPortalButton);

        Button createPolymerClientButton = createNewModuleButton("frontend client", createModuleBtn, project.isPolymerClient());
        // The frontend client toggle is handled by ButtonToggleHandler, which receives the button
        // so its caption can be changed.
        createPolymerClientButton.addClickListener(new ButtonToggleHandler(this, app, "6.4.0", createPolymerClientButton));
        createPolymerClientButton.setHeight("26px");
        createPolymerClientButton.setEnabled(!app.isReadOnlyMode());
        popupContent.addComponent(createPolymerClientButton);

        createWebToolkitButton = setupNewModuleButton("web toolkit", "webToolkit", createModuleBtn, project.isWebToolkit());
        createWebToolkitButton.setHeight("26px");
        // The web toolkit depends on the web client, so it is disabled while there is no web
        // client.
        createWebToolkitButton.setEnabled(!app.isReadOnlyMode() && project.isWebClient());
        popupContent.addComponent(createWebToolkitButton);

        return createModuleBtn;
    }

    /**
     * Builds the theme popup with the create-extension and create-custom-theme buttons and stores
     * it in themeManagementBtn; the per-theme edit buttons are added later by
     * initEditThemeVariablesButtons.
     */
    private void createThemeManagementButton() {
        themeManagementBtn = new PopupButton(msg.get("ProjectNavigatorContent.manageTheme"));
        themeManagementBtn.setHeight("26px");
        themeManagementBtn.addStyleName("link");
        themeManagementBtn.setVisible(project.isWebClient());

        VerticalLayout popupContent = new VerticalLayout();
        popupContent.setWidthUndefined();
        themeManagementBtn.setContent(popupContent);
        createThemeExtensionButton = new StudioButton(msg.get("ProjectNavigatorContent.createThemeExtensionButton"));
        createThemeExtensionButton.setHeight("26px");
        boolean allThemeExtensionsExist = themeManager.allThemeExtensionsExist();
        // Disabled when every theme already has an extension, with a tooltip giving the reason.
        createThemeExtensionButton.setEnabled(!app.isReadOnlyMode() && !allThemeExtensionsExist);
        if (allThemeExtensionsExist) {
            createThemeExtensionButton.setDescription(msg.get("ProjectNavigatorContent.themeExtensionDisabled"));
        }
        createThemeExtensionButton.setStyleName("link");
        createThemeExtensionButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // The popup is closed first so it does not stay open behind the dialog or window that
            // follows.
            themeManagementBtn.setPopupVisible(false);

            // Theme work needs the gradle project properties; when they are not loaded the click
            // does nothing more.
            if (!projectState.checkGradleProjectPropertiesLoaded(true)) {
                return;
            }

            boolean isHavanaExtensionExists = themeManager.isThemeExtensionExists("havana");
            boolean isHaloExtensionExists = themeManager.isThemeExtensionExists("halo");
            boolean isHoverExtensionExists = themeManager.isThemeExtensionExists("hover");

            // When exactly one of the three extensions is missing, that theme is confirmed
            // directly; any other combination opens the selection window.
            if (!isHavanaExtensionExists && isHaloExtensionExists && isHoverExtensionExists) {
                extensionThemeConfirmDialog("havana");
            } else if (!isHaloExtensionExists && isHavanaExtensionExists && isHoverExtensionExists) {
                extensionThemeConfirmDialog("halo");
            } else if (!isHoverExtensionExists && isHavanaExtensionExists && isHaloExtensionExists) {
                // The hover theme is offered only when platform_6_10_plus accepts the group, so
                // e.g. with havana and halo extensions present, hover missing and an older
                // platform, the click ends here with no dialog.
                if (!BaseProjectVersions.platform_6_10_plus(project.getBaseProjectsGroup())) return;
                extensionThemeConfirmDialog("hover");
            } else {
                ThemeSelectionWindow themeSelectionWindow = createThemeSelectionWindow();
                themeSelectionWindow.setModal(true);
                app.addWindow(themeSelectionWindow);
            }
        });
        popupContent.addComponent(createThemeExtensionButton);

        Button createCustomThemeButton = new StudioButton(msg.get("ProjectNavigatorContent.createCustomThemeButton"));
        createCustomThemeButton.setHeight("26px");
        createCustomThemeButton.setStyleName("link");
        createCustomThemeButton.setEnabled(!app.isReadOnlyMode());
        createCustomThemeButton.addClickListener((Button.ClickListener & Serializable) event -> {
            themeManagementBtn.setPopupVisible(false);

            if (!projectState.checkGradleProjectPropertiesLoaded(true)) {
                return;
            }

            // The custom theme window is modal by its own constructor, unlike the selection
            // window, which is made modal here.
            CustomThemeCreationWindow customThemeCreationWindow = new CustomThemeCreationWindow();
            app.addWindow(customThemeCreationWindow);
        });
        popupContent.addComponent(createCustomThemeButton);
    }

    /**
     * Rebuilds the edit-variables buttons on each AvailableThemesChangedEvent, its only caller.
     * The old buttons are removed from the popup and the map is cleared first so repeated events
     * do not pile up duplicates; then one button is added per halo-based theme.
     */
    private void initEditThemeVariablesButtons() {
        VerticalLayout popupContent = (VerticalLayout) themeManagementBtn.getContent();
        for (Button btn: editThemeVariablesButtons.values()) {
            popupContent.removeComponent(btn);
        }
        editThemeVariablesButtons.clear();

        for (ThemeManager.ThemeInfo themeInfo: themeManager.getHaloBasedThemes()) {
            Button editThemeVariablesBtn = new StudioButton(msg.format("ProjectNavigatorContent.editThemeVariablesBtn",
                    StringUtils.capitalize(themeInfo.getThemeName())));
            editThemeVariablesBtn.setHeight("26px");
            editThemeVariablesBtn.setStyleName("link");
            editThemeVariablesBtn.setEnabled(!app.isReadOnlyMode());
            editThemeVariablesBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                themeManagementBtn.setPopupVisible(false);

                // Existence is checked at click time, because the extension folder may have been
                // removed after the button was built.
                if (themeManager.isThemeExtensionExists(themeInfo.getThemeName())) {
                    ThemeVariablesPage page = app.getBean(ThemeVariablesPage.class);
                    page.init(themeInfo);
                    pageContainer.openPage(page);
                } else {
                    app.showWrapNotification(msg.format("ProjectNavigatorContent.themeFolderDoesNotExist", themeInfo.getThemeName()));
                }
            });
            popupContent.addComponent(editThemeVariablesBtn);

            // The map holds exactly the buttons currently in the popup so the next rebuild can
            // remove them.
            editThemeVariablesButtons.put(themeInfo.getThemeName(), editThemeVariablesBtn);
        }
    }

    /**
     * The message is formatted with String.format over the raw message, and the answer is handled
     * by a ProjectCloseCallback that receives this panel and the theme name.
     */
    private void extensionThemeConfirmDialog(String themeName) {
        String messages = String.format(msg.get("ProjectNavigatorContent.createThemeExtensionConfirm"), themeName);
        app.showConfirmDialog(messages, new ProjectCloseCallback(this, themeName));
    }

    /**
     * Creates the custom theme only if the user confirms.
     */
    private void customThemeConfirmDialog(String themeName, String baseTheme) {
        String message = msg.format("ProjectNavigatorContent.createCustomThemeConfirm", themeName);
        app.showConfirmDialog(message, confirmed -> {
            if (confirmed) {
                createCustomTheme(themeName, baseTheme);
            }
        });
    }

    /**
     * Creates the extension folder, regenerates the IDE project files, notifies the user and posts
     * a commit event plus ThemeExtensionCreatedEvent. It then re-evaluates whether any extension
     * is still missing to disable the create button, and refreshes the theme defaults paths used
     * by the IDE button.
     */
    public void createThemeExtension(String themeName) {
        themeManager.createThemeExtension(themeName);
        projectControl.createIdeaFiles();
        String themeCreatedMsg = msg.get("ProjectNavigatorContent.themeExtensionCreated");
        app.showWrapNotification(themeCreatedMsg);
        eventEngine.post(new NewCommitEvent(themeCreatedMsg));
        eventEngine.post(new ThemeExtensionCreatedEvent());
        boolean allThemeExtensionsExist = themeManager.allThemeExtensionsExist();
        createThemeExtensionButton.setEnabled(!allThemeExtensionsExist);
        if (allThemeExtensionsExist) {
            createThemeExtensionButton.setDescription(msg.get("ProjectNavigatorContent.themeExtensionDisabled"));
        }
        themeManager.resolveThemeDefaultsPaths();
    }

    /**
     * The custom theme requires the webThemes flag, so the flag is set and the change posted
     * before the theme files are created.
     */
    private void createCustomTheme(String themeName, String baseTheme) {
        // The event is built before the setter so postIfChanged can compare old and new values; it
        // posts only if setWebThemes actually changed something.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        project.setWebThemes(true);
        projectChangeEvent.postIfChanged(eventEngine);

        themeManager.createCustomTheme(themeName, baseTheme);
        projectControl.createIdeaFiles();
        String themeCreatedMsg = msg.get("ProjectNavigatorContent.customThemeCreated");
        app.showWrapNotification(themeCreatedMsg);
        eventEngine.post(new NewCommitEvent(themeCreatedMsg));
        eventEngine.post(new ThemeExtensionCreatedEvent());
    }

    /**
     * Adds the reflective toggle with the generic confirmation key prefix; used by the modules
     * that need no special handling.
     */
    private Button setupNewModuleButton(String moduleName, String projectPropertyName, PopupButton createModuleBtn, boolean moduleExists) {
        Button button = createNewModuleButton(moduleName, createModuleBtn, moduleExists);
        button.addClickListener((Button.ClickListener & Serializable) event -> createModule(moduleName, projectPropertyName,
                "ProjectNavigatorContent.moduleConfirmation.", button, null));

        return button;
    }

    /**
     * Creates only the captioned link button with the listener that closes the popup; callers add
     * the listener that performs the toggle.
     */
    private Button createNewModuleButton(String moduleName, PopupButton createModuleBtn, boolean moduleExists) {
        Button button = new StudioButton(getModuleButtonCaption(moduleName, moduleExists));
        button.addClickListener((Button.ClickListener & Serializable) event -> createModuleBtn.setPopupVisible(false));
        button.setStyleName("link");
        return button;
    }

    /**
     * Refuses to run while any page is open, since pages may hold project state that a module
     * change would alter. The boolean bean property is found by name, e.g. "webClient" maps to
     * isWebClient/setWebClient, and the new value is its negation. The confirmation key is the
     * prefix plus "create" or "remove", e.g. "ProjectNavigatorContent.moduleConfirmation." +
     * "create".
     */
    private void createModule(String moduleName, String projectPropertyName, String key, Button targetBtn, @Nullable Runnable afterSetterInvoke) {
        if (pageContainer.getPage() != null) {
            app.showWrapNotification(msg.get("ProjectNavigatorContent.pageIsOpenedManageModules"));
            return;
        }

        if (!projectState.checkGradleProjectPropertiesLoaded(true)) {
            return;
        }

        Method setterMethod;
        boolean value;
        String keyPostfix;
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(project.getClass());
            PropertyDescriptor descriptor = null;
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                if (projectPropertyName.equals(pd.getName())) {
                    descriptor = pd;
                    break;
                }
            }
            // This exception is itself caught by the catch below and rewrapped as "Reflection
            // exception", as is a ClassCastException when the property is not boolean.
            if (descriptor == null) {
                throw new RuntimeException("Property " + projectPropertyName + " not found in Project class");
            }
            setterMethod = descriptor.getWriteMethod();
            // Example: a project with a web client reads true, so value becomes false and the key
            // postfix is "remove".
            value = !((boolean) descriptor.getReadMethod().invoke(project));
            keyPostfix = value ? "create" : "remove";
        } catch (Exception e) {
            throw new RuntimeException("Reflection exception", e);
        }
        String confirmationMessage = msg.format(key + keyPostfix, moduleName);
        // The setter, new value, hook and button go to ModuleActionCloseListener, which handles
        // the answer of the dialog.
        app.showConfirmDialog(confirmationMessage,
                new ModuleActionCloseListener(this, setterMethod, value, afterSetterInvoke, moduleName, targetBtn));
    }

    /**
     * Toggles the frontend client after confirmation. When the project is reported as running it
     * is stopped first, followed by a 3000 ms pause, before the flag flips and the change is
     * posted.
     */
    public void togglePolymerModule(Button targetButton) {
        if (!projectState.checkGradleProjectPropertiesLoaded(true)) {
            return;
        }

        boolean moduleExists = project.isPolymerClient();
        app.showConfirmDialog(msg.get("ProjectNavigatorContent.polymerModuleConfirmation." +
                        (moduleExists ? "remove" : "create")),
                confirmed -> {
            if (confirmed) {
                if (StudioUtils.isTrue(runningProjectWatcher.isRunning())) {
                    projectControl.stopProject();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                }

                // Snapshot taken before the setter so postIfChanged can detect the flip.
                ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
                project.setPolymerClient(!moduleExists);
                projectChangeEvent.postIfChanged(eventEngine);
                // The caption is derived again from the new flag, so the button now offers the
                // opposite action.
                targetButton.setCaption(getModuleButtonCaption("frontend client", project.isPolymerClient()));
            }
        });
    }

    public String getModuleButtonCaption(String moduleName, boolean moduleExists) {
        // Example: moduleExists true with "core" formats the removeModule message with "core";
        // false uses createNewModule.
        String key = moduleExists ? "ProjectNavigatorContent.removeModule" : "ProjectNavigatorContent.createNewModule";
        return msg.format(key, moduleName);
    }

    /**
     * Opens the project properties page only once the gradle project properties are loaded.
     */
    public void openPage() {
        if (projectState.checkGradleProjectPropertiesLoaded(true)) {
            pageContainer.openPage(app.getBean(ProjectPropertiesPage.class));
        }
    }

    /**
     * Keeps the edit button disabled while the properties page is shown and the cloud deployment
     * button disabled while the deployment page is shown, so neither page can be opened on top of
     * itself.
     */
    @Override
    public void pageChanged(@Nullable Page prevPage, @Nullable Page currPage) {
        boolean enabled = !(currPage instanceof ProjectPropertiesPage);
        editBtn.setEnabled(enabled);

        if (cloudDeploymentSettingsButton != null) {
            enabled = !(currPage instanceof DeploymentDesignPage);
            cloudDeploymentSettingsButton.setEnabled(enabled);
        }
    }

    /**
     * Puts the caption and the value into two consecutive cells, then moves the cursor to the next
     * row; the caption label is returned so callers can hide the whole row later.
     */
    private Label addProjectProperty(GridLayout grid, String caption, Label valueLab) {
        Label captionLab = new Label(caption);
        captionLab.setSizeUndefined();
        grid.addComponent(captionLab);
        valueLab.setSizeUndefined();
        grid.addComponent(valueLab);
        grid.newLine();
        return captionLab;
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Only the properties named in the change set are refreshed; the values come from the
        // project itself.
        Changes changes = event.getChanges();
        app.accessSynchronously(new Runnable() {
            @Override
            public void run() {
                if (changes.isChanged("namespace"))
                    namespaceLab.setValue(project.getNamespace());

                if (changes.isChanged("rootPackage"))
                    rootPackageLab.setValue(project.getRootPackage());

                if (changes.isChanged("tomcatPath"))
                    tomcatPathLab.setValue(getRelativeTomcatPath());

                if (changes.isChanged("mainDbProperties")) {
                    dbNameLab.setValue(project.getMainDbProperties().getUrl());
                    dbUserLab.setValue(project.getMainDbProperties().getUser());
                }

                if (changes.isChanged("baseProjectsGroup")) {
                    if ("platform".equals(project.getBaseProjectsGroup().getName())) {
                        // createUpdateLayout reuses the same layout object, so it is inserted
                        // above the bottom layout only the first time, while it has no parent; a
                        // later change away from "platform" leaves an existing layout in place.
                        Layout layout = createUpdateLayout();
                        if (layout.getParent() == null)
                            addComponent(layout, getComponentCount() - 1);
                    }
                }

                // The core flag drives the cloud deployment and custom database buttons and the
                // database and tomcat rows.
                if (changes.isChanged("core")) {
                    cloudDeploymentSettingsButton.setVisible(project.isCore());
                    generateCustomDbBtn.setVisible(project.isCore());
                    handlePropertiesVisibility();
                }

                // Theme management, UI component generation and the web toolkit toggle all depend
                // on the web client.
                if (changes.isChanged("webClient")) {
                    themeManagementBtn.setVisible(project.isWebClient());
                    generateUiComponentButton.setVisible(project.isWebClient());
                    createWebToolkitButton.setEnabled(project.isWebClient());
                }
            }
        });
    }

    @Subscribe
    public void onTomcatPathChange(TomcatPathChangeEvent event) {
        // Recomputes the relative form, since either path may have changed.
        app.accessSynchronously(() -> tomcatPathLab.setValue(getRelativeTomcatPath()));
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // A change to .git/HEAD is how a branch switch shows up, so only that file triggers a
        // refresh of the branch label.
        if (event.getPath().endsWith(".git/HEAD")) {
            app.accessSynchronously(this::updateGitBranch);
        }
    }

    @Subscribe
    public void onAvailableThemesChange(AvailableThemesChangedEvent event) {
        // The theme edit buttons depend on which halo-based themes exist, so they are rebuilt
        // whenever that set changes.
        app.accessSynchronously(this::initEditThemeVariablesButtons);
    }

    /**
     * The watcher is re-initialised before reading, so both the branch name and the repository
     * check reflect the current HEAD.
     */
    private void updateGitBranch() {
        gitBranchWatcher.init();
        gitBranchLab.setValue(gitBranchWatcher.getGitBranch());
        gitLab.setVisible(gitBranchWatcher.hasRepository());
        gitBranchLab.setVisible(gitBranchWatcher.hasRepository());
    }

    private boolean isMajorIgnored(String majorNumber) {
        String majorIgnored = project.getSettingsValue("ignoredMajorReleases");

        return containsRelease(majorIgnored, majorNumber);
    }

    /**
     * Ignoring a major also hides every minor of it: the minor's major part is checked against the
     * major list before the minor list itself.
     */
    private boolean isMinorIgnored(String minorNumber) {
        String minorIgnored = project.getSettingsValue("ignoredMinorReleases");

        return isMajorIgnored(BaseProjectVersions.getMajor(minorNumber))
                || containsRelease(minorIgnored, minorNumber);
    }

    /**
     * Cascades upwards: a bug fix is ignored if its major.minor line or that line's major is
     * ignored, or if the exact release is listed.
     */
    private boolean isBugFixIgnored(String bugFixNumber) {
        String bugFixIgnored = project.getSettingsValue("ignoredBugFixReleases");

        return isMinorIgnored(BaseProjectVersions.getMajorMinor(bugFixNumber))
                || containsRelease(bugFixIgnored, bugFixNumber);
    }

    /**
     * A null or empty list means nothing is ignored. Otherwise the release must equal one of the
     * ';'-separated entries of the stored text.
     */
    private boolean containsRelease(String ignoredReleases, String release) {
        // Entries must match exactly, e.g. "7.1;7.2" contains "7.2" but not "7.20".
        return !StringUtils.isEmpty(ignoredReleases) && Arrays.asList(ignoredReleases.split(";")).contains(release);
    }

    /**
     * Appends the release to the ';'-separated list stored under the given settings key, e.g.
     * "7.1" plus "7.2" gives "7.1;7.2" and "7.1;" plus "7.2" also gives "7.1;7.2". The value is
     * stored as a USER setting and the project with its settings is saved at once.
     */
    public void ignoreRelease(String releaseNumber, String projectProperty) {
        String ignoredReleases = project.getSettingsValue(projectProperty);
        if (Strings.isNullOrEmpty(ignoredReleases)) {
            project.getSettings().put(projectProperty, new SettingsValue(releaseNumber, SettingsType.USER));
        } else {
            StringBuilder sb = new StringBuilder(ignoredReleases);
            if (!ignoredReleases.endsWith(";"))
                sb.append(';');
            sb.append(releaseNumber);
            project.getSettings().put(projectProperty, new SettingsValue(sb.toString(), SettingsType.USER));
        }
        projectsLoader.saveProjectAndSettings(project);
    }

    /**
     * One update notice row: a message that takes the spare width, a details link and an ignore
     * link; hiding the row is how an ignore takes effect on screen.
     */
    private class NewReleaseComponent extends HorizontalLayout {
        private final String releaseNumber;
        private final String projectProperty;
        private String releaseNotesLink;
        private final String confirmationMsgKey;

        NewReleaseComponent(String messageKey, String releaseNumber, String releaseNotesLink,
                            String projectProperty, @Nullable String confirmationMsgKey) {
            this.releaseNumber = releaseNumber;
            this.releaseNotesLink = releaseNotesLink;
            this.confirmationMsgKey = confirmationMsgKey;
            this.projectProperty = projectProperty;

            setWidth("100%");
            setSpacing(true);

            Label label = new Label(msg.format(messageKey, releaseNumber));
            label.setWidth(100, Unit.PERCENTAGE);
            addComponent(label);
            setExpandRatio(label, 1.0F);

            Button detailsButton = initDetailsButton();
            addComponent(detailsButton);
            setComponentAlignment(detailsButton, Alignment.BOTTOM_LEFT);

            Button ignoreButton = initIgnoreButton();
            addComponent(ignoreButton);
            setComponentAlignment(ignoreButton, Alignment.BOTTOM_LEFT);
        }

        /**
         * Shows the release number and notes link in a dialog with a single OK option; its close
         * listener does nothing.
         */
        private Button initDetailsButton() {
            Button btn = new StudioButton(msg.get("ProjectNavigatorContent.updateDetails"));
            btn.addStyleName("link");
            btn.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    app.showOptionsDialog(msg.get("ProjectNavigatorContent.updateDetails"),
                            msg.format("ProjectNavigatorContent.updateDetailsText", releaseNumber, releaseNotesLink),
                            new String[]{msg.get(Messages.Common.OK)},
                            new OptionsDialog.Listener() {
                                @Override
                                public void onClose(int result) {
                                }
                            });
                }
            });

            return btn;
        }

        /**
         * Disabled in read-only mode because ignoring writes the project settings.
         */
        private Button initIgnoreButton() {
            Button btn = new StudioButton(msg.get("ProjectNavigatorContent.ignoreUpdate"));
            btn.addStyleName("link");
            btn.setEnabled(!app.isReadOnlyMode());
            btn.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // All callers in this class pass a confirmation key, so the confirmation
                    // dialog is shown; a null key would ignore at once.
                    if (confirmationMsgKey != null) {
                        String confirmMsg = msg.format(confirmationMsgKey, releaseNumber);
                        app.showConfirmDialog(confirmMsg, new ConfirmListener() {
                            @Override
                            public void onClose(boolean confirmed) {
                                if (confirmed) {
                                    ignoreConfirmed();
                                }
                            }
                        });
                    } else {
                        ignoreConfirmed();
                    }
                }

                // Saves the ignore, hides the enclosing release row (setVisible resolves to the
                // NewReleaseComponent, not the listener), then rechecks whether any row is still
                // visible so the whole block can disappear.
                private void ignoreConfirmed() {
                    ignoreRelease(releaseNumber, projectProperty);
                    setVisible(false);
                    refreshVisibleUpdateLayout();
                }
            });
            return btn;
        }
    }

    /**
     * The layout is visible only when at least one child row is visible; with no children the loop
     * finds nothing and it ends hidden.
     */
    public void refreshVisibleUpdateLayout() {
        if (updateLayout.getComponentCount() == 0)
            updateLayout.setVisible(false);

        boolean visible = false;
        for (Component component : updateLayout) {
            if (component.isVisible()) {
                visible = true;
                break;
            }
        }
        updateLayout.setVisible(visible);
    }

    public void focusEditBtn() {
        editBtn.focus();
    }

    /**
     * Protected factory so a subclass can supply its own selection window.
     */
    protected ThemeSelectionWindow createThemeSelectionWindow() {
        return new ThemeSelectionWindow();
    }

    /**
     * Lists only the themes that still lack an extension, offering hover only when
     * platform_6_10_plus accepts the project's group, and preselects the first one. Create closes
     * this window after asking for confirmation through extensionThemeConfirmDialog.
     */
    public class ThemeSelectionWindow extends Window {

        public ThemeSelectionWindow() {

            setResizable(false);

            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setMargin(true);
            setContent(layout);

            setCaption("Create theme extension");

            Label label = new Label(msg.get("ThemeSelectionWindow.confirm"));
            layout.addComponent(label);
            ComboBox comboBox = new ComboBox();
            comboBox.setWidth("100%");
            comboBox.setImmediate(true);
            comboBox.setRequired(true);
            if (!themeManager.isThemeExtensionExists("halo")) {
                comboBox.addItem("halo");
            }
            if (BaseProjectVersions.platform_6_10_plus(project.getBaseProjectsGroup()) && !themeManager.isThemeExtensionExists("hover")) {
                comboBox.addItem("hover");
            }
            if (!themeManager.isThemeExtensionExists("havana")) {
                comboBox.addItem("havana");
            }
            // At least one item is required here; with an empty list, next() throws
            // NoSuchElementException.
            comboBox.setValue(comboBox.getItemIds().iterator().next());
            comboBox.setNullSelectionAllowed(false);
            comboBox.setTextInputAllowed(false);
            layout.addComponent(comboBox);
            comboBox.focus();

            Button button = new StudioButton(msg.get(Messages.Common.CREATE));
            button.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Null selection is disallowed below, but the value is still checked before it
                    // is used.
                    if (comboBox.getValue() != null) {
                        String value = ((String) comboBox.getValue());
                        extensionThemeConfirmDialog(value);
                        // The window closes right after the confirmation dialog is shown; the
                        // dialog's answer is handled separately.
                        close();
                    } else
                        app.showWrapNotification("Select a theme");
                }
            });
            layout.addComponent(button);
            layout.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
            layout.setWidth("300px");
        }
    }

    /**
     * Modal window asking for a theme name and one of the base themes, defaulting to halo. Both
     * fields must validate before the confirmation dialog opens, and only then does the window
     * close.
     */
    public class CustomThemeCreationWindow extends Window {

        public CustomThemeCreationWindow() {
            setResizable(false);
            setModal(true);
            setCaption(msg.get("CustomThemeCreationWindow.caption"));

            VerticalLayout layout = new VerticalLayout();
            layout.setSpacing(true);
            layout.setMargin(true);
            setContent(layout);

            GridLayout gridLayout = new GridLayout(2, 2);
            gridLayout.setColumnExpandRatio(1, 1f);
            gridLayout.setSpacing(true);
            gridLayout.setWidth("100%");
            layout.addComponent(gridLayout);

            Label themeNameLab = new Label(msg.get("CustomThemeCreationWindow.themeName"));
            themeNameLab.setWidthUndefined();
            gridLayout.addComponent(themeNameLab);
            gridLayout.setComponentAlignment(themeNameLab, Alignment.MIDDLE_LEFT);

            TextField themeNameField = new TextField();
            themeNameField.setWidth("100%");
            themeNameField.setImmediate(true);
            themeNameField.setRequired(true);
            themeNameField.setRequiredError(msg.format("CustomThemeCreationWindow.requiredField", themeNameLab.getValue()));
            // The validator rejects names that already have an extension folder and names outside
            // the word-and-hyphen pattern.
            themeNameField.addValidator(new ThemeNameFieldValidator());
            themeNameField.focus();
            gridLayout.addComponent(themeNameField);

            Label baseThemeLab = new Label(msg.get("CustomThemeCreationWindow.baseTheme"));
            baseThemeLab.setWidthUndefined();
            gridLayout.addComponent(baseThemeLab);
            gridLayout.setComponentAlignment(baseThemeLab, Alignment.MIDDLE_LEFT);

            ComboBox baseThemeField = new ComboBox();
            baseThemeField.setWidth("100%");
            baseThemeField.setImmediate(true);
            baseThemeField.setRequired(true);
            baseThemeField.setRequiredError(msg.format("CustomThemeCreationWindow.requiredField", baseThemeLab.getValue()));

            baseThemeField.addItem("halo");
            // Hover is added as a base theme only when platform_6_10_plus accepts the project's
            // group.
            if (BaseProjectVersions.platform_6_10_plus(project.getBaseProjectsGroup())) {
                baseThemeField.addItem("hover");
            }
            baseThemeField.addItem("havana");
            baseThemeField.setValue("halo");
            baseThemeField.setNullSelectionAllowed(false);
            baseThemeField.setTextInputAllowed(false);

            gridLayout.addComponent(baseThemeField);

            Button button = new StudioButton(msg.get(Messages.Common.CREATE));
            button.addClickListener((Button.ClickListener & Serializable) event -> {
                try {
                    // A failing validation shows a notification and leaves the window open so the
                    // user can correct the input.
                    themeNameField.validate();
                    baseThemeField.validate();

                    customThemeConfirmDialog(themeNameField.getValue(), (String) baseThemeField.getValue());
                    close();
                } catch (Validator.InvalidValueException e) {
                    app.showWrapNotification("Validation error", e.getMessage());
                }
            });
            layout.addComponent(button);
            layout.setComponentAlignment(button, Alignment.MIDDLE_RIGHT);
            layout.setWidth("500px");
        }
    }

    /**
     * Rejects a name that already exists as a theme folder, then requires word characters in
     * groups joined by single hyphens: "my-theme" and "my_theme2" pass, while "my theme", "-x",
     * "x-" and "my--theme" fail.
     */
    private class ThemeNameFieldValidator implements Validator {
        Pattern pattern = Pattern.compile("\\w+(-\\w+)*");

        @Override
        public void validate(Object value) throws InvalidValueException {
            String themeName = (String) value;
            if (themeManager.isThemeExtensionExists(themeName)) {
                throw new InvalidValueException(msg.format("CustomThemeCreationWindow.themeNameExists", themeName));
            }

            Matcher matcher = pattern.matcher(themeName);
            if (!matcher.matches()) {
                throw new InvalidValueException(msg.format("CustomThemeCreationWindow.invalidThemeName"));
            }
        }
    }

    /**
     * Same as openPage: opens the properties page once the gradle project properties are loaded.
     */
    public void openProjectSettings() {
        openPage();
    }
}
