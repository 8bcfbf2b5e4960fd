/*
 * Edits one FtsItem in a panel laid out as a two-column grid: rows 0 and 1 hold the include and
 * exclude rule tables, rows 2 and 3 code editors for searchable and searchableIf, and row 4 a show
 * checkbox. Each rule table is a three-column grid with a header in row 0 and, per rule, a type
 * box, a value field and a remove button. Listener classes add, remove and retype rule rows in
 * place, and no widget writes to the item until apply reads them all back. Suggestions come from
 * EditorSuggester for the code editors and from AttributeSuggester for NAME values.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.FtsIncludeRule;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FtsItemEditor extends Panel {

    /**
     * Package-visible so AttributeSuggester can reach the item's entity.
     */
    FtsItem item;
    private final Messages messages;

    /**
     * Kept so apply can scan their rows; the listeners add and remove rows, so a rule's row index
     * can change.
     */
    private GridLayout includesLayout;
    private GridLayout excludesLayout;
    private CodeEditor searchableEditor;
    private CodeEditor searchableIfEditor;
    private CheckBox showCheckBox;

    public FtsItemEditor(FtsItem item, Messages messages) {
        this.item = item;
        this.messages = messages;

        setSizeFull();
        setStyleName("light");

        // Column 0 holds captions, column 1 the editors and takes all spare width; five rows match
        // the five sections.
        GridLayout content = new GridLayout(2, 5);
        content.setWidth(100, Sizeable.Unit.PERCENTAGE);
        content.setColumnExpandRatio(1, 1);
        content.setSpacing(true);
        content.setMargin(true);
        setContent(content);

        // Include and exclude tables are built the same way, only their source list, caption and
        // row differ.
        includesLayout = createIncludeLayout(item.getIncludes(), messages.getMessage("FtsItemPropertiesPanel.include"),
                content, 0);
        excludesLayout = createIncludeLayout(item.getExcludes(), messages.getMessage("FtsItemPropertiesPanel.exclude"),
                content, 1);

        searchableEditor = createEditor(item.getSearchable(), messages.getMessage("FtsItemPropertiesPanel.searchables"),
                content, 2);

        searchableIfEditor = createEditor(item.getSearchableIf(), messages.getMessage("FtsItemPropertiesPanel.searchableIf"),
                content, 3);

        // The checkbox starts from the item's show flag and is read back only by apply.
        Label showLab = new Label(messages.getMessage("FtsItemPropertiesPanel.show"));
        showLab.setWidthUndefined();
        content.addComponent(showLab, 0, 4);
        content.setComponentAlignment(showLab, Alignment.TOP_LEFT);

        showCheckBox = new CheckBox();
        showCheckBox.setImmediate(true);
        showCheckBox.setValue(item.isShow());
        content.addComponent(showCheckBox, 1, 4);
        content.setComponentAlignment(showCheckBox, Alignment.MIDDLE_LEFT);
    }

    /**
     * Builds a 100-pixel-high code editor with EditorSuggester suggestions, places its caption in
     * column 0 and the editor in column 1 of the given row, and returns it so apply can read it;
     * the local name searchableIfEditor is used for both editors, and the constructor stores each
     * result in its own field.
     */
    private CodeEditor createEditor(String value, String caption, GridLayout content, int row) {
        CodeEditor searchableIfEditor = new CodeEditor();
        searchableIfEditor.setWidth(100, Sizeable.Unit.PERCENTAGE);
        searchableIfEditor.setHeight(100.0f, Sizeable.Unit.PIXELS);
        searchableIfEditor.setHighlightActiveLine(false);
        searchableIfEditor.setShowGutter(false);
        searchableIfEditor.addStyleName("editor-with-focus");
        new StudioSuggestionExtension(new EditorSuggester(this)).extend(searchableIfEditor);
        searchableIfEditor.setImmediate(true);
        searchableIfEditor.setValue(value);

        Label label = new Label(caption);
        label.setWidthUndefined();
        content.addComponent(label, 0, row);
        content.setComponentAlignment(label, Alignment.MIDDLE_LEFT);

        content.addComponent(searchableIfEditor, 1, row);
        return searchableIfEditor;
    }

    /**
     * Puts the caption in column 0 of the outer grid and a rule table, filled from the given
     * rules, in column 1 of the same row.
     */
    private GridLayout createIncludeLayout(List<FtsIncludeRule> includes, String caption,
                                           GridLayout content, int row) {
        Label includeLab = new Label(caption);
        includeLab.setWidthUndefined();
        content.addComponent(includeLab, 0, row);
        content.setComponentAlignment(includeLab, Alignment.MIDDLE_LEFT);

        // Starts as three columns by one row; addIncludeRow grows it by a row per rule.
        GridLayout includeValuesLayout = new GridLayout(3, 1);
        includeValuesLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        includeValuesLayout.setStyleName("fts-include-layout");
        includeValuesLayout.setColumnExpandRatio(1, 1);

        // Header cells are added without coordinates, so they fill row 0 in order: type label,
        // value label, add button.
        Label typeLab = new Label(messages.getMessage("FtsItemPropertiesPanel.type"));
        typeLab.addStyleName("type-lab");
        typeLab.setWidth(150.0f, Sizeable.Unit.PIXELS);
        typeLab.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);
        includeValuesLayout.addComponent(typeLab);

        Label valueLab = new Label(messages.getMessage("FtsItemPropertiesPanel.value"));
        valueLab.addStyleName("value-lab");
        valueLab.setHeight(100.0f, Sizeable.Unit.PERCENTAGE);
        includeValuesLayout.addComponent(valueLab);

        Button addButton = createAddButton(includeValuesLayout);
        includeValuesLayout.addComponent(addButton);

        // Rules start in row 1 below the header; each call returns the next free row, so two rules
        // fill rows 1 and 2 and leave valuesRow at 3.
        int valuesRow = 1;
        for (FtsIncludeRule include : includes) {
            valuesRow = addIncludeRow(includeValuesLayout, valuesRow, include);
        }

        content.addComponent(includeValuesLayout, 1, row);
        return includeValuesLayout;
    }

    /**
     * The add button's listener gets the rule table it belongs to, so include and exclude tables
     * each add to their own grid.
     */
    private Button createAddButton(GridLayout includeValuesLayout) {
        Button addIncludeBtn = new StudioButton();
        addIncludeBtn.setIcon(FontAwesome.PLUS);
        addIncludeBtn.setStyleName("borderless");
        addIncludeBtn.addStyleName("include-btn");
        addIncludeBtn.addClickListener(new IncludeAddClickListener(this, includeValuesLayout));
        return addIncludeBtn;
    }

    /**
     * Adds one rule row at valuesRow and returns valuesRow + 1; the grid grows by one row when
     * valuesRow is past its end, e.g. 2 rows and valuesRow 2 give 3 rows.
     */
    final int addIncludeRow(GridLayout includeValuesLayout, int valuesRow, FtsIncludeRule include) {
        if (includeValuesLayout.getRows() < valuesRow + 1)
            includeValuesLayout.setRows(includeValuesLayout.getRows() + 1);

        ComboBox includeTypeBox = new ComboBox();
        includeTypeBox.addStyleName("fts-include-row");
        includeTypeBox.setWidth(150.0f, Sizeable.Unit.PIXELS);
        includeTypeBox.setImmediate(true);
        // The box offers only RE and NAME, with no empty choice.
        includeTypeBox.setNullSelectionAllowed(false);
        includeTypeBox.addItem(FtsItem.IncludeType.RE);
        includeTypeBox.addItem(FtsItem.IncludeType.NAME);
        // The value is set before the listener is attached, so the initial value doesn't trigger a
        // field replacement.
        includeTypeBox.setValue(include.getIncludeType());
        includeTypeBox.addValueChangeListener(new IncludeTypeChangeListener(this, includeValuesLayout,
                includeTypeBox));
        includeValuesLayout.addComponent(includeTypeBox, 0, valuesRow);
        includeValuesLayout.setComponentAlignment(includeTypeBox, Alignment.MIDDLE_LEFT);

        // The value field's kind follows the rule's type, the same way IncludeTypeChangeListener
        // rebuilds it later.
        AbstractField valueComponent = createValueField(include.getIncludeType(), include.getValue());
        includeValuesLayout.addComponent(valueComponent, 1, valuesRow);
        includeValuesLayout.setComponentAlignment(valueComponent, Alignment.MIDDLE_CENTER);

        Button removeIncludeBtn = new StudioButton();
        removeIncludeBtn.setStyleName("borderless");
        removeIncludeBtn.setIcon(FontAwesome.MINUS);
        removeIncludeBtn.addStyleName("include-btn");
        // The listener holds the button itself so it can find the button's current row when
        // clicked.
        removeIncludeBtn.addClickListener(new IncludeRemoveClickListener(this, includeValuesLayout,
                removeIncludeBtn));

        includeValuesLayout.addComponent(removeIncludeBtn, 2, valuesRow);
        includeValuesLayout.setComponentAlignment(removeIncludeBtn, Alignment.MIDDLE_LEFT);
        return ++valuesRow;
    }

    /**
     * RE gets a plain text field; any other type gets a 30-pixel single-row code editor with
     * AttributeSuggester suggestions. Both end up full width and holding the given value.
     */
    final AbstractField createValueField(FtsItem.IncludeType includeType, String value) {
        AbstractField valueComponent;
        if (includeType == FtsItem.IncludeType.RE) {
            valueComponent = new TextField();
            valueComponent.setImmediate(true);
        } else {
            CodeEditor valueEditor = new CodeEditor();
            valueEditor.setHeight(30.0f, Sizeable.Unit.PIXELS);
            valueEditor.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
            valueEditor.setSingleRowMode(true);
            valueEditor.addStyleName("fts-include-row");

            StudioSuggestionExtension studioSuggestionExtension = new StudioSuggestionExtension(new AttributeSuggester(this));
            studioSuggestionExtension.setCutEnterKeyHandler(true);
            studioSuggestionExtension.extend(valueEditor);
            valueEditor.setImmediate(true);
            valueComponent = valueEditor;
        }
        // Applied to both branches, so the text field is also full width.
        valueComponent.setWidth(100.0f, Sizeable.Unit.PERCENTAGE);
        valueComponent.setValue(value);

        return valueComponent;
    }

    /**
     * Reads every widget back into the item; include and exclude lists are replaced by new lists
     * in row order.
     */
    public void apply() {
        item.setIncludes(new ArrayList<>(collectIncludes(includesLayout)));
        item.setExcludes(new ArrayList<>(collectIncludes(excludesLayout)));

        item.setSearchable(searchableEditor.getValue());
        item.setSearchableIf(searchableIfEditor.getValue());

        item.setShow(showCheckBox.getValue());
    }

    /**
     * Scans every row and keeps those with a combo box in column 0 and a field in column 1, so the
     * header row's labels are skipped. Blank values are dropped, and the LinkedHashSet keeps
     * first-seen order while dropping rules equal to an earlier one; rows (RE, "a"), (NAME, "  ")
     * give only (RE, "a").
     */
    private Set<FtsIncludeRule> collectIncludes(GridLayout layout) {
        Set<FtsIncludeRule> includes = new LinkedHashSet<>();
        // Removed rows are gone from the grid, so the loop sees only the rows still shown.
        for (int i = 0; i < layout.getRows(); i++) {

            Component component = layout.getComponent(0, i);
            if (component instanceof ComboBox) {
                Component valueComponent = layout.getComponent(1, i);
                if (valueComponent instanceof AbstractField) {
                    FtsItem.IncludeType includeType = (FtsItem.IncludeType) ((ComboBox) component).getValue();
                    // Objects.toString turns a null field value into null, which isNotBlank
                    // rejects.
                    String value = Objects.toString(((AbstractField) valueComponent).getValue(), null);
                    if (StringUtils.isNotBlank(value))
                        includes.add(new FtsIncludeRule(value, includeType));
                }
            }
        }
        return includes;
    }
}
