/*
 * Notification button that opens the studio store page in the user's default browser.
 */
package com.telsaria.studio.intellij.ui.se;

import com.intellij.ide.BrowserUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.UtilResourceBundle.message;

class OpenStoreAction extends NotificationAction {
  public OpenStoreAction(StudioEventsHandler studioEventsHandler) {
    super(message("TSE.openStore"));
    this.studioEventsHandler = studioEventsHandler;
  }

  final StudioEventsHandler studioEventsHandler;

  @Override
  public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
    // The notification argument is not used, so nothing here expires the notification after the
    // page opens.
    BrowserUtil.browse("https://www.studio-store.example/store/#/store/studio");
  }
}
