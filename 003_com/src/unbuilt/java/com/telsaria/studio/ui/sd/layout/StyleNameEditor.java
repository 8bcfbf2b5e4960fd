/*
 * Shows the style names supplied by StyleNameService in a filterable, single-select table, and
 * adds the chosen one to a field holding space-separated style names. Selecting a row shows its
 * Java comment as escaped HTML below the table and enables the Add button. commit refuses a style
 * already present and otherwise appends it with a single separating space, then closes the window.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.sd.StyleNameService;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.StyleNameInfo;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditorWindow;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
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
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class StyleNameEditor extends AbstractEditorWindow {

    private Field styleNamesField;
    private Table styleNamesTable;
    private Label descrLab;

    /**
     * The table is filled here, after super(app); it is assigned only in initContentLayout, which
     * therefore has to have run by this point.
     */
    public StyleNameEditor(App app, Field stylesField) {
        super(app);

        this.styleNamesField = stylesField;

        setWidth(500, Sizeable.Unit.PIXELS);
        setHeight(600, Sizeable.Unit.PIXELS);

        setResizable(false);
        setCaption(msg.getMessage("StyleNameEditor.title"));

        StyleNameService styleSvc = app.getBean(StyleNameService.class);

        BeanItemContainer<StyleNameInfo> container = new BeanItemContainer<>(StyleNameInfo.class, styleSvc.getStyleNames());
        styleNamesTable.setContainerDataSource(container);
        // Only the field name and style name columns are shown, and the header is hidden.
        styleNamesTable.setVisibleColumns("fieldName", "styleName");
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout buttonsLayout) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        layout.addComponent(createCaptionLayout());

        styleNamesTable = createStyleNamesTable();
        layout.addComponent(styleNamesTable);
        layout.setExpandRatio(styleNamesTable, 1f);

        descrLab = new Label();
        descrLab.setContentMode(ContentMode.HTML);
        descrLab.setWidth("100%");
        descrLab.setHeightUndefined();

        Panel descrPanel = new Panel(descrLab);
        descrPanel.setWidth("100%");
        descrPanel.setHeight("80px");

        layout.addComponent(descrPanel);

        contentLayout.setSizeFull();
        contentLayout.addComponent(layout);
        contentLayout.setExpandRatio(layout, 1f);

        super.initContentLayout(contentLayout, buttonsLayout);
    }

    private HorizontalLayout createCaptionLayout() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        layout.setSpacing(true);

        Label caption = new Label(msg.getMessage("IconEditor.filter"));
        caption.setSizeUndefined();

        layout.addComponent(caption);
        layout.setComponentAlignment(caption, Alignment.MIDDLE_LEFT);

        TextField filterField = new TextField();
        filterField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Each text change clears every filter and, for non-blank text, filters fieldName ignoring
        // case and matching anywhere rather than only at the start; "bold" would match
        // "largeBold". Blank text shows all rows.
        filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            String filterString = event.getText();

            @SuppressWarnings("unchecked")
            BeanItemContainer<StyleNameInfo> container
                    = (BeanItemContainer<StyleNameInfo>) styleNamesTable.getContainerDataSource();
            container.removeAllContainerFilters();

            if (StringUtils.isNotBlank(filterString)) {
                container.addContainerFilter("fieldName", filterString, true, false);
            }
        });
        layout.addComponent(filterField);
        layout.setExpandRatio(filterField, 1f);

        return layout;
    }

    @Override
    protected void initBottomLayout(HorizontalLayout layout) {
        super.initBottomLayout(layout);

        // The OK button becomes Add and stays disabled until a row is selected, as the table
        // listener enables it.
        getOkButton().setCaption(msg.getMessage(Messages.Common.ADD));
        getOkButton().setEnabled(false);
    }

    private Table createStyleNamesTable() {
        Table table = new Table();
        table.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        table.setSizeFull();
        table.setImmediate(true);
        table.setSortEnabled(false);
        table.setSelectable(true);
        table.setMultiSelect(false);

        // The description is escaped before newlines become breaks, because the label renders
        // HTML. For example, "a<b\r\nc" becomes "a&lt;b</br>c". No selection clears the label.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            StyleNameInfo styleName = (StyleNameInfo) event.getProperty().getValue();
            getOkButton().setEnabled(styleName != null);

            String descr = null;
            if (styleName != null) {
                descr = StringEscapeUtils.escapeHtml(styleName.getJavaComment())
                        .replaceAll("\\r?\\n", "</br>");
            }
            descrLab.setValue(descr);
        });

        return table;
    }

    @Override
    protected void commit() {
        StyleNameInfo styleName = (StyleNameInfo) styleNamesTable.getValue();
        if (styleName == null) {
            return;
        }

        String styles = (String) styleNamesField.getValue();
        String newStyle = styleName.getStyleName();
        if (StringUtils.isBlank(styles)) {
            styleNamesField.setValue(newStyle);
            close();
            return;
        }

        for (String str : styles.split("\\s+")) {
            if (Objects.equals(str, newStyle)) {
                app.showError(msg.getMessage("StyleNameEditor.styleAlreadyApplied", str));
                return;
            }
        }

        // A separator is added only when the last character is not a space, so existing trailing
        // spaces are not doubled.
        if (styles.charAt(styles.length() - 1) != ' ') {
            styles += " ";
        }
        styles += newStyle;
        styleNamesField.setValue(styles);

        close();
    }
}
