/*
 * Dialog variant of UnappliedScriptsDialog that, once the parent constructor has built the label,
 * appends a localized suffix message to whatever text the parent put there.
 */
package com.telsaria.studio.intellij.ui;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AlternativelyUnappliedScriptsDialog extends UnappliedScriptsDialog {

    public AlternativelyUnappliedScriptsDialog(@Nullable Project project, @NotNull Map<String, List<String>> scriptsNames) {
        super(project, scriptsNames);
        label.setText(label.getText() + EntityResourceBundle.message("UnappliedScriptsDialog.alternativelyMsgSuffix"));
    }
}
