/*
 * A placeholder file type that claims only EmbeddedBrowserUrlFile instances. It gives them a fixed
 * name, an empty description and the application tree icon.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.openapi.fileTypes.ex.FakeFileType;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

class EmbeddedBrowserUrlFileType extends FakeFileType {

    public boolean isMyFileType(@NotNull VirtualFile file) {
        // Recognition is by instance type alone, so the file's name or content plays no part.
        return file instanceof EmbeddedBrowserUrlFile;
    }

    @NotNull
    public String getName() {
        return "EmbeddedBrowserUrl";
    }

    @NotNull
    public String getDescription() {
        return "";
    }

    @Override
    public Icon getIcon() {
        return CubaIcons.Tree.Cuba;
    }

}
