/*
 * Builds a Vaadin panel that summarises one project and offers the entry points for changing it.
 * The constructor stores its collaborators and then builds four stacked areas: a button bar, an
 * info grid with path, namespace, root package, server path, database and git branch, an optional
 * section of update notices, and a grid of link buttons for modules, themes and other editors. It
 * registers itself as a page listener and on the event bus. The @Subscribe handlers then refresh
 * labels and theme buttons through app.accessSynchronously as project, config, file or theme
 * events arrive. Module switches read a boolean Project property by bean introspection and hand
 * the matching setter to a confirmation callback. Release notices are filtered against
 * semicolon-separated "ignored" lists kept in the project settings.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.git.GitInfo;
import com.telsaria.studio.backend.settings.ConfigSource;
import com.telsaria.studio.backend.settings.SettingKey;
import com.telsaria.studio.backend.pm.BaseProjectsRepo;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectHistory;
import com.telsaria.studio.backend.pm.ProjectManager;
import com.telsaria.studio.backend.pm.ProjectStore;
import com.telsaria.studio.backend.pm.ProjectTasks;
import com.telsaria.studio.backend.polymer.PolymerGenerator;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.events.ChangeSet;
import com.telsaria.studio.common.events.ConfigChangedEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.NewCommitEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.events.ProjectRefreshEvent;
import com.telsaria.studio.common.events.ThemeVariablesChangedEvent;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.editor.EditorPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.common.CloseCallback;
import com.telsaria.studio.ui.common.StudioIcon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.ed.customdb.CustomDbPage;
import com.telsaria.studio.ui.pm.appprops.AppPropertiesEditPage;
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
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.vaadin.hene.popupbutton.PopupButton;

/**
 * Implements PageChangeListener so that the edit and cloud deployment buttons are disabled while
 * their own pages are shown.
 */
public class ProjectNavigatorContent extends VerticalLayout implements PageChangeListener {
    /**
     * The model read by the labels and captions; module, theme and toolkit flags are changed on
     * this same instance, and listeners learn of it through ProjectChangeEvent.
     */
    protected final Project project;

    protected final App app;
    protected final PageNavigator pageNavigator;
    protected final EventEngine eventBus;
    protected final Messages messages;
    protected final IdeIntegration fileOpener;
    protected final GradleEditor gradleEditor;
    protected final PolymerGenerator polymerSupport;

    protected Button editButton;
    protected Button cloudDeploymentButton;

    protected Label namespaceLabel;
    protected Label rootPackageLabel;
    protected Label tomcatPathCaption;
    protected Label tomcatPathLabel;
    protected Label dbUrlCaption;
    protected Label dbUrlLabel;
    protected Label dbUserCaption;
    protected Label dbUserLabel;
    protected Label gitCaption;
    protected Label gitBranchLabel;
    protected Button webToolkitButton;
    protected PopupButton manageThemePopup;
    protected Button createThemeExtensionButton;
    /**
     * Theme-variable buttons keyed by theme name, in the order getThemes returned them; the map is
     * how the previous set is found and removed before a rebuild.
     */
    protected Map<String, Button> themeVariableButtons = new LinkedHashMap<>();
    /**
     * Created lazily by the first createUpdatesLayout call and reused after that; it stays null
     * for projects that never get an updates section, so updateVisibility may only run after it
     * exists.
     */
    protected VerticalLayout updatesLayout;

    protected final ProjectTasks tasks;
    protected final ProjectDescriptors themeManager;
    protected final ProjectManager projectSync;
    protected final BaseProjectsRepo baseProjectsRepo;
    protected final ProjectHistory updatesChecker;

    protected final ProjectStore projectSaver;
    protected final ProjectStateHandler accessChecker;

    protected Config projectContext;
    /**
     * Mutable: refreshGitInfo calls refresh on it and then reads the branch and availability
     * again.
     */
    protected GitInfo gitInfo;

    private static final Log log = LogFactory.getLog(ProjectNavigatorContent.class);
    protected Button generateUiButton;
    protected Button customDbButton;

    /**
     * Fields are assigned before any layout is built because every create* helper reads them; the
     * areas are then added top to bottom in the order they appear on screen.
     */
    public ProjectNavigatorContent(Project project,
                                   App app,
                                   PageNavigator pageNavigator,
                                   EventEngine eventBus,
                                   Messages messages,
                                   IdeIntegration fileOpener,
                                   GradleEditor gradleEditor,
                                   ProjectTasks tasks,
                                   ProjectDescriptors themeManager,
                                   ProjectManager projectSync,
                                   BaseProjectsRepo baseProjectsRepo,
                                   ProjectHistory updatesChecker,
                                   ProjectStore projectSaver,
                                   ProjectStateHandler accessChecker,
                                   Config projectContext,
                                   GitInfo gitInfo,
                                   PolymerGenerator polymerSupport) {
        this.project = project;
        this.app = app;
        this.pageNavigator = pageNavigator;
        this.eventBus = eventBus;
        this.messages = messages;
        this.fileOpener = fileOpener;
        this.gradleEditor = gradleEditor;
        this.tasks = tasks;
        this.themeManager = themeManager;
        this.projectSync = projectSync;
        this.baseProjectsRepo = baseProjectsRepo;
        this.updatesChecker = updatesChecker;
        this.projectSaver = projectSaver;
        this.accessChecker = accessChecker;
        this.projectContext = projectContext;
        this.gitInfo = gitInfo;
        this.polymerSupport = polymerSupport;

        setSizeFull();
        // MarginInfo takes top, right, bottom, left, so only a bottom margin is set.
        setMargin(new MarginInfo(false, false, true, false));
        setSpacing(true);

        // After these two calls, page changes reach onPageChanged and posted events reach the
        // @Subscribe methods below.
        pageNavigator.addPageListener(this);
        eventBus.register(this);

        addComponent(createNavigatorButtons());

        StudioPanel panel = new StudioPanel();
        panel.setSizeFull();
        ((VerticalLayout) panel.getContent()).setSpacing(true);
        panel.addComponent(createInfoLayout());
        addComponent(panel);
        // Expand ratio 1 lets the info panel take all leftover height, so the button bar and the
        // bottom link grid keep their natural size.
        setExpandRatio(panel, 1);

        // The updates section is built only when the base projects group is named "platform"; for
        // any other group updatesLayout stays null.
        if ("platform".equals(project.getBaseProjectsGroup().getName()))
            addComponent(createUpdatesLayout());
        addComponent(createBottomLayout());
    }

    /**
     * Unregistering stops the event bus from holding this component and calling its handlers after
     * it is destroyed.
     */
    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    private GridLayout createInfoLayout() {
        // Two columns hold caption and value; the grid gains rows as addCaptionRow and the git
        // labels add more cells than the initial two rows.
        GridLayout layout = new GridLayout(2, 2);
        layout.addStyleName("vertical-spacing-off");
        layout.setSpacing(true);
        layout.setMargin(true);

        // Kept local because nothing in this class refreshes the path later.
        Label pathLabel = new Label(project.getPath());
        addCaptionRow(layout, messages.getMessage("ProjectNavigatorContent.path"), pathLabel);

        namespaceLabel = new Label(project.getNamespace());
        addCaptionRow(layout, messages.getMessage("ProjectNavigatorContent.namespace"), namespaceLabel);

        rootPackageLabel = new Label(project.getRootPackage());
        addCaptionRow(layout, messages.getMessage("ProjectNavigatorContent.rootPackage"), rootPackageLabel);

        tomcatPathLabel = new Label(getTomcatRelativePath());
        // The caption is kept in a field so updateCoreVisibility can hide the whole row, not only
        // the value.
        tomcatPathCaption = addCaptionRow(layout, messages.getMessage("ProjectNavigatorContent.tomcatPath"), tomcatPathLabel);

        // The main DB properties are dereferenced directly, so the project must supply them even
        // when it is not core; the rows are only hidden afterwards.
        DbProperties mainDbProperties = project.getMainDbProperties();
        dbUrlLabel = new Label(mainDbProperties.getUrl());
        dbUrlCaption = addCaptionRow(layout, messages.getMessage("ProjectNavigatorContent.dbNameLab"), dbUrlLabel);

        dbUserLabel = new Label(mainDbProperties.getUser());
        dbUserCaption = addCaptionRow(layout, messages.getMessage("ProjectNavigatorContent.dbUserLab"), dbUserLabel);

        // The git row is added without addCaptionRow, as the final caption and value cells; both
        // start visible only when gitInfo reports git as available.
        gitCaption = new Label(messages.getMessage("ProjectNavigatorContent.git"));
        gitCaption.setVisible(gitInfo.isAvailable());
        layout.addComponent(gitCaption);

        gitBranchLabel = new Label(gitInfo.getBranch());
        gitBranchLabel.setVisible(gitInfo.isAvailable());
        layout.addComponent(gitBranchLabel);

        // Must come after all six core-related labels exist, since it dereferences each of them.
        updateCoreVisibility();

        return layout;
    }

    /**
     * Shows or hides the database and server-path rows by project.isCore(); it only changes
     * visibility, so label values stay as they were last set.
     */
    final void updateCoreVisibility() {
        boolean core = project.isCore();
        dbUrlCaption.setVisible(core);
        dbUrlLabel.setVisible(core);
        dbUserCaption.setVisible(core);
        dbUserLabel.setVisible(core);
        tomcatPathCaption.setVisible(core);
        tomcatPathLabel.setVisible(core);
    }

    /**
     * The first call creates the section and later calls clear and refill the same instance, so
     * the copy already in the layout updates in place. The three checks (bug-fix, minor, major)
     * are independent and each may add one notice row. Any Throwable is logged and keeps the rows
     * added before it, so a repository failure never breaks the page.
     */
    final Layout createUpdatesLayout() {
        if (updatesLayout == null) {
            updatesLayout = new VerticalLayout();
            updatesLayout.setMargin(true);
            updatesLayout.setSpacing(true);
        } else {
            updatesLayout.removeAllComponents();
        }
        try {
            final String baseVersion = project.getBaseProjectsGroup().getVersion();
            // One version list from the base projects repository feeds all three searches below.
            List<String> versions = baseProjectsRepo.getPlatformVersions(project, project.getCubaRepositoryNN());

            // A bug-fix notice needs a release strictly newer than the current version that is not
            // ignored directly or through its minor or major line; a found version equal to
            // baseVersion fails the > 0 test.
            String newBugfixRelease = updatesChecker.findBugFixRelease(versions, baseVersion);
            if (newBugfixRelease != null
                    && BaseProjectVersions.compareVersions(newBugfixRelease, baseVersion) > 0
                    && !isBugFixReleaseIgnored(newBugfixRelease)) {

                // The first two dot-separated parts form the major.minor used in the release-notes
                // address, so "6.4.5" gives "6.4"; a version with no dot makes parts[1] throw,
                // which the catch below logs.
                String[] parts = newBugfixRelease.split("\\.");
                // Which address format is used depends on how the release compares with a fixed
                // version threshold; the bug-fix form also carries the full version as a "#"
                // anchor.
                String releaseNotesLink = BaseProjectVersions.compareVersions(newBugfixRelease, "6.5-SNAPSHOT") > 0 ?
                        String.format("http://files.release-notes.example/fw/release-notes/%s/#fw", parts[0] + "." + parts[1]) :
                        String.format("http://files.release-notes.example/fw/core/core-%s-release.html%s",
                                parts[0] + "." + parts[1], "#" + newBugfixRelease);
                // The row gets this component, its message key, the version, the notes address,
                // the settings key an ignore is stored under (the same key isBugFixReleaseIgnored
                // reads) and the key for the ignore confirmation.
                UpdateNotificationRow layout = new UpdateNotificationRow(this, "ProjectNavigatorContent.newBugFix",
                        newBugfixRelease, releaseNotesLink, "ignoredBugFixReleases",
                        "ProjectNavigatorContent.confirmIgnoreBugfixRelease");

                updatesLayout.addComponent(layout);
            }

            // The minor branch is compared with the minor part of the current version, so a notice
            // appears only for a minor line newer than the one in use.
            String newMinorReleaseBranch = updatesChecker.findMinorRelease(versions, baseVersion);
            if (newMinorReleaseBranch != null
                    && BaseProjectVersions.compareVersions(newMinorReleaseBranch, BaseProjectVersions.getMinorVersion(baseVersion)) > 0
                    && !isMinorReleaseIgnored(newMinorReleaseBranch)) {

                // The branch string goes into the address as it is, and the older format gets an
                // empty anchor.
                String releaseNotesLink = BaseProjectVersions.compareVersions(newMinorReleaseBranch, "6.5-SNAPSHOT") > 0 ?
                        String.format("http://files.release-notes.example/fw/release-notes/%s/#fw", newMinorReleaseBranch) :
                        String.format("http://files.release-notes.example/fw/core/core-%s-release.html%s",
                                newMinorReleaseBranch, "");
                UpdateNotificationRow layout = new UpdateNotificationRow(this, "ProjectNavigatorContent.newMinor",
                        newMinorReleaseBranch, releaseNotesLink, "ignoredMinorReleases",
                        "ProjectNavigatorContent.confirmIgnoreMinorRelease");
                updatesLayout.addComponent(layout);
            }

            // Unlike the other two searches, the major search takes only the version list, not the
            // current version.
            String newMajorReleaseBranch = updatesChecker.findMajorRelease(versions);
            if (newMajorReleaseBranch != null) {
                // The threshold is the major part of the current version, so a notice needs a
                // strictly greater major branch.
                String threshold = BaseProjectVersions.getMajorVersion(baseVersion);
                if (BaseProjectVersions.compareVersions(newMajorReleaseBranch, threshold) > 0
                        && !isMajorReleaseIgnored(newMajorReleaseBranch)) {

                    // ".0" is appended to the major branch both for the threshold comparison and
                    // for the address, so a branch X is handled as X.0.
                    String releaseNotesLink = BaseProjectVersions.compareVersions(newMajorReleaseBranch + ".0", "6.5-SNAPSHOT") > 0 ?
                            String.format("http://files.release-notes.example/fw/release-notes/%s/#fw", newMajorReleaseBranch + ".0") :
                            String.format("http://files.release-notes.example/fw/core/core-%s-release.html%s",
                                    newMajorReleaseBranch + ".0", "");
                    UpdateNotificationRow layout = new UpdateNotificationRow(this, "ProjectNavigatorContent.newMajor",
                            newMajorReleaseBranch, releaseNotesLink, "ignoredMajorReleases",
                            "ProjectNavigatorContent.confirmIgnoreMajorRelease");

                    layout.setVisible(BaseProjectVersions.compareVersions(newMajorReleaseBranch, threshold) > 0
                            && !isMajorReleaseIgnored(newMajorReleaseBranch));
                    updatesLayout.addComponent(layout);
                }
            }
        } catch (Throwable ex) {
            log.warn("Error when creating update layout", ex);
        }

        // Hides the section when none of its rows is visible.
        updateVisibility();

        return updatesLayout;
    }

    /**
     * Shows the server path relative to the project folder when it lies inside it, and otherwise
     * returns the stored string as it is, for example project /work/app with server path
     * /work/app/deploy/server gives "deploy/server".
     */
    final String getTomcatRelativePath() {
        // The "<unknown>" marker is returned before Paths.get, which could reject angle brackets
        // on Windows.
        if ("<unknown>".equals(project.getTomcatPath())) {
            return project.getTomcatPath();
        }
        Path projectPath = Paths.get(project.getPath());
        Path tomcatPath = Paths.get(project.getTomcatPath());
        // Path.startsWith compares whole name elements, so /work/app2 is not taken to be inside
        // /work/app.
        if (tomcatPath.startsWith(projectPath)) {
            return projectPath.relativize(tomcatPath).toString();
        }
        return project.getTomcatPath();
    }

    /**
     * Builds the top bar: edit and IDE on the left, statistics pushed to the right.
     */
    private HorizontalLayout createNavigatorButtons() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.addStyleName("navigator-buttons-panel");

        // Kept in a field because onPageChanged and focusEditButton use it.
        editButton = new StudioButton(messages.get(Messages.Common.EDIT), StudioIcon.EDIT);
        editButton.addStyleName("borderless");
        editButton.addClickListener(new RunActionClickListener(this));
        layout.addComponent(editButton);

        Button editInIdeButton = new StudioButton(messages.get(Messages.Common.IDE), FontAwesome.GEARS);
        // Only the IDE button is disabled in read-only mode; edit and statistics stay active.
        editInIdeButton.setEnabled(!app.isReadOnly());
        editInIdeButton.addStyleName("borderless");
        editInIdeButton.addClickListener(new OpenSourceFileListener(this));
        layout.addComponent(editInIdeButton);

        Button statButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.statistics"));
        statButton.setIcon(FontAwesome.BAR_CHART);
        statButton.setStyleName("borderless");
        statButton.addStyleName("button-stat");
        statButton.addClickListener(new RefreshClickListener(this));
        layout.addComponent(statButton);

        // Expand ratio 1 on the last button gives it the free width, and MIDDLE_RIGHT puts it at
        // the far right.
        layout.setExpandRatio(statButton, 1);
        layout.setComponentAlignment(statButton, Alignment.MIDDLE_RIGHT);

        return layout;
    }

    /**
     * Counts are read from the project lists when the dialog opens and shown as an HTML list in a
     * dialog with one OK button and no callback.
     */
    final void showStatistics() {
        StringBuilder s = new StringBuilder();
        s.append("<ul>");
        s.append("<li>Entities - ").append(project.getEntities().size()).append("</li>");
        s.append("<li>Enumerations - ").append(project.getEnums().size()).append("</li>");
        s.append("<li>Entity listeners - ").append(project.getEntityListeners().size()).append("</li>");
        s.append("<li>Screens - ").append(project.getScreens().size()).append("</li>");
        s.append("<li>Services - ").append(project.getServices().size()).append("</li>");
        s.append("</ul>");

        app.showOptionDialog(messages.getMessage("ProjectNavigatorContent.statistics"), s.toString(),
                new String[]{messages.get(Messages.Common.OK)}, null)
                .setWidth(350, Unit.PIXELS);
    }

    private Layout createBottomLayout() {
        // Cells are placed by explicit column and row: row 0 holds modules and theme, row 1 app
        // component and generate UI, row 2 app properties and dynamic plugin, row 3 cloud
        // deployment and custom DB. Placing a new button in a taken cell makes GridLayout throw,
        // so pick a free one.
        GridLayout layout = new GridLayout(2, 4);
        layout.setStyleName("project-bottom-layout");
        layout.setMargin(new MarginInfo(false, true, true, true));
        layout.setWidth("100%");
        layout.setHeightUndefined();

        Button manageModulesButton = createNewModuleButtonsLayout();
        layout.addComponent(manageModulesButton, 0, 0);

        createThemeManagementButton();
        layout.addComponent(manageThemePopup, 1, 0);

        Button editAppComponentButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.appComponentDescription"));
        editAppComponentButton.setHeight("26px");
        editAppComponentButton.addStyleName("link");
        editAppComponentButton.addClickListener(new EditorActionHandler(this, app, "6.3.0"));
        layout.addComponent(editAppComponentButton, 0, 1);

        generateUiButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateUiComponent"));
        generateUiButton.setHeight("26px");
        generateUiButton.setEnabled(!app.isReadOnly());
        generateUiButton.setStyleName("link");
        // Shown only when the web client module is on, and disabled in read-only mode.
        generateUiButton.setVisible(project.isWebClient());
        generateUiButton.addClickListener(new NextStepClickListener(this));
        layout.addComponent(generateUiButton, 1, 1);

        cloudDeploymentButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.cloudDeploymentSettings"));
        cloudDeploymentButton.setHeight("26px");
        cloudDeploymentButton.setStyleName("link");
        // Shown only for core projects; kept in a field so onPageChanged can disable it while the
        // deployment page is open.
        cloudDeploymentButton.setVisible(project.isCore());
        cloudDeploymentButton.addClickListener(new DeployActionHandler(this, app, "6.1.0"));
        layout.addComponent(cloudDeploymentButton, 0, 3);

        Button dynamicPluginButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.generateDynamicPlugin"));
        dynamicPluginButton.setHeight("26px");
        dynamicPluginButton.setEnabled(!app.isReadOnly());
        dynamicPluginButton.setStyleName("link");
        dynamicPluginButton.addClickListener(new OpenSetupWizardClickListener(this));
        layout.addComponent(dynamicPluginButton, 1, 2);

        Button appPropertiesButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.appPropertiesEditBtn"));
        appPropertiesButton.setHeight("26px");
        appPropertiesButton.addStyleName("link");
        // The cast to an intersection with Serializable makes the lambda serializable, as other
        // listeners in this class are, so it can be stored with the session.
        appPropertiesButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // The page is fetched from app.getBean on each click instead of being cached here.
            AppPropertiesEditPage appPropertiesEditPage = app.getBean(AppPropertiesEditPage.class);
            pageNavigator.showPage(appPropertiesEditPage);
        });
        layout.addComponent(appPropertiesButton, 0, 2);

        customDbButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.customDb"));
        customDbButton.setWidthUndefined();
        customDbButton.setStyleName("link");
        customDbButton.setVisible(project.isCore());
        customDbButton.addClickListener((Button.ClickListener & Serializable) event -> {
            CustomDbPage customDbPage = app.getBean(CustomDbPage.class);
            pageNavigator.showPage(customDbPage);
        });
        layout.addComponent(customDbButton, 1, 3);

        return layout;
    }

    /**
     * A module prefix equal to "app" needs confirmation first and the editor opens only when the
     * user accepts; any other prefix opens it at once.
     */
    final void confirmAndOpenEditor() {
        if ("app".equals(project.getModulePrefix())) {
            final CloseCallback callback = confirm -> {
                if (confirm)
                    openEditor();
            };
            app.showConfirmDialog(messages.getMessage("ProjectNavigatorContent.projectHaveDefaultPrefix"),
                    messages.get(Messages.Common.CONTINUE),
                    messages.get(Messages.Common.CANCEL),
                    callback);
        } else
            openEditor();
    }

    private void openEditor() {
        EditorPage editor = app.getBean(EditorPage.class);
        // prepare runs before showPage so the editor is set up when it becomes the current page.
        editor.prepare();
        pageNavigator.showPage(editor);
    }

    /**
     * Each module button is built by createNewModuleButton, which sets its caption from the
     * current state and closes the popup on click, and then gets a toggle listener. Core and web
     * client use their own confirmation prefixes and listeners, the polymer client uses
     * ButtonToggleHandler, and the rest go through setupNewModuleButton with the generic prefix.
     */
    private PopupButton createNewModuleButtonsLayout() {
        PopupButton manageModulesPopup = new PopupButton(messages.getMessage("ProjectNavigatorContent.manageModules"));
        manageModulesPopup.setHeight("26px");
        manageModulesPopup.addStyleName("link");

        VerticalLayout manageModulesContentLayout = new VerticalLayout();
        manageModulesContentLayout.setWidthUndefined();

        manageModulesPopup.setContent(manageModulesContentLayout);

        // core
        Button coreButton = createNewModuleButton("core", manageModulesPopup, project.isCore());
        // "core" is the bean property name, resolved by toggleModule to the project's isCore
        // getter and its setter.
        coreButton.addClickListener((Button.ClickListener & Serializable) event ->
                toggleModule("core", "core", "ProjectNavigatorContent.coreModuleConfirmation.", coreButton, null));
        coreButton.setHeight("26px");
        coreButton.setEnabled(!app.isReadOnly());
        manageModulesContentLayout.addComponent(coreButton);

        // gui
        Button guiButton = setupNewModuleButton("gui", "gui", manageModulesPopup, project.isGui());
        guiButton.setHeight("26px");
        guiButton.setEnabled(!app.isReadOnly());
        manageModulesContentLayout.addComponent(guiButton);

        // web client
        Button webButton = createNewModuleButton("web client", manageModulesPopup, project.isWebClient());
        // The runnable is handed with the setter to ModuleActionCloseListener; when it runs and
        // the web client flag reads false, it clears the toolkit and themes flags too.
        webButton.addClickListener((Button.ClickListener & Serializable) event ->
                toggleModule("web client", "webClient", "ProjectNavigatorContent.webModuleConfirmation.", webButton, () -> {
                    // if the "web" module has just been removed, reset the "web-toolkit" and "web-themes" flags as well
                    if (!project.isWebClient()) {
                        project.setWebToolkit(false);
                        project.setWebThemes(false);
                    }
                }));
        webButton.setHeight("26px");
        webButton.setEnabled(!app.isReadOnly());
        manageModulesContentLayout.addComponent(webButton);

        // desktop client
        Button desktopButton = setupNewModuleButton("desktop client", "desktopClient", manageModulesPopup, project.isDesktopClient());
        desktopButton.setHeight("26px");
        desktopButton.setEnabled(!app.isReadOnly());
        manageModulesContentLayout.addComponent(desktopButton);

        // portal
        Button portalButton = setupNewModuleButton("portal client", "portal", manageModulesPopup, project.isPortal());
        portalButton.setHeight("26px");
        portalButton.setEnabled(!app.isReadOnly());
        manageModulesContentLayout.addComponent(portalButton);

        // polymer client
        Button gradleButton = createNewModuleButton("polymer client", manageModulesPopup, project.isPolymerClient());
        // Unlike the other modules, this button's toggle goes to ButtonToggleHandler instead of
        // toggleModule.
        gradleButton.addClickListener(new ButtonToggleHandler(this, app, "6.4.0", gradleButton));
        gradleButton.setHeight("26px");
        gradleButton.setEnabled(!app.isReadOnly());
        manageModulesContentLayout.addComponent(gradleButton);

        // web-toolkit
        webToolkitButton = setupNewModuleButton("web toolkit", "webToolkit", manageModulesPopup, project.isWebToolkit());
        webToolkitButton.setHeight("26px");
        // this button must be disabled if web client is not active
        webToolkitButton.setEnabled(!app.isReadOnly() && project.isWebClient());
        manageModulesContentLayout.addComponent(webToolkitButton);

        return manageModulesPopup;
    }

    /**
     * The theme popup is shown only for web client projects. It starts with the extension and
     * custom-theme buttons, and initEditThemeVariablesButtons later adds one button per theme to
     * the same content layout.
     */
    private void createThemeManagementButton() {
        manageThemePopup = new PopupButton(messages.getMessage("ProjectNavigatorContent.manageTheme"));
        manageThemePopup.setHeight("26px");
        manageThemePopup.addStyleName("link");
        manageThemePopup.setVisible(project.isWebClient());

        VerticalLayout manageThemesContentLayout = new VerticalLayout();
        manageThemesContentLayout.setWidthUndefined();

        manageThemePopup.setContent(manageThemesContentLayout);

        // Create theme addon (halo/havana)
        createThemeExtensionButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.createThemeExtensionButton"));
        createThemeExtensionButton.setHeight("26px");
        // Disabled when an extension already exists or the app is read-only; the tooltip says why
        // in the first case.
        boolean extensionExists = themeManager.hasThemeExtension();
        createThemeExtensionButton.setEnabled(!app.isReadOnly() && !extensionExists);
        if (extensionExists) {
            createThemeExtensionButton.setDescription(messages.getMessage("ProjectNavigatorContent.themeExtensionDisabled"));
        }
        createThemeExtensionButton.setStyleName("link");
        createThemeExtensionButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // The popup is closed before the access check, so it does not stay open over a refusal
            // or a dialog.
            manageThemePopup.setPopupVisible(false);
            if (!accessChecker.checkAccess(true)) {
                return;
            }
            // If both themes are missing, a modal wizard lets the user choose; if only one is
            // missing, a confirmation is asked for that one; if both exist, nothing happens. For
            // example, with halo present and havana missing the confirmation is for "havana".
            boolean createHavanaTheme = !themeManager.themeExists("havana");
            boolean createHaloTheme = !themeManager.themeExists("halo");
            if (createHaloTheme && createHavanaTheme) {
                ThemeExtensionWindow wizard = createThemeWizard();
                wizard.setModal(true);
                app.addWindow(wizard);
            } else {
                if (createHavanaTheme)
                    confirmCreateThemeExtension("havana");
                else if (createHaloTheme)
                    confirmCreateThemeExtension("halo");
            }
        });
        manageThemesContentLayout.addComponent(createThemeExtensionButton);

        // Create custom theme
        Button createThemeButton = new StudioButton(messages.getMessage("ProjectNavigatorContent.createCustomThemeButton"));
        createThemeButton.setHeight("26px");
        createThemeButton.setStyleName("link");
        createThemeButton.setEnabled(!app.isReadOnly());
        createThemeButton.addClickListener((Button.ClickListener & Serializable) event -> {
            manageThemePopup.setPopupVisible(false);
            if (!accessChecker.checkAccess(true))
                return;

            // The window gets this component as its owner.
            final CustomThemeCreationWindow customThemeCreationWindow = new CustomThemeCreationWindow(this);
            app.addWindow(customThemeCreationWindow);
        });
        manageThemesContentLayout.addComponent(createThemeButton);
    }

    /**
     * Rebuilds the per-theme buttons. The buttons in themeVariableButtons are first removed from
     * the popup and the map is cleared, so repeated events never pile up duplicates, and then one
     * button is added per name from getThemes.
     */
    private void initEditThemeVariablesButtons() {
        final VerticalLayout manageThemesContentLayout = (VerticalLayout) manageThemePopup.getContent();
        themeVariableButtons.values().forEach(manageThemesContentLayout::removeComponent);
        themeVariableButtons.clear();
        Collection<String> themeVariables = (Collection<String>) themeManager.getThemes();
        themeVariables.forEach(themeVariable -> {
            final Button manageThemeVariablesBtn = new StudioButton(messages.format("ProjectNavigatorContent.editThemeVariablesBtn",
                    StringUtils.capitalize(themeVariable)));
            manageThemeVariablesBtn.setHeight("26px");
            manageThemeVariablesBtn.setStyleName("link");
            manageThemeVariablesBtn.setEnabled(!app.isReadOnly());
            manageThemeVariablesBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                manageThemePopup.setPopupVisible(false);
                // The folder is checked again on click because it may be gone since the buttons
                // were built; a missing one gives a notification instead of opening the page.
                if (themeManager.themeExists(themeVariable)) {
                    final ThemeVariablesPage editVariablesPage = app.getBean(ThemeVariablesPage.class);
                    editVariablesPage.setThemeName(themeVariable);
                    pageNavigator.showPage(editVariablesPage);
                } else {
                    app.showNotification(messages.format("ProjectNavigatorContent.themeFolderDoesNotExist", themeVariable));
                }
            });
            manageThemesContentLayout.addComponent(manageThemeVariablesBtn);
            themeVariableButtons.put(themeVariable, manageThemeVariablesBtn);
        });
    }

    /**
     * The message template gets the theme name through String.format, and the callback gets the
     * same name so it can create that extension.
     */
    private void confirmCreateThemeExtension(String themeName) {
        String message = String.format(messages.getMessage("ProjectNavigatorContent.createThemeExtensionConfirm"), themeName);
        app.confirm(message, new ProjectCloseCallback(this, themeName));
    }

    private void confirmCreateCustomTheme(String themeName, String parentTheme) {
        String message = messages.format("ProjectNavigatorContent.createCustomThemeConfirm", themeName);
        app.confirm(message, confirmed -> {
            if (confirmed) createCustomTheme(themeName, parentTheme);
        });
    }

    /**
     * Creates the extension, refreshes project sync, notifies the user, posts a commit event with
     * the same message and a refresh event, then recomputes the button state from the disk and
     * reloads the theme list last.
     */
    final void createThemeExtension(String themeName) {
        themeManager.createThemeExtension(themeName);

        projectSync.refresh();

        String message = messages.getMessage("ProjectNavigatorContent.themeExtensionCreated");
        app.showNotification(message);
        eventBus.post(new NewCommitEvent(message));
        eventBus.post(new ProjectRefreshEvent());
        boolean extensionExists = themeManager.hasThemeExtension();
        createThemeExtensionButton.setEnabled(!extensionExists);
        if (extensionExists) {
            createThemeExtensionButton.setDescription(messages.getMessage("ProjectNavigatorContent.themeExtensionDisabled"));
        }
        themeManager.refreshThemes();
    }

    private void createCustomTheme(String theme, String parentTheme) {
        ProjectChangeEvent projectChangedEvent = new ProjectChangeEvent(project, this);

        project.setWebThemes(true);

        projectChangedEvent.fire(eventBus);

        themeManager.createCustomTheme(theme, parentTheme);

        projectSync.refresh();

        String message = messages.getMessage("ProjectNavigatorContent.customThemeCreated");
        app.showNotification(message);
        eventBus.post(new NewCommitEvent(message));
        eventBus.post(new ProjectRefreshEvent());
    }

    /**
     * name is used for captions and confirmation text, propPath is the exact bean property name
     * toggled through introspection.
     */
    private Button setupNewModuleButton(String name, String propPath, PopupButton manageModulesPopup, boolean state) {
        Button button = createNewModuleButton(name, manageModulesPopup, state);
        button.addClickListener((Button.ClickListener & Serializable) event ->
                toggleModule(name, propPath, "ProjectNavigatorContent.moduleConfirmation.", button, null));
        return button;
    }

    /**
     * Every module button closes the popup on click, whatever toggle listener is added after it.
     */
    private Button createNewModuleButton(String name, PopupButton manageModulesPopup, boolean state) {
        Button button = new StudioButton(getModuleCaption(name, state));
        button.addClickListener((Button.ClickListener & Serializable) event -> manageModulesPopup.setPopupVisible(false));
        button.setStyleName("link");
        return button;
    }

    /**
     * Refused while any page is open and when the access check fails. Otherwise it finds the bean
     * property by exact name, reads its current boolean and asks for confirmation with key
     * msgPrefix plus "create" or "remove". For example, "webClient" currently true gives
     * enable=false and key "ProjectNavigatorContent.webModuleConfirmation.remove". The setter is
     * not called here; ModuleActionCloseListener gets it with the new value, the optional action
     * and the button whose caption it may update.
     */
    private void toggleModule(String moduleName, String propertyName, String msgPrefix,
                                     Button caption, @Nullable Runnable action) {
        if (pageNavigator.getCurrentPage() != null) {
            app.showNotification(messages.getMessage("ProjectNavigatorContent.pageIsOpenedManageModules"));
            return;
        }
        if (!accessChecker.checkAccess(true)) {
            return;
        }
        Method setter;
        boolean enable;
        String enableDisable;
        try {
            BeanInfo info = Introspector.getBeanInfo(project.getClass());
            PropertyDescriptor propertyDescriptor = null;
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (propertyName.equals(pd.getName())) {
                    propertyDescriptor = pd;
                    break;
                }
            }

            // This throw is inside the try, so the catch below wraps it again as "Reflection
            // exception" with this one as the cause.
            if (propertyDescriptor == null) {
                throw new RuntimeException("Property " + propertyName + " not found in Project class");
            }

            setter = propertyDescriptor.getWriteMethod();
            // The cast unboxes, so a non-boolean property or a null Boolean throws here and is
            // wrapped by the same catch.
            enable = !(boolean) propertyDescriptor.getReadMethod().invoke(project);
            enableDisable = enable ? "create" : "remove";
        } catch (Exception e) {
            throw new RuntimeException("Reflection exception", e);
        }
        String message = messages.format(msgPrefix + enableDisable, moduleName);
        app.confirm(message, new ModuleActionCloseListener(this, setter, enable, action, moduleName, caption));
    }

    private void togglePolymerClient(Button caption) {
        if (!accessChecker.checkAccess(true)) {
            return;
        }
        boolean currentState = project.isPolymerClient();
        String message = messages.getMessage("ProjectNavigatorContent.polymerModuleConfirmation." + (currentState ? "remove" : "create"));
        app.confirm(message, confirmed -> {
            if (confirmed) {
                if (ExceptionFormatter.isActive(tasks.getCurrentTask())) {
                    projectSync.stop();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        // ok
                    }
                }

                ProjectChangeEvent projectChangedEvent = new ProjectChangeEvent(project, this);

                project.setPolymerClient(!currentState);

                projectChangedEvent.fire(eventBus);

                caption.setCaption(getModuleCaption("polymer client", project.isPolymerClient()));
            }
        });
    }

    /**
     * A module that is on gets the remove caption and one that is off gets the create caption, for
     * example name "portal client" with enable false uses
     * "ProjectNavigatorContent.createNewModule".
     */
    private String getModuleCaption(String name, boolean enable) {
        String messagesPack = enable ? "ProjectNavigatorContent.removeModule" : "ProjectNavigatorContent.createNewModule";
        return messages.format(messagesPack, name);
    }

    /**
     * The settings page opens only when the access check passes.
     */
    final void openProjectSettings() {
        if (accessChecker.checkAccess(true)) {
            ProjectPropertiesPage page = app.getBean(ProjectPropertiesPage.class);
            pageNavigator.showPage(page);
        }
    }

    @Override
    public void onPageChanged(@Nullable PageView fromPage, @Nullable PageView toPage) {
        // instanceof is false for a null toPage, so closing all pages enables both buttons again.
        boolean enabled = !(toPage instanceof ProjectPropertiesPage);
        editButton.setEnabled(enabled);

        // cloudDeploymentButton is assigned only in createBottomLayout, the last step of
        // construction, so it is checked before use.
        if (cloudDeploymentButton != null) {
            boolean buttonEnabled = !(toPage instanceof DeploymentDesignPage);
            cloudDeploymentButton.setEnabled(buttonEnabled);
        }
    }

    /**
     * Puts the caption in the next free cell and the value in the one after, then newLine so the
     * next pair starts a new row. Undefined size keeps both labels at content width. The caption
     * is returned so callers can hide the whole row.
     */
    private Label addCaptionRow(GridLayout layout, String caption, Label value) {
        Label captionLabel = new Label(caption);
        captionLabel.setSizeUndefined();
        layout.addComponent(captionLabel);

        value.setSizeUndefined();
        layout.addComponent(value);

        layout.newLine();

        return captionLabel;
    }

    @Subscribe
    public void onProjectUpdated(ProjectChangeEvent event) {
        // The change set is passed on to ProjectSettingsRefresher, and the UI changes run inside
        // app.accessSynchronously instead of directly in the handler.
        final ChangeSet changeSet = event.getChangeSet();
        app.accessSynchronously(new ProjectSettingsRefresher(this, changeSet));
    }

    @Subscribe
    public void onTomcatPathChanged(ConfigChangedEvent event) {
        // Any ConfigChangedEvent recomputes the server-path label, whatever setting changed.
        app.accessSynchronously(() -> tomcatPathLabel.setValue(getTomcatRelativePath()));
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Only a change to .git/HEAD, which git rewrites on a branch switch, triggers a git
        // refresh.
        if (event.getPath().endsWith(".git/HEAD")) {
            app.accessSynchronously(() -> refreshGitInfo());
        }
    }

    @Subscribe
    public void onThemeVariablesChanged(ThemeVariablesChangedEvent event) {
        // Each theme-variable event rebuilds the whole set of per-theme buttons.
        app.accessSynchronously(() -> initEditThemeVariablesButtons());
    }

    private void refreshGitInfo() {
        // Refresh runs first so the branch and availability read below reflect the new repository
        // state.
        gitInfo.refresh();
        gitBranchLabel.setValue(gitInfo.getBranch());
        gitCaption.setVisible(gitInfo.isAvailable());
        gitBranchLabel.setVisible(gitInfo.isAvailable());
    }

    private boolean isMajorReleaseIgnored(String branch) {
        // Reads the same settings key that UpdateNotificationRow is given for major notices.
        String ignoredMajorReleasesStr = project.getSettingValue("ignoredMajorReleases");
        return containsRelease(ignoredMajorReleasesStr, branch);
    }

    private boolean isMinorReleaseIgnored(String branch) {
        String ignoredMinorReleasesStr = project.getSettingValue("ignoredMinorReleases");
        // Minor ignores cascade: a minor branch also counts as ignored when its major version is
        // in the major list.
        return isMajorReleaseIgnored(BaseProjectVersions.getMajorVersion(branch))
                || containsRelease(ignoredMinorReleasesStr, branch);
    }

    private boolean isBugFixReleaseIgnored(String branch) {
        String ignoredBugFixReleasesStr = project.getSettingValue("ignoredBugFixReleases");
        // Bug-fix ignores cascade through isMinorReleaseIgnored, so ignoring a major or a minor
        // line hides its bug-fix notices too.
        return isMinorReleaseIgnored(BaseProjectVersions.getMinorVersion(branch))
                || containsRelease(ignoredBugFixReleasesStr, branch);
    }

    /**
     * A null or empty setting ignores nothing. Otherwise, the branch must equal one of the
     * semicolon-separated entries in the stored string.
     */
    private boolean containsRelease(String ignoredReleases, String branch) {
        // Entries are compared exactly without trimming, so with the setting "6.4; 6.5" the branch
        // "6.5" is not found because the entry is " 6.5"; split drops trailing empty strings, so
        // "6.4;" yields just "6.4".
        return !StringUtils.isEmpty(ignoredReleases) && Arrays.asList(ignoredReleases.split(";")).contains(branch);
    }

    /**
     * Appends a release to the ignore list under settingsKey, stored as a USER-sourced setting,
     * and saves the project at once. For example, "6.4" plus "6.5" gives "6.4;6.5", and "6.4;"
     * plus "6.5" also gives "6.4;6.5". Duplicates are not checked, which is harmless because
     * containsRelease only tests membership.
     */
    final void addIgnoredRelease(String release, String settingsKey) {
        String currentSetting = project.getSettingValue(settingsKey);
        if (Strings.isNullOrEmpty(currentSetting)) {
            project.getSettings().put(settingsKey, new SettingKey(release, ConfigSource.USER));
        } else {
            StringBuilder values = new StringBuilder(currentSetting);
            if (!currentSetting.endsWith(";")) {
                values.append(';');
            }
            values.append(release);
            project.getSettings().put(settingsKey, new SettingKey(values.toString(), ConfigSource.USER));
        }

        projectSaver.save(project);
    }

    /**
     * The section stays visible only while at least one of its rows is visible.
     */
    final void updateVisibility() {
        if (updatesLayout.getComponentCount() == 0) {
            updatesLayout.setVisible(false);
        }

        // hide whole layout if there are no updates
        boolean hasUiUpdates = false;
        // An empty layout leaves hasUiUpdates false, so the section is hidden.
        for (Iterator<Component> iterator = updatesLayout.iterator(); iterator.hasNext(); ) {
            Component next = iterator.next();
            if (next.isVisible()) {
                hasUiUpdates = true;
                break;
            }
        }

        updatesLayout.setVisible(hasUiUpdates);
    }

    /**
     * Must be called only after construction, since editButton is created in the constructor.
     */
    public void focusEditButton() {
        editButton.focus();
    }

    /**
     * A protected factory, so a subclass can supply a different theme wizard window.
     */
    protected ThemeExtensionWindow createThemeWizard() {
        return new ThemeExtensionWindow(this);
    }
}
