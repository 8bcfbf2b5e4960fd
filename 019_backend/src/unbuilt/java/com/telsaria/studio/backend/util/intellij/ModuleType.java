/*
 * Classifies a module by the kinds of source folders in its content entries; for any module,
 * accepts returns true for exactly one constant.
 */
package com.telsaria.studio.backend.util.intellij;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;

public enum ModuleType {
    ROOT,
    MAIN,
    TEST;

    public boolean accepts(Module module) {
        ModuleRootManager moduleRootManager = ModuleRootManager.getInstance(module);
        boolean hasTestContent = false;
        boolean hasMainContent = false;

        for (ContentEntry contentEntry : moduleRootManager.getContentEntries()) {
            for (SourceFolder sourceFolder : contentEntry.getSourceFolders()) {
                if (sourceFolder.isTestSource()) {
                    hasTestContent = true;
                } else {
                    hasMainContent = true;
                }
            }
        }

        // Both kinds of source folder, or none at all, count as ROOT. A module with only test
        // folders is TEST, and one with only main folders is MAIN.
        if ((hasTestContent && hasMainContent)
                || (!hasTestContent && !hasMainContent)) {
            return this == ROOT;
        }

        if (hasTestContent) {
            return this == TEST;
        }

        return this == MAIN;
    }
}
