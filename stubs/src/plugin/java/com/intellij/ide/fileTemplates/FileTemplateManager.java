// Stand-in for IntelliJ's com.intellij.ide.fileTemplates.FileTemplateManager (IDE platform, not in
// kotlin-compiler): the default template properties, and the J2EE, internal and code templates that
// plug-ins ship as class path resources fileTemplates/{j2ee,internal,code}/<name>.ft.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileTemplateManager {
    private final Project project;

    private FileTemplateManager(@NotNull Project project) {
        this.project = project;
    }

    public static FileTemplateManager getInstance(@NotNull Project project) {
        return new FileTemplateManager(project);
    }

    /** The values every template may use: the user, the project's name and the current date and time. */
    @NotNull
    public Properties getDefaultProperties() {
        LocalDateTime now = LocalDateTime.now();
        Properties properties = new Properties();
        properties.setProperty("USER", System.getProperty("user.name", ""));
        properties.setProperty("PROJECT_NAME", project.getName());
        properties.setProperty("DATE", now.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        properties.setProperty("TIME", now.format(DateTimeFormatter.ofPattern("HH:mm")));
        properties.setProperty("YEAR", String.valueOf(now.getYear()));
        return properties;
    }

    /** The J2EE template of the given file name, or null when no plug-in ships one. */
    @Nullable
    public FileTemplate getJ2eeTemplate(@NotNull String templateName) {
        return load("j2ee", templateName);
    }

    /** The internal template (pattern) of the given name, as plug-ins ship fileTemplates/internal/<name>.ft, or null. */
    @Nullable
    public FileTemplate getPattern(@NotNull String name) {
        return load("internal", name);
    }

    /** The code template of the given name, as plug-ins ship fileTemplates/code/<name>.ft, or null. */
    @Nullable
    public FileTemplate getCodeTemplate(@NotNull String templateName) {
        return load("code", templateName);
    }

    @Nullable
    private static FileTemplate load(@NotNull String folder, @NotNull String templateName) {
        ClassLoader loader = FileTemplateManager.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("fileTemplates/" + folder + "/" + templateName + ".ft")) {
            if (in == null) {
                return null;
            }
            return new FileTemplate(templateName, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
