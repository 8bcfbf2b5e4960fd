/*
 * Dialog that edits a ViewModel built from the given view and copies the result back into that
 * view only when OK is pressed. The constructor hands the ViewModel to a ViewEditor and then calls
 * init, which builds the window from the editor's panel. Validation and initial focus are
 * delegated to the editor. Cancel asks the user for confirmation only when the editor's
 * presentation model reports changes and an entity is selected.
 */
package com.telsaria.studio.intellij.ui.view;

import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.messages.JBMacMessages;

import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewEditorDialog extends CubaDialogWrapper {
    private final ViewEditor viewEditor;
    private final ViewModel editingView;
    private View initialView; // view to copy to after dialog confirming

    public ViewEditorDialog(@NotNull Project project,
                               View initialView,
                               boolean allowEntitySelection,
                               boolean bindEntityAndViewName) {
        super(project);
        this.initialView = initialView;
        // The editor is bound to this ViewModel rather than to initialView; doOKAction later
        // copies its state into initialView.
        this.editingView = new ViewModel(initialView);
        this.viewEditor = new ViewEditor(project, editingView,
                allowEntitySelection, bindEntityAndViewName, false);
        setTitle("Edit View");
        // init must run after the fields are assigned, because it calls createCenterPanel, which
        // reads viewEditor.
        init();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        return viewEditor.getPanel();
    }

    @Nullable
    @Override
    public JComponent getPreferredFocusedComponent() {
        return viewEditor.getPreferredFocusedComponent();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        return viewEditor.doValidateAll();
    }

    @Override
    public void doCancelAction() {

        // The dialog closes without asking when nothing changed or no entity is selected.
        // Otherwise it closes only if acceptCancel returns true, meaning the user chose to revert.
        if ((!viewEditor.getPresentationModel().isChanged()) ||
                (editingView.getEntity() == null) || acceptCancel()) {
            super.doCancelAction();
        }
    }


    // Asks the user whether unsaved changes may be discarded
    private boolean acceptCancel() {

        // The two branches order the buttons differently. The sheet lists continue then revert, so
        // index 1 means revert. The standard dialog lists revert first, so index 0 means revert.
        // In both, continue is the default option.
        if(Messages.canShowMacSheetPanel()) {
            return JBMacMessages.getInstance().showMessageDialog(AppResourceBundle.message("ViewEditDialog.unsavedChanges.title"), // title
                    AppResourceBundle.message("ViewEditDialog.unsavedChanges.message"), // message
                    new String[]{AppResourceBundle.message("ViewEditDialog.unsavedChanges.continue"), AppResourceBundle.message("ViewEditDialog.unsavedChanges.revert")}, // options
                    false,
                    getWindow(), // window
                    0, // defaultOption
                    1, // focusedOption
                    null // doNotAskDescriptor
            ) == 1;
        } else {
            return Messages.showDialog(AppResourceBundle.message("ViewEditDialog.unsavedChanges.message"), // message
                    AppResourceBundle.message("ViewEditDialog.unsavedChanges.title"), // title
                    new String[]{AppResourceBundle.message("ViewEditDialog.unsavedChanges.revert"),
                            AppResourceBundle.message("ViewEditDialog.unsavedChanges.continue")}, // options
                    1, // defaultOptionIndex
                    0,
                    Messages.getQuestionIcon(), // icon
                    null // doNotAskDescriptor
            ) == 0;
        }
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // The platform stores the dialog's size and position under this key between openings.
        return "Cuba.ViewEditor";
    }


    @Override
    protected void doOKAction() {
        // Writes the edited state into the caller's view before the dialog closes. Cancel never
        // reaches this copy.
        initialView.copyFrom(editingView);
        super.doOKAction();
    }
}
