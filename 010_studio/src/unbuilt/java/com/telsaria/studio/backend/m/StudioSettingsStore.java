/*
 * Reads and writes four sections of one XML file in the project directory. These are generic
 * settings under settings, per-screen designer state under screenDesigner, per-database script
 * excludes under dbScripts/excludes/<db id>, and functionality states under functionalitySettings.
 * Each public method parses the file afresh, edits only its own section of the DOM and writes the
 * whole document back through ProjectFileService, so sections owned by other methods are kept. No
 * document is cached between calls. Readers return empty results or null when the file is missing,
 * while writers start from whatever parseXmlFileOrDefault returns.
 */
package com.telsaria.studio.backend.m;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.functionality.FunctionalitySettings;
import com.telsaria.studio.common.functionality.StudioFunctionality;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manages data stored in {@value SETTINGS_FILE_NAME} file of the project
 */
public class StudioSettingsStore {
    /**
     * Joined to the project path by settingsPath; every method reads and writes this one file.
     */
    public static final String SETTINGS_FILE_NAME = "studio-settings.xml";
    /**
     * Root tag passed to parseXmlFileOrDefault and checked by the write methods before editing.
     */
    public static final String ROOT_TAG = "studio";

    /**
     * The only route by which this class writes the file; reads go through XmlUtils and Files
     * directly.
     */
    private final ProjectFileService fileStore;

    public StudioSettingsStore(ProjectFileService fileStore) {
        this.fileStore = fileStore;
    }

    private Path settingsPath(String projectPath) {
        return Paths.get(projectPath, SETTINGS_FILE_NAME);
    }

    /**
     * Merges the file's entries into the project's existing settings collection; nothing in it is
     * cleared first.
     */
    public void loadSettings(Project project) {
        ListMultimap<String, SettingEntry> settings = readSettings(project.getPath());
        project.getSettings().putAll(settings);
    }

    public ListMultimap<String, SettingEntry> readSettings(String projectPath) {
        ListMultimap<String, SettingEntry> settings = ArrayListMultimap.create();

        Path path = settingsPath(projectPath);
        // A missing file yields an empty multimap without creating the file.
        if (!Files.exists(path)) {
            return settings;
        }

        Document doc = XmlUtils.parseXmlFileOrDefault(path, ROOT_TAG);
        Element root = doc.getDocumentElement();
        // Only the settings element directly under the root is consulted; without it there are no
        // settings.
        Element settingsRoot = findElement(root, "settings");
        if (settingsRoot == null) {
            return settings;
        }

        for (Element el : DomUtil.getChildren(settingsRoot)) {
            // Each child's tag name is the key and its text is the value, always tagged PROJECT.
            // Repeated tags give several values under one key.
            settings.put(el.getTagName(), new SettingEntry(DomUtil.getText(el), SettingScope.PROJECT));
        }

        return settings;
    }

    public void writeSettings(ListMultimap<String, SettingEntry> settings, String projectPath) {
        Path studioSettingsPath = settingsPath(projectPath);

        // read existing settings
        Document doc = XmlUtils.parseXmlFileOrDefault(studioSettingsPath, ROOT_TAG);
        Element root = doc.getDocumentElement();
        // Creates a root when the parsed document has no document element or one with a different
        // tag, so the settings block has a parent.
        if (root == null || !root.getNodeName().equals(ROOT_TAG)) {
            root = doc.createElement(ROOT_TAG);
            doc.appendChild(root);
        }

        Element settingsBlock = getOrCreateElement(root, "settings");
        if (settingsBlock == null) {
            return;
        }

        List<Element> children = DomUtil.getChildren(settingsBlock);
        // Only PROJECT entries are persisted; USER entries in the same multimap are left out of
        // the file.
        ListMultimap<String, SettingEntry> newPropertySettings = SettingsFlags.filterByScope(settings, SettingScope.PROJECT);
        // Skips writing when the file holds no settings and none are to be saved. An absent file
        // is therefore not created just to hold an empty block.
        if (children.isEmpty() && newPropertySettings.isEmpty()) {
            return;
        }

        // clear settings
        for (Element child : children) {
            // Removing every old child makes this a full replacement, so keys missing from the new
            // settings disappear from the file.
            settingsBlock.removeChild(child);
        }

        // put settings
        for (Map.Entry<String, SettingEntry> entry : newPropertySettings.entries()) {
            // Each value becomes its own element, so a key with three values writes three sibling
            // elements with the same tag.
            Element setting = DomUtil.appendChild(settingsBlock, entry.getKey());
            DomUtil.setText(setting, entry.getValue().getValue());
        }

        // save
        fileStore.writeFile(studioSettingsPath, XmlUtils.toXmlString(doc, null));
    }

    /**
     * Compares the stored entry for one screen with the given state and writes the file only if
     * something changed. A null screenSettings deletes the entry. A screen is identified by its
     * module and reference attributes together.
     */
    public void saveScreenSettings(Project project, String module, String ref, @Nullable ScreenSettings screenSettings) {
        Path path = settingsPath(project.getPath());
        Document doc = XmlUtils.parseXmlFileOrDefault(path, ROOT_TAG);

        Element root = doc.getDocumentElement();

        Element screenNode = findScreen(module, ref, doc);
        boolean fileModified = false;
        if (screenNode == null) {
            if (screenSettings != null) {
                Element currentScreenNode = getOrCreateElement(root, "screenDesigner");
                screenNode = DomUtil.appendChild(currentScreenNode, "screen");
                screenNode.setAttribute("module", module);
                screenNode.setAttribute("reference", ref);
                // An empty size is stored as no attribute, so "" and null both leave presentSize
                // absent. previewMode is only written when true.
                XmlUtils.setOrRemoveAttribute(screenNode, "presentSize", Strings.emptyToNull(screenSettings.getPresentSize()));
                if (screenSettings.isPreviewMode()) {
                    screenNode.setAttribute("previewMode", Boolean.TRUE.toString());
                }
                fileModified = true;
            }
        } else {
            if (screenSettings == null) {
                // Null settings for an existing screen removes its element, but the screenDesigner
                // parent stays even if it is now empty.
                screenNode.getParentNode().removeChild(screenNode);
                fileModified = true;
            } else {
                // Sizes are compared as text. When they differ, the attribute is set, or removed
                // if the new size is empty.
                if (!Objects.equals(screenNode.getAttribute("presentSize"), screenSettings.getPresentSize())) {
                    XmlUtils.setOrRemoveAttribute(screenNode, "presentSize", Strings.emptyToNull(screenSettings.getPresentSize()));
                    fileModified = true;
                }
                // An absent or non-"true" attribute parses as false, so a write happens only on a
                // real mismatch. A false flag is stored by removing the attribute.
                if (Boolean.parseBoolean(screenNode.getAttribute("previewMode")) != screenSettings.isPreviewMode()) {
                    XmlUtils.setOrRemoveAttribute(screenNode, "previewMode", screenSettings.isPreviewMode() ? Boolean.TRUE.toString() : null);
                    fileModified = true;
                }
            }
        }

        // Unchanged settings skip writeFile entirely, so saving the state just loaded leaves the
        // file untouched.
        if (fileModified) {
            fileStore.writeFile(path, XmlUtils.toXmlString(doc, null));
        }
    }

    @Nullable
    public ScreenSettings loadScreenSettings(Project project, String module, String ref) {
        // Passing true makes openDocument return null for a missing file, so a project without the
        // file has no screen settings.
        Document doc = openDocument(project.getPath(), true);
        if (doc == null) return null;

        Element screenNode = findScreen(module, ref, doc);
        if (screenNode == null) {
            return null;
        }

        ScreenSettings settings = new ScreenSettings();
        // getAttribute returns an empty string for an absent attribute, so an entry without
        // presentSize loads as "" rather than null.
        settings.setPresentSize(screenNode.getAttribute("presentSize"));
        settings.setPreviewMode(Boolean.parseBoolean(screenNode.getAttribute("previewMode")));
        return settings;
    }

    /**
     * Returns the first screen child whose module and reference both match; later duplicates are
     * ignored. Absent attributes read as "", so a null module or ref never matches.
     */
    private Element findScreen(String module, String ref, Document doc) {
        Element root = doc.getDocumentElement();
        if (root == null) {
            return null;
        }

        Element screenDesigner = DomUtil.getChild(root, "screenDesigner");
        if (screenDesigner == null) {
            return null;
        }
        List<Element> screens = DomUtil.getChildren(screenDesigner, "screen");
        for (Element screen : screens) {
            if (Objects.equals(module, screen.getAttribute("module")) &&
                    Objects.equals(ref, screen.getAttribute("reference"))) {
                return screen;
            }
        }
        return null;
    }

    @Nullable
    private Document openDocument(String projectPath, boolean createFile) {
        Path path = settingsPath(projectPath);
        if (createFile && !Files.exists(path))
            return null;

        return XmlUtils.parseXmlFileOrDefault(path, ROOT_TAG);
    }

    /**
     * Maps each item name to its trimmed text for one database type, in file order through
     * LinkedHashMap. A repeated name keeps the last text but its first position.
     */
    public Map<String, String> readDbExcludes(DatabaseType dbType, String projectPath) {
        Map<String, String> excludes = new LinkedHashMap<>();

        Path path = settingsPath(projectPath);
        if (!Files.exists(path)) {
            return excludes;
        }

        Document doc = XmlUtils.parseXmlFileOrDefault(path, ROOT_TAG);
        Element root = doc.getDocumentElement();

        // The path is dbScripts, then excludes, then an element named by the database type's id.
        Element excludeRoot = findElement(root, "dbScripts", "excludes", dbType.getId());
        if (excludeRoot == null) {
            return excludes;
        }

        for (Element excludeEl : DomUtil.getChildren(excludeRoot)) {
            // Children other than item are skipped rather than failing the read.
            if (!"item".equals(excludeEl.getNodeName())) {
                continue;
            }

            // Missing text is treated as empty via defaultString before trimming, and a missing
            // name attribute becomes the key "".
            excludes.put(excludeEl.getAttribute("name"), StringUtils.defaultString(DomUtil.getText(excludeEl)).trim());
        }

        return excludes;
    }

    /**
     * Replaces the whole exclude list for one database type; other types' lists and other sections
     * are left as they were.
     */
    public void writeDbExcludes(Map<String, String> excludes, DatabaseType dbType, String projectPath) {
        Path path = settingsPath(projectPath);

        Document doc = XmlUtils.parseXmlFileOrDefault(path, ROOT_TAG);
        Element root = doc.getDocumentElement();
        if (root == null || !root.getNodeName().equals(ROOT_TAG)) {
            root = doc.createElement(ROOT_TAG);
            doc.appendChild(root);
        }

        Element excludesRoot = getOrCreateElement(root, "dbScripts", "excludes", dbType.getId());
        if (excludesRoot == null) {
            return;
        }

        List<Element> children = DomUtil.getChildren(excludesRoot);
        // With nothing stored and nothing to write, the method returns without touching the file.
        if (children.isEmpty() && excludes.isEmpty()) {
            return;
        }

        // clear settings
        for (Element child : children) {
            excludesRoot.removeChild(child);
        }

        for (Map.Entry<String, String> exclude : excludes.entrySet()) {
            Element excludeEl = doc.createElement("item");
            excludeEl.setAttribute("name", exclude.getKey());

            String content = StringUtils.defaultString(exclude.getValue()).trim();
            // Content goes into a CDATA section, so script text containing characters such as <
            // and & is kept as written. Values are trimmed, and null becomes empty.
            excludeEl.appendChild(doc.createCDATASection(content));

            excludesRoot.appendChild(excludeEl);
        }

        fileStore.writeFile(path, XmlUtils.toXmlString(doc, null));
    }

    /**
     * @return child element by path or {@code null} if was not found
     */
    @Nullable
    private Element findElement(Element root, String... path) {
        // A null root, as from a document with no document element, ends the walk with null.
        if (root == null) {
            return null;
        }

        if (path.length == 0) {
            return root;
        }

        // Takes the first child matching the next tag, then recurses on the rest of the path. For
        // example, ("dbScripts", "excludes", "x") takes three steps and returns the current
        // element once the path is empty.
        Element child = DomUtil.getChild(root, path[0]);
        if (child == null) {
            return null;
        }

        return findElement(child, Arrays.copyOfRange(path, 1, path.length));
    }

    /**
     * @return child element by path or create new and return it
     */
    private Element getOrCreateElement(Element root, String... path) {
        // Unlike findElement there is no null check on root. Each missing level is created and
        // appended, so the result is never null for a non-null root.
        if (path.length == 0) {
            return root;
        }
        Element child = DomUtil.getChild(root, path[0]);
        if (child == null) {
            child = root.getOwnerDocument().createElement(path[0]);
            root.appendChild(child);
        }

        return getOrCreateElement(child, Arrays.copyOfRange(path, 1, path.length));
    }

    /**
     * Maps each functionality id to its parsed state. A missing file, root or
     * functionalitySettings section gives settings with an empty map.
     */
    public FunctionalitySettings loadFunctionalities(Project project) {
        Map<String, StudioFunctionality.State> functionalities = new HashMap<>();
        FunctionalitySettings settings = new FunctionalitySettings(functionalities);

        Document document = openDocument(project.getPath(), true);
        if (document == null) return settings;

        Element root = document.getDocumentElement();
        if (root == null) {
            return settings;
        }

        Element functionalitySettings = DomUtil.getChild(root, "functionalitySettings");
        if (functionalitySettings == null) {
            return settings;
        }

        List<Element> stateNodes = DomUtil.getChildren(functionalitySettings, "functionality");
        for (Element stateNode : stateNodes) {
            String id = stateNode.getAttribute("id");
            // Blank or missing ids are skipped, and a repeated id keeps the state of its last
            // node.
            if (StringUtils.isNotBlank(id)) {
                functionalities.put(id, StudioFunctionality.State.parseString(stateNode.getAttribute("state")));
            }
        }

        return settings;
    }

    /**
     * Writes each given state to its stored functionality node and saves the file only when a node
     * was added or changed.
     */
    public void saveFunctionalities(Project project, FunctionalitySettings settings) {
        Path path = settingsPath(project.getPath());
        Document document = XmlUtils.parseXmlFileOrDefault(path, ROOT_TAG);

        boolean fileModified = false;

        // Only ids present in the given states are touched; nodes for other ids remain in the file
        // unchanged.
        for (Map.Entry<String, StudioFunctionality.State> entry : settings.getStates().entrySet()) {
            Element functionalityNode = findFunctionality(entry.getKey(), document);
            if (functionalityNode != null) {
                if (!Objects.equals(functionalityNode.getAttribute("state"), entry.getValue().toString())) {
                    XmlUtils.setOrRemoveAttribute(functionalityNode, "state", entry.getValue().toString());
                    fileModified = true;
                }
            } else if (entry.getValue() != StudioFunctionality.State.NEW) {
                // Runs once per added entry, but after the first call it finds the section already
                // created.
                Element functionalitySettingsNode = getOrCreateElement(document.getDocumentElement(), "functionalitySettings");
                functionalityNode = DomUtil.appendChild(functionalitySettingsNode, "functionality");
                functionalityNode.setAttribute("id", entry.getKey());
                functionalityNode.setAttribute("state", entry.getValue().toString());

                fileModified = true;
            }
        }

        if (fileModified) {
            fileStore.writeFile(path, XmlUtils.toXmlString(document, null));
        }
    }

    /**
     * Linear scan for the first node with the given id; saveFunctionalities calls it once per
     * state.
     */
    private Element findFunctionality(String id, Document document) {
        Element root = document.getDocumentElement();
        if (root == null) {
            return null;
        }

        Element functionalitySettings = DomUtil.getChild(root, "functionalitySettings");
        if (functionalitySettings == null) {
            return null;
        }

        List<Element> stateNodes = DomUtil.getChildren(functionalitySettings, "functionality");
        for (Element stateNode : stateNodes) {
            if (Objects.equals(id, stateNode.getAttribute("id"))) {
                return stateNode;
            }
        }
        return null;
    }
}
