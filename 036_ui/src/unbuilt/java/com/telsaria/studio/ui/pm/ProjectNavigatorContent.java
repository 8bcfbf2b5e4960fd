/*
 * Side panel shown for an open project. From top to bottom it holds a button bar (edit, settings,
 * statistics), an info grid with the path, namespace, root package, Tomcat path and main database
 * URL and user, an updates area that only platform-group projects get, and a grid of links for
 * module, theme-extension, component, deployment and plugin actions. The constructor registers
 * with the navigator and the event bus; unregister undoes the bus part. Release notices compare
 * the project's base-group version with versions from ReleaseChecker and skip any listed in
 * ';'-separated ignore settings, which addIgnoredRelease extends and saves. Separate listener
 * classes hold this object and call its package-private final methods.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.project.ProjectInfo;
import com.telsaria.studio.backend.project.ProjectService;
import com.telsaria.studio.backend.project.ModuleService;
import com.telsaria.studio.backend.project.ThemeExtensionService;
import com.telsaria.studio.backend.project.ThemeDeployer;
import com.telsaria.studio.backend.project.ReleaseChecker;
import com.telsaria.studio.backend.project.SettingsSaver;
import com.telsaria.studio.backend.settings.SettingType;
import com.telsaria.studio.backend.settings.SettingValue;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.ProjectManager;
import com.telsaria.studio.common.events.AppLockHolder;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.events.ModelRefreshedEvent;
import com.telsaria.studio.common.events.ProjectPathChangedEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.ActiveView;
import com.telsaria.studio.ui.wizard.ModuleWizard;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.DialogConfirmer;
import com.telsaria.studio.ui.app.NavigatorContent;
import com.telsaria.studio.ui.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.common.ButtonIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.componentgen.ComponentGenerationPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vaadin.hene.popupbutton.PopupButton;

public class ProjectNavigatorContent extends VerticalLayout implements NavigatorContent {

    protected final Project project;
    protected final App app;
    protected final AppNavigator navigator;
    protected final EventBus eventBus;
    protected final Messages messages;
    protected final Configuration options;
    protected final ProjectService projectService;
    /**
     * Filled in while the layouts are built. onSelectionChanged reads the edit and cloud buttons,
     * onProjectPathChanged updates the Tomcat label, onThemeExtensionCreated refreshes the theme
     * button, and createUpdatesLayout reuses the updates layout.
     */
    protected Button editButton;
    protected Button cloudSettingsButton;
    protected Label namespaceLabel;
    protected Label rootPackageLabel;
    protected Label tomcatPathLabel;
    protected Label dbUrlLabel;
    protected Label dbUserLabel;
    protected Button themeExtensionButton;
    protected VerticalLayout updatesLayout;
    protected final ModuleService moduleService;
    protected final ThemeExtensionService themeExtensionService;
    protected final ThemeDeployer themeDeployer;
    protected final ProjectInfo projectInfo;
    protected final ReleaseChecker releaseChecker;
    protected final SettingsSaver settingsSaver;
    protected final DialogConfirmer dialogConfirmer;
    protected ProjectManager session;

    private static final Log log = LogFactory.getLog(ProjectNavigatorContent.class);
    protected Button generateUiComponentButton;

    public ProjectNavigatorContent(Project project, App app, AppNavigator navigator, EventBus eventBus,
                                   Messages messages, Configuration options, ProjectService projectService,
                                   ModuleService moduleService, ThemeExtensionService themeExtensionService,
                                   ThemeDeployer themeDeployer, ProjectInfo projectInfo,
                                   ReleaseChecker releaseChecker, SettingsSaver settingsSaver,
                                   DialogConfirmer dialogConfirmer,
                                   ProjectManager session) {
        this.project = project;
        this.app = app;
        this.navigator = navigator;
        this.eventBus = eventBus;
        this.messages = messages;
        this.options = options;
        this.projectService = projectService;
        this.moduleService = moduleService;
        this.themeExtensionService = themeExtensionService;
        this.themeDeployer = themeDeployer;
        this.projectInfo = projectInfo;
        this.releaseChecker = releaseChecker;
        this.settingsSaver = settingsSaver;
        this.dialogConfirmer = dialogConfirmer;
        this.session = session;

        setSizeFull();
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // Registering with the event bus delivers the @Subscribe handlers below; unregister
        // removes it again when the object is destroyed.
        navigator.register(this);
        eventBus.register(this);

        // The order of the addComponent calls sets the vertical order. The info panel gets expand
        // ratio 1, so it takes the height the other parts leave over.
        addComponent(createButtonsPanel());

        StudioPanel infoPanel = new StudioPanel();
        infoPanel.setSizeFull();

        // Relies on the StudioPanel content being a VerticalLayout; any other content type makes
        // this cast throw.
        VerticalLayout infoPanelCnt = (VerticalLayout) infoPanel.getContent();
        infoPanelCnt.setSpacing(true);
        infoPanel.addComponent(createInfoLayout());
        addComponent(infoPanel);
        setExpandRatio(infoPanel, 1);

        // Only projects whose base group is named "platform" get an updates area; for all others
        // updatesLayout stays null.
        if ("platform".equals(project.getBaseProjectsGroup().getName())) {
            addComponent(createUpdatesLayout());
        }

        addComponent(createBottomLayout());
    }

    @PreDestroy
    public void unregister() {
        eventBus.unregister(this);
    }

    private GridLayout createInfoLayout() {
        // Starts as 2x2. addInfoRow adds components at the cursor and then moves to a new line,
        // and the grid grows as rows are added, so it ends up with six rows.
        GridLayout layout = new GridLayout(2, 2);
        layout.addStyleName("vertical-spacing-off");
        layout.setSpacing(true);
        layout.setMargin(true);

        Label pathLab = new Label(project.getPath());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.path"), pathLab);

        namespaceLabel = new Label(project.getNamespace());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.namespace"), namespaceLabel);

        rootPackageLabel = new Label(project.getRootPackage());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.rootPackage"), rootPackageLabel);

        tomcatPathLabel = new Label(getRelativeTomcatPath());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.tomcatPath"), tomcatPathLabel);

        DbProperties dbProperties = project.getMainDbProperties();
        dbUrlLabel = new Label(dbProperties.getUrl());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.dbNameLab"), dbUrlLabel);
        dbUserLabel = new Label(dbProperties.getUser());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.dbUserLab"), dbUserLabel);

        return layout;
    }

    /**
     * The first call creates the layout; later calls empty the same instance and fill it again, so
     * a layout already on screen is updated in place.
     */
    final Layout createUpdatesLayout() {
        if (updatesLayout == null) {
            updatesLayout = new VerticalLayout();
            updatesLayout.setMargin(true);
            updatesLayout.setSpacing(true);
        } else
            updatesLayout.removeAllComponents();

        // Any Throwable from the checker or from version handling is logged and swallowed. Notices
        // added before the failure stay, and the visibility update below still runs.
        try {
            String platformProjectVersion = project.getBaseProjectsGroup().getVersion();
            String newBugFixVersion = releaseChecker.getNewBugFixVersion(projectInfo.getPlatformVersion(),
                    platformProjectVersion);
            // A bug-fix notice needs a version newer than the project's full version that is not
            // on any ignore list; isBugFixReleaseIgnored also checks the minor and major lists.
            if (newBugFixVersion != null
                    && ProjectGroupUtils.compareVersions(newBugFixVersion, platformProjectVersion) > 0
                    && !isBugFixReleaseIgnored(newBugFixVersion)) {
                // The first two dot-separated parts form the release page name, for example "6.5"
                // from "6.5.3", and the full version goes after "#". A version with fewer than two
                // parts throws here and ends up in the catch below.
                String[] parts = newBugFixVersion.split("\\.");
                String minorVersion = parts[0] + '.' + parts[1];
                String url = String.format("http://files.vendor.example/releases/release-%s.html%s",
                        minorVersion, "#" + newBugFixVersion);

                // "ignoredBugFixReleases" is the same setting name isBugFixReleaseIgnored reads,
                // so ignoring this notice affects the check above.
                ReleaseNoticeLayout releaseNoticeLayout = new ReleaseNoticeLayout(this, "ProjectNavigatorContent.newBugFix", newBugFixVersion,
                        url, "ignoredBugFixReleases", "ProjectNavigatorContent.confirmIgnoreBugfixRelease");

                updatesLayout.addComponent(releaseNoticeLayout);
            }

            String newMinorVersion = releaseChecker.getNewMinorVersion(projectInfo.getPlatformVersion(),
                    platformProjectVersion);
            // The new minor version is compared with ProjectGroupUtils.toMinorVersion of the
            // project version, not with the full version.
            if (newMinorVersion != null && ProjectGroupUtils.compareVersions(newMinorVersion,
                    ProjectGroupUtils.toMinorVersion(platformProjectVersion)) > 0
                    && !isMinorReleaseIgnored(newMinorVersion)) {
                String url = String.format("http://files.vendor.example/releases/release-%s.html%s",
                        newMinorVersion, "");

                ReleaseNoticeLayout releaseNoticeLayout = new ReleaseNoticeLayout(this, "ProjectNavigatorContent.newMinor", newMinorVersion,
                        url, "ignoredMinorReleases", "ProjectNavigatorContent.confirmIgnoreMinorRelease");

                updatesLayout.addComponent(releaseNoticeLayout);
            }

            // Unlike the two checks above, the major lookup takes only the studio's platform
            // version; the project version comes into play only in the comparison below.
            String newMajorVersion = releaseChecker.getNewMajorVersion(projectInfo.getPlatformVersion());

            if (newMajorVersion != null) {
                String platformProjectMajorVersion = ProjectGroupUtils.toMajorVersion(platformProjectVersion);
                if (ProjectGroupUtils.compareVersions(newMajorVersion, platformProjectMajorVersion) > 0
                        && !isMajorReleaseIgnored(newMajorVersion)) {
                    // The major release page name is the major version with ".0" appended.
                    String url = String.format("http://files.vendor.example/releases/release-%s.html%s",
                            newMajorVersion + ".0", "");

                    ReleaseNoticeLayout releaseNoticeLayout = new ReleaseNoticeLayout(this, "ProjectNavigatorContent.newMajor", newMajorVersion,
                            url, "ignoredMajorReleases", "ProjectNavigatorContent.confirmIgnoreMajorRelease");

                    updatesLayout.addComponent(releaseNoticeLayout);

                    boolean isVisible = ProjectGroupUtils.compareVersions(newMajorVersion, platformProjectMajorVersion) > 0
                            && !isMajorReleaseIgnored(newMajorVersion);
                    releaseNoticeLayout.setVisible(isVisible);
                }
            }
        }
        catch (Throwable ex) {
            log.warn("Error when creating update layout", ex);
        }

        // Hides the whole updates area when no notice is visible, including when nothing was
        // added.
        updateUpdatesLayoutVisibility();

        return updatesLayout;
    }

    /**
     * "<unknown>" is returned as is before any Path parsing. Path.startsWith compares whole name
     * elements, so with project /work/app a Tomcat path /work/app/deploy/tomcat becomes
     * "deploy/tomcat", while /work/app2/tomcat stays absolute.
     */
    final String getRelativeTomcatPath() {
        if ("<unknown>".equals(project.getTomcatPath())) {
            return project.getTomcatPath();
        } else {
            Path projectPath = Paths.get(project.getPath());
            Path tomcatPath = Paths.get(project.getTomcatPath());
            if (tomcatPath.startsWith(projectPath)) {
                return projectPath.relativize(tomcatPath).toString();
            } else {
                return project.getTomcatPath();
            }
        }
    }

    private HorizontalLayout createButtonsPanel() {
        HorizontalLayout buttonsBar = new HorizontalLayout();
        buttonsBar.setWidth(100, Unit.PERCENTAGE);
        buttonsBar.addStyleName("navigator-buttons-panel");

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT), ButtonIcon.EDIT);
        editButton.addStyleName("borderless");
        editButton.addClickListener(new ProjectEditClickListener(this));
        buttonsBar.addComponent(editButton);

        Button settingsButton = new StudioButton(messages.getMessage(MessageKeys.SETTINGS), FontAwesome.GEARS);
        // Busy state is read once when the bar is built; nothing in this class enables the button
        // again later.
        settingsButton.setEnabled(!app.isBusy());
        settingsButton.addStyleName("borderless");
        settingsButton.addClickListener(new ProjectSettingsClickListener(this));
        buttonsBar.addComponent(settingsButton);

        Button statButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.statistics"));
        statButton.setIcon(FontAwesome.BAR_CHART);
        statButton.setStyleName("borderless");
        statButton.addStyleName("button-stat");
        statButton.addClickListener(new ProjectStatisticsClickListener(this));
        buttonsBar.addComponent(statButton);
        // With expand ratio 1 the statistics button's slot takes the leftover width, and right
        // alignment puts the button at the far right of the bar.
        buttonsBar.setExpandRatio(statButton, 1);
        buttonsBar.setComponentAlignment(statButton, Alignment.MIDDLE_RIGHT);

        return buttonsBar;
    }

    /**
     * Counts five of the project's model collections into an HTML list and shows it in a 350-pixel
     * dialog with one OK button and no callback.
     */
    final void showStatistics() {
        StringBuilder message = new StringBuilder();
        message.append("<ul>");

        message.append("<li>Entities - ")
                .append(project.getEntities().size())
                .append("</li>");

        message.append("<li>Enumerations - ")
                .append(project.getEnums().size())
                .append("</li>");

        message.append("<li>Entity listeners - ")
                .append(project.getEntityListeners().size())
                .append("</li>");

        message.append("<li>Screens - ")
                .append(project.getScreens().size())
                .append("</li>");

        message.append("<li>Services - ")
                .append(project.getServices().size())
                .append("</li>");

        message.append("</ul>");

        app.showDialog(messages.getMessage("ProjectNavigatorContent.statistics"), message.toString(),
                new String[] {messages.getMessage(MessageKeys.OK)}, null)
                .setWidth(350, Unit.PIXELS);
    }

    private Layout createBottomLayout() {
        // Declared 2x4, but only the first three rows are filled; links are placed by explicit
        // column and row.
        GridLayout gridLayout = new GridLayout(2, 4);
        gridLayout.setStyleName("project-bottom-layout");
        gridLayout.setMargin(new MarginInfo(false, true, true, true));
        gridLayout.setWidth("100%");
        gridLayout.setHeightUndefined();

        gridLayout.addComponent(createModuleButton(), 0, 0);
        themeExtensionButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.createThemeExtensionButton"));
        themeExtensionButton.setHeight("26px");
        // Disabled while the app is busy or once a theme extension exists. onThemeExtensionCreated
        // evaluates it again, but without the busy check.
        themeExtensionButton.setEnabled(!app.isBusy() && !themeExtensionService.hasThemeExtension());
        themeExtensionButton.setStyleName("link");
        themeExtensionButton.addClickListener(new ThemeExtensionClickListener(this));
        gridLayout.addComponent(themeExtensionButton, 1, 0);

        Button appComponentDescriptionButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.appComponentDescription"));
        appComponentDescriptionButton.setHeight("26px");
        appComponentDescriptionButton.addStyleName("link");
        // "6.3.0" is the minimum platform version handed to this listener; the cloud and polymer
        // listeners get "6.1.0" and "6.4.0".
        appComponentDescriptionButton.addClickListener(new AppComponentDescriptionClickListener(this, app, "6.3.0"));
        gridLayout.addComponent(appComponentDescriptionButton, 0, 1);

        generateUiComponentButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateUiComponent"));
        generateUiComponentButton.setHeight("26px");
        generateUiComponentButton.setEnabled(!app.isBusy());
        generateUiComponentButton.setStyleName("link");
        generateUiComponentButton.addClickListener(new GenerateUiComponentClickListener(this));
        gridLayout.addComponent(generateUiComponentButton, 1, 1);

        cloudSettingsButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.cloudDeploymentSettings"));
        cloudSettingsButton.setHeight("26px");
        cloudSettingsButton.setStyleName("link");
        cloudSettingsButton.addClickListener(new CloudDeploymentClickListener(this, app, "6.1.0"));
        gridLayout.addComponent(cloudSettingsButton, 0, 2);

        Button dynamicPluginButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateDynamicPlugin"));
        dynamicPluginButton.setHeight("26px");
        dynamicPluginButton.setEnabled(!app.isBusy());
        dynamicPluginButton.setStyleName("link");
        dynamicPluginButton.addClickListener(new GenerateDynamicPluginClickListener(this));
        gridLayout.addComponent(dynamicPluginButton, 1, 2);
        return gridLayout;
    }

    /**
     * When the module prefix is exactly "app", module creation goes ahead only after a Yes in the
     * confirm dialog; any other prefix creates the module at once.
     */
    final void checkPrefixAndCreateModule() {
        if ("app".equals(project.getModulePrefix())) {
            app.showConfirmDialog(messages.getMessage("ProjectNavigatorContent.projectHaveDefaultPrefix"),
                    messages.getMessage(MessageKeys.YES),
                    messages.getMessage(MessageKeys.NO),
                    confirmed -> {
                        if (confirmed)
                            createModule();
                    });
        } else
            createModule();
    }

    /**
     * The wizard is initialized before navigation, so the navigator receives a ready window.
     */
    private void createModule() {
        ModuleWizard moduleWizard = app.openWindow(ModuleWizard.class);
        moduleWizard.initialize();
        navigator.navigate(moduleWizard);
    }

    private PopupButton createModuleButton() {
        PopupButton popupButton = new PopupButton(messages.getMessage("ProjectNavigatorContent.createModule"));
        popupButton.setHeight("26px");
        popupButton.addStyleName("link");

        VerticalLayout layout = new VerticalLayout();
        layout.setWidthUndefined();
        popupButton.setContent(layout);

        // Each popup item is disabled while the app is busy or when the project already has that
        // kind of module. Desktop, portal and web toolkit go through the shared confirmation; the
        // polymer item uses its own version-gated listener.
        Button popupDesktopButton = setupNewModuleButton("desktop client", "desktopClient", popupButton);
        popupDesktopButton.setHeight("26px");
        popupDesktopButton.setEnabled(!app.isBusy() && !(project.isDesktopClient()));
        layout.addComponent(popupDesktopButton);

        Button popupPortalButton = setupNewModuleButton("portal client", "portal", popupButton);
        popupPortalButton.setHeight("26px");
        popupPortalButton.setEnabled(!app.isBusy() && !(project.isPortal()));
        layout.addComponent(popupPortalButton);

        Button createPolymerClientAppModuleButton = createNewModuleButton("polymer client", popupButton);
        createPolymerClientAppModuleButton.addClickListener(
                new PolymerClientModuleClickListener(this, app, "6.4.0", createPolymerClientAppModuleButton));

        createPolymerClientAppModuleButton.setHeight("26px");
        createPolymerClientAppModuleButton.setEnabled(!app.isBusy() && !(project.isPolymerClient()));
        layout.addComponent(createPolymerClientAppModuleButton);

        Button popupWebButton = setupNewModuleButton("web toolkit", "webToolkit", popupButton);
        popupWebButton.setHeight("26px");
        popupWebButton.setEnabled(!app.isBusy() && !(project.isWebToolkit()));
        layout.addComponent(popupWebButton);

        return popupButton;
    }

    private void confirmCreateThemeExtension(String themeName) {
        String message = String.format(messages.getMessage("ProjectNavigatorContent.createThemeExtensionConfirm"), themeName);
        app.showConfirmDialog(message, new ThemeExtensionConfirmListener(this, themeName));
    }

    /**
     * Creates and deploys the theme extension, tells the user, then posts a history event and a
     * model refresh before re-evaluating the button, which then normally becomes disabled.
     */
    final void onThemeExtensionCreated(String themeName) {
        themeExtensionService.createThemeExtension(themeName);
        themeDeployer.deploy();
        String details = messages.getMessage("ProjectNavigatorContent.themeExtensionCreated");
        app.showNotification(details);
        eventBus.post(new HistoryEvent(details));
        eventBus.post(new ModelRefreshedEvent());
        themeExtensionButton.setEnabled(!themeExtensionService.hasThemeExtension());
    }

    /**
     * The item gets two listeners: one from createNewModuleButton that closes the popup, and one
     * added here that asks for confirmation. The intersection cast makes the lambdas serializable,
     * like Vaadin components and their listeners.
     */
    private Button setupNewModuleButton(String moduleType, String projectKey, PopupButton popupButton) {
        Button popupButtonItem = createNewModuleButton(moduleType, popupButton);
        popupButtonItem.addClickListener((Button.ClickListener & Serializable) event -> {
            String confirmation = messages.getMessage("ProjectNavigatorContent.createNewModuleConfirmation", moduleType);
            confirmAndCreateModule(moduleType, projectKey, confirmation, popupButtonItem);
        });

        return popupButtonItem;
    }

    private Button createNewModuleButton(String moduleType, PopupButton popupButton) {
        Button popupButtonItem = new StudioButton(messages.getMessage("ProjectNavigatorContent.createNewModule", moduleType));
        popupButtonItem.addClickListener((Button.ClickListener & Serializable) e -> popupButton.setPopupVisible(false));
        popupButtonItem.setStyleName("link");

        return popupButtonItem;
    }

    /**
     * When dialogConfirmer.confirm(true) returns false, nothing is shown and no module is created;
     * otherwise creation waits for the confirm dialog's listener.
     */
    final void confirmAndCreateModule(String moduleType, String projectKey, String confirmation, Button componentToHide) {
        if (!dialogConfirmer.confirm(true))
            return;
        app.showConfirmDialog(confirmation, new CreateModuleConfirmListener(this, projectKey, moduleType, componentToHide));
    }

    final void openNewUiComponent() {
        if (!dialogConfirmer.confirm(true))
            return;
        ComponentGenerationPage componentGenerationPage = app.openWindow(ComponentGenerationPage.class);
        navigator.navigate(componentGenerationPage);
    }

    @Override
    public void onSelectionChanged(@Nullable ActiveView oldViewPanel, @Nullable ActiveView newViewPanel) {
        // Edit is disabled while the properties page is the active view. The cloud button is
        // checked for null because onSelectionChanged may be called before it has been built.
        boolean enabled = !(newViewPanel instanceof ProjectPropertiesPage);
        editButton.setEnabled(enabled);

        if (cloudSettingsButton != null) {
            enabled = !(newViewPanel instanceof DeploymentDesignPage);
            cloudSettingsButton.setEnabled(enabled);
        }
    }

    /**
     * Each row is a caption cell and a value cell; newLine then moves the cursor to the start of
     * the next row.
     */
    private void addInfoRow(GridLayout layout, String caption, Label label) {
        Label captionLabel = new Label(caption);
        captionLabel.setSizeUndefined();
        layout.addComponent(captionLabel);

        label.setSizeUndefined();
        layout.addComponent(label);

        layout.newLine();
    }

    /**
     * Handles AppLockHolder events: their change tracker is handed to ChangeTrackerRunnable, which
     * runs through app.accessSynchronously.
     */
    @Subscribe
    public void onProjectStructureChanged(AppLockHolder eventData) {
        ChangeTracker changeTracker = eventData.getChangeTracker();

        app.accessSynchronously(new ChangeTrackerRunnable(this, changeTracker));
    }

    @Subscribe
    public void onProjectPathChanged(ProjectPathChangedEvent event) {
        // Recomputes the label from the project's current paths, so a Tomcat path that moves under
        // the project directory is shown as relative.
        app.accessSynchronously(() -> {
            tomcatPathLabel.setValue(getRelativeTomcatPath());
        });
    }

    private boolean isMajorReleaseIgnored(String releaseVersion) {
        String ignoredMajorReleases = project.getStringSetting("ignoredMajorReleases");
        return containsIgnoredVersion(ignoredMajorReleases, releaseVersion);
    }

    private boolean isMinorReleaseIgnored(String releaseVersion) {
        String ignoredMinorReleases = project.getStringSetting("ignoredMinorReleases");
        // Ignoring cascades downward: a minor release counts as ignored when its major form is
        // ignored, and a bug-fix release when its minor form is ignored, so one major entry can
        // hide all three kinds of notice.
        return isMajorReleaseIgnored(ProjectGroupUtils.toMajorVersion(releaseVersion))
                || containsIgnoredVersion(ignoredMinorReleases, releaseVersion);
    }

    private boolean isBugFixReleaseIgnored(String releaseVersion) {
        String ignoredBugFixReleases = project.getStringSetting("ignoredBugFixReleases");
        return isMinorReleaseIgnored(ProjectGroupUtils.toMinorVersion(releaseVersion))
                || containsIgnoredVersion(ignoredBugFixReleases, releaseVersion);
    }

    /**
     * A null or empty setting ignores nothing. The version is compared with each ';'-separated
     * entry of the setting.
     */
    private boolean containsIgnoredVersion(String ignoredReleases, String newReleaseVersion) {
        // Entries must match exactly, so an entry "6.5" does not ignore "6.5.0".
        return !StringUtils.isEmpty(ignoredReleases) && Arrays.asList(ignoredReleases.split(";")).contains(newReleaseVersion);
    }

    /**
     * Appends to the ';'-separated list, adding ';' only if missing: "6.4" and "6.4;" both become
     * "6.4;6.5" when "6.5" is added. Duplicates are not checked, and the whole project settings
     * are saved afterwards.
     */
    final void addIgnoredRelease(String releaseVersion, String settingName) {
        String setting = project.getStringSetting(settingName);

        if (Strings.isNullOrEmpty(setting)) {
            project.getSettings().put(settingName, new SettingValue(releaseVersion, SettingType.STRING));
        } else {
            StringBuilder newSetting = new StringBuilder(setting);
            if (!setting.endsWith(";"))
                newSetting.append(';');
            newSetting.append(releaseVersion);
            project.getSettings().put(settingName, new SettingValue(newSetting.toString(), SettingType.STRING));
        }

        settingsSaver.save(project);
    }

    final void updateUpdatesLayoutVisibility() {
        if (updatesLayout.getComponentCount() == 0)
            updatesLayout.setVisible(false);

        // the layout is shown only while at least one release notice is visible
        boolean isVisible = false;
        for (Component component : updatesLayout) {
            if (component.isVisible()) {
                isVisible = true;
                break;
            }
        }
        updatesLayout.setVisible(isVisible);
    }

    /**
     * Protected factory, so a subclass can supply a different UpdatesView.
     */
    protected UpdatesView createUpdatesView() {
        return new UpdatesView(this);
    }
}
