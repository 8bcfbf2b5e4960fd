/*
 * Walks a template directory and reproduces each file under the project path, after rendering its
 * relative path through the template engine. Files are skipped according to platform version,
 * Kotlin support and test-file rules. The binding is built in the constructor and returned live by
 * getBinding, so callers must add their entries before passing the visitor to Files.walkFileTree.
 * Template files are rendered and written with the default project's line separator; other files
 * are copied byte for byte, with gradlew forced to LF endings.
 */
package com.telsaria.studio.backend.pm;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProjectCreatorVisitor extends SimpleFileVisitor<Path> {

    private ProjectInfoProvider projectInfo;
    private Path templatesRoot;
    private Map<String, Object> binding;
    private final String platformVersion;

    /**
     * Throws NullPointerException when projectInfo has no platform version; every version check in
     * visitFile relies on it.
     */
    ProjectCreatorVisitor(ProjectCreator creator, Project project, ProjectInfoProvider projectInfo, Path templatesRoot) {
        this.creator = creator;
        this.projectInfo = projectInfo;

        this.templatesRoot = templatesRoot;

        binding = creator.projectGenerationBindingHelper.createBinding(project, projectInfo);
        platformVersion = Objects.requireNonNull(ProjectInfoProviderKt.getPlatformVersion(projectInfo));

    }

    /**
     * SneakyThrows lets checked exceptions from the file and virtual file calls escape without a
     * declaration; ProjectCreator wraps them in RuntimeException.
     */
    @SneakyThrows
    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        super.visitFile(file, attrs);
        // Web test container files are produced only for platform 7.1 and later.
        if (!PlatformVersion.platform_7_1_plus(platformVersion) && NewProjectFilesHelper.isWebTestContainer(file)) {
            return FileVisitResult.CONTINUE;
        }
        // The part of the path below the template root, e.g. root "/t/gui" and file
        // "/t/gui/src/a.xml" give "src/a.xml".
        String suffix = file.subpath(templatesRoot.getNameCount(), file.getNameCount()).toString();
        if (!NewProjectFilesHelper.isAcceptable(projectInfo.isKotlinSupport(), file)) {
            return FileVisitResult.CONTINUE;
        }
        // Test Spring XML and test app properties are generated only for platform 7.2 and later.
        if (!isPlatform7_2_plus()) {
            if (suffix.endsWith(TEST_SPRING_XML) || suffix.endsWith(TEST_APP_PROPERTIES)) {
                return FileVisitResult.CONTINUE;
            }
        }
        // Backslashes from Windows paths are turned into forward slashes before placeholders in
        // directory and file names are rendered from the binding.
        String processedSuffix = suffix.replace('\\', '/');

        processedSuffix = creator.templateEngine.processString(processedSuffix, binding);

        Path destPath = Paths.get(projectInfo.getPath(), processedSuffix);
        // A null directory ends the entire walk, so no files after this one are generated.
        VirtualFile virtualDir = VfsUtil.createDirectoryIfMissing(destPath.getParent().toString());
        if (virtualDir == null) {
            ProjectCreator.log.warn("Failed to create directory " + destPath.getParent().toString());
            return FileVisitResult.TERMINATE;
        } else {
            // Refreshes the directory so the next lookup sees the current files on disk.
            VfsUtil.markDirtyAndRefresh(false, false, true, virtualDir);
        }

        VirtualFile virtualFile = virtualDir.findOrCreateChildData(creator, destPath.getFileName().toString());

        Project p = ProjectManager.getInstance().getDefaultProject();
        // Template output is first saved with "\n" and rewritten only when the code style asks for
        // another separator, e.g. "\r\n".
        String lineSeparator = CodeStyle.getSettings(p).getLineSeparator();

        if (isTemplateFile(file)) {
            ProjectCreator.log.debug("Processing ", file, " into ", destPath);
            VfsUtil.saveText(virtualFile, creator.templateEngine.processFile(file, binding));
            if (!"\n".equals(lineSeparator)) {
                LoadTextUtil.write(p, virtualFile, creator,
                        StringUtil.convertLineSeparators(LoadTextUtil.loadText(virtualFile).toString(), lineSeparator), -1);
            }
        } else {
            ProjectCreator.log.debug("Copying ", file, " into ", destPath);
            virtualFile.setBinaryContent(Files.readAllBytes(file), -1, -1, creator);
            // gradlew is always rewritten with "\n" endings so the shell script runs on Unix-like
            // systems whatever its source endings were.
            if ("gradlew".equals(suffix)) {
                LoadTextUtil.write(p, virtualFile, creator,
                        StringUtil.convertLineSeparators(LoadTextUtil.loadText(virtualFile).toString(), "\n"), -1);
            }
        }

        return FileVisitResult.CONTINUE;
    }

    /**
     * Path.endsWith compares whole name elements, so only a file named exactly test-spring.xml is
     * copied as is; the exclusion list is then checked as plain string suffixes of the full path.
     */
    private boolean isTemplateFile(Path file) {
        if (file.endsWith(TEST_SPRING_XML)) {
            return false;
        }

        String s = file.toString();
        return Arrays.stream(ProjectCreator.EXCLUDED_FROM_PROCESSING).noneMatch(s::endsWith);

    }


    /**
     * Cached result of the 7.2 check; null until isPlatform7_2_plus first computes it.
     */
    @Nullable
    private Boolean platform7_2_plus;

    @NotNull
    public Boolean isPlatform7_2_plus() {
        if (this.platform7_2_plus == null) {
            this.platform7_2_plus = PlatformVersion.platform_7_2_plus(platformVersion);
        }
        return this.platform7_2_plus;
    }

    private static final String TEST_APP_PROPERTIES = "test-app.properties";
    public static final String TEST_SPRING_XML = "test-spring.xml";

    /**
     * Returns the live map, not a copy, so entries callers add here reach every template in the
     * walk.
     */
    public Map<String, Object> getBinding() {
        return binding;
    }

    final ProjectCreator creator;
}
