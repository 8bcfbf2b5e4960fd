/*
 * Base for the plugin's dialogs, adding an optional Ctrl+Enter commit mode, studio help ids, a
 * per-class size key and small helpers on top of DialogWrapper. All constructors funnel into the
 * four-argument one, which records the project and enables help only when a studio help id exists.
 * Subclasses set isCtrlEnterCommitShortcut before calling init(), where the shortcut is wired and
 * the OK button becomes the preferred focus. The nested actions give OK, cancel and arbitrary exit
 * codes custom captions.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.telsaria.studio.intellij.help.CubaHelpProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CubaDialogWrapper extends DialogWrapper {

    protected static final Action[] ACTIONS_EMPTY_ARRAY = {};

    protected boolean isCtrlEnterCommitShortcut = false;
    protected Project project;

    public CubaDialogWrapper(boolean canBeParent) {
        this(null, canBeParent);
    }

    protected CubaDialogWrapper(@Nullable Project project) {
        this(project, true);
    }

    protected CubaDialogWrapper(@Nullable Project project, boolean canBeParent) {
        this(project, canBeParent, IdeModalityType.PROJECT);
    }

    protected CubaDialogWrapper(@Nullable Project project, boolean canBeParent, @NotNull IdeModalityType ideModalityType) {
        this(project, null, canBeParent, ideModalityType);
    }

    public CubaDialogWrapper(Project project, @Nullable Component parent, boolean canBeParent, @NotNull IdeModalityType ideModalityType) {
        super(project, parent, canBeParent, ideModalityType);

        this.project = project;
        // getStudioHelpId is called from the constructor, so an override runs before the
        // subclass's own fields are initialized and should not depend on them.
        myHelpAction.setEnabled(getStudioHelpId() != null);
    }

    @Override
    protected void init() {
        super.init();

        // With the flag on, the default button is cleared so plain Enter no longer presses it, and
        // Ctrl+Enter anywhere inside the focused hierarchy calls doOKAction.
        if (isCtrlEnterCommitShortcut) {
            JRootPane rootPane = getRootPane();
            rootPane.setDefaultButton(null);

            rootPane.registerKeyboardAction(
                    e -> doOKAction(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
        if (isCtrlEnterCommitShortcut) {
            Action okAction = getOKAction();
            JButton okButton = getButton(okAction);
            if (okButton != null) {
                return okButton;
            }
        }
        return super.getPreferredFocusedComponent();
    }

    @Nullable
    @Override
    protected String getHelpId() {
        String studioHelpId = getStudioHelpId();
        // A non-null studio id is joined to CUBA_HELP_PREFIX; otherwise the platform's default
        // help id is used.
        return studioHelpId == null ?
                super.getHelpId() :
                CubaHelpProvider.CUBA_HELP_PREFIX + studioHelpId;
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Class.toString gives "class " plus the full class name, so each dialog class gets its
        // own stored size and position.
        return getClass().toString();
    }

    @Nullable
    protected String getStudioHelpId() {
        return null;
    }

    public void setWidth(int width) {
        setSize(width, getSize().height);
    }

    public void setHeight(int height) {
        setSize(getSize().width, height);
    }

    /**
     * show() blocks for a modal dialog until it closes, so the exit code read afterwards is the
     * one the chosen action closed with.
     */
    public int showAndGetExitCode() {
        if (isModal()) {
            show();
        } else {
            throw new IllegalStateException("The showAndGetExitCode() method is for modal dialogs only");
        }

        return getExitCode();
    }

    protected class CustomCancelAction extends DialogWrapperAction {

        public CustomCancelAction(String cancelActionCaption) {
            super(cancelActionCaption);
        }

        @Override
        protected void doAction(ActionEvent e) {
            doCancelAction();
        }
    }

    protected class CustomOkAction extends OkAction {

        public CustomOkAction(String okActionCaption) {
            putValue(Action.NAME, okActionCaption);
        }
    }

    public class SimpleAction extends DialogWrapperAction {

        private int exitCode;

        public SimpleAction(String caption, int exitCode) {
            super(caption);

            this.exitCode = exitCode;
        }

        public int getExitCode() {
            return exitCode;
        }

        @Override
        protected void doAction(ActionEvent actionEvent) {
            close(exitCode);
        }
    }
}
