/*
 * Page that shows the cloud and WAR deployment panels in two tabs and saves them together. It
 * registers on the event bus when built and unregisters in close. It posts a context-help event
 * whenever it is shown or the tab changes, notifies the user when an environment is created, and
 * reacts to history actions from other sources that touch the "jelastic" section. Saving validates
 * both panels, saves them when needed, and posts an EntityListenerHistoryAction with this page as
 * its source, which onRemoteChange then ignores.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Notifier;
import com.telsaria.studio.common.event.ContextHelpEvent;
import com.telsaria.studio.common.event.EntityListenerHistoryAction;
import com.telsaria.studio.common.event.EnvironmentCreatedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.app.PageNavigator;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Window;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;

public class DeploymentDesignPage extends AbstractPage {

    private final CloudDeploymentPropertiesPanel cloudPage;
    private final WarDeploymentPropertiesPanel warPage;
    private final EventBus eventBus;
    private final Project deploymentModel;
    private final Notifier notifier;
    private TabSheet tabSheet;

    /**
     * Set when the user chooses to ignore an external change, so that the next save writes both
     * panels even if neither reports edits. It is cleared after saving.
     */
    private boolean modified = false;

    public DeploymentDesignPage(App app, PageNavigator pageManager, Messages messages,
                                BackendContext context, CloudDeploymentPropertiesPanel cloudPage,
                                WarDeploymentPropertiesPanel warPage, EventBus eventBus, Project deploymentModel,
                                Notifier notifier) {
        super(app, pageManager, messages, context);
        this.cloudPage = cloudPage;
        this.warPage = warPage;
        this.eventBus = eventBus;
        this.deploymentModel = deploymentModel;
        this.notifier = notifier;

        // Paired with the unregister call in close.
        eventBus.register(this);

        insertBeforeClose(createOkButton());
        insertBeforeClose(createApplyButton());

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        tabSheet.addTab(cloudPage, messages.getMessage("DeploymentPropertiesPage.cloud"));
        tabSheet.addTab(warPage, messages.getMessage("DeploymentPropertiesPage.war"));

        tabSheet.addSelectedTabChangeListener(event -> postTabEvent());

        contentLayout.addComponent(tabSheet);
    }

    @Override
    public void onShow() {
        postTabEvent();
        super.onShow();
    }

    @Override
    public void close() {
        eventBus.unregister(this);
        super.close();
    }

    @Override
    public String getTitle() {
        return messages.getMessage("DeploymentPropertiesPage.caption");
    }

    /**
     * Does nothing when either panel is invalid, so invalid values are never saved and the page
     * stays open.
     */
    @Override
    protected void setSavedState(boolean forClose) {
        if (!isValid())
            return;
        finish(forClose);
    }

    private boolean isValid() {
        return cloudPage.isValid() && warPage.isValid();
    }

    /**
     * The action is posted only after saveChanges has run. It carries this page as its source, so
     * onRemoteChange on this page skips it.
     */
    private void finish(boolean forClose) {
        EntityListenerHistoryAction action = new EntityListenerHistoryAction(deploymentModel, this);
        saveChanges();
        action.postTo(eventBus);
        if (forClose) {
            pageManager.closePage(true);
        } else {
            showNotSavedWarning();
        }
    }

    /**
     * The save is skipped when neither panel reports edits and no ignored external change is
     * pending.
     */
    private void saveChanges() {
        if (!isModified() && !modified)
            return;
        cloudPage.save();
        warPage.save();
        modified = false;
    }

    private boolean isModified() {
        return cloudPage.isModified() || warPage.isModified();
    }

    /**
     * Returns true at once in debug mode, when nothing is modified, or when the project does not
     * ask before closing; in that last case it first warns that the changes are not saved.
     * Otherwise it shows an options dialog and returns false, and the page is then closed only
     * from the dialog callback.
     */
    @Override
    public boolean isClosable() {
        if (app.isDebugMode())
            return true;

        if (!isModified())
            return true;

        if (!isAskBeforeClosing(deploymentModel)) {
            warnNoSaved();
            return true;
        }

        if (isValid()) {
            app.showOptionsDialog(messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.modified"),
                    new String[]{messages.getMessage(MessageKeys.DISCARD), messages.getMessage(MessageKeys.SAVE),
                            messages.getMessage(MessageKeys.CANCEL)},
                    choice -> {
                        // Choice indexes follow the button array: 0 discards the changes and
                        // closes, 1 saves and then closes, and 2 (cancel) leaves the page open.
                        if (choice == 0) {
                            pageManager.closePage(true);
                        } else if (choice == 1) {
                            setSavedState(false);
                            save();
                            pageManager.closePage(true);
                        }
                    }
            );
        } else {
            app.showOptionsDialog(messages.getMessage("CloudDeploymentPropertiesPage.closeTitle"),
                    messages.getMessage("CloudDeploymentPropertiesPage.closeInvalidValues"),
                    new String[]{messages.getMessage("CloudDeploymentPropertiesPage.closeDiscard"),
                            messages.getMessage(MessageKeys.CANCEL)},
                    choice -> {
                        // Saving is not offered when values are invalid: 0 discards the changes
                        // and closes, and 1 cancels.
                        if (choice == 0) {
                            pageManager.closePage(true);
                        }
                    }
            );
        }

        return false;
    }

    @Subscribe
    public void onEnvironmentCreated(EnvironmentCreatedEvent event) {
        if (event.isCreated()) {
            notifier.showNotification(messages.formatMessage("CloudDeploymentPropertiesPage.environmentCreated",
                    new Object[]{event.getEnvironmentName()}));
        }
    }

    @Subscribe
    public void onRemoteChange(EntityListenerHistoryAction action) {
        if (action.getSource() == this) {
            return;
        }

        // Only changes to the "jelastic" section matter here, and only while the current page is
        // an AbstractPage.
        if (action.getChangedSections().contains("jelastic")) {
            PageView page = pageManager.getCurrentPage();
            if (page == null || !(page instanceof AbstractPage)) {
                return;
            }

            // prevent multiple identical dialogs from being open
            for (Window window : app.getWindows()) {
                if (window instanceof OptionDialog &&
                        BooleanUtils.isTrue((Boolean) ((OptionDialog) window).getAttribute("externalChangesDialog"))) {
                    return;
                }
            }

            // The dialog is tagged with the attribute checked above. Choosing close discards this
            // page. Choosing ignore sets modified, so the next save writes this page's values even
            // if there are no new edits.
            app.accessSynchronously(() ->
                    app.showConfirmDialogWithButtons(
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally"),
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.close"),
                            messages.getMessage("CloudDeploymentPropertiesPage.changedExternally.ignore"),
                            b -> {
                                if (b)
                                    pageManager.closePage(true);
                                else {
                                    modified = true;
                                }
                            }).setAttribute("externalChangesDialog", true));
        }
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return tabSheet;
    }

    @Override
    public String getText() {
        return "deployment";
    }

    @Nullable
    @Override
    protected Path getFilePath() {
        // A relative path; nothing here resolves it against a project directory.
        return Paths.get("build.gradle");
    }

    /**
     * tab stays null when neither panel is the selected tab.
     */
    private void postTabEvent() {
        String tab = null;
        if (tabSheet.getSelectedTab() == cloudPage)
            tab = "cloud";
        else if (tabSheet.getSelectedTab() == warPage)
            tab = "war";

        eventBus.post(new ContextHelpEvent(this, "deployment_page", tab, null));
    }
}
