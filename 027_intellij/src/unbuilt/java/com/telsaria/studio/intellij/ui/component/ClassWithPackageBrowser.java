/*
 * Text field with a browse button that edits one fully qualified class name as two parts, a
 * package and a short class name. Both parts are derived from the field text each time through
 * NamingUtil, and each setter rebuilds the text from the new part plus the current other part. The
 * browse button opens a package chooser and replaces only the package.
 */
package com.telsaria.studio.intellij.ui.component;

import com.telsaria.studio.backend.util.NamingUtil;
import com.intellij.ide.util.PackageChooserDialog;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.psi.PsiPackage;
import com.intellij.ui.TextAccessor;

import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassWithPackageBrowser extends ComponentWithBrowseButton<JTextField> implements TextAccessor {

    private String packageDialogTitle;

    @Nullable
    private Module module;

    @NotNull
    private Project project;

    public ClassWithPackageBrowser(@NotNull Project project, @Nullable Module module, String packageDialogTitle) {
        super(new JTextField(), null);
        this.packageDialogTitle = packageDialogTitle;
        this.module = module;
        this.project = project;
        addActionListener(this::browsePackage);
    }

    public String getClassName() {
        return NamingUtil.getShortClassName(getText());
    }

    public void setClassName(String className) {
        // The text is only rewritten when the value differs, so listeners added through
        // addDocumentListener see no edit events for a no-op call.
        if (!StringUtils.equals(className, getClassName())) {
            setText(NamingUtil.concatPackageWithClass(getPackageName(), className));
        }
    }

    public String getPackageName() {
        return NamingUtil.getPackageName(getText());
    }

    public void setPackageName(String packageName) {
        if (!StringUtils.equals(packageName, getPackageName())) {
            setText(NamingUtil.concatPackageWithClass(packageName, getClassName()));
        }
    }

    @Override
    public String getText() {
        return getChildComponent().getText();
    }

    @Override
    public void setText(String text) {
        getChildComponent().setText(text);
    }

    public String getClassFqn() {
        return getText();
    }

    public void setClassFqn(String classFqn) {
        setText(classFqn);
    }

    public void addDocumentListener(DocumentListener listener) {
        getChildComponent().getDocument().addDocumentListener(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        getChildComponent().getDocument().removeDocumentListener(listener);
    }

    /**
     * Selects the trailing characters of the text, as many as the class name has. For example,
     * text of length 9 with a class name of length 3 selects from 6 to 9.
     */
    public void selectClassName() {
        if (getClassName() == null)
            return;

        int lengthClassName = getClassName().length();
        int lengthAll = getText().length();

        getChildComponent().select(lengthAll - lengthClassName, lengthAll);
    }

    private void browsePackage(ActionEvent e) {
        PackageChooserDialog packageDialog;

        // The chooser is scoped to the module when one was given, otherwise to the whole project.
        if (module != null) {
            packageDialog = new PackageChooserDialog(packageDialogTitle, module);
        } else {
            packageDialog = new PackageChooserDialog(packageDialogTitle, project);
        }

        // The package currently in the text is preselected.
        packageDialog.selectPackage(getPackageName());

        // A cancelled dialog, or one closed with no package chosen, leaves the text unchanged.
        if (packageDialog.showAndGet()) {
            PsiPackage selectedPackage = packageDialog.getSelectedPackage();
            if (selectedPackage != null) {
                setPackageName(selectedPackage.getQualifiedName());
            }
        }
    }
}
