/*
 * Builds the action buttons shown for a marketplace add-on in the add-ons dialog, choosing between
 * install, trial, buy and sign-in flows from the add-on's commercial flag and the subscription and
 * marketplace profile held by the AddonsDialogController. createPrimaryActionButton picks one main
 * button, and createDetailsPanelButtons may add a secondary buy button chosen from that button's
 * Swing name. Install actions queue the descriptor on the controller. Trial actions ask the user
 * to confirm, then run InstallTrialTask, a modal cancellable task that downloads the trial into
 * the controller's default local repository, resolves its release version and queues it with that
 * repository.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.backend.maven.RemoteMavenRepository;
import com.telsaria.studio.backend.maven.RemoteMavenRepositoryExtensionsKt;
import com.telsaria.studio.backend.model.Repository;
import com.telsaria.studio.backend.pm.BaseProjectsRepoImpl;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.intellij.account.data.entity.BasicSubscriptionInfo;
import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfo;
import com.telsaria.studio.intellij.account.data.entity.DetailedSubscriptionInfoKt;
import com.telsaria.studio.intellij.account.data.entity.MarketplaceProfile;
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo;
import com.telsaria.studio.intellij.account.service.AccountService;
import com.telsaria.studio.intellij.account.service.LoginCallback;
import com.telsaria.studio.intellij.account.service.StoreUrlManager;
import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.CustomMavenLocalRepo;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.trial.installer.TrialAddonInstaller;
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion;
import com.intellij.CommonBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MarketplaceItemButtonFactory {

    /**
     * Shared source of subscription data, installed-state checks and the install queue for every
     * button this factory builds.
     */
    @NotNull
    final AddonsDialogController addonsDialogController;
    /**
     * Copied from the controller at construction and used as the parent project for login and
     * trial installation.
     */
    final Project project;

    MarketplaceItemButtonFactory(@NotNull AddonsDialogController addonsDialogController) {
        this.addonsDialogController = addonsDialogController;
        this.project = addonsDialogController.project;
    }

    /**
     * Wraps the profile's nullable lookup so callers can map a found trial to a trial button and
     * fall back to a buy button otherwise.
     */
    private static Optional<TrialAddonInfo> getTrialAddonInfo(@NotNull MarketplaceProfile marketplaceProfile,
                                                              @NotNull AppComponentDescriptor descriptor) {
        return Optional.ofNullable(marketplaceProfile.findTrialAddonInfo(descriptor));
    }

    /**
     * Returns one or two buttons, with any secondary button placed before the primary one. The
     * primary is built first because the secondary choice depends on the name the primary was
     * given.
     */
    @NotNull
    List<JButton> createDetailsPanelButtons(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                            @Nullable Runnable onInstallationCallback) {
        List<JButton> buttons = new ArrayList<>(2);

        JButton primaryButton = createPrimaryActionButton(descriptor, true, onInstallationCallback);
        Optional.ofNullable(createSecondaryButton(primaryButton.getName(), descriptor))
                .ifPresent(buttons::add);
        buttons.add(primaryButton);

        return buttons;
    }

    /**
     * Commercial add-ons are checked in order: subscribed to this add-on, then any subscription
     * with a profile, then a profile without a subscription, then a sign-in prompt. Free add-ons
     * always get a plain install button. For example, a user with a subscription whose add-on list
     * lacks this name, and whose profile has no trial for it, gets a Buy button. That button opens
     * the manage-subscription URL when detailed info exists, or the purchase URL otherwise.
     */
    JButton createPrimaryActionButton(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                      boolean showInstallLabel,
                                      @Nullable Runnable onInstallationCallback) {
        if (descriptor.isCommercial()) {
            BasicSubscriptionInfo subscriptionInfo = addonsDialogController.getSubscriptionInfo();
            MarketplaceProfile userProfile = addonsDialogController.getMarketplaceProfile();
            if (subscriptionInfo != null) {
                // Case 1: User is subscribed to needed addon
                if (subscriptionInfo.getAddons().contains(descriptor.getName())) {
                    return createInstallButton(descriptor, showInstallLabel, onInstallationCallback);
                }

                // Case 2: User has some active subscription
                if (userProfile != null) {
                    // orElseGet builds the buy button only when no trial info is found.
                    return getTrialAddonInfo(userProfile, descriptor)
                            .map(trialInfo -> createInstallTrialButton(descriptor, trialInfo,
                                              showInstallLabel, onInstallationCallback))
                            .orElseGet(() -> createBuyButton(getManageSubscriptionUrl(subscriptionInfo)
                                                                    .orElse(getBuySubscriptionUrl()),
                                                             showInstallLabel, descriptor));
                }
            // Case 3: User has no subscription
            } else if (userProfile != null) {
                // orElse evaluates its argument first, so a buy button is created here even when
                // the trial button is the one returned.
                return getTrialAddonInfo(userProfile, descriptor)
                        .map(trialInfo -> createInstallTrialButton(descriptor, trialInfo,
                                showInstallLabel, onInstallationCallback))
                        .orElse(createBuyButton(getBuySubscriptionUrl(), showInstallLabel, descriptor));
            }

            // Case 4: All other cases, e.g. when the user is not signed in
            return createLoginToTryButton(descriptor, showInstallLabel, onInstallationCallback);
        } else {
            return createInstallButton(descriptor, showInstallLabel, onInstallationCallback);
        }
    }

    /**
     * Used when no marketplace profile is known. On click it asks to sign in, logs in through the
     * browser and asks to confirm the trial. It then re-reads the profile from the controller,
     * since the profile captured when the button was built is null.
     */
    private JButton createLoginToTryButton(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                           boolean showInstallLabel,
                                           @Nullable Runnable installationUiCallback) {
        JButton installButton = new BlueButton.WithInstalled("Try", showInstallLabel);
        installButton.addActionListener(e -> {
            int choice = Messages.showOkCancelDialog(
                    PmResourceBundle.message("AppComponents.sign.in.required.dialog.prompt"),
                    PmResourceBundle.message("AppComponents.sign.in.required.dialog.title"),
                    PmResourceBundle.message("AppComponents.sign.in.required.dialog.sign.in.button"),
                    CommonBundle.getCancelButtonText(),
                    Messages.getQuestionIcon());

            if (choice == Messages.OK) {
                // The callback runs only after the browser login finishes, so every trial check
                // below uses data loaded by that login.
                AccountService.getInstance().logInViaBrowser(project, new LoginCallback() {
                    @Override
                    public void onSuccess() {
                        // After successful login ask to confirm the trial installation
                        if (showConfirmTrialInstallationDialog()) {
                            MarketplaceProfile userProfile = addonsDialogController.getMarketplaceProfile();
                            if (userProfile == null) {
                                Messages.showErrorDialog(
                                        PmResourceBundle.message(
                                                "AppComponents.install.trial.dialog.user.login.error.prompt"),
                                        PmResourceBundle.message("AppComponents.install.trial.dialog.error.title"));
                            } else {
                                TrialAddonInfo trialInfo = userProfile.findTrialAddonInfo(descriptor);
                                // A missing trial entry after login is reported as an expired
                                // trial, and the message includes the purchase URL.
                                if (trialInfo == null) {
                                    Messages.showErrorDialog(
                                            PmResourceBundle.message(
                                                    "AppComponents.install.trial.dialog.trial.expired.error.prompt",
                                                    StoreUrlManager.getInstance().getPurchaseSubscriptionUrl()),
                                            PmResourceBundle.message("AppComponents.install.trial.dialog.error.title"));
                                } else {
                                    // The download link may be null here, in which case
                                    // InstallTrialTask fetches it from AccountService by add-on
                                    // id.
                                    ProgressManager.getInstance().run(new InstallTrialTask(
                                            trialInfo.getDownloadLink(), descriptor, installationUiCallback));
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(@NotNull Throwable throwable) {
                        // The throwable's message is shown as the dialog text, so a null message
                        // yields an empty body.
                        Messages.showErrorDialog(throwable.getMessage(), "Login Error");
                    }
                });
            }
        });

        setEnabled(installButton, descriptor);
        return installButton;
    }

    /**
     * The link is fixed when the button is built, so later subscription changes do not alter where
     * it points.
     */
    private JButton createBuyButton(@NotNull String link, boolean showInstallLabel,
                                    @NotNull MarketplaceAppComponentDescriptor descriptor) {
        JButton buyButton = new BlueButton.WithInstalled("Buy", showInstallLabel);
        buyButton.addActionListener(e -> BrowserUtil.browse(link));
        setEnabled(buyButton, descriptor);

        return buyButton;
    }

    /**
     * Maps the primary button's name to an optional extra button: a Buy Subscription button after
     * SignIn or InstallTrial, nothing for other names. A button without a name gets no secondary
     * button. In the shown code, only install and trial buttons get names.
     */
    @Nullable
    private JButton createSecondaryButton(@Nullable String primaryButtonName,
                                          @NotNull MarketplaceAppComponentDescriptor descriptor) {
        if (primaryButtonName == null) {
            return null;
        }

        // valueOf needs the name to match a PrimaryButtonName constant exactly.
        switch (PrimaryButtonName.valueOf(primaryButtonName)) {
            case SignIn:
            case InstallTrial:
                return createBuySubscriptionButton(descriptor);
            default:
                return null;
        }
    }

    @NotNull
    private JButton createInstallButton(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                        boolean showInstallLabel,
                                        @Nullable Runnable callback) {
        // The click first queues the add-on and then runs the optional callback, so the callback
        // sees the updated install list.
        JButton installButton = new InstallButton(showInstallLabel);
        installButton.addActionListener(e -> {
            // A commercial add-on comes from a premium repository, which the commercial flow adds.
            if (descriptor.isCommercial()) {
                // Commercial add-ons go through the commercial install routine instead of being
                // queued directly.
                AddonsInstallationHandlerAdapterKt.installCommercialAddon(addonsDialogController, descriptor);
            } else {
                addonsDialogController.addAppComponentToInstall(descriptor);
            }
            if (callback != null) {
                callback.run();
            }
        });
        installButton.setEnabled(!addonsDialogController.isInstalledComponent(descriptor));
        // The name tells createSecondaryButton that no secondary button is needed.
        installButton.setName(PrimaryButtonName.Install.name());

        setEnabled(installButton, descriptor);

        return installButton;
    }

    /**
     * Clicking refuses to proceed only when the trial was already used and no download link
     * remains. In every other case it asks for confirmation and starts InstallTrialTask, which
     * handles a null link by fetching one.
     */
    private JButton createInstallTrialButton(@NotNull MarketplaceAppComponentDescriptor descriptor,
                                             @NotNull TrialAddonInfo availableTrialInfo,
                                             boolean showInstallLabel,
                                             @Nullable Runnable installationUiCallback) {
        JButton installTrialButton = new InstallButton(showInstallLabel, "Try");
        installTrialButton.addActionListener(e -> {
            if (availableTrialInfo.getUsed() && availableTrialInfo.getDownloadLink() == null) {
                Messages.showErrorDialog(
                        "Your trial license for this add-on was already requested. " +
                                "Check the email that you specified on addons-store.example to get download links",
                        "Trial Installation Is Unavailable");
                return;
            }

            if (showConfirmTrialInstallationDialog()) {
                ProgressManager.getInstance().run(
                        new InstallTrialTask(availableTrialInfo.getDownloadLink(), descriptor, installationUiCallback));
            }
        });

        setEnabled(installTrialButton, descriptor);
        // Naming it InstallTrial makes createDetailsPanelButtons add a Buy Subscription button
        // beside it.
        installTrialButton.setName(PrimaryButtonName.InstallTrial.name());
        return installTrialButton;
    }

    /**
     * Returns true only when the user presses the install button of the confirmation dialog.
     * Cancel or closing the dialog returns false.
     */
    final boolean showConfirmTrialInstallationDialog() {
        return Messages.showOkCancelDialog(
                PmResourceBundle.message("AppComponents.install.trial.confirm.dialog.message"),
                PmResourceBundle.message("AppComponents.install.trial.confirm.dialog.caption"),
                PmResourceBundle.message("AppComponents.install.trial.confirm.dialog.install.button"),
                CommonBundle.getCancelButtonText(),
                Messages.getInformationIcon()) == Messages.OK;
    }

    @NotNull
    private JButton createBuySubscriptionButton(@NotNull MarketplaceAppComponentDescriptor descriptor) {
        // The false argument keeps this button from showing an installed label. The external-link
        // icon marks that it opens a browser page.
        JButton buyButton = new BlueButton.WithInstalled("Buy", false);
        buyButton.setIcon(AllIcons.Ide.External_link_arrow);
        buyButton.addActionListener(e -> BrowserUtil.browse(StoreUrlManager.getInstance().getPurchaseSubscriptionUrl()));

        setEnabled(buyButton, descriptor);
        return buyButton;
    }

    /**
     * Disables the button once the controller lists the add-on as installed, so an installed
     * add-on cannot be bought, tried or installed again from here.
     */
    private void setEnabled(@NotNull JButton installButton, @NotNull MarketplaceAppComponentDescriptor descriptor) {
        installButton.setEnabled(!addonsDialogController.isInstalledComponent(descriptor));
    }

    /**
     * Only DetailedSubscriptionInfo carries a manage-subscription URL. Any other subscription type
     * yields empty, and the caller falls back to the purchase URL.
     */
    private static Optional<String> getManageSubscriptionUrl(BasicSubscriptionInfo subscriptionInfo) {
        if (subscriptionInfo instanceof DetailedSubscriptionInfo) {
            return Optional.of(DetailedSubscriptionInfoKt.getManageSubscriptionUrl((DetailedSubscriptionInfo) subscriptionInfo));
        }
        return Optional.empty();
    }

    @NotNull
    private static String getBuySubscriptionUrl() {
        return StoreUrlManager.getInstance().getPurchaseSubscriptionUrl();
    }

    /**
     * Modal, cancellable task that performs the trial download and queues the result. It reads
     * defaultLocalRepoPath from the outer factory's controller.
     */
    class InstallTrialTask extends Task.Modal {
        @Nullable
        private final String downloadLink;
        private final MarketplaceAppComponentDescriptor descriptor;
        /**
         * May be null. When set, it runs on the UI thread after the add-on is queued.
         */
        private Runnable installationUiCallback;

        InstallTrialTask(@Nullable String downloadLink,
                         @NotNull MarketplaceAppComponentDescriptor descriptor, Runnable installationUiCallback) {
            super(MarketplaceItemButtonFactory.this.addonsDialogController.project, "Install Trial Add-On", true);
            this.downloadLink = downloadLink;
            this.descriptor = descriptor;
            this.installationUiCallback = installationUiCallback;
        }

        @Override
        public void run(@NotNull ProgressIndicator indicator) {
            indicator.setIndeterminate(true);
            // A link passed in at construction is preferred. Otherwise one is requested from
            // AccountService by add-on id, and that request may also return null.
            String downloadLink = this.downloadLink != null ? this.downloadLink
                    : AccountService.getInstance().getTrialAddonDownloadLink(descriptor.getId());
            // Checking for cancellation here stops the task before any files are written if the
            // user cancelled during the link request.
            indicator.checkCanceled();

            Path localRepositoryPath = addonsDialogController.defaultLocalRepoPath;
            // Both a link and a local repository path are required. If either is null, the user
            // only sees an error dialog and nothing is queued.
            if (downloadLink != null && localRepositoryPath != null) {
                TrialAddonInstaller trialAddonInstaller = new TrialAddonInstaller(downloadLink, localRepositoryPath);
                trialAddonInstaller.install(indicator, MarketplaceItemButtonFactory.this.project);

                // The installer's installation path becomes the extra repository the install queue
                // uses to resolve this artifact.
                CustomMavenLocalRepo customMavenLocalRepoInfo = new CustomMavenLocalRepo(trialAddonInstaller.getInstallationPath());
                String artifactReleaseVersion;
                try {
                    // Reads the release version of the add-on's group and artifact from the local
                    // repository path, using the offline Gradle configuration.
                    artifactReleaseVersion = RemoteMavenRepositoryExtensionsKt.getArtifactReleaseVersion(
                            new RemoteMavenRepository(null, BaseProjectsRepoImpl.gradleOfflineConfig()),
                            Repository.fromPath(localRepositoryPath), descriptor.getGroupId(), descriptor.getArtifactId());
                    if (artifactReleaseVersion == null) {
                        // A null version is turned into an exception so that it is reported the
                        // same way as lookup failures.
                        throw new IllegalStateException();
                    }
                } catch (Exception e) {
                    // The original cause is not attached, so any failure of the lookup surfaces
                    // only as this message.
                    throw new RuntimeException("Could not get release version");
                }

                indicator.checkCanceled();
                addonsDialogController.addAppComponentToInstall(descriptor,
                        new ArtifactVersion(artifactReleaseVersion), customMavenLocalRepoInfo);
                if (installationUiCallback != null) {
                    // invokeLater moves the UI callback off the progress thread and onto the UI
                    // thread.
                    ApplicationManager.getApplication().invokeLater(installationUiCallback);
                }
            } else {
                // The error dialog is also posted with invokeLater, because run executes on the
                // progress thread.
                ApplicationManager.getApplication().invokeLater(() ->
                    Messages.showErrorDialog("Could not download trial addon files. Please try again later", "Can't Install Trial Addon")
                );
            }
        }
    }

    /**
     * Values stored as Swing button names through name() and read back with valueOf in
     * createSecondaryButton, so renaming a constant changes which secondary button appears.
     */
    enum PrimaryButtonName {
        InstallTrial,
        Install,
        Purchase,
        SignIn
    }
}
