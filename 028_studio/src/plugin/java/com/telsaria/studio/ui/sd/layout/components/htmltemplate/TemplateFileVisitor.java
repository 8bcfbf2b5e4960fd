/*
 * Walks a folder tree and adds one HtmlTemplateInfo for each file with an html extension, named by
 * its path relative to the root with the suffix removed. Visiting always continues, so files in
 * every subfolder are included and other files are skipped.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.ui.sd.layout.model.HtmlTemplateInfo;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

class TemplateFileVisitor extends VirtualFileVisitor {
        /**
         * The folder that template names are made relative to.
         */
        private VirtualFile root;
        /**
         * Filled in place; the caller owns it and reads it after the walk.
         */
        private Collection<HtmlTemplateInfo> result;

    public TemplateFileVisitor(ChoiceTemplateWindow window, VirtualFile root, Collection<HtmlTemplateInfo> result) {
        this.root = root;
        this.result = result;
    }

    @Override
        public boolean visitFile(@NotNull VirtualFile file) {
            if (file.isDirectory()) {
                return true;
            }
            if (!"html".equalsIgnoreCase(file.getExtension())) {
                return true;
            }
            String value = VfsUtilCore.getRelativePath(file, root, '/');
            // A file that cannot be expressed relative to the root is skipped rather than added
            // with a null name.
            if (value == null) return true;

            // The extension check ignores case, and so does this strip. "sub/main.html" becomes
            // "sub/main", and "main.HTML" becomes "main".
            if (value.regionMatches(true, value.length() - 5, ".html", 0, 5)) {
                value = value.substring(0, value.length() - 5);
            }
            result.add(new HtmlTemplateInfo(value, file));
            return true;
        }
    }
