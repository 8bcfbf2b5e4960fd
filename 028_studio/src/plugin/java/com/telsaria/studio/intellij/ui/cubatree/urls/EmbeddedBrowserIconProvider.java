/*
 * Supplies the plugin's icon for binary PSI files whose virtual file is an EmbeddedBrowserUrlFile.
 * Every other element gets null, which leaves its icon to other providers.
 */
package com.telsaria.studio.intellij.ui.cubatree.urls;

import com.telsaria.studio.intellij.CubaIcons;
import com.intellij.ide.IconProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiBinaryFile;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmbeddedBrowserIconProvider extends IconProvider {

    @Nullable
    @Override
    public Icon getIcon(@NotNull PsiElement element, int flags) {
        if (element instanceof PsiBinaryFile) {
            VirtualFile virtualFile = ((PsiBinaryFile) element).getVirtualFile();
            if (virtualFile instanceof EmbeddedBrowserUrlFile)
                return CubaIcons.Cuba;
        }
        return null;
    }
}
