/*
 * A text field with a browse button that holds a fully qualified class name, letting callers read
 * or replace the package part and the simple name separately; NamingUtil does the splitting and
 * joining. The browse button opens a package chooser, scoped to the module when one is given and
 * otherwise to the whole project, and on confirmation replaces only the package part of the text.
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


  public ClassWithPackageBrowser(String packageDialogTitle, @NotNull Project project, @Nullable Module module) {
    super(new JTextField(), null);
    this.packageDialogTitle = packageDialogTitle;
    this.module = module;
    this.project = project;

    addActionListener(this::browsePackage);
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

  public String getClassName() {
    return NamingUtil.getShortClassName(getText());
  }

  public void setClassName(String className) {
    // Skips rewriting when the name is unchanged, so document listeners see no remove/insert
    // events for a no-op update.
    if (!StringUtils.equals(className, getClassName())) {
      setText(NamingUtil.concatPackageWithClass(getPackageName(), className));
    }
  }

  public String getPackageName() {
    return NamingUtil.getPackageName(getText());
  }

  public void setPackageName(String packageName) {
    // Same guard as setClassName: an equal package leaves the text and its listeners untouched.
    if (!StringUtils.equals(packageName, getPackageName())) {
      setText(NamingUtil.concatPackageWithClass(packageName, getClassName()));
    }
  }

  public void addDocumentListener(DocumentListener documentListener) {
    getChildComponent().getDocument().addDocumentListener(documentListener);
  }

  public void removeDocumentListener(DocumentListener documentListener) {
    getChildComponent().getDocument().removeDocumentListener(documentListener);
  }

  public void selectClassName() {
    // Nothing to select when no short name can be derived from the text.
    if (getClassName() == null) {
      return;
    }

    int classNameLength = getClassName().length();
    int textLength = getText().length();

    // Selects the trailing short name, e.g. "com.acme.Foo" (length 12) with "Foo" (length 3)
    // selects offsets 9 to 12.
    getChildComponent().select(textLength - classNameLength, textLength);
  }

  private void browsePackage(ActionEvent e) {
    PackageChooserDialog chooser = (module != null)
        ? new PackageChooserDialog(packageDialogTitle, module)
        : new PackageChooserDialog(packageDialogTitle, project);
    chooser.selectPackage(getPackageName());
    // showAndGet returns true only when the dialog is confirmed; cancelling leaves the text as it
    // was.
    if (chooser.showAndGet()) {
      PsiPackage aPackage = chooser.getSelectedPackage();
      if (aPackage != null) {
        setPackageName(aPackage.getQualifiedName());
      }
    }
  }
}
