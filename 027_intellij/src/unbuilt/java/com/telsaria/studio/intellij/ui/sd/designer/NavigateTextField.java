/*
 * Text field with a side button that turns the typed text into a navigation context and passes it
 * to the field's navigator. The button shows an arrow icon that changes on hover, and it only acts
 * once an action has been set.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.util.CodeNavigator;
import com.telsaria.studio.ui.util.CodeNavigator.Context;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigateTextField extends TextFieldWithBrowseButton {
    private CodeNavigator navigator;

    public NavigateTextField(@NotNull Project project) {
        this(project, null);
    }

    public NavigateTextField(@NotNull Project project, @Nullable CodeNavigator navigator) {
        super(null, project);
        // The button is kept out of focus traversal, so keyboard focus stays in the text field.
        getButton().setFocusable(false);

        setNavigator(navigator);
    }

    public CodeNavigator getNavigator() {
        return navigator;
    }

    public void setNavigator(CodeNavigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Each call adds another listener instead of replacing the old one, so calling twice runs both
     * actions; a null context from the action means nothing is navigated.
     */
    public void setAction(NavigateAction action) {
        getButton().addActionListener(e -> {
            Context ctx = action.navigate(getTextField().getText());
            if(ctx != null)
                navigator.navigate(ctx);
        } );
    }

    @NotNull
    @Override
    protected Icon getDefaultIcon() {
        return IconLoader.getIcon("/general/arrowRight_dark.svg");
    }

    @NotNull
    @Override
    protected Icon getHoveredIcon() {
        return AllIcons.General.ArrowRight;
    }


}
