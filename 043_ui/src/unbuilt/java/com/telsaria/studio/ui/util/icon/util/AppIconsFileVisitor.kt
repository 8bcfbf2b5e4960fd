/*
 * Gathers image files met during a file traversal into a caller-owned set, storing each with its
 * path relative to the root.
 */
package com.telsaria.studio.ui.util.icon.util

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor

class AppIconsFileVisitor(private val rootFile: VirtualFile, private val result: MutableSet<IconInfo>) : Processor<VirtualFile> {
    override fun process(virtualFile: VirtualFile): Boolean {
        // Directories and files with no extension are skipped, and the match is case-sensitive, so
        // "PNG" is not collected.
        if (!virtualFile.isDirectory && virtualFile.extension in EXTENSIONS)
            result.add(IconInfo(virtualFile, VfsUtilCore.getRelativePath(virtualFile, rootFile)))
        // Returning true keeps the traversal going for every file.
        return true
    }

    companion object {
        private val EXTENSIONS = hashSetOf("png", "jpeg", "jpg", "gif", "svg")
    }
}
