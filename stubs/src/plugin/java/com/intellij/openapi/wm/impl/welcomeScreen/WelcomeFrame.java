// Stand-in for IntelliJ's com.intellij.openapi.wm.impl.welcomeScreen.WelcomeFrame (not in kotlin-compiler): the IDE's welcome screen, which the host does not have.
package com.intellij.openapi.wm.impl.welcomeScreen;

public class WelcomeFrame {
    private WelcomeFrame() {
    }

    /** The host has no welcome screen to show. */
    public static void showIfNoProjectOpened() {
    }
}
