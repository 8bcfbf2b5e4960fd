/*
 * Fills Groovy text templates from a map of values and returns the text or saves it as a file in
 * the IDE's virtual file system. Template files are read by path, or by a name resolved under the
 * Studio templates directory, and then go through processString, which picks the Groovy engine by
 * template length. Comment templates take their own route: processCommentString builds a date,
 * user and project binding and renders it through a binding that writes unknown variables back
 * unchanged. getTemplatePaths picks the template folders whose names match a version, looking
 * first under a projects group and then in the Studio templates.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.base.BaseProjectsGroup;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.VersionRangeUtils;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import groovy.text.SimpleTemplateEngine;
import groovy.text.StreamingTemplateEngine;

import java.io.File;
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class TemplateEngine {

    private Logger log = Logger.getInstance(getClass());

    /**
     * Looked up through the project's component container; the no-argument form returns the
     * application-wide service.
     */
    public static TemplateEngine getInstance(Project project) {
        return project.getComponent(TemplateEngine.class);
    }

    /**
     * The engine holds no project state, so callers without a project share the application's
     * instance.
     */
    public static TemplateEngine getInstance() {
        return ServiceManager.getService(TemplateEngine.class);
    }

    /**
     * The name is resolved with getTemplatePath, and the whole file is read into memory before it
     * is rendered.
     */
    public String processFile(String template, Map<String, Object> data) {
        String content = StudioFiles.readString(getTemplatePath(template));
        return processString(content, data);
    }

    public String processFile(Path template, Map<String, Object> data) {
        String content = StudioFiles.readString(template);
        return processString(content, data);
    }

    /**
     * Every date and time field comes from one Calendar taken at call time, so they all describe
     * the same instant. Two styles are offered: objects reached by property, such as
     * "project.name", "today.year" or "today.format(...)", and flat upper-case names such as DATE
     * or MONTH_NAME_FULL. DATE, TIME and the month names follow the JVM's default locale.
     */
    public Map<String, Object> getCommentsBinding(String packageName, String projectName) {
        Calendar calendar = new GregorianCalendar();
        TodayBinding today = new TodayBinding(calendar);

        Map<String, Object> data = new HashMap<>();
        data.put("project", new ProjectBinding(projectName));
        data.put("today", today);
        data.put("username", System.getProperty("user.name"));

        data.put("PACKAGE_NAME", packageName);
        data.put("USER", System.getProperty("user.name"));
        data.put("DATE", DateFormat.getDateInstance(DateFormat.SHORT).format(calendar.getTime()));
        data.put("TIME", DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime()));
        data.put("YEAR", today.getYear());
        // MONTH is one-based, so March gives 3; HOUR is the 24-hour value, from 0 to 23.
        data.put("MONTH", today.getMonth());
        data.put("MONTH_NAME_SHORT", new SimpleDateFormat("MMM").format(calendar.getTime()));
        data.put("MONTH_NAME_FULL", new SimpleDateFormat("MMMM").format(calendar.getTime()));
        data.put("DAY", today.getDay());
        data.put("HOUR", today.getHour24());
        data.put("MINUTE", today.getMinute());
        data.put("PROJECT_NAME", projectName);
        // VCS_ID is bound to the literal "$Id$", which lets processCommentString keep that marker
        // away from the template parser and still restore it in the output.
        data.put("VCS_ID", "$Id$");

        return data;
    }

    /**
     * Renders the template and saves the text as fileName in dir, returning the saved file; a
     * failed save is logged with the template path and rethrown unchecked.
     */
    public File processFile(Path template, VirtualFile dir, String fileName, Map<String, Object> data) {
        String content = StudioFiles.readString(template);

        content = processString(content, data);
        try {
            return CubaVfsUtil.saveContent(dir, fileName, content);
        } catch (Exception e) {
            log.warn("Unable to process file: " + template, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * A null or empty comment is returned as given. Otherwise every "$Id$" is first rewritten to
     * "${VCS_ID}", because the parser would read "$Id" as a variable; VCS_ID is bound to "$Id$",
     * so the marker comes out unchanged.
     */
    public String processCommentString(String comment, String packageName, String projectName) {
        if (!Strings.isNullOrEmpty(comment)) {
            String VCS_ID = "VCS_ID";

            try (Writer writer = new StringWriter()) {
                processStringWithFallback(comment.replace("$Id$", "${" + VCS_ID + "}"), getCommentsBinding(packageName, projectName), writer);
                return writer.toString();

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return comment;
    }

    public String processString(String template, Map<String, Object> data) {
        try (Writer writer = new StringWriter()) {
            processString(template, data, writer);
            return writer.toString();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    //Used for comment strings
    public void processStringWithFallback(String template, Map<String, Object> data, Writer writer) {
        // Always uses the simple engine, whatever the length, and wraps the data in
        // TemplateBinding so that a missing variable prints as "${name}" instead of failing.
        SimpleTemplateEngine engine = new SimpleTemplateEngine();

        try {
            engine.createTemplate(template)
                    .make(new TemplateBinding(data))
                    .writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Here a variable missing from data fails the whole template, unlike in
     * processStringWithFallback.
     */
    public void processString(String template, Map<String, Object> data, Writer writer) {
        groovy.text.TemplateEngine engine;
        // SimpleTemplateEngine turns the text into script source with string constants, which the
        // class-file format limits to 65535 bytes each, so longer templates go to the streaming
        // engine.
        if (template.length() < 65535) {
            engine = new SimpleTemplateEngine();
        } else {
            engine = new StreamingTemplateEngine();
        }

        try {
            engine.createTemplate(template)
                    .make(data)
                    .writeTo(writer);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The result is never empty: the matching version folders under the group's templates root,
     * else those in the Studio templates, else the single path templateDirName/version under the
     * Studio templates, which is not checked to exist. A blank version matches nothing in the
     * first two steps and so falls to the last.
     */
    @Nonnull
    public Set<Path> getTemplatePaths(BaseProjectsGroup group, String templateDirName, String version) {
        // First try to find versioned structure we need in group path
        Path templatePath = group.getTemplatesRoot().resolve(templateDirName);

        Set<Path> res = findVersionedSubPath(templatePath, version);

        // If not found, try to get it from Studio template location
        if (res.isEmpty()) {
            Path studioTemplatePath = Paths.get(Studio.getTemplatesPath().toString()).resolve(templateDirName);
            res = findVersionedSubPath(studioTemplatePath, version);
        }

        // If still not found, get it from the Studio template location with the given version
        if (res.isEmpty()) {
            res = new LinkedHashSet<>();
            res.add(Paths.get(Studio.getTemplatesPath().toString(), templateDirName).resolve(version));
        }

        return res;
    }

    /**
     * Lists the directories directly under sourcePath and keeps those whose name VersionRangeUtils
     * accepts as a range holding version, in listing order. A missing or unreadable folder is
     * logged and yields what was gathered so far, so the caller can fall through to its next
     * location.
     */
    private Set<Path> findVersionedSubPath(Path sourcePath, String version) {
        if (StringUtils.isBlank(version))
            return Collections.emptySet();

        Set<Path> res = new LinkedHashSet<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourcePath, getDirectoriesPathFilter())) {
            for (Path child : stream) {
                String pathName = child.getFileName().toString();
                if (VersionRangeUtils.versionMatchesRange(version, pathName))
                    res.add(sourcePath.resolve(pathName));
            }
        } catch (IOException e) {
            log.warn("Unable to list files under template path", e);
        }
        return res;
    }

    private DirectoryStream.Filter<Path> getDirectoriesPathFilter() {
        return new DirectoriesFilter();
    }

    /**
     * The result is not checked to exist, so a wrong name only fails later, when the file is read.
     */
    public Path getTemplatePath(String template) {
        Path path = null;

        if (path == null || !Files.exists(path)) {
            //try to find in template dir of plugin
            path = Studio.getTemplatesPath().resolve(template);
        }

        return path;
    }

    /**
     * Bound as "today"; templates read its getters as properties, so "today.year" calls getYear.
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

        /**
         * Twelve-hour clock, 0 to 11; getHour24 gives 0 to 23.
         */
        public int getHour() {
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

        /**
         * Formats the captured instant with a SimpleDateFormat pattern in the calendar's own time
         * zone; for example "yyyy" gives the four-digit year.
         */
        public String format(String format) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            simpleDateFormat.setTimeZone(calendar.getTimeZone());
            return simpleDateFormat.format(calendar.getTime());
        }
    }

    /**
     * Bound as "project", so templates read the name as project.name.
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

    /**
     * The values of a comment template. A variable the map does not hold is the fallback: it is
     * written back as it stands ("${name}") instead of failing the whole comment.
     */
    private static class TemplateBinding extends LinkedHashMap<String, Object> {
        TemplateBinding(Map<String, Object> data) {
            super(data);
        }

        /**
         * Claiming every key stops the template binding from treating any name as unbound, so
         * every lookup reaches get below.
         */
        @Override
        public boolean containsKey(Object key) {
            return true;
        }

        /**
         * For a missing key AUTHOR the output is "${AUTHOR}"; a key that is present with a null
         * value still yields null.
         */
        @Override
        public Object get(Object key) {
            return super.containsKey(key) ? super.get(key) : "${" + key + "}";
        }
    }

    /**
     * Lets only directories through, for the versioned template folders.
     */
    private static class DirectoriesFilter implements DirectoryStream.Filter<Path> {
        @Override
        public boolean accept(Path entry) {
            return Files.isDirectory(entry);
        }
    }
}
