/*
 * Renders one row for an app component in one of two modes: the regular list, or an update panel
 * (myUpdatePanel). It shows an icon, the name, version text and, depending on the mode, a
 * last-updated date or errors and a description, with action buttons held in a BaselinePanel.
 * myComponentStatus tracks whether the row is installed or pending install, update or uninstall.
 * The updateCellAfter* methods move the row between these states by swapping the update, apply and
 * cancel buttons and hiding the enable checkbox. The popup and key handlers act on the whole
 * selection: Enter clicks every update button, Delete confirms and then queues uninstalls, and U
 * reverts a pending uninstall.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.AddonsDialogController;
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.descriptor.MarketplaceAppComponentDescriptor;
import com.telsaria.studio.intellij.appcomponents.util.AppComponentUtils;
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.ui.components.labels.LinkListener;
import com.intellij.ui.components.panels.NonOpaquePanel;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppComponentListCell extends AppComponentCell {

    /**
     * Null when createVersion finds no version, which is why updateColors checks it.
     */
    private JLabel myVersion;

    /**
     * Created only in update mode and only when a last-updated date exists.
     */
    private JLabel myLastUpdated;

    /**
     * Its selection mirrors the model's enabled flag, and toggling it asks the model to flip that
     * flag. Once the row is pending, it is deselected, disabled and hidden.
     */
    private final JCheckBox myEnableDisableButton = new JCheckBox();
    private final BaselinePanel myBaselinePanel = new BaselinePanel();

    /**
     * Non-null only in update mode while no pending state has replaced it. The popup and key
     * handlers treat a selection as updatable only when every selected row still has one.
     */
    JButton myUpdateButton;
    /**
     * Set only in update mode, when the component is pending install or update. It is reused by
     * changeUpdateButtonToPending.
     */
    private JButton myApplyButton;

    /**
     * Starts as INSTALLED. updateErrors shows errors only in this state.
     */
    @NotNull
    private ComponentStatus myComponentStatus = ComponentStatus.INSTALLED;

    private static final boolean enableDisableFeatureImplemented = false;

    private final boolean myUpdatePanel;

    /**
     * In update mode, the row shows a last-updated date and neither errors nor a description. In
     * regular mode, it shows errors and a short description instead.
     */
    AppComponentListCell(@NotNull AppComponentDescriptor descriptor, @NotNull AddonsDialogController componentsManager,
                         @NotNull Runnable applyButtonAction, boolean updatePanel) {
        super(descriptor, componentsManager, applyButtonAction);
        myUpdatePanel = updatePanel;

        setFocusable(true);
        myEnableDisableButton.setFocusable(false);
        setOpaque(true);
        setLayout(new BorderLayout(JBUI.scale(8), 0));
        setBorder(JBUI.Borders.empty(5, 10, 10, 10));

        createButtons(updatePanel);

        addIcon(updatePanel);

        JPanel panel = new NonOpaquePanel(new VerticalLayout(0));
        add(panel);

        panel.add(myBaselinePanel, "fill_h");

        addNameComponent(myBaselinePanel);
        myName.setVerticalAlignment(SwingConstants.TOP);

        createVersion(updatePanel);

        if (updatePanel) {
            createLastUpdated();
        }
        if (!updatePanel) {
            updateErrors();
        }
        if (!updatePanel) {
            addDescriptionComponent(panel, getShortDescription(descriptor), 1);
        }


        updateColors(EventHandler.SelectionType.NONE);
    }

    private void addIcon(boolean updatePanel) {
        addIconComponent(this, BorderLayout.WEST);
        // Non-marketplace components get a disabled, greyed icon. addNameComponent applies the
        // same rule to the name.
        myIconLabel.setEnabled(AppComponentUtils.isMarketplace(myAppComponent));
    }

    @Override
    protected void addNameComponent(@NotNull JPanel panel) {
        super.addNameComponent(panel);
        myName.setEnabled(AppComponentUtils.isMarketplace(myAppComponent));
    }

    /**
     * A pending row keeps its checkbox untouched. Errors and colours are then refreshed by
     * re-applying the current selection.
     */
    void updateEnabledState() {
        if (!myComponentStatus.isPending) {
            myEnableDisableButton.setSelected(isEnabledState());
        }
        updateErrors();
        setSelection(mySelection, false);
    }

    private boolean isEnabledState() {
        return myComponentsManager.appComponentsModel.isEnabled(myAppComponent);
    }

    /**
     * Update mode with a marketplace descriptor shows the latest compatible version. Otherwise
     * getComponentVersion is used and asserted non-null. If the version is null, no label is
     * added. In update mode, or when an update is pending, the text is "v", the installed version,
     * an arrow, then the target. If those print as 1.2 and 1.3, the text is "v1.2 → 1.3".
     * Otherwise the text is "v" plus the version's raw value.
     */
    private void createVersion(boolean updatePanel) {
        ArtifactVersion version;
        if (updatePanel && myAppComponent instanceof MarketplaceAppComponentDescriptor) {
            version = myComponentsManager.getLatestCompatibleVersion((MarketplaceAppComponentDescriptor) myAppComponent);
        } else {
            version = getComponentVersion();
            assert version != null;
        }
        if (version != null) {

            String versionText;

            if (updatePanel || myComponentsManager.isPendingForUpdate(myAppComponent)) {
                ArtifactVersion installedVersion = myComponentsManager.getInstalledAppComponentVersion(myAppComponent);
                assert installedVersion != null;
                versionText = String.format("v%s \u2192 %s", installedVersion,
                        myComponentsManager.fixCubaVersionVar(version));
            } else {
                versionText = "v" + version.myValue;
            }

            myVersion = new JLabel(versionText);
            myVersion.setOpaque(false);
            myBaselinePanel.addVersionComponent(AppComponentsUiManager.installTiny(myVersion));

        }
    }

    /**
     * Checks in order: installed or pending uninstall, then pending install, then pending update.
     * Because of this order, an installed component that is also pending update reports its
     * installed version, and a component in none of these states yields null.
     */
    @Nullable
    private ArtifactVersion getComponentVersion() {
        ArtifactVersion version;

        if (myComponentsManager.isInstalledComponent(myAppComponent) || myComponentsManager.isPendingForUninstall(myAppComponent)) {
            version = myComponentsManager.getInstalledAppComponentVersion(myAppComponent);
        } else if (myComponentsManager.isPendingForInstall(myAppComponent)) {
            version = myComponentsManager.getComponentToInstallVersion(myAppComponent);
        } else if (myComponentsManager.isPendingForUpdate(myAppComponent)) {
            version = myComponentsManager.getComponentToUpdateVersion(myAppComponent);
        } else {
            version = null;
        }
        return version;
    }

    private void createLastUpdated() {
        String updatedDate = AppComponentUtils.getLastUpdatedDate(myAppComponent);
        if (updatedDate != null) {
            setLastUpdated(updatedDate);
        }
    }

    /**
     * The date is wrapped in parentheses and placed in the version area of the baseline panel.
     */
    private void setLastUpdated(@NotNull String date) {
        myLastUpdated = new JLabel("(" + date + ")", SwingConstants.CENTER);
        myLastUpdated.setOpaque(false);
        myBaselinePanel.addVersionComponent(AppComponentsUiManager.installTiny(myLastUpdated));
    }

    /**
     * Outside update mode, no button is created here, only the checkbox state and its listener. In
     * update mode, the apply-and-close button is chosen when an install or update is pending;
     * otherwise the update button is used.
     */
    private void createButtons(boolean updatePanel) {
        myEnableDisableButton.setOpaque(false);

        if (updatePanel && (myComponentsManager.isPendingForInstall(myAppComponent) || myComponentsManager.isPendingForUpdate(myAppComponent))) {
            myApplyButton = createApplyAndCloseButton();
            myBaselinePanel.addVersionComponent(myApplyButton);
        } else if (updatePanel) {
            addUpdateButton();
        }

        myEnableDisableButton.setSelected(isEnabledState());
        myEnableDisableButton.addActionListener(e -> {
            myComponentsManager.appComponentsModel.changeEnableDisable(myAppComponent);
        });

    }

    /**
     * Disabled while the component is pending uninstall. Clicking it asks the manager to update to
     * the latest version.
     */
    private void addUpdateButton() {
        myUpdateButton = new UpdateButton();
        myUpdateButton.setFocusable(false);
        myUpdateButton.addActionListener(e -> myComponentsManager.updateComponentToLatestVersion(myAppComponent));
        myUpdateButton.setEnabled(!myComponentsManager.isPendingForUninstall(myAppComponent));
        myBaselinePanel.addButtonComponent(myUpdateButton);
    }

    /**
     * Replaces the update button with the apply button, creating the apply button only if none
     * exists yet.
     */
    private void changeUpdateButtonToPending() {
        myBaselinePanel.removeButtonComponent(myUpdateButton);
        if (myApplyButton == null) {
            myApplyButton = createApplyAndCloseButton();
        }
        myBaselinePanel.addButtonComponent(myApplyButton);
    }

    /**
     * In regular mode, the row becomes pending uninstall and its cancel button reverts the
     * uninstall. In update mode, only the update button is disabled. The closing updateErrors
     * clears errors in both cases, since status is no longer INSTALLED or the row is in update
     * mode.
     */
    void updateCellAfterUninstall() {
        if (!myUpdatePanel) {
            myComponentStatus = ComponentStatus.PENDING_UNINSTALL;

            myEnableDisableButton.setSelected(false);
            myEnableDisableButton.setEnabled(false);
            myEnableDisableButton.setVisible(false);
            changeButtonToCancel(e -> myComponentsManager.revertUninstallAppComponent(myAppComponent));
            fullRepaint();
        } else if (myUpdateButton != null) {
            myUpdateButton.setEnabled(false);
        }

        updateErrors();
    }

    /**
     * Same switch as uninstall, but the cancel button reverts the install. There is no fullRepaint
     * here.
     */
    void updateCellAfterInstall() {
        myComponentStatus = ComponentStatus.PENDING_INSTALL;

        myEnableDisableButton.setSelected(false);
        myEnableDisableButton.setEnabled(false);
        myEnableDisableButton.setVisible(false);
        changeButtonToCancel(e -> myComponentsManager.revertInstallAppComponent(myAppComponent));

        updateErrors();
    }

    /**
     * In update mode, the update button gives way to apply-and-close. In regular mode, a cancel
     * button appears that reverts the update.
     */
    void updateCellAfterUpdate() {
        myComponentStatus = ComponentStatus.PENDING_UPDATE;
        myEnableDisableButton.setSelected(false);
        myEnableDisableButton.setEnabled(false);
        myEnableDisableButton.setVisible(false);

        if (myUpdatePanel) {
            changeUpdateButtonToPending();
        } else {
            changeButtonToCancel(e -> myComponentsManager.revertUpdateAppComponent(myAppComponent));
        }
        updateErrors();
    }

    /**
     * Restores INSTALLED and re-enables and re-selects the checkbox. Any existing update button is
     * rebuilt so that its enabled state is computed again from the manager.
     */
    void updateCellAfterRevertUninstall() {
        myComponentStatus = ComponentStatus.INSTALLED;
        myEnableDisableButton.setSelected(true);
        myEnableDisableButton.setEnabled(true);
        if (myUpdateButton != null) {
            myBaselinePanel.removeButtonComponent(myUpdateButton);
            addUpdateButton();
        }

    }

    /**
     * Acts only in update mode when an apply button is showing. It drops that button, and
     * createButtons(true) then picks apply again if something is still pending, or the update
     * button otherwise.
     */
    void updateCellAfterRevertUpdate() {
        if (myUpdatePanel && myApplyButton != null) {
            myBaselinePanel.removeButtonComponent(myApplyButton);
            myApplyButton = null;
            createButtons(true);
            doLayout();
        }
    }

    /**
     * Nulling myUpdateButton makes the popup and key handlers stop treating this row as updatable.
     * The new cancel button runs the given revert action.
     */
    private void changeButtonToCancel(ActionListener listener) {
        if (myUpdateButton != null) {
            myBaselinePanel.removeButtonComponent(myUpdateButton);
            myUpdateButton = null;
        }
        JButton cancelButton = new CancelButton();
        cancelButton.addActionListener(listener);
        cancelButton.setFocusable(false);
        myBaselinePanel.addButtonComponent(cancelButton);
        myBaselinePanel.doLayout();
    }


    /**
     * An error message and error icon appear only in regular mode for an INSTALLED row with
     * errors. Every other case clears both.
     */
    private void updateErrors() {
        boolean hasError = myComponentsManager.hasErrors(myAppComponent);
        if (!myUpdatePanel
                && (myComponentStatus == ComponentStatus.INSTALLED)
                && hasError) {
            String errorMessage = myComponentsManager.getErrorMessage(myAppComponent);
            myBaselinePanel.addErrorComponents(errorMessage);
            updateIcon(true);
        } else {
            myBaselinePanel.removeErrorComponents();
            updateIcon(false);
        }
    }

    /**
     * Adds nothing if any selected row is pending install or update. If every row has an update
     * button, one action wraps them all. Otherwise, if any row is pending, nothing is added; if
     * none is, an Uninstall entry follows a separator and reuses the Delete key path. Every
     * selected cell must be an AppComponentListCell, because each is cast.
     */
    @Override
    public void createPopupMenu(@NotNull DefaultActionGroup group, @NotNull List<AppComponentCell> selection) {
        if (containsInstallingOrUpdateComponent(selection))
            return;
        int size = selection.size();
        JButton[] buttons = new JButton[size];
        boolean hasUpdateText = true;
        for (int i = 0; i < size; i++) {
            JButton button = ((AppComponentListCell) selection.get(i)).myUpdateButton;
            if (button == null) {
                hasUpdateText = false;
                break;
            }
            buttons[i] = button;
        }
        if (hasUpdateText) {
            group.add(new ButtonAnAction(buttons));
        } else {
            boolean hasUninstall = false;
            for (AppComponentCell componentCell : selection) {
                if (((AppComponentListCell) componentCell).myComponentStatus.isPending) {
                    hasUninstall = true;
                    break;
                }
            }
            if (hasUninstall) {
                return;
            }

            group.addSeparator();

            AnAction action = new AnAction("Uninstall") {
                @Override
                public void actionPerformed(@NotNull AnActionEvent e) {
                    handleKeyAction(EventHandler.DELETE_CODE, selection);
                }
            };
            group.add(action);
        }
    }

    /**
     * The Enter check and the status branch below are independent, so both can run for one key.
     * The status branch looks at this row only, not at each selected row.
     */
    @Override
    public void handleKeyAction(int code, @NotNull List<AppComponentCell> selection) {
        if (containsInstallingOrUpdateComponent(selection))
            return;
        boolean hasUpdateText = true;
        for (AppComponentCell componentCell : selection) {
            if (((AppComponentListCell) componentCell).myUpdateButton == null) {
                hasUpdateText = false;
                break;
            }
        }

        if (KeyEvent.VK_ENTER == code && hasUpdateText) {
            for (AppComponentCell componentCell : selection) {
                ((AppComponentListCell) componentCell).myUpdateButton.doClick();
            }
        }
        if (myComponentStatus == ComponentStatus.PENDING_UNINSTALL) {
            if (KeyEvent.VK_U == code) {
                // Only the first selected component's uninstall is reverted.
                myComponentsManager.revertUninstallAppComponent(selection.get(0).myAppComponent);
            }
        } else if (!hasUpdateText && KeyEvent.VK_SPACE != code && EventHandler.DELETE_CODE == code) {
            for (AppComponentCell component : selection) {
                if (((AppComponentListCell) component).myComponentStatus == ComponentStatus.PENDING_UNINSTALL)
                    return;
            }

            if (!AppComponentsUiManager.showUninstallDialog(selection))
                return;

            for (AppComponentCell component : selection) {
                myComponentsManager.addComponentToUninstall(component.myAppComponent);
            }
        }
    }

    /**
     * Simulates a click on the update button, so the same listener runs. Does nothing when the row
     * has no update button.
     */
    void updatePlugin() {
        if (myUpdateButton != null) {
            myUpdateButton.doClick();
        }
    }

    private boolean containsInstallingOrUpdateComponent(@NotNull List<AppComponentCell> selection) {
        return selection.stream().anyMatch(component ->
                myComponentsManager.isPendingForInstallOrUpdate(component.myAppComponent));
    }

    @Override
    protected void updateColors(@NotNull Color grayedFg, @NotNull Color background) {
        super.updateColors(grayedFg, background);
        if (myVersion != null) {
            myVersion.setForeground(grayedFg);
        }
        if (myLastUpdated != null) {
            myLastUpdated.setForeground(grayedFg);
        }
        // The description falls back to DISABLED_COLOR while the row is pending or disabled in the
        // model. Version and date labels always use the greyed colour.
        boolean isEnable = !myComponentStatus.isPending && myComponentsManager.appComponentsModel.isEnabled(myAppComponent);
        if (myDescription != null) {
            myDescription.setForeground(isEnable ? grayedFg : AppComponentsUiManager.DISABLED_COLOR);
        }
    }

    @Override
    public void setListeners(@NotNull LinkListener<AppComponentDescriptor> nameListener,
                             @NotNull LinkListener<String> searchListener,
                             @NotNull EventHandler eventHandler) {
        super.setListeners(nameListener, searchListener, eventHandler);

        // Registers this row with the event handler and passes the handler on to the baseline
        // panel's components.
        eventHandler.addAll(this);

        myBaselinePanel.setListeners(eventHandler);
    }

    @Override
    public void close() {
        myComponentsManager.appComponentsModel.removeComponent(this);
    }
}
