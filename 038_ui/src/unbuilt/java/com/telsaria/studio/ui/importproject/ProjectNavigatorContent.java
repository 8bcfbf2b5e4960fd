/*
 * Builds the studio's project navigator panel. It has a top row of buttons, a stretching info
 * panel with the project's paths, main database and git state, an optional area of release-update
 * notices, and a bottom grid of links to module, theme, property and database tools. The
 * constructor stores the injected services, registers with navigation and the event bus, and then
 * assembles these sections in order. Event-bus handlers refresh the Tomcat path, module and git
 * details through app.accessSynchronously. Ignored release versions are kept as
 * semicolon-separated project settings, which are read to filter the update notices and extended
 * by addIgnoredRelease.
 */
package com.telsaria.studio.ui.importproject;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.git.GitInfo;
import com.telsaria.studio.backend.project.CubaService;
import com.telsaria.studio.backend.project.ModuleService;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.project.ProjectSaver;
import com.telsaria.studio.backend.project.RepositoryService;
import com.telsaria.studio.backend.project.RepositoryUrls;
import com.telsaria.studio.backend.project.ThemeManager;
import com.telsaria.studio.backend.project.VersionChecker;
import com.telsaria.studio.backend.settings.SettingType;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.CommonCaptions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Preferences;
import com.telsaria.studio.common.Translator;
import com.telsaria.studio.common.events.FileChangedEvent;
import com.telsaria.studio.common.events.ModuleChangedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.ProjectModule;
import com.telsaria.studio.common.events.StatusMessageEvent;
import com.telsaria.studio.common.events.TomcatPathChangedEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.StudioScreen;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.Navigation;
import com.telsaria.studio.ui.app.NavigationListener;
import com.telsaria.studio.ui.app.Permissions;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.database.custom.CustomDbScreen;
import com.telsaria.studio.ui.pm.cloud.CloudSettingsScreen;
import com.telsaria.studio.ui.pm.properties.AppPropertiesScreen;
import com.telsaria.studio.ui.settings.ProjectSettingsScreen;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.VerticalLayout;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vaadin.hene.popupbutton.PopupButton;

public class ProjectNavigatorContent extends VerticalLayout implements NavigationListener {

    private static final Log log = LogFactory.getLog(ProjectNavigatorContent.class);

    protected final Project project;
    protected final App app;
    protected final Navigation navigation;
    protected final EventEngine eventBus;
    protected final Messages messages;
    protected final Preferences preferences;
    protected final RepositoryUrls workspace;
    /**
     * Enabled or disabled by onSelectionChanged and given focus by focusDefaultButton.
     */
    protected Button editButton;
    /**
     * Assigned in createBottomLayout; onSelectionChanged checks it for null before use.
     */
    protected Button cloudButton;
    protected Label namespaceLabel;
    protected Label rootPackageLabel;
    /**
     * Rewritten by onTomcatPathChanged each time the Tomcat path event arrives.
     */
    protected Label tomcatPathLabel;
    protected Label dbUrlLabel;
    protected Label dbUserLabel;
    /**
     * This label and gitBranchLabel are shown only while gitInfo reports a git repository, and
     * refreshGitInfo re-evaluates that.
     */
    protected Label gitLabel;
    protected Label gitBranchLabel;
    /**
     * The enabled state and tooltip of this button and editThemeButton depend on which theme
     * extensions exist, and createThemeExtension recomputes them.
     */
    protected Button themeExtensionButton;
    protected Button editThemeButton;
    /**
     * Created by the first createUpdateLayout call and cleared and refilled on later calls; it
     * stays null unless the base project group is named "platform".
     */
    protected VerticalLayout updateLayout;

    protected final ModuleService moduleService;
    protected final ThemeManager themeManager;
    protected final CubaService cubaService;
    protected final RepositoryService updateService;
    protected final VersionChecker versionChecker;
    protected final ProjectSaver projectSaver;
    protected final Permissions permissions;
    protected Button generateUiButton;
    protected Translator translator;
    protected GitInfo gitInfo;

    /**
     * The order of steps sets the vertical stacking: buttons row, info panel, optional update
     * area, bottom grid.
     */
    public ProjectNavigatorContent(Project project,
                                   App app,
                                   Navigation navigation,
                                   EventEngine eventBus,
                                   Messages messages,
                                   Preferences preferences,
                                   RepositoryUrls workspace,
                                   ModuleService moduleService,
                                   ThemeManager themeManager,
                                   CubaService cubaService,
                                   RepositoryService updateService,
                                   VersionChecker versionChecker,
                                   ProjectSaver projectSaver,
                                   Permissions permissions,
                                   Translator translator,
                                   GitInfo gitInfo) {
        this.project = project;
        this.app = app;
        this.navigation = navigation;
        this.eventBus = eventBus;
        this.messages = messages;
        this.preferences = preferences;
        this.workspace = workspace;
        this.moduleService = moduleService;
        this.themeManager = themeManager;
        this.cubaService = cubaService;
        this.updateService = updateService;
        this.versionChecker = versionChecker;
        this.projectSaver = projectSaver;
        this.permissions = permissions;
        this.translator = translator;
        this.gitInfo = gitInfo;

        setSizeFull();
        // Adds a margin only at the bottom; the other three sides stay flush.
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // Both registrations happen before any button or label below exists.
        navigation.addListener(this);
        eventBus.register(this);

        Component buttonsPanel = createButtonsPanel();
        addComponent(buttonsPanel);

        StudioPanel infoPanel = new StudioPanel();
        infoPanel.setSizeFull();
        ((VerticalLayout) infoPanel.getContent()).setSpacing(true);

        Component projectInfoLayout = createProjectInfoLayout();
        infoPanel.addComponent(projectInfoLayout);
        addComponent(infoPanel);
        // An expand ratio of 1 gives the info panel all height left over after the other sections
        // take their natural size.
        setExpandRatio(infoPanel, 1.0f);

        String baseProjectGroupName = project.getBaseProjectsGroup().getName();
        // The update notices are built only for the "platform" base group, so updateLayout is
        // otherwise never created.
        if ("platform".equals(baseProjectGroupName)) {
            Component updatePanel = createUpdateLayout();
            addComponent(updatePanel);
        }

        Component bottomLayout = createBottomLayout();
        addComponent(bottomLayout);
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    /**
     * The grid starts as 2x2, but each newLine in addLabeledRow moves to the next row and adds
     * rows as needed. Six labeled rows come first, and then the git caption and branch fill the
     * two cells of the following row.
     */
    private GridLayout createProjectInfoLayout() {
        GridLayout infoLayout = new GridLayout(2, 2);
        infoLayout.addStyleName("vertical-spacing-off");
        infoLayout.setSpacing(true);
        infoLayout.setMargin(true);

        Label pathLabel = new Label(project.getPath());
        addLabeledRow(infoLayout, messages.getMessage("ProjectNavigatorContent.path"), pathLabel);

        namespaceLabel = new Label(project.getNamespace());
        addLabeledRow(infoLayout, messages.getMessage("ProjectNavigatorContent.namespace"), namespaceLabel);

        rootPackageLabel = new Label(project.getRootPackage());
        addLabeledRow(infoLayout, messages.getMessage("ProjectNavigatorContent.rootPackage"), rootPackageLabel);

        tomcatPathLabel = new Label(getTomcatPathText());
        addLabeledRow(infoLayout, messages.getMessage("ProjectNavigatorContent.tomcatPath"), tomcatPathLabel);

        // The main DbProperties is dereferenced directly, so the project must supply one.
        DbProperties mainDbProperties = project.getMainDbProperties();

        dbUrlLabel = new Label(mainDbProperties.getUrl());
        addLabeledRow(infoLayout, messages.getMessage("ProjectNavigatorContent.dbNameLab"), dbUrlLabel);

        dbUserLabel = new Label(mainDbProperties.getUser());
        addLabeledRow(infoLayout, messages.getMessage("ProjectNavigatorContent.dbUserLab"), dbUserLabel);

        gitLabel = new Label(messages.getMessage("ProjectNavigatorContent.git"));
        gitLabel.setVisible(gitInfo.isGitRepository());
        infoLayout.addComponent(gitLabel);

        gitBranchLabel = new Label(gitInfo.getBranch());
        gitBranchLabel.setVisible(gitInfo.isGitRepository());
        infoLayout.addComponent(gitBranchLabel);

        return infoLayout;
    }

    /**
     * Builds up to three ReleaseUpdateLayout notices, for bug-fix, minor and major releases in
     * that order. Each notice has its own link, setting id for ignoring and confirmation key.
     * Reusing updateLayout keeps the instance already added to this view in place when the notices
     * are rebuilt.
     */
    final Layout createUpdateLayout() {
        if (updateLayout == null) {
            updateLayout = new VerticalLayout();
            updateLayout.setMargin(true);
            updateLayout.setSpacing(true);
        } else {
            updateLayout.removeAllComponents();
        }

        try {
            String version = project.getBaseProjectsGroup().getVersion();
            // Releases come from the project's repository; the same list feeds all three version
            // lookups below.
            List releases = updateService.loadReleases(project, project.getCubaRepositoryNN());

            String newBugFixRelease = versionChecker.findBugFixRelease(releases, version);
            // The bug-fix notice appears only for a release strictly newer than the current
            // version, when neither it nor its minor or major line has been ignored.
            if (newBugFixRelease != null
                    && ProjectGroupUtils.compareVersions(newBugFixRelease, version) > 0
                    && !isBugFixIgnored(newBugFixRelease)) {

                // The split takes a regex, so the dot is escaped. For "6.4.3" the parts are "6",
                // "4", "3" and mmVersion becomes "6.4". A release with no dot throws
                // ArrayIndexOutOfBoundsException, which the catch below logs.
                String[] parts = newBugFixRelease.split("\\.");
                String mmVersion = parts[0] + "." + parts[1];
                String url;
                // Releases newer than "6.5-SNAPSHOT" use the release-notes page keyed by
                // major.minor. Older ones use the per-release page keyed by major.minor with the
                // full release, such as "#6.4.3", as fragment.
                if (ProjectGroupUtils.compareVersions(newBugFixRelease, "6.5-SNAPSHOT") > 0) {
                    // versions after 6.5-SNAPSHOT link to the release notes page
                    url = String.format("http://files.vendor.example/docs/release-notes/%s/#platform", mmVersion);
                } else {
                    url = String.format("http://files.vendor.example/docs/platform/platform-%s-release.html%s",
                            mmVersion, "#" + newBugFixRelease);
                }

                ReleaseUpdateLayout bugfixLayout = new ReleaseUpdateLayout(this, "ProjectNavigatorContent.newBugFix", newBugFixRelease,
                        url, "ignoredBugFixReleases", "ProjectNavigatorContent.confirmIgnoreBugfixRelease");

                updateLayout.addComponent(bugfixLayout);
            }

            String newMinorRelease = versionChecker.findMinorRelease(releases, version);
            // The minor candidate is compared with ProjectGroupUtils.getMinorVersion(version), not
            // with the full version, and is skipped when its minor or major line is ignored.
            if (newMinorRelease != null && ProjectGroupUtils.compareVersions(newMinorRelease, ProjectGroupUtils.getMinorVersion(version)) > 0
                    && !isMinorIgnored(newMinorRelease)) {
                String url;
                // Unlike the bug-fix link, these links use the minor release string itself and an
                // empty fragment.
                if (ProjectGroupUtils.compareVersions(newMinorRelease, "6.5-SNAPSHOT") > 0) {
                    // versions after 6.5-SNAPSHOT link to the release notes page
                    url = String.format("http://files.vendor.example/docs/release-notes/%s/#platform", newMinorRelease);
                } else {
                    url = String.format("http://files.vendor.example/docs/platform/platform-%s-release.html%s",
                            newMinorRelease, "");
                }
                ReleaseUpdateLayout minorLayout = new ReleaseUpdateLayout(this, "ProjectNavigatorContent.newMinor", newMinorRelease,
                        url, "ignoredMinorReleases", "ProjectNavigatorContent.confirmIgnoreMinorRelease");
                updateLayout.addComponent(minorLayout);
            }

            // The major lookup gets only the release list and not the current version, so the
            // newer-than test happens below against getMajorVersion(version).
            String newMajorRelease = versionChecker.findMajorRelease(releases);
            if (newMajorRelease != null) {
                String currentMajor = ProjectGroupUtils.getMajorVersion(version);
                if (ProjectGroupUtils.compareVersions(newMajorRelease, currentMajor) > 0
                        && !isMajorIgnored(newMajorRelease)) {

                    String url;
                    // ".0" is appended before the "6.5-SNAPSHOT" comparison and in the link, so a
                    // major of "7" is handled as "7.0".
                    if (ProjectGroupUtils.compareVersions(newMajorRelease + ".0", "6.5-SNAPSHOT") > 0) {
                        // versions after 6.5-SNAPSHOT link to the release notes page
                        url = String.format("http://files.vendor.example/docs/release-notes/%s/#platform", newMajorRelease + ".0");
                    } else {
                        url = String.format("http://files.vendor.example/docs/platform/platform-%s-release.html%s",
                                newMajorRelease + ".0", "");
                    }

                    ReleaseUpdateLayout majorLayout = new ReleaseUpdateLayout(this, "ProjectNavigatorContent.newMajor", newMajorRelease,
                            url, "ignoredMajorReleases", "ProjectNavigatorContent.confirmIgnoreMajorRelease");
                    updateLayout.addComponent(majorLayout);
                    majorLayout.setVisible(ProjectGroupUtils.compareVersions(newMajorRelease, currentMajor) > 0
                            && !isMajorIgnored(newMajorRelease));
                }
            }
        } catch (Throwable e) {
            log.warn("Error when creating update layout", e);
        }

        // Runs on both the success and failure paths, so an empty or all-hidden update area is
        // hidden.
        updateVisibility();
        return updateLayout;
    }

    /**
     * The "<unknown>" marker is shown as it is. Otherwise a Tomcat path inside the project is
     * shown relative to it: project /work/app with Tomcat /work/app/deploy/tomcat gives
     * "deploy/tomcat", while /opt/tomcat is shown in full.
     */
    final String getTomcatPathText() {
        if ("<unknown>".equals(project.getTomcatPath()))
            return project.getTomcatPath();
        else {
            Path projectPath = Paths.get(project.getPath());
            Path tomcatPath = Paths.get(project.getTomcatPath());
            // Path.startsWith compares whole name elements, so /work/app2 is not treated as inside
            // /work/app.
            if (tomcatPath.startsWith(projectPath))
                return projectPath.relativize(tomcatPath).toString();
            else
                return project.getTomcatPath();
        }
    }

    private HorizontalLayout createButtonsPanel() {
        HorizontalLayout navButtonsLayout = new HorizontalLayout();
        navButtonsLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        navButtonsLayout.addStyleName("navigator-buttons-panel");

        // The edit button stays enabled in read-only mode; openPlatformScreen does the permission
        // check when it is clicked.
        editButton = new StudioButton(messages.getMessage(CommonCaptions.EDIT), StudioIcon.EDIT);
        editButton.addStyleName("borderless");
        editButton.addClickListener((clickEvent) -> openPlatformScreen());
        navButtonsLayout.addComponent(editButton);

        Button settingsButton = new StudioButton(messages.getMessage(CommonCaptions.SETTINGS), FontAwesome.GEARS);
        settingsButton.setEnabled(!app.isReadOnly());
        settingsButton.addStyleName("borderless");
        // Settings go through checkModulePrefix, which may ask for confirmation before the screen
        // opens.
        settingsButton.addClickListener((clickEvent) -> checkModulePrefix());
        navButtonsLayout.addComponent(settingsButton);

        Button statisticsButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.statistics"));
        statisticsButton.setIcon(FontAwesome.BAR_CHART);
        statisticsButton.setStyleName("borderless");
        statisticsButton.addStyleName("button-stat");
        statisticsButton.addClickListener((clickEvent -> showStatistics()));
        navButtonsLayout.addComponent(statisticsButton);
        // The expand ratio lets the statistics button take the free width, and with right
        // alignment it sits at the far end of the row, away from edit and settings.
        navButtonsLayout.setExpandRatio(statisticsButton, 1f);
        navButtonsLayout.setComponentAlignment(statisticsButton, Alignment.MIDDLE_RIGHT);

        return navButtonsLayout;
    }

    /**
     * Builds a small HTML list with the sizes of five project collections and shows it in a
     * 350-pixel dialog that has one OK button and a null callback.
     */
    final void showStatistics() {
        StringBuilder detailsBuilder = new StringBuilder();
        detailsBuilder.append("<ul>");
        detailsBuilder.append("<li>Entities - ").append(project.getEntities().size()).append("</li>");
        detailsBuilder.append("<li>Enumerations - ").append(project.getEnums().size()).append("</li>");
        detailsBuilder.append("<li>Entity listeners - ").append(project.getEntityListeners().size()).append("</li>");
        detailsBuilder.append("<li>Screens - ").append(project.getScreens().size()).append("</li>");
        detailsBuilder.append("<li>Services - ").append(project.getServices().size()).append("</li>");
        detailsBuilder.append("</ul>");

        app.showMessageDialog(messages.getMessage("ProjectNavigatorContent.statistics"),
                detailsBuilder.toString(),
                new String[]{messages.getMessage(CommonCaptions.OK)}, null).setWidth(350, Sizeable.Unit.PIXELS);
    }

    /**
     * Cells are placed by explicit column and row, so the order of addComponent calls doesn't
     * affect layout. Row 0 holds modules and themes, row 1 the app component and UI generation,
     * row 2 properties and the dynamic plugin, and row 3 cloud settings and the custom database.
     */
    private Layout createBottomLayout() {
        GridLayout layout = new GridLayout(2, 4);
        layout.setStyleName("project-bottom-layout");
        layout.setMargin(new MarginInfo(false, true, true, true));
        layout.setWidth("100%");
        layout.setHeightUndefined();

        Button modulesButton = createModulesButton();
        layout.addComponent(modulesButton, 0, 0);

        Button themesButton = createThemeButton();
        layout.addComponent(themesButton, 1, 0);

        Button appComponentButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.appComponentDescription"));
        appComponentButton.setHeight("26px");
        appComponentButton.addStyleName("link");
        // The listener gets this view, the app and the version string "6.3.0"; the cloud and
        // polymer listeners get "6.1.0" and "6.4.0" in the same way.
        appComponentButton.addClickListener(new AppComponentDescriptionListener(this, app, "6.3.0"));
        layout.addComponent(appComponentButton, 0, 1);

        generateUiButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateUiComponent"));
        generateUiButton.setHeight("26px");
        // Only the generating actions are disabled in read-only mode; the description, properties,
        // cloud and custom-database links stay active.
        generateUiButton.setEnabled(!app.isReadOnly());
        generateUiButton.setStyleName("link");
        generateUiButton.addClickListener(new GenerateUiComponentListener(this));
        layout.addComponent(generateUiButton, 1, 1);

        cloudButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.cloudDeploymentSettings"));
        cloudButton.setHeight("26px");
        cloudButton.setStyleName("link");
        cloudButton.addClickListener(new CloudDeploymentSettingsListener(this, app, "6.1.0"));
        layout.addComponent(cloudButton, 0, 3);

        Button generateDynamicPluginButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateDynamicPlugin"));
        generateDynamicPluginButton.setHeight("26px");
        generateDynamicPluginButton.setEnabled(!app.isReadOnly());
        generateDynamicPluginButton.setStyleName("link");
        generateDynamicPluginButton.addClickListener(new GenerateDynamicPluginListener(this));
        layout.addComponent(generateDynamicPluginButton, 1, 2);

        Button editProperties = new StudioButton(messages.getMessage("ProjectNavigatorContent.appPropertiesEditBtn"));
        editProperties.setHeight("26px");
        editProperties.addStyleName("link");
        // The intersection cast makes the method reference Serializable, so the listener can be
        // serialized together with the button.
        editProperties.addClickListener((Button.ClickListener & Serializable)this::openAppPropertiesScreen);

        layout.addComponent(editProperties, 0, 2);

        Button customDbButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.customDb"));
        customDbButton.setWidthUndefined();
        customDbButton.setStyleName("link");
        customDbButton.addClickListener((Button.ClickListener & Serializable)this::openCustomDbScreen);
        layout.addComponent(customDbButton, 1, 3);

        return layout;
    }

    /**
     * A project whose module prefix is still "app" gets a yes/no prompt first. Yes opens the
     * settings screen and no does nothing; any other prefix opens it directly.
     */
    final void checkModulePrefix() {
        if ("app".equals(project.getModulePrefix())) {
            app.showConfirmDialog(messages.getMessage("ProjectNavigatorContent.projectHaveDefaultPrefix"),
                    messages.getMessage(CommonCaptions.YES),
                    messages.getMessage(CommonCaptions.NO),
                    yes -> {
                        if (yes) {
                            openSettingsScreen();
                        }
                    });
        } else {
            openSettingsScreen();
        }
    }

    /**
     * The screen is refreshed before navigation opens it.
     */
    private void openSettingsScreen() {
        ProjectSettingsScreen settingsScreen = app.createScreen(ProjectSettingsScreen.class);
        settingsScreen.refresh();
        navigation.open(settingsScreen);
    }

    /**
     * Each entry's caption offers to create or remove the module, depending on the project's
     * current flag. Three entries toggle a boolean Project property through createModuleButton;
     * the polymer entry instead gets a PolymerClientListener that receives its own button.
     */
    private PopupButton createModulesButton() {
        PopupButton manageModulesPopupButton = new PopupButton(messages.getMessage("ProjectNavigatorContent.manageModules"));
        manageModulesPopupButton.setHeight("26px");
        manageModulesPopupButton.addStyleName("link");

        VerticalLayout contentVLayout = new VerticalLayout();
        contentVLayout.setWidthUndefined();

        manageModulesPopupButton.setContent(contentVLayout);

        // The id "desktopClient" must name a boolean JavaBeans property of the project's class,
        // because toggleModule finds its getter and setter by that name.
        Button desktopButton = createModuleButton("desktop client", "desktopClient",
                manageModulesPopupButton, project.isDesktopClient());
        desktopButton.setHeight("26px");
        desktopButton.setEnabled(!app.isReadOnly());
        contentVLayout.addComponent(desktopButton);

        Button portalButton = createModuleButton("portal client", "portal",
                manageModulesPopupButton, project.isPortal());
        portalButton.setHeight("26px");
        portalButton.setEnabled(!app.isReadOnly());
        contentVLayout.addComponent(portalButton);

        Button polymerButton = createModuleMenuItem("polymer client",
                manageModulesPopupButton, project.isPolymerClient());
        polymerButton.addClickListener(new PolymerClientListener(this, app, "6.4.0", polymerButton));
        polymerButton.setHeight("26px");
        polymerButton.setEnabled(!app.isReadOnly());
        contentVLayout.addComponent(polymerButton);

        Button webToolkitButton = createModuleButton("web toolkit", "webToolkit",
                manageModulesPopupButton, project.isWebToolkit());
        webToolkitButton.setHeight("26px");
        webToolkitButton.setEnabled(!app.isReadOnly());
        contentVLayout.addComponent(webToolkitButton);

        return manageModulesPopupButton;
    }

    /**
     * Creating an extension is offered only when none exists and the app isn't read-only;
     * otherwise a tooltip explains why it is disabled. Editing theme variables needs the "halo"
     * extension.
     */
    private PopupButton createThemeButton() {
        PopupButton themeManagementPopupButton = new PopupButton(messages.getMessage("ProjectNavigatorContent.manageTheme"));
        themeManagementPopupButton.setHeight("26px");
        themeManagementPopupButton.addStyleName("link");

        VerticalLayout contentVLayout = new VerticalLayout();
        contentVLayout.setWidthUndefined();

        themeManagementPopupButton.setContent(contentVLayout);

        themeExtensionButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.createThemeExtensionButton"));
        themeExtensionButton.setHeight("26px");
        boolean hasThemeExtensions = themeManager.hasThemeExtensions();
        themeExtensionButton.setEnabled(!app.isReadOnly() && !hasThemeExtensions);
        if (hasThemeExtensions) {
            themeExtensionButton.setDescription(
                    messages.getMessage("ProjectNavigatorContent.themeExtensionDisabled")
            );
        }
        themeExtensionButton.setStyleName("link");
        // Both listeners close the popup before anything else happens.
        themeExtensionButton.addClickListener((Button.ClickListener & Serializable) event -> onCreateThemeClicked(themeManagementPopupButton, event));
        contentVLayout.addComponent(themeExtensionButton);

        editThemeButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.editThemeVariablesBtn"));
        editThemeButton.setHeight("26px");
        editThemeButton.setStyleName("link");
        editThemeButton.setEnabled(!app.isReadOnly() && themeManager.hasThemeExtension("halo"));
        editThemeButton.addClickListener((Button.ClickListener & Serializable) event -> openThemeVariablesScreen(themeManagementPopupButton, event));
        contentVLayout.addComponent(editThemeButton);

        return themeManagementPopupButton;
    }

    /**
     * The parent theme name fills the confirmation text, and the extension is created only after
     * the user confirms.
     */
    private void confirmCreateThemeExtension(String parentTheme) {
        String extTitle = String.format(messages.getMessage("ProjectNavigatorContent.createThemeExtensionConfirm"), parentTheme);
        app.showConfirmation(extTitle, () -> createThemeExtension(parentTheme));
    }

    /**
     * After the extension is created the service is reloaded, and the user is told through a
     * notification, a status-message event and a ProjectChangedEvent. The two theme buttons are
     * then re-evaluated from the theme manager's current state.
     */
    final void createThemeExtension(String parentTheme) {
        themeManager.createThemeExtension(parentTheme);
        cubaService.reload();

        String title = messages.getMessage("ProjectNavigatorContent.themeExtensionCreated");
        app.showNotification(title);

        eventBus.post(new StatusMessageEvent(title));
        eventBus.post(new ProjectChangedEvent());

        boolean hasThemeExtensions = themeManager.hasThemeExtensions();
        // This recomputation looks only at the existing extensions.
        themeExtensionButton.setEnabled(!hasThemeExtensions);
        if (hasThemeExtensions) {
            themeExtensionButton.setDescription(
                    messages.getMessage("ProjectNavigatorContent.themeExtensionDisabled")
            );
        }

        boolean isHaloEnabled = themeManager.hasThemeExtension("halo");
        editThemeButton.setEnabled(isHaloEnabled);
    }

    /**
     * Adds a second click listener that starts the toggle flow for the property named by id. The
     * confirmation key prefix gets "create" or "remove" appended in toggleModule.
     */
    private Button createModuleButton(String module, String id, PopupButton popup, boolean isCaptionModuleMode) {
        Button menuItem = createModuleMenuItem(module, popup, isCaptionModuleMode);
        menuItem.addClickListener((Button.ClickListener & Serializable) event -> toggleModule(module, id, "ProjectNavigatorContent.moduleConfirmation.", menuItem));
        return menuItem;
    }

    /**
     * Every module entry closes the popup on click; the caption depends on whether the module is
     * currently present.
     */
    private Button createModuleMenuItem(String module, PopupButton manageModulesPopupButton, boolean isCaptionModuleMode) {
        Button polymerButton = new StudioButton(getModuleCaption(module, isCaptionModuleMode));
        polymerButton.addClickListener((Button.ClickListener & Serializable) event -> manageModulesPopupButton.setPopupVisible(false));
        polymerButton.setStyleName("link");
        return polymerButton;
    }

    /**
     * Returns without action if the modify check fails. Otherwise it scans the project class's
     * bean properties for the one named id, reads its current Boolean and asks to set the
     * opposite. For "portal" with the flag false, add is true and the prompt comes from
     * "ProjectNavigatorContent.moduleConfirmation.create" formatted with "portal client".
     */
    private void toggleModule(String module, String id, String confirmationKey, Button sourceBtn) {
        if (!permissions.checkCanModify(true)) {
            return;
        }

        boolean add;
        Method writeMethod;
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(project.getClass());
            PropertyDescriptor res = null;
            for (final PropertyDescriptor propertyDescriptor : beanInfo.getPropertyDescriptors()) {
                if (id.equals(propertyDescriptor.getName())) {
                    res = propertyDescriptor;
                    break;
                }
            }
            // An unknown property id throws here, and the catch below wraps it like any reflection
            // failure.
            if (res == null) {
                throw new RuntimeException("Property " + id + " not found in Project class");
            }
            writeMethod = res.getWriteMethod();
            Method readMethod = res.getReadMethod();
            // A null Boolean from the getter fails on unboxing and is also wrapped as a reflection
            // exception.
            add = !(Boolean) readMethod.invoke(project);
        } catch (Exception e) {
            throw new RuntimeException("Reflection exception", e);
        }

        String actionOnModuleCaption = add ? "create" : "remove";
        String message = messages.formatMessage(confirmationKey + actionOnModuleCaption, new Object[]{module});
        // The setter and the target value go to ModuleToggleHandler, which runs only if the user
        // confirms; nothing is written before that.
        app.showConfirmation(message, new ModuleToggleHandler(this, writeMethod, add, module, sourceBtn));
    }

    /**
     * With isModuleMode true the caption offers removal, for example of "web toolkit"; with false
     * it offers creation.
     */
    private String getModuleCaption(String module, boolean isModuleMode) {
        return isModuleMode
                ? messages.formatMessage("ProjectNavigatorContent.removeModule", new Object[]{module})
                : messages.formatMessage("ProjectNavigatorContent.createNewModule", new Object[]{module});
    }

    /**
     * Nothing opens when the modify check fails.
     */
    final void openPlatformScreen() {
        if (permissions.checkCanModify(true)) {
            PlatformScreen screen = app.createScreen(PlatformScreen.class);
            navigation.open(screen);
        }
    }

    @Override
    public void onSelectionChanged(@Nullable StudioScreen previous, @Nullable StudioScreen current) {
        // Despite its name, isPlatform is true when the current screen is not a PlatformScreen, so
        // the edit button is disabled only while that screen is shown. A null current screen
        // leaves it enabled.
        boolean isPlatform = !(current instanceof PlatformScreen);
        editButton.setEnabled(isPlatform);

        // The cloud button follows the same rule for CloudSettingsScreen.
        if (cloudButton != null) {
            boolean isCloud = !(current instanceof CloudSettingsScreen);
            cloudButton.setEnabled(isCloud);
        }
    }

    /**
     * Puts the caption and the value in the next two cells, then newLine moves to the next row.
     * Undefined sizes let both labels keep their natural width.
     */
    private void addLabeledRow(GridLayout infoLayout, String labelText, Label value) {
        Label label = new Label(labelText);
        label.setSizeUndefined();
        infoLayout.addComponent(label);

        value.setSizeUndefined();
        infoLayout.addComponent(value);

        infoLayout.newLine();
    }

    /**
     * The UI update for the changed module runs inside app.accessSynchronously through a
     * ModuleStateUpdater.
     */
    @Subscribe
    public void onModuleEvent(final ModuleChangedEvent event) {
        ProjectModule module = event.getModule();
        app.accessSynchronously(new ModuleStateUpdater(this, module));
    }

    @Subscribe
    public void onTomcatPathChanged(TomcatPathChangedEvent event) {
        // The text is recomputed, so the relative-or-absolute rule of getTomcatPathText applies to
        // the new path.
        app.accessSynchronously(() -> tomcatPathLabel.setValue(getTomcatPathText()));
    }

    @Subscribe
    public void onGitHeadChanged(FileChangedEvent event) {
        // Only changes to a repository's HEAD file trigger a refresh; all other file events are
        // ignored.
        if (event.getPath().endsWith(".git/HEAD")) {
            app.accessSynchronously(this::refreshGitInfo);
        }
    }

    /**
     * The git info is refreshed before the labels read it, so a repository created later makes
     * both labels visible and a removed one hides them.
     */
    private void refreshGitInfo() {
        gitInfo.refresh();
        gitBranchLabel.setValue(gitInfo.getBranch());
        gitLabel.setVisible(gitInfo.isGitRepository());
        gitBranchLabel.setVisible(gitInfo.isGitRepository());
    }

    /**
     * The major version must appear exactly in the "ignoredMajorReleases" list.
     */
    private boolean isMajorIgnored(String majorVersion) {
        String ignoredReleases = project.getSettingValue("ignoredMajorReleases");
        return containsRelease(ignoredReleases, majorVersion);
    }

    /**
     * The minor check cascades: it is ignored when listed itself or when its major, from
     * ProjectGroupUtils.getMajorVersion, is ignored.
     */
    private boolean isMinorIgnored(String majorVersion) {
        String ignoredReleases = project.getSettingValue("ignoredMinorReleases");
        return isMajorIgnored(ProjectGroupUtils.getMajorVersion(majorVersion))
                || containsRelease(ignoredReleases, majorVersion);
    }

    /**
     * The bug-fix check cascades through the minor check, so ignoring a major line also suppresses
     * every minor and bug-fix notice in it.
     */
    private boolean isBugFixIgnored(String majorVersion) {
        String ignoredReleases = project.getSettingValue("ignoredBugFixReleases");
        return isMinorIgnored(ProjectGroupUtils.getMinorVersion(majorVersion))
                || containsRelease(ignoredReleases, majorVersion);
    }

    /**
     * The stored setting is one string of semicolon-separated versions. The version must equal
     * one of them. A null or empty setting means nothing is ignored.
     */
    private boolean containsRelease(String ignoredReleases, String majorVersion) {
        // For a setting of "6.4.1;6.4.2", "6.4.2" matches, but "6.4" doesn't, because the whole
        // entry must match.
        return !StringUtils.isEmpty(ignoredReleases)
                && Arrays.asList(ignoredReleases.split(";")).contains(majorVersion);
    }

    /**
     * Appends the version to the semicolon-separated setting, adding the separator only when the
     * current value doesn't already end with one, so "6.4.1" followed by "6.4.2" gives
     * "6.4.1;6.4.2". An existing entry is not checked, so the same version can be appended twice.
     * The project is saved right away.
     */
    final void addIgnoredRelease(String version, String id) {
        String currentValue = project.getSettingValue(id);
        if (Strings.isNullOrEmpty(currentValue)) {
            project.getSettings().put(id, new SettingValue(version, SettingType.STRING));

        } else {
            StringBuilder sb = new StringBuilder(currentValue);
            if (!currentValue.endsWith(";")) {
                sb.append(';');
            }
            sb.append(version);
            project.getSettings().put(id, new SettingValue(sb.toString(), SettingType.STRING));
        }

        projectSaver.save(project);
    }

    /**
     * Requires updateLayout to exist, so it may only run after createUpdateLayout. The layout
     * stays visible only while at least one notice is visible; an empty layout is hidden.
     */
    final void updateVisibility() {
        if (updateLayout.getComponentCount() == 0) {
            updateLayout.setVisible(false);
        }

        boolean visible = false;
        for (Component component : updateLayout) {
            if (component.isVisible()) {
                visible = true;
                break;
            }
        }

        updateLayout.setVisible(visible);
    }

    /**
     * Focuses the edit button, which exists once the constructor has run.
     */
    public void focusDefaultButton() {
        editButton.focus();
    }

    /**
     * A protected factory, so a subclass can supply a different window for choosing the parent
     * theme.
     */
    protected ThemeExtensionWindow createThemeWindow() {
        return new ThemeExtensionWindow(this);
    }

    private void openThemeVariablesScreen(PopupButton popupButton, Button.ClickEvent event) {
        popupButton.setPopupVisible(false);
        ThemeVariablesScreen screen = app.createScreen(ThemeVariablesScreen.class);
        navigation.open(screen);
    }

    /**
     * The popup closes even when the modify check then fails. With neither the "havana" nor the
     * "halo" extension, a modal window offers the choice. With only one present, the other is
     * offered through a confirmation. With both present, nothing happens.
     */
    private void onCreateThemeClicked(PopupButton popupButton, Button.ClickEvent event) {
        popupButton.setPopupVisible(false);
        if (!permissions.checkCanModify(true)) {
            return;
        }

        boolean hasHavana = themeManager.hasThemeExtension("havana");
        boolean hasHalo = themeManager.hasThemeExtension("halo");
        if (!hasHavana && !hasHalo) {
            ThemeExtensionWindow window = createThemeWindow();
            window.setModal(true);
            app.addWindow(window);
        } else if (!hasHavana) {
            confirmCreateThemeExtension("havana");
        } else if (!hasHalo) {
            confirmCreateThemeExtension("halo");
        }
    }

    /**
     * The custom database screen opens without a modify check, unlike the platform screen.
     */
    private void openCustomDbScreen(Button.ClickEvent event) {
        CustomDbScreen screen = app.createScreen(CustomDbScreen.class);
        navigation.open(screen);
    }

    /**
     * The properties screen also opens without a modify check.
     */
    private void openAppPropertiesScreen(Button.ClickEvent event) {
        AppPropertiesScreen screen = app.createScreen(AppPropertiesScreen.class);
        navigation.open(screen);
    }
}
