/*
 * Edits one FtsItem through a two-column form: include and exclude lists, two searchable
 * expressions in code editors, and a show flag. Each include or exclude list is a nested
 * three-column grid with a header row (type caption, value caption, add button) followed by one
 * row per entry (type combo, value field, remove button). The constructor only reads the item.
 * commit() reads every widget back and overwrites the item's five properties. The row-building
 * helpers are package-private, and the listeners receive this panel and the target grid.
 */
package com.telsaria.studio.ui.md.fts;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.FtsItem;
import com.telsaria.studio.ui.common.autocomplete.AttributeSuggestionFactory;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupport;
import com.telsaria.studio.ui.common.autocomplete.AutoCompleteSupportImpl;
import com.telsaria.studio.ui.common.autocomplete.StudioSuggester;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioSuggestionExtension;
import com.vaadin.data.Property;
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
import org.vaadin.aceeditor.Suggestion;

public class FtsItemPropertiesPanel extends Panel {
    /**
     * Package-private. The NAME-value suggester reads its entity each time suggestions are
     * requested, and commit writes every edited property back into it.
     */
    FtsItem ftsItem;
    private final Messages msg;

    /**
     * Nested grids that commit scans row by row to rebuild the include and exclude lists.
     */
    private GridLayout includeComponent;
    private GridLayout excludeComponent;
    private CodeEditor searchableField;
    private CodeEditor searchableIfField;
    private CheckBox showField;

    public FtsItemPropertiesPanel(FtsItem ftsItem, Messages msg) {
        this.ftsItem = ftsItem;
        this.msg = msg;

        setSizeFull();
        setStyleName("light");

        // Column 0 holds captions and column 1 holds editors. The five fixed rows are include,
        // exclude, searchable, searchableIf and show. Only column 1 expands, so editors take all
        // width the captions leave.
        GridLayout content = new GridLayout(2, 5);
        content.setWidth(100, Sizeable.Unit.PERCENTAGE);
        content.setColumnExpandRatio(1, 1);
        content.setSpacing(true);
        content.setMargin(true);
        setContent(content);

        // Each helper fills both cells of the row index it is given, so the indices 0 to 4 must
        // stay distinct and within the layout's five rows.
        includeComponent = createIncludeComponent(ftsItem.getIncludes(),
                msg.get("FtsItemPropertiesPanel.include"), content, 0);

        excludeComponent = createIncludeComponent(ftsItem.getExcludes(),
                msg.get("FtsItemPropertiesPanel.exclude"), content, 1);

        searchableField = createSearchableField(ftsItem.getSearchable(),
                msg.get("FtsItemPropertiesPanel.searchables"), content, 2);

        searchableIfField = createSearchableField(ftsItem.getSearchableIf(),
                msg.get("FtsItemPropertiesPanel.searchableIf"), content, 3);

        Label captionLab = new Label(msg.get("FtsItemPropertiesPanel.show"));
        captionLab.setWidthUndefined();
        content.addComponent(captionLab, 0, 4);
        content.setComponentAlignment(captionLab, Alignment.TOP_LEFT);

        showField = new CheckBox();
        showField.setImmediate(true);
        showField.setValue(ftsItem.isShow());
        content.addComponent(showField, 1, 4);
        content.setComponentAlignment(showField, Alignment.MIDDLE_LEFT);
    }

    /**
     * The first argument is the editor's initial text and the second is its caption. The editor is
     * a fixed 100-pixel-high multi-line field with gutter and active-line highlight turned off,
     * and its suggestions come from EditorSuggester bound to this panel.
     */
    private CodeEditor createSearchableField(String ftsItemSearchable, String searchable, GridLayout content, int rowContent) {
        CodeEditor autoCompleteField = new CodeEditor();
        autoCompleteField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        autoCompleteField.setHeight(100, Sizeable.Unit.PIXELS);
        autoCompleteField.setHighlightActiveLine(false);
        autoCompleteField.setShowGutter(false);
        autoCompleteField.addStyleName("editor-with-focus");
        new StudioSuggestionExtension(new EditorSuggester(this)).extend(autoCompleteField);
        autoCompleteField.setImmediate(true);
        autoCompleteField.setValue(ftsItemSearchable);

        Label captionLab = new Label(searchable);
        captionLab.setWidthUndefined();
        content.addComponent(captionLab, 0, rowContent);
        content.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);
        content.addComponent(autoCompleteField, 1, rowContent);

        return autoCompleteField;
    }

    /**
     * The three header components are added without coordinates, so GridLayout places them left to
     * right in row 0. Entry rows start at row 1, and each createIncludeRow call returns the next
     * free row. For example, two includes land in rows 1 and 2, leaving a three-row grid.
     */
    private GridLayout createIncludeComponent(List<FtsItem.Include> includes, String caption, GridLayout content, int rowContent) {
        Label captionLab = new Label(caption);
        captionLab.setWidthUndefined();
        content.addComponent(captionLab, 0, rowContent);
        content.setComponentAlignment(captionLab, Alignment.MIDDLE_LEFT);

        GridLayout grid = new GridLayout(3, 1);
        grid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        grid.setStyleName("fts-include-layout");
        // Column 1 holds the value fields and takes the spare width; the type column is fixed at
        // 150 pixels.
        grid.setColumnExpandRatio(1, 1);

        Label typeLabel = new Label(msg.get("FtsItemPropertiesPanel.type"));
        typeLabel.addStyleName("type-lab");
        typeLabel.setWidth(150, Sizeable.Unit.PIXELS);
        typeLabel.setHeight(100, Sizeable.Unit.PERCENTAGE);
        grid.addComponent(typeLabel);

        Label valueLabel = new Label(msg.get("FtsItemPropertiesPanel.value"));
        valueLabel.addStyleName("value-lab");
        valueLabel.setHeight(100, Sizeable.Unit.PERCENTAGE);
        grid.addComponent(valueLabel);

        Button addBtn = createAddIncludeBtn(grid);
        grid.addComponent(addBtn);

        int row = 1;
        for (FtsItem.Include include : includes) {
            row = createIncludeRow(grid, row, include);
        }

        content.addComponent(grid, 1, rowContent);

        return grid;
    }

    private Button createAddIncludeBtn(GridLayout grid) {
        Button addBtn = new StudioButton();
        addBtn.setIcon(FontAwesome.PLUS);
        addBtn.setStyleName("borderless");
        addBtn.addStyleName("include-btn");
        addBtn.addClickListener(new IncludeAddClickListener(this, grid));
        return addBtn;
    }

    /**
     * Grows the grid by at most one row, so row may be at most the current row count. For example,
     * a header-only grid has 1 row, and row 1 gives 1 < 2, so the grid becomes 2 rows. The three
     * target cells must be empty, because GridLayout rejects overlapping components. Returns row +
     * 1 so callers can chain calls.
     */
    int createIncludeRow(GridLayout grid, int row, FtsItem.Include include) {
        if (grid.getRows() < row + 1)
            grid.setRows(grid.getRows() + 1);

        ComboBox typeField = new ComboBox();
        typeField.addStyleName("fts-include-row");
        typeField.setWidth(150, Sizeable.Unit.PIXELS);
        typeField.setImmediate(true);
        // Only RE and NAME are offered, and the user cannot clear the choice.
        typeField.setNullSelectionAllowed(false);
        typeField.addItem(FtsItem.IncludeType.RE);
        typeField.addItem(FtsItem.IncludeType.NAME);
        typeField.setValue(include.getIncludeType());
        // The listener is attached after setValue, so the initial type does not trigger it.
        typeField.addValueChangeListener(new IncludeTypeChangeListener(this, grid, typeField));
        grid.addComponent(typeField, 0, row);
        grid.setComponentAlignment(typeField, Alignment.MIDDLE_LEFT);

        // The kind of value widget depends on the type: see createValueField.
        AbstractField valueField = createValueField(include.getIncludeType(), include.getValue());
        grid.addComponent(valueField, 1, row);
        grid.setComponentAlignment(valueField, Alignment.MIDDLE_CENTER);

        Button removeBtn = new StudioButton();
        removeBtn.setStyleName("borderless");
        removeBtn.setIcon(FontAwesome.MINUS);
        removeBtn.addStyleName("include-btn");
        removeBtn.addClickListener(new IncludeRemoveClickListener(this, grid, removeBtn));
        grid.addComponent(removeBtn, 2, row);
        grid.setComponentAlignment(removeBtn, Alignment.MIDDLE_LEFT);

        return row + 1;
    }

    /**
     * RE gets a plain TextField. Every other type, including null, gets a single-row CodeEditor
     * with attribute suggestions. The width and the initial value are applied after the branch so
     * both kinds share them.
     */
    AbstractField createValueField(FtsItem.IncludeType includeType, String value) {
        AbstractField field;
        if (includeType == FtsItem.IncludeType.RE) {
            TextField valueField = new TextField();
            valueField.setImmediate(true);
            field = valueField;
        } else {
            CodeEditor autoCompleteField = new CodeEditor();
            autoCompleteField.setHeight(30, Sizeable.Unit.PIXELS);
            autoCompleteField.setWidth(100, Sizeable.Unit.PERCENTAGE);
            autoCompleteField.setSingleRowMode(true);
            autoCompleteField.addStyleName("fts-include-row");
            StudioSuggestionExtension studioSuggestionExtension = new StudioSuggestionExtension(new StudioSuggester() {
                @Override
                public List<Suggestion> getSuggestions(String text, int cursor) {
                    // A new AutoCompleteSupportImpl is built for every request from that call's
                    // cursor and text, and the entity is read from ftsItem at that moment.
                    AutoCompleteSupport autoCompleteSupport = new AutoCompleteSupportImpl(cursor, text);
                    return AttributeSuggestionFactory.requestHint(text.trim(), cursor, ftsItem.getEntity(),
                            autoCompleteSupport);
                }
            });
            studioSuggestionExtension.setCutEnterKeyHandler(true);
            studioSuggestionExtension.extend(autoCompleteField);
            autoCompleteField.setImmediate(true);
            field = autoCompleteField;
        }
        field.setWidth(100, Sizeable.Unit.PERCENTAGE);
        field.setValue(value);
        return field;
    }

    /**
     * Include and exclude lists are rebuilt from scratch in grid row order. Blank values are
     * dropped and duplicates collapse to their first occurrence.
     */
    public void commit() {
        ftsItem.setIncludes(new ArrayList<>(getIncludeValues(includeComponent)));
        ftsItem.setExcludes(new ArrayList<>(getIncludeValues(excludeComponent)));
        ftsItem.setSearchable(searchableField.getValue());
        ftsItem.setSearchableIf(searchableIfField.getValue());
        ftsItem.setShow(showField.getValue());
    }

    /**
     * Every row is scanned. Cells that hold no component return null and fail the instanceof
     * checks, so they are skipped along with the header. The LinkedHashSet keeps first-seen order
     * and drops repeats by FtsItem.Include equality. For example, rows (RE, "a.*"), (NAME, "  "),
     * (RE, "a.*") yield one include.
     */
    private Set<FtsItem.Include> getIncludeValues(GridLayout grid) {
        Set<FtsItem.Include> result = new LinkedHashSet<>();
        // The captions row has no ComboBox and is skipped by the type check
        for (int row = 0; row < grid.getRows(); row++) {
            Component typeFiled = grid.getComponent(0, row);
            if (typeFiled instanceof ComboBox) {
                Component valueField = grid.getComponent(1, row);
                if (valueField instanceof AbstractField) {
                    // The cast holds because the combo is only ever filled with IncludeType
                    // values.
                    FtsItem.IncludeType includeType = (FtsItem.IncludeType) ((ComboBox) typeFiled).getValue();
                    // A null value stays null rather than becoming the text "null", so the blank
                    // check rejects it.
                    String value = Objects.toString(((AbstractField) valueField).getValue(), null);
                    if (StringUtils.isNotBlank(value)) {
                        result.add(new FtsItem.Include(value, includeType));
                    }
                }
            }
        }
        return result;
    }
}
