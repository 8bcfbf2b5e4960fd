/*
 * A text field with a browse button that holds one fully qualified class name and edits its
 * package and class parts separately. The split and join of those parts go through NamingUtil, so
 * each part is worked out again from the current text on every call and no separate state is kept.
 * The browse button opens a package chooser and writes the chosen package back through
 * setPackageName, which keeps the class part already typed.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClassWithPackageBrowser extends ComponentWithBrowseButton<JTextField> implements TextAccessor {
    /**
     * Used for the project-wide package chooser when no module is set.
     */
    @NotNull
    private Project project;
    /**
     * When set, the package chooser is limited to this module; it can be changed after
     * construction through setModule.
     */
    @Nullable
    private Module module;
    private String packageDialogTitle;

    public ClassWithPackageBrowser(@NotNull Project project,
                                   @Nullable Module module,
                                   String packageDialogTitle){
        // The child is always a plain JTextField, and all text access goes to it.
        super(new JTextField(), null);

        this.packageDialogTitle = packageDialogTitle;
        this.module = module;
        this.project = project;
        // Binds the browse button to the package chooser; no other action is registered here.
        addActionListener(this::browsePackage);
    }

    public String getClassName(){
        return NamingUtil.getShortClassName(getText());
    }

    public void setClassName(String className){
        // Skips the rewrite when the class part already matches, so the field text and its
        // document listeners are left alone.
        if(!StringUtils.equals(className,getClassName())) {
            // Keeps the current package part and swaps in only the new class name.
            setText(NamingUtil.concatPackageWithClass(getPackageName(), className));
        }
    }

    public String getPackageName(){
        return NamingUtil.getPackageName(getText());
    }

    public void setPackageName(String packageName){
        if(!StringUtils.equals(packageName,getPackageName())){
            // Keeps the current class part and swaps in only the new package.
            setText(NamingUtil.concatPackageWithClass(packageName, getClassName()));
        }
    }

    @Override
    public String getText() {
        return getChildComponent().getText();
    }

    @Override
    public void setText(String text){
        getChildComponent().setText(text);
    }

    @Nullable
    public Module getModule() {
        return module;
    }

    public void setModule(@Nullable Module module) {
        this.module = module;
    }

    /**
     * The fully qualified name is the raw field text, so this is the same as getText.
     */
    public String getClassFqn(){
        return getText();
    }
    public void setClassFqn(String classFqn){
        setText(classFqn);
    }

    /**
     * Listeners go on the inner field's document, so they see every text change, including those
     * made by setClassName and setPackageName.
     */
    public void addDocumentListener(DocumentListener listener){
        getChildComponent().getDocument().addDocumentListener(listener);
    }

    public void removeDocumentListener(DocumentListener listener){
        getChildComponent().getDocument().removeDocumentListener(listener);
    }

    public void selectClassName(){
        // With no class part there is nothing to select.
        if(getClassName()==null){
            return;
        }
        int classNameLength = getClassName().length();
        int textLength = getText().length();
        // Selects the last classNameLength characters; for a text of 9 characters whose class part
        // is 3 long, the range is 6 to 9.
        getChildComponent().select(textLength-classNameLength, textLength);
    }

    private void browsePackage(ActionEvent event){
        final PackageChooserDialog dialog;
        if (module != null) {
            dialog = new PackageChooserDialog(packageDialogTitle, module);
        } else {
            dialog = new PackageChooserDialog(packageDialogTitle, project);
        }
        // Preselects the package currently in the field so the dialog opens on it.
        dialog.selectPackage(getPackageName());
        // On cancel, or when no package is selected, the field text stays as it was.
        if (dialog.showAndGet()) {
            final PsiPackage psiPackage = dialog.getSelectedPackage();
            if (psiPackage != null) {
                final String name = psiPackage.getQualifiedName();
                setPackageName(name);
            }
        }
    }
}
