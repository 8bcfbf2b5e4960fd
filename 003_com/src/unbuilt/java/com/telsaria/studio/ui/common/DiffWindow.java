/*
 * Modal 800x600 window that shows text diffs for a list of DiffItems and a summary of changed
 * field values. buildTabs turns each item into a read-only diff editor, skips items whose diff is
 * blank, and adds an "Other" view for changed fields. A single view is placed directly in the
 * layout, and several go into a tab sheet. isChanged reports whether any view was built, and
 * Escape closes the window.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Joiner;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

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
     * Matches both LF and CRLF line endings when text is split into lines.
     */
    public static final String NEWLINE_REGEX = "\\r?\\n";
    private final VerticalLayout layout;
    private List<DiffItem> changes;
    private List<FieldDiff> fieldChanges;

    /**
     * Set only by buildTabs, which the constructor runs once.
     */
    private boolean hasChanges = false;

    public DiffWindow(DiffItem change, List<FieldDiff> fieldChanges) {
        this(Collections.singletonList(change), fieldChanges);
    }

    public DiffWindow(List<DiffItem> changes, List<FieldDiff> fieldChanges) {
        this.changes = changes;
        this.fieldChanges = fieldChanges;
        setCaption("Changes");
        setWidth(800, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);
        setModal(true);
        setResizable(true);
        center();

        layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);
        layout.setMargin(true);
        setContent(layout);

        addAction(new CloseShortcut(this, KeyCode.ESCAPE));

        buildTabs();
    }

    private void buildTabs() {
        // LinkedHashMap keeps insertion order, so tabs follow the item list and "Other" comes
        // last.
        Map<Component, String> comps = new LinkedHashMap<>();

        for (DiffItem item : changes) {
            Component changeComp = buildDiffComponent(item);
            if (changeComp != null) {
                comps.put(changeComp, item.getLabel() == null ? "Source" : item.getLabel());
            }
        }
        Component otherChanges = buildOtherChanges();
        if (otherChanges != null) {
            comps.put(otherChanges, "Other");
        }
        // With zero views the layout stays empty and hasChanges stays false.
        if (comps.size() == 1) {
            Component comp = comps.keySet().iterator().next();
            layout.addComponent(comp);
            layout.setExpandRatio(comp, 1f);
        } else if (comps.size() > 1) {
            TabSheet tabSheet = new TabSheet();
            tabSheet.setStyleName("borderless");
            tabSheet.setSizeFull();
            for (Map.Entry<Component, String> e : comps.entrySet()) {
                tabSheet.addTab(e.getKey(), e.getValue(), null);
            }
            layout.addComponent(tabSheet);
            layout.setExpandRatio(tabSheet, 1f);
        }

        if (!comps.isEmpty()) {
            hasChanges = true;
        }
    }

    public boolean isChanged() {
        return hasChanges;
    }

    private String computeDiff(DiffItem change) {
        // A null new text is treated as one empty line.
        List<String> newLines = change.getNewText() == null ?
                Collections.singletonList("") :
                Arrays.asList(change.getNewText().split(NEWLINE_REGEX));

        // When the old text is null, empty or whitespace, the whole new text is shown as additions
        // with no header, and empty lines are dropped. For example, new text "a\n\nb" gives
        // "+a\n+b\n".
        if (StringUtils.isBlank(change.getOldText())) {
            StringBuilder result = new StringBuilder();

            for (String line : newLines) {
                if (StringUtils.isNotEmpty(line)) {
                    result.append("+").append(line).append("\n");
                }
            }

            return result.toString();
        }

        List<String> oldLines = change.getOldText() == null ?
                Collections.singletonList("") :
                Arrays.asList(change.getOldText().split(NEWLINE_REGEX));
        Patch patch = DiffUtils.diff(oldLines, newLines);
        // Asks for 500 lines of context around each change.
        List<String> unifiedDiff = DiffUtils.generateUnifiedDiff(
                change.getOldName(), change.getNewName(), oldLines, patch, 500);

        // An empty diff list joins to an empty string, which buildDiffComponent treats as no
        // change.
        return Joiner.on("\n").join(unifiedDiff);
    }

    @Nullable
    private Component buildOtherChanges() {
        StringBuilder otherChangesText = new StringBuilder();

        for (FieldDiff fieldDiff : fieldChanges) {
            Object oldValue = fieldDiff.getOldValue();
            Object newValue = fieldDiff.getNewValue();

            // A field is skipped when its values are equal, or when it goes from null to an empty
            // collection, so adding an empty list is not reported.
            if (Objects.equals(oldValue, newValue) ||
                    oldValue == null && newValue instanceof Collection && ((Collection) newValue).isEmpty()) {
                continue;
            }

            otherChangesText.append(fieldDiff.getName()).append("\n");
            // A null old value prints no minus line. For example, null to 5 shows the field name
            // followed by "+    5".
            if (oldValue != null) {
                otherChangesText.append(formatValue(oldValue, false)).append("\n");
            }
            // A null new value prints the word null without the + prefix, because formatValue
            // returns it early.
            otherChangesText.append(formatValue(newValue, true)).append("\n");
            otherChangesText.append("\n");
        }

        // When no field change is reportable, no "Other" view is built.
        if (otherChangesText.length() == 0) {
            return null;
        } else {
            VerticalLayout otherLayout = new VerticalLayout();
            otherLayout.setStyleName("cm-text-diff");
            otherLayout.setSizeFull();
            otherLayout.addComponent(createEditor(otherChangesText.toString(), false));
            return otherLayout;
        }
    }

    /**
     * A collection prints one prefixed line per element; for example, an added [a, b] gives "+
     * a\n+    b\n". Any other value prints on one line through toString.
     */
    private String formatValue(Object value, boolean added) {
        if (value == null) return "null";

        String prefix = added ? "+    " : "-    ";
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection) value) {
                sb.append(prefix).append(item.toString()).append("\n");
            }
            return sb.toString();
        } else {
            return prefix + value.toString();
        }
    }

    @Nullable
    private Component buildDiffComponent(DiffItem change) {
        String diff = computeDiff(change);

        // A blank diff builds no view, so this item gets no tab.
        if (StringUtils.isBlank(diff)) {
            return null;
        }

        VerticalLayout newLayout = new VerticalLayout();
        newLayout.setStyleName("cm-text-diff");
        newLayout.setSizeFull();
        // The gutter is shown for source diffs but hidden for the "Other" summary, which passes
        // false.
        newLayout.addComponent(createEditor(diff, true));

        return newLayout;
    }

    private AceEditor createEditor(String value, boolean showGutter) {
        AceEditor editor = new CodeEditor();
        // Diff mode colours lines by their leading + or -, which is why formatValue adds those
        // prefixes.
        editor.setMode(AceMode.diff);
        editor.setShowGutter(showGutter);
        editor.setSizeFull();
        editor.setValue(value);
        editor.setReadOnly(true);
        return editor;
    }
}
