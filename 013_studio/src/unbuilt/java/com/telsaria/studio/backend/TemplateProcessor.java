/*
 * Renders Groovy SimpleTemplateEngine templates and locates template files. Templates are looked
 * up by name first under the open project's templates root and then under the default templates
 * directory. renderString binds variables exactly as given, while renderSource wraps them in
 * PlaceholderMap so unknown names survive as ${name}. findTemplateFiles selects version-specific
 * template directories: an exact version folder, plus range folders named "low-high" whose bounds
 * enclose the requested version.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.common.BeanLookup;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioPaths;
import com.telsaria.studio.common.model.Project;

import groovy.text.SimpleTemplateEngine;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateProcessor {

    private ProjectFileManager fileManager;
    private BeanLookup beanLookup;
    private Logger log = LoggerFactory.getLogger(getClass());

    public TemplateProcessor(ProjectFileManager fileManager, BeanLookup beanLookup) {
        this.beanLookup = beanLookup;
        this.fileManager = fileManager;
    }

    /**
     * Resolves the name with resolveTemplate, reads the file and renders it with the binding as
     * given.
     */
    public String renderResource(String resourcePath, Map<String, Object> binding) {
        return renderString(FileUtils2.readFileToString(resolveTemplate(resourcePath)), binding);
    }

    public String renderResourcePath(Path path, Map<String, Object> binding) {
        return renderString(FileUtils2.readFileToString(path), binding);
    }

    /**
     * Builds the standard variables for new source files at the current time in the default time
     * zone. It offers both nested objects (project, today) and flat uppercase values. HOUR uses
     * the 24-hour clock, and DATE and TIME use the default locale's short formats.
     */
    public Map<String, Object> buildTemplateVariables(String packageName, String projectName) {
        Calendar now = new GregorianCalendar();
        Map<String, Object> params = new HashMap<>();
        CalendarFields fields = new CalendarFields(this, now);
        params.put("project", new ProjectInfo(this, projectName));
        params.put("today", fields);
        params.put("username", System.getProperty("user.name"));
        params.put("PACKAGE_NAME", packageName);

        params.put("USER", System.getProperty("user.name"));
        params.put("DATE", DateFormat.getDateInstance(DateFormat.SHORT).format(now.getTime()));
        params.put("TIME", DateFormat.getTimeInstance(DateFormat.SHORT).format(now.getTime()));
        params.put("YEAR", fields.getYear());
        params.put("MONTH", fields.getMonth());
        params.put("MONTH_NAME_SHORT", new SimpleDateFormat("MMM").format(now.getTime()));
        params.put("MONTH_NAME_FULL", new SimpleDateFormat("MMMM").format(now.getTime()));
        params.put("DAY", fields.getDay());
        params.put("HOUR", fields.getHour24());
        params.put("MINUTE", fields.getMinute());

        params.put("PROJECT_NAME", projectName);

        // renderSource turns "$Id$" in the text into ${VCS_ID}, so this value writes the token
        // back out unchanged.
        params.put("VCS_ID", "$Id$");
        return params;
    }

    public void writeResource(String src, Path target, Map<String, Object> binding) {
        writeFromPath(resolveTemplate(src), target, binding);
    }

    /**
     * Rendering errors propagate as thrown; only failures while writing are logged with the source
     * path and wrapped.
     */
    public void writeFromPath(Path path, Path target, Map<String, Object> binding) {
        String data = renderString(FileUtils2.readFileToString(path), binding);
        try {
            fileManager.writeFile(target, data);
        } catch (Exception e) {
            log.error("Unable to process file {}", path);
            throw new RuntimeException(e);
        }
    }

    /**
     * Renders source text with the standard variables and placeholder fallback; null or empty text
     * is returned as is.
     */
    public String renderSource(String text, String packageName, String projectName) {
        if (!Strings.isNullOrEmpty(text)) {
            // Replaced first so the engine does not read "$Id" as a variable reference.
            String src = text.replace("$Id$", "${VCS_ID}");
            try (Writer writer = new StringWriter()) {
                renderWithFallback(src, buildTemplateVariables(packageName, projectName), writer);
                return writer.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return text;
    }

    public String renderString(String text, Map<String, Object> binding) {
        try (Writer writer = new StringWriter()) {
            renderWithBindings(text, binding, writer);
            return writer.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unknown names render as their own ${name} text, because PlaceholderMap reports every key as
     * bound.
     */
    public void renderWithFallback(String text, Map<String, Object> binding, Writer writer) {
        SimpleTemplateEngine engine = new SimpleTemplateEngine();
        try {
            engine.createTemplate(text)
                    .make(new PlaceholderMap(this, binding))
                    .writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike renderWithFallback, the binding map is used as given, so names it lacks are not
     * turned into placeholders.
     */
    public void renderWithBindings(String text, Map<String, Object> binding, Writer writer) {
        SimpleTemplateEngine engine = new SimpleTemplateEngine();
        try {
            engine.createTemplate(text)
                    .make(binding)
                    .writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns candidate template directories for a name and version, never empty. Project
     * templates win, then default templates, and last the exact version path under the default
     * directory, which may not exist.
     */
    @Nonnull
    public Set<Path> findTemplateFiles(String name, String versionStr) {
        Set<Path> templatePaths = new LinkedHashSet<>();

        // There may be no open project, in which case only the default directory is searched.
        Project project = beanLookup.findBean(Project.class);

        if (project != null) {
            Path templatesRoot = project.getBaseProjectsGroup().getTemplatesRoot();
            templatePaths = collectTemplates(templatesRoot.resolve(name), versionStr);
        }

        if (templatePaths.isEmpty()) {
            templatePaths = collectTemplates(Paths.get(StudioPaths.getDefaultTemplatesDir().toString()).resolve(name), versionStr);
        }

        if (templatePaths.isEmpty()) {
            //fall back to the exact version directory under the default templates
            templatePaths.add(Paths.get(StudioPaths.getDefaultTemplatesDir().toString(), name).resolve(versionStr));
        }

        return templatePaths;
    }

    /**
     * Collects the exact version folder if it exists, then every range folder whose bounds enclose
     * the version, in directory listing order. A blank version gives an empty set. If the
     * directory cannot be listed, for example because it does not exist, the error is logged and
     * whatever was collected so far is returned.
     */
    private Set<Path> collectTemplates(Path path, String versionStr) {
        if (StringUtils.isBlank(versionStr)) {
            // mutable, the caller may add a fallback path
            return new LinkedHashSet<>();
        }

        Set<Path> resultTemplates = new LinkedHashSet<>();
        Path pathByVersion = path.resolve(versionStr);
        if (Files.exists(pathByVersion)) {
            resultTemplates.add(pathByVersion);
        }

        String version;
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path, templateFilter())) {
            // Range matching uses the version as returned by VersionUtils.stripReleaseCandidate,
            // while the exact-folder check above uses it unchanged.
            version = VersionUtils.stripReleaseCandidate(versionStr);

            for (Path subPath : directoryStream) {
                String subPathStr = subPath.toFile().getName();
                // The '-' separates the two bounds, so a bound cannot contain its own hyphen; a
                // name that splits into other than two parts, such as "a-b-c", is skipped.
                if (subPathStr.contains("-")) {
                    String[] versions = subPathStr.split("-");
                    if (versions.length != 2) {
                        continue;
                    }

                    // Snapshot bounds are written as "X.Y.S" in folder names and mapped back to
                    // "X.Y-SNAPSHOT" before comparing.
                    String v1 = normalizeVersion(versions[0]);
                    String v2 = normalizeVersion(versions[1]);

                    // "unbounded" marks an open end. "unbounded-H" matches versions up to H,
                    // "L-unbounded" matches from L, and "L-H" matches inclusively between them,
                    // all as ranked by VersionUtils.compareVersions.
                    if (isUnbounded(v1) && !isUnbounded(v2)) {
                        if (VersionUtils.compareVersions(version, v2) <= 0)
                            resultTemplates.add(path.resolve(subPathStr));
                    } else if (isUnbounded(v2) && !isUnbounded(v1)) {
                        if (VersionUtils.compareVersions(version, v1) >= 0)
                            resultTemplates.add(path.resolve(subPathStr));
                    } else {
                        if (VersionUtils.compareVersions(version, v2) <= 0 && VersionUtils.compareVersions(version, v1) >= 0) {
                            resultTemplates.add(path.resolve(subPathStr));
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("Unable to list files under template path", e);
        }
        return resultTemplates;
    }

    /**
     * Rewrites "X.Y.S" with numeric X and Y to "X.Y-SNAPSHOT", so "6.2.S" becomes "6.2-SNAPSHOT".
     * Blank input, any other shape such as "6.2" or "6.2.1", and non-numeric parts such as "x.2.S"
     * are returned unchanged.
     */
    private String normalizeVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return version;
        }
        String[] split = version.split("\\.");
        if (split.length != 3) {
            return version;
        }

        String verMajor = split[0];
        String verMin = split[1];
        if (Ints.tryParse(verMajor) == null || Ints.tryParse(verMin) == null) {
            return version;
        }

        if ("S".equals(split[2])) {
            return verMajor + "." + verMin + "-SNAPSHOT";
        } else {
            return version;
        }
    }

    private boolean isUnbounded(String version) {
        return "unbounded".equals(version);
    }

    /**
     * Returns a new filter per call that decides which entries the range scan sees.
     */
    private DirectoryStream.Filter<Path> templateFilter() {
        return new TemplateDirFilter(this);
    }

    /**
     * Finds project template by name, falling back to the default templates directory
     */
    public Path resolveTemplate(String name) {
        Path path = null;

        Project project = beanLookup.findBean(Project.class);
        if (project != null) {
            path = project.getBaseProjectsGroup().getTemplatesRoot().resolve(name);
        }

        // Falls back when there is no project or the file is missing there; the default path is
        // returned without checking that it exists.
        if (path == null || !Files.exists(path)) {
            path = Paths.get(StudioPaths.getDefaultTemplatesDir().toString(), name);
        }

        return path;
    }

}
