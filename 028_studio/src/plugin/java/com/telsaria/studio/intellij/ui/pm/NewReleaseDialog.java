/*
 * Shows a dialog that lists each pending release by type, with a release-notes link in its text
 * and an ignore link for each entry. The map passed in is shared with the caller and changed here.
 * Each entry's IgnoreReleaseAction callback removes that type from the map. It closes the dialog
 * once the map is empty, or otherwise disables that entry's link. Rows use a two-column MigLayout:
 * a message label, then a right-aligned link. Full-width separators sit between rows, and an
 * explanatory label ends the list.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.pm.BaseProjectsUpdates;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.labels.ActionLink;

import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NewReleaseDialog extends CubaDialogWrapper {

    private Map<BaseProjectsUpdates.ReleaseType, String> newReleaseInfo;
    final BaseProjectsUpdatesNotifications notifications;

    /**
     * The raw map is stored, not copied, so removals made by ignore callbacks are visible to the
     * caller holding the same map.
     */
    public NewReleaseDialog(BaseProjectsUpdatesNotifications notifications, Project project, Map newReleaseInfo){
        super(project);
        this.notifications = notifications;
        this.newReleaseInfo = newReleaseInfo;

        // init builds the content through createCenterPanel, which reads newReleaseInfo, so both
        // fields are assigned before this call.
        init();

        String dialogTitle = PmResourceBundle.message("ProjectNavigatorContent.updateDetailsCaption");
        // The caption becomes plural when more than one release type is pending. For example, two
        // entries give the caption plus "s".
        if (newReleaseInfo.size() > 1){
            dialogTitle += "s";
        }
        setTitle(dialogTitle);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 2"));

        // Walking the enum values gives a fixed row order whatever the map's order is. Types
        // without an entry are skipped.
        for (BaseProjectsUpdates.ReleaseType type :  BaseProjectsUpdates.ReleaseType.values()){
            if (newReleaseInfo.get(type) != null){
                addNewReleaseInformation(panel, newReleaseInfo.get(type), type);
            }
        }

        // The closing separator and explanation appear only when at least one release is listed.
        if (newReleaseInfo.size() > 0) {
            panel.add(new JSeparator(),
                    "span 2, growx");
            panel.add(new JBLabel(PmResourceBundle
                            .message("ProjectNavigatorContent.updateDetailsText")),
                    "span 2, gaptop 10, height ::20");
        }
        return panel;
    }

    private void addNewReleaseInformation(JPanel panel, String releaseNumber, BaseProjectsUpdates.ReleaseType type) {
        // Separators go only between entries, so the first entry, added to an empty panel, gets
        // none.
        if (panel.getComponentCount() > 0){
            panel.add(new JSeparator(), "span 2, growx");
        }

        String message= "";
        switch (type){
            case BUGFIX:
                // Bugfix notes are keyed by the first two dotted parts, so "1.2.3" becomes "1.2".
                // This needs at least two parts.
                String[] releaseNumberParts = releaseNumber.split("\\.");
                String urlPart = releaseNumberParts[0] + "." + releaseNumberParts[1];
                String notesUrl = String.format("http://files.vendor.example/release-notes/%s/#main", urlPart);
                message = PmResourceBundle.message("ProjectNavigatorContent.newBugFix", releaseNumber, notesUrl);
                break;
            case MINOR:
                // Minor release numbers are used unchanged in the notes address.
                notesUrl = String.format("http://files.vendor.example/release-notes/%s/#main", releaseNumber);
                message = PmResourceBundle.message("ProjectNavigatorContent.newMinor", releaseNumber, notesUrl);
                break;
            case MAJOR:
                // Major release numbers get ".0" appended, so "7" becomes "7.0".
                notesUrl = String.format("http://files.vendor.example/release-notes/%s/#main", releaseNumber + ".0");
                message = PmResourceBundle.message("ProjectNavigatorContent.newMajor", releaseNumber, notesUrl);
                break;
        }
        JBLabel messageLabel = new JBLabel(message);
        // Copyable lets the user select the label's text.
        messageLabel.setCopyable(true);
        panel.add(messageLabel);

        IgnoreReleaseAction ignoreReleaseAction = new IgnoreReleaseAction
                (notifications,releaseNumber, type);
        ActionLink link = new ActionLink(PmResourceBundle.message("ProjectNavigatorContent.ignoreUpdate"), ignoreReleaseAction);
        // This runs only after the user confirms the ignore and the release has been recorded.
        ignoreReleaseAction.setCallback(() -> {
            newReleaseInfo.remove(type);
            if (newReleaseInfo.isEmpty()){
                // Exit code 0 is DialogWrapper's OK code.
                this.close(0);
            } else {
                 // Disabling the link stops the same release from being ignored again while other
                 // entries stay open.
                 link.setEnabled(false);
            }
        });
        panel.add(link, "align right");
    }

    @NotNull
    protected Action[] createActions() {
        // Only an OK button is offered, with no cancel.
        return new Action[] {getOKAction()};
    }

}
