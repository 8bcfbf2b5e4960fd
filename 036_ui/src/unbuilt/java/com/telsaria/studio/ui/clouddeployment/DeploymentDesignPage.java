/*
 * A page with tabs for the cloud, WAR and uber jar deployment panels; the uber jar tab is added
 * only when the project's base group supports it. Saving validates all three panels and writes
 * them into the project only if something changed or an external change was ignored. It then posts
 * an AppLockHolder event with this page as sender. The same event type from another sender may
 * open a dialog that either closes the page or sets externalChangePending, so the next save writes
 * every panel. Closing with edits offers save, discard or cancel, and each tab change posts a
 * PageSelectedEvent.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.backend.store.ItemStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.event.AppLockHolder;
import com.telsaria.studio.common.event.EnvironmentCreatedEvent;
import com.telsaria.studio.common.event.PageSelectedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.ActiveView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.ChoiceListener;
import com.telsaria.studio.ui.app.StudioDialog;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class DeploymentDesignPage extends AbstractPage {

    private final CloudPropertiesPanel cloudPanel;
    private final WarDeploymentPropertiesPanel warPanel;
    private final UberJarPropertiesPanel uberPanel;
    private final Project project;
    private final Notifier notifier;
    private TabSheet tabSheet;

    /**
     * Set when the user chooses to ignore an external change. It makes persistPanels save every
     * panel even without local edits, and is cleared after that save.
     */
    private boolean externalChangePending = false;

    public DeploymentDesignPage(App app, AppNavigator navigator, Messages messages,
                                ItemStore itemStore, CloudPropertiesPanel cloudPanel,
                                WarDeploymentPropertiesPanel warPanel,
                                UberJarPropertiesPanel uberPanel,
                                Project project, Notifier notifier) {
        super(app, navigator, messages, itemStore);
        this.cloudPanel = cloudPanel;
        this.warPanel = warPanel;
        this.uberPanel = uberPanel;
        this.project = project;
        this.notifier = notifier;

        addHeaderButton(createOkButton());
        addHeaderButton(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(cloudPanel, messages.getMessage("DeploymentPropertiesPage.cloud"));
        tabSheet.addTab(warPanel, messages.getMessage("DeploymentPropertiesPage.war"));
        // The uber panel is validated, checked for changes and saved in every case; this condition
        // only decides whether its tab is shown.
        if (ProjectGroupUtils.supportsUberJar(project.getBaseProjectsGroup())) {
            tabSheet.addTab(uberPanel, messages.getMessage("DeploymentPropertiesPage.uber"));
        }

        // Each tab switch reports the newly selected tab's id.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener) event -> reportPageSelected());
        contentLayout.addComponent(tabSheet);
    }

    @Override
    public void onActivate() {
        // Reports the current tab before the base class activation runs.
        reportPageSelected();
        super.onActivate();
    }

    @Override
    public String getCaption() {
        return messages.getMessage("DeploymentPropertiesPage.caption");
    }

    @Override
    protected void finishSave(boolean close) {
        // An invalid panel stops the save here; a panel reports its own problem, as
        // UberJarPropertiesPanel does with a notification.
        if (!isValid())
            return;
        commit(close);
    }

    private boolean isValid() {
        // && short-circuits, so validation stops at the first invalid panel and later panels are
        // not checked on that attempt.
        return cloudPanel.validate() && warPanel.validate() && uberPanel.validate();
    }

    private void commit(boolean close) {
        // Posted only after the panels are saved, with this page as sender, so onProjectChanged on
        // this page ignores it.
        AppLockHolder projectChanged = new AppLockHolder(project, this);
        persistPanels();
        projectChanged.postTo(eventBus);
        if (close) {
            navigator.closeView(true);
        } else {
            showWarningAndLog();
        }
    }

    private void persistPanels() {
        // With no edits and no ignored external change, nothing is written, but the event is still
        // posted.
        if (hasChanges() || externalChangePending) {
            cloudPanel.save();
            warPanel.save();
            uberPanel.save();

            externalChangePending = false;
        }
    }

    private boolean hasChanges() {
        return cloudPanel.isModified() || warPanel.isModified() || uberPanel.isModified();
    }

    @Override
    public boolean canClose() {
        // Returning true lets the navigator close at once. Returning false means a dialog is now
        // open, and its listener decides whether to close.
        if (app.isReadOnly())
            return true;

        if (!hasChanges())
            return true;

        // When the project is set not to ask, the page closes without saving after showNoSaved.
        if (!shouldAskBeforeClosing(project)) {
            showNoSaved();
            return true;
        }
        if (isValid()) {
            app.showChoiceDialog(
                    messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.modified"),
                    new String[]{
                            messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage(MessageKeys.CANCEL)
                    },
                    (ChoiceListener) choice -> {
                        // Button indexes are 0 Save, 1 Discard and 2 Cancel; Cancel matches
                        // neither branch, so the page stays open.
                        if (choice == 1)
                            navigator.closeView(true);
                        else if (choice == 0) {
                            // Saves through the apply path (close = false), then closes the view
                            // explicitly.
                            finishSave(false);
                            openHelp();
                            navigator.closeView(true);
                        }
                    }
            );
        } else {
            // Invalid values cannot be saved, so only discard (0) and cancel (1) are offered.
            app.showChoiceDialog(
                    messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.closeInvalidValues"),
                    new String[]{
                            messages.getMessage("CloudDeploymentPropertiesPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    (ChoiceListener) choice -> {
                        if (choice == 0)
                            navigator.closeView(true);
                    }
            );
        }
        return false;
    }

    @Subscribe
    public void onEnvironmentCreated(EnvironmentCreatedEvent event) {
        if (event.isCreated()) {
            notifier.showNotification(
                    messages.getMessage("CloudDeploymentPropertiesPage.environmentCreated",
                            new Object[]{event.getName()})
            );
        }
    }

    @Subscribe
    public void onProjectChanged(AppLockHolder event) {
        // Skips the event this page posted itself in commit.
        if (event.getSender() == this) {
            return;
        }

        // Only events whose platform string matches this pattern open the dialog; String.matches
        // tests the whole string as a regular expression.
        if (event.getPlatform().matches("jelastic")) {
            final ActiveView activeView = navigator.getActiveView();
            if (activeView == null || !(activeView instanceof AbstractPage)) {
                return;
            }

            // do not open window if it's already opened
            for (Window window : app.getWindows()) {
                if (window instanceof StudioDialog) {
                    // The attribute set on the dialog below marks it, so repeated external events
                    // while it is open do not stack further dialogs.
                    if (BooleanUtils.isTrue((Boolean) ((StudioDialog) window).getAttribute("externalChangesDialog"))) {
                        return;
                    }
                }
            }

            // accessSynchronously shows the dialog under the UI session lock, so this also works
            // when the event is delivered outside a UI request.
            app.accessSynchronously(() ->
                    app.showConfirmDialog(
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally"),
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.close"),
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.ignore"),
                            (ConfirmListener) confirmed -> {
                                // Confirm closes the page and drops unsaved edits. Ignore keeps
                                // the page open and marks the next save to write all panels.
                                if (confirmed)
                                    navigator.closeView(true);
                                else
                                    externalChangePending = true;
                            }).setAttribute("externalChangesDialog", true)
            );
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    @Override
    public String getPageId() {
        return "deployment";
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        return Paths.get("build.gradle");
    }

    private void reportPageSelected() {
        // Stays null if the selected tab is none of the three panels.
        String pageId = null;
        if (tabSheet.getSelectedTab() == cloudPanel) {
            pageId = "cloud";
        } else if (tabSheet.getSelectedTab() == warPanel) {
            pageId = "war";
        } else if (tabSheet.getSelectedTab() == uberPanel) {
            pageId = "uber";
        }
        eventBus.post(new PageSelectedEvent(this, "deployment_page", pageId, null));
    }
}
