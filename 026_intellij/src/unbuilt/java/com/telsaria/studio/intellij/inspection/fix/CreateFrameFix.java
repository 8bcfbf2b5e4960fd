/*
 * Quick fix that creates a frame XML file at a given path, under the source root that contains the
 * directory where the fix was invoked. applyFix finds that root and checks that it is writable. It
 * then fills a template data model with the schema namespace for the project's platform version
 * and has the search helper create the file through a template-based creator. The new file is
 * opened in the editor. Problems are reported to the user in message dialogs instead of being
 * thrown.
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

    private String path;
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

        // The path is resolved from the source root, not from invokeDir itself.
        PsiDirectory sourceRoot = searchHelper.getSourceRoot(invokeDir);
        if (sourceRoot == null) {
            Messages.showMessageDialog(project, "Could not find source root for current directory", "Generator",
                    PlatformIcons.ERROR_INTRODUCTION_ICON);
            return;
        }

        if (!sourceRoot.isWritable()) {
            Messages.showMessageDialog(project, "Source root directory is read only", "Generator",
                    PlatformIcons.ERROR_INTRODUCTION_ICON);
            return;
        }

        // Any exception from the version lookup, template rendering or file creation is caught
        // here, and its message is shown in a dialog.
        try {
            String platformVersion = PlatformVersion.getInstance(project).getVersion();
            Map<String, Object> dataModel = new HashMap<>();
            // Exposes the namespace to the template under the key "XMLNS", formatted for the
            // project's platform version.
            dataModel.put("XMLNS", CubaWindows.formatXsd(platformVersion));

            TemplateFileCreator fileCreator = new TemplateFileCreator(project, "Frame.xml", dataModel);
            PsiFile createdFramePsiFile = searchHelper.createFileFromPath(sourceRoot, path, fileCreator);
            // The editor is opened only when createFileFromPath returned a file.
            if (createdFramePsiFile != null) {
                FixHelper.openFileInIde(createdFramePsiFile);
            }
        } catch (Exception e) {
            Messages.showMessageDialog(project, e.getMessage(), "Generator",
                    PlatformIcons.ERROR_INTRODUCTION_ICON);
        }
    }
}
