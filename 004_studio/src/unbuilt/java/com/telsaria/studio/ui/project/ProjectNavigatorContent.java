/*
 * Builds the project navigator panel: a top row of edit, settings and statistics buttons, a grid
 * of project facts, an optional section of release-update notices and a bottom grid of action
 * links. Each button's listener is built around this instance. The constructor registers with the
 * page navigator and the event bus, so page switches toggle the edit and cloud buttons and change
 * events refresh the labels. Update notices are filtered against ignore lists kept as
 * ';'-separated project settings, which addIgnoredRelease extends and saves.
 */
package com.telsaria.studio.ui.project;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.services.AppSettings;
import com.telsaria.studio.backend.services.DatabaseController;
import com.telsaria.studio.backend.services.ProjectGroups;
import com.telsaria.studio.backend.services.ProjectHelper;
import com.telsaria.studio.backend.services.ProjectStore;
import com.telsaria.studio.backend.services.ReleaseService;
import com.telsaria.studio.backend.services.ServerStatusMonitor;
import com.telsaria.studio.backend.services.ThemeExtensions;
import com.telsaria.studio.backend.settings.ConfigKeys;
import com.telsaria.studio.backend.settings.Setting;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.IdeInfo;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.EntityListenerHistoryAction;
import com.telsaria.studio.common.events.HistoryEvent;
import com.telsaria.studio.common.events.ThemeExtensionsChangedEvent;
import com.telsaria.studio.common.events.TomcatPathChangedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateTracker;
import com.telsaria.studio.ui.clouddeployment.DeploymentDesignPage;
import com.telsaria.studio.ui.common.ButtonIcons;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.descriptor.AppComponentDescriptorPage;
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

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vaadin.hene.popupbutton.PopupButton;

public class ProjectNavigatorContent extends VerticalLayout implements PageChangeListener {

    private static final Log log = LogFactory.getLog(ProjectNavigatorContent.class);
    
    protected final PageNavigator navigation;
    protected final Project project;
    protected final App app;
    protected final EventBus eventBus;
    protected final Messages messages;
    protected final FileOpener gradleRunner;
    
    protected final ServerStatusMonitor userSession;
    protected final ThemeExtensions themeExtensions;
    protected final ReleaseService releaseService;
    protected final ProjectStateTracker permissions;
    protected final DatabaseController projectUpdater;
    protected final AppSettings platformVersions;
    protected final ProjectStore projectSaver;
    protected final ProjectHelper projectSettings;

    /**
     * These fields are filled while the layout is built and read later by event handlers and
     * listeners. cloudSettingsButton stays null for groups without cloud support, and
     * updatesLayout stays null when the updates section is never created.
     */
    protected Label namespaceLabel;
    protected Label rootPackageLabel;
    protected Label tomcatPathLabel;
    protected Label dbUrlLabel;
    protected Label dbUserLabel;
    protected Button editButton;
    protected Button themeExtensionButton;
    protected Button cloudSettingsButton;
    protected Button generateUiButton;
    protected VerticalLayout updatesLayout;

    protected IdeInfo settingsHolder;

    public ProjectNavigatorContent(Project project, App app, PageNavigator navigation, EventBus eventBus, Messages messages,
                                   FileOpener gradleRunner, ProjectHelper projectSettings, ServerStatusMonitor userSession,
                                   ThemeExtensions themeExtensions, DatabaseController projectUpdater, AppSettings platformVersions,
                                   ReleaseService releaseService, ProjectStore projectSaver, ProjectStateTracker permissions,
                                   IdeInfo settingsHolder) {
        this.project = project;
        this.app = app;
        this.navigation = navigation;
        this.eventBus = eventBus;
        this.messages = messages;
        this.gradleRunner = gradleRunner;
        this.projectSettings = projectSettings;
        this.userSession = userSession;
        this.themeExtensions = themeExtensions;
        this.projectUpdater = projectUpdater;
        this.platformVersions = platformVersions;
        this.releaseService = releaseService;
        this.projectSaver = projectSaver;
        this.permissions = permissions;
        this.settingsHolder = settingsHolder;

        setSizeFull();
        // Only a bottom margin, since MarginInfo takes top, right, bottom, left.
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // From here on, page switches reach onSelectionChanged and posted events reach the
        // @Subscribe methods below.
        navigation.addListener(this);
        eventBus.register(this);

        addComponent(createTopButtons());

        StudioPanel projectPanel = new StudioPanel();
        projectPanel.setSizeFull();

        // The panel's content is cast to VerticalLayout so that spacing can be turned on.
        VerticalLayout layout = (VerticalLayout) projectPanel.getContent();
        layout.setSpacing(true);

        projectPanel.addComponent(createInfoLayout());
        addComponent(projectPanel);
        // As the only child given an expand ratio, the info panel takes all leftover height, while
        // the button rows keep their natural size.
        setExpandRatio(projectPanel, 1);

        // The updates section exists only for the group named platform; for other groups
        // updatesLayout stays null.
        if ("platform".equals(project.getBaseProjectsGroup().getName())) {
            addComponent(createUpdatesLayout());
        }

        addComponent(createBottomLayout());
    }

    private GridLayout createInfoLayout() {
        // Declared 2 by 2, but adding at the cursor grows the grid downward, so the six
        // caption/value rows end up as a 2 by 6 grid.
        GridLayout gridLayout = new GridLayout(2, 2);
        gridLayout.addStyleName("vertical-spacing-off");
        gridLayout.setSpacing(true);
        gridLayout.setMargin(true);

        // The path label is local because nothing updates it; the other value labels are kept in
        // fields for the change handlers.
        final Label projectDirectory = new Label(project.getPath());
        addInfoRow(gridLayout, messages.getMessage("ProjectNavigatorContent.path"), projectDirectory);

        namespaceLabel = new Label(project.getNamespace());
        addInfoRow(gridLayout, messages.getMessage("ProjectNavigatorContent.namespace"), namespaceLabel);

        rootPackageLabel = new Label(project.getRootPackage());
        addInfoRow(gridLayout, messages.getMessage("ProjectNavigatorContent.rootPackage"), rootPackageLabel);

        tomcatPathLabel = new Label(getTomcatRelativePath());
        addInfoRow(gridLayout, messages.getMessage("ProjectNavigatorContent.tomcatPath"), tomcatPathLabel);

        DbProperties dbProperties = project.getMainDbProperties();

        dbUrlLabel = new Label(dbProperties.getUrl());
        addInfoRow(gridLayout, messages.getMessage("ProjectNavigatorContent.dbNameLab"), dbUrlLabel);

        dbUserLabel = new Label(dbProperties.getUser());
        addInfoRow(gridLayout, messages.getMessage("ProjectNavigatorContent.dbUserLab"), dbUserLabel);

        return gridLayout;
    }

    final Layout createUpdatesLayout() {
        // The first call creates the layout. Later calls empty and refill the same instance, so it
        // keeps its place in the parent.
        if (updatesLayout == null) {
            updatesLayout = new VerticalLayout();
            updatesLayout.setMargin(true);
            updatesLayout.setSpacing(true);
        } else {
            updatesLayout.removeAllComponents();
        }
        // Any failure, including one from the release service, is logged and stops the remaining
        // checks. Notices added before it stay, and visibility is still recomputed below.
        try {
            // check if bugfixes released
            String platformVersion = project.getBaseProjectsGroup().getVersion();
            String latestBugFix = releaseService.getLatestBugFix(platformVersions.getVersion(), platformVersion);
            if (latestBugFix != null
                    && ProjectGroups.compareVersions(latestBugFix, platformVersion) > 0
                    && !isBugFixReleaseIgnored(latestBugFix)) {
                // The changelog name uses the first two dot parts plus an anchor with the full
                // version, so 6.3.5 gives release-6.3-changelog.html#6.3.5. A version with fewer
                // than two dot parts throws here and lands in the catch below.
                String[] versin = latestBugFix.split("\\.");
                String changelogLink = String.format("http://files.releases.example/changelogs/release-%s-changelog.html%s",
                        versin[0] + "." + versin[1], "#" + latestBugFix);

                // ignoredBugFixReleases is the same setting that isBugFixReleaseIgnored reads.
                ReleaseUpdateNotification updateNotification = new ReleaseUpdateNotification(this,
                        "ProjectNavigatorContent.newBugFix", latestBugFix, changelogLink, "ignoredBugFixReleases",
                        "ProjectNavigatorContent.confirmIgnoreBugfixRelease");

                updatesLayout.addComponent(updateNotification);
            }

            // check if minor released
            latestBugFix = releaseService.getLatestMinor(platformVersions.getVersion(), platformVersion);
            // latestBugFix now holds the latest minor. It is compared with the current version's
            // minor part from getMinorVersion, and it also counts as ignored when its major is
            // ignored.
            if (latestBugFix != null
                    && ProjectGroups.compareVersions(latestBugFix, ProjectGroups.getMinorVersion(platformVersion)) > 0
                    && !isMinorReleaseIgnored(latestBugFix)) {
                // Minor changelog names use the minor version as given, with no anchor.
                String changelogLink = String.format("http://files.releases.example/changelogs/release-%s-changelog.html%s",
                        latestBugFix, "");

                ReleaseUpdateNotification updateNotification = new ReleaseUpdateNotification(this,
                        "ProjectNavigatorContent.newMinor", latestBugFix, changelogLink, "ignoredMinorReleases",
                        "ProjectNavigatorContent.confirmIgnoreMinorRelease");

                updatesLayout.addComponent(updateNotification);
            }

            // check if major released
            latestBugFix = releaseService.getLatestMajor(platformVersions.getVersion());
            // For majors, the latest value is compared with the current major part. The changelog
            // name appends .0, so a latest major of 7 gives release-7.0-changelog.html.
            if (latestBugFix != null) {
                String majorVersion = ProjectGroups.getMajorVersion(platformVersion);
                if (ProjectGroups.compareVersions(latestBugFix, majorVersion) > 0
                        && !isMajorReleaseIgnored(latestBugFix)) {
                    String changelogLink = String.format("http://files.releases.example/changelogs/release-%s-changelog.html%s",
                            latestBugFix + ".0", "");

                    ReleaseUpdateNotification updateNotification = new ReleaseUpdateNotification(this,
                            "ProjectNavigatorContent.newMajor", latestBugFix, changelogLink, "ignoredMajorReleases",
                            "ProjectNavigatorContent.confirmIgnoreMajorRelease");

                    updatesLayout.addComponent(updateNotification);
                    // This repeats the condition of the enclosing if, so here the notice is always
                    // made visible.
                    updateNotification.setVisible(ProjectGroups.compareVersions(latestBugFix, majorVersion) > 0
                            && !isMajorReleaseIgnored(latestBugFix));
                }
            }
        } catch (Throwable ex) {
            log.warn("Error when creating update layout", ex);
        }

        // Hides the whole section unless at least one notice is visible, which includes the case
        // where none were added.
        updateVisibility();

        return updatesLayout;
    }

    final String getTomcatRelativePath() {
        // The literal <unknown> is returned as is, before it could be parsed as a path.
        if ("<unknown>".equals(project.getTomcatPath())) {
            return project.getTomcatPath();
        }

        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(project.getTomcatPath());

        // startsWith compares whole path elements. With project /work/app, a Tomcat at
        // /work/app/tomcat shows as tomcat, while /work/app2/tomcat is not under it and is shown
        // as stored.
        if (tomcatPath.startsWith(projectPath)) {
            return projectPath.relativize(tomcatPath).toString();
        } else {
            return project.getTomcatPath();
        }
    }

    private HorizontalLayout createTopButtons() {
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setWidth(100, Unit.PERCENTAGE);
        horizontalLayout.addStyleName("navigator-buttons-panel");

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT), ButtonIcons.EDIT);
        editButton.addStyleName("borderless");
        editButton.addClickListener(new EditClickListener(this));

        horizontalLayout.addComponent(editButton);

        Button buildGradleButton = new StudioButton(messages.getMessage(MessageKeys.SETTINGS), FontAwesome.GEARS);
        // Settings, like the generating actions below, is disabled when the app runs in debug
        // mode.
        buildGradleButton.setEnabled(!app.isDebugMode());
        buildGradleButton.addStyleName("borderless");
        buildGradleButton.addClickListener(new BuildGradleClickListener(this));

        horizontalLayout.addComponent(buildGradleButton);

        Button statisticsButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.statistics"));
        statisticsButton.setIcon(FontAwesome.BAR_CHART);
        // setStyleName replaces any earlier styles before button-stat is added.
        statisticsButton.setStyleName("borderless");
        statisticsButton.addStyleName("button-stat");
        statisticsButton.addClickListener(new StatisticsClickListener(this));

        horizontalLayout.addComponent(statisticsButton);
        // Only the statistics button gets an expand ratio, so its cell takes the remaining width.
        // The right alignment then pushes it to the row's end while edit and settings stay left.
        horizontalLayout.setExpandRatio(statisticsButton, 1f);
        horizontalLayout.setComponentAlignment(statisticsButton, Alignment.MIDDLE_RIGHT);
        return horizontalLayout;
    }

    final void showStatistics() {
        // Builds an HTML list of five collection sizes; with 12 entities the first item reads
        // Entities - 12.
        StringBuilder sb = new StringBuilder()
                .append("<ul>")
                .append("<li>Entities - ").append(project.getEntities().size()).append("</li>")
                .append("<li>Enumerations - ").append(project.getEnums().size()).append("</li>")
                .append("<li>Entity listeners - ").append(project.getEntityListeners().size()).append("</li>")
                .append("<li>Screens - ").append(project.getScreens().size()).append("</li>")
                .append("<li>Services - ").append(project.getServices().size()).append("</li>")
                .append("</ul>");
        // The dialog offers only OK and gets no listener; the returned window is narrowed to 350
        // pixels.
        app.showOptionsDialog(
                messages.getMessage("ProjectNavigatorContent.statistics"),
                sb.toString(),
                new String[]{messages.getMessage(MessageKeys.OK)},
                null)
                .setWidth(350, Unit.PIXELS);
    }

    private Layout createBottomLayout() {
        // Children are placed by explicit column and row. The cell at column 0, row 2 is filled
        // only for cloud-capable groups and is left empty otherwise.
        GridLayout gridLayout = new GridLayout(2, 4);
        gridLayout.setStyleName("project-bottom-layout");
        gridLayout.setMargin(new MarginInfo(false, true, true, true));
        gridLayout.setWidth("100%");
        gridLayout.setHeightUndefined();

        PopupButton moduleButton = createModuleButton();
        gridLayout.addComponent(moduleButton, 0, 0);

        themeExtensionButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.createThemeExtensionButton"));
        themeExtensionButton.setHeight("26px");
        // Disabled in debug mode or once any theme extension exists. createThemeExtension
        // recomputes the extension part after creating one.
        themeExtensionButton.setEnabled(!app.isDebugMode() && !themeExtensions.hasExtension());
        themeExtensionButton.setStyleName("link");
        themeExtensionButton.addClickListener(new HavanaClickListener(this));

        gridLayout.addComponent(themeExtensionButton, 1, 0);

        Button descriptionButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.appComponentDescription"));
        descriptionButton.setHeight("26px");
        descriptionButton.addStyleName("link");
        // The app and the required version 6.3.0 go to the listener's superclass.
        descriptionButton.addClickListener(new AppComponentDescriptionListener(this, app, "6.3.0"));

        gridLayout.addComponent(descriptionButton, 0, 1);

        generateUiButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateUiComponent"));
        generateUiButton.setHeight("26px");
        generateUiButton.setEnabled(!app.isDebugMode());
        generateUiButton.setStyleName("link");
        generateUiButton.addClickListener(new GenerateUiComponentListener(this));
        gridLayout.addComponent(generateUiButton, 1, 1);

        // For other groups cloudSettingsButton stays null, which is why onSelectionChanged checks
        // it.
        if (ProjectGroups.isCloudSupported(project.getBaseProjectsGroup())) {
            cloudSettingsButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.cloudDeploymentSettings"));
            cloudSettingsButton.setHeight("26px");
            cloudSettingsButton.setStyleName("link");
            cloudSettingsButton.addClickListener(new CloudDeploymentListener(this));
            gridLayout.addComponent(cloudSettingsButton, 0, 2);
        }

        Button dynamicPluginButon = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateDynamicPlugin"));
        dynamicPluginButon.setHeight("26px");
        dynamicPluginButon.setEnabled(!app.isDebugMode());
        dynamicPluginButon.setStyleName("link");
        dynamicPluginButon.addClickListener(new GenerateDynamicPluginListener(this));
        gridLayout.addComponent(dynamicPluginButon, 1, 2);
        
        return gridLayout;
    }

    final void openProjectSettings() {
        // The page is reloaded from its file before opening, so it shows the file's current
        // content.
        AppComponentDescriptorPage page = app.getRequiredBean(AppComponentDescriptorPage.class);
        page.reloadFromFile();
        navigation.openPage(page);
    }

    private PopupButton createModuleButton() {
        PopupButton button = new PopupButton(messages.getMessage("ProjectNavigatorContent.createModule"));
        button.setHeight("26px");
        button.addStyleName("link");

        VerticalLayout layout = new VerticalLayout();
        layout.setWidthUndefined();
        button.setContent(layout);

        // Each entry passes a caption name and the Project bean property that confirming sets to
        // true, for example web toolkit with webToolkit. An entry is disabled in debug mode or
        // when the project already has that module.
        Button desktopButton = createNewModuleButton("desktop", "desktopClient");
        desktopButton.setHeight("26px");
        desktopButton.setEnabled(!app.isDebugMode() && !project.isDesktopClient());
        layout.addComponent(desktopButton);

        Button portalButton = createNewModuleButton("portal", "portal");
        portalButton.setHeight("26px");
        portalButton.setEnabled(!app.isDebugMode() && !project.isPortal());
        layout.addComponent(portalButton);

        Button webButton = createNewModuleButton("web toolkit", "webToolkit");
        webButton.setHeight("26px");
        webButton.setEnabled(!app.isDebugMode() && !project.isWebToolkit());
        layout.addComponent(webButton);
        return button;
    }

    void confirmCreateThemeExtension(String componentName) {
        // The localized text serves as a String.format template with the component name, such as
        // havana or halo, as its argument.
        String message = String.format(messages.getMessage("ProjectNavigatorContent.createThemeExtensionConfirm"),
                componentName);
        // Nothing is created until the dialog closes with confirmation, through
        // ThemeExtensionConfirmListener.
        app.showConfirmDialog(message, new ThemeExtensionConfirmListener(this, componentName));
    }

    final void createThemeExtension(String componentName) {
        // Creates the extension and refreshes through projectUpdater. It then reports with a tray
        // message, a history event and a ThemeExtensionsChangedEvent on the bus.
        themeExtensions.createExtension(componentName);

        projectUpdater.refresh();

        String msg = messages.getMessage("ProjectNavigatorContent.themeExtensionCreated");

        app.showTrayMessage(msg);
        eventBus.post(new HistoryEvent(msg));
        eventBus.post(new ThemeExtensionsChangedEvent());

        // Recomputed after creation, so the button turns off once an extension exists.
        themeExtensionButton.setEnabled(!themeExtensions.hasExtension());
    }

    private Button createNewModuleButton(String name, String dirName) {
        // The listener receives the button itself so that the confirm handler can disable it after
        // the module is created.
        Button desktopButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.createNewModule", new Object[]{name}));
        desktopButton.setStyleName("link");
        desktopButton.addClickListener(new ModuleCreateListener(this, name, dirName, desktopButton));
        return desktopButton;
    }

    final void openSettingsWindow() {
        // Returns without opening anything while project properties are not ready.
        if (!permissions.checkPropertiesReady(true)) {
            return;
        }
        navigation.openPage(app.getRequiredBean(ProjectEditor.class));
    }

    @Override
    public void onSelectionChanged(@Nullable PageView previous, @Nullable PageView current) {
        // isProjectPage is true whenever current is not a ProjectEditor, a null current included,
        // so Edit is disabled only while the editor is shown.
        boolean isProjectPage = !(current instanceof ProjectEditor);
        editButton.setEnabled(isProjectPage);

        if (cloudSettingsButton != null) {
            // The cloud link follows the same rule and is disabled only while a
            // DeploymentDesignPage is current.
            boolean cloudSettingsPage = !(current instanceof DeploymentDesignPage);
            cloudSettingsButton.setEnabled(cloudSettingsPage);
        }
    }
    private void addInfoRow(GridLayout gridLayout, String caption, Label value) {
        // Undefined sizes let both labels take their text width instead of the cell width. newLine
        // then moves the cursor to column 0 of the next row.
        Label l = new Label(caption);
        l.setSizeUndefined();
        gridLayout.addComponent(l);
        value.setSizeUndefined();
        gridLayout.addComponent(value);
        gridLayout.newLine();
    }

    @Subscribe
    public void onProjectChanged(EntityListenerHistoryAction a) {
        // The ChangeSet names the changed properties, and ProjectInfoRefreshTask updates only the
        // matching labels. The task runs through app.accessSynchronously instead of changing
        // components directly in the bus handler.
        ChangeSet e = a.getChangeSet();
        app.accessSynchronously(new ProjectInfoRefreshTask(this, e));
    }

    @Subscribe
    public void onTomcatPathChanged(TomcatPathChangedEvent event) {
        // Recomputes the relative Tomcat path from the project on each event; the event's own
        // contents are not read.
        app.accessSynchronously(() -> tomcatPathLabel.setValue(getTomcatRelativePath()));
    }

    protected ComponentSettingsWindow createSettingsWindow() {
        // Overriding this supplies a different window; HavanaClickListener shows it modally when
        // no theme is extended yet.
        return new ComponentSettingsWindow(this);
    }

    private boolean isMajorReleaseIgnored(String version) {
        // A major counts as ignored only when it appears exactly in ignoredMajorReleases.
        String ignoredMajor = project.getSetting("ignoredMajorReleases");

        return containsIgnored(ignoredMajor, version);
    }

    private boolean isMinorReleaseIgnored(String version) {
        String ignoredMinor = project.getSetting("ignoredMinorReleases");

        // Ignoring a major also hides every minor whose getMajorVersion gives that major, besides
        // the minors listed exactly.
        return isMajorReleaseIgnored(ProjectGroups.getMajorVersion(version)) || containsIgnored(ignoredMinor, version);
    }

    private boolean isBugFixReleaseIgnored(String version) {
        String ignoredBugFix = project.getSetting("ignoredBugFixReleases");

        // The check chains upward: a bug fix is hidden if it is listed itself, or if its minor is
        // hidden, which in turn covers an ignored major.
        return isMinorReleaseIgnored(ProjectGroups.getMinorVersion(version)) || containsIgnored(ignoredBugFix, version);
    }

    /**
     * A null or empty list means nothing is ignored. Otherwise the version must equal one of the
     * entries of the ';'-separated list.
     */
    private boolean containsIgnored(String ignoredVersions, String version) {
        // Entries match whole, so 6.3.1;6.3.2 contains 6.3.2 but not 6.3. A trailing empty entry
        // after a final ';' is dropped by split.
        return !StringUtils.isEmpty(ignoredVersions) && Arrays.asList(ignoredVersions.split(";")).contains(version);
    }

    final void addIgnoredRelease(String version, String settingKey) {
        // The list is read and then rewritten as a whole Setting with ConfigKeys.DEFAULT each
        // time.
        String ignoredReleases = project.getSetting(settingKey);
        if (Strings.isNullOrEmpty(ignoredReleases)) {
            project.getSettings().put(settingKey, new Setting(version, ConfigKeys.DEFAULT));
        } else {
            // ignored versions are kept as a ';'-separated list
            StringBuilder sb = new StringBuilder(ignoredReleases);
            // Appends with a separator unless one already ends the list: 6.3.1 plus 6.3.2 gives
            // 6.3.1;6.3.2, and 6.3.1; plus 6.3.2 gives the same. A version already present is
            // appended again.
            if (!ignoredReleases.endsWith(";")) {
                sb.append(';');
            }
            sb.append(version);
            project.getSettings().put(settingKey, new Setting(sb.toString(), ConfigKeys.DEFAULT));
        }
        // The project is saved after every addition.
        projectSaver.save(project);
    }

    /**
     * updatesLayout must already exist, so this runs only after createUpdatesLayout has created
     * it.
     */
    final void updateVisibility() {
        // This early hide is overwritten by the loop result below, which is also false for an
        // empty layout.
        if (updatesLayout.getComponentCount() == 0) {
            updatesLayout.setVisible(false);
        }
        boolean isVisible = false;
        // The section is visible if any child is visible, and the first visible child ends the
        // search.
        for (Component component : updatesLayout) {
            if (component.isVisible()) {
                isVisible = true;
                break;
            }
        }
        updatesLayout.setVisible(isVisible);
    }
}
