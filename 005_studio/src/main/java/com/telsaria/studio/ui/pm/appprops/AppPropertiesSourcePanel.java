/*
 * Shows each application properties file reported by AppPropertiesManager as a tab holding an Ace
 * editor loaded with the file text. activate fills the tab sheet and the panel list; commit,
 * checkChangedProperties and getPropertiesPanels work on that list, so activate has to run first.
 * checkChangedProperties parses both editor and disk text with java.util.Properties and reports
 * only changed names found in WARNING_PROPS_NAMES. commit writes each editor back through FileProc
 * and posts an AppPropertiesSourceChangeEvent per written file. Changing tabs refocuses the editor
 * and posts a help-context event for the selected tab's scope.
 */
package com.telsaria.studio.ui.pm.appprops;

import com.google.common.collect.Multimap;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AppPropertiesManager;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.AppPropertiesSourceChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class AppPropertiesSourcePanel extends VerticalLayout {

    /**
     * Only changes to these names are reported by checkChangedProperties, and they are reported in
     * this order.
     */
    private static final String[] WARNING_PROPS_NAMES = {
            "cuba.dbmsType",
            "cuba.additionalStores"
    };

    private FileProc fileProc;
    private EventEngine eventEngine;
    private AppPropertiesManager appPropertiesManager;

    /**
     * Holds the panels in tab order. initTabSheet refills it on each call, and getPropertiesPanels
     * returns this same collection.
     */
    private Collection<PropertiesPanel> propertiesPanels = new ArrayList<>();
    private TabSheet tabSheet;

    private boolean tabListenersAdded;

    public AppPropertiesSourcePanel(FileProc fileProc, EventEngine eventEngine, AppPropertiesManager appPropertiesManager) {
        this.fileProc = fileProc;
        this.eventEngine = eventEngine;
        this.appPropertiesManager = appPropertiesManager;
        setSpacing(true);
        setSizeFull();


        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        addComponent(tabSheet);
        setStyleName("page-content");
        setSizeFull();
    }

    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * Every panel is written, not only those that changed; saveProperties decides per file whether
     * to write.
     */
    void commit() {
        for (PropertiesPanel propertiesPanel : propertiesPanels) {
            propertiesPanel.saveProperties();
        }
    }

    Collection<PropertiesPanel> getPropertiesPanels() {
        return propertiesPanels;
    }

    private void initTabSheet() {
        // Clearing both the tabs and the list keeps repeated activation from duplicating panels.
        tabSheet.removeAllComponents();
        propertiesPanels.clear();

        Multimap<PropertyScope, Path> appPropertiesFiles = appPropertiesManager.getAppPropertiesFiles();

        // The multimap can hold several paths per scope, and each entry gets its own tab captioned
        // with the bare file name.
        for (Map.Entry<PropertyScope, Path> fileEntry : appPropertiesFiles.entries()) {
            Path path = fileEntry.getValue();
            PropertiesPanel propertiesPanel = new PropertiesPanel(path, fileEntry.getKey());
            tabSheet.addTab(propertiesPanel, path.getFileName().toString(), null);

            propertiesPanels.add(propertiesPanel);
        }

        // The tab sheet outlives its tabs, so its listeners are added on the first run only.
        if (!tabListenersAdded) {
            tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> focusCurrentPropertiesPanel());
            tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> postHelpContextChangeEvent());
            tabListenersAdded = true;
        }
    }

    private void focusCurrentPropertiesPanel() {
        // Every tab is a PropertiesPanel, so the cast holds whenever a tab is selected.
        PropertiesPanel curPropertiesPanel = (PropertiesPanel) tabSheet.getSelectedTab();
        curPropertiesPanel.focus();
    }

    public void activate() {
        // The tabs must exist before the help event and focus, because both read the selected tab.
        initTabSheet();
        postHelpContextChangeEvent();
        focusCurrentPropertiesPanel();
    }

    /**
     * Collects deleted, updated and added properties of all panels
     *
     * @return names of changed properties that require a warning
     */
    Collection<String> checkChangedProperties() {
        // Insertion-ordered sets keep the returned names in WARNING_PROPS_NAMES order.
        Set<String> changedProperties = new LinkedHashSet<>();
        Set<String> warningProperties = new LinkedHashSet<>();

        for (PropertiesPanel propertiesPanel : propertiesPanels) {
            String editedContent = propertiesPanel.getValue();
            String fileContent = propertiesPanel.getProperties();

            Map<String, String> editedProps = readPropertiesFromString(editedContent);
            Map<String, String> fileProps = readPropertiesFromString(fileContent);

            for (Map.Entry<String, String> entry : fileProps.entrySet()) {
                String filePropValue = entry.getValue();
                // A key removed in the editor gives null here and so counts as changed. For
                // example, a file with a=1 and an editor without a marks a as changed.
                String editedValue = editedProps.get(entry.getKey());
                // compare each value
                if (!Objects.equals(filePropValue, editedValue)) {
                    changedProperties.add(entry.getKey());
                }
            }

            // find added props
            for (String editedProperty : editedProps.keySet()) {
                if (!fileProps.containsKey(editedProperty)) {
                    changedProperties.add(editedProperty);
                }
            }
        }

        for (String warnPropName : WARNING_PROPS_NAMES) {
            if (changedProperties.contains(warnPropName)) {
                warningProperties.add(warnPropName);
            }
        }
        return warningProperties;
    }

    /**
     * java.util.Properties handles escapes, continuation lines and comments, so only the parsed
     * values are compared. For a repeated key, the last value wins. A read from a StringReader is
     * not expected to fail, but any IOException is rethrown unchecked.
     */
    private Map<String, String> readPropertiesFromString(String content) {
        Map<String, String> propertiesMap = new HashMap<>();
        Properties props = new Properties();
        try (Reader reader = new StringReader(content)) {
            props.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        for (String key : props.stringPropertyNames()) {
            propertiesMap.put(key, props.getProperty(key));
        }

        return propertiesMap;
    }

    private void postHelpContextChangeEvent() {
        PropertiesPanel selectedPropsPanel =  (PropertiesPanel) tabSheet.getSelectedTab();
        // The scope name in lower case identifies the help tab. For example, a scope printing as
        // CORE becomes "core".
        String tab = selectedPropsPanel.getPropertyScope().toString().toLowerCase();
        eventEngine.post(new HelpContextChangeEvent(this, "app_properties_page", tab, null));
    }

    public class PropertiesPanel extends Panel {

        private Path fullPath;
        private PropertyScope propertyScope;
        private AceEditor aceEditor;

        /**
         * The editor is seeded from disk once. getProperties re-reads the file on each call, so
         * later comparisons use the current disk text.
         */
        private PropertiesPanel(Path fullPath, PropertyScope propertyScope) {
            this.fullPath = fullPath;
            this.propertyScope = propertyScope;

            VerticalLayout content = new VerticalLayout();
            content.setHeight("100%");
            setContent(content);

            setSizeFull();
            setStyleName("light-bg");

            aceEditor = new CodeEditor();
            aceEditor.setMode(AceMode.properties);
            aceEditor.setShowGutter(true);
            aceEditor.setSizeFull();
            aceEditor.setValue(getProperties());

            content.addComponent(aceEditor);
            content.setExpandRatio(aceEditor, 1);
        }

        public String getValue() {
            return aceEditor.getValue();
        }

        /**
         * A missing file reads as an empty string, which lets new files be compared and diffed
         * like existing ones.
         */
        public String getProperties() {
            String properties = "";
            if (Files.exists(fullPath)) {
                return StudioFiles.readString(fullPath);
            }
            return properties;
        }

        public void saveProperties() {
            String value = aceEditor.getValue();
            // Blank text is not written for a file that does not exist, so no empty file is
            // created. An existing file is written even when blank, which empties it. The change
            // event is posted only when a write happened.
            if (!StringUtils.isBlank(value) || Files.exists(fullPath)) {
                fileProc.writeString(fullPath, value);
                eventEngine.post(new AppPropertiesSourceChangeEvent(this, propertyScope));
            }
        }

        @Override
        public void focus() {
            // focus the panel itself when the editor can't take focus
            boolean panelNotMount = aceEditor == null || !aceEditor.isVisible() || !aceEditor.isEnabled();
            // The panel takes focus when the editor is absent, hidden or disabled. Otherwise the
            // editor is focused with the cursor at the start.
            if (panelNotMount) {
                super.focus();
            } else {
                aceEditor.focus();
                aceEditor.setCursorPosition(0);
            }
        }

        public Path getFullPath() {
            return fullPath;
        }

        public PropertyScope getPropertyScope() {
            return propertyScope;
        }
    }
}
