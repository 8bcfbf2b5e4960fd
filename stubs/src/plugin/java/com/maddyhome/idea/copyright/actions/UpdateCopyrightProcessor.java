// Stand-in for the IDE's copyright plug-in's com.maddyhome.idea.copyright.actions.UpdateCopyrightProcessor
// (not in kotlin-compiler): it puts the copyright profile set for the module into the file's header;
// the host has no copyright plug-in and so no profile, and the file stays as it is.
package com.maddyhome.idea.copyright.actions;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public class UpdateCopyrightProcessor {
    public UpdateCopyrightProcessor(Project project, Module module, PsiFile file) {
    }

    public void run() {
    }
}
