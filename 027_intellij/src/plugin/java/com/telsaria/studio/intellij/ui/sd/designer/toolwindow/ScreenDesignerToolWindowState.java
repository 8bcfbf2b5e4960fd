/*
 * Keeps per-project screen designer tool window settings, saved to an XML file through IntelliJ's
 * PersistentStateComponent. getState hands the platform this same object, so its public fields are
 * what gets serialized. loadState copies the loaded values onto the existing instance, which
 * callers get from getInstance.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "ScreenDesignerToolWindowState", defaultStateAsResource = true,
        storages = {
                @Storage("screen-designer-tool-window-config.xml")
        })
public class ScreenDesignerToolWindowState implements PersistentStateComponent<ScreenDesignerToolWindowState> {

    public Map<String, Boolean> myId2FirstActivated = new HashMap<>();

    // Maps a tool window id to whether it was visible.
    // ComponentToolWindowManager.getVisibleAndSaveState writes it, but only for windows that exist
    // and are available.
    public Map<String, Boolean> myId2Visible = new HashMap<>();

    public boolean autoScrollToSource = true;
    public boolean autoScrollFromSource = true;

    public static ScreenDesignerToolWindowState getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ScreenDesignerToolWindowState.class);
    }

    @Nullable
    @Override
    public ScreenDesignerToolWindowState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull ScreenDesignerToolWindowState state) {
        // copyBean copies the loaded values into this instance rather than replacing it, so
        // references already held through getInstance still see the loaded data.
        XmlSerializerUtil.copyBean(state, this);
    }
}
