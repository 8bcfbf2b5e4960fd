// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.impl.ActionButtonWithText (not in kotlin-compiler): an ActionButton that shows the presentation's text beside its icon.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;

import java.awt.Dimension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionButtonWithText extends ActionButton {
    public ActionButtonWithText(@NotNull AnAction action, @Nullable Presentation presentation, @NotNull String place,
                                @NotNull Dimension minimumSize) {
        super(action, presentation, place, minimumSize);
    }

    @Override
    protected void applyPresentation() {
        super.applyPresentation();
        myButton.setText(myPresentation.getText());
    }
}
