/*
 * Modal read-only window that shows changes as one diff per DiffItem plus an "Other" listing of
 * property value changes. The constructor stores both lists before calling buildTabs, which reads
 * them. Any part that yields no text is dropped; a single remaining part fills the window
 * directly, and several go into a TabSheet. hasChanges tells callers whether anything was shown.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Joiner;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window.CloseShortcut;

import difflib.DiffUtils;
import difflib.Patch;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.vaadin.aceeditor.AceEditor;
import org.vaadin.aceeditor.AceMode;

public class DiffWindow extends StudioWindow {

    /**
     * Matches LF or CRLF, so text with Windows line ends splits into the same lines as Unix text.
     */
    public static final String LINE_SPLIT_REGEX = "\\r?\\n";

    private final VerticalLayout contentLayout;
    private List<DiffItem> entries;
    private List<TextDiffWindow.Other> valueChanges;
    /**
     * Set only by buildTabs, to true when at least one tab was built; stays false when every entry
     * and value change gave empty output.
     */
    private boolean changed = false;

    public DiffWindow(DiffItem entry, List<TextDiffWindow.Other> valueChanges) {
        this(Collections.singletonList(entry), valueChanges);
    }

    public DiffWindow(List<DiffItem> entries, List<TextDiffWindow.Other> valueChanges) {
        this.entries = entries;
        this.valueChanges = valueChanges;
        setCaption("Changes");
        setWidth(800, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);
        setModal(true);
        setResizable(true);
        center();

        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);
        setContent(contentLayout);
        addAction(new CloseShortcut(this, KeyCode.ESCAPE));
        buildTabs();
    }

    private void buildTabs() {
        // Insertion order gives the tab order: entries in list order, then "Other" last.
        Map<Component, String> tabs = new LinkedHashMap<>();
        for (DiffItem entry : entries) {
            Component component = createEntryComponent(entry);
            if (component != null)
                tabs.put(component, entry.getLabel() == null ? "Source" : entry.getLabel());
        }
        Component component = createOtherComponent();
        if (component != null)
            tabs.put(component, "Other");
        // A single part is added without a TabSheet so no lone tab header shows; with zero parts
        // the layout stays empty.
        if (tabs.size() == 1) {
            Component tab = tabs.keySet().iterator().next();
            contentLayout.addComponent(tab);
            contentLayout.setExpandRatio(tab, 1);
        } else if (tabs.size() > 1) {
            TabSheet tabSheet = new TabSheet();
            tabSheet.setStyleName("borderless");
            tabSheet.setSizeFull();
            for (Map.Entry<Component, String> tabEntry : tabs.entrySet()) {
                tabSheet.addTab(tabEntry.getKey(), tabEntry.getValue(), null);
            }
            contentLayout.addComponent(tabSheet);
            contentLayout.setExpandRatio(tabSheet, 1);
        }
        if (!tabs.isEmpty()) {
            changed = true;
        }
    }

    public boolean hasChanges() {
        return changed;
    }

    private String computeDiff(DiffItem entry) {
        // String.split drops trailing empty strings, so "a\nb\n" gives ["a", "b"]; null new text
        // becomes one empty line.
        List<String> revised = entry.getNewText() == null ? Collections.singletonList("") : Arrays.asList(entry.getNewText().split(LINE_SPLIT_REGEX));
        // With null, empty or whitespace-only old text there is nothing to compare, so every new
        // line is marked as added: "x\ny" becomes "+x\n+y\n".
        if (StringUtils.isBlank(entry.getOldText())) {
            StringBuilder builder = new StringBuilder();
            for (String line : revised) {
                builder.append("+").append(line).append("\n");
            }
            return builder.toString();
        }
        List<String> original = entry.getOldText() == null ? Collections.singletonList("") : Arrays.asList(entry.getOldText().split(LINE_SPLIT_REGEX));
        Patch<String> patch = DiffUtils.diff(original, revised);
        // Asks for 500 lines of context around each change, so unchanged lines near an edit are
        // shown too; the two names label the diff header.
        List<String> newLines = DiffUtils.generateUnifiedDiff(entry.getLeftName(), entry.getRightName(), original, patch, 500);
        return Joiner.on("\n").join(newLines);
    }

    @Nullable
    private Component createOtherComponent() {
        StringBuilder builder = new StringBuilder();
        for (TextDiffWindow.Other valueChange : valueChanges) {
            Object leftValue = valueChange.getPrev();
            Object rightValue = valueChange.getCurr();
            // Equal values, including both null, are skipped as no change.
            if (Objects.equals(leftValue, rightValue)) {
                continue;
            } else if (leftValue == null) {
                // an empty collection replacing null is not a change
                if (rightValue instanceof Collection && ((Collection) rightValue).isEmpty()) {
                    continue;
                }
            }
            // Each change is written as the property name, the old value as "-" lines when not
            // null, the new value as "+" lines, then a blank line. Example: prev [a] and curr [a,
            // b] give the name, "-    a", "+    a", "+    b".
            builder.append(valueChange.getPropertyName()).append("\n");

            if (leftValue != null) {
                builder.append(formatValue(leftValue, false)).append("\n");
            }
            builder.append(formatValue(rightValue, true)).append("\n");

            builder.append("\n");
        }
        // Nothing survived the filters, so buildTabs adds no "Other" tab.
        if (builder.length() == 0) {
            return null;
        }

        VerticalLayout layout = new VerticalLayout();
        layout.setStyleName("cm-text-diff");
        layout.setSizeFull();

        AceEditor editor = createEditor(builder.toString(), false);
        layout.addComponent(editor);
        return layout;
    }

    private String formatValue(Object value, boolean insert) {
        if (value == null) {
            return "null";
        }
        String prefix = insert ? "+    " : "-    ";
        // A collection prints one prefixed line per element, each ending in a newline; any other
        // value prints as one prefixed line with no newline.
        if (value instanceof Collection) {
            StringBuilder builder = new StringBuilder();
            for (Object item : (Collection) value) {
                builder.append(prefix).append(item.toString()).append("\n");
            }
            return builder.toString();
        } else {
            return prefix + value.toString();
        }
    }

    @Nullable
    private Component createEntryComponent(DiffItem entry) {
        String diff = computeDiff(entry);
        // A blank diff means this item gets no tab.
        if (StringUtils.isBlank(diff))
            return null;

        VerticalLayout layout = new VerticalLayout();
        layout.setStyleName("cm-text-diff");
        layout.setSizeFull();

        AceEditor editor = createEditor(diff, true);
        layout.addComponent(editor);
        return layout;
    }

    private AceEditor createEditor(String text, boolean showGutter) {
        AceEditor editor = new CodeEditor();
        editor.setMode(AceMode.diff);
        editor.setShowGutter(showGutter);
        editor.setSizeFull();
        editor.setValue(text);
        // setValue must come before setReadOnly, since a read-only Vaadin field rejects value
        // changes.
        editor.setReadOnly(true);
        return editor;
    }
}
