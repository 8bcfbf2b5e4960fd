/*
 * Text field with a side button that, when clicked, turns the field's text into a code location
 * through a NavigateAction and opens it with the CodeNavigator; a null location does nothing. The
 * button never takes keyboard focus.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NavigateTextField extends TextFieldWithBrowseButton {
    private CodeNavigator navigator;

    public NavigateTextField() {
        getButton().setFocusable(false);
    }

    public NavigateTextField(@Nullable CodeNavigator navigator) {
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
     * Each call adds one more listener, so calling it twice runs both actions. The navigator must
     * be non-null whenever an action returns a context.
     */
    public void setAction(NavigateAction action) {
        getButton().addActionListener(e -> {
            CodeNavigator.Context context = action.navigate(getTextField().getText());
            if(context != null)
                navigator.navigate(context);
        });
    }

    /**
     * The default arrow icon is loaded by resource path, while the hovered state uses the
     * platform's built-in arrow icon.
     */
    protected @NotNull Icon getDefaultIcon() {
        return Icon.class.cast(IconLoader.getIcon("/general/arrowRight_dark.svg"));
    }

    protected @NotNull Icon getHoveredIcon() {
        return AllIcons.General.ArrowRight;
    }

    public interface NavigateAction {
        CodeNavigator.Context navigate(String message);
    }
}
