/*
 * Contract for a tab in the database update view: a name, an optional icon and tip, a Swing
 * component to show, and commit. Commit saves the tab's content and reports the script kind and
 * count it saved. Tabs are Disposable so their resources go with them.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.intellij.openapi.Disposable;

import java.awt.Component;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

public interface Tab extends Disposable {

    String getName();

    @Nullable
    Icon getIcon();

    Component getComponent();

    @Nullable
    String getTip();

    CommitResult commit();

    /**
     * Default for tabs that never produce drop scripts. CodeBrowserTab keeps this default.
     */
    default boolean hasNewDropScripts() {
        return false;
    }

    class CommitResult {

        private ScriptType scriptType;
        private int scriptsCount;

        public CommitResult(ScriptType scriptType, int scriptsCount) {
            this.scriptType = scriptType;
            this.scriptsCount = scriptsCount;
        }

        public ScriptType getScriptType() {
            return scriptType;
        }

        public int getScriptsCount() {
            return scriptsCount;
        }
    }

    enum ScriptType {
        UPDATE,
        INIT
    }
}
