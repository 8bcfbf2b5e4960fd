/*
 * Builds the welcome screen: a caption bar with a title, a registration button and a theme switch,
 * then, once the license gate is accepted, the project selection content and an optional notice
 * about a newer version. The constructor builds the caption bar first, then either finishes the
 * layout at once or defers it until the gate is accepted. For a downloadable bugfix off macOS, an
 * update button opens a confirmation dialog; confirming runs download, install and restart on a
 * background thread, which posts each step's message back through app.accessSynchronously. The
 * register button's listener is rebuilt whenever its window closes after a successful registration
 * or subscription, so its caption and action follow the current license key.
 */
package com.telsaria.studio.ui.app;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.license.ProjectRepositoryManager;
import com.telsaria.studio.backend.platform.CubaVersionProvider;
import com.telsaria.studio.backend.um.NewVersionInfo;
import com.telsaria.studio.backend.um.StudioUpdates;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.UpdateArchive;
import com.telsaria.studio.common.exception.ConfigurationException;
import com.telsaria.studio.ui.common.DialogCallback;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.license.RegisterStudioWindow;
import com.telsaria.studio.ui.license.SubscriptionInfoWindow;
import com.telsaria.studio.ui.project.ProjectSelectionScreen;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window.CloseListener;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.SystemUtils;

/**
 * Implements Refreshable with an empty onShow, because the content is added once during
 * initialization and not on each show.
 */
public class WelcomeView extends VerticalLayout implements Refreshable {

    final App app;

    private ProjectSelectionScreen mainContent;
    private Messages messages;
    final Config config;
    /**
     * Supplies the license key; a null key means the product is unregistered, and that picks the
     * register button's caption and action.
     */
    private ProjectRepositoryManager licenseKey;

    /**
     * Holds the listener now on the register button, so initRegisterButton can remove it before
     * adding a new one; otherwise each re-initialization would stack another click handler.
     */
    private ClickListener registerButtonListener;

    public WelcomeView(App app, LicenseGate licenseGate, ProjectSelectionScreen mainContent,
                       Messages messages, Config config, StudioUpdates studioUpdates,
                       CubaVersionProvider cubaVersionProvider, ProjectRepositoryManager licenseKey) {
        this.app = app;
        this.mainContent = mainContent;
        this.messages = messages;
        this.config = config;
        this.licenseKey = licenseKey;

        setStyleName("welcome-view");
        // The caption bar is added before the license check, so it is visible even while the
        // license gate is still pending.
        buildCaptionBar();

        if (licenseGate.isAccepted()) {
            initUiAfterAcceptLicense(messages, config, studioUpdates);
        } else {
            // The callback is registered before the gate is shown, so acceptance completes the
            // layout with the same arguments the direct path uses.
            licenseGate.runWhenAccepted(() -> initUiAfterAcceptLicense(messages, config, studioUpdates));
            app.showLicenseGate(licenseGate);
        }
    }

    protected void initUiAfterAcceptLicense(Messages messages,
                                            Config config,
                                            StudioUpdates studioUpdates) {
        // Main content is added before the version notice, so in this vertical layout the notice
        // sits below the project selection screen.
        refresh();
        if (config.isUpdateCheckEnabled()) {
            NewVersionInfo newVersionInfo = studioUpdates.getNewVersionInfo();
            VerticalLayout newVersionInfoWrapper = new VerticalLayout();
            newVersionInfoWrapper.setSizeUndefined();
            newVersionInfoWrapper.setMargin(new MarginInfo(false, false, true, true));

            // The in-app update path is offered only off macOS and only for a downloadable bugfix;
            // on macOS, or for a non-downloadable release, the else branch shows a plain notice
            // with a download link, provided isNewVersion is true.
            if (!SystemUtils.IS_OS_MAC && newVersionInfo.isBugfix() && newVersionInfo.isDownloadable()) {
                HorizontalLayout updateLayout = new HorizontalLayout();
                Label newVersion = new Label(
                        messages.getMessage("WelcomeView.newBugfixVersion", newVersionInfo.getVersion()));
                newVersion.setSizeUndefined();

                Button updateButton = new StudioButton("Update");
                // The intersection cast makes the lambda Serializable, matching the other
                // listeners here, since Vaadin components may be serialized with the session.
                updateButton.addClickListener((ClickListener & Serializable) event -> {
                    showUpdateDialog(newVersionInfo.getVersion(), studioUpdates, app, messages, config);
                });

                updateButton.setStyleName("link");
                updateLayout.addComponent(newVersion);
                updateLayout.setComponentAlignment(newVersion, Alignment.MIDDLE_LEFT);
                updateLayout.addComponent(updateButton);

                Label visitDownloadsPage = new Label(
                        messages.getMessage("WelcomeView.visitDownloadsPage", "https://downloads.example/download"));
                visitDownloadsPage.setSizeUndefined();
                // HTML mode lets the link embedded in the localized message render as markup
                // instead of literal text.
                visitDownloadsPage.setContentMode(ContentMode.HTML);

                newVersionInfoWrapper.addComponent(updateLayout);
                newVersionInfoWrapper.setComponentAlignment(updateLayout, Alignment.MIDDLE_LEFT);
                newVersionInfoWrapper.addComponent(visitDownloadsPage);
                newVersionInfoWrapper.setComponentAlignment(visitDownloadsPage, Alignment.MIDDLE_LEFT);
            } else if (newVersionInfo.isNewVersion()) {
                Label newVersion = new Label(
                        messages.getMessage("WelcomeView.newVersion",
                                newVersionInfo.getVersion(), "https://downloads.example/download"));
                newVersion.setSizeUndefined();
                newVersion.setContentMode(ContentMode.HTML);
                newVersionInfoWrapper.addComponent(newVersion);
            }

            // The wrapper is added even when neither branch put anything in it, leaving only its
            // bottom and left margin.
            addComponent(newVersionInfoWrapper);
            setComponentAlignment(newVersionInfoWrapper, Alignment.MIDDLE_LEFT);
        }

        setSizeFull();
    }

    protected static void showUpdateDialog(String version, StudioUpdates studioUpdates, App app,
                                    Messages messages, Config config) {
        ThreadFactory dialogThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("ConfirmUpdateDialogExecutor").build();
        // A new single-thread executor is created per call, and its thread is named through the
        // factory so it can be identified in thread dumps.
        ExecutorService executorService = Executors.newSingleThreadExecutor(dialogThreadFactory);
        final ProgressDialog dialog = app.showConfirmDialog(
                messages.getMessage("WelcomeView.updateDialog.available", version),
                (DialogCallback) null);
        // Blocking the close button keeps the user from dismissing the dialog while a download or
        // install is running in the background.
        dialog.setCloseable(false);

        // Any non-zero result counts as declining and just closes the dialog; the executor then
        // has no task.
        dialog.setListener(result -> {
            // 0 means the user confirmed the update
            if (result != 0) {
                dialog.close();
            } else {
                // Hiding the buttons and caption stops a second confirmation from submitting
                // another download while the dialog turns into a progress display.
                dialog.hideButtons();
                dialog.setCaption(null);

                executorService.submit(() -> {
                    Path tempDir = FileUtils2.createTempDir();
                    // Resolved before the try block so that both catch blocks can delete the
                    // archive when download or install fails.
                    Path updateArchiveFile = UpdateArchive.forVersion(version, "");

                    try {
                        // Fills the version into the configured template, e.g. template
                        // "base/{ver}/pkg" with version "6.1" gives "base/6.1/pkg"; the file below
                        // would then be "studio-6.1.zip".
                        String url = config.getUpdateUrlTemplate().replace("{ver}", version);
                        Path destFile = tempDir.resolve(String.format("studio-%s.zip", version));

                        // This code runs on the executor thread, so every dialog change goes
                        // through accessSynchronously, which holds the UI session lock while it
                        // updates the components.
                        app.accessSynchronously(() ->
                                dialog.setMessage(messages.getMessage("WelcomeView.updateDialog.downloading", new Object[0]))
                        );

                        // A false result skips install and restart and goes straight to the
                        // finally block, with no notification to the user.
                        boolean downloaded = studioUpdates.downloadUpdate(url, destFile);
                        if (downloaded) {
                            app.accessSynchronously(() ->
                                    dialog.setMessage(messages.getMessage("WelcomeView.updateDialog.installing", new Object[0]))
                            );

                            studioUpdates.installUpdate(destFile, tempDir, updateArchiveFile, version);

                            app.accessSynchronously(() ->
                                    dialog.setMessage(messages.getMessage("WelcomeView.updateDialog.restarting", new Object[0]))
                            );

                            studioUpdates.restart();
                        }
                    } catch (ConfigurationException e) {
                        // Removes any archive left by a failed install before the error is
                        // reported as a tray notification with the exception's message.
                        FileUtils2.delete(updateArchiveFile);

                        app.accessSynchronously(() -> app.showTrayNotification(e.getMessage()));
                    } catch (RuntimeException e) {
                        FileUtils2.delete(updateArchiveFile);

                        // Other runtime failures are reported through toString, which adds the
                        // exception's class name to its message.
                        app.accessSynchronously(() -> app.showTrayNotification(e.toString()));
                    } finally {
                        // This runs on every outcome: success, a false return from downloadUpdate,
                        // or an exception. The dialog is always closed and the temp directory
                        // always removed.
                        app.accessSynchronously(() -> {
                            dialog.hideProgress();
                            dialog.close();
                        });

                        // The temp directory is deleted outside the UI lock, after the dialog has
                        // already been closed.
                        FileUtils2.delete(tempDir);
                    }
                });
                // Shutdown lets the submitted task run to the end, refuses new tasks, and allows
                // the worker thread to end afterwards.
                executorService.shutdown();
            }
        });
    }

    private void buildCaptionBar() {
        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setStyleName("caption-layout");
        captionLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        captionLayout.setHeight(32, Sizeable.Unit.PIXELS);

        Label title = new Label(messages.getMessage("ToolsPanel.title"));
        title.setStyleName("cuba-studio");
        captionLayout.addComponent(title);
        captionLayout.setComponentAlignment(title, Alignment.MIDDLE_LEFT);
        title.setWidthUndefined();

        CheckBox switchTheme = new CheckBox();
        switchTheme.setSizeUndefined();
        switchTheme.setStyleName("onoffswitch");
        switchTheme.setCaptionAsHtml(true);
        // The HTML spans are styled by the onoffswitch CSS to draw the toggle track and knob
        // instead of a plain checkbox.
        switchTheme.setCaption("<span class=\"onoffswitch-inner\"></span>\n" +
                "        <span class=\"onoffswitch-switch\"></span>");

        boolean darkTheme = config.isDarkTheme();
        // Only the light theme is set explicitly; when dark is configured, the app keeps whatever
        // theme it already has.
        if (!darkTheme) {
            app.setTheme("studio-light");
        }
        // Persists the name of the theme now active on the app, so the stored setting matches what
        // is displayed.
        setTheme(app.getTheme());

        // The value is set before the listener is added, so putting in the initial state does not
        // trigger a theme toggle.
        switchTheme.setValue(darkTheme);
        switchTheme.addValueChangeListener(new ThemeToggleListener(this));

        HorizontalLayout themeWrapper = new HorizontalLayout();
        themeWrapper.setSizeUndefined();
        themeWrapper.setStyleName("onoffswitch-wrap");
        themeWrapper.addComponent(switchTheme);

        StudioButton registerButton = new StudioButton();
        initRegisterButton(registerButton);

        HorizontalLayout rightBox = new HorizontalLayout();
        rightBox.addComponent(registerButton);
        rightBox.addComponent(themeWrapper);
        rightBox.setComponentAlignment(registerButton, Alignment.MIDDLE_RIGHT);
        rightBox.setComponentAlignment(themeWrapper, Alignment.MIDDLE_RIGHT);

        captionLayout.addComponent(rightBox);
        captionLayout.setComponentAlignment(rightBox, Alignment.MIDDLE_RIGHT);

        addComponent(captionLayout);
    }

    private void setTheme(String themeName) {
        String theme = StudioSettings.getSetting("CUBA_PLATFORM_STUDIO_THEME");
        // Writes the setting only when it differs from the stored value, so repeated starts with
        // the same theme cause no write.
        if (!Objects.equals(themeName, theme)) {
            StudioSettings.setSetting("CUBA_PLATFORM_STUDIO_THEME", themeName);
        }
    }

    private void initRegisterButton(Button registerButton) {
        if (registerButtonListener != null) {
            registerButton.removeClickListener(registerButtonListener);
        }

        registerButton.setStyleName("link");
        registerButton.addStyleName("register-button");

        // Read on each call, so a registration completed in the window is picked up the next time
        // this method runs.
        String productLicenseKey = this.licenseKey.getLicenseKey();
        if (productLicenseKey == null) {
            registerButton.setCaption(messages.getMessage("WelcomeView.notReg"));
            registerButtonListener = (ClickListener & Serializable) event -> {
                RegisterStudioWindow window = new RegisterStudioWindow(app, messages, this.licenseKey);
                window.setModal(true);
                app.showWindow(window);

                window.addCloseListener((CloseListener & Serializable) e -> {
                    if (window.isRegistered()) {
                        // Calling this method again swaps the caption and listener to the
                        // registered variant once the key has been stored.
                        initRegisterButton(registerButton);
                    }
                });
            };
        } else {
            registerButton.setCaption(messages.getMessage("WelcomeView.reg"));
            registerButtonListener = (ClickListener & Serializable) event -> {
                // Gets the key captured when the listener was built, not a fresh read from the
                // manager.
                SubscriptionInfoWindow window = new SubscriptionInfoWindow(messages, this.licenseKey, app, productLicenseKey);
                window.setModal(true);
                app.addWindow(window);

                window.addCloseListener((CloseListener & Serializable) e -> {
                    if (window.isSubscribed()) {
                        initRegisterButton(registerButton);
                    }
                });
            };
        }

        registerButton.addClickListener(registerButtonListener);
    }

    @Override
    public void onShow() {
    }

    private void refresh() {
        addMainContent();
    }

    private void addMainContent() {
        addComponent(mainContent);
        // An expand ratio of 1 gives the main content all height left below the caption bar's
        // fixed 32 pixels and the version notice.
        setExpandRatio(mainContent, 1.0f);
        setComponentAlignment(mainContent, Alignment.MIDDLE_CENTER);
    }
}
