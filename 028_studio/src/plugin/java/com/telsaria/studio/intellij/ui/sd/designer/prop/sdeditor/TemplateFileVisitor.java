/*
 * Collects each .html file under a root folder as an HtmlTemplateInfo named by its slash-separated
 * path relative to the root, with the extension removed. Example: with root layouts,
 * layouts/sub/main.html is added as sub/main.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.ui.sd.layout.model.HtmlTemplateInfo;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class TemplateFileVisitor extends VirtualFileVisitor {
    private VirtualFile root;
    private Collection<HtmlTemplateInfo> result;

    TemplateFileVisitor(VirtualFile root, Collection<HtmlTemplateInfo> result) {
        super();
        this.root = root;
        this.result = result;
    }

    @Override
    public boolean visitFile(@NotNull VirtualFile file) {
        // Returning true for a directory lets the walk descend into it; every branch returns true,
        // so no subtree is skipped.
        if (file.isDirectory()) {
            return true;
        }

        String ext = "html";
        // The extension check ignores case, and so does the suffix strip below, so "A.HTML" loses
        // its extension in the value.
        if (!ext.equalsIgnoreCase(file.getExtension())) {
            return true;
        }

        String relativePath = VfsUtilCore.getRelativePath(file, root, '/');
        // A file with no path relative to the root is skipped.
        if (relativePath == null) {
            return true;
        }
        // The extension check above guarantees the last five characters are the dot and extension,
        // so this test always passes and strips them.
        if (relativePath.regionMatches(true, relativePath.length() - 5, ".html", 0, 5)) {
            relativePath = relativePath.substring(0, relativePath.length() - 5);
        }
        result.add(new HtmlTemplateInfo(relativePath, file));

        return true;
    }
}
