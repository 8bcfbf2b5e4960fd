/*
 * Builds IDE dialogs through fluent builders: a yes/no confirm dialog with its own OK and cancel
 * labels, and a dialog with one button per exit code. Both builders extend a generic base that
 * holds the title, the text and whether it can be copied, an optional flag label with its saver,
 * and an optional size. The base build() calls preBuildOperations, then validate, then
 * constructDialog, then applies any size. Validation problems only post a log-only notification
 * and never stop the build. The multiple-actions builder appends its cancel entry during
 * preBuildOperations, so cancel is always the last button.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nls.Capitalization;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StudioDialogManager {

    public static ConfirmDialogBuilder buildConfirmDialog(@Nullable Project project) {
        return new ConfirmDialogBuilder(project);
    }

    public static MultipleActionsDialogBuilder buildMultipleActionsDialog(@Nullable Project project) {
        return new MultipleActionsDialogBuilder(project);
    }

    /**
     * A yes/no dialog with the given text and the standard title and buttons.
     */
    public static ConfirmDialog createConfirmDialog(@Nullable Project project, @NotNull String text) {
        return buildConfirmDialog(project).setText(text).build();
    }

    public static ConfirmDialog createConfirmDialog(@Nullable Project project, @NotNull String title, @NotNull String text,
                                                    @NotNull String okText, @NotNull String cancelText) {
        return buildConfirmDialog(project)
                .setCustomTitle(title)
                .setText(text)
                .setCustomOkButtonText(okText)
                .setCustomCancelButtonText(cancelText)
                .build();
    }

    /**
     * A dialog with one button per action; an action with the cancel exit code becomes the
     * builder's cancel button, which it otherwise adds with the standard text.
     */
    public static MultipleActionsDialog createMultipleActionsDialog(@Nullable Project project, @NotNull String title,
                                                                    @NotNull String text, ActionInfo... actions) {
        // If several actions carry the cancel exit code, each one overwrites the cancel label, so
        // the last one wins. For example, with Save, Discard and then an action named Stop that
        // has the cancel code, the list becomes Save, Discard, and Stop is appended last by
        // build().
        MultipleActionsDialogBuilder builder = buildMultipleActionsDialog(project).setTitle(title).setText(text);
        for (ActionInfo action : actions) {
            if (action.getExitCode() == DialogWrapper.CANCEL_EXIT_CODE) {
                builder.setCustomCancelButtonText(action.getName());
            } else {
                builder.addAction(action.getName(), action.getExitCode());
            }
        }
        return builder.build();
    }

    public static class ConfirmDialogBuilder extends StudioDialogBuilder<ConfirmDialog, ConfirmDialogBuilder> {

        private String okLabel;
        private String cancelLabel;

        ConfirmDialogBuilder(@Nullable Project project) {
            super(project);
            // Defaults come from the resource bundles, and each setCustom… call replaces one of
            // them.
            title = AppResourceBundle.message("ConfirmDialog.title");
            okLabel = CommonBundle.getOkButtonText();
            cancelLabel = CommonBundle.getCancelButtonText();
        }

        public ConfirmDialogBuilder setCustomTitle(@NotNull @Nls(capitalization = Capitalization.Title) String title) {
            this.title = title;
            return this;
        }

        /**
         * Stores the title after it passes through StudioUtils.convertToHtmlText.
         */
        public ConfirmDialogBuilder setCustomTitleAsHtml(@NotNull String title) {
            return setCustomTitle(StudioUtils.convertToHtmlText(title));
        }

        public ConfirmDialogBuilder setCustomOkButtonText(@NotNull String okLabel) {
            this.okLabel = okLabel;
            return this;
        }

        public ConfirmDialogBuilder setCustomCancelButtonText(@NotNull String cancelLabel) {
            this.cancelLabel = cancelLabel;
            return this;
        }

        @Override
        protected ConfirmDialog constructDialog() {
            return new ConfirmDialog(project, title, text, copyableText,
                    okLabel, cancelLabel, flagText, flagSaver);
        }
    }

    public static class MultipleActionsDialogBuilder extends StudioDialogBuilder
            <MultipleActionsDialog, MultipleActionsDialogBuilder> {

        /**
         * Created once, when the class is initialised, and the same instance is appended by every
         * builder that has no custom cancel text.
         */
        private static final ActionInfo DEFAULT_ACTION_INFO =
                new ActionInfo(CommonBundle.getCancelButtonText(), DialogWrapper.CANCEL_EXIT_CODE);

        /**
         * Keeps buttons in the order addAction was called, and the cancel entry is added only at
         * build time.
         */
        private List<ActionInfo> actionInfo;
        @Nullable
        private String customCancelButtonText = null;

        public MultipleActionsDialogBuilder(@Nullable Project project) {
            super(project);
            actionInfo = new ArrayList<>(4);
        }

        public MultipleActionsDialogBuilder setTitle(@NotNull @Nls(capitalization = Capitalization.Title) String title) {
            this.title = title;
            return this;
        }

        public MultipleActionsDialogBuilder setTitleAsHtml(@NotNull String title) {
            return setTitle(StudioUtils.convertToHtmlText(title));
        }

        public MultipleActionsDialogBuilder addAction(@NotNull String text, int exitCode) {
            actionInfo.add(new ActionInfo(text, exitCode));
            return this;
        }

        public MultipleActionsDialogBuilder setCustomCancelButtonText(@NotNull String customCancelButtonText) {
            this.customCancelButtonText = customCancelButtonText;
            return this;
        }

        @Override
        protected void preBuildOperations() {
            // Runs inside build() before validate(), so the duplicate check sees the cancel entry
            // too. Each build() call on the same builder appends another cancel entry to this
            // list.
            actionInfo.add(customCancelButtonText == null
                    ? DEFAULT_ACTION_INFO
                    : new ActionInfo(customCancelButtonText, DialogWrapper.CANCEL_EXIT_CODE));
        }

        @Override
        protected void validate() {
            super.validate();

            // Only logs. The dialog is still built with the conflicting buttons.
            if (checkDuplicatedExitCodes()) {
                CubaNotificationsManager.showLogOnlyNotification("Dialog " + title
                        + " has duplicated exit codes");
            }
        }

        @Override
        protected MultipleActionsDialog constructDialog() {
            return new MultipleActionsDialog(project, title, text,
                    copyableText, flagText, flagSaver, actionInfo);
        }

        /**
         * Compares every pair once. It reports a conflict only when two entries share an exit code
         * but have different names, ignoring case. ("Yes", 0) with ("No", 0) returns true, while
         * ("Save", 0) with ("save", 0) returns false. An empty or one-entry list skips the loops
         * and returns false.
         */
        private boolean checkDuplicatedExitCodes() {
            for (int i = 0; i < actionInfo.size() - 1; i++) {
                for (int j = i + 1; j < actionInfo.size(); j++) {
                    ActionInfo one = actionInfo.get(i);
                    ActionInfo two = actionInfo.get(j);
                    if (!StringUtil.equals(StringUtil.toLowerCase(one.getName()), StringUtil.toLowerCase(two.getName()))
                            && one.getExitCode() == two.getExitCode()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * The Builder self-type lets the shared setters return the concrete subclass, so the chain can
     * continue with subclass-only methods such as setCustomOkButtonText.
     */
    public static abstract class StudioDialogBuilder<Dialog extends CubaDialogWrapper, Builder extends StudioDialogBuilder<Dialog, Builder>> {

        protected Project project;
        protected String title;
        protected String text;
        protected boolean copyableText;
        @Nullable
        protected String flagText;
        @Nullable
        protected Runnable flagSaver;
        /**
         * -1 means "not set"; build() applies a size only when it is zero or more, so 0 is
         * applied.
         */
        protected int width;
        protected int height;

        @Contract(pure = true)
        StudioDialogBuilder(@Nullable Project project) {
            this.project = project;

            this.title = "";
            this.text = "";
            this.copyableText = true;
            this.flagText = null;
            this.flagSaver = null;
            this.width = -1;
            this.height = -1;
        }

        public Builder setText(@NotNull String text) {
            // Text is copyable by default.
            return setText(text, true);
        }

        public Builder setText(@NotNull String text, boolean copyableText) {
            this.text = text;
            this.copyableText = copyableText;
            return getThis();
        }

        public Builder setTextAsHtml(@NotNull String text) {
            return setTextAsHtml(text, true);
        }

        public Builder setTextAsHtml(@NotNull String text, boolean copyableText) {
            return setText(StudioUtils.convertToHtmlText(text), copyableText);
        }

        /**
         * Sets the label and its saver together, which keeps the both-or-neither rule that
         * validate() checks.
         */
        public Builder addFlag(@NotNull String flagText, @NotNull Runnable flagSaver) {
            this.flagText = flagText;
            this.flagSaver = flagSaver;
            return getThis();
        }

        public Builder setWidth(int width) {
            this.width = width;
            return getThis();
        }

        public Builder setHeight(int height) {
            this.height = height;
            return getThis();
        }

        @SuppressWarnings("unchecked")
        private Builder getThis() {
            return ((Builder) this);
        }

        /**
         * Final, so subclasses change the build only through the three hooks, and the size is
         * always applied after construction.
         */
        public final Dialog build() {
            preBuildOperations();
            validate();
            Dialog dialog = constructDialog();
            if (width >= 0) {
                dialog.setWidth(width);
            }
            if (height >= 0) {
                dialog.setHeight(height);
            }
            return dialog;
        }

        protected void preBuildOperations() {
        }

        protected abstract Dialog constructDialog();

        protected void validate() {
            // XOR is true when exactly one of the two is null. A label with no saver, or a saver
            // with no label, is logged, but the build continues.
            if (flagText == null ^ flagSaver == null) {
                CubaNotificationsManager.showLogOnlyNotification(
                        "Dialog " + title + " has illegal notShowInFutureFlag state");
            }
        }
    }
}
