/*
 * A text field with a browse button for picking a directory inside a fixed root. The text holds
 * the chosen path relative to that root, and empty text stands for the root itself. The button
 * opens a chooser limited to folders under the root. getDirectory turns the text back into a
 * PsiDirectory, creating any missing folders.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;

import java.awt.event.ActionEvent;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class DirectoryWithBrowseField extends TextFieldWithBrowseButton {
    private final VirtualFile rootDirectory;
    private final Project project;

    public DirectoryWithBrowseField(Project project, VirtualFile rootDirectory) {
        this.project = project;
        this.rootDirectory = rootDirectory;
        this.addActionListener(this::showChooser);
    }

    private void showChooser(ActionEvent actionEvent) {
        // Only the folder flag is set, so just directories can be picked; withRoots keeps the
        // chooser inside rootDirectory.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(false, true,
                false, false, false, false);
        descriptor = descriptor.withRoots(rootDirectory);
        descriptor.setTreeRootVisible(true);

        VirtualFile initDirectory;
        String textFieldValue = getText();
        if (StringUtils.isNotEmpty(textFieldValue)) {
            // Null when the typed path does not exist under the root.
            initDirectory = rootDirectory.findFileByRelativePath(textFieldValue);
        } else {
            initDirectory = rootDirectory;
        }

        VirtualFile choose = FileChooser.chooseFile(descriptor, project, initDirectory);
        if (choose == null) {
            return;
        }

        // Null when the choice is not under the root and empty when it is the root itself; both
        // cases clear the text.
        String relativePath = VfsUtilCore.getRelativePath(choose, rootDirectory, '/');


        if (StringUtils.isEmpty(relativePath)) { //choose file in root
            this.setText(null);
        } else {
            VirtualFile fileByRelativePath = rootDirectory.findFileByRelativePath(relativePath);
            if (fileByRelativePath != null) {
                this.setText(relativePath);
            } else {
                this.setText((null));
            }
        }
    }

    public PsiDirectory getDirectory() throws IOException {
        // Runs as a write command because creating missing folders changes the virtual file
        // system; text such as customer/list creates both levels under the root.
        VirtualFile virtualFile = WriteCommandAction.writeCommandAction(project).withName("Creating directory for front component")
                .compute(() -> VfsUtil.createDirectoryIfMissing(rootDirectory, this.getText()));
        return PsiManager.getInstance(project).findDirectory(virtualFile);
    }

}
