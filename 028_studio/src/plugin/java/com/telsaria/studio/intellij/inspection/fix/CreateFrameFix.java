/*
 * Quick fix that creates a missing frame XML file from the "Frame.xml" template and opens it in
 * the editor. The file goes under the source root that contains the directory the fix was raised
 * from. The template gets an XMLNS argument built from the project's platform version. Any failure
 * is shown in a "Generator" error dialog instead of being thrown.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.FixHelper;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.util.PlatformIcons;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CreateFrameFix implements LocalQuickFix {

    private String path; //required frame path
    private PsiDirectory invokeDir;

    public CreateFrameFix(String path, PsiDirectory invokeDir) {
        this.path = path;
        this.invokeDir = invokeDir;
    }

    @NotNull
    @Override
    public String getName() {
        return "Create frame file within current source root";
    }

    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        // The root is resolved from invokeDir when the fix is applied, so it reflects the project
        // layout at that moment.
        PsiDirectory sourceRoot = searchHelper.getSourceRoot(invokeDir);
        if (sourceRoot == null) {
            Messages.showMessageDialog(project, "Could not find source root for current directory",
                    "Generator", PlatformIcons.ERROR_INTRODUCTION_ICON);
            return;
        }
        // Both checks return before anything is created, so a missing or read-only root leaves the
        // project untouched and only shows a dialog.
        if (!sourceRoot.isWritable()) {
            Messages.showMessageDialog(project, "Source root directory is read only",
                    "Generator", PlatformIcons.ERROR_INTRODUCTION_ICON);
            return;
        }
        //creating file and open it in IDE
        try {
            String version = PlatformVersion.getInstance(project).getVersion();
            Map<String, String> arguments = new HashMap<>();
            arguments.put("XMLNS", CubaWindows.formatXsd(version));
            TemplateFileCreator creator = new TemplateFileCreator(project, "Frame.xml", arguments);
            // path is resolved against the source root, not against invokeDir; a null result means
            // no file is opened.
            PsiFile createdFrame = searchHelper.createFileFromPath(sourceRoot, path, creator);
            if (createdFrame != null) {
                FixHelper.openFileInIde(createdFrame);
            }
        } catch (Exception ex) {
            Messages.showMessageDialog(project, ex.getMessage(),
                    "Generator", PlatformIcons.ERROR_INTRODUCTION_ICON);
        }
    }
}
