/*
 * Notification button that opens a fixed store page through BrowserUtil when clicked.
 */
package com.telsaria.studio.intellij.ui.events;

import com.telsaria.studio.backend.msg.UtilResourceBundle;
import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

class OpenStoreAction extends NotificationAction {

    final StudioEventsHandler handler;

    public OpenStoreAction(StudioEventsHandler handler) {
        super(UtilResourceBundle.message("TSE.openStore"));
        this.handler = handler;
    }

    /**
     * Both arguments are ignored, so each click opens the same address whatever notification it
     * came from.
     */
    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
        BrowserUtil.browse("https://www.vendor.example/store/#/store/ide");
    }
}
