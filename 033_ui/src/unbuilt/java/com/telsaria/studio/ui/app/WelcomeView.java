/*
 * Builds the welcome screen: a caption bar with the title, a registration button and a day/night
 * theme switch, then the welcome panel, then an optional update block. Services are stored before
 * the caption is built, because building it reads them. The rest waits until the given EventView
 * is ready. An update runs download, install and restart on a background thread, and progress text
 * is pushed back through the app. The register button rebuilds itself when its window reports a
 * registration or license change.
 */
package com.telsaria.studio.ui.app;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.license.LicenseInfo;
import com.telsaria.studio.backend.um.StudioUpdates;
import com.telsaria.studio.common.FileHelper;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.StudioSettings;
import com.telsaria.studio.common.exceptions.UpdateException;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.license.RegisterStudioWindow;
import com.telsaria.studio.ui.license.SubscriptionInfoWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
import com.telsaria.studio.ui.services.LicenseService;
import com.telsaria.studio.ui.services.SubscriptionService;
import com.telsaria.studio.ui.welcome.WelcomePanel;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeView extends VerticalLayout implements Refreshable {
    private Logger log = LoggerFactory.getLogger(getClass());

    final App app;
    private WelcomePanel welcomePanel;
    /**
     * Package-visible, together with app, settings and updateService, so StudioUpdateLayout can
     * reach them when building its labels and update button.
     */
    Messages messages;
    final StudioSettings settings;
    StudioUpdates updateService;
    private LicenseInfo licenseInfo;
    /**
     * Holds the listener currently on the register button, so initRegisterButton can remove it
     * before adding a replacement.
     */
    private Button.ClickListener registerClickListener;
    private LicenseService licenseService;
    private SubscriptionService subscriptionService;

    public WelcomeView(App app, EventView eventView,
                       WelcomePanel welcomePanel,
                       Messages messages,
                       StudioSettings settings,
                       StudioUpdates updateService,
                       LicenseInfo licenseInfo,
                       LicenseService licenseService,
                       SubscriptionService subscriptionService) {
        this.app = app;
        this.welcomePanel = welcomePanel;
        this.messages = messages;
        this.settings = settings;
        this.updateService = updateService;
        this.licenseInfo = licenseInfo;
        this.licenseService = licenseService;
        this.subscriptionService = subscriptionService;

        setStyleName("welcome-view");
        // Runs before the content so the caption bar becomes the first child; it relies on the
        // fields assigned above.
        initCaptionLayout();

        // If the event view is not ready yet, building the content is deferred to its ready
        // listener and the app shows that view in the meantime.
        if (eventView.isReady()) {
            initContent();
        } else {
            eventView.addReadyListener(this::initContent);
            app.showEventView(eventView);
        }
    }

    protected void initContent() {
        // The welcome panel's commit listener is this view's refresh method.
        welcomePanel.setCommitListener((CommitListener) this::refresh);
        addComponent(welcomePanel);
        // An expand ratio of 1 gives the panel whatever height the caption bar and update block
        // leave free.
        setExpandRatio(welcomePanel, 1f);
        setComponentAlignment(welcomePanel, Alignment.MIDDLE_CENTER);

        // show welcome section
        if (StringUtils.isBlank(settings.getProjectsDir()) || !hasGradleDistribution()) {
            // Shown and focused when the projects directory is null, empty or whitespace, or when
            // the wrapped Gradle distribution is missing.
            welcomePanel.showWelcomeSection();
            welcomePanel.focusWelcomeSection();
        }

        updateNewVersionPanel(settings);

        setSizeFull();
    }

    /*
     * Check if wrapped gradle has been installed
     */
    public boolean hasGradleDistribution() {
        // Looks in the Gradle wrapper dists folder under the user's home directory; a missing
        // path, or one that is a plain file, means no distribution.
        Path gradleWrappedFolder = Paths.get(System.getProperty("user.home"),
                ".gradle", "wrapper", "dists", "gradle-3.4-bin");
        if (!Files.exists(gradleWrappedFolder) || !Files.isDirectory(gradleWrappedFolder)) {
            return false;
        }
        try {
            // The install counts only when the .ok marker exists somewhere beneath the folder; an
            // IOException while listing is logged and treated as absent.
            return containsFileRecursive(gradleWrappedFolder, "gradle-3.4-bin.zip.ok");
        } catch (IOException e) {
            log.error("Error reading directory content: " + gradleWrappedFolder, e);
        }
        return false;
    }

    /**
     * Depth-first search that returns true at the first non-directory entry named exactly
     * fileName, at any depth. For example, gradle-3.4-bin/abc/gradle-3.4-bin.zip.ok is found two
     * levels down. Try-with-resources closes each stream, even on an early return.
     */
    private boolean containsFileRecursive(Path parentFolder, String fileName) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(parentFolder)) {
            for (Path file : files) {
                if (!Files.isDirectory(file) && file.getFileName().toString().equals(fileName)) {
                    return true;
                }
                if (Files.isDirectory(file) && containsFileRecursive(file, fileName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Static so StudioUpdateLayout can call it with WelcomeView's services. Choice 0 starts the
     * download, install and restart on a new single-thread executor; any other choice only closes
     * the dialog.
     */
    protected static void showUpdateDialog(final String versionStr,
                                         final StudioUpdates updateService,
                                         final App app,
                                         final Messages messages,
                                         final StudioSettings settings) {
        final ExecutorService executorService =
                Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                        .setNameFormat("ConfirmUpdateDialogExecutor")
                        .build());

        final ConfirmationDialog indicator =
                app.showConfirmation(messages.formatMessage("WelcomeView.updateDialog.available", versionStr), null);

        // The dialog is closed explicitly, either in the else branch or in the worker's finally
        // block after it has shown progress.
        indicator.setAutoClose(false);

        indicator.setChoiceListener(choice -> {
            if (choice == 0) {
                indicator.showProgress();
                indicator.setCaption(null);

                executorService.submit(() -> {
                    Path temporaryDir = FileHelper.createTempDirectory();
                    // The backup directory is keyed by the target version; the install step
                    // receives it, and only the two failure handlers delete it.
                    Path backupDir = StudioPaths.getInstallBackupDir(versionStr, "");
                    try {
                        // Every "{ver}" in the template is replaced by versionStr; for a version V
                        // the archive is saved as studio-V.zip in the temporary directory.
                        String updateUrl = settings.getUpdateUrlTemplate().replace("{ver}", versionStr);
                        Path pathToZip = temporaryDir.resolve(String.format("studio-%s.zip", versionStr));

                        // UI changes from this worker thread go through app.accessSynchronously
                        // instead of touching the dialog directly.
                        app.accessSynchronously(() -> {
                            indicator.setProgressMessage(messages.formatMessage("WelcomeView.updateDialog.downloading"));
                        });

                        // A false result ends the task early; the finally block still closes the
                        // dialog and deletes the temporary directory.
                        if (!updateService.download(updateUrl, pathToZip)) {
                            return;
                        }

                        app.accessSynchronously(() -> {
                            indicator.setProgressMessage(messages.formatMessage("WelcomeView.updateDialog.installing"));
                        });

                        // Restart runs only if install returns without throwing.
                        updateService.install(pathToZip, temporaryDir, backupDir, versionStr);

                        app.accessSynchronously(() -> {
                            indicator.setProgressMessage(messages.formatMessage("WelcomeView.updateDialog.restarting"));
                        });

                        updateService.restart();

                    } catch (UpdateException e) {
                        // On an UpdateException the backup for this version is dropped and the
                        // message is shown to the user.
                        FileHelper.delete(backupDir);
                        app.accessSynchronously(() -> {
                            app.showError(e.getMessage());
                        });

                    } catch (RuntimeException e) {
                        // Other runtime failures are handled like an UpdateException, except that
                        // e.toString() is shown, which puts the exception class name before the
                        // message.
                        FileHelper.delete(backupDir);
                        app.accessSynchronously(() -> {
                            app.showError(e.toString());
                        });

                    } finally {
                        // Runs on every path, including success and the early return, so the
                        // dialog is hidden and closed however the task ends; the temporary
                        // directory is deleted after that.
                        app.accessSynchronously(() -> {
                            indicator.hideProgress();
                            // hide progress window
                            indicator.close();
                        });
                        // clean temp
                        FileHelper.delete(temporaryDir);
                    }
                });
                // shutdown only refuses new tasks; the task already submitted still runs, and the
                // executor's thread can end once it finishes.
                executorService.shutdown();
            } else {
                indicator.close();
            }
        });
    }

    /**
     * Builds the full-width, 32-pixel caption bar: the title on the left, and the register button
     * and theme switch grouped in a right-aligned layout.
     */
    private void initCaptionLayout() {
        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setStyleName("caption-layout");
        captionLayout.setWidth(100, Unit.PERCENTAGE);
        captionLayout.setHeight(32, Unit.PIXELS);

        Label title = new Label(messages.getMessage("ToolsPanel.title"));
        title.setStyleName("cuba-studio");
        captionLayout.addComponent(title);
        captionLayout.setComponentAlignment(title, Alignment.MIDDLE_LEFT);
        title.setWidthUndefined();

        // Day/Night Switch
        CheckBox dayNightSwitch = new CheckBox();
        dayNightSwitch.setSizeUndefined();
        dayNightSwitch.setStyleName("onoffswitch");
        dayNightSwitch.setCaptionAsHtml(true);
        dayNightSwitch.setCaption("<span class=\"onoffswitch-inner\"></span>\n" +
                "        <span class=\"onoffswitch-switch\"></span>");

        boolean darkThemeOn = settings.isDarkTheme();
        // With the dark theme off the app switches to the light theme; otherwise it keeps its
        // current theme. Either way, the active theme is then stored.
        if (!darkThemeOn)
            app.setTheme("studio-light");
        storeTheme(app.getTheme());
        dayNightSwitch.setValue(darkThemeOn);
        dayNightSwitch.addValueChangeListener(new ThemeSwitchListener(this));

        HorizontalLayout wrapper = new HorizontalLayout();
        wrapper.setSizeUndefined();
        wrapper.setStyleName("onoffswitch-wrap");
        wrapper.addComponent(dayNightSwitch);

        // registration button
        Button registerButton = new StudioButton();
        initRegisterButton(registerButton);

        // captionLayout
        HorizontalLayout rightLayout = new HorizontalLayout();
        rightLayout.addComponent(registerButton);
        rightLayout.addComponent(wrapper);

        rightLayout.setComponentAlignment(registerButton, Alignment.MIDDLE_RIGHT);
        rightLayout.setComponentAlignment(wrapper, Alignment.MIDDLE_RIGHT);

        captionLayout.addComponent(rightLayout);
        captionLayout.setComponentAlignment(rightLayout, Alignment.MIDDLE_RIGHT);

        addComponent(captionLayout);
    }

    /**
     * Persists the theme under a fixed preference key. Nothing is written in dev mode or when the
     * value equals the stored one; Objects.equals also covers a missing stored value.
     */
    private void storeTheme(String theme) {
        if (!settings.isDevMode()) {
            if (!Objects.equals(theme, StudioPreferences.get("CUBA_PLATFORM_STUDIO_THEME"))) {
                StudioPreferences.set("CUBA_PLATFORM_STUDIO_THEME", theme);
            }
        }
    }

    /**
     * Sets the button's caption and listener from the current license state, and runs again after
     * the registration or subscription window reports a change.
     */
    private void initRegisterButton(Button registerButton) {
        // Removing the previous listener first keeps repeated calls from stacking several click
        // handlers on the same button.
        if (registerClickListener != null) {
            registerButton.removeClickListener(registerClickListener);
        }
        registerButton.setStyleName("link");
        registerButton.addStyleName("register-button");
        // A null user key opens the registration window; any other key opens the subscription info
        // window for that key.
        String userKey = licenseInfo.getUserKey();
        if (userKey == null) {
            registerButton.setCaption(messages.getMessage("WelcomeView.notReg"));
            registerClickListener = ((Button.ClickListener & Serializable)
                    clickEvent -> {
                        RegisterStudioWindow registrationWindow =
                                new RegisterStudioWindow(app, messages, licenseInfo, licenseService, subscriptionService);
                        registrationWindow.setModal(true);
                        app.showWindow(registrationWindow);
                        registrationWindow.addCloseListener(((Window.CloseListener & Serializable)
                                (closeEvent) -> {
                                    // Only a completed registration rebuilds the button, which
                                    // re-reads the user key and swaps the caption and listener.
                                    if (registrationWindow.isRegistered()) {
                                        initRegisterButton(registerButton);
                                    }
                                }));
                    });
        } else {
            registerButton.setCaption(messages.getMessage("WelcomeView.reg"));
            registerClickListener = ((Button.ClickListener & Serializable)
                    clickEvent -> {
                        SubscriptionInfoWindow subscriptionWindow
                                = new SubscriptionInfoWindow(messages, licenseInfo, app, userKey);
                        subscriptionWindow.setModal(true);
                        app.addWindow(subscriptionWindow);
                        subscriptionWindow.addCloseListener(((Window.CloseListener & Serializable)
                                (closeEvent) -> {
                                    if (subscriptionWindow.isLicenseChanged()) {
                                        initRegisterButton(registerButton);
                                    }
                                }));
                    });
        }
        registerButton.addClickListener(registerClickListener);
    }

    /**
     * Update new version panel layout
     */
    private void updateNewVersionPanel(StudioSettings settings) {
        // Finds an update block left by an earlier call and removes it, so repeated calls replace
        // the block instead of adding a second one.
        StudioUpdateLayout studioUpdateLayout = null;
        for (Component component : this) {
            if (component instanceof StudioUpdateLayout) {
                studioUpdateLayout = (StudioUpdateLayout)component;
                break;
            }
        }

        if (studioUpdateLayout != null) {
            removeComponent(studioUpdateLayout);
        }

        // Update info is fetched only with update checks on and dev mode off; otherwise any old
        // block is still removed above.
        if (settings.isCheckForUpdates() && !settings.isDevMode()) {
            StudioUpdates.NewVersionInfo studioUpdateInfo = updateService.getNewVersionInfo();
            // A block is added at the end only when a new version is reported, so it sits below
            // the welcome panel.
            if (studioUpdateInfo.isNewVersionAvailable()) {
                studioUpdateLayout = new StudioUpdateLayout(this, studioUpdateInfo);
                addComponent(studioUpdateLayout);
                setComponentAlignment(studioUpdateLayout, Alignment.MIDDLE_LEFT);
            }
        }
    }

    @Override
    public void refresh() {

    }
}
