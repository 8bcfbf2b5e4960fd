/*
 * Holds one PropertyFileTab for each file supplied by AppPropertyStore, shown in a borderless
 * TabSheet. reload rebuilds the tabs from the store, then publishes a PageSelectedEvent for the
 * selected tab's scope and focuses its editor; later tab switches repeat those two steps through
 * listeners registered only once. The edit page reads the tab collection for saving, diffing and
 * change detection. getChangedKeys parses editor and disk text as java.util.Properties to find
 * which keys from a fixed list differ. The DeploymentService and EventBus fields are
 * package-visible so tabs can write files and post events through their owner.
 */
package com.telsaria.studio.ui.pm.appprops;

import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.appprops.AppPropertyStore;
import com.telsaria.studio.common.events.PageSelectedEvent;
import com.telsaria.studio.common.model.base.BaseProject;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class AppPropertiesSourcePanel extends VerticalLayout {

    /**
     * Only these keys can be returned by getChangedKeys; changes to any other key are dropped
     * there.
     */
    private static final String[] RESTART_REQUIRED_KEYS = new String[]{
            "cuba.dbmsType", "cuba.additionalStores"
    };

    /**
     * Package-private so PropertyFileTab.save can write files and post events through its owner.
     */
    DeploymentService projectContext;
    EventBus eventPublisher;

    private AppPropertyStore propertyStore;

    /**
     * The same list object is cleared and refilled on every rebuild, so callers holding it see the
     * new tabs, in the order the store returned them.
     */
    private Collection<PropertyFileTab> tabs = new ArrayList<>();

    private TabSheet tabSheet;

    /**
     * initTabSheet runs on every reload; without this flag each reload would add two more
     * listeners, and one tab switch would focus and publish several times.
     */
    private boolean tabListenersRegistered;

    public AppPropertiesSourcePanel(DeploymentService projectContext,
                                    EventBus eventPublisher,
                                    AppPropertyStore propertyStore) {
        this.projectContext = projectContext;
        this.eventPublisher = eventPublisher;
        this.propertyStore = propertyStore;

        setSpacing(true);
        setSizeFull();

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();

        addComponent(tabSheet);

        this.setStyleName("page-content");
        this.setSizeFull();
    }

    public TabSheet getTabSheet() {
        return tabSheet;
    }

    /**
     * A tab whose editor is blank and whose file does not exist is skipped by its own save.
     */
    void saveAll() {
        for (PropertyFileTab tab : tabs) {
            tab.save();
        }
    }

    Collection<PropertyFileTab> getTabs() {
        return tabs;
    }

    /**
     * Discards all existing tabs and their unsaved editor text. It then creates one tab per store
     * entry, captioned by file name, and each new tab reads its file as it is built.
     */
    private void initTabSheet() {
        tabSheet.removeAllComponents();
        tabs.clear();

        for (Map.Entry<BaseProject.PropertyScope, Path> entry : propertyStore.getFiles().entries()) {
            Path path = entry.getValue();
            PropertyFileTab tab = new PropertyFileTab(this, path, entry.getKey());

            String caption = path.getFileName().toString();
            tabSheet.addTab(tab, caption, null);

            tabs.add(tab);
        }

        if (!tabListenersRegistered) {
            tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable)
                    e -> focusSelectedTab());
            tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable)
                    e -> publishPageChanged());
            tabListenersRegistered = true;
        }
    }

    /**
     * The cast relies on initTabSheet putting only PropertyFileTab components in the sheet.
     */
    private void focusSelectedTab() {
        PropertyFileTab tab = (PropertyFileTab) tabSheet.getSelectedTab();
        tab.focus();
    }

    /**
     * The tabs must be rebuilt before publishing and focusing, since both read the newly selected
     * tab.
     */
    public void reload() {
        initTabSheet();
        publishPageChanged();
        focusSelectedTab();
    }

    /**
     * Merges changes from all tabs. A key counts as changed if its value differs, if it was
     * removed (the new lookup gives null), or if it was added. Example: file "cuba.dbmsType=hsql"
     * and editor "cuba.dbmsType=postgres\nx=1" give changed {cuba.dbmsType, x}, and the method
     * returns [cuba.dbmsType].
     */
    Collection<String> getChangedKeys() {
        Set<String> changed = new LinkedHashSet<>();
        Set<String> keysToRestart = new LinkedHashSet<>();

        for (PropertyFileTab tab : tabs) {
            String editorContent = tab.getContent();
            String fileContent = tab.readFile();

            Map<String, String> newProperties = parseProperties(editorContent);
            Map<String, String> oldProperties = parseProperties(fileContent);

            for (Map.Entry<String, String> entry : oldProperties.entrySet()) {
                if (!Objects.equals(entry.getValue(), newProperties.get(entry.getKey()))) {
                    changed.add(entry.getKey());
                }
            }

            for (String key : newProperties.keySet()) {
                if (!oldProperties.containsKey(key)) {
                    changed.add(key);
                }
            }
        }

        // The result keeps the order of RESTART_REQUIRED_KEYS, not the order in which changes were
        // found.
        for (String requiredKey : RESTART_REQUIRED_KEYS) {
            if (changed.contains(requiredKey)) {
                keysToRestart.add(requiredKey);
            }
        }

        return keysToRestart;
    }

    private Map<String, String> parseProperties(String content) {
        Map<String, String> map = new HashMap<>();

        Properties properties = new Properties();
        try (Reader reader = new StringReader(content)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }

        return map;
    }

    /**
     * Sends the lower-cased scope name of the selected tab under the fixed id
     * "app_properties_page".
     */
    private void publishPageChanged() {
        PropertyFileTab selectedTab = (PropertyFileTab) tabSheet.getSelectedTab();
        String scope = selectedTab.getScope().toString().toLowerCase();

        eventPublisher.post(
                new PageSelectedEvent(this,
                        "app_properties_page",
                        scope,
                        null));
    }
}
