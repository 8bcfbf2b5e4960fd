/*
 * Writes generated configuration text to a project-relative path inside one write command named
 * "Save configuration file". It first finds or creates each directory under the project base
 * directory. Then it either replaces the text of an existing file's document and commits it, or
 * builds a new PSI file from the text, with a type chosen by file name, and adds it to the
 * directory. In both branches the optional callback gets the file before it is returned. The cast
 * to XmlFile throws ClassCastException when the path does not name an XML file.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.util.SearchHelper;
import com.intellij.ide.util.PackageUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.impl.file.PsiDirectoryFactory;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileGenerationHelper {

    /**
     * filePath must have a directory part, because getParent() returns null for a bare name; for
     * example "etc/logback.xml" resolves the directory "etc" and the file "logback.xml".
     */
    public static XmlFile saveFile(Project project, String content, String filePath
            , @Nullable Consumer<XmlFile> afterCreate) {
        return WriteCommandAction.writeCommandAction(project).withName("Save configuration file")
                .compute(() -> {
            Path targetPath = Paths.get(filePath);
            PsiDirectory createdDir = findOrCreateDirectories(PsiDirectoryFactory.getInstance(project)
                    .createDirectory(project.getBaseDir()), targetPath.getParent().toString());

            // overwrite an existing file through its document, otherwise create a new one
            PsiFile targetFile = createdDir.findFile(targetPath.getFileName().toString());
            if (targetFile != null) {
                PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
                Document doc = docManager.getDocument(targetFile);
                if (doc != null) {
                    doc.setText(content);
                    // Committing makes the PSI tree match the new text before the callback reads
                    // the file.
                    docManager.commitDocument(doc);
                    XmlFile result = (XmlFile) targetFile;
                    if(afterCreate !=null) afterCreate.accept(result);
                    return result;
                }
            }
            // Also reached when an existing file has no document, so that case falls through to
            // creating a file.
            FileType fileType = FileTypeRegistry.getInstance().getFileTypeByFileName(filePath);
            XmlFile result =(XmlFile) createdDir.add((XmlFile) PsiFileFactory.getInstance(project)
                    .createFileFromText(targetPath.getFileName().toString(), fileType, content));
            if(afterCreate !=null) afterCreate.accept(result);
            return result;
        });
    }

    @NotNull
    private static PsiDirectory findOrCreateDirectories(PsiDirectory base, String fullPath) {
        // Walks the path one segment at a time, reusing or creating each subdirectory; "a/b"
        // yields base/a and then base/a/b.
        for (String part : (List<String>) SearchHelper.getInstance(base.getProject()).splitPath(fullPath)) {
            base = PackageUtil.findOrCreateSubdirectory(base, part);
        }
        return base;
    }
}
