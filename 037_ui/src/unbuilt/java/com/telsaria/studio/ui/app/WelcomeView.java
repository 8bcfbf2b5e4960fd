/*
 * Builds the welcome screen: a header row with the title, a theme switch and a registration
 * button, then either an error message or the content panel with an optional update notice. The
 * header is built first in every case. If the project descriptor has no base components, only an
 * error label follows and the license flow is skipped. Otherwise the content is added at once if
 * the license is accepted, or later through the license window's accept action. Accepting a bugfix
 * update runs download, install and restart on a background thread, and every dialog change goes
 * back through app.accessSynchronously.
 */
package com.telsaria.studio.ui.app;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.telsaria.studio.backend.license.LicenseManager;
import com.telsaria.studio.backend.project.ProjectDescriptor;
import com.telsaria.studio.backend.um.NewVersionInfo;
import com.telsaria.studio.backend.um.StudioUpdates;
import com.telsaria.studio.common.Config;
import com.telsaria.studio.common.FileTypes;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.exception.StudioException;
import com.telsaria.studio.ui.common.BooleanCloseListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.license.RegisterStudioWindow;
import com.telsaria.studio.ui.license.SubscriptionInfoWindow;
import com.telsaria.studio.ui.newproject.ContentPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBox;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.SystemUtils;

public class WelcomeView extends VerticalLayout implements ViewComponent {
    /**
     * Package-visible so that ThemeToggleListener can read owner.app; config below is
     * package-visible for the same reason.
     */
    final App app;

    private Messages messages;
    final Config config;
    private ContentPanel contentLayout;
    /**
     * Holds the listener currently attached to the register button. initRegisterButton removes it
     * before attaching a new one, so rebuilding the button after registration does not stack
     * listeners.
     */
    private Button.ClickListener registerClickListener;
    private LicenseManager licenseInfo;

    public WelcomeView(App app, LicenseWindow licenseWindow, ContentPanel contentLayout,
                       Messages messages, Config config, StudioUpdates updates, ProjectDescriptor projectDescriptor, LicenseManager licenseInfo) {
        this.app = app;
        this.contentLayout = contentLayout;
        this.messages = messages;
        this.config = config;
        this.licenseInfo = licenseInfo;

        setStyleName("welcome-view");

        // The header goes in before the checks below, so it appears even when the error message is
        // shown.
        initCaptionLayout();

        // With no base components the view shows only the header and this message. The return
        // skips the license window and the content panel.
        if (projectDescriptor.getBaseComponents().isEmpty()) {
            Label label = new Label();
            label.setStyleName("unable-base-project-lab");
            label.setContentMode(ContentMode.HTML);
            label.setWidthUndefined();

            // Online, the message names the configured repository inside a code tag, which renders
            // because the label uses HTML content mode.
            String errorReason = config.isOffline() ?
                    "Before working offline you need to open and build your project online" :
                    "Check connection and credentials for <code>" + config.getRepository() + "</code> repository";
            label.setValue("<h2>Unable to get information about application components</h2><br>" + errorReason);

            this.addComponent(label);
            this.setComponentAlignment(label, Alignment.MIDDLE_CENTER);

            return;
        }

        // When the license is not yet accepted, the content is built only when the license window
        // runs the accept action stored here.
        if (licenseWindow.isAccepted()) {
            initUiAfterAcceptLicense(messages, config, updates);
        } else {
            licenseWindow.setAcceptAction(() -> initUiAfterAcceptLicense(messages, config, updates));

            app.openWindow(licenseWindow);
        }
    }

    /**
     * Adds the content panel first, so any update notice appears below it.
     */
    protected void initUiAfterAcceptLicense(Messages messages, Config config, StudioUpdates updates) {
        initLayout();

        if (config.isUpdateCheckEnabled()) {
            NewVersionInfo versionInfo = updates.getNewVersionInfo();

            VerticalLayout notificationWrap = new VerticalLayout();
            notificationWrap.setSizeUndefined();
            // MarginInfo takes top, right, bottom and left in that order, so only the bottom and
            // left margins are set.
            notificationWrap.setMargin(new MarginInfo(false, false, true, true));

            // Show update link for bugfix updates
            if (!SystemUtils.IS_OS_MAC && versionInfo.isBugfixUpdate()) {
                HorizontalLayout buttons = new HorizontalLayout();

                Label newVerLab = new Label(messages.formatMessage("WelcomeView.newBugfixVersion",
                        new Object[]{versionInfo.getVersion()}));
                newVerLab.setSizeUndefined();

                Button updateButton = new StudioButton("Update");

                // The intersection cast makes the lambda serializable along with the component
                // tree it is attached to.
                updateButton.addClickListener((Button.ClickListener & Serializable) event ->
                        showUpdateDialog(versionInfo.getVersion(), updates, app, messages, config));
                updateButton.setStyleName("link");

                buttons.addComponent(newVerLab);
                buttons.setComponentAlignment(newVerLab, Alignment.MIDDLE_LEFT);
                buttons.addComponent(updateButton);

                Label visitDownloadsLink = new Label(
                        messages.formatMessage("WelcomeView.visitDownloadsPage",
                                new Object[]{"https://www.ide-vendor.example/download"}));
                visitDownloadsLink.setSizeUndefined();
                // HTML mode lets markup in the formatted message render, not show as literal text.
                visitDownloadsLink.setContentMode(ContentMode.HTML);

                notificationWrap.addComponent(buttons);
                notificationWrap.setComponentAlignment(buttons, Alignment.MIDDLE_LEFT);
                notificationWrap.addComponent(visitDownloadsLink);
                notificationWrap.setComponentAlignment(visitDownloadsLink, Alignment.MIDDLE_LEFT);
            } else if (versionInfo.isNewVersion()) {
                Label newVerLab = new Label(messages.formatMessage("WelcomeView.newVersion",
                        new Object[]{versionInfo.getVersion(), "https://www.ide-vendor.example/download"}), ContentMode.HTML);
                newVerLab.setSizeUndefined();
                notificationWrap.addComponent(newVerLab);
            }

            // The wrapper is added even when neither branch put anything in it, which leaves an
            // empty layout with its margins.
            this.addComponent(notificationWrap);
            this.setComponentAlignment(notificationWrap, Alignment.MIDDLE_LEFT);
        }

        this.setSizeFull();
    }

    /**
     * Each call creates its own single-thread executor, named for thread dumps. The dialog is
     * opened with a null close listener, and its response is handled by the callback set below.
     */
    protected static void showUpdateDialog(String version, StudioUpdates updates, App app, Messages messages, Config config) {
        ExecutorService executorService = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder().setNameFormat("ConfirmUpdateDialogExecutor").build());

        ConfirmDialog dialog = app.showConfirmDialog(
                messages.formatMessage("WelcomeView.updateDialog.available", new Object[]{version}),
                (BooleanCloseListener) null);
        // Auto-close is off so the dialog can stay open to show progress; each path below closes
        // it explicitly.
        dialog.setAutoClose(false);
        dialog.setCallback((CloseCallback) response -> {
            // Response 0 starts the update; any other response just closes the dialog.
            if (response == 0) {
                dialog.showProgress();

                dialog.setCaption(null);

                // This task runs off the UI thread, so every dialog or app call inside it is
                // wrapped in app.accessSynchronously.
                executorService.submit(() -> {
                    java.nio.file.Path targetRoot = FileTypes.createTempDirectory();
                    // The version directory is the install target; both catch blocks delete it so
                    // a failed install leaves no partial directory behind.
                    java.nio.file.Path unpackDir = StudioPaths.versionDir(version, "");

                    try {
                        // String.replace swaps every "{ver}" in the configured URL template for
                        // the version string.
                        String updateUrl = config.getUpdateUrl().replace("{ver}", version);

                        // For version "7.1.2" the archive is saved as studio-7.1.2.zip inside the
                        // temporary directory.
                        java.nio.file.Path destinationZip = targetRoot.resolve(
                                String.format("studio-%s.zip", version)
                        );

                        app.accessSynchronously(() ->
                                dialog.setMessage(messages.formatMessage("WelcomeView.updateDialog.downloading", new Object[0]))
                        );

                        boolean downloaded = updates.download(updateUrl, destinationZip);
                        // If download returns false, install and restart are skipped and no error
                        // is shown; the finally block still closes the dialog and deletes the
                        // temporary directory.
                        if (downloaded) {
                            app.accessSynchronously(() ->
                                    dialog.setMessage(messages.formatMessage("WelcomeView.updateDialog.installing", new Object[0]))
                            );

                            updates.install(destinationZip, targetRoot, unpackDir, version);

                            app.accessSynchronously(() ->
                                    dialog.setMessage(messages.formatMessage("WelcomeView.updateDialog.restarting", new Object[0]))
                            );

                            updates.restart();
                        }
                    } catch (StudioException e) {
                        FileTypes.deleteQuietly(unpackDir);

                        app.accessSynchronously(() ->
                                app.showError(e.getMessage()));
                        return;
                    } catch (RuntimeException e) {
                        FileTypes.deleteQuietly(unpackDir);

                        app.accessSynchronously(() ->
                                app.showError(e.toString()));
                        return;
                    } finally {
                        app.accessSynchronously(() -> {
                            dialog.hideProgress();
                            dialog.close();
                        });

                        FileTypes.deleteQuietly(targetRoot);
                    }
                });
                // Called right after submit: the queued task still runs to completion, and the
                // executor then ends its thread without accepting further tasks.
                executorService.shutdown();
            } else {
                dialog.close();
            }
        });
    }

    /**
     * Lays out the header row: the title on the left, and the register button and theme switch
     * grouped on the right.
     */
    private void initCaptionLayout() {
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setStyleName("caption-layout");
        headerLayout.setWidth(100, Unit.PERCENTAGE);
        headerLayout.setHeight(32, Unit.PIXELS);

        Label header = new Label(messages.getMessage("ToolsPanel.title"));
        header.setStyleName("cuba-studio");

        headerLayout.addComponent(header);
        headerLayout.setComponentAlignment(header, Alignment.MIDDLE_LEFT);

        header.setWidthUndefined();

        CheckBox checkBox = new CheckBox();
        checkBox.setSizeUndefined();
        checkBox.setStyleName("onoffswitch");

        checkBox.setCaptionAsHtml(true);
        // The two spans in the caption are the inner and knob elements that the onoffswitch style
        // draws as a switch.
        checkBox.setCaption("<span class=\"onoffswitch-inner\"></span>\n" +
                "        <span class=\"onoffswitch-switch\"></span>");

        boolean studioTheme = config.isStudioTheme();
        // The light theme is applied before app.getTheme is read, so saveTheme stores the theme
        // actually in effect. When the config says true, whatever theme the app already has is
        // kept and saved.
        if (!studioTheme) {
            app.setTheme("studio-light");
        }
        saveTheme(app.getTheme());
        // The value is set before the listener is added, so setting the initial state does not
        // fire ThemeToggleListener.
        checkBox.setValue(studioTheme);

        checkBox.addValueChangeListener(new ThemeToggleListener(this));

        HorizontalLayout rightAlignedLayout = new HorizontalLayout();
        rightAlignedLayout.setSizeUndefined();
        rightAlignedLayout.setStyleName("onoffswitch-wrap");
        rightAlignedLayout.addComponent(checkBox);

        StudioButton registerButton = new StudioButton();
        initRegisterButton(registerButton);

        HorizontalLayout layout = new HorizontalLayout();
        layout.addComponent(registerButton);
        layout.addComponent(rightAlignedLayout);
        layout.setComponentAlignment(registerButton, Alignment.MIDDLE_RIGHT);
        layout.setComponentAlignment(rightAlignedLayout, Alignment.MIDDLE_RIGHT);

        headerLayout.addComponent(layout);
        headerLayout.setComponentAlignment(layout, Alignment.MIDDLE_RIGHT);
        this.addComponent(headerLayout);
    }

    /**
     * Writes only when the value differs from the stored one. Objects.equals treats two nulls as
     * equal, so it also handles a theme that was never saved.
     */
    private void saveTheme(String theme) {
        String saved = StudioSettings.get("CUBA_PLATFORM_STUDIO_THEME");
        if (!Objects.equals(theme, saved)) {
            StudioSettings.set("CUBA_PLATFORM_STUDIO_THEME", theme);
        }
    }

    /**
     * Called once while the header is built, and again from the close listeners below whenever the
     * license state may have changed. It reads the license afresh each time to choose the caption
     * and click behavior.
     */
    private void initRegisterButton(Button button) {
        if (registerClickListener != null) {
            button.removeClickListener(registerClickListener);
        }

        button.setStyleName("link");
        button.addStyleName("register-button");

        String license = licenseInfo.getLicense();
        if (license == null) {
            button.setCaption(messages.getMessage("WelcomeView.notReg"));

            // No license: a click opens a modal registration window, and the button is rebuilt
            // only if that window reports a successful registration when it closes.
            registerClickListener = (Button.ClickListener & Serializable) event -> {
                RegisterStudioWindow registerStudioWindow = new RegisterStudioWindow(app, messages, licenseInfo);
                registerStudioWindow.setModal(true);
                app.openWindow(registerStudioWindow);

                registerStudioWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                    if (registerStudioWindow.isRegistered()) {
                        // Re-entry swaps this listener for the one matching the new license state,
                        // because the first step of initRegisterButton removes the listener stored
                        // in registerClickListener.
                        initRegisterButton(button);
                    }
                });
            };
        } else {
            button.setCaption(messages.getMessage("WelcomeView.reg"));

            // With a license: the license string captured when the button was built is passed to
            // the subscription window that each click opens.
            registerClickListener = (Button.ClickListener & Serializable) event -> {
                SubscriptionInfoWindow subscriptionInfoWindow = new SubscriptionInfoWindow(messages, licenseInfo, app, license);
                subscriptionInfoWindow.setModal(true);
                app.addWindow(subscriptionInfoWindow);

                subscriptionInfoWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                    // If the subscription window reports the license as removed, the button is
                    // rebuilt, and a null license from the manager then restores the
                    // not-registered caption and action.
                    if (subscriptionInfoWindow.isRemoved()) {
                        initRegisterButton(button);
                    }
                });
            };
        }

        button.addClickListener(registerClickListener);
    }

    private void initLayout() {
        addContentLayout();
    }

    /**
     * An expand ratio of 1 gives the content panel all the vertical space the header and update
     * notice leave free.
     */
    private void addContentLayout() {
        addComponent(contentLayout);
        setExpandRatio(contentLayout, 1);
        setComponentAlignment(contentLayout, Alignment.MIDDLE_CENTER);
    }

    /**
     * A no-op; refreshing does not rebuild any part of this view.
     */
    @Override
    public void refresh() {

    }
}
