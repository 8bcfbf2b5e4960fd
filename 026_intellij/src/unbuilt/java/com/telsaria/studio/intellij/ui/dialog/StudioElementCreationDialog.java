/*
 * Base for project dialogs that create an element in a given directory and return a typed result.
 * A caller opens it with showAndGetResult. Pressing OK runs doOKAction, which asks the subclass to
 * build the result through createResult and stores it in the shared result field before closing.
 * Subclasses supply the focused component, the result and a name-availability check, which
 * generateName and validateElementUniqueness both use. Each validation helper returns null when
 * the input passes, or a ValidationInfo bound to the given component.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.intellij.generator.backend.ClassNameValidationService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;

import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StudioElementCreationDialog<Result> extends CubaDialogWrapper {
    protected PsiDirectory directory;
    /**
     * Set only by doOKAction, so it stays null if the dialog is cancelled.
     */
    protected Result result;

    protected StudioElementCreationDialog(@Nullable Project project, PsiDirectory directory) {
        super(project);
        this.directory = directory;
    }

    protected StudioElementCreationDialog(@NotNull Project project, @NotNull PsiDirectory directory, @NotNull @Nls String title) {
        this(project, directory);
        setTitle(title);
    }

    @Override
    @Nullable
    public abstract JComponent getPreferredFocusedComponent();

    @Nullable
    public Result showAndGetResult() {
        // showAndGet is true only when the dialog closed with the OK exit code, so a cancelled
        // dialog yields null instead of a result.
        return showAndGet() ? this.result : null;
    }

    @Override
    protected void doOKAction() {
        // With the OK action disabled, nothing is built and the dialog stays open.
        if (getOKAction().isEnabled()) {
            this.result = createResult();
            // Exit code 0 is the OK code, which makes showAndGet return true.
            close(0);
        }
    }

    @Nullable
    protected abstract Result createResult();

    @Nullable
    protected <T> T getSelectedInComboBox(@NotNull JComboBox<T> comboBox) {
        return (T) comboBox.getSelectedItem();
    }

    @NotNull
    protected <T> T getSelectedInComboBoxNN(@NotNull JComboBox<T> comboBox) {
        T value = getSelectedInComboBox(comboBox);
        // Throws NullPointerException when nothing is selected, instead of returning null.
        return (T) Objects.requireNonNull(value);
    }

    @NotNull
    protected String generateName(@Nullable String scope, @NotNull String presetElementName) {
        int index;
        // Example: with "Foo" and "Foo_1" taken but "Foo_2" free, the preset fails, index 1 fails,
        // index 2 passes and "Foo_2" is returned.
        if (nameIsAvailable(scope, presetElementName)) {
            return presetElementName;
        }
        // Try "_1", "_2", ... until a free name is found
        int nextIndex = 1;
        do {
            index = nextIndex;
            nextIndex++;
        } while (!nameIsAvailable(scope, presetElementName + "_" + index));
        return presetElementName + "_" + index;
    }

    protected abstract boolean nameIsAvailable(@Nullable String packageName, @NotNull String elementName);

    @Nullable
    public ValidationInfo validateCubaClassName(@NotNull String fqn, @Nullable JComponent component) {
        return ClassNameValidationService.Companion.getInstance(this.project).validateCubaFqn(fqn, component);
    }

    @Nullable
    protected ValidationInfo validatePackage(@NotNull String pack, @Nullable JComponent component) {
        // The blank check runs first, so empty input gets its own message rather than the
        // invalid-pattern one.
        if (StringUtil.isEmptyOrSpaces(pack)) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.package.empty", new Object[0]), component);
        }
        if (!StudioRegex.PACKAGE_PATTERN.matcher(pack).matches()) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.package.invalid", new Object[0]), component);
        }
        return null;
    }

    @Nullable
    protected ValidationInfo validateName(@NotNull String name, @Nullable JComponent component) {
        if (StringUtils.isBlank(name)) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.emptyBeanName", new Object[0]), component);
        }
        return null;
    }

    @Nullable
    public ValidationInfo validateElementUniqueness(@NotNull String packageName, @NotNull String elementName, @NotNull String errorMessage, @Nullable JComponent component) {
        // The caller's message is used as given, with no resource bundle lookup here.
        if (nameIsAvailable(packageName, elementName)) {
            return null;
        }
        return new ValidationInfo(errorMessage, component);
    }
}
