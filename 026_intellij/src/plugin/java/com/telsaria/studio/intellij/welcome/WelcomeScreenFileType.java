/*
 * Declares a single shared file type, reached through INSTANCE, that labels the welcome file with
 * a fixed name and the Cuba tree icon so it is not treated as ordinary content.
 */
package com.telsaria.studio.intellij.welcome;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.openapi.fileTypes.ex.FakeFileType;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class WelcomeScreenFileType extends FakeFileType {

    public static final WelcomeScreenFileType INSTANCE = new WelcomeScreenFileType();

    private WelcomeScreenFileType(){}

    @Override
    public boolean isMyFileType(@NotNull VirtualFile file) {
        // Matching is by class alone, so the file's name and extension play no part.
        return file instanceof WelcomeScreenFile;
    }

    @NotNull
    @Override
    public String getName() {
        return "Welcome Screen";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Icon getIcon() {
        return CubaIcons.Tree.Cuba;
    }
}
