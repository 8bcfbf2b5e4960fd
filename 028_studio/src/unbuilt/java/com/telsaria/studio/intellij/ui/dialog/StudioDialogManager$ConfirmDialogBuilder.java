package com.telsaria.studio.intellij.ui.dialog;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioDialogManager$ConfirmDialogBuilder extends StudioDialogManager$StudioDialogBuilder<ConfirmDialog, StudioDialogManager$ConfirmDialogBuilder> {

    private String okLabel;
    private String cancelLabel;

    /**
     * The defaults are the localized confirm title and the platform OK and Cancel texts, so
     * build() works when only the text is set. Instances come from
     * StudioDialogManager.buildConfirmDialog.
     */
    StudioDialogManager$ConfirmDialogBuilder(@Nullable Project project) {
        super(project);
        title = AppResourceBundle.message("ConfirmDialog.title");
        okLabel = CommonBundle.getOkButtonText();
        cancelLabel = CommonBundle.getCancelButtonText();
    }

    /**
     * @param title This text will be shown in title dialog
     * @return builder
     */
    public StudioDialogManager$ConfirmDialogBuilder setCustomTitle(@NotNull @Nls(capitalization = Nls.Capitalization.Title) String title) {
        this.title = title;
        return this;
    }

    /**
     * @param title For more details see {@link StudioDialogManager$ConfirmDialogBuilder#setCustomTitle(String)}
     * @return builder
     */
    public StudioDialogManager$ConfirmDialogBuilder setCustomTitleAsHtml(@NotNull String title) {
        // The title goes through the same HTML conversion as the dialog text.
        return setCustomTitle(StudioUtils.convertToHtmlText(title));
    }

    /**
     * Set text for action with approving (confirmation) operation. Default value 'OK'.
     *
     * @param text This text will be shown in button.
     * @return builder
     */
    public StudioDialogManager$ConfirmDialogBuilder setCustomOkButtonText(@NotNull String text) {
        this.okLabel = text;
        return this;
    }

    /**
     * Set text for action with cancel operation. Default value 'Cancel'.
     *
     * @param text This text will be shown in button.
     * @return builder
     */
    public StudioDialogManager$ConfirmDialogBuilder setCustomCancelButtonText(@NotNull String text) {
        this.cancelLabel = text;
        return this;
    }

    @Override
    protected ConfirmDialog constructDialog() {
        // flagText and flagSaver are passed on unchanged. ConfirmDialog shows the checkbox only
        // when both are non-null.
        return new ConfirmDialog(project, title, text, okLabel, cancelLabel, flagText, flagSaver);
    }
}
