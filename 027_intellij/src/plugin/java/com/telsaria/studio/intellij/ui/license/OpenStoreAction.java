/*
 * A notification action, labelled from the resource bundle, that opens the studio store page in
 * the system browser when clicked; the trial expiry and trial-ended notifications attach it as
 * their only button.
 */
package com.telsaria.studio.intellij.ui.license;

import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

class OpenStoreAction
        extends NotificationAction {
    public OpenStoreAction() {
        super(UtilResourceBundle.message("TSE.openStore"));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        BrowserUtil.browse("https://www.vendor.example/store/#/store/studio");
    }
}
