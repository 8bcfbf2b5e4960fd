/*
 * Shows one tab per locale listed in the global "cuba.availableLocales" application property, each
 * tab holding an Ace properties editor over that locale's messages file in the pack directory.
 * activate rebuilds the tabs and the messagePanels map together for a new directory, then focuses
 * the selected tab. commit asks each panel to write its editor text and, for each file written,
 * posts a MessagePackChangeEvent. getMessagePanels returns the map's live values view, which the
 * owning page scans to detect unsaved edits.
 */
package com.telsaria.studio.ui.msg;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.MessagePackChangeEvent;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class MessagesPropertiesPanel extends VerticalLayout {

    protected App app;
    protected FileProc fileProc;

	protected EventEngine eventEngine;
    private Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Keyed by locale key. It is cleared along with the tabs on every initTabSheet, so its values
	 * always match the tabs currently shown.
	 */
	private Map<String, MessagePanel> messagePanels = new HashMap<>();

    TabSheet tabSheet;

    public MessagesPropertiesPanel(App app, EventEngine eventEngine) {
        this.app = app;
        this.fileProc = app.getBean(FileProc.class);
		this.eventEngine = eventEngine;

        setSpacing(true);
        setSizeFull();

        tabSheet = new TabSheet();
        tabSheet.setStyleName("borderless");
        tabSheet.setSizeFull();
        addComponent(tabSheet);

        setStyleName("page-content");
        setSizeFull();
    }

    public Collection<MessagePanel> getMessagePanels() {
        return messagePanels.values();
    }

	private void initTabSheet(Path msgPackDir) {
        // Both are cleared so that panels for a previous directory are neither shown nor written
        // by a later commit.
        tabSheet.removeAllComponents();
		messagePanels.clear();

		AppPropertiesFacade appPropertiesFacade = app.getBean(AppPropertiesFacade.class);

		String availableLocalesProperty = appPropertiesFacade.getProperty(
				AppPropertiesFacade.Scope.GLOBAL,
				"cuba.availableLocales");
		Map<String, String> availableLocales = LocMessageLoader.parseAvailableLocales(availableLocalesProperty, true);
		for (Map.Entry<String, String> entry : availableLocales.entrySet()) {
			final String key = entry.getKey();
			// the default locale uses plain messages.properties, others get a locale suffix
			String fileName = "messages" + (key.equals("default") ? "" : "_" + key);
			fileName += ".properties";
			// Key "ru" resolves to <dir>/messages_ru.properties, and key "default" resolves to
			// <dir>/messages.properties.
			final Path fullPath = Paths.get(msgPackDir.toString(), fileName);
            MessagePanel messagePanel = new MessagePanel(fullPath);
            // The tab caption is the locale's map value in upper case; defaultString turns a null
            // value into an empty caption.
            tabSheet.addTab(messagePanel, StringUtils.defaultString(entry.getValue()).toUpperCase(), null);
            tabSheet.addSelectedTabChangeListener(new TabSheet.SelectedTabChangeListener() {
                @Override
                public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) {
                    focusCurrentMessagePanel();
                }
            });
            // A Map cannot hold duplicate keys, so each locale key maps to exactly one panel.
            messagePanels.put(key, messagePanel);
        }
    }

    private void focusCurrentMessagePanel() {
        // The cast relies on initTabSheet adding only MessagePanel instances as tabs.
        MessagePanel curMessagePanel = (MessagePanel) tabSheet.getSelectedTab();
        curMessagePanel.focus();
    }

    public void activate(Path msgPackDir) {
		initTabSheet(msgPackDir);
        focusCurrentMessagePanel();
	}

    public boolean commit() {
        for (MessagePanel messagePanel : messagePanels.values()) {
            // Files are written in the map's iteration order, which a HashMap does not define.
            // commit returns true in every case.
            messagePanel.saveMessages();
		}
		return true;
	}

    public TabSheet getTabSheet() {
        return tabSheet;
    }

    public class MessagePanel extends Panel {
        private Path fullPath;
        private AceEditor aceEditor;

        public MessagePanel(Path fullPath) {
            this.fullPath = fullPath;
            VerticalLayout content = new VerticalLayout();
            content.setHeight("100%");
            setContent(content);
            setSizeFull();
            setStyleName("light-bg");
            aceEditor = new CodeEditor();
            aceEditor.setMode(AceMode.properties);
            aceEditor.setShowGutter(true);
            aceEditor.setSizeFull();
            // The editor is filled once, at construction. After that, getValue gives the edited
            // text and getMessages gives the current disk content, and the page compares the two.
            aceEditor.setValue(getMessages());
            content.addComponent(aceEditor);
            content.setExpandRatio(aceEditor, 1.0f);
        }

        public String getValue() {
            return aceEditor.getValue();
        }

        public String getMessages() {
            // A locale with no file yet starts as an empty editor.
            if (Files.exists(fullPath)) {
                return StudioFiles.readString(fullPath);
            }
            return "";
        }

        public void saveMessages() {
            String value = aceEditor.getValue();
            // don't create a new file for blank content
            if (!StringUtils.isBlank(value) || Files.exists(fullPath)) {
                fileProc.writeString(fullPath, value);
                eventEngine.post(new MessagePackChangeEvent(fullPath));
            }
        }

        @Override
        public void focus() {
            // When the editor can take focus, the cursor moves to the start of the text; otherwise
            // the panel itself is focused.
            if (aceEditor != null && aceEditor.isVisible() && aceEditor.isEnabled()) {
                aceEditor.focus();
                aceEditor.setCursorPosition(0);
            } else {
                super.focus();
            }
        }
    }
}
