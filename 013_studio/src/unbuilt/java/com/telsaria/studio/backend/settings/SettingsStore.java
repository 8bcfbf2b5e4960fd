/*
 * Reads and rewrites two sections of studio-settings.xml under a project root: the <settings>
 * children as project-scoped key/value pairs, and per-database <dbScripts>/<excludes>/<id> lists
 * of named items. Loads return empty results when the file or section is missing. Saves parse the
 * existing file, replace only the target section's children and write the whole document back
 * through the ProjectFileManager, so other sections keep their content. findElement and
 * getOrCreateElement walk an element path one name at a time for both sections.
 */
package com.telsaria.studio.backend.settings;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.DbType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads and writes the studio-settings.xml file which holds settings of the project
 */
public class SettingsStore {
    public static final String SETTINGS_FILE_NAME = "studio-settings.xml";

    public static final String ROOT_ELEMENT = "studio";
    private final ProjectFileManager fileStore;

    public SettingsStore(ProjectFileManager fileStore) {
        this.fileStore = fileStore;
    }

    private Path settingsPath(String rootPath) {
        return Paths.get(rootPath, SETTINGS_FILE_NAME);
    }

    /**
     * Each child of <settings> becomes one entry keyed by its tag name, with PROJECT scope;
     * repeated tags stay as several values, e.g. <a>1</a><a>2</a> gives a → [1, 2].
     */
    public ListMultimap<String, SettingValue> loadSettings(String rootPath) {
        ListMultimap<String, SettingValue> result = ArrayListMultimap.create();
        Path settingsPath = settingsPath(rootPath);
        if (!Files.exists(settingsPath)) {
            return result;
        }
        Document doc = StudioXml.parseSafe(settingsPath, ROOT_ELEMENT);
        Element settings = findElement(doc.getDocumentElement(), "settings");
        if (settings == null) {
            return result;
        }
        for (Element child : DomUtil.getChildren(settings)) {
            result.put(child.getTagName(), new SettingValue(DomUtil.getText(child), SettingsScope.PROJECT));
        }
        return result;
    }

    /**
     * Only PROJECT-scoped entries are written; USER ones stay out of the file.
     */
    public void saveSettings(ListMultimap<String, SettingValue> settings, String rootPath) {
        Path settingsPath = settingsPath(rootPath);
        Document doc = StudioXml.parseSafe(settingsPath, ROOT_ELEMENT);

        Element root = doc.getDocumentElement();
        // Starts a studio root when the parsed document has none or has a different one.
        if (root == null || !root.getNodeName().equals(ROOT_ELEMENT)) {
            root = doc.createElement(ROOT_ELEMENT);
            doc.appendChild(root);
        }

        Element settingsElement = getOrCreateElement(root, "settings");
        if (settingsElement == null) {
            return;
        }
        List<Element> children = DomUtil.getChildren(settingsElement);
        // Reassigns the parameter to a filtered copy, so the caller's multimap is not altered.
        settings = SettingsUtils.filterByScope(settings, SettingsScope.PROJECT);
        // With nothing to remove and nothing to add, return without writing, so no file is created
        // or rewritten.
        if (children.isEmpty() && settings.isEmpty()) {
            return;
        }
        // Every old child is dropped first, so the section ends up holding exactly the given
        // entries, in their entry order.
        for (Element child : children) {
            settingsElement.removeChild(child);
        }
        for (Map.Entry<String, SettingValue> entry : settings.entries()) {
            Element settingElement = DomUtil.appendChild(settingsElement, entry.getKey());
            DomUtil.setText(settingElement, entry.getValue().getValue());
        }
        fileStore.writeFile(settingsPath, StudioXml.print(doc, null));
    }

    /**
     * Returns map where keys are item names and values are the stored
     * db-scripts exclude texts for the given db type
     */
    public Map<String, String> loadDbScriptExcludes(DbType dbType, String rootPath) {
        // LinkedHashMap keeps the file's item order; a repeated name keeps its first position but
        // takes the later text.
        Map<String, String> result = new LinkedHashMap<>();
        Path settingsPath = settingsPath(rootPath);
        if (!Files.exists(settingsPath)) {
            return result;
        }
        Document doc = StudioXml.parseSafe(settingsPath, ROOT_ELEMENT);
        Element excludes =
                findElement(doc.getDocumentElement(), "dbScripts", "excludes", dbType.getId());
        if (excludes == null) {
            return result;
        }
        for (Element child : DomUtil.getChildren(excludes)) {
            // Only <item> children count; other elements under the excludes node are ignored.
            if (!"item".equals(child.getNodeName())) {
                continue;
            }
            // A missing name attribute gives the empty string, per DOM; missing text becomes ""
            // before trimming.
            result.put(child.getAttribute("name"), StringUtils.defaultString(DomUtil.getText(child)).trim());
        }
        return result;
    }

    /**
     * Saves db-scripts exclude logic to studio-settings.xml file
     */
    public void saveDbScriptExcludes(Map<String, String> excludes, DbType dbType, String rootPath) {
        Path settingsPath = settingsPath(rootPath);
        Document doc = StudioXml.parseSafe(settingsPath, ROOT_ELEMENT);

        Element root = doc.getDocumentElement();
        if (root == null || !root.getNodeName().equals(ROOT_ELEMENT)) {
            root = doc.createElement(ROOT_ELEMENT);
            doc.appendChild(root);
        }

        Element excludesElement =
                getOrCreateElement(root, "dbScripts", "excludes", dbType.getId());
        if (excludesElement == null) {
            return;
        }
        List<Element> children = DomUtil.getChildren(excludesElement);
        // With no old items and no new ones, skip the write entirely.
        if (children.isEmpty() && excludes.isEmpty()) {
            return;
        }

        for (Element child : children) {
            excludesElement.removeChild(child);
        }
        // Each value is trimmed, with null becoming "", and wrapped in CDATA: a → "  x " is
        // written as <item name="a"><![CDATA[x]]></item>.
        for (Map.Entry<String, String> entry : excludes.entrySet()) {
            Element item = doc.createElement("item");
            item.setAttribute("name", entry.getKey());
            item.appendChild(doc.createCDATASection(StringUtils.defaultString(entry.getValue()).trim()));
            excludesElement.appendChild(item);
        }
        fileStore.writeFile(settingsPath, StudioXml.print(doc, null));
    }

    /**
     * Follows the names one level at a time from parent; an empty path returns parent itself, and
     * a null parent or any missing step returns null.
     */
    @Nullable
    private Element findElement(Element parent, String... elementNames) {
        if (parent == null) {
            return null;
        }
        if (elementNames.length == 0) {
            return parent;
        }

        String nodeName = elementNames[0];

        Element child = DomUtil.getChild(parent, nodeName);
        if (child == null) {
            return null;
        } else {
            return findElement(child, Arrays.copyOfRange(elementNames, 1, elementNames.length));
        }
    }

    /**
     * Like findElement, but appends each missing element at the end of its parent, so
     * ("dbScripts", "excludes", "x") on an empty root builds all three levels and returns the
     * innermost; parent must not be null.
     */
    private Element getOrCreateElement(Element parent, String... elementNames) {
        if (elementNames.length == 0) {
            return parent;
        }
        String nodeName = elementNames[0];
        Element child = DomUtil.getChild(parent, nodeName);
        if (child == null) {
            child = parent.getOwnerDocument().createElement(nodeName);
            parent.appendChild(child);
        }
        return getOrCreateElement(child, Arrays.copyOfRange(elementNames, 1, elementNames.length));
    }

}
