/*
 * Hosts the deployment settings page: a tab sheet with the WAR panel, the uber JAR panel (added
 * only for 6.5+ base projects) and the cloud panel, plus a shared OK/Apply flow. Applying
 * validates all three panels, commits them into the project only when something is modified or a
 * commit is forced, and posts a project change event. Closing with unsaved edits opens a save or
 * discard dialog instead of closing at once. Project change events from other sources that flag
 * the key it watches offer to close the page, or else force the next apply to commit.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Console;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.Changes;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.JelasticEnvironmentCreatedEvent;
import com.telsaria.studio.common.events.ProjectChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class DeploymentDesignPage extends AbstractPage implements PageHistory {

    private final CloudDeploymentPropertiesPanel cloudPanel;
    private final WarDeploymentPropertiesPanel warPanel;
    private final UberJarDeploymentPropertiesPanel uberJarPanel;
    private final Project project;
    private final Console console;
    private TabSheet tabSheet;

    /**
     * Set when the user keeps the page open after an external change; makes the next
     * commitComponents write every panel even if none reports a modification, then it is reset.
     */
    private boolean forceCommit = false;

    public DeploymentDesignPage(App app, PageContainer pageContainer, Messages msg,
                                StatManager statManager, CloudDeploymentPropertiesPanel cloudPanel,
                                WarDeploymentPropertiesPanel warPanel, UberJarDeploymentPropertiesPanel uberJarPanel,
                                Project project, Console console) {
        super(app, pageContainer, msg, statManager);
        this.cloudPanel = cloudPanel;
        this.warPanel = warPanel;
        this.uberJarPanel = uberJarPanel;
        this.project = project;
        this.console = console;

        Button okBtn = createOkButton();
        addButtonToCaption(okBtn);
        Button applyBtn = createApplyButton();
        addButtonToCaption(applyBtn);

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(warPanel, msg.get("DeploymentPropertiesPage.war"));
        // The uber JAR tab is shown only for 6.5+ base projects, but uberJarPanel still takes part
        // in validate, commit and isModified either way.
        if (BaseProjectVersions.platform_6_5_plus(project.getBaseProjectsGroup())) {
            tabSheet.addTab(uberJarPanel, msg.get("DeploymentPropertiesPage.uber"));
        }
        tabSheet.addTab(cloudPanel, msg.get("DeploymentPropertiesPage.cloud"));
        // Activates the cloud panel each time its tab is selected, and refreshes the help context
        // for whichever tab is now shown.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> {
            Component selectedTab = event.getTabSheet().getSelectedTab();
            if (selectedTab instanceof CloudDeploymentPropertiesPanel) {
                ((CloudDeploymentPropertiesPanel) selectedTab).activate();
            }
            postHelpContextChangeEvent();
        });

        content.addComponent(tabSheet);
    }

    @Override
    public void opened() {
        // Help context is posted before super.opened(), using the tab selected at that moment.
        postHelpContextChangeEvent();
        super.opened();
    }

    @Override
    public String getPageCaption() {
        return msg.get("DeploymentPropertiesPage.caption");
    }


    @Override
    protected void apply(boolean close) {
        if (validate()) {
            doApply(close);
        }
    }

    private boolean validate() {
        // Short-circuits: the first panel that fails stops the rest, so panels are checked in the
        // order cloud, WAR, uber JAR.
        return cloudPanel.validate() && warPanel.validate() && uberJarPanel.validate();
    }

    private void doApply(boolean close) {
        // The event is created before the panels commit and handed to postIfChanged after it, with
        // this page as source so that onProjectChange ignores it.
        ProjectChangeEvent projectChangeEvent = new ProjectChangeEvent(project, this);
        commitComponents();
        projectChangeEvent.postIfChanged(eventEngine);

        if (close) {
            pageContainer.closePage(true);
        } else {
            showApplyNotification();
        }
    }

    private void commitComponents() {
        // Skips writing when no panel is modified, unless forceCommit was set by the
        // external-change dialog.
        if (!isModified() && !forceCommit) {
            return;
        }

        cloudPanel.commit();
        warPanel.commit();
        uberJarPanel.commit();

        forceCommit = false;
    }

    private boolean isModified() {
        return cloudPanel.isModified() || warPanel.isModified() || uberJarPanel.isModified();
    }

    @Override
    public boolean confirmBeforeClose() {
        // Returning true lets the page close at once; returning false leaves closing to the dialog
        // callbacks below.
        if (app.isReadOnlyMode()) {
            return true;
        }

        if (!isModified()) {
            return true;
        }
        // When isAskBeforeClosing is false, edits are dropped with a notice and the page closes.
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }
        if (validate()) {
            app.showOptionsDialog(
                    msg.get("CloudDeploymentPropertiesPage.closeTitle"),
                    msg.get("CloudDeploymentPropertiesPage.modified"),
                    new String[]{msg.get(Messages.Common.DONT_SAVE), msg.get(Messages.Common.SAVE), msg.get(Messages.Common.CANCEL)},
                    result -> {
                        // Option indexes follow the labels array: 0 is don't save, 1 is save, 2 is
                        // cancel, which does nothing and keeps the page open.
                        if (result == 0) {
                            pageContainer.closePage(true);
                        } else if (result == 1) {
                            // apply(false) keeps the page open so commitLocalChanges runs after
                            // the panels are committed and before the page is closed here.
                            apply(false);

                            commitLocalChanges();

                            pageContainer.closePage(true);
                        }
                    });
        } else {
            // Values that fail validation cannot be saved, so only discard (0) or cancel (1) is
            // offered.
            app.showOptionsDialog(
                    msg.get("CloudDeploymentPropertiesPage.closeTitle"),
                    msg.get("CloudDeploymentPropertiesPage.closeInvalidValues"),
                    new String[]{msg.get("CloudDeploymentPropertiesPage.closeDiscard"), msg.get(Messages.Common.CANCEL)},
                    result -> {
                        if (result == 0) {
                            pageContainer.closePage(true);
                        }
                    });
        }

        return false;
    }

    @Subscribe
    public void onJelasticEnvironmentCreated(JelasticEnvironmentCreatedEvent event) {
        if (event.isSuccess()) {
            console.println(msg.format("CloudDeploymentPropertiesPage.environmentCreated", event.getName()));
        }
    }

    @Subscribe
    public void onProjectChange(ProjectChangeEvent event) {
        // Events this page posted from doApply are ignored, so its own apply never triggers the
        // external-change dialog.
        if (event.getSource() == this) {
            return;
        }

        Changes changes = event.getChanges();
        if (changes.isChanged("jelastic")) {
            Page openPage = pageContainer.getPage();
            if (openPage == null || !(openPage instanceof AbstractPage)) {
                return;
            }
            // Only one external-change dialog is shown at a time: an open dialog flagged with the
            // externalChangesDialog user data stops another.
            for (Window child : app.getWindows()) {
                if (child instanceof OptionsDialog && BooleanUtils.isTrue((Boolean)((OptionsDialog) child).getUserData("externalChangesDialog"))) {
                    return;
                }
            }

            app.accessSynchronously(() -> {
                OptionsDialog dialog = app.showConfirmDialog(msg.get("CloudDeploymentPropertiesPage.changedExternally"),
                        msg.get("CloudDeploymentPropertiesPage.changedExternally.close"),
                        msg.get("CloudDeploymentPropertiesPage.changedExternally.ignore"),
                        confirmed -> {
                            if (confirmed) {
                                pageContainer.closePage(true);
                            } else {
                                // Ignoring the external change forces the next apply to overwrite
                                // it with this page's values.
                                forceCommit = true;
                            }
                        });
                dialog.putUserData("externalChangesDialog", true);
            });
        }
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    @Override
    public String getName() {
        return "deployment";
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(Paths.get("build.gradle"));
    }

    private void postHelpContextChangeEvent() {
        String tab = null;
        // Maps the selected panel to the help key cloud, war or uber; any other tab gives a null
        // tab key.
        if (tabSheet.getSelectedTab() == cloudPanel) {
            tab = "cloud";
        } else if (tabSheet.getSelectedTab() == warPanel) {
            tab = "war";
        } else if (tabSheet.getSelectedTab() == uberJarPanel) {
            tab = "uber";
        }
        eventEngine.post(new HelpContextChangeEvent(this, "deployment_page", tab, null));
    }

    @Override
    public SearchItem getPageHistoryItem() {
        return new SearchItem(SearchItem.Type.DEPLOYMENT_SETTINGS);
    }
}
