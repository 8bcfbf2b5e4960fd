/*
 * Updates the Gradle version recorded in the project's wrapper properties to the one GradleWorker
 * gives for a toolkit version, editing the open IDE Document rather than writing the file on disk.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.GradleWorker;
import com.telsaria.studio.backend.util.CubaConstants;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;

public class MigrationHelper {
    /**
     * Returns silently when the properties file or its document cannot be found; Document.setText
     * needs write access, so callers must already hold a write action.
     */
    static void updateGradleWrapper(Project project, String cubaToolkitVersion) {
        StudioProject studioProject = StudioProject.getInstance(project);
        Path wrapperPropertiesPath = Paths.get(
                studioProject.getPath(),
                "gradle",
                "wrapper",
                "gradle-wrapper.properties");

        VirtualFile wrapperPropertiesFile = LocalFileSystem.getInstance()
                .findFileByPath(wrapperPropertiesPath.toString());
        if (wrapperPropertiesFile == null) {
            return;
        }

        Document document = FileDocumentManager.getInstance().getDocument(wrapperPropertiesFile);
        if (document == null) {
            return;
        }

        String wrapperProperties = document.getText();

        Matcher matcher = CubaConstants.GRADLE_WRAPPER_VERSION_PATTERN.matcher(wrapperProperties);
        // Only the first match is read, but replace swaps every occurrence of group 1's text for
        // "gradle-" plus the new version; with no match the document stays as it was.
        if (matcher.find()) {
            String currentVersion = matcher.group(1);
            String newVersion = GradleWorker.getGradleVersion(cubaToolkitVersion);
            document.setText(wrapperProperties.replace(currentVersion, "gradle-" + newVersion));
        }
    }
}
