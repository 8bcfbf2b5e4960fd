// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.util.PopupUtil (not in kotlin-compiler): a balloon
// for the active frame, which on this host goes to the log.
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.JBPopupFactory;

public class PopupUtil {
    public static void showBalloonForActiveFrame(String message, MessageType type) {
        JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message, type, null).createBalloon()
                .showInCenterOf(null);
    }
}
