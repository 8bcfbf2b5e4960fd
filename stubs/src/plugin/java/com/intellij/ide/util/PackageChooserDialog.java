// Stand-in for IntelliJ's com.intellij.ide.util.PackageChooserDialog (not in kotlin-compiler): a dialog
// in which the user names a package (a text field, preset by selectPackage); the selected package is
// the project's package of that name (JavaPsiFacade), null when there is none.
package com.intellij.ide.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiPackage;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PackageChooserDialog extends DialogWrapper {
    private final Project project;
    private final JTextField packageField = new JTextField(40);

    public PackageChooserDialog(String title, @NotNull Project project) {
        super(project);
        this.project = project;
        setTitle(title);
        init();
    }

    public PackageChooserDialog(String title, @NotNull Module module) {
        this(title, module.getModuleScope().getProject());
    }

    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel("Package:"), BorderLayout.WEST);
        panel.add(packageField, BorderLayout.CENTER);
        return panel;
    }

    public void selectPackage(@Nullable String qualifiedName) {
        packageField.setText(qualifiedName == null ? "" : qualifiedName);
    }

    @Nullable
    public PsiPackage getSelectedPackage() {
        String name = packageField.getText().trim();
        return JavaPsiFacade.getInstance(project).findPackage(name);
    }
}
