// Stand-in for IntelliJ's com.intellij.refactoring.ui.PackageNameReferenceEditorCombo (not in kotlin-compiler): an editable package-name field that offers the names entered before under its recents key.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageNameReferenceEditorCombo extends JPanel {
    /**
     * Recents live only in this static in-memory map, shared by every project and lost when the
     * process ends; IntelliJ keeps them per project in its persisted RecentsManager.
     */
    private static final Map<String, List<String>> RECENTS = new ConcurrentHashMap<>();

    private final JComboBox<String> myComboBox = new JComboBox<>();
    private final String myRecentsKey;

    public PackageNameReferenceEditorCombo(String text, @NotNull Project project, @Nullable String recentsKey,
                                           String chooserTitle) {
        super(new BorderLayout());
        myRecentsKey = recentsKey;
        myComboBox.setEditable(true);
        if (recentsKey != null) {
            for (String recent : RECENTS.getOrDefault(recentsKey, new ArrayList<>())) {
                myComboBox.addItem(recent);
            }
        }
        myComboBox.setSelectedItem(text);
        // The chooser title only becomes a tool tip here, since this stub has no browse button or
        // package chooser, unlike IntelliJ's combo.
        myComboBox.setToolTipText(chooserTitle);
        add(myComboBox, BorderLayout.CENTER);
    }

    public String getText() {
        Object item = myComboBox.isEditable() ? myComboBox.getEditor().getItem() : myComboBox.getSelectedItem();
        String text = item == null ? "" : item.toString().trim();
        if (myRecentsKey != null && !text.isEmpty()) {
            List<String> recents = RECENTS.computeIfAbsent(myRecentsKey, k -> new ArrayList<>());
            synchronized (recents) {
                recents.remove(text);
                recents.add(0, text);
            }
        }
        return text;
    }
}
