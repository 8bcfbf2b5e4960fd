/*
 * Reads and writes per-project studio settings in studio-settings.xml inside the project
 * directory, under a root element named studio. Four sections are kept there: settings, with one
 * child element per key; screenDesigner, with screen elements keyed by module and reference;
 * dbScripts/excludes/<db type id>, with item elements; and functionalitySettings, with
 * functionality elements holding id and state. Each call parses the file through
 * StudioXml.parseSafe, reads or edits one section and, for writers, prints the whole document back
 * through FileProc, skipping the write when nothing changed. Missing sections are looked up with
 * getElement or direct child lookups on read, and built with createRecursivelyElement on write.
 */
package com.telsaria.studio.backend.settings;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.functionality.FunctionalitySettings;
import com.telsaria.studio.common.functionality.StudioFunctionality;
import com.telsaria.studio.common.model.DbType;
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
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectStudioSettings {
    public static final String CONFIG_FILE_NAME = "studio-settings.xml";
    public static final String ROOT_NAME = "studio";

    /**
     * The only route by which any section is written back to disk.
     */
    private final FileProc fileProc;

    public ProjectStudioSettings(FileProc fileProc) {
        this.fileProc = fileProc;
    }

    private Path convertToConfigPath(String projectPath) {
        // The config file always sits directly in the project directory.
        return Paths.get(projectPath, CONFIG_FILE_NAME);
    }

    public void loadSettings(Project project) {
        // Reads the file at the project's own path and adds the result into the project's
        // settings.
        project.getSettings().putAll(getSettings(project.getPath()));
    }

    public ListMultimap<String, SettingsValue> getSettings(String projectPath) {
        ListMultimap<String, SettingsValue> result = ArrayListMultimap.create();

        Path configPath = convertToConfigPath(projectPath);
        // A missing file yields an empty multimap without parsing anything.
        if (!Files.exists(configPath)) {
            return result;
        }

        Document doc = StudioXml.parseSafe(configPath, ROOT_NAME);
        Element settings = getElement(doc.getDocumentElement(), "settings");

        if (settings == null) {
            return result;
        }

        // Each child element becomes one PROJECT-typed value keyed by its tag name. Repeated tags
        // keep their order as a list, so <a>1</a><a>2</a> gives a → [1, 2].
        for (Element element : DomUtil.getChildren(settings)) {
            result.put(element.getTagName(), new SettingsValue(DomUtil.getText(element),
                    SettingsType.PROJECT));
        }

        return result;
    }

    public void saveSettings(ListMultimap<String, SettingsValue> settings, String projectPath) {
        Path configPath = convertToConfigPath(projectPath);
        Document doc = StudioXml.parseSafe(configPath, ROOT_NAME);
        Element root = doc.getDocumentElement();
        // Makes sure there is a studio root to build the settings section under.
        if (root == null || !root.getNodeName().equals(ROOT_NAME)) {
            root = doc.createElement(ROOT_NAME);
            doc.appendChild(root);
        }

        Element settingsElem = createRecursivelyElement(root, "settings");
        if (settingsElem == null) {
            return;
        }

        List<Element> children = DomUtil.getChildren(settingsElem);
        // Only PROJECT-typed values are persisted; values of other types in the argument are
        // dropped here.
        ListMultimap<String, SettingsValue> projectSettings =
                SettingsHelper.filterSettingsByType(settings, SettingsType.PROJECT);

        // When the file has no stored settings and there are none to store, the method returns
        // before writing, so the elements created above are never saved.
        if (children.isEmpty() && projectSettings.isEmpty()) {
            return;
        }

        // All old children are removed before rewriting, so the section ends up holding exactly
        // the filtered values. Because keys become tag names, each key must be a valid XML element
        // name.
        for (Element item : children) {
            settingsElem.removeChild(item);
        }

        for (Map.Entry<String, SettingsValue> entry : projectSettings.entries()) {
            Element element = DomUtil.appendChild(settingsElem, entry.getKey());
            DomUtil.setText(element, entry.getValue().getValue());
        }


        fileProc.writeString(configPath, StudioXml.print(doc, null));
    }

    /**
     * A null screenSettings deletes the matching screen element, and a non-null one creates or
     * updates it. The file is written only when isModified ends up true.
     */
    public void saveScreenSettings(Project project, String moduleName, String reference, @Nullable ScreenSettings screenSettings) {
        Path configPath = convertToConfigPath(project.getPath());
        Document doc = StudioXml.parseSafe(configPath, ROOT_NAME);

        Element screenElem = getScreenElem(moduleName, reference, doc);

        boolean isModified = false;
        if (screenElem == null) {
            if (screenSettings != null) {
                Element screenDesignerElem = createRecursivelyElement(doc.getDocumentElement(),
                        "screenDesigner");
                screenElem = DomUtil.appendChild(screenDesignerElem, "screen");
                screenElem.setAttribute("module", moduleName);
                screenElem.setAttribute("reference", reference);
                // An empty size is turned into null before StudioXml.setAttribute.
                StudioXml.setAttribute(screenElem, "presentSize", Strings.emptyToNull(screenSettings.getPresentSize()));
                // previewMode is stored only when true; when absent it reads back as false.
                if (screenSettings.isPreviewMode()) {
                    screenElem.setAttribute("previewMode", "true");
                }
                isModified = true;
            }
        } else {
            if (screenSettings == null) {
                screenElem.getParentNode().removeChild(screenElem);
                isModified = true;
            } else {
                String presentSizeValue = screenElem.getAttribute("presentSize");
                // getAttribute gives "" for a missing attribute. So a stored-absent size compared
                // with a null size counts as different: setAttribute gets null and the file is
                // rewritten.
                if (!Objects.equals(presentSizeValue, screenSettings.getPresentSize())) {
                    StudioXml.setAttribute(screenElem, "presentSize", Strings.emptyToNull(screenSettings.getPresentSize()));
                    isModified = true;
                }
                // Boolean.parseBoolean maps a missing or non-"true" attribute to false.
                boolean previewModeValue = Boolean.parseBoolean(screenElem.getAttribute("previewMode"));
                if (previewModeValue != screenSettings.isPreviewMode()) {
                    StudioXml.setAttribute(screenElem, "previewMode", screenSettings.isPreviewMode() ? "true" : null);
                    isModified = true;
                }
            }
        }
        if (isModified) {
            fileProc.writeString(configPath, StudioXml.print(doc, null));
        }
    }

    @Nullable
    public ScreenSettings getScreenSettings(Project project, String moduleName, String reference) {
        // Returns null when the config file does not exist, rather than parsing.
        Document doc = getDocument(project.getPath(), true);
        if (doc == null) {
            return null;
        }
        Element screenElem = getScreenElem(moduleName, reference, doc);
        if (screenElem == null) {
            return null;
        }
        ScreenSettings screenSettings = new ScreenSettings();
        // presentSize comes back as "" rather than null when the attribute is absent.
        String presentSize = screenElem.getAttribute("presentSize");
        screenSettings.setPresentSize(presentSize);
        boolean previewMode = Boolean.parseBoolean(screenElem.getAttribute("previewMode"));
        screenSettings.setPreviewMode(previewMode);
        return screenSettings;
    }

    /**
     * Returns the first screen under screenDesigner whose module and reference attributes both
     * equal the arguments. A null argument never matches, since getAttribute returns a string.
     */
    private Element getScreenElem(String moduleName, String reference, Document doc) {
        Element studioElem = doc.getDocumentElement();
        if (studioElem == null) {
            return null;
        }
        Element screenDesignerElem = DomUtil.getChild(studioElem, "screenDesigner");
        if (screenDesignerElem == null) {
            return null;
        }
        for (Element screenElem : DomUtil.getChildren(screenDesignerElem, "screen")) {
            if (Objects.equals(moduleName, screenElem.getAttribute("module")) &&
                    Objects.equals(reference, screenElem.getAttribute("reference"))) {
                return screenElem;
            }
        }
        return null;
    }

    @Nullable
    private Document getDocument(String projectPath, boolean checkExistFile) {
        Path configPath = convertToConfigPath(projectPath);
        if (checkExistFile && !Files.exists(configPath)) {
            return null;
        }
        return StudioXml.parseSafe(configPath, ROOT_NAME);
    }

    public Map<String, String> getExcludeScripts(DbType dbType, String projectPath) {
        // LinkedHashMap keeps document order. A repeated name keeps its first position but takes
        // the later value.
        Map<String, String> result = new LinkedHashMap<>();

        Path configPath = convertToConfigPath(projectPath);
        if (!Files.exists(configPath)) {
            return result;
        }

        Document doc = StudioXml.parseSafe(configPath, ROOT_NAME);
        Element dbTypeElement = getElement(doc.getDocumentElement(), "dbScripts", "excludes",
                dbType.getId());

        if (dbTypeElement == null) {
            return result;
        }

        for (Element item : DomUtil.getChildren(dbTypeElement)) {
            // Child elements with any tag other than item are ignored.
            if (!"item".equals(item.getNodeName())) {
                continue;
            }

            String name = item.getAttribute("name");
            String text = DomUtil.getText(item);
            // Null text becomes "" and whitespace is trimmed, matching what saveExcludeScripts
            // writes.
            result.put(name, StringUtils.defaultString(text).trim());
        }

        return result;
    }

    public void saveExcludeScripts(Map<String, String> excludeScripts, DbType dbType, String projectPath) {
        Path configPath = convertToConfigPath(projectPath);
        Document doc = StudioXml.parseSafe(configPath, ROOT_NAME);
        Element root = doc.getDocumentElement();
        if (root == null || !root.getNodeName().equals(ROOT_NAME)) {
            root = doc.createElement(ROOT_NAME);
            doc.appendChild(root);
        }

        // Builds or reuses the chain dbScripts, excludes, then an element named by the db type id.
        Element dbTypeElem = createRecursivelyElement(root, "dbScripts", "excludes",
                dbType.getId());
        if (dbTypeElem == null) {
            return;
        }

        List<Element> children = DomUtil.getChildren(dbTypeElem);
        // Same no-op rule as saveSettings: nothing stored and nothing to store means no write.
        if (children.isEmpty() && excludeScripts.isEmpty()) {
            return;
        }

        for (Element item : children) {
            dbTypeElem.removeChild(item);
        }

        for (Map.Entry<String, String> excludeScript : excludeScripts.entrySet()) {
            Element item = doc.createElement("item");
            item.setAttribute("name", excludeScript.getKey());
            // Each value is written as trimmed CDATA, so script text needs no escaping; a null
            // value becomes empty.
            CDATASection cdataSection = doc.createCDATASection(StringUtils.defaultString(excludeScript.getValue()).trim());
            item.appendChild(cdataSection);
            dbTypeElem.appendChild(item);
        }

        fileProc.writeString(configPath, StudioXml.print(doc, null));
    }

    @Nullable
    private Element getElement(Element root, String...elemNames) {
        if (root == null) {
            return null;
        }

        if (elemNames.length == 0) {
            return root;
        }

        Element child = DomUtil.getChild(root, elemNames[0]);
        return child == null ? null : getElement(child, Arrays.copyOfRange(elemNames, 1, elemNames.length));
    }

    /**
     * Same descent as getElement, but a missing child is created and appended, so this never
     * returns null. With no names it returns the element passed in.
     */
    private Element createRecursivelyElement(Element element, String...elemNames) {
        if (elemNames.length == 0) {
            return element;
        }

        Element child = DomUtil.getChild(element, elemNames[0]);
        if (child == null) {
            child = element.getOwnerDocument().createElement(elemNames[0]);
            element.appendChild(child);
        }

        return createRecursivelyElement(child, Arrays.copyOfRange(elemNames, 1, elemNames.length));
    }

    public FunctionalitySettings getFunctionalitySettings(Project project) {
        Map<String, StudioFunctionality.State> stateMap = new HashMap<>();
        FunctionalitySettings settings = new FunctionalitySettings(stateMap);
        Document doc = getDocument(project.getPath(), true);
        if (doc == null) {
            return settings;
        }
        Element studioElem = doc.getDocumentElement();
        if (studioElem == null) {
            return settings;
        }
        Element settingsElem = DomUtil.getChild(studioElem, "functionalitySettings");
        if (settingsElem == null) {
            return settings;
        }
        // Functionality elements with a blank id are skipped. For a repeated id, the last state
        // read wins in the map.
        for (Element functionalityElem : DomUtil.getChildren(settingsElem, "functionality")) {
            String id = functionalityElem.getAttribute("id");
            if (StringUtils.isNotBlank(id)) {
                stateMap.put(id, StudioFunctionality.State.parseString(functionalityElem.getAttribute("state")));
            }
        }
        return settings;
    }

    public void saveFunctionalitySettings(Project project, FunctionalitySettings settings) {
        Path configPath = convertToConfigPath(project.getPath());
        Document doc = StudioXml.parseSafe(configPath, ROOT_NAME);
        boolean isModified = false;
        // Entries present in the file but absent from the map are left untouched; nothing is ever
        // removed.
        for (Map.Entry<String, StudioFunctionality.State> entry : settings.getStateMap().entrySet()) {
            Element functionalityElement = getFunctionalityElement(entry.getKey(), doc);
            if (functionalityElement != null) {
                String stateValue = functionalityElement.getAttribute("state");
                // An existing element is rewritten only when its state text differs from the
                // enum's toString.
                if (!Objects.equals(stateValue, entry.getValue().toString())) {
                    StudioXml.setAttribute(functionalityElement, "state", entry.getValue().toString());
                    isModified = true;
                }
            } else {
                // A NEW state with no stored element is not written, so only states other than NEW
                // add elements.
                if (entry.getValue() != StudioFunctionality.State.NEW) {
                    Element functionalitySettingsElem = createRecursivelyElement(doc.getDocumentElement(),
                            "functionalitySettings");
                    functionalityElement = DomUtil.appendChild(functionalitySettingsElem, "functionality");
                    functionalityElement.setAttribute("id", entry.getKey());
                    functionalityElement.setAttribute("state", entry.getValue().toString());
                    isModified = true;
                }
            }
        }
        if (isModified) {
            fileProc.writeString(configPath, StudioXml.print(doc, null));
        }
    }

    /**
     * Returns the first functionality element with a matching id, or null when the root, the
     * section or the element is absent.
     */
    private Element getFunctionalityElement(String id, Document doc) {
        Element studioElem = doc.getDocumentElement();
        if (studioElem == null) {
            return null;
        }
        Element settingsElem = DomUtil.getChild(studioElem, "functionalitySettings");
        if (settingsElem == null) {
            return null;
        }
        for (Element funcElem : DomUtil.getChildren(settingsElem, "functionality")) {
            if (Objects.equals(id, funcElem.getAttribute("id"))) {
                return funcElem;
            }
        }
        return null;
    }
}
