/*
 * Builds the welcome screen: a caption bar with a register button and a dark/light theme switch,
 * the project start panel, and a banner for new versions. The start panel is added only once the
 * license is accepted, either at once or through the license window's accept callback. The banner
 * is rebuilt after settings are committed, when the update checker reports new info, and at
 * initialisation. Confirming an update either downloads, installs and restarts on a background
 * executor, or, in offline mode, hands the download to the host with a command. UI changes from
 * the background thread go through the app's synchronous access.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.registration.AppSubscriptionUtils;
import com.telsaria.studio.backend.update.QueryService;
import com.telsaria.studio.backend.update.UpdateInfo;
import com.telsaria.studio.common.ExecutorFactory;
import com.telsaria.studio.common.FileOperations;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioEnvironment;
import com.telsaria.studio.common.UpdateFiles;
import com.telsaria.studio.common.exceptions.DetailedException;
import com.telsaria.studio.ui.common.ConfirmationListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.discovery.BroadcastManager;
import com.telsaria.studio.ui.discovery.PeerDiscovery;
import com.telsaria.studio.ui.license.RegisterStudioWindow;
import com.telsaria.studio.ui.license.SubscriptionInfoWindow;
import com.telsaria.studio.ui.projectprops.ProjectSelectionScreen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeView extends VerticalLayout implements RefreshableComponent {

    private Logger log = LoggerFactory.getLogger(getClass());

    final App app;
    private ProjectSelectionScreen startPanel;
    /**
     * Package-private so StudioUpdateLayout and ThemeChangeListener can reach these fields through
     * their owner reference.
     */
    Messages messages;
    final StudioEnvironment userSettings;
    QueryService updateService;
    UpdateChecker licenseProvider;
    private AppSubscriptionUtils registrationInfo;
    /**
     * Holds the listener currently attached to the register button, so re-initialising can remove
     * it first.
     */
    private Button.ClickListener registerClickListener;
    private BroadcastManager subscriptionService;
    private PeerDiscovery licenseInfo;

    public WelcomeView(App app, LicenseWindow licenseWindow, ProjectSelectionScreen startPanel,
                       Messages messages, StudioEnvironment userSettings, QueryService updateService,
                       UpdateChecker licenseProvider, AppSubscriptionUtils registrationInfo,
                       BroadcastManager subscriptionService, PeerDiscovery licenseInfo) {
        this.app = app;
        this.startPanel = startPanel;
        this.messages = messages;
        this.userSettings = userSettings;
        this.updateService = updateService;
        this.licenseProvider = licenseProvider;
        this.registrationInfo = registrationInfo;
        this.subscriptionService = subscriptionService;
        this.licenseInfo = licenseInfo;
        setStyleName("welcome-view");

        // The caption bar is added first, so it sits above the start panel and the update banner.
        initCaptionLayout();

        if (licenseWindow.isAccepted()) {
            initView();
        } else {
            // With the license not yet accepted, the start panel is built later from the accept
            // callback rather than here.
            licenseWindow.setOnAccept(this::initView);

            app.showWindow(licenseWindow);
        }

        // Registered whether or not the license has been accepted, so update info can change the
        // banner even before initView runs.
        UpdateInfoListener updateInfoListener = () -> updateNewVersionLayout(userSettings);
        licenseProvider.addUpdateInfoListener(updateInfoListener);
    }

    protected void initView() {
        // Committing settings triggers a rebuild of the update banner, since settings such as
        // offline mode and update checks decide what it shows.
        startPanel.commitSettings(this::updateNewVersionLayout);

        addComponent(startPanel);
        // An expand ratio of 1 gives the start panel all vertical space left over after the
        // caption bar and banner.
        setExpandRatio(startPanel, 1f);
        setComponentAlignment(startPanel, Alignment.MIDDLE_CENTER);

        // A blank workspace directory opens the settings view, so the user sets one before
        // choosing a project.
        if (StringUtils.isBlank(userSettings.getWorkspaceDir())) {
            startPanel.showSettings();
            startPanel.refreshSettings();
        }
        updateNewVersionLayout(userSettings);
        setSizeFull();
    }

    protected static void showUpdateDialog(String version, QueryService updateService,
                                          UpdateChecker licenseProvider,
                                          App app, Messages messages,
                                          StudioEnvironment userSettings) {
        // The dialog is opened with no listener; the real one is set at the end, once the dialog
        // object exists for the callback to reference.
        OptionDialog dialog = app.showOptionDialog(
                messages.formatMessage("WelcomeView.updateDialog.available", version),
                (ConfirmationListener) null);
        // Keeps the dialog open after a click, so it can show progress while the update runs and
        // close itself later.
        dialog.setCloseOnAction(false);

        CloseCallback callback = (actionId) -> {
            // Action 0 is the confirm choice; any other action only closes the dialog.
            if (actionId == 0) {
                if (!userSettings.isOfflineMode()) {
                    runUpdate(version, updateService, app, messages, userSettings, dialog);
                } else {
                    startDownload(app, dialog, licenseProvider);
                }

            } else {
                dialog.close();
            }
        };

        dialog.setListener(callback);
    }


    private static void runUpdate(String version, QueryService updateService,
                                  App app, Messages messages, StudioEnvironment userSettings, OptionDialog dialog) {
        // Compact mode and the cleared caption are set on the UI thread before the background task
        // starts.
        dialog.enableCompactMode();
        dialog.setCaption(null);

        // The executor exists for one task; shutdown right after submit lets that task finish but
        // accepts no further work.
        ExecutorService executor = ExecutorFactory.create("ConfirmUpdateDialogExecutor");
        executor.submit(() -> {
            // The temp dir holds only the downloaded archive and is always deleted in finally. The
            // backup dir is deleted only when an exception is thrown.
            Path studioHomeDir = FileOperations.createTempDir();
            Path backupDir = UpdateFiles.getBackupDir(version, "");
            try {
                // String.replace substitutes every "{ver}": version 6.1.2 fills each placeholder
                // and names the archive studio-6.1.2.zip.
                String urlStr = userSettings.getUpdateUrlTemplate().replace("{ver}", version);
                String fileName = String.format("studio-%s.zip", version);
                // downloadDir is the archive's file path inside the temp directory.
                Path downloadDir = studioHomeDir.resolve(fileName);

                // Each header change runs through accessSynchronously, because this code runs on
                // the executor thread rather than the UI thread.
                app.accessSynchronously(() -> dialog.setHeader(
                        messages.formatMessage("WelcomeView.updateDialog.downloading")));
                // When the download returns false, install and restart are skipped and only the
                // finally block runs.
                if (updateService.download(urlStr, downloadDir)) {
                    app.accessSynchronously(() -> dialog.setHeader(
                            messages.formatMessage("WelcomeView.updateDialog.installing")));
                    updateService.install(downloadDir, studioHomeDir, backupDir, version);
                    app.accessSynchronously(() -> dialog.setHeader(
                            messages.formatMessage("WelcomeView.updateDialog.restarting")));

                    updateService.restart();
                }
            } catch (DetailedException e) {
                FileOperations.deleteQuietly(backupDir);
                app.accessSynchronously(() -> app.showError(e.getMessage()));
            } catch (RuntimeException e) {
                FileOperations.deleteQuietly(backupDir);
                // Other runtime exceptions are shown with toString, which adds the exception class
                // to the message.
                app.accessSynchronously(() -> app.showError(e.toString()));
            } finally {
                // The dialog is closed on every path, including after a failed download and after
                // restart returns.
                app.accessSynchronously(() -> {
                    dialog.disableCompactMode();
                    dialog.close();
                });

                FileOperations.deleteQuietly(studioHomeDir);
            }
        });
        executor.shutdown();
    }

    /**
     * Offline mode hands the download to the host: an error listener is registered first, then the
     * downloadUpdate command is sent.
     */
    private static void startDownload(App app, OptionDialog dialog, UpdateChecker licenseProvider) {
        dialog.enableCompactMode();
        dialog.setCaption(null);
        // On a reported update error, the dialog leaves compact mode, closes, and an error dialog
        // replaces it.
        licenseProvider.addUpdateErrorListener((UpdateErrorListener) () -> {
            dialog.disableCompactMode();
            dialog.close();
            app.showErrorDialog("Update error", "See studio-se.log for details");
        });

        app.sendCommand("downloadUpdate");
    }

    private void initCaptionLayout() {
        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setStyleName("caption-layout");
        captionLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        captionLayout.setHeight(32, Sizeable.Unit.PIXELS);

        Label caption = new Label(messages.getMessage("ToolsPanel.title"));
        caption.setStyleName("cuba-studio");
        captionLayout.addComponent(caption);
        captionLayout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);
        caption.setWidthUndefined();


        CheckBox themeToggle = new CheckBox();
        themeToggle.setSizeUndefined();
        themeToggle.setStyleName("onoffswitch");
        themeToggle.setCaptionAsHtml(true);
        // The two spans give the stylesheet elements to draw the on/off switch; setCaptionAsHtml
        // makes them render as markup.
        themeToggle.setCaption("<span class=\"onoffswitch-inner\"></span>\n        " +
                "<span class=\"onoffswitch-switch\"></span>");

        boolean studioTheme = userSettings.isDarkTheme();
        // Only the light theme is applied here; with the dark setting, the app keeps the theme it
        // already has.
        if (!studioTheme) {
            app.setTheme("studio-light");
        }

        // Runs after the theme is applied, so the cookie records the theme actually in effect.
        saveTheme(app.getTheme());

        // The value is set before the listener is attached, so the initial state does not fire a
        // theme change.
        themeToggle.setValue(studioTheme);
        themeToggle.addValueChangeListener(new ThemeChangeListener(this));

        HorizontalLayout themeToggleWrapper = new HorizontalLayout();
        themeToggleWrapper.setSizeUndefined();
        themeToggleWrapper.setStyleName("onoffswitch-wrap");

        themeToggleWrapper.addComponent(themeToggle);

        StudioButton registerButton = new StudioButton();
        initRegisterButton(registerButton);

        HorizontalLayout buttonsWrapper = new HorizontalLayout();
        buttonsWrapper.addComponent(registerButton);
        buttonsWrapper.addComponent(themeToggleWrapper);

        buttonsWrapper.setComponentAlignment(registerButton, Alignment.MIDDLE_RIGHT);
        buttonsWrapper.setComponentAlignment(themeToggleWrapper, Alignment.MIDDLE_RIGHT);

        captionLayout.addComponent(buttonsWrapper);

        captionLayout.setComponentAlignment(buttonsWrapper, Alignment.MIDDLE_RIGHT);

        addComponent(captionLayout);
    }

    private void saveTheme(String theme) {
        // Outside offline mode, the cookie is written only when it differs from the given theme.
        if (!userSettings.isOfflineMode()) {
            String currentTheme = CookieUtils.getCookie("CUBA_PLATFORM_STUDIO_THEME");
            if (!Objects.equals(theme, currentTheme)) {
                CookieUtils.setCookie("CUBA_PLATFORM_STUDIO_THEME", theme);
            }
        }
    }

    /**
     * Sets the register button's caption and click action from the current registration key. It
     * can run again for the same button after the register or subscription window closes, so it
     * first removes the previous listener to avoid stacking click handlers.
     */
    private void initRegisterButton(Button registerButton) {
        if (registerClickListener != null) {
            registerButton.removeClickListener(registerClickListener);
        }
        registerButton.setStyleName("link");
        registerButton.addStyleName("register-button");

        // The key is read once per call and captured by the listener, so a later change shows only
        // after this method runs again.
        String registrationKey = registrationInfo.getRegistrationKey();

        if (registrationKey == null) {
            registerButton.setCaption(messages.getMessage("WelcomeView.notReg"));
            registerClickListener = (Button.ClickListener & Serializable)
                    clickEvent -> {
                        RegisterStudioWindow registerStudioWindow = new RegisterStudioWindow(app, messages,
                                registrationInfo, subscriptionService, licenseInfo);
                        registerStudioWindow.setModal(true);
                        app.showWindow(registerStudioWindow);
                        registerStudioWindow
                                .addCloseListener((Window.CloseListener & Serializable) closeE -> {
                                    // After a successful registration the button is rebuilt, which
                                    // switches it to the registered caption and the subscription
                                    // window.
                                    if (registerStudioWindow.isRegistered()) {
                                        initRegisterButton(registerButton);
                                    }
                                });
                    };
        } else {
            registerButton.setCaption(messages.getMessage("WelcomeView.reg"));
            registerClickListener = (Button.ClickListener & Serializable) clickEvent -> {
                SubscriptionInfoWindow subscriptionInfoWindow = new SubscriptionInfoWindow(messages,
                        registrationInfo, app, registrationKey);
                subscriptionInfoWindow.setModal(true);
                app.addWindow(subscriptionInfoWindow);

                subscriptionInfoWindow
                        .addCloseListener((Window.CloseListener & Serializable) closeE -> {
                            // When the subscription was removed, the button is rebuilt and returns
                            // to the unregistered state.
                            if (subscriptionInfoWindow.isRemoved()) {
                                initRegisterButton(registerButton);
                            }
                        });
            };
        }
        registerButton.addClickListener(registerClickListener);
    }

    /**
     * Keeps at most one update banner: the first existing StudioUpdateLayout child is removed, and
     * a new one is appended only when update checks are enabled and a new version is reported.
     * Offline mode reads update info from the update checker, while online mode asks the query
     * service.
     */
    private void updateNewVersionLayout(StudioEnvironment userSettings) {
        StudioUpdateLayout updateLayout = null;
        for (Component component : this) {
            if (component instanceof StudioUpdateLayout) {
                updateLayout = (StudioUpdateLayout) component;
                break;
            }
        }

        if (updateLayout != null) {
            removeComponent(updateLayout);
        }

        if (userSettings.isCheckForUpdates()) {
            boolean isOfflineMode = userSettings.isOfflineMode();
            UpdateInfo info = isOfflineMode ? licenseProvider.getUpdateInfo() : updateService.checkForUpdates();
            if (info.isNewVersionAvailable()) {
                updateLayout = new StudioUpdateLayout(this, info, isOfflineMode);
                // The banner is appended last, so it appears below the start panel.
                addComponent(updateLayout);
                setComponentAlignment(updateLayout, Alignment.MIDDLE_LEFT);
            }
        }
    }

    @Override
    public void refresh() {
    }
}
