package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.EditorPanel;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.Component;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The project's designer panels by designer id: MainUi registers the panel it creates for the
 * designerId of its URL, and the WebBrowser that opened that URL hears of it through its listener
 * and removes the entry when it is disposed.
 */
public class EditorPanelStorage {

    private final Map<String, EditorPanel> panels = new ConcurrentHashMap<>();

    private final List<RegisterListener> listeners = new CopyOnWriteArrayList<>();

    public static EditorPanelStorage getInstance(Project project) {
        return ServiceManager.getService(project, EditorPanelStorage.class);
    }

    public void register(String id, Component panel) {
        EditorPanel editorPanel = (EditorPanel) panel;
        panels.put(id, editorPanel);
        for (RegisterListener listener : listeners) {
            listener.registered(id, editorPanel);
        }
    }

    public void remove(String id) {
        panels.remove(id);
    }

    public void addRegisterListener(RegisterListener listener) {
        listeners.add(listener);
    }

    public void removeRegisterListener(RegisterListener listener) {
        listeners.remove(listener);
    }

    @FunctionalInterface
    public interface RegisterListener {
        void registered(String id, EditorPanel editorPanel);
    }
}
