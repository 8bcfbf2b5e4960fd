/*
 * Builds a modal, read-only window that shows what changed. For each SourceInfo it builds a
 * unified diff of the original text against the revised text. A separate pane lists before/after
 * values for each changed Other property. Every non-empty pane is collected in order. One pane is
 * shown on its own, and two or more go into a TabSheet. The changed flag is set during
 * construction whenever at least one pane was built, so callers read isChanged() once the
 * constructor returns.
 */
package com.telsaria.studio.ui.common;

import com.google.common.base.Joiner;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Component;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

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

public class TextDiffWindow extends StudioWindow {

    /**
     * Matches LF or CRLF line ends. String.split with this pattern drops trailing empty strings,
     * so a final newline adds no empty line.
     */
    public static final String TEMPLATE_SPLIT_BY_NEW_LINE = "\\r?\\n";

    private final VerticalLayout contentLayout;

    private List<SourceInfo> sourceInfoList;
    private List<Other> others;
    /**
     * Written only by createComponents, which the constructor calls, so it is fixed once
     * construction ends.
     */
    private boolean changed = false;

    public TextDiffWindow(SourceInfo sourceInfo, List<Other> others){
        this(Collections.singletonList(sourceInfo), others);
    }

    public TextDiffWindow(List<SourceInfo> sourceInfoList, List<Other> others){
        this.sourceInfoList = sourceInfoList;
        this.others = others;

        setCaption("Changes");
        setWidth(800.0f, Sizeable.Unit.PIXELS);
        setHeight(600.0f, Sizeable.Unit.PIXELS);
        setModal(true);
        setResizable(true);
        center();

        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);
        contentLayout.setMargin(true);
        setContent(contentLayout);
        addAction(new Window.CloseShortcut(this, KeyCode.ESCAPE));

        // Must come last: createComponents reads sourceInfoList and others and adds panes to
        // contentLayout, so all three must already be assigned.
        createComponents();
    }

    private void createComponents(){
        // LinkedHashMap keeps insertion order, so tabs follow sourceInfoList order and the "Other"
        // tab comes last.
        Map<Component, String> components = new LinkedHashMap<>();
        for (SourceInfo sourceInfo : sourceInfoList) {
            Component component = createSourceDiff(sourceInfo);
            if (component != null) {
                // A null tab caption falls back to "Source", so several captionless sources get
                // identical tab titles.
                components.put(component, sourceInfo.getCaptionTab() == null ? "Source" : sourceInfo.getCaptionTab());
            }
        }
        Component othersDiffComponent = createOthersDiff();
        if (othersDiffComponent != null) {
            components.put(othersDiffComponent, "Other");
        }
        // A single pane is added without a TabSheet. The expand ratio of 1 lets it take all the
        // height the margins leave.
        if (components.size() == 1) {
            Component component = components.keySet().iterator().next();
            contentLayout.addComponent(component);
            contentLayout.setExpandRatio(component, 1.0f);
        } else if (components.size() > 1) {
            TabSheet tabSheet = new TabSheet();
            tabSheet.setStyleName("borderless");
            tabSheet.setSizeFull();
            for (Map.Entry<Component, String> component : components.entrySet()) {
                tabSheet.addTab(component.getKey(), component.getValue(), null);
            }
            contentLayout.addComponent(tabSheet);
            contentLayout.setExpandRatio(tabSheet, 1.0f);
        }
        // Empty only when every source diff was blank and no Other value differed. In that case
        // the window has no content and isChanged() stays false.
        if (!components.isEmpty()) {
            changed = true;
        }
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * A null revised text becomes one empty line. A blank original (null, empty or whitespace)
     * skips diffing: each non-empty revised line is prefixed with "+", so "a\n\nb" gives
     * "+a\n+b\n". Otherwise DiffUtils computes a patch, and the unified diff uses the two
     * references as its headers, 500 lines of context and "\n" joins.
     */
    private String generateUnifiedDiff(SourceInfo sourceInfo) {
        List<String> revised = sourceInfo.getRevisedSource() == null ? Collections.singletonList("") : Arrays.asList(sourceInfo.getRevisedSource().split(TEMPLATE_SPLIT_BY_NEW_LINE));
        if (StringUtils.isBlank(sourceInfo.getOriginalSource())) {
            StringBuilder sb = new StringBuilder();
            for (String s : revised) {
                if (StringUtils.isNotEmpty(s)) {
                    sb.append("+").append(s).append("\n");
                }
            }
            return sb.toString();
        }
        List<String> original = sourceInfo.getOriginalSource() == null ? Collections.singletonList("") : Arrays.asList(sourceInfo.getOriginalSource().split(TEMPLATE_SPLIT_BY_NEW_LINE));
        Patch<String> patch = DiffUtils.diff(original, revised);
        List<String> result = DiffUtils.generateUnifiedDiff(sourceInfo.getOriginalReference(), sourceInfo.getRevisedReference(), original, patch, 500);
        return Joiner.on("\n").join(result);
    }

    /**
     * Each changed property is written as its name, then "-    " lines for prev when prev is
     * non-null, then "+    " lines for curr, then a blank line. For example, name x, prev 1 and
     * curr 2 give "x\n-    1\n+    2\n\n". Returns null when nothing is written.
     */
    @Nullable
    private Component createOthersDiff() {
        StringBuilder sb = new StringBuilder();
        for (Other other : others) {
            Object prev = other.getPrev();
            Object curr = other.getCurr();
            // Equal values by Objects.equals (both null included) are not changes.
            if (Objects.equals(prev, curr)) {
                continue;
            }
            // Going from null to an empty collection also counts as no change.
            if (prev == null && curr instanceof Collection && ((Collection) curr).isEmpty()) {
                continue;
            }
            sb.append(other.getPropertyName()).append("\n");
            if (prev != null) {
                sb.append(convertToString(prev, false)).append("\n");
            }
            sb.append(convertToString(curr, true)).append("\n");
            sb.append("\n");
        }

        if (sb.length() == 0) {
            return null;
        }

        VerticalLayout vBox = new VerticalLayout();
        vBox.setStyleName("cm-text-diff");
        vBox.setSizeFull();
        // No gutter here, because this text is a property listing rather than file lines.
        vBox.addComponent(createAceEditorWithDiffMode(sb.toString(), false));

        return vBox;
    }

    /**
     * A null value gives "null" without a prefix. A collection gives one prefixed line per
     * element, each ending in "\n", so with the caller's extra "\n" a collection entry ends with
     * an empty line.
     */
    private String convertToString(Object object, boolean curr) {
        if (object == null) {
            return "null";
        }
        String prefix = curr ? "+    " : "-    ";
        if (object instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection) object) {
                sb.append(prefix).append(o.toString()).append("\n");
            }
            return sb.toString();
        }
        return prefix + object.toString();
    }

    @Nullable
    private Component createSourceDiff(SourceInfo sourceInfo){
        String value = generateUnifiedDiff(sourceInfo);

        if (StringUtils.isBlank(value)) {
            return null;
        }

        VerticalLayout vBox = new VerticalLayout();
        vBox.setStyleName("cm-text-diff");
        vBox.setSizeFull();
        vBox.addComponent(createAceEditorWithDiffMode(value, true));

        return vBox;
    }

    /**
     * Diff mode colours lines by their leading "+" or "-". Read-only is set after setValue because
     * Vaadin fields refuse value changes while read-only.
     */
    private AceEditor createAceEditorWithDiffMode(String value, boolean showLineNumbers) {
        AceEditor aceEditor = new CodeEditor();
        aceEditor.setMode(AceMode.diff);
        aceEditor.setShowGutter(showLineNumbers);
        aceEditor.setSizeFull();
        aceEditor.setValue(value);
        aceEditor.setReadOnly(true);

        return aceEditor;
    }

    /**
     * One text pair to compare. The references become the diff header labels. A blank
     * originalSource shows the whole revised text as additions.
     */
    public static class SourceInfo {
        private final String originalReference;
        private final String revisedReference;
        private final String originalSource;
        private final String revisedSource;
        private final String captionTab;

        public SourceInfo(String originalReference, String revisedReference, @Nullable String originalSource, String revisedSource, @Nullable String captionTab) {
            this.originalReference = originalReference;
            this.revisedReference = revisedReference;
            this.originalSource = originalSource;
            this.revisedSource = revisedSource;
            this.captionTab = captionTab;
        }

        public String getOriginalReference() {
            return originalReference;
        }

        public String getRevisedReference() {
            return revisedReference;
        }

        @Nullable
        public String getCaptionTab() {
            return captionTab;
        }

        @Nullable
        public String getOriginalSource() {
            return originalSource;
        }

        public String getRevisedSource() {
            return revisedSource;
        }
    }

    /**
     * One property's value before and after. A null prev means there was no earlier value, so only
     * the "+" side is printed.
     */
    public static class Other {
        private final String propertyName;
        private final Object prev;
        private final Object curr;

        public Other(String propertyName, @Nullable Object prev, Object curr) {
            this.propertyName = propertyName;
            this.prev = prev;
            this.curr = curr;
        }

        public String getPropertyName() {
            return propertyName;
        }

        @Nullable
        public Object getPrev() {
            return prev;
        }

        public Object getCurr() {
            return curr;
        }
    }
}
