/*
 * Gathers image files under a root into a shared set during a virtual file traversal, storing each
 * with its slash-separated path relative to that root. It always returns true, so the walk never
 * stops early.
 */
package com.telsaria.studio.ui.util.icon.util

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor

class AppIconsFileVisitor(
    private val rootFile: VirtualFile,
    private val result: MutableSet<IconInfo>
) : Processor<VirtualFile> {

    companion object {
        /**
         * Extensions are compared exactly, so a file ending in "PNG" or with no extension is
         * skipped.
         */
        private val EXTENSIONS = hashSetOf("png", "jpeg", "jpg", "gif", "svg")
    }

    override fun process(virtualFile: VirtualFile): Boolean {
        if (virtualFile.isDirectory || virtualFile.extension !in EXTENSIONS) {
            return true
        }

        val relativePath = VfsUtilCore.getRelativePath(virtualFile, rootFile, '/')
        result.add(IconInfo(virtualFile, relativePath))
        return true
    }
}
