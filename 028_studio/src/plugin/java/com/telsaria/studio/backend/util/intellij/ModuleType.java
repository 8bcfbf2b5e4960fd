/*
 * Classifies a module by the kinds of source folders in its content entries and reports whether
 * that class matches this constant.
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

        // Each flag is set by a single matching folder anywhere across all content entries.
        boolean hasTestSource = false;
        boolean hasProductionSource = false;

        for (ContentEntry contentEntry : moduleRootManager.getContentEntries()) {
            for (SourceFolder sourceFolder : contentEntry.getSourceFolders()) {
                if (sourceFolder.isTestSource())
                    hasTestSource = true;
                else
                    hasProductionSource = true;
            }
        }

        // Mixed folders, e.g. one production and one test, mean ROOT; only test folders mean TEST;
        // only production folders mean MAIN.
        if (hasTestSource && hasProductionSource) { //root module
            return this == ROOT;
        } else if (hasTestSource || hasProductionSource) {
            if (hasTestSource) { //test module
                return this == TEST;
            } else { //main module
                return this == MAIN;
            }

        } else //empty module, maybe it should be added to root
        {
            // A module with no source folders at all also matches ROOT.
            return this == ROOT;
        }
    }
}
