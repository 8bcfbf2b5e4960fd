/*
 * Walks a directory tree and upgrades each file named web.xml, in any letter case, to Servlet 3.0.
 * The schema location is rewritten as text, the parsed root gets version="3.0", and the
 * app_servlet servlet gets async-supported set to true. A file is written back only when one of
 * these steps changed it, and the walk always continues.
 */
package com.telsaria.studio.ui.migration;

import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.Project;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WebXmlVisitor extends SimpleFileVisitor<Path> {

    private FileService fileStore;

    private Project project;

    public WebXmlVisitor(FileService fileStore, Project project) {
        this.fileStore = fileStore;
        this.project = project;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if ("web.xml".equalsIgnoreCase(file.getFileName().toString())) {
            String contents = FileUtils2.readText(file);
            String modified = normalizeSchemaVersion(contents);
            // The text replacement counts as a change on its own, so a file that differs only in
            // its schema URL is still written.
            boolean changed = !Objects.equals(contents, modified);

            Document doc = XmlParser.parseWithRoot(modified, "web-app");
            Element webAppElem = doc.getDocumentElement();
            String versionAttribute = webAppElem.getAttribute("version");
            // A missing version attribute reads as an empty string, which also fails this test and
            // is set to 3.0.
            if (!Objects.equals(versionAttribute, "3.0")) {
                webAppElem.setAttribute("version", "3.0");
                changed = true;
            }

            Element servletElement = new XPathWrapper(
                    "/:web-app/:servlet[:servlet-name='app_servlet']")
                    .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                    .evaluateAsElement(doc);
            if (servletElement != null) {
                Element asyncElement = DomUtil.getChild(servletElement, "async-supported");
                // The value is trimmed before the exact lowercase comparison, so " true " is kept
                // but TRUE is rewritten.
                if (asyncElement == null || !"true".equals(StringUtils.trim(DomUtil.getText(asyncElement)))) {
                    changed = true;
                    if (asyncElement == null) {
                        asyncElement = DomUtil.appendChild(servletElement, "async-supported");
                    }
                    DomUtil.setText(asyncElement, "true");
                }
            }

            if (changed) {
                String s = XmlParser.serialize(doc, project);
                fileStore.write(file, s);
            }
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Replaces any web-app_N_M.xsd URL under the Java EE namespace; for example, web-app_2_5.xsd
     * becomes web-app_3_0.xsd. A URL already at 3_0 is replaced by itself, so the text stays
     * equal.
     */
    private String normalizeSchemaVersion(String contents) {
        Pattern webXsdSchemaPattern = Pattern.compile("(?:http://java.sun.com/xml/ns/javaee/web-app_(?:\\d+_\\d+)\\.xsd)");
        Matcher matcher = webXsdSchemaPattern.matcher(contents);
        contents = matcher.replaceAll("http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd");
        return contents;
    }
}
