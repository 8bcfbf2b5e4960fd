/*
 * Editable tab for any named init script, with no icon and the script name as tooltip. It saves
 * through CodeBrowserTab's commit.
 */
package com.telsaria.studio.intellij.ui.dbupdate.tabs;

import com.intellij.openapi.project.Project;

public class BaseProjectInitTab extends CodeBrowserTab {

    public BaseProjectInitTab(Project project, String name, String tabScript, String content) {
        super(project, name, tabScript, content, null, tabScript);
    }
}
