// Stand-in for IntelliJ's com.intellij.openapi.fileChooser.FileChooser (not in kotlin-compiler): a Swing
// JFileChooser set up from the descriptor; the chosen file comes back through the local file system
// (headless: nothing is chosen).
package com.intellij.openapi.fileChooser;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.Nullable;

/**
 * Only the Swing JFileChooser is shown here, with the descriptor setting just its mode, title,
 * tooltip and start; IntelliJ's FileChooser shows its own chooser dialog, which also applies the
 * descriptor's file filter.
 */
public class FileChooser {
    @Nullable
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, @Nullable Project project,
                                         @Nullable VirtualFile toSelect) {
        return chooseFile(descriptor, null, project, toSelect);
    }

    @Nullable
    public static VirtualFile chooseFile(FileChooserDescriptor descriptor, @Nullable Component parent,
                                         @Nullable Project project, @Nullable VirtualFile toSelect) {
        // The project argument is ignored here, whereas IntelliJ's chooser uses it for the dialog.
        File file = chooseIoFile(descriptor, parent, toSelect != null ? toSelect.getPath() : null);
        return file != null ? LocalFileSystem.getInstance().findFileByIoFile(file) : null;
    }

    /** Shows the Swing chooser; null when it was cancelled or there is no display. */
    @Nullable
    static File chooseIoFile(FileChooserDescriptor descriptor, @Nullable Component parent, @Nullable String toSelect) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        JFileChooser chooser = new JFileChooser();
        if (descriptor.getTitle() != null) {
            chooser.setDialogTitle(descriptor.getTitle());
        }
        if (descriptor.getDescription() != null) {
            chooser.setApproveButtonToolTipText(descriptor.getDescription());
        }
        if (descriptor.isChooseFiles() && descriptor.isChooseFolders()) {
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        } else if (descriptor.isChooseFolders()) {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        } else {
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
        File start = toSelect != null && !toSelect.isEmpty() ? new File(toSelect)
                : !descriptor.getRoots().isEmpty() ? new File(descriptor.getRoots().get(0).getPath()) : null;
        if (start != null) {
            if (start.isDirectory()) {
                chooser.setCurrentDirectory(start);
            } else {
                chooser.setSelectedFile(start);
            }
        }
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /** For the browse fields of this package's neighbours: the chosen path, or null. */
    @Nullable
    public static String choosePath(FileChooserDescriptor descriptor, @Nullable Component parent, @Nullable String current) {
        File file = chooseIoFile(descriptor, parent, current);
        return file != null ? file.getPath() : null;
    }
}
