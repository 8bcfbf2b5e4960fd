/*
 * Renders an HTML confirmation about creating or updating databases from the store lists of an
 * UpdateDatabaseDialog. With exactly one updatable store, the body is a single message, and it
 * names the store in a create-and-update or an update-only variant. Otherwise it has a section for
 * the stores to create and one for the stores to update, each shown only if its list renders
 * non-empty. Activating a link pops up a warning balloon, and entering or leaving a link switches
 * the cursor of the dialog's description component.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.Balloon.Position;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.ui.FontUtil;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.ui.HtmlPanel;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;

class HtmlUpdateDatabasePanel extends HtmlPanel {
    // Owner of the dialog, used to format the stores to be created
    private final DbUtils dbUtils;
    /**
     * Source of the store lists and of the description component that receives cursor changes and
     * keyboard-triggered balloons.
     */
    private final DbUtils.UpdateDatabaseDialog dialog;

    HtmlUpdateDatabasePanel(DbUtils dbUtils, DbUtils.UpdateDatabaseDialog dialog) {
        this.dbUtils = dbUtils;
        this.dialog = dialog;
    }

    @NotNull
    protected String getBody() {
        String htmlString = "";
        String str;
        if (dialog.allUpdatableRdbms.size() == 1) {
            RdbmsStore store = (RdbmsStore)dialog.allUpdatableRdbms.get(0);
            // An empty create list means the single store already exists, so only the update
            // confirmation is shown.
            if (dialog.toCreateStores.isEmpty()) {
                htmlString = htmlString + DbUpdatesBundle.message("DbUtils.updateDbConfirm", new Object[]{store.getDescription()});
            } else {
                htmlString = htmlString + DbUpdatesBundle.message("DbUtils.updateNotExistentDbConfirm", new Object[]{store.getDescription()});
            }
        } else {
            // Reached with zero or several updatable stores; if both lists render empty, the body
            // is just the empty string wrapped with fonts.
            str = dbUtils.convertCreateStoresToString(dialog.toCreateStores);
            String updateStores = DbUtils.convertStoresToHtmlLi(dialog.toUpdateStores);
            if (StringUtil.isNotEmpty(str)) {
                htmlString = htmlString + "<h2>Create databases</h2>";
                htmlString = htmlString + DbUpdatesBundle.message("DbUtils.updateNotExistentAllDbConfirm", new Object[]{str});
            }

            if (StringUtil.isNotEmpty(updateStores)) {
                htmlString = htmlString + "<h2>Update databases</h2>";
                htmlString = htmlString + DbUpdatesBundle.message("DbUtils.updateAllDbConfirm", new Object[]{updateStores});
            }
        }

        // Wraps the built HTML with the fonts from FontUtil, so the text uses them.
        str = FontUtil.getHtmlWithFonts(htmlString);

        return str;
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // The balloon shows one fixed warning text whichever link was activated, and its own
            // links get no listener.
            Balloon hintBalloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(DbUpdatesBundle.message("DbUtils.checkAndCreateDatabase", new Object[0]), MessageType.WARNING, (HyperlinkListener)null).createBalloon();
            InputEvent inputEvent = e.getInputEvent();
            // Mouse activation anchors the balloon above the click point; other input, such as a
            // keyboard press, centers it on the description component.
            if (inputEvent instanceof MouseEvent) {
                hintBalloon.show(new RelativePoint((MouseEvent)inputEvent), Position.above);
            } else {
                hintBalloon.showInCenterOf(dialog.descriptionComponent);
            }
        } else {
            // Any event that is not an activation changes the cursor: ENTERED gives one cursor
            // type, and every other event resets it to the other type.
            dialog.descriptionComponent.setCursor(new Cursor(e.getEventType() == HyperlinkEvent.EventType.ENTERED ? 12 : 0));
        }

    }
}
