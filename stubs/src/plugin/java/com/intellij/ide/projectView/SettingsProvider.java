// Stand-in for IntelliJ's com.intellij.ide.projectView.SettingsProvider (not in kotlin-compiler): a node that hands out its view settings.
package com.intellij.ide.projectView;

public interface SettingsProvider {
    ViewSettings getSettings();
}
