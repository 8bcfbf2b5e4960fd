/*
 * Rewrites each file named web.xml, in any letter case, that is met while walking a directory tree
 * so that it uses the 3.0 servlet schema. It changes three things: the schema location text, the
 * root version attribute (set to 3.0), and the async-supported element of the app_servlet servlet
 * (set to true). A modified flag collects changes from all three steps, so the file is printed and
 * written back through the FileProc only when something differs.
 */
package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebXmlUpdater extends SimpleFileVisitor {
    private FileProc fileWriter;
    private Project project;

    public WebXmlUpdater(FileProc fileWriter, Project project) {
        this.fileWriter = fileWriter;
        this.project = project;
    }

    public FileVisitResult visitWebXml(Path file, BasicFileAttributes attrs) {
        // Other files are skipped but the walk goes on, so one visitor instance covers a whole
        // directory tree.
        if (!"web.xml".equalsIgnoreCase(file.getFileName().toString()))
            return FileVisitResult.CONTINUE;

        // migration 6.2

        String content = FileUtils2.read(file);

        String updated = replaceWebAppSchema(content);

        // The schema change is detected on the raw text before parsing; the parse below reads the
        // updated text, so that change carries into the printed output.
        boolean modified = !Objects.equals(content, updated);

        Document document = StudioXml.parseSafe(updated, "web-app");
        Element webAppEl = document.getDocumentElement();

        if (!Objects.equals(webAppEl.getAttribute("version"), "3.0")) {
            webAppEl.setAttribute("version", "3.0");
            modified = true;
        }

        // The default javaee namespace is bound, so this matches only a servlet in that namespace
        // whose servlet-name is exactly app_servlet.
        XPathWrapper servletXpath = new XPathWrapper("/:web-app/:servlet"
                + "[:servlet-name='app_servlet']")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");
        Element servletEl = servletXpath.evaluateAsElement(document);
        if (servletEl != null) {
            Element asyncSupportedEl = DomUtil.getChild(servletEl, "async-supported");
            // Surrounding whitespace is trimmed, so text like " true " counts as already set and
            // does not mark the file modified.
            if (asyncSupportedEl == null || !"true".equals(StringUtils.trim(DomUtil.getText(asyncSupportedEl)))) {
                modified = true;
                if (asyncSupportedEl == null) {
                    asyncSupportedEl = DomUtil.appendChild(servletEl, "async-supported");
                }
                DomUtil.setText(asyncSupportedEl, "true");
            }
        }

        if (modified) {
            String updatedContent = StudioXml.print(document, project);
            fileWriter.writeString(file, updatedContent);
        }

        return FileVisitResult.CONTINUE;
    }

    private String replaceWebAppSchema(String content) {
        // Any two-number schema file name matches: web-app_2_5.xsd becomes web-app_3_0.xsd, and an
        // existing 3_0 name is replaced by itself, which leaves the content equal.
        return Pattern.compile("(?:http://java.sun.com/xml/ns/javaee/web-app_(?:\\d+_\\d+)\\.xsd)")
                .matcher(content)
                .replaceAll("http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd");
    }

    /**
     * The raw SimpleFileVisitor hands over an Object, which is cast to Path before delegating.
     */
    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
        return visitWebXml((Path) file, attrs);
    }
}
