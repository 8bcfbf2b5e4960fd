/*
 * Keeps project-level settings, screen designer presentation state and per-database script
 * exclusions in one XML file in the project folder, under a root element named studio. Each method
 * resolves that file from the project path and parses it with XmlUtils. It then finds or creates
 * the nested elements it owns, and for writes it serializes the whole document and passes the
 * bytes to the ManagedFileOperations writer. Readers return empty results or null when the file or
 * a section is missing. Each writer changes only its own section and leaves the others as parsed.
 */
package com.telsaria.studio.backend.settings;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.ManagedFileOperations;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and stores settings in file which is located in the project root folder.
 */
public class SettingsStorage {

    public static final String SETTINGS_FILE_NAME = "studio-settings.xml";
    public static final String ROOT_ELEMENT_NAME = "studio";

    private final ManagedFileOperations writer;

    public SettingsStorage(ManagedFileOperations writer) {
        this.writer = writer;
    }

    private Path resolvePath(String projectPath) {
        return Paths.get(projectPath, SETTINGS_FILE_NAME);
    }

    public void applySettings(Project project) {
        // Reads the file and passes every entry to the project's settings through putAll; a
        // missing file adds nothing.
        ListMultimap<String, HotDeployMapping> data = readSettings(project.getPath());
        project.getSettings().putAll(data);
    }

    public ListMultimap<String, HotDeployMapping> readSettings(String projectPath) {
        ListMultimap<String, HotDeployMapping> result = ArrayListMultimap.create();
        Path file = resolvePath(projectPath);
        if (!Files.exists(file))
            return result;

        Document document = XmlUtils.readDocument(file, ROOT_ELEMENT_NAME);

        Element settingsElement = findElement(document.getDocumentElement(), "settings");
        if (settingsElement == null)
            return result;

        // Only direct children of settings count; each child's tag name is the key and its text
        // the value, marked as project scope, so a theme child holding dark yields theme mapped to
        // dark.
        for (Element e : DomUtil.getChildren(settingsElement)) {
            result.put(e.getTagName(), new HotDeployMapping(DomUtil.getText(e), SettingScope.PROJECT));
        }

        return result;
    }

    public void writeSettings(ListMultimap<String, HotDeployMapping> settings, String projectPath) {
        Path file = resolvePath(projectPath);

        Document document = XmlUtils.readDocument(file, ROOT_ELEMENT_NAME);
        Element root = document.getDocumentElement();
        // If the parsed document has no root, or a root with another name, a fresh studio element
        // is created and appended as the root.
        if (root == null || !root.getNodeName().equals(ROOT_ELEMENT_NAME)) {
            root = document.createElement(ROOT_ELEMENT_NAME);
            document.appendChild(root);
        }

        Element settingsElement = getOrCreateElement(root, "settings");
        if (settingsElement == null) {
            return;
        }

        List<Element> items = DomUtil.getChildren(settingsElement);
        // Only project-scope entries are persisted; entries of other scopes are left out of the
        // file.
        ListMultimap<String, HotDeployMapping> filteredSettings =
                SettingsFlags.filterByScope(settings, SettingScope.PROJECT);
        // When the file holds no items and there is nothing to store, the method returns before
        // writing, so the file is not touched.
        if (items.isEmpty() && filteredSettings.isEmpty()) {
            return;
        }
        // Old items are removed before the new ones are added, so the section ends up holding
        // exactly the filtered entries, with a repeated key written as repeated elements.
        for (Element item : items) {
            settingsElement.removeChild(item);
        }
        for (Map.Entry<String, HotDeployMapping> entry : filteredSettings.entries()) {
            Element e = DomUtil.appendChild(settingsElement, entry.getKey());
            DomUtil.setText(e, entry.getValue().getValue());
        }

        byte[] content = XmlUtils.writeDocument(document, null);
        writer.writeFile(file, content);
    }

    /**
     * Matches the screen entry by module and reference. A null presentation removes the entry, and
     * a new entry is created carrying only the non-default attributes. An existing entry has
     * presentSize and previewMode brought in line with the presentation, and the document is
     * written back only when one of these steps set isChanged.
     */
    public void setScreenPresentation(Project project,
                                      String module, String path,
                                      @Nullable ScreenPresentation presentation) {
        Path file = resolvePath(project.getPath());
        Document document = XmlUtils.readDocument(file, ROOT_ELEMENT_NAME);
        Element screenElement = findScreenElement(module, path, document);

        boolean isChanged = false;

        if (screenElement == null) {
            if (presentation != null) {
                Element parent = getOrCreateElement(document.getDocumentElement(), "screenDesigner");
                screenElement = DomUtil.appendChild(parent, "screen");
                screenElement.setAttribute("module", module);
                screenElement.setAttribute("reference", path);
                // An empty size is stored as no attribute at all, and previewMode is written only
                // when true, so default values leave the element with just module and reference.
                String presentSize = Strings.emptyToNull(presentation.getPresentSize());
                if (presentSize != null) {
                    screenElement.setAttribute("presentSize", presentSize);
                }
                if (presentation.isPreviewMode()) {
                    screenElement.setAttribute("previewMode", "true");
                }

                isChanged = true;
            }
        } else {
            if (presentation == null) {
                Node parentNode = screenElement.getParentNode();
                parentNode.removeChild(screenElement);
                isChanged = true;
            } else {
                String existPresentSize = screenElement.getAttribute("presentSize");
                if (!Objects.equals(existPresentSize, presentation.getPresentSize())) {
                    // A differing size replaces the attribute, or removes it when the new size is
                    // null or empty.
                    String presentSize = Strings.emptyToNull(presentation.getPresentSize());
                    if (presentSize != null) {
                        screenElement.setAttribute("presentSize", presentSize);
                    } else {
                        screenElement.removeAttribute("presentSize");
                    }
                    isChanged = true;
                }
                // parseBoolean reads a missing attribute as false, so only a stored "true", in any
                // case, counts as preview mode.
                boolean existPreviewMode = Boolean.parseBoolean(screenElement.getAttribute("previewMode"));
                if (existPreviewMode != presentation.isPreviewMode()) {
                    if (presentation.isPreviewMode()) {
                        screenElement.setAttribute("previewMode", "true");
                    } else {
                        screenElement.removeAttribute("previewMode");
                    }
                    isChanged = true;
                }
            }
        }

        if (isChanged) {
            byte[] content = XmlUtils.writeDocument(document, null);
            writer.writeFile(file, content);
        }
    }

    @Nullable
    public ScreenPresentation getScreenPresentation(Project project, String module, String path) {
        Document document = openDocument(project.getPath(), true);
        if (document == null) {
            return null;
        }
        Element screenElement = findScreenElement(module, path, document);
        if (screenElement == null) {
            return null;
        }
        ScreenPresentation presentation = new ScreenPresentation();
        // A missing presentSize attribute comes back as an empty string, not null, because DOM
        // getAttribute returns "" for absent attributes.
        presentation.setPresentSize(screenElement.getAttribute("presentSize"));
        presentation.setPreviewMode(Boolean.parseBoolean(screenElement.getAttribute("previewMode")));
        return presentation;
    }

    /**
     * Returns the first screen element under screenDesigner whose module and reference attributes
     * equal the arguments, or null when the root, the section or a match is missing.
     */
    private Element findScreenElement(String module, String path, Document document) {
        Element root = document.getDocumentElement();
        if (root == null)
            return null;
        Element parent = DomUtil.getChild(root, "screenDesigner");
        if (parent == null)
            return null;
        for (Element e : DomUtil.getChildren(parent, "screen")) {
            if (Objects.equals(module, e.getAttribute("module"))
                    && Objects.equals(path, e.getAttribute("reference"))) {
                return e;
            }
        }
        return null;
    }

    /**
     * Resolves the settings file and parses it; with requireExisting true, a missing file returns
     * null instead of reaching XmlUtils.
     */
    @Nullable
    private Document openDocument(String projectPath, boolean requireExisting) {
        Path file = resolvePath(projectPath);
        if (requireExisting && !Files.exists(file)) {
            return null;
        }
        return XmlUtils.readDocument(file, ROOT_ELEMENT_NAME);
    }

    public Map<String, String> readDbScriptExcludes(DatabaseType dbType, String projectPath) {
        Map<String, String> result = new LinkedHashMap<>();

        Path file = resolvePath(projectPath);
        if (!Files.exists(file))
            return result;

        Document document = XmlUtils.readDocument(file, ROOT_ELEMENT_NAME);

        // Exclusions are kept per database type under dbScripts/excludes/<type id>, so the list
        // for each type is read and written independently of the others.
        Element excludesElement = findElement(document.getDocumentElement(), "dbScripts", "excludes", dbType.getId());
        if (excludesElement == null)
            return result;

        for (Element e : DomUtil.getChildren(excludesElement)) {
            if (!"item".equals(e.getNodeName()))
                continue;
            // Each item maps its name attribute to its trimmed text, with null text becoming
            // empty; a repeated name keeps its first position in the map but takes the later
            // value.
            result.put(e.getAttribute("name"), StringUtils.defaultString(DomUtil.getText(e)).trim());
        }

        return result;
    }

    public void writeDbScriptExcludes(Map<String, String> excludes, DatabaseType dbType, String projectPath) {
        Path file = resolvePath(projectPath);

        Document document = XmlUtils.readDocument(file, ROOT_ELEMENT_NAME);
        Element root = document.getDocumentElement();
        if (root == null || !root.getNodeName().equals(ROOT_ELEMENT_NAME)) {
            root = document.createElement(ROOT_ELEMENT_NAME);
            document.appendChild(root);
        }

        Element excludesElement = getOrCreateElement(root, "dbScripts", "excludes", dbType.getId());
        if (excludesElement == null) {
            return;
        }

        List<Element> items = DomUtil.getChildren(excludesElement);

        // As in writeSettings, nothing is written when the existing section and the new map are
        // both empty.
        if (items.isEmpty() && excludes.isEmpty()) {
            return;
        }
        for (Element item : items) {
            excludesElement.removeChild(item);
        }
        for (Map.Entry<String, String> entry : excludes.entrySet()) {
            Element e = document.createElement("item");
            e.setAttribute("name", entry.getKey());
            // Values are trimmed, with null stored as an empty string, and wrapped in CDATA so
            // text containing markup characters is written unescaped.
            e.appendChild(document.createCDATASection(StringUtils.defaultString(entry.getValue()).trim()));
            excludesElement.appendChild(e);
        }

        byte[] content = XmlUtils.writeDocument(document, null);
        writer.writeFile(file, content);
    }

    /**
     * Walks down one child name per step, returning the root for an empty path and null as soon as
     * any level is missing; findElement(root, "a", "b") looks for a, then b inside it.
     */
    @Nullable
    private Element findElement(Element root, String... path) {
        if (root == null) {
            return null;
        }
        if (path.length == 0) {
            return root;
        }
        Element currentElement = DomUtil.getChild(root, path[0]);
        return currentElement == null ? null : findElement(currentElement, Arrays.copyOfRange(path, 1, path.length));
    }

    /**
     * Like findElement, but each missing level is created and appended as the last child before
     * descending, so with a non-null root the walk always ends at an element.
     */
    private Element getOrCreateElement(Element root, String... path) {
        if (path.length == 0) {
            return root;
        }
        Element currentElement = DomUtil.getChild(root, path[0]);
        if (currentElement == null) {
            currentElement = root.getOwnerDocument().createElement(path[0]);
            root.appendChild(currentElement);
        }
        return getOrCreateElement(currentElement, Arrays.copyOfRange(path, 1, path.length));
    }
}
