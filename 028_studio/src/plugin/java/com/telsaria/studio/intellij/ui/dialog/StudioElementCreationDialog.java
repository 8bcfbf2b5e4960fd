/*
 * Serves as a base for modal dialogs that create something in a PsiDirectory and return a typed
 * result. When OK is accepted, the subclass's createResult() fills result, and showAndGetResult()
 * returns it, or null if the dialog was cancelled. Subclasses also supply nameIsAvailable, which
 * both generateName and validateElementUniqueness depend on. The validators return a
 * ValidationInfo tied to a component, or null when the input passes.
 */
package com.telsaria.studio.intellij.ui.dialog;

import com.google.common.collect.ImmutableSet;
import com.telsaria.studio.backend.StudioRegex;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiNameHelper;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nls.Capitalization;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class StudioElementCreationDialog<Result> extends CubaDialogWrapper {

    /**
     * Used with matches(), so the whole simple name must fit. It must start with an ASCII capital,
     * followed by word characters or '$'. "Order" passes, while "order" and "_Order" fail.
     */
    private static final Pattern CLASS_NAME_PATTERN = Pattern.compile("\\b[A-Z]+[\\w$]*");
    /**
     * Matching is exact and case-sensitive, so "Entity" is rejected but "ENTITY" is not.
     */
    private static final Set<String> RESERVED_NAMES = ImmutableSet.of(
            "Composition", "MetaClass", "MetaProperty", "NamePattern",
            "AssociationOverride", "AssociationOverrides", "AttributeOverride", "AttributeOverrides",
            "Basic", "CollectionTable", "Column", "ColumnResult", "DiscriminatorColumn", "DiscriminatorValue",
            "ElementCollection", "Embeddable", "Embedded", "EmbeddedId", "Entity", "EntityListeners", "EntityResult",
            "Enumerated", "ExcludeDefaultListeners", "ExcludeSuperclassListeners", "FieldResult", "GeneratedValue", "Id",
            "IdClass", "Inheritance", "JoinColumn", "JoinColumns", "JoinTable", "Lob", "ManyToMany", "ManyToOne",
            "MappedSuperclass", "OneToMany", "OneToOne", "OrderBy", "OrderColumn", "Table", "Temporal", "Transient",
            "UniqueConstraint", "Version",
            "Index"
    );

    protected PsiDirectory directory;
    /**
     * Set only in doOKAction, and stays null until OK is accepted.
     */
    protected Result result;

    protected StudioElementCreationDialog(@Nullable Project project, PsiDirectory directory) {
        super(project);
        this.directory = directory;
    }

    protected StudioElementCreationDialog(@NotNull Project project,
                                          @NotNull PsiDirectory directory,
                                          @NotNull @Nls(capitalization = Capitalization.Title) String title) {
        this(project, directory);
        setTitle(title);
    }

    @Override
    @Nullable
    public abstract JComponent getPreferredFocusedComponent();

    @Nullable
    public Result showAndGetResult() {
        // Returns null on cancel, and also when createResult() itself returned null.
        return showAndGet() ? result : null;
    }

    @Override
    protected void doOKAction() {
        // Nothing happens while the OK action is disabled. close(0) uses the OK exit code, which
        // makes showAndGet() return true.
        if (getOKAction().isEnabled()) {
            result = createResult();
            close(0);
        }
    }

    @Nullable
    protected abstract Result createResult();

    @Nullable
    protected <T> T getSelectedInComboBox(@NotNull JComboBox<T> comboBox) {
        // getSelectedItem() returns Object, so this cast is unchecked. It returns null when
        // nothing is selected.
        return (T) comboBox.getSelectedItem();
    }

    @NotNull
    protected <T> T getSelectedInComboBoxNN(@NotNull JComboBox<T> comboBox) {
        // Throws NullPointerException when the combo box has no selection.
        return Objects.requireNonNull(getSelectedInComboBox(comboBox));
    }

    @NotNull
    protected String generateName(@Nullable String scope,
                                  @NotNull String presetElementName) {
        // Tries numeric suffixes starting at 1 until one is free. If "Customer" and "Customer_1"
        // are taken, it returns "Customer_2". The loop ends only when nameIsAvailable eventually
        // returns true.
        if (nameIsAvailable(scope, presetElementName)) {
            return presetElementName;
        } else {
            int i = 1;
            String uniqueName = presetElementName + "_" + i++;
            while (!nameIsAvailable(scope, uniqueName)) {
                uniqueName = presetElementName + "_" + i++;
            }
            return uniqueName;
        }
    }

    protected abstract boolean nameIsAvailable(@Nullable String scope, @NotNull String name);

    @Nullable
    protected ValidationInfo validateCubaClassName(@NotNull String fqn, @Nullable JComponent component) {
        // With no dot in fqn the whole fqn is the simple name.
        String simpleName = StringUtil.getShortName(fqn);
        if (simpleName == null) {
            simpleName = fqn;
        }

        // The checks run in order and the first failure is returned. "com.acme.Entity" passes the
        // qualified-name check and the pattern, but is then rejected as reserved.
        if (!PsiNameHelper.getInstance(project).isQualifiedName(fqn)) {
            return new ValidationInfo(MainResourceBundle.message("Validation.notQualifiedName"), component);
        }

        if (!CLASS_NAME_PATTERN.matcher(simpleName).matches()) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.notValidClassName"), component);
        }
        if (RESERVED_NAMES.contains(simpleName)) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.reservedName"), component);
        }

        return null;
    }

    @Nullable
    protected ValidationInfo validatePackage(@NotNull String pack, @Nullable JComponent component) {
        // The blank check comes first, so empty or whitespace input gets its own message instead
        // of the generic invalid-package one.
        if (StringUtil.isEmptyOrSpaces(pack)) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.package.empty"), component);
        }
        if (!StudioRegex.PACKAGE_PATTERN.matcher(pack).matches()) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.package.invalid"), component);
        }
        return null;
    }

    @Nullable
    protected ValidationInfo validateName(@NotNull String name, @Nullable JComponent component) {
        if (StringUtils.isBlank(name)) {
            return new ValidationInfo(MainResourceBundle.message("Validation.cuba.emptyBeanName"), component);
        }
        return null;
    }

    @Nullable
    protected ValidationInfo validateElementUniqueness(@NotNull String packageName,
                                                       @NotNull String elementName,
                                                       @NotNull String errorMessage,
                                                       @Nullable JComponent component) {
        // The package name is passed as the scope for nameIsAvailable, and the caller chooses the
        // error message.
        return nameIsAvailable(packageName, elementName) ? null : new ValidationInfo(errorMessage, component);
    }
}
