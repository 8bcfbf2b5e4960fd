/*
 * Hosts the deployment settings editor as a page with one tab per settings panel: WAR, an optional
 * uber-jar tab, and cloud. Saving checks the panels' validity, applies all three panels to the
 * shared Project and then publishes a ProjectChangedEvent. Closing with unsaved edits goes through
 * a confirmation dialog instead. Change events from other sources can raise a dialog that either
 * closes the page or sets a flag forcing the next apply. Tab selections are reported on the event
 * bus as PageSelectedEvent.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.ConfigurationStore;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.events.ProjectChangedEvent;
import com.telsaria.studio.common.events.OperationCompletedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class DeploymentDesignPage extends AbstractPage implements SearchItemProvider {

    private final CloudDeploymentPropertiesPanel cloudPanel;
    private final WarDeploymentPropertiesPanel warPanel;
    private final UberJarDeploymentPropertiesPanel uberJarPanel;
    private final Project project;

    private final ConfigurationStore notifier;
    private TabSheet tabSheet;
    /**
     * Set when the user chooses to keep the page open after an external change. It forces
     * applyChanges to write the panels even if none reports a modification, and is cleared after
     * applying.
     */
    private boolean externallyChanged = false;

    public DeploymentDesignPage(App app, PageNavigator pageNavigator, Messages messages,
                                EditorSettings editorSettings,
                                CloudDeploymentPropertiesPanel cloudPanel,
                                WarDeploymentPropertiesPanel warPanel,
                                UberJarDeploymentPropertiesPanel uberJarPanel,
                                Project project,
                                ConfigurationStore notifier) {
        super(app, pageNavigator, messages, editorSettings);
        this.cloudPanel = cloudPanel;
        this.warPanel = warPanel;
        this.uberJarPanel = uberJarPanel;
        this.project = project;
        this.notifier = notifier;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        tabSheet.addTab(warPanel, messages.getMessage("DeploymentPropertiesPage.war"));
        // The uber-jar tab is added only for base project groups that allow it, but uberJarPanel
        // still takes part in the validation, apply and modification checks below.
        if (ProjectGroups.allowsUberJar(project.getBaseProjectsGroup())) {
            tabSheet.addTab(uberJarPanel, messages.getMessage("DeploymentPropertiesPage.uber"));
        }
        tabSheet.addTab(cloudPanel, messages.getMessage("DeploymentPropertiesPage.cloud"));
        // The intersection cast makes the lambda Serializable, as Vaadin keeps listeners with its
        // session state. The cloud panel is refreshed each time it becomes selected, before the
        // selection is reported.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> {
            Component component = event.getTabSheet().getSelectedTab();
            if (component instanceof CloudDeploymentPropertiesPanel) {
                ((CloudDeploymentPropertiesPanel) component).refresh();
            }

            notifyTabSelected();
        });

        contentLayout.addComponent(tabSheet);
    }

    @Override
    public void onShow() {
        // Reports the selected tab before the base class handles showing, so the active tab is
        // posted on each show, not only on tab switches.
        notifyTabSelected();

        super.onShow();
    }

    @Override
    public String getCaption() {
        return messages.getMessage("DeploymentPropertiesPage.caption");
    }

    @Override
    protected void afterSave(boolean close) {
        // Invalid input stops the save here with nothing applied; the uber-jar panel shows its own
        // message when it is the one that fails.
        if (!isValid()) {
            return;
        }

        commit(close);
    }

    private boolean isValid() {
        // && stops at the first panel reporting invalid, so panels after it are not checked and
        // show no message.
        return cloudPanel.isValid()
                && warPanel.isValid()
                && uberJarPanel.isValid();
    }

    private void commit(boolean close) {
        // Built before applyChanges with this page as its second argument, and published only
        // after the panels have written to the project.
        ProjectChangedEvent changedEvent = new ProjectChangedEvent(project, this);

        applyChanges();

        changedEvent.publish(eventBus);

        if (close) {
            pageManager.closePage(true);
        } else {
            showDone();
        }
    }

    private void applyChanges() {
        // Skips writing when no panel reports an edit, unless an external change was acknowledged
        // with the ignore option; in that case all three panels are written anyway.
        if (!isModified() && !externallyChanged) {
            return;
        }

        cloudPanel.apply();
        warPanel.apply();
        uberJarPanel.apply();

        externallyChanged = false;
    }

    private boolean isModified() {
        return cloudPanel.isModified()
                || warPanel.isModified()
                || uberJarPanel.isModified();
    }

    @Override
    public boolean isPageEnabled() {
        // Returning true means no dialog is needed. That happens while the app is busy, when
        // nothing is modified, or, after a nothing-saved notice, when shouldAskBeforeClosing
        // declines to prompt.
        if (app.isBusy()) {
            return true;
        }
        if (!isModified()) {
            return true;
        }

        if (!shouldAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        // With valid input the user may discard, save or cancel; with invalid input only discard
        // or cancel is offered. Either way the method returns false, and any closing happens later
        // in the dialog callback.
        if (isValid()) {
            app.showDialog(messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.modified"),
                    new String[]{
                            messages.getMessage(Messages.Common.DONT_SAVE),
                            messages.getMessage(Messages.Common.SAVE),
                            messages.getMessage(Messages.Common.CANCEL)},
                    (com.telsaria.studio.ui.app.CloseCallback) answer -> {
                        // The answer is the index of the chosen button. 0 closes without applying;
                        // 1 saves through afterSave(false), publishes a save event and closes; 2
                        // leaves the page open with its edits intact.
                        switch (answer) {
                            case 0:
                                pageManager.closePage(true);
                                break;

                            case 1:
                                afterSave(false);
                                publishSaveEvent();
                                pageManager.closePage(true);
                                break;

                            case 2:
                                break;
                        }
                    });
        } else {
            app.showDialog(messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.closeInvalidValues"),
                    new String[]{
                            messages.getMessage("CloudDeploymentPropertiesPage.closeDiscard"),
                            messages.getMessage(Messages.Common.CANCEL)},
                    (com.telsaria.studio.ui.app.CloseCallback) answer -> {
                        // 0 closes without applying anything; 1 keeps the page open with its
                        // invalid input.
                        switch (answer) {
                            case 0:
                                pageManager.closePage(true);
                                break;

                            case 1:
                                break;
                        }
                    });
        }

        return false;
    }

    @Subscribe
    public void onEnvironmentCreated(OperationCompletedEvent event) {
        // Only successful operations produce a notification, which includes the environment name
        // from the event.
        if (event.isSuccessful()) {
            notifier.showNotification(messages.getMessage("CloudDeploymentPropertiesPage.environmentCreated",
                    event.getEnvironmentName()));
        }
    }

    @Subscribe
    public void onDeploymentChanged(ProjectChangedEvent event) {
        // Ignores events whose source is this page, such as the one commit publishes after a save.
        if (event.getSource() == this) {
            return;
        }

        // Only projects carrying this tag trigger the warning, and only while the current page is
        // an AbstractPage.
        if (event.getProject().hasTag("jelastic")) {
            PageView page = pageManager.getCurrentPage();
            if (page == null || !(page instanceof AbstractPage)) {
                return;
            }

            // Returns if an option dialog marked with the externalChangesDialog attribute is
            // already open, so repeated external changes raise at most one warning at a time.
            for (Window window : app.getWindows()) {
                if (window instanceof OptionDialog) {
                    if (BooleanUtils.isTrue((Boolean) ((OptionDialog) window).getAttribute("externalChangesDialog"))) {
                        return;
                    }
                }
            }

            // accessSynchronously runs the dialog creation while holding the Vaadin session lock.
            // The attribute set on the dialog is what the loop above looks for.
            app.accessSynchronously(() ->
                    app.showDialog(messages.getMessage("CloudDeploymentPropertiesPage.changedExternally"),
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.close"),
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.ignore"),
                            (com.telsaria.studio.ui.common.ConfirmationCallback) closeNow -> {
                                // Closing drops local edits. Ignoring keeps the page open and
                                // marks it, so the next save writes all panels even if none
                                // reports an edit.
                                if (closeNow) {
                                    pageManager.closePage(true);
                                } else {
                                    externallyChanged = true;
                                }
                            }).setAttribute("externalChangesDialog", true));
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    @Override
    public String getPageId() {
        return "deployment";
    }

    @Override
    @Nullable
    protected PageLocation getLocation() {
        return new PageLocation(this, Paths.get("build.gradle"));
    }

    private void notifyTabSelected() {
        // Maps the selected tab to cloud, war or uber; any other selection leaves the tab name
        // null in the posted PageSelectedEvent.
        String activeTab = null;
        if (tabSheet.getSelectedTab() == cloudPanel) {
            activeTab = "cloud";
        } else if (tabSheet.getSelectedTab() == warPanel) {
            activeTab = "war";
        } else if (tabSheet.getSelectedTab() == uberJarPanel) {
            activeTab = "uber";
        }

        eventBus.post(new PageSelectedEvent(this, "deployment_page", activeTab, null));
    }

    @Override
    public SearchItem getSearchItem() {
        return new SearchItem(SearchItem.Type.DEPLOYMENT_SETTINGS);
    }
}
