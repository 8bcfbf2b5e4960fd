/*
 * Hosts the deployment settings page: a tab sheet with the WAR panel, an optional uber-jar panel
 * and the cloud panel, plus OK and Apply buttons. Saving validates all three panels and writes
 * them only when one has changes or an external change was ignored. It then publishes a model
 * change event with this page as sender, and either closes the page or reports the save. Closing
 * with unsaved edits asks to save, discard or cancel, or only to discard when values are invalid.
 * Event-bus handlers report environment creation and react to external model changes.
 */
package com.telsaria.studio.ui.deployment;

import com.telsaria.studio.ui.pm.clouddeployment.WarDeploymentPropertiesPanel;
import com.telsaria.studio.ui.pm.clouddeployment.UberJarDeploymentPropertiesPanel;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.backend.page.PageContext;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.event.EnvironmentCreatedEvent;
import com.telsaria.studio.common.event.ModelChangedEvent2;
import com.telsaria.studio.common.event.ActivePageEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ConfigWatcher;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.ObjectType;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProgressDialog;
import com.telsaria.studio.ui.app.SearchResult;
import com.telsaria.studio.ui.common.ConfirmListener;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class DeploymentDesignPage extends AbstractPage implements AccordionItem {

    private final CloudDeploymentPropertiesPanel cloudPage;
    private final WarDeploymentPropertiesPanel warPage;
    private final UberJarDeploymentPropertiesPanel uberPage;
    private final Project project;
    private final Notifier notifier;

    private TabSheet tabSheet;
    /**
     * Set when the user chose to stay on the page after an external change. It forces saveTabs to
     * write even without local edits and is cleared after saving.
     */
    private boolean changedExternally = false;

    public DeploymentDesignPage(App app, PageNavigator pageNavigator,
                                Messages messages, PageContext pageContext,
                                CloudDeploymentPropertiesPanel cloudPage, WarDeploymentPropertiesPanel warPage,
                                UberJarDeploymentPropertiesPanel uberPage, Project project, Notifier notifier) {
        super(app, pageNavigator, messages, pageContext);
        this.cloudPage = cloudPage;
        this.warPage = warPage;
        this.uberPage = uberPage;
        this.project = project;
        this.notifier = notifier;

        addButtonBeforeClose(createOkButton());
        addButtonBeforeClose(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(warPage, messages.getMessage("DeploymentPropertiesPage.war"));
        // The uber-jar tab is added only for project groups that support it, while the panel
        // object still takes part in validation and saving below.
        if (ProjectGroups.isUberJarSupported(project.getBaseProjectsGroup())) {
            tabSheet.addTab(uberPage, messages.getMessage("DeploymentPropertiesPage.uber"));
        }
        tabSheet.addTab(cloudPage, messages.getMessage("DeploymentPropertiesPage.cloud"));

        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable)
                                                      event -> {
            // Reports the newly selected tab on every tab change.
            postPageSwitchEvent();
        });

        contentLayout.addComponent(tabSheet);
    }

    @Override
    public void onShow() {
        // Also reports the current tab each time the page is shown, not only when the tab changes.
        postPageSwitchEvent();
        super.onShow();
    }

    @Override
    public String getCaption() {
        return messages.getMessage("DeploymentPropertiesPage.caption");
    }

    @Override
    protected void save(boolean close) {
        // One invalid panel aborts the whole save, so no panel is written on its own.
        if (!areTabsValid()) {
            return;
        }
        commitChanges(close);
    }

    private boolean areTabsValid() {
        return cloudPage.isSettingsValid() && warPage.isSettingsValid() && uberPage.isSettingsValid();
    }

    private void commitChanges(boolean close) {
        // Sender this lets onProjectChanged skip the event. It is published after saveTabs, so
        // subscribers see the saved settings.
        ModelChangedEvent2 modelChangedEvent = new ModelChangedEvent2(project, DeploymentDesignPage.this);
        saveTabs();
        modelChangedEvent.publish(eventBus);

        if (close) {
            pageNavigator.closePage(true);
        } else {
            showSaved();
        }
    }

    private void saveTabs() {
        // With no edits and no ignored external change nothing is written, but commitChanges still
        // publishes the event and reports the save.
        if (!hasPendingChanges() && !changedExternally) {
            return;
        }

        cloudPage.saveSettings();
        warPage.saveSettings();
        uberPage.saveSettings();

        // reset the flag after saving tabs
        changedExternally = false;
    }

    private boolean hasPendingChanges() {
        return cloudPage.hasChanges() || warPage.hasChanges() || uberPage.hasChanges();
    }

    @Override
    public boolean canClose() {
        // In dev mode the page closes without any checks.
        if (app.isDevMode()) {
            return true;
        }

        if (!hasPendingChanges()) {
            return true;
        }

        // When the project is set not to ask, unsaved edits are dropped and a nothing-saved notice
        // is shown.
        if (!isAskBeforeClosing(project)) {
            showNothingSaved();
            return true;
        }

        // The method returns false below in both branches; the page is then closed, if at all,
        // from the dialog callback.
        if (areTabsValid()) {
            app.showOptionsDialog(
                    messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.modified"),
                    new String[]{messages.getMessage(MessageKeys.SAVE), messages.getMessage(MessageKeys.DISCARD),
                            messages.getMessage(MessageKeys.CANCEL)},
                    (OptionsDialog.Listener) choice -> {
                        // Indexes follow the option array: 0 Save, 1 Discard, 2 Cancel, which does
                        // nothing.
                        if (choice == 1) {
                            pageNavigator.closePage(true);
                        } else if (choice == 0) {
                            // save(false) keeps save itself from closing the page, because
                            // closePage follows notifyChanged. If validation fails inside save,
                            // the page still closes.
                            save(false);
                            notifyChanged();
                            pageNavigator.closePage(true);
                        }
                    });
        } else {
            app.showOptionsDialog(
                    messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.closeInvalidValues"),
                    new String[]{messages.getMessage("CloudDeploymentPropertiesPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    (OptionsDialog.Listener) choice -> {
                        // 0 discards the edits and closes; 1, Cancel, keeps the page open.
                        if (choice == 0) {
                            pageNavigator.closePage(true);
                        }
                    });
        }

        return false;
    }

    @Subscribe
    public void onEnvironmentCreated(EnvironmentCreatedEvent event) {
        if (event.isCreated()) {
            notifier.showNotification(messages.format("CloudDeploymentPropertiesPage.environmentCreated",
                    new Object[]{event.getEnvironmentName()}));
        }
    }

    @Subscribe
    public void onProjectChanged(ModelChangedEvent2 event) {
        // Ignores the events that commitChanges publishes from this page.
        if (event.getSender() == this) {
            return;
        }

        // Only change sets containing this key prompt the user.
        if (event.getChanges().contains("jelastic")) {
            // Do not ask user if page was not initialized or changes dialog already shown
            ViewContent content = pageNavigator.getCurrentPage();
            if (content == null || !(content instanceof AbstractPage))
                return;

            // Returns early when a dialog with the externalChangesDialog attribute is already
            // open, so repeated events show at most one prompt.
            for (Window window : app.getWindows()) {
                if (window instanceof ProgressDialog &&
                        BooleanUtils.isTrue((Boolean) ((ProgressDialog) window).getAttribute("externalChangesDialog"))) {
                    return;
                }
            }

            // Builds the dialog while holding the session lock, so the UI is changed safely from
            // the event handler.
            app.accessSynchronously(() -> {
                ProgressDialog externalChangesDialog = app.showYesNoDialog(
                        messages.getMessage("CloudDeploymentPropertiesPage.changedExternally"),
                        messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.close"),
                        messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.ignore"),
                        (ConfirmListener) answer -> {
                            // Yes closes without saving. No keeps the page and sets
                            // changedExternally, so the next save writes all panels.
                            if (answer) {
                                pageNavigator.closePage(true);
                            } else {
                                changedExternally = true;
                            }
                        });

                // Marks the dialog so the window loop above can find it.
                externalChangesDialog.setAttribute("externalChangesDialog", true);
            });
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
    protected ConfigWatcher getIdeTarget() {
        return new ConfigWatcher(this, Paths.get("build.gradle"));
    }

    private void postPageSwitchEvent() {
        // Stays null when the selected tab matches none of the three panels.
        String tabName = null;
        if (tabSheet.getSelectedTab() == cloudPage) {
            tabName = "cloud";
        } else if (tabSheet.getSelectedTab() == warPage) {
            tabName = "war";
        } else if (tabSheet.getSelectedTab() == uberPage) {
            tabName = "uber";
        }
        eventBus.post(new ActivePageEvent(this, "deployment_page", tabName, null));
    }

    @Override
    public SearchResult getSettingsSection() {
        return new SearchResult(ObjectType.DEPLOYMENT_SETTINGS);
    }
}
