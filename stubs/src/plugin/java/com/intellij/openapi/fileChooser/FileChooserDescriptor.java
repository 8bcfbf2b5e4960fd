// Stand-in for IntelliJ's com.intellij.openapi.fileChooser.FileChooserDescriptor (not in kotlin-compiler):
// what a file chooser may pick (files, folders, jars), its title and its roots.
package com.intellij.openapi.fileChooser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.intellij.openapi.vfs.VirtualFile;

public class FileChooserDescriptor {
    private final boolean chooseFiles;
    private final boolean chooseFolders;
    private final boolean chooseJars;
    private final boolean chooseJarsAsFiles;
    private final boolean chooseJarContents;
    private final boolean chooseMultiple;
    private final List<VirtualFile> roots = new ArrayList<>();
    private String title;
    private String description;

    /**
     * Of the six flags, only files, folders and the two jar ones are read back in this stub; jar
     * contents and multiple choice have no getter, unlike IntelliJ's descriptor, which has
     * isChooseMultiple.
     */
    public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                                 boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
        this.chooseFiles = chooseFiles;
        this.chooseFolders = chooseFolders;
        this.chooseJars = chooseJars;
        this.chooseJarsAsFiles = chooseJarsAsFiles;
        this.chooseJarContents = chooseJarContents;
        this.chooseMultiple = chooseMultiple;
    }

    public boolean isChooseFiles() {
        return chooseFiles || chooseJars || chooseJarsAsFiles;
    }

    public boolean isChooseFolders() {
        return chooseFolders;
    }

    public FileChooserDescriptor withRoots(VirtualFile... roots) {
        this.roots.clear();
        this.roots.addAll(Arrays.asList(roots));
        return this;
    }

    public List<VirtualFile> getRoots() {
        return roots;
    }

    /** The Swing chooser always shows the root; kept for the callers. */
    public void setTreeRootVisible(boolean treeRootVisible) {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FileChooserDescriptor withDescription(String description) {
        setDescription(description);
        return this;
    }
}
