/*
 * Fills Groovy text templates from a map of values, then returns the text, writes it to a file or
 * streams it to a Writer. getTemplatePath and getTemplatePaths find template files by looking
 * first under the templates root of the current Project bean, when one exists, and then under the
 * Studio templates path. getCommentsBinding builds a map of date, user, package and project
 * values, and processCommentString renders a comment against that map. versionMatchingRange and
 * its helpers decide which versioned template subdirectories apply to a build version.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.BeanProvider;
import com.telsaria.studio.common.Studio;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.Project;

import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.StreamingTemplateEngine;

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

import org.apache.commons.collections.map.AbstractMapDecorator;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Templating engine to fill in template files with context containing properties such as
 * packages, project names, dates, etc.
 *
 */
public class TemplateEngine {

    /**
     * Used only to write rendered output in the processFile overloads that take an output path.
     */
    private FileProc fileProc;
    /**
     * Asked on each lookup for the current Project; when it answers null, lookups use the Studio
     * templates path alone.
     */
    private BeanProvider beanProvider;

    private Logger log = LoggerFactory.getLogger(getClass());

    public TemplateEngine(FileProc fileProc, BeanProvider beanProvider) {
        this.beanProvider = beanProvider;
        this.fileProc = fileProc;
    }

    public String processFile(String templateName, Map<String, Object> binding) {
        String template = StudioFiles.readString(getTemplatePath(templateName));
        return processString(template, binding);
    }

    /**
     * Reads the whole file into memory before rendering, so the template length also picks the
     * engine in processString.
     */
    public String processFile(Path templatePath, Map<String, Object> binding) {
        String template = StudioFiles.readString(templatePath);
        return processString(template, binding);
    }

    //preparing own TodayBinding to fill up some values
    public Map<String, Object> getCommentsBinding(String packageName, String projectName) {
        // A single calendar feeds every date and time entry, so they all describe the same instant
        // even if the clock moves while the map is built.
        Calendar calendar = new GregorianCalendar();
        Map<String, Object> defaultBinding = new HashMap<>();
        TodayBinding today = new TodayBinding(calendar);
        defaultBinding.put("project", new ProjectBinding(projectName));
        defaultBinding.put("today", today);
        defaultBinding.put("username", System.getProperty("user.name"));
        defaultBinding.put("PACKAGE_NAME", packageName);
        defaultBinding.put("USER", System.getProperty("user.name"));
        // DATE and TIME use the short style of the JVM default locale, whereas MONTH is the
        // 1-based number from TodayBinding.
        defaultBinding.put("DATE", DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime()));
        defaultBinding.put("TIME", DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime()));
        defaultBinding.put("YEAR", today.getYear());
        defaultBinding.put("MONTH", today.getMonth());
        defaultBinding.put("MONTH_NAME_SHORT", new SimpleDateFormat("MMM").format(calendar.getTime()));
        defaultBinding.put("MONTH_NAME_FULL", new SimpleDateFormat("MMMM").format(calendar.getTime()));
        defaultBinding.put("DAY", today.getDay());
        // HOUR is the 24-hour value, for example 15 at 3 pm, not the 3 that TodayBinding.getHour
        // would give.
        defaultBinding.put("HOUR", today.getHour24());
        defaultBinding.put("MINUTE", today.getMinute());
        defaultBinding.put("PROJECT_NAME", projectName);
        // Kept as literal text so that a $Id$ in a comment, rewritten to ${VCS_ID} by
        // processCommentString, renders back to $Id$.
        defaultBinding.put("VCS_ID", "$Id$");
        return defaultBinding;
    }

    public void processFile(String templateName, Path outputFile, Map<String, Object> binding) {
        processFile(getTemplatePath(templateName), outputFile, binding);
    }

    public void processFile(Path templatePath, Path outputFile, Map<String, Object> binding) {
        String template = StudioFiles.readString(templatePath);
        String result = processString(template, binding);
        try {
            // Reading and rendering happen outside the try, so only a failed write is logged with
            // the template path; the cause is rethrown unchecked.
            fileProc.writeString(outputFile, result);
        } catch (Exception e) {
            log.error("Unable to process file {}", templatePath);
            throw new RuntimeException(e);
        }
    }

    public String processCommentString(String comment, String packageName, String projectName) {
        // Null and empty comments are returned unchanged, and no binding is built for them.
        if (!Strings.isNullOrEmpty(comment)) {
            // Without the replace, the engine would read the $Id in $Id$ as a reference to a
            // variable named Id.
            try (Writer writer = new StringWriter()) {
                //bind module comment as template
                processStringWithFallback(comment.replace("$Id$","${VCS_ID}"), getCommentsBinding(packageName, projectName), writer);
                return writer.toString();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            return comment;
        }
    }

    /**
     * Renders into a StringWriter and wraps any IOException in an unchecked exception.
     */
    public String processString(String template, Map<String, Object> binding) {
        try (Writer writer = new StringWriter()) {
            processString(template, binding, writer);
            return writer.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike processString, this always uses SimpleTemplateEngine and passes a PlaceholderMap,
     * built from this engine and the binding, in place of the binding itself.
     */
    public void processStringWithFallback(String template, Map<String, Object> binding, Writer writer) {
        SimpleTemplateEngine templateEngine = new SimpleTemplateEngine();
        try {
            Writable writable = templateEngine.createTemplate(template).make(
                    new PlaceholderMap(this, binding)
            );
            writable.writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void processString(String template, Map<String, Object> binding, Writer writer) {
        groovy.text.TemplateEngine engine;
        // A template shorter than 65535 characters goes to SimpleTemplateEngine; one of exactly
        // 65535 characters or more goes to StreamingTemplateEngine.
        if (template.length() < 65535) {
            engine = new SimpleTemplateEngine();
        } else {
            engine = new StreamingTemplateEngine();
        }

        try {
            Writable writable = engine.createTemplate(template).make(binding);
            writable.writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the matching subdirectories under the project templates root first. If none match,
     * it returns those under the Studio templates path. If there are still none, it returns the
     * single path root/buildVersion under the Studio templates path, without checking that it
     * exists, so the result is never empty.
     */
    @Nonnull
    public Set<Path> getTemplatePaths(String templateRootName, String buildVersion) {
        Set<Path> templatePaths = new LinkedHashSet<>();

        Project project = beanProvider.getBeanOrNull(Project.class);
        if (project != null) {
            Path templateRootPath = project.getBaseProjectsGroup().getTemplatesRoot().resolve(templateRootName);
            templatePaths = findVersionedSubPath(templateRootPath, buildVersion);
        }

        if (templatePaths.isEmpty()) {
            Path templateRootPath = Paths.get(Studio.getTemplatesPath().toString()).resolve(templateRootName);
            templatePaths = findVersionedSubPath(templateRootPath, buildVersion);
        }

        if (templatePaths.isEmpty()) {
            templatePaths.add(Paths.get(Studio.getTemplatesPath().toString(), templateRootName).resolve(buildVersion));
        }
        return templatePaths;
    }

    /**
     * Lists the non-hidden subdirectories of the root and keeps, in directory-stream order, those
     * whose names match buildVersion by versionMatchingRange.
     */
    private Set<Path> findVersionedSubPath(Path templateRootPath, String buildVersion) {
        if (StringUtils.isBlank(buildVersion)) {
            // mutable, callers may add a fallback path
            return new LinkedHashSet<>();
        }
        Set<Path> templatePaths = new LinkedHashSet<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(templateRootPath, getDirectoriesPathFilter())) {
            for (Path path : stream) {
                String subPathName = path.toFile().getName();
                if (versionMatchingRange(buildVersion, subPathName)) {
                    templatePaths.add(templateRootPath.resolve(subPathName));
                }
            }
        } catch (IOException e) {
            // A root that cannot be listed, such as one that does not exist, is only logged; the
            // caller gets what was collected so far, often an empty set, and moves on to the next
            // root.
            log.error("Unable to list files under template path", e);
        }
        return templatePaths;
    }

    /**
     * A name with a dash is a range of two bounds, and either bound may be the word unbounded; any
     * other name must equal the version exactly. For example, 7.1-7.3 matches 7.2 when compare
     * places 7.2 at or above 7.1 and at or below 7.3.
     */
    public boolean versionMatchingRange(String majorMinorVersion, String range) {
        if (range.contains("-")) {
            // Range bounds are compared against the value from unlessRCVersion, while the
            // exact-match branch below compares the raw version.
            String unlessRCVersion = BaseProjectVersions.unlessRCVersion(majorMinorVersion);

            // A name with more than one dash splits into more than two parts and never matches.
            String[] versions = range.split("-");
            if (versions.length == 2) {
                String leftPart = convertToCubaVersion(versions[0]);
                String rightPart = convertToCubaVersion(versions[1]);
                if (isUnbounded(leftPart) && !isUnbounded(rightPart)) {
                    if (BaseProjectVersions.compare(unlessRCVersion, rightPart) <= 0) {
                        return true;
                    }
                } else if (isUnbounded(rightPart) && !isUnbounded(leftPart)) {
                    if (BaseProjectVersions.compare(unlessRCVersion, leftPart) >= 0) {
                        return true;
                    }
                } else {
                    if (BaseProjectVersions.compare(unlessRCVersion, rightPart) <= 0
                            && BaseProjectVersions.compare(unlessRCVersion, leftPart) >= 0) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return BaseProjectVersions.compare(majorMinorVersion, convertToCubaVersion(range)) == 0;
        }
    }

    /**
     * Rewrites a three-part name whose third part is S into snapshot form, so 7.2.S becomes
     * 7.2-SNAPSHOT. Names that are blank, not three parts, have a non-integer major or minor, or
     * end in anything else come back unchanged.
     */
    private String convertToCubaVersion(String version) {
        if (StringUtils.isBlank(version)) {
            return version;
        }
        String[] majorMinorVersion = version.split("\\.");
        if (majorMinorVersion.length != 3) {
            return version;
        }
        String major = majorMinorVersion[0];
        String minor = majorMinorVersion[1];
        //is numeric
        if (Ints.tryParse(major) == null || Ints.tryParse(minor) == null) {
            return version;
        }
        return "S".equals(majorMinorVersion[2]) ? major + "." + minor + "-SNAPSHOT" : version;
    }

    private boolean isUnbounded(String version) {
        return "unbounded".equals(version);
    }

    private DirectoryStream.Filter<Path> getDirectoriesPathFilter() {
        return new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                // Directories whose names start with a dot are skipped as hidden.
                return Files.isDirectory(entry)
                        && !entry.getFileName().toString().startsWith(".");
            }
        };
    }

    public Path getTemplatePath(String templateName) {
        Path templatePath = null;
        Project project = beanProvider.getBeanOrNull(Project.class);
        if (project != null) {
            templatePath = project.getBaseProjectsGroup().getTemplatesRoot().resolve(templateName);
        }
        // The project path is used only if it exists; the Studio fallback path is returned without
        // an existence check.
        if (templatePath == null || !Files.exists(templatePath)) {
            templatePath = Paths.get(Studio.getTemplatesPath().toString(), templateName);
        }
        return templatePath;
    }

    /**
     * Exposed to templates as today, so a template can read values such as today.year or call
     * today.format with a SimpleDateFormat pattern.
     */
    private class TodayBinding {
        private Calendar calendar;

        public TodayBinding(Calendar calendar) {
            this.calendar = calendar;
        }

        public int getYear() {
            return calendar.get(Calendar.YEAR);
        }

        public int getMonth() {
            return calendar.get(Calendar.MONTH) + 1; //January is 0
        }

        public int getDay() {
            return calendar.get(Calendar.DAY_OF_MONTH);
        }

        public int getHour() {
            // Value on the 12-hour clock, from 0 to 11.
            return calendar.get(Calendar.HOUR);
        }

        public int getHour24() {
            return calendar.get(Calendar.HOUR_OF_DAY);
        }

        public int getMinute() {
            return calendar.get(Calendar.MINUTE);
        }

        public int getSecond() {
            return calendar.get(Calendar.SECOND);
        }

        public String format(String format) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            // Formats in the calendar's own time zone rather than the JVM default.
            simpleDateFormat.setTimeZone(calendar.getTimeZone());
            return simpleDateFormat.format(calendar.getTime());
        }
    }

    /**
     * Exposed to templates as project, so they can read project.name.
     */
    private class ProjectBinding {
        private String name;

        public ProjectBinding(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
