/*
 * Builds the project navigator panel, assembled once in the constructor: a top row of buttons, a
 * panel of project facts that takes the spare height, an optional block of release-update notices
 * and a bottom grid of project actions. Some listeners, such as ModuleActionConfirmListener and
 * ThemeExtensionConfirmListener, call back into this object's package-level methods and protected
 * service fields, so those form the state they share with it. The panel subscribes to the event
 * bus for model, refresh and file-change events and reapplies their effects to its labels. It must
 * be unregistered through unregisterEventBus when it is destroyed.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPage;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.git.GitStatus;
import com.telsaria.studio.backend.project.AppServerManager;
import com.telsaria.studio.backend.project.CubaVersionProvider;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.project.ProjectHelper;
import com.telsaria.studio.backend.project.ProjectSettingsRepository;
import com.telsaria.studio.backend.project.ReleaseResolver;
import com.telsaria.studio.backend.project.ServerStatusChecker;
import com.telsaria.studio.backend.project.ThemeExtensionService;
import com.telsaria.studio.backend.settings.KeywordMode;
import com.telsaria.studio.backend.settings.KeywordSetting;
import com.telsaria.studio.common.AppSettings;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.event.EntitySnapshot;
import com.telsaria.studio.common.event.ProjectModelChangedEvent;
import com.telsaria.studio.common.events.NotificationEvent;
import com.telsaria.studio.common.event.ProjectChangedEvent;
import com.telsaria.studio.common.event.ProjectRefreshEvent;
import com.telsaria.studio.common.model.DatabaseConnection;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppComponentsPanel;
import com.telsaria.studio.ui.app.Focusable;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.appcomponent.AppComponentDescriptorPage;
import com.telsaria.studio.ui.common.Icons;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.pm.clouddeployment.DeploymentDesignPage;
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

public class ProjectNavigatorContent extends VerticalLayout implements Focusable {
    private static final Log LOG = LogFactory.getLog(ProjectNavigatorContent.class);

    protected final Project project;

    protected final App app;
    protected final PageNavigator screenNavigator;
    protected final EventEngine eventBus;
    protected final Messages messages;
    protected final EditorNavigator editorNavigator;
    protected final ProjectHelper projectHelper;

    /**
     * editButton, cloudDeploymentButton and themeExtensionButton are kept because later calls
     * focus them or change their enabled state.
     */
    protected Button editButton;
    protected Button cloudDeploymentButton;
    protected Button generateUiComponentButton;
    protected Button themeExtensionButton;

    /**
     * The value labels are kept so the event handlers can update them in place; updateLayout is
     * created once and refilled by buildUpdateLayout.
     */
    protected Label namespaceLabel;
    protected Label rootPackageLabel;
    protected Label tomcatPathLabel;
    protected Label dbUrlLabel;
    protected Label dbUserLabel;
    protected Label gitLabel;
    protected Label gitBranchLabel;
    protected VerticalLayout updateLayout;

    /**
     * themeService supplies the server status that ModuleActionConfirmListener checks before a
     * module change, and projectUpdater is used both to stop the server and to refresh the
     * project.
     */
    protected final ServerStatusChecker themeService;
    protected final ThemeExtensionService themeExtensions;
    protected final AppServerManager projectUpdater;
    protected final CubaVersionProvider releaseService;
    protected final ReleaseResolver releaseResolver;
    protected final ProjectSettingsRepository settingsStore;
    protected final AppComponentsPanel permissions;
    protected AppSettings appSettings;
    protected GitStatus gitStatus;

    public ProjectNavigatorContent(Project project, App app, PageNavigator screenNavigator, EventEngine eventBus,
                                   Messages messages, EditorNavigator editorNavigator, ProjectHelper projectHelper,
                                   ServerStatusChecker themeService, ThemeExtensionService themeExtensions,
                                   AppServerManager projectUpdater, CubaVersionProvider releaseService,
                                   ReleaseResolver releaseResolver, ProjectSettingsRepository settingsStore,
                                   AppComponentsPanel permissions, AppSettings appSettings, GitStatus gitStatus) {
        this.project = project;
        this.app = app;
        this.screenNavigator = screenNavigator;
        this.eventBus = eventBus;
        this.messages = messages;
        this.editorNavigator = editorNavigator;
        this.projectHelper = projectHelper;
        this.themeService = themeService;
        this.themeExtensions = themeExtensions;
        this.projectUpdater = projectUpdater;
        this.releaseService = releaseService;
        this.releaseResolver = releaseResolver;
        this.settingsStore = settingsStore;
        this.permissions = permissions;
        this.appSettings = appSettings;
        this.gitStatus = gitStatus;

        setSizeFull();
        // The margin is set on the bottom edge only.
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // The panel is registered as a view listener and as an event-bus subscriber before any
        // widgets exist; the bus registration is undone in unregisterEventBus.
        screenNavigator.addListener(this);
        eventBus.register(this);

        addComponent(buildButtonPanel());

        StudioPanel projectInfoPanel = new StudioPanel();
        projectInfoPanel.setSizeFull();
        ((VerticalLayout) projectInfoPanel.getContent()).setSpacing(true);
        projectInfoPanel.addComponent(buildProjectInfo());
        addComponent(projectInfoPanel);
        // An expand ratio of 1 gives the info panel all the height left over by the button row,
        // the update notices and the bottom grid.
        setExpandRatio(projectInfoPanel, 1);

        // Release-update notices are added only when the project's base group is named exactly
        // "platform".
        if ("platform".equals(project.getBaseProjectsGroup().getName())) {
            addComponent(buildUpdateLayout());
        }

        addComponent(buildBottomLayout());
    }

    @PreDestroy
    public void unregisterEventBus() {
        // Runs before disposal, so the bus no longer holds this discarded panel or delivers events
        // to it.
        eventBus.unregister(this);
    }

    private GridLayout buildProjectInfo() {
        // Two-column grid of name/value rows. Each addInfoRow call fills one row and moves on, and
        // the grid adds rows beyond the initial two as they are needed.
        GridLayout layout = new GridLayout(2, 2);
        layout.addStyleName("vertical-spacing-off");
        layout.setSpacing(true);
        layout.setMargin(true);

        Label pathLabel = new Label(project.getPath());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.path"), pathLabel);

        namespaceLabel = new Label(project.getNamespace());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.namespace"), namespaceLabel);

        rootPackageLabel = new Label(project.getRootPackage());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.rootPackage"), rootPackageLabel);

        tomcatPathLabel = new Label(getTomcatRelativePath());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.tomcatPath"), tomcatPathLabel);

        // The main database connection is dereferenced without a check, so it must be non-null
        // here; its URL and user fill two rows.
        DatabaseConnection dbProperties = project.getMainDbProperties();

        dbUrlLabel = new Label(dbProperties.getUrl());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.dbNameLab"), dbUrlLabel);

        dbUserLabel = new Label(dbProperties.getUser());
        addInfoRow(layout, messages.getMessage("ProjectNavigatorContent.dbUserLab"), dbUserLabel);

        // The git caption and branch form the last row without a newLine call. Both are hidden
        // rather than left out when git is unavailable, so refreshGitStatus can show them later.
        gitLabel = new Label(messages.getMessage("ProjectNavigatorContent.git"));
        gitLabel.setVisible(gitStatus.isAvailable());
        layout.addComponent(gitLabel);

        gitBranchLabel = new Label(gitStatus.getBranch());
        gitBranchLabel.setVisible(gitStatus.isAvailable());
        layout.addComponent(gitBranchLabel);

        return layout;
    }

    final Layout buildUpdateLayout() {
        // The first call creates updateLayout; later calls clear and refill the same instance, so
        // a parent that already holds it sees the new rows without adding it again.
        if (updateLayout == null) {
            updateLayout = new VerticalLayout();
            updateLayout.setMargin(true);
            updateLayout.setSpacing(true);
        } else {
            updateLayout.removeAllComponents();
        }

        // Fetches the repository's releases, then checks three levels in turn: bug fix, minor and
        // major. Each level that is newer than the project and not ignored adds one notification
        // row. Any Throwable is only logged, and rows added before it stay in place.
        try {
            String projectVersion = project.getBaseProjectsGroup().getVersion();
            String repositoryUrl = project.getRepository();
            List releases = releaseService.getReleases(repositoryUrl);
            String latestBugFixVersion = releaseResolver.findLatestBugFix(releases, projectVersion);
            boolean modules = ProjectGroups.hasReleaseNotesPages(project.getBaseProjectsGroup());
            if (latestBugFixVersion != null) {
                if (ProjectGroups.compareVersions(latestBugFixVersion, projectVersion) > 0) {
                    if (!isBugFixReleaseIgnored(latestBugFixVersion)) {
                        // For "6.8.5" the segments give the version "6.8". When the base group has
                        // release-notes pages the link needs no fragment; otherwise the postfix
                        // "#6.8.5" points at this bug fix.
                        String[] segments = latestBugFixVersion.split("\\.");
                        String prefix = modules
                                ? "http://files.vendor.example/docs/release-notes/%s/#core"
                                : "http://files.vendor.example/docs/core/core-%s-release.html%s";
                        String version = segments[0] + "." + segments[1];
                        String postfix = modules ? "" : "#" + latestBugFixVersion;
                        String url = String.format(prefix, version, postfix);
                        // The setting name "ignoredBugFixReleases" passed to the row is the same
                        // one isBugFixReleaseIgnored reads.
                        UpdateNotificationRow ur =
                                new UpdateNotificationRow(this, "ProjectNavigatorContent.newBugFix",
                                        latestBugFixVersion, url, "ignoredBugFixReleases",
                                        "ProjectNavigatorContent.confirmIgnoreBugfixRelease");
                        updateLayout.addComponent(ur);
                    }
                }
            }

            String latestMinorVersion = releaseResolver.findLatestMinor(releases, projectVersion);
            if (latestMinorVersion != null) {
                // The latest minor release is compared with the project's minor version, not its
                // full version, so a project already on that minor line gets no minor notice.
                if (ProjectGroups.compareVersions(latestMinorVersion, ProjectGroups.getMinorVersion(projectVersion)) > 0) {
                    if (!isMinorReleaseIgnored(latestMinorVersion)) {
                        String prefix = modules
                                ? "http://files.vendor.example/docs/release-notes/%s/#core"
                                : "http://files.vendor.example/docs/core/core-%s-release.html%s";
                        String postfix = modules ? "" : "";
                        String url = String.format(prefix, latestMinorVersion, postfix);
                        UpdateNotificationRow ur =
                                new UpdateNotificationRow(this, "ProjectNavigatorContent.newMinor",
                                        latestMinorVersion, url, "ignoredMinorReleases",
                                        "ProjectNavigatorContent.confirmIgnoreMinorRelease");
                        updateLayout.addComponent(ur);
                    }
                }
            }

            String latestRelease = releaseResolver.findLatestMajor(releases);
            if (latestRelease != null) {
                // The newest major release is compared with the project's major version as
                // returned by ProjectGroups.getMajorVersion.
                String threeSegmentVersion = ProjectGroups.getMajorVersion(projectVersion);

                if (ProjectGroups.compareVersions(latestRelease, threeSegmentVersion) > 0) {
                    if (!isMajorReleaseIgnored(latestRelease)) {
                        String prefix = modules
                                ? "http://files.vendor.example/docs/release-notes/%s/#core"
                                : "http://files.vendor.example/docs/core/core-%s-release.html%s";
                        // ".0" is appended to the major release to form the version placed in the
                        // release-notes link.
                        String version = latestRelease + ".0";
                        String postfix = modules ? "" : "";
                        String url = String.format(prefix, version, postfix);
                        UpdateNotificationRow ur =
                                new UpdateNotificationRow(this, "ProjectNavigatorContent.newMajor",
                                        latestRelease, url, "ignoredMajorReleases",
                                        "ProjectNavigatorContent.confirmIgnoreMajorRelease");
                        updateLayout.addComponent(ur);

                        ur.setVisible(ProjectGroups.compareVersions(latestRelease, threeSegmentVersion) > 0 &&
                                !isMajorReleaseIgnored(latestRelease));
                    }
                }
            }
        } catch (Throwable e) {
            LOG.warn("Error when creating update layout", e);
        }

        // Hides the whole block when no row ended up visible, including after an exception cut the
        // checks short.
        updateUpdateLayoutVisibility();

        return updateLayout;
    }

    final String getTomcatRelativePath() {
        // The "<unknown>" marker is returned before Paths.get sees it.
        if ("<unknown>".equals(project.getTomcatPath())) {
            return project.getTomcatPath();
        }

        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(project.getTomcatPath());

        // Inside the project the path is shown relative to it: project "/work/p" and Tomcat
        // "/work/p/deploy/tomcat" give "deploy/tomcat". startsWith compares whole path names, so
        // "/work/pp" does not count as inside "/work/p". Any other path is returned as stored.
        if (tomcatPath.startsWith(projectPath)) {
            return projectPath.relativize(tomcatPath).toString();
        }

        return project.getTomcatPath();
    }

    private HorizontalLayout buildButtonPanel() {
        HorizontalLayout buttonsPanel = new HorizontalLayout();
        buttonsPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        buttonsPanel.addStyleName("navigator-buttons-panel");

        editButton = new StudioButton(messages.getMessage(MessageKeys.EDIT), Icons.EDIT);
        editButton.addStyleName("borderless");
        editButton.addClickListener(new NavigatorEditButtonListener(this));
        buttonsPanel.addComponent(editButton);

        Button buildSettingsButton = new StudioButton(messages.getMessage(MessageKeys.SETTINGS), FontAwesome.GEARS);
        // Disabled in dev mode, like the generation actions in the bottom grid.
        buildSettingsButton.setEnabled(!app.isDevMode());
        buildSettingsButton.addStyleName("borderless");
        buildSettingsButton.addClickListener(new CreateBuildGradleListener(this));

        buttonsPanel.addComponent(buildSettingsButton);

        Button statisticsButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.statistics"));
        statisticsButton.setIcon(FontAwesome.BAR_CHART);
        statisticsButton.setStyleName("borderless");
        statisticsButton.addStyleName("button-stat");
        statisticsButton.addClickListener(new RefreshClickListener(this));
        buttonsPanel.addComponent(statisticsButton);

        // Expand ratio 1 plus right alignment pushes the statistics button to the far right, while
        // edit and settings stay packed at the left.
        buttonsPanel.setExpandRatio(statisticsButton, 1);
        buttonsPanel.setComponentAlignment(statisticsButton, Alignment.MIDDLE_RIGHT);

        return buttonsPanel;
    }

    final void showStatistics() {
        // Counts five collections of the project model at call time into an HTML bullet list, then
        // shows it in a 350-pixel dialog with a single OK option and no callback.
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        sb.append("<li>Entities - " + project.getEntities().size() + "</li>");
        sb.append("<li>Enumerations - " + project.getEnums().size() + "</li>");
        sb.append("<li>Entity listeners - " + project.getEntityListeners().size() + "</li>");
        sb.append("<li>Screens - " + project.getScreens().size() + "</li>");
        sb.append("<li>Services - " + project.getServices().size() + "</li>");
        sb.append("</ul>");
        app.showOptionsDialog(messages.getMessage("ProjectNavigatorContent.statistics"), sb.toString(),
                new String[] {messages.getMessage(MessageKeys.OK)}, null).setWidth(350, Sizeable.Unit.PIXELS);
    }

    private Layout buildBottomLayout() {
        // Four-row, two-column grid whose cells are placed by explicit column and row coordinates;
        // only rows 0 to 2 are filled.
        GridLayout layout = new GridLayout(2, 4);
        layout.setStyleName("project-bottom-layout");
        layout.setMargin(new MarginInfo(false, true, true, true));
        layout.setWidth("100%");
        layout.setHeightUndefined();

        layout.addComponent(buildModulesPopup(), 0, 0);

        themeExtensionButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.createThemeExtensionButton"));
        themeExtensionButton.setHeight("26px");
        // A theme extension can be created only outside dev mode and while none exists;
        // createThemeExtension re-checks existence after it creates one.
        themeExtensionButton.setEnabled(!app.isDevMode() && !themeExtensions.hasThemeExtension());
        themeExtensionButton.setStyleName("link");
        themeExtensionButton.addClickListener(new NewProjectClickListener(this));
        layout.addComponent(themeExtensionButton, 1, 0);

        Button appComponentDescriptor = new StudioButton(messages.getMessage("ProjectNavigatorContent.appComponentDescription"));
        appComponentDescriptor.setHeight("26px");
        appComponentDescriptor.addStyleName("link");
        appComponentDescriptor.addClickListener(new ProjectActionButton(this, app, "6.3.0"));
        layout.addComponent(appComponentDescriptor, 0, 1);

        generateUiComponentButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateUiComponent"));
        generateUiComponentButton.setHeight("26px");

        generateUiComponentButton.setEnabled(!app.isDevMode());

        generateUiComponentButton.setStyleName("link");
        generateUiComponentButton.addClickListener(new OpenSelectedProjectListener(this));
        layout.addComponent(generateUiComponentButton, 1, 1);

        cloudDeploymentButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.cloudDeploymentSettings"));
        cloudDeploymentButton.setHeight("26px");
        cloudDeploymentButton.setStyleName("link");
        cloudDeploymentButton.addClickListener(new ValidatedOpenAction(this, app, "6.1.0"));
        layout.addComponent(cloudDeploymentButton, 0, 2);

        Button generateDynamicPluginButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateDynamicPlugin"));
        generateDynamicPluginButton.setHeight("26px");
        generateDynamicPluginButton.setEnabled(!app.isDevMode());
        generateDynamicPluginButton.setStyleName("link");
        generateDynamicPluginButton.addClickListener(new ValidatedOpenDialogListener(this));
        layout.addComponent(generateDynamicPluginButton, 1, 2);

        return layout;
    }

    final void confirmAndGenerateUiComponent() {
        // When the module prefix is exactly "app", the user must first confirm in a yes/no dialog,
        // and a "no" does nothing. Any other prefix opens the page at once.
        if ("app".equals(project.getModulePrefix())) {
            app.showYesNoDialog(messages.getMessage("ProjectNavigatorContent.projectHaveDefaultPrefix"),
                    messages.getMessage(MessageKeys.YES),
                    messages.getMessage(MessageKeys.NO),
                    confirmed -> {
                        if (confirmed) {
                            openGenerateUiComponentDialog();
                        }
                    });
        } else {
            openGenerateUiComponentDialog();
        }
    }

    private void openGenerateUiComponentDialog() {
        // The page comes from the app's bean lookup and is initialized before navigation, so it
        // opens in a prepared state.
        AppComponentDescriptorPage descriptorPage = app.getBean(AppComponentDescriptorPage.class);
        descriptorPage.initialize();
        screenNavigator.openPage(descriptorPage);
    }

    private PopupButton buildModulesPopup() {
        // Popup menu with one entry per optional module, each captioned from whether that module
        // is present now. Desktop client, portal and web toolkit use the reflective toggle with
        // their Project property names. The polymer client gets only the popup-closing base button
        // plus its own PolymerClientConfirmListener, so it does not pass through
        // confirmModuleAction here. Every entry is disabled in dev mode.
        PopupButton newModuleButton = new PopupButton(messages.getMessage("ProjectNavigatorContent.manageModules"));
        newModuleButton.setHeight("26px");
        newModuleButton.addStyleName("link");

        VerticalLayout popupLayout = new VerticalLayout();
        popupLayout.setWidthUndefined();
        newModuleButton.setContent(popupLayout);

        Button desktopClientButton = createModuleToggleButton("desktop client", "desktopClient", newModuleButton, project.isDesktopClient());
        desktopClientButton.setHeight("26px");
        desktopClientButton.setEnabled(!app.isDevMode());
        popupLayout.addComponent(desktopClientButton);

        Button webPortalButton = createModuleToggleButton("portal client", "portal", newModuleButton, project.isPortal());
        webPortalButton.setHeight("26px");
        webPortalButton.setEnabled(!app.isDevMode());
        popupLayout.addComponent(webPortalButton);

        Button polymerClientButton = createPopupModuleButton("polymer client", newModuleButton, project.isPolymerClient());

        polymerClientButton.addClickListener(new PolymerClientConfirmListener(this, app, "6.4.0", polymerClientButton));

        polymerClientButton.setHeight("26px");
        polymerClientButton.setEnabled(!app.isDevMode());
        popupLayout.addComponent(polymerClientButton);

        Button toolkitButton = createModuleToggleButton("web toolkit", "webToolkit", newModuleButton, project.isWebToolkit());
        toolkitButton.setHeight("26px");
        toolkitButton.setEnabled(!app.isDevMode());
        popupLayout.addComponent(toolkitButton);

        return newModuleButton;
    }

    void confirmCreateThemeExtension(String extensionName) {
        // The localized template receives the extension name through String.format; creation
        // itself waits for ThemeExtensionConfirmListener.
        String confirmMessage = String.format(
                messages.getMessage("ProjectNavigatorContent.createThemeExtensionConfirm"),
                extensionName);
        app.showConfirmDialog(confirmMessage, new ThemeExtensionConfirmListener(this, extensionName));
    }

    final void createThemeExtension(String themeExtensionName) {
        // Steps run in this order: create the extension, refresh through projectUpdater, send the
        // tray and event-bus notices, post a ProjectChangedEvent, and only then recompute the
        // button state, so the existence check runs after creation.
        themeExtensions.createThemeExtension(themeExtensionName);

        projectUpdater.refresh();

        String notificationText = messages.getMessage("ProjectNavigatorContent.themeExtensionCreated");
        app.showTrayNotification(notificationText);

        eventBus.post(new NotificationEvent(notificationText));
        ProjectChangedEvent e = new ProjectChangedEvent();
        eventBus.post(e);

        themeExtensionButton.setEnabled(!themeExtensions.hasThemeExtension());
    }

    private Button createModuleToggleButton(String moduleName, String propertyName,
                                            PopupButton popupButton, boolean isPresent) {
        // Adds a second click listener to the base button, so one click both hides the popup and
        // starts the confirmation flow for propertyName, a boolean bean property of Project such
        // as "desktopClient".
        Button button = createPopupModuleButton(moduleName, popupButton, isPresent);

        button.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    confirmModuleAction(moduleName, propertyName, "ProjectNavigatorContent.moduleConfirmation.", button);
                });

        return button;
    }

    private Button createPopupModuleButton(String moduleName, PopupButton popupButton, boolean isPresent) {
        // Base module entry, captioned by moduleActionCaption, with a listener that closes the
        // popup on any click; callers attach the real action.
        Button button = new StudioButton(moduleActionCaption(moduleName, isPresent));

        button.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                   popupButton.setPopupVisible(false);
                });

        button.setStyleName("link");
        return button;
    }

    void confirmModuleAction(String moduleName, String propertyName,
                                                    String messagePrefix, Button button) {
        // Toggles a module in two phases: this method works out the target state by reflection and
        // asks for confirmation, and ModuleActionConfirmListener applies the change only if the
        // user agrees. It returns silently when checkAccess(true) denies access.
        if (!permissions.checkAccess(true)) {
            return;
        }

        // The module flag is a boolean bean property of the project; it is read and toggled via its accessors
        Method writeMethod;
        boolean isPresent;
        String action;
        try {
            // The property is matched by exact name. An unknown name, a failing getter or a null
            // Boolean all end in a RuntimeException, and then no dialog is shown.
            BeanInfo beanInfo = Introspector.getBeanInfo(project.getClass());
            PropertyDescriptor propertyDescriptor = null;
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                if (propertyName.equals(descriptor.getName())) {
                    propertyDescriptor = descriptor;
                    break;
                }
            }
            if (propertyDescriptor == null) {
                throw new RuntimeException("Property " + propertyName + " not found in Project class");
            }
            writeMethod = propertyDescriptor.getWriteMethod();

            Object hasPropertyObj = propertyDescriptor.getReadMethod().invoke(project);
            // isPresent is the state to set, the inverse of the current value: a currently false
            // "portal" gives isPresent true and the action "create".
            isPresent = !((Boolean) hasPropertyObj);
            action = isPresent ? "create" : "remove";
        } catch (Exception e) {
            throw new RuntimeException("Reflection exception", e);
        }

        // With the prefix "ProjectNavigatorContent.moduleConfirmation." the key ends in "create"
        // or "remove" and is formatted with the module name.
        String confirmMessage = messages.format(messagePrefix + action, new Object[]{moduleName});

        app.showConfirmDialog(confirmMessage, new ModuleActionConfirmListener(this, writeMethod, isPresent, moduleName, button));
    }

    String moduleActionCaption(String moduleName, boolean isPresent) {
        // The caption offers the action that fits the given state: true selects the remove-module
        // message and false the create-new-module message, each formatted with the module name.
        String prefix = isPresent ? "ProjectNavigatorContent.removeModule" : "ProjectNavigatorContent.createNewModule";
        return messages.format(prefix, new Object[]{moduleName});
    }

    final void openCreateModuleDialog() {
        // Opens the project properties page only when the access check passes; otherwise nothing
        // happens.
        if (permissions.checkAccess(true)) {
            screenNavigator.openPage(app.getBean(ProjectPropertiesPage.class));
        }
    }

    public void focusEditButton() {
        editButton.focus();
    }

    protected CreateThemeExtensionWindow createHistoryView() {
        return new CreateThemeExtensionWindow(this);
    }

    @Override
    public void onViewChanged(@Nullable ViewContent oldView, @Nullable ViewContent newView) {
        // A button stays disabled while its page is the current view, so it cannot reopen that
        // page. A null newView fails both instanceof tests, which leaves both buttons enabled.
        boolean enabled = !(newView instanceof ProjectPropertiesPage);

        editButton.setEnabled(enabled);

        if (cloudDeploymentButton != null) {
            enabled = !(newView instanceof DeploymentDesignPage);

            cloudDeploymentButton.setEnabled(enabled);
        }
    }

    private void addInfoRow(GridLayout layout, String name, Label label) {
        // The name label and then the value label are sized to their content, and newLine moves
        // the grid cursor to the start of the next row.
        Label nameLbl = new Label(name);
        nameLbl.setSizeUndefined();
        layout.addComponent(nameLbl);

        label.setSizeUndefined();
        layout.addComponent(label);

        layout.newLine();
    }

    @Subscribe
    public void onModelChanged(ProjectModelChangedEvent event) {
        EntitySnapshot snapshot = event.getSnapshot();

        // The displayed fields are refreshed from the event's snapshot through
        // ProjectFieldsRefresher, run inside app.accessSynchronously.
        app.accessSynchronously(new ProjectFieldsRefresher(this, snapshot));
    }

    @Subscribe
    public void onProjectRefresh(ProjectRefreshEvent event) {
        // Recomputes only the Tomcat label from the project's current paths.
        app.accessSynchronously(() -> tomcatPathLabel.setValue(getTomcatRelativePath()));
    }

    @Subscribe
    public void onFileChanged(FileChangedEvent event) {
        // Only a change to a path ending in ".git/HEAD", which git rewrites when the checked-out
        // branch changes, triggers a refresh; other file events are ignored.
        if (event.getPath().endsWith(".git/HEAD")) {
            app.accessSynchronously(this::refreshGitStatus);
        }
    }

    private void refreshGitStatus() {
        // Refreshing first makes the branch and availability read next current; both labels share
        // one visibility, so they appear and disappear together.
        gitStatus.refresh();
        gitBranchLabel.setValue(gitStatus.getBranch());
        gitLabel.setVisible(gitStatus.isAvailable());
        gitBranchLabel.setVisible(gitStatus.isAvailable());
    }

    private boolean isMajorReleaseIgnored(String majorVersion) {
        // Every ignore check reads a ';'-separated project setting.
        String ignoredVersions = project.getSettingValue("ignoredMajorReleases");
        return isIgnoredRelease(ignoredVersions, majorVersion);
    }

    private boolean isMinorReleaseIgnored(String minorVersion) {

        String ignoredVersions = project.getSettingValue("ignoredMinorReleases");
        // Ignoring a major release also ignores its minors, so the minor version's major is
        // checked first.
        if (isMajorReleaseIgnored(ProjectGroups.getMajorVersion(minorVersion))) {
            return true;
        }

        return isIgnoredRelease(ignoredVersions, minorVersion);
    }

    private boolean isBugFixReleaseIgnored(String bugfixVersion) {

        String ignoredVersions = project.getSettingValue("ignoredBugFixReleases");

        // The cascade goes one level up: a bug fix counts as ignored if its minor line is ignored,
        // which in turn covers an ignored major, or if it is listed itself.
        if (isMinorReleaseIgnored(ProjectGroups.getMinorVersion(bugfixVersion))) {
            return true;
        }

        return isIgnoredRelease(ignoredVersions, bugfixVersion);
    }

    /**
     * A per-entry match on the ';'-separated list: with "6.10;7.0" stored, "6.1" does not count
     * as ignored. A null or empty list ignores nothing.
     */
    private boolean isIgnoredRelease(String ignoredVersions, String releaseVersion) {
        return !StringUtils.isEmpty(ignoredVersions) && Arrays.asList(ignoredVersions.split(";")).contains(releaseVersion);
    }

    final void addIgnoredRelease(String version, String settingName) {
        // Appends a version to a ';'-separated setting. Empty or missing gives "6.9", "6.8" gives
        // "6.8;6.9", and "6.8;" also gives "6.8;6.9", because the separator is added only when it
        // is absent.
        String existedIgnoredVersions = project.getSettingValue(settingName);

        if (Strings.isNullOrEmpty(existedIgnoredVersions)) {
            project.getSettings().put(settingName, new KeywordSetting(version, KeywordMode.DEFAULT));
        } else {
            StringBuilder stringBuilder = new StringBuilder(existedIgnoredVersions);
            if (!existedIgnoredVersions.endsWith(";")) {
                stringBuilder.append(';');
            }
            stringBuilder.append(version);

            project.getSettings().put(settingName, new KeywordSetting(stringBuilder.toString(), KeywordMode.DEFAULT));
        }

        // Persists the whole project, including the updated setting, through settingsStore.
        settingsStore.save(project);
    }

    final void updateUpdateLayoutVisibility() {
        // The block is visible only if at least one row is visible; with no rows the loop finds
        // none and the block ends hidden.
        if (updateLayout.getComponentCount() == 0) {
            updateLayout.setVisible(false);
        }
        boolean anyVisible = false;
        for (Component component : updateLayout) {
            if (component.isVisible()) {
                anyVisible = true;
                break;
            }
        }
        updateLayout.setVisible(anyVisible);
    }
}
