/*
 * Builds the studio welcome screen: a caption bar with a register/subscription button and a theme
 * switch on top, the project selection screen below it once the license agreement is accepted, and
 * an update notice at the bottom when a new release is known. The constructor adds the caption bar
 * first, then either builds the rest at once or defers it to the license window's accept callback.
 * refreshStudioUpdateLayout is called on setup, after a settings commit and when the electron
 * updater reports version info; it removes the current notice before maybe adding a new one.
 * Updates are installed either by a background download, deploy and restart, or through the
 * electron UI API when the studio runs under electron.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.backend.um.NewVersionInfo;
import com.telsaria.studio.backend.um.StudioUpdates;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.ResourcePathResolver;
import com.telsaria.studio.common.StudioExecutors;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.backend.exceptions.SilentException;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.license.RegisterStudioWindow;
import com.telsaria.studio.ui.license.SubscriptionInfoWindow;
import com.telsaria.studio.ui.licenseudp.UdpBroadcastReceiver;
import com.telsaria.studio.ui.licenseudp.UdpBroadcastSender;
import com.telsaria.studio.ui.pm.ProjectSelectionScreen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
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
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeView extends VerticalLayout implements MainView {

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private final App app;
    private ProjectSelectionScreen projectSelectionScreen;
    private Messages msg;
    private final Config config;
    private StudioUpdates studioUpdates;
    private StudioElectronUpdate studioElectronUpdate;
    private AppSubscriptionUtils subscriptionUtils;
    /**
     * Holds the listener that initRegisterButton last attached, so a rebuild can detach it first;
     * without this, one click would open both the register and the subscription window.
     */
    private Button.ClickListener registerBtnClickListener;

    private UdpBroadcastSender udpBroadcastSender;
    private UdpBroadcastReceiver udpBroadcastReceiver;

    public WelcomeView(App app,
                       LicenseWindow licenseWindow,
                       ProjectSelectionScreen projectSelectionScreen,
                       Messages msg,
                       Config config,
                       StudioUpdates studioUpdates,
                       StudioElectronUpdate studioElectronUpdate,
                       AppSubscriptionUtils subscriptionUtils,
                       UdpBroadcastSender udpBroadcastSender,
                       UdpBroadcastReceiver udpBroadcastReceiver) {
        this.app = app;
        this.projectSelectionScreen = projectSelectionScreen;
        this.msg = msg;
        this.config = config;
        this.studioUpdates = studioUpdates;
        this.studioElectronUpdate = studioElectronUpdate;
        this.subscriptionUtils = subscriptionUtils;
        this.udpBroadcastSender = udpBroadcastSender;
        this.udpBroadcastReceiver = udpBroadcastReceiver;

        setStyleName("welcome-view");

        // Added before anything else so the caption bar stays the first child of this vertical
        // layout, above the project screen and the update notice.
        initCaptionLayout();

        // Until the license agreement is accepted only the caption bar is shown; the accept
        // callback then runs the same setup that runs here when it was accepted earlier.
        if (licenseWindow.isLicenseAgreementAccepted()) {
            initUiAfterAcceptLicense();
        } else {
            licenseWindow.setOnAccept(this::initUiAfterAcceptLicense);
            app.showWindow(licenseWindow);
        }

        // Lets the electron updater redraw the update notice once it has fetched new version info.
        studioElectronUpdate.setUpdateInfoListener(() -> refreshStudioUpdateLayout(config));
    }

    protected void initUiAfterAcceptLicense() {
        // The method reference matches the one-argument form, so the committed Config is passed in
        // and turning the update check on or off shows or hides the notice at once.
        projectSelectionScreen.setSettingsAfterCommitListener(this::refreshStudioUpdateLayout);

        addComponent(projectSelectionScreen);
        // An expand ratio of 1 gives all spare height to the project screen, so the 32-pixel
        // caption bar and the notice keep their own sizes.
        setExpandRatio(projectSelectionScreen, 1);
        setComponentAlignment(projectSelectionScreen, Alignment.MIDDLE_CENTER);

        // With no Java home configured the settings panel is opened and frozen, keeping the user
        // in settings before a project can be chosen.
        if (StringUtils.isBlank(config.getJavaHome())) {
            projectSelectionScreen.showSettingsLayout();
            projectSelectionScreen.freezeSettingsLayout();
        }

        refreshStudioUpdateLayout(config);

        // Full size gives the expand ratio set above room to share out.
        setSizeFull();
    }

    @Override
    public void open() {
    }

    /**
     * Static so the update button in StudioUpdateLayout can call it with every dependency passed
     * in. Result 0 is taken as the confirm choice and starts the update path for the current
     * runtime; any other result just closes the dialog.
     */
    protected static void showConfirmUpdateDialog(String newVersion,
                                                  StudioUpdates studioUpdates,
                                                  StudioElectronUpdate studioElectronUpdate,
                                                  App app, Messages msg, Config config) {
        OptionsDialog optionsDialog = app.showConfirmDialog(msg.format("WelcomeView.updateDialog.available", newVersion), null);
        optionsDialog.setClosingHandle(false);
        optionsDialog.setListener(result -> {
            if (result == 0) {
                if (!config.isRunFromElectron()) {
                    doUpdate(newVersion, studioUpdates, app, msg, config, optionsDialog);
                } else {
                    doUpdateElectron(app, msg, optionsDialog, studioElectronUpdate);
                }
            } else {
                optionsDialog.close();
            }
        });
    }

    /**
     * The progress bar is shown on the calling thread, the slow work then runs on a single-thread
     * executor, and every UI change from that worker goes through app.accessSynchronously.
     */
    private static void doUpdate(String newVersion, StudioUpdates studioUpdates, App app, Messages msg, Config config, OptionsDialog optionsDialog) {
        optionsDialog.showProgressBar();
        optionsDialog.setCaption(null);

        ExecutorService executor = StudioExecutors.newSingleThreadExecutor("ConfirmUpdateDialogExecutor");

        executor.submit(() -> {
            // The temp directory only holds the downloaded zip and is deleted in the finally block
            // on every outcome; the update directory is deleted only when an exception is caught,
            // so a failed install leaves nothing behind there.
            Path tempPath = StudioFiles.createTempDirectory();
            Path updatePath = ResourcePathResolver.resolveUpdatePath(newVersion, "");
            try {
                // The version replaces the {ver} placeholder in the configured URL; for version
                // 7.2 the URL gets 7.2 in place of {ver} and the zip is saved as studio-7.2.zip in
                // the temp directory.
                String urlString = config.getZipDistributionUrl().replace("{ver}", newVersion);
                Path distZipPath = tempPath.resolve(String.format("studio-%s.zip", newVersion));

                app.accessSynchronously(() -> optionsDialog.setProgressBarMessage(msg.get("WelcomeView.updateDialog.downloading")));

                boolean downloadResult = studioUpdates.downloadDistribution(urlString, distZipPath);
                // When the download reports false nothing is deployed and no message is shown; the
                // finally block still closes the dialog.
                if (downloadResult) {
                    app.accessSynchronously(() -> optionsDialog.setProgressBarMessage(msg.get("WelcomeView.updateDialog.installing")));

                    studioUpdates.deployDistribution(distZipPath, tempPath, updatePath, newVersion);

                    app.accessSynchronously(() -> optionsDialog.setProgressBarMessage(msg.get("WelcomeView.updateDialog.restarting")));

                    studioUpdates.restartApplication();
                }

            } catch (SilentException e) {
                // A SilentException's message is shown as a plain notification, while any other
                // runtime exception is shown as an error using its toString, which includes the
                // class name.
                StudioFiles.deleteRecursivelySafe(updatePath);
                app.accessSynchronously(() -> app.showWrapNotification(e.getMessage()));
            } catch (RuntimeException e) {
                StudioFiles.deleteRecursivelySafe(updatePath);
                app.accessSynchronously(() -> app.showError(e.toString()));
            } finally {
                // Runs after success, failure or a false download result alike, so the progress
                // bar is always hidden and the dialog closed.
                app.accessSynchronously(() -> {
                    optionsDialog.hideProgressBar();
                    optionsDialog.close();
                });

                StudioFiles.deleteRecursivelySafe(tempPath);
            }
        });
        // Shutdown lets the one submitted task finish and then ends the thread instead of leaving
        // it idle.
        executor.shutdown();
    }

    /**
     * The download is handed to the electron shell, so no executor is needed here; in the shown
     * code only the error listener hides the progress bar and closes the dialog.
     */
    private static void doUpdateElectron(App app, Messages msg, OptionsDialog optionsDialog, StudioElectronUpdate studioElectronUpdate) {
        optionsDialog.setProgressBarMessage(msg.get("WelcomeView.updateDialog.SE"));
        optionsDialog.showProgressBar();
        optionsDialog.setCaption(null);

        studioElectronUpdate.setUpdateErrorListener(() -> {
            optionsDialog.hideProgressBar();
            optionsDialog.close();
            app.showWrapNotification("Update error", "See studio-se.log for details");
        });

        app.callElectronUiApi("downloadUpdate");
    }

    private void initCaptionLayout() {
        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setStyleName("caption-layout");
        captionLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        captionLayout.setHeight(32, Sizeable.Unit.PIXELS);

        Label captionLab = new Label(msg.get("ToolsPanel.title"));
        captionLab.setStyleName("cuba-studio");
        captionLayout.addComponent(captionLab);
        captionLayout.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
        captionLab.setWidthUndefined();

        CheckBox toggleTheme = new CheckBox();

        toggleTheme.setSizeUndefined();
        toggleTheme.setStyleName("onoffswitch");

        toggleTheme.setCaptionAsHtml(true);
        // The two spans in the HTML caption are the parts the onoffswitch style draws as a sliding
        // switch.
        toggleTheme.setCaption(
                "<span class=\"onoffswitch-inner\"></span>\n" +
                        "        <span class=\"onoffswitch-switch\"></span>"
        );

        // The light theme is applied only when the config says dark is off; otherwise the app's
        // current theme is kept.
        boolean darkThemeActive = config.isDarkThemeActive();
        if (!darkThemeActive) {
            app.setTheme("studio-light");
        }
        // Brings the theme cookie in line with whichever theme is now active.
        checkThemeNameFromCookie(app.getTheme());

        // The value is set before the listener is added, so the initial state does not fire
        // ThemeChangeListener and save the config.
        toggleTheme.setValue(darkThemeActive);
        toggleTheme.addValueChangeListener(new ThemeChangeListener());

        HorizontalLayout toggleWrap = new HorizontalLayout();
        toggleWrap.setSizeUndefined();
        toggleWrap.setStyleName("onoffswitch-wrap");
        toggleWrap.addComponent(toggleTheme);

        Button registerButton = new StudioButton();
        initRegisterButton(registerButton);

        HorizontalLayout rightPanel = new HorizontalLayout();
        rightPanel.addComponent(registerButton);
        rightPanel.addComponent(toggleWrap);

        rightPanel.setComponentAlignment(registerButton, Alignment.MIDDLE_RIGHT);
        rightPanel.setComponentAlignment(toggleWrap, Alignment.MIDDLE_RIGHT);

        captionLayout.addComponent(rightPanel);
        captionLayout.setComponentAlignment(rightPanel, Alignment.MIDDLE_RIGHT);

        addComponent(captionLayout);
    }

    /**
     * Only outside electron; the cookie is written only when it differs, so a cookie of studio
     * while studio-light is active is overwritten with studio-light.
     */
    private void checkThemeNameFromCookie(String activeThemeName) {
        if (!config.isRunFromElectron()) {
            String themeNameFromCookie = CookieHelper.getCookieValue("CUBA_PLATFORM_STUDIO_THEME");

            if (!Objects.equals(activeThemeName, themeNameFromCookie)) {
                CookieHelper.setCookieValue("CUBA_PLATFORM_STUDIO_THEME", activeThemeName);
            }
        }
    }

    /**
     * Also called again from the window close listeners with the same button, which swaps its
     * caption and click action after the registration state changes.
     */
    private void initRegisterButton(Button registerBtn) {
        if (registerBtnClickListener != null) {
            registerBtn.removeClickListener(registerBtnClickListener);
        }

        registerBtn.setStyleName("link");
        registerBtn.addStyleName("register-button");
        String subscriptionInfoString = subscriptionUtils.getSubscriptionInfoString();
        // A null info string means no subscription is registered, so the button offers
        // registration; otherwise it opens the subscription details.
        if (subscriptionInfoString == null) {
            registerBtn.setCaption(msg.get("WelcomeView.notReg"));
            // The intersection cast makes the lambda Serializable, so it can be serialized along
            // with the component that holds it.
            registerBtnClickListener = (Button.ClickListener & Serializable) event -> {
                RegisterStudioWindow registerStudioWindow =
                        new RegisterStudioWindow(app, msg, subscriptionUtils, udpBroadcastSender, udpBroadcastReceiver);
                registerStudioWindow.setModal(true);
                app.showWindow(registerStudioWindow);
                registerStudioWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                    // The button is rebuilt only after a successful registration; closing the
                    // window otherwise leaves it unchanged.
                    if (registerStudioWindow.isRegistered()) {
                        initRegisterButton(registerBtn);
                    }
                });
            };
        } else {
            registerBtn.setCaption(msg.get("WelcomeView.reg"));
            registerBtnClickListener = (Button.ClickListener & Serializable) event -> {
                SubscriptionInfoWindow subscriptionInfoWindow =
                        new SubscriptionInfoWindow(msg, subscriptionUtils, app, subscriptionInfoString);
                subscriptionInfoWindow.setModal(true);
                app.addWindow(subscriptionInfoWindow);
                subscriptionInfoWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                    if (subscriptionInfoWindow.isSubscriptionRemoved()) {
                        initRegisterButton(registerBtn);
                    }
                });
            };
        }
        registerBtn.addClickListener(registerBtnClickListener);
    }

    private void refreshStudioUpdateLayout(Config config) {
        StudioUpdateLayout studioUpdateLayout = null;

        // Looks through this layout's own children and stops at the first update notice it finds.
        for (Component component : this) {
            if (component instanceof StudioUpdateLayout) {
                studioUpdateLayout = (StudioUpdateLayout) component;
                break;
            }
        }

        if (studioUpdateLayout != null) {
            removeComponent(studioUpdateLayout);
        }

        // With update checks turned off the old notice is only removed and none is added.
        if (config.getCheckForUpdates()) {
            boolean isElectron = config.isRunFromElectron();
            // Version info comes from the electron updater when running under electron and from
            // the built-in update checker otherwise.
            NewVersionInfo versionInfo = isElectron ?
                    studioElectronUpdate.getNewVersionInfo() :
                    studioUpdates.getNewVersionInfo();

            if (versionInfo.isNewRelease()) {
                studioUpdateLayout = new StudioUpdateLayout(versionInfo, isElectron);
                addComponent(studioUpdateLayout);
                setComponentAlignment(studioUpdateLayout, Alignment.MIDDLE_LEFT);
            }
        }
    }

    private class ThemeChangeListener implements Property.ValueChangeListener {

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String currThemeName = app.getTheme();
            boolean isDark = (boolean) event.getProperty().getValue();
            // Switch on selects the dark theme studio, off selects studio-light.
            String newThemName = isDark ? "studio" : "studio-light";

            // Returns early when that theme is already active, so the config is not saved again.
            if (newThemName.equals(currThemeName))
                return;

            app.setTheme(newThemName);

            // Saved so the next initCaptionLayout starts with the same theme.
            config.setDarkThemeActive(isDark);
            config.save();

            if (!config.isRunFromElectron()) {
                CookieHelper.setCookieValue("CUBA_PLATFORM_STUDIO_THEME", newThemName);
            }
        }
    }

    private class StudioUpdateLayout extends VerticalLayout {

        public StudioUpdateLayout(NewVersionInfo versionInfo, boolean isElectron) {
            setSizeUndefined();
            // Margins only on the bottom and left sides.
            setMargin(new MarginInfo(false, false, true, true));

            // On macOS outside electron, or when the release cannot be auto-updated, only a label
            // with a download link is shown; otherwise the label gets an Update button and a
            // separate downloads-page link below it.
            if ((SystemUtils.IS_OS_MAC && !isElectron) || !versionInfo.isAutoUpdate()) {
                if (versionInfo.isNewRelease()) {
                    Label updateAvailableLabel = new Label(msg.format("WelcomeView.newVersion", versionInfo.getLastReleaseNumber(), "https://downloads.example/download"));
                    updateAvailableLabel.setSizeUndefined();
                    // HTML content mode lets the link in the formatted message render as a link.
                    updateAvailableLabel.setContentMode(ContentMode.HTML);
                    addComponent(updateAvailableLabel);
                }
            } else {
                HorizontalLayout autoUpdateLayout = new HorizontalLayout();
                Label updateAvailableLabel = new Label(msg.format("WelcomeView.newBugfixVersion", versionInfo.getLastReleaseNumber()));
                updateAvailableLabel.setSizeUndefined();

                Button updateButton = new StudioButton("Update");
                // The button passes the release number shown in the label on to the confirm
                // dialog, together with the enclosing view's updaters, app, messages and config.
                updateButton.addClickListener((Button.ClickListener & Serializable) click ->
                        showConfirmUpdateDialog(versionInfo.getLastReleaseNumber(), studioUpdates, studioElectronUpdate, app, msg, config));
                updateButton.setStyleName("link");

                autoUpdateLayout.addComponent(updateAvailableLabel);
                autoUpdateLayout.setComponentAlignment(updateAvailableLabel, Alignment.MIDDLE_LEFT);

                autoUpdateLayout.addComponent(updateButton);

                Label visitDownloadsPageLabel = new Label(msg.format("WelcomeView.visitDownloadsPage", "https://downloads.example/download"));
                visitDownloadsPageLabel.setSizeUndefined();
                visitDownloadsPageLabel.setContentMode(ContentMode.HTML);

                addComponent(autoUpdateLayout);
                setComponentAlignment(autoUpdateLayout, Alignment.MIDDLE_LEFT);

                addComponent(visitDownloadsPageLabel);
                setComponentAlignment(visitDownloadsPageLabel, Alignment.MIDDLE_LEFT);
            }
        }
    }
}
