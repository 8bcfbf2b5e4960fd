/*
 * A fixed-size dialog that lets the user pick one or more theme style constants from a filterable
 * table and appends their style names to a caller-supplied string field. The filter box narrows
 * the table, selection changes enable the Add button and show the last selected constant's Java
 * comment, and commit merges the chosen names into the field's value. The table is created in the
 * content-layout hook but filled in the constructor right after super(...), so that hook must
 * already have run during super.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.model.HaloThemeConstant;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.sd.HaloThemeLoader;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class StyleNameEditor extends AbstractEditor {

    /**
     * Target field that commit reads and overwrites; it holds space-separated style names.
     */
    private Field<String> styleNamesField;

    /**
     * Multi-select table whose value is a Set of HaloThemeConstant beans, shared by the filter
     * listener, the selection listener and commit.
     */
    private Table styleNamesTable;

    /**
     * HTML-mode label showing the escaped comment of one selected constant, or nothing when the
     * selection is empty.
     */
    private Label descrLab;

    public StyleNameEditor(Project project, Field<String> styleNamesField) {
        super(project, null);

        this.styleNamesField = styleNamesField;

        setWidth(500, Unit.PIXELS);
        setHeight(600, Unit.PIXELS);
        setResizable(false);
        setCaption(MainResourceBundle.message("StyleNameEditor.title"));

        HaloThemeLoader themeLoader = HaloThemeLoader.getInstance(project);
        BeanItemContainer container = new BeanItemContainer(HaloThemeConstant.class, themeLoader.getThemeConstants());
        // Uses the table created in initContentLayout; it would be null here if the superclass had
        // not called that hook yet.
        styleNamesTable.setContainerDataSource(container);

        // Only these two bean properties appear as columns, and headers are hidden.
        styleNamesTable.setVisibleColumns("fieldName", "styleName");
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout bottomLayout) {
        VerticalLayout contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);

        contentLayout.addComponent(createCaptionLayout());

        styleNamesTable = createStyleNamesTable();
        contentLayout.addComponent(styleNamesTable);
        contentLayout.setExpandRatio(styleNamesTable, 1);

        descrLab = new Label();
        descrLab.setContentMode(ContentMode.HTML);
        descrLab.setWidth("100%");
        descrLab.setHeightUndefined();

        Panel descrPanel = new Panel(descrLab);
        descrPanel.setWidth("100%");
        descrPanel.setHeight("80px");

        contentLayout.addComponent(descrPanel);

        layout.setSizeFull();
        layout.addComponent(contentLayout);
        layout.setExpandRatio(contentLayout, 1);

        super.initContentLayout(layout, bottomLayout);
    }

    private HorizontalLayout createCaptionLayout() {
        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setWidth(100, Unit.PERCENTAGE);
        captionLayout.setSpacing(true);

        Label filterLab = new Label(MainResourceBundle.message("IconEditor.filter"));
        filterLab.setSizeUndefined();
        captionLayout.addComponent(filterLab);
        captionLayout.setComponentAlignment(filterLab, Alignment.MIDDLE_LEFT);

        TextField filterField = new TextField();
        filterField.setWidth(100, Unit.PERCENTAGE);
        // The Serializable intersection cast makes the lambda serializable along with the
        // component that holds it.
        filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            String text = event.getText();
            BeanItemContainer<HaloThemeConstant> container =
                    (BeanItemContainer<HaloThemeConstant>) styleNamesTable.getContainerDataSource();
            // Filters are cleared on every keystroke, so at most one filter is active at a time.
            // Blank text leaves the full list visible.
            container.removeAllContainerFilters();

            if (StringUtils.isNotBlank(text)) {
                // Case-insensitive match anywhere in fieldName, not only at the start. For
                // example, "butt" keeps a row whose fieldName contains "BUTTON".
                container.addContainerFilter("fieldName", text, true, false);
            }
        });
        captionLayout.addComponent(filterField);
        captionLayout.setExpandRatio(filterField, 1);

        return captionLayout;
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);

        getOkButton().setCaption(MainResourceBundle.message(MainResourceBundle.Common.ADD));
        // Stays disabled until the selection listener sees at least one selected row.
        getOkButton().setEnabled(false);
    }

    private Table createStyleNamesTable() {
        Table table = new Table();
        table.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        table.setSizeFull();
        table.setImmediate(true);
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(true);
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Set<HaloThemeConstant> constants = (Set<HaloThemeConstant>) event.getProperty().getValue();
            List<HaloThemeConstant> constantList = new ArrayList<>(constants);

            getOkButton().setEnabled(!constantList.isEmpty());
            String descr = null;
            if (!constantList.isEmpty()) {
                // The description comes from the last element in the set's iteration order. It is
                // HTML-escaped first, so only the line breaks inserted here become markup.
                descr = StringEscapeUtils.escapeHtml(constantList.get(constantList.size() - 1).getJavaComment())
                        .replaceAll("\\r?\\n", "</br>");
            }
            // A null value clears the label when nothing is selected.
            descrLab.setValue(descr);
        });

        return table;
    }

    @Override
    protected void commit() {
        Set<HaloThemeConstant> styleNamesSet = (Set<HaloThemeConstant>) styleNamesTable.getValue();
        List<String> styleNames = styleNamesSet.stream().map(HaloThemeConstant::getStyleName).collect(Collectors.toList());

        // With no selection, nothing changes and the dialog stays open.
        if (styleNames.isEmpty()) {
            return;
        }

        String value = styleNamesField.getValue();
        String selectedStyles = StringUtils.join(styleNames, " ");
        if (StringUtils.isBlank(value)) {
            styleNamesField.setValue(selectedStyles);
            close();
        } else {
            // Existing names are split on any whitespace. If any selected name is already present,
            // the first such name is reported and the field is left untouched. For example, value
            // "bold" with selection {bold, small} reports "bold".
            String[] vals = value.split("\\s+");
            for (String val : vals) {
                if (styleNames.contains(val)) {
                    CubaNotificationsManager.showNotification(MainResourceBundle.message("StyleNameEditor.styleAlreadyApplied", val));
                    return;
                }
            }

            // The value is non-blank here, so it has at least one character. A separator is added
            // only when it does not already end in a space, so "a" plus selection [b, c] becomes
            // "a b c".
            char lastSymbol = value.charAt(value.length() - 1);
            if (lastSymbol != ' ') {
                value += " ";
            }
            value += selectedStyles;
            styleNamesField.setValue(value);
            close();
        }
    }
}
