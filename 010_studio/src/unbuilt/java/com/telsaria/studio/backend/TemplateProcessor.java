/*
 * Renders Groovy text templates from strings or files against a map model, writing file output
 * through the ProjectFileService. Template paths are looked up first under the current project's
 * templates root, found through the ServiceLocator on each call, then under the application
 * templates directory. buildTemplateModel supplies the standard variables. findTemplateFiles picks
 * template entries whose names are a version or version range matching a given studio version.
 */
package com.telsaria.studio.backend;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.AppDirectories;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.ServiceLocator;
import com.telsaria.studio.common.model.Project;

import groovy.text.SimpleTemplateEngine;
import groovy.text.StreamingTemplateEngine;
import groovy.text.TemplateEngine;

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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateProcessor {

    private ProjectFileService writer;
    private ServiceLocator services;
    private Logger log = LoggerFactory.getLogger(getClass());

    public TemplateProcessor(ProjectFileService writer, ServiceLocator services) {
        this.services = services;
        this.writer = writer;
    }

    /**
     * Resolves the path through the project and then the application template roots before
     * reading; the Path overload reads exactly the given file.
     */
    public String renderResource(String path, Map<String, Object> model) {
        String template = FileUtils2.readFile(resolveTemplatePath(path));
        return render(template, model);
    }

    public String renderResource(Path path, Map<String, Object> model) {
        return render(FileUtils2.readFile(path), model);
    }

    public Map<String, Object> buildTemplateModel(String packageName, String projectName) {
        // One Calendar instant feeds every date and time value, so DATE, YEAR, HOUR and the rest
        // describe the same moment; the model offers both object-style names (project, today,
        // username) and flat upper-case strings.
        Calendar now = new GregorianCalendar();
        Map<String, Object> templateBinding = new HashMap<>();
        DateVariables dateVars = new DateVariables(this, now);

        templateBinding.put("project", new ProjectVariables(this, projectName));
        templateBinding.put("today", dateVars);
        templateBinding.put("username", System.getProperty("user.name"));

        templateBinding.put("PACKAGE_NAME", packageName);
        templateBinding.put("USER", System.getProperty("user.name"));
        // DATE and TIME use the default locale's short formats, and the month names follow the
        // default locale too.
        templateBinding.put("DATE", DateFormat.getDateInstance(DateFormat.SHORT).format(now.getTime()));
        templateBinding.put("TIME", DateFormat.getTimeInstance(DateFormat.SHORT).format(now.getTime()));
        templateBinding.put("YEAR", dateVars.getYear());
        templateBinding.put("MONTH", dateVars.getMonth());
        templateBinding.put("MONTH_NAME_SHORT", new SimpleDateFormat("MMM").format(now.getTime()));
        templateBinding.put("MONTH_NAME_FULL", new SimpleDateFormat("MMMM").format(now.getTime()));
        templateBinding.put("DAY", dateVars.getDay());
        templateBinding.put("HOUR", dateVars.getHour24());
        templateBinding.put("MINUTE", dateVars.getMinute());
        templateBinding.put("PROJECT_NAME", projectName);
        // VCS_ID is the literal text $Id$, which renderOrKeep uses to put the keyword back into
        // its output.
        templateBinding.put("VCS_ID", "$Id$");
        return templateBinding;
    }

    public void renderToFile(String path, Path outputPath, Map<String, Object> templateBinding) {
        renderFileTo(resolveTemplatePath(path), outputPath, templateBinding);
    }

    public void renderFileTo(Path source, Path target, Map<String, Object> templateBinding) {
        String template = FileUtils2.readFile(source);
        String rendered = render(template, templateBinding);
        // Only write failures are logged, with the source path, then rethrown wrapped; errors
        // while reading or rendering propagate unlogged.
        try {
            writer.writeFile(target, rendered);
        } catch (Exception e) {
            log.error("Unable to process file {}", source);
            throw new RuntimeException(e);
        }
    }

    /**
     * If passed string is null or empty returns this string. If is not empty renders it,
     * replacing $Id$ with the VCS_ID variable.
     *
     * @param fileHeaderTemplate File header template or empty string
     * @return Rendered file header
     */
    public String renderOrKeep(String fileHeaderTemplate, String packageName, String projectName) {
        if (!Strings.isNullOrEmpty(fileHeaderTemplate)) {
            try (Writer out = new StringWriter()) {
                // $Id$ becomes ${VCS_ID} because the engine would otherwise read $Id as a variable
                // reference; the substituted value is the literal $Id$, so the keyword survives
                // rendering.
                renderTo(fileHeaderTemplate.replace("$Id$", "${VCS_ID}"), buildTemplateModel(packageName, projectName), out);
                return out.toString();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return fileHeaderTemplate;
    }

    public String render(String template, Map<String, Object> model) {
        try (Writer out = new StringWriter()) {
            renderStreaming(template, model, out);
            return out.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void renderTo(String template, Map<String, Object> templateBinding, Writer out) {
        // Unlike render, this always uses SimpleTemplateEngine and wraps the model in a
        // TemplateBinding.
        SimpleTemplateEngine engine = new SimpleTemplateEngine();
        try {
            engine.createTemplate(template).make(new TemplateBinding(this, templateBinding)).writeTo(out);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void renderStreaming(String template, Map<String, Object> templateBinding, Writer out) {
        TemplateEngine engine;
        // Templates shorter than 65535 characters use SimpleTemplateEngine and longer ones
        // StreamingTemplateEngine, so a 70,000-character template streams; the model map is passed
        // straight to make.
        if (template.length() < 65535) {
            engine = new SimpleTemplateEngine();
        } else {
            engine = new StreamingTemplateEngine();
        }
        try {
            engine.createTemplate(template).make(templateBinding).writeTo(out);
        } catch (ClassNotFoundException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    private DirectoryStream.Filter<Path> templateFilter() {
        return new TemplateFileFilter(this);
    }

    public Path resolveTemplatePath(String filePath) {
        Path p = null;
        Project project = services.find(Project.class);
        if (project != null) {
            p = project.getBaseProjectsGroup().getTemplatesRoot().resolve(filePath);
        }
        // Falls back to the application templates directory when no Project is registered or the
        // file is missing under the project root; the fallback path is returned even if it does
        // not exist.
        if (p == null || !Files.exists(p)) {
            p = Paths.get(AppDirectories.getTemplatesDir().toString(), filePath);
        }
        return p;
    }

    /**
     * Search order is the project templates root, then the application templates directory, then a
     * single unchecked path <app templates>/<path>/<studio_version>, so the set is never empty. A
     * missing directory makes newDirectoryStream throw, which listTemplates logs and treats as no
     * match.
     */
    @Nonnull
    public Set<Path> findTemplateFiles(String path, String studio_version) {
        Set<Path> result = new LinkedHashSet<>();
        Project appModel = services.find(Project.class);
        if (appModel != null) {
            result = listTemplates(
                    appModel.getBaseProjectsGroup().getTemplatesRoot().resolve(path),
                    studio_version);

        }
        if (result.isEmpty()) {
            result = listTemplates(
                    Paths.get(AppDirectories.getTemplatesDir().toString()).resolve(path),
                    studio_version);
        }
        if (result.isEmpty()) {
            result.add(
                    Paths.get(AppDirectories.getTemplatesDir().toString(), path).resolve(studio_version));
        }
        return result;
    }

    private Set<Path> listTemplates(Path dir, String studio_version) {
        // A blank studio version matches nothing, which sends findTemplateFiles to its final
        // fallback.
        if (StringUtils.isBlank(studio_version)) {
            return new LinkedHashSet<>();
        }
        Set<Path> result = new LinkedHashSet<>();
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir, templateFilter())) {
            for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext(); ) {
                Path path = iterator.next();
                File f = path.toFile();
                String fileName = f.getName();
                String templateVersion = fileName;
                // The whole entry name is treated as the version spec, so entries are named like
                // 7.1 or 7.0-7.2.
                if (matchesVersion(studio_version, templateVersion)) {
                    result.add(dir.resolve(fileName));
                }
            }
        } catch (IOException e) {
            log.error("Unable to list files under template path", e);
        }
        return result;
    }

    public boolean matchesVersion(String studio_version, String templateVersion) {
        // A name with a dash is a range low-high, inclusive at both ends, with the literal
        // unbounded for an open end: unbounded-7.2 matches up to 7.2, and 7.0-unbounded matches
        // from 7.0 on. A split into other than two parts fails. A name without a dash must equal
        // the version after normalizing, and only the range case first passes the studio version
        // through toComparableVersion.
        if (templateVersion.contains("-")) {
            studio_version = ProjectUtils.toComparableVersion(studio_version);
            String[] split = templateVersion.split("-");
            if (split.length == 2) {
                final String lowerBound = normalizeVersion(split[0]),
                        higherBound = normalizeVersion(split[1]);
                if (isUnbounded(lowerBound) && !isUnbounded(higherBound)) {
                    if (ProjectUtils.compareVersions(studio_version, higherBound) <= 0) {
                        return true;
                    }
                } else if (isUnbounded(higherBound) && !isUnbounded(lowerBound)) {
                    if (ProjectUtils.compareVersions(studio_version, lowerBound) >= 0) {
                        return true;
                    }
                } else if (ProjectUtils.compareVersions(studio_version, higherBound) <= 0 &&
                        ProjectUtils.compareVersions(studio_version, lowerBound) >= 0) {
                    return true;
                }
            }
            return false;
        }
        return ProjectUtils.compareVersions(studio_version, normalizeVersion(templateVersion)) == 0;
    }

    /**
     * Turns the x.y.S shorthand into x.y-SNAPSHOT when x and y are integers, e.g. 7.3.S becomes
     * 7.3-SNAPSHOT; 7.3.1, a.3.S and blank values are returned unchanged. The shorthand lets a
     * range bound name a snapshot without a dash that would split the range.
     */
    private String normalizeVersion(String studio_version) {
        if (StringUtils.isBlank(studio_version))
            return studio_version;
        String[] split = studio_version.split("\\.");
        if (split.length != 3)
            return studio_version;

        String major = split[0];
        String minor = split[1];

        if (Ints.tryParse(major) != null && Ints.tryParse(minor) != null) {
            if ("S".equals(split[2])) {
                return major + "." + minor + "-SNAPSHOT";
            }
            return studio_version;
        }
        return studio_version;
    }

    private boolean isUnbounded(String lowerBound) {
        return "unbounded".equals(lowerBound);
    }
}
