/*
 * Renders Groovy text templates into strings or files, locating them in the open project's
 * templates root with the Studio home as fallback. Templates are read from disk, evaluated against
 * a map of bindings and written through the FileStore, and createBindings supplies the standard
 * project, user and date values. Template folders whose names are version ranges such as 7.0-7.2
 * are chosen by matching a version against each name. Failures of the Groovy engines and of
 * writing are rethrown as RuntimeException.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.PlatformUtils;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.StudioContext;
import com.telsaria.studio.common.StudioHome;
import com.telsaria.studio.common.model.Project;

import groovy.text.SimpleTemplateEngine;
import groovy.text.StreamingTemplateEngine;
import groovy.text.TemplateEngine;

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

    private FileStore fileStore;
    private StudioContext context;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public TemplateProcessor(FileStore fileStore, StudioContext context) {
        this.context = context;
        this.fileStore = fileStore;
    }

    /**
     * Resolves the name with resolveTemplatePath and evaluates against the raw binding map,
     * without the TemplateBindings wrapper that writeTemplate uses.
     */
    public String processTemplate(String template, Map<String, Object> binding) {
        Path templatePath = resolveTemplatePath(template);
        String content = FileUtils.readContent(templatePath);
        return evaluateTemplate(content, binding);
    }

    public String processTemplate(Path templatePath, Map<String, Object> binding) {
        String content = FileUtils.readContent(templatePath);
        return evaluateTemplate(content, binding);
    }

    /**
     * All date values come from the one GregorianCalendar created here, so DATE, TIME, YEAR and
     * the rest describe the same instant; the system user name is exposed twice, as username and
     * USER.
     */
    public Map<String, Object> createBindings(String packageName, String projectName) {
        Calendar calendar = new GregorianCalendar();
        Map<String, Object> bindings = new HashMap();
        DateBinding date = new DateBinding(this, calendar);
        bindings.put("project", new ProjectBinding(this, projectName));
        bindings.put("today", date);
        bindings.put("username", System.getProperty("user.name"));
        bindings.put("PACKAGE_NAME", packageName);
        bindings.put("USER", System.getProperty("user.name"));
        bindings.put("DATE", DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime()));
        bindings.put("TIME", DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime()));
        bindings.put("YEAR", date.getYear());
        bindings.put("MONTH", date.getMonth());
        bindings.put("MONTH_NAME_SHORT", new SimpleDateFormat("MMM").format(calendar.getTime()));
        bindings.put("MONTH_NAME_FULL", new SimpleDateFormat("MMMM").format(calendar.getTime()));
        bindings.put("DAY", date.getDay());
        bindings.put("HOUR", date.getHour24());
        bindings.put("MINUTE", date.getMinute());
        bindings.put("PROJECT_NAME", projectName);
        // Maps back to the literal $Id$, which renderTemplate rewrites into ${VCS_ID} before
        // evaluation.
        bindings.put("VCS_ID", "$Id$");
        return bindings;
    }

    public void processTemplateToFile(String template, Path destination, Map<String, Object> binding) {
        Path templatePath = resolveTemplatePath(template);
        processFile(templatePath, destination, binding);
    }

    /**
     * Reads, evaluates with the engine chosen by length, then writes. A write failure is logged
     * with the source path and rethrown unchecked, and nothing is written if evaluation fails.
     */
    public void processFile(Path source, Path destination, Map<String, Object> binding) {
        String content = FileUtils.readContent(source);
        String result = evaluateTemplate(content, binding);
        try {
            fileStore.writeString(destination, result);
        } catch (Exception e) {
            logger.error("Unable to process file {}", source);
            throw new RuntimeException(e);
        }
    }

    /**
     * Null or empty templates come back unchanged. Every $Id$ is turned into ${VCS_ID} so the
     * engine reads it as a binding rather than as a reference to a variable Id, and that binding
     * puts the literal back: a line holding // $Id$ renders as // $Id$. Rendering always goes
     * through writeTemplate with freshly built default bindings.
     */
    public String renderTemplate(String template, String packageName, String projectName) {
        if (!Strings.isNullOrEmpty(template)) {
            try (
                    Writer w = new StringWriter()
            ) {
                writeTemplate(template.replace("$Id$", "${VCS_ID}"), createBindings(packageName, projectName), w);
                return w.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return template;
    }

    public String evaluateTemplate(String template, Map<String, Object> binding) {
        try (
                Writer w = new StringWriter()
        ) {
            // Unlike renderTemplate, this uses the binding map exactly as given, and the engine
            // depends on the template length.
            writeTemplateAdaptive(template, binding, w);
            return w.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new SimpleTemplateEngine is built for each call, and the map is wrapped in
     * TemplateBindings together with this processor. The checked exceptions from compiling and
     * writing are rethrown unchecked.
     */
    public void writeTemplate(String template, Map<String, Object> binding, Writer writer) {
        SimpleTemplateEngine engine = new SimpleTemplateEngine();
        try {
            engine.createTemplate(template).make(new TemplateBindings(this, binding)).writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void writeTemplateAdaptive(String template, Map<String, Object> binding, Writer writer) {
        // Templates of up to 65534 characters use SimpleTemplateEngine; one of 65535 or more
        // characters, for example 70000, goes to StreamingTemplateEngine.
        TemplateEngine engine;
        // very long templates are handled by the streaming engine
        if (template.length() < 65535) {
            engine = new SimpleTemplateEngine();
        } else {
            engine = new StreamingTemplateEngine();
        }
        try {
            engine.createTemplate(template).make(binding).writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns files under the template path whose names match the given version,
     * looking in the project templates first and then in the Studio home.
     * If nothing matches, returns the path named after the version under the Studio home.
     *
     * @param path   path to folder with either files or template folders
     * @param prefix version that file names are matched against
     */
    @Nonnull
    public Set<Path> findTemplateFiles(String path, String prefix) {

        // Each lookup replaces the set rather than adding to it, so results from the two locations
        // are never mixed.
        Set<Path> templateFiles = new LinkedHashSet<>();
        Project project = context.getInstance(Project.class);
        if (project != null) {
            templateFiles = listMatchingFiles(project.getBaseProjectsGroup().getTemplatesRoot().resolve(path), prefix);
        }

        if (templateFiles.isEmpty()) {
            templateFiles = listMatchingFiles(Paths.get(StudioHome.getHome().toString()).resolve(path), prefix);
        }

        if (templateFiles.isEmpty()) {
            // The fallback path is not checked for existence. With a blank prefix both lookups
            // come back empty, so the result is this single path.
            templateFiles.add(Paths.get(StudioHome.getHome().toString(), path).resolve(prefix));
        }

        return templateFiles;
    }

    /**
     * Returns an empty set for a blank version without reading the disk. An IOException, such as a
     * missing directory, is logged, and whatever was collected up to that point is returned.
     */
    private Set<Path> listMatchingFiles(Path base, String version) {
        if (StringUtils.isBlank(version)) {
            // callers may add to the returned set
            return new LinkedHashSet<>();
        }
        Set<Path> templates = new LinkedHashSet<>();
        try(DirectoryStream<Path> directoryStream = Files.newDirectoryStream(base, createTemplateFilter())) {
            for (Path path: directoryStream) {
                String fileName = path.toFile().getName();
                if (matchesVersionRange(version, fileName)) {
                    templates.add(base.resolve(fileName));
                }
            }
        } catch (IOException e) {
            logger.error("Unable to list files under template path", e);
        }
        return templates;
    }

    public boolean matchesVersionRange(String version, String rangeString) {
        // A name containing a hyphen is a range with inclusive bounds, and either side may be
        // unbounded: for unbounded-7.2 only the upper check against 7.2 is made, and for
        // 7.0-unbounded only the lower check against 7.0. A name that splits into more than two
        // parts never matches. Only in this branch is the version passed through
        // PlatformUtils.normalizeVersion.
        if (rangeString.contains("-")) {
            String normalizedVersion = PlatformUtils.normalizeVersion(version);
            String[] parts = rangeString.split("-");
            if (parts.length == 2) {
                String left = normalizeVersion(parts[0]);
                String right = normalizeVersion(parts[1]);
                if (isUnbounded(left) && !isUnbounded(right)) {
                    if (PlatformUtils.compareVersions(normalizedVersion, right) <= 0) {
                        return true;
                    }
                } else if (isUnbounded(right) && !isUnbounded(left)) {
                    if (PlatformUtils.compareVersions(normalizedVersion, left) >= 0) {
                        return true;
                    }
                } else  if (PlatformUtils.compareVersions(normalizedVersion, right) <= 0
                        && PlatformUtils.compareVersions(normalizedVersion, left) >= 0) {
                    return true;
                }
            }
        } else {
            // Without a hyphen, the name must compare equal to the version under compareVersions,
            // after the name's own .S normalization.
            return PlatformUtils.compareVersions(version, normalizeVersion(rangeString)) == 0;
        }
        return false;
    }

    /**
     * Turns major.minor.S with numeric major and minor into the snapshot form, so 7.3.S becomes
     * 7.3-SNAPSHOT; because range names are split at hyphens, this is how a snapshot bound is
     * written inside a range. Anything else, such as 7.3.1 or x.3.S, is returned unchanged, and
     * blank input is returned as given.
     */
    private String normalizeVersion(String rangeString) {
        if (StringUtils.isBlank(rangeString)) {
            return rangeString;
        }
        String[] parts = rangeString.split("\\.");
        if (parts.length == 3) {
            String major = parts[0];
            String minor = parts[1];
            if (Ints.tryParse(major) != null && Ints.tryParse(minor) != null) {
                if ("S".equals(parts[2])) {
                    return major + "." + minor + "-SNAPSHOT";
                }
            }
        }
        return rangeString;
    }

    private boolean isUnbounded(String bound) {
        return "unbounded".equals(bound);
    }

    private DirectoryStream.Filter<Path> createTemplateFilter() {
        return new TemplateFileFilter(this);
    }

    /**
     * Falls back to the Studio home when no project is open or the project's file is missing; the
     * fallback path is returned even if it does not exist.
     */
    public Path resolveTemplatePath(String template) {
        Path templatePath = null;
        Project project = context.getInstance(Project.class);
        if (project != null) {
            templatePath = project.getBaseProjectsGroup().getTemplatesRoot().resolve(template);
        }

        if (templatePath == null || !Files.exists(templatePath)) {
            templatePath = Paths.get(StudioHome.getHome().toString(), template);
        }

        return templatePath;
    }
}
