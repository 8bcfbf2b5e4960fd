/*
 * Shows one editor tab per locale listed in the global application properties, each tab bound to
 * the matching messages file in a given directory. showMessages rebuilds the tabs for a directory
 * and focuses the selected one, and saveAll writes every page. MessagesFileEditor reads the
 * DeploymentService and EventEngine fields when it saves.
 */
package com.telsaria.studio.ui.messages;

import com.telsaria.studio.backend.DataService;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleMessagesTabs extends VerticalLayout {

    protected App app;
    protected DeploymentService projectSettings;
    protected EventEngine projectContext;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by locale code; being a HashMap, getPages does not follow tab order.
     */
    private Map<String, MessagesFileEditor> tabPages;

    TabSheet tabs;

    public LocaleMessagesTabs(App app, EventEngine context) {
        tabPages = new HashMap<>();
        this.app = app;
        this.projectSettings = app.getBean(DeploymentService.class);
        this.projectContext = context;

        setSpacing(true);
        setSizeFull();

        tabs = new TabSheet();
        tabs.setStyleName("borderless");
        tabs.setSizeFull();
        addComponent(tabs);
        setStyleName("page-content");
        setSizeFull();
    }

    public Collection<MessagesFileEditor> getPages() {
        return tabPages.values();
    }

    // One tab per available locale; the default locale uses the plain messages.properties file
    private void rebuildTabs(Path path) {
        tabs.removeAllComponents();
        // Clearing both the sheet and the map keeps them in step, so pages for a previous
        // directory are neither shown nor saved.
        tabPages.clear();

        AppPropertiesFacade props = app.getBean(AppPropertiesFacade.class);
        String str = props.getProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.availableLocales");
        Map<String, String> availableLocales = DataService.parseLocales(str, true);
        for (Map.Entry<String, String> entry : availableLocales.entrySet()) {
            String locale = entry.getKey();
            // Example: locale "de" maps to messages_de.properties, while the key "default" maps to
            // the plain messages.properties.
            String fileName = "messages" + (locale.equals("default") ? "" : "_" + locale) + ".properties";
            Path filePath = Paths.get(path.toString(), fileName);
            MessagesFileEditor panel = new MessagesFileEditor(this, filePath);

            // The caption is the locale's display value in upper case; a null value gives an empty
            // caption.
            tabs.addTab(panel, StringUtils.defaultString(entry.getValue()).toUpperCase(), null);
            tabs.addSelectedTabChangeListener(new TabSelectionListener(this));
            tabPages.put(locale, panel);
        }
    }

    final void focusSelectedTab() {
        ((MessagesFileEditor) tabs.getSelectedTab()).focus();
    }

    public void showMessages(Path path) {
        rebuildTabs(path);
        focusSelectedTab();
    }

    public boolean saveAll() {
        for (MessagesFileEditor tab : tabPages.values()) {
            tab.saveFile();
        }
        // Reports true once saveFile has run for every page.
        return true;
    }

    public TabSheet getTabSheet() {
        return tabs;
    }
}
