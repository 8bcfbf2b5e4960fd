// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.ProjectWizardUtil (not in
// kotlin-compiler): a name for a new file or folder that does not exist yet in a folder.
package com.intellij.ide.util.projectWizard;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class ProjectWizardUtil {
    private ProjectWizardUtil() {
    }

    @NotNull
    public static String findNonExistingFileName(String searchDirectory, String preferredName, String extension) {
        for (int idx = 0; ; idx++) {
            String name = preferredName + (idx > 0 ? String.valueOf(idx) : "") + extension;
            if (!new File(searchDirectory, name).exists()) {
                return name;
            }
        }
    }
}
