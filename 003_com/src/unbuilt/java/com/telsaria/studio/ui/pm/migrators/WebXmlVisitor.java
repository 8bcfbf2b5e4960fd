/*
 * Visits files during a walk and upgrades each web.xml, matched case-insensitively, to the Servlet
 * 3.0 descriptor. Any javaee web-app_X_Y.xsd reference is rewritten to web-app_3_0.xsd, and the
 * root version becomes 3.0. The servlet named app_servlet gets async-supported set to true. A file
 * is rewritten only when at least one of these changes applied. Every call, including calls for
 * other files, returns CONTINUE so the walk goes on.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.common.StudioFiles;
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

public class WebXmlVisitor extends SimpleFileVisitor {

    private DeploymentService writer;
    private Project project;

    public WebXmlVisitor(DeploymentService writer, Project project) {
        this.writer = writer;
        this.project = project;
    }

    public FileVisitResult migrateWebXml(Path file, BasicFileAttributes attrs) {
        if ("web.xml".equalsIgnoreCase(file.getFileName().toString())) {
            String src = StudioFiles.readString(file);
            // The schema swap works on the raw text before parsing, and any text difference counts
            // as a change. A file that already refers to web-app_3_0.xsd yields identical text.
            String modified = useWeb30Schema(src);

            boolean changed = !Objects.equals(src, modified);

            Document doc = StudioXml.parseDocument(modified, "web-app");
            Element webApp = doc.getDocumentElement();
            if (!Objects.equals(webApp.getAttribute("version"), "3.0")) {
                changed = true;
                webApp.setAttribute("version", "3.0");
            }

            // With the javaee namespace bound as the default, only servlet elements in that
            // namespace match. In a descriptor without it, the result is null and the async step
            // is skipped.
            XPathWrapper cubaServletEvalXPath = new XPathWrapper("/:web-app/:servlet[:servlet-name='app_servlet']")
                    .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee");
            Element cubaServletElement = cubaServletEvalXPath.evaluateAsElement(doc);
            if (cubaServletElement != null) {
                Element asyncSupported = DomUtil.getChild(cubaServletElement, "async-supported");
                // A missing element is appended. Any other text, such as false, is overwritten.
                // Surrounding whitespace is trimmed first, so " true " already counts as set.
                if (asyncSupported == null || !"true".equals(StringUtils.trim(DomUtil.getText(asyncSupported)))) {
                    changed = true;
                    if (asyncSupported == null) {
                        asyncSupported = DomUtil.appendChild(cubaServletElement, "async-supported");
                    }
                    DomUtil.setText(asyncSupported, "true");
                }
            }

            if (changed) {
                String formatted = StudioXml.toXml(doc, project);
                writer.writeFile(file, formatted);
            }
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Any two-part version matches. For example, web-app_2_5.xsd becomes web-app_3_0.xsd.
     */
    private String useWeb30Schema(String src) {
        return Pattern.compile("(?:http://java.sun.com/xml/ns/javaee/web-app_(?:\\d+_\\d+)\\.xsd)").matcher(src)
                .replaceAll("http://java.sun.com/xml/ns/javaee/web-app_3_0.xsd");
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) {
        return migrateWebXml((Path) file, attrs);
    }
}
