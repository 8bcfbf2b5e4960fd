package com.telsaria.studio.intellij.ui.dialog;

import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder is the concrete subclass type, so setters declared here return it and chain with
 * subclass setters. The unchecked casts in getThis and build hold only if each subclass names
 * itself as Builder and constructDialog returns a Dialog.
 */
@SuppressWarnings("unchecked")
public abstract class StudioDialogManager$StudioDialogBuilder<Dialog extends CubaDialogWrapper, Builder extends StudioDialogManager$StudioDialogBuilder<Dialog, Builder>> {

    protected Project project;
    protected String title;
    protected String text;
    protected boolean copyableText;

    @Nullable
    protected String flagText;
    @Nullable
    protected Runnable flagSaver;

    protected int width;
    protected int height;

    @Contract(pure = true)
    StudioDialogManager$StudioDialogBuilder(Project project) {
        this.project = project;
        this.title = "";
        this.text = "";
        this.copyableText = false;
        this.flagText = null;
        this.flagSaver = null;
        // -1 means the dialog keeps its computed size. build() applies only values of 0 or more,
        // so 0 is treated as an explicit size.
        this.width = -1;
        this.height = -1;
    }

    /**
     * @param text non HTML text
     * @see StudioDialogManager$StudioDialogBuilder#setTextAsHtml(String)
     */
    public Builder setText(@NotNull String text) {
        return setText(text, false);
    }

    /**
     * @param text           non HTML text
     * @param copyableText   enable text copying if true
     * @see StudioDialogManager$StudioDialogBuilder#setTextAsHtml(String)
     */
    public Builder setText(@NotNull String text, boolean copyableText) {
        this.text = text;
        this.copyableText = copyableText;
        return getThis();
    }

    /**
     * @param html text in HTML format.
     * @see StudioDialogManager$StudioDialogBuilder#setText(String)
     */
    public Builder setTextAsHtml(@NotNull String html) {
        return setTextAsHtml(html, false);
    }

    /**
     * @param html           text in HTML format.
     * @param copyableText   enable text copying if true
     * @see StudioDialogManager$StudioDialogBuilder#setText(String)
     */
    public Builder setTextAsHtml(@NotNull String html, boolean copyableText) {
        // The conversion happens first, and the result is stored through setText, so copyableText
        // is handled the same way for both forms.
        return setText(StudioUtils.convertToHtmlText(html), copyableText);
    }

    /**
     * Use this method for create flag for notShowInFuture feature.
     * This feature can help you save (or not) some configuration parameters.
     *
     * @param flagText This text will be shown in checkbox
     * @param saver    This runnable will be run when checkbox is selected
     * @return builder
     */
    public Builder addFlag(@NotNull String flagText, @NotNull Runnable saver) {
        this.flagText = flagText;
        this.flagSaver = saver;
        return getThis();
    }

    /**
     * Set width for dialog size.
     * If value small than zero size will be automatically
     * @param width Width in pixel
     * @return builder
     */
    public Builder setWidth(int width) {
        this.width = width;
        return getThis();
    }

    /**
     * Set height for dialog size.
     * If value small than zero size will be automatically
     * @param height Height in pixel
     * @return builder
     */
    public Builder setHeight(int height) {
        this.height = height;
        return getThis();
    }

    /**
     * The steps run in order: the subclass hook, then validation, then construction. The size is
     * applied after construction because it acts on the dialog window itself.
     */
    public final Dialog build() {
        preBuildOperations();
        validate();
        CubaDialogWrapper dialog = constructDialog();
        if (width >= 0) {
            dialog.setWidth(width);
        }
        if (height >= 0) {
            dialog.setHeight(height);
        }
        return (Dialog) dialog;
    }

    protected void preBuildOperations() {
    }

    protected void validate() {
        // XOR is true when exactly one of caption and saver is set. Setting both or neither is
        // valid. A mismatch is only logged and never stops the build.
        if (flagText == null ^ flagSaver == null) {
            CubaNotificationsManager.showLogOnlyNotification("Dialog " + title + " has illegal notShowInFutureFlag state");
        }
    }

    protected abstract Dialog constructDialog();

    private Builder getThis() {
        return (Builder) this;
    }
}
