/*
 * A dialog for picking one or more Halo theme style names from a filterable table and adding them
 * to the style-name field passed in. The constructor fills the table with HaloThemeLoader's
 * constants. The filter box narrows the rows by field name. Selecting rows enables the OK button
 * and shows one selected constant's comment. commit merges the chosen names into the field's
 * space-separated value and closes the window. The table and description label are built in
 * initContentLayout, so the constructor relies on them already existing.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.backend.sd.HaloThemeLoader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.HaloThemeConstant;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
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
     * Target field; commit reads its space-separated value and writes the merged result back into
     * it.
     */
    private Field<String> styleNamesField;

    // table
    private Table styleNamesTable;
    // descr label
    private Label descrLab;

    public StyleNameEditor(App app, Field<String> styleNamesField) {
        super(app);
        this.styleNamesField = styleNamesField;

        setWidth(500, Sizeable.Unit.PIXELS);
        setHeight(600, Sizeable.Unit.PIXELS);
        setResizable(false);
        setCaption(msg.get("StyleNameEditor.title"));

        HaloThemeLoader haloThemeLoader = app.getBean(HaloThemeLoader.class);
        BeanItemContainer<HaloThemeConstant> themeBean =
                new BeanItemContainer<>(HaloThemeConstant.class,
                        haloThemeLoader.getThemeConstants());
        // styleNamesTable is only assigned in initContentLayout, so that method must already have
        // run when this line executes.
        styleNamesTable.setContainerDataSource(themeBean);

        // Only these two bean properties appear as columns, and the table hides its header row, so
        // they show without captions.
        styleNamesTable.setVisibleColumns("fieldName", "styleName");
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        // caption layout
        HorizontalLayout captionLayout = createCaptionLayout();
        layout.addComponent(captionLayout);

        styleNamesTable = createStyleNamesTable();
        layout.addComponent(styleNamesTable);
        layout.setExpandRatio(styleNamesTable, 1f);

        // HTML mode lets the break tags inserted by the table listener render; the panel's fixed
        // 80px height keeps a long comment inside the panel instead of growing the window.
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

        super.initContentLayout(contentLayout, bottomLayout);
    }

    private HorizontalLayout createCaptionLayout() {
        HorizontalLayout captionLayout = new HorizontalLayout();
        captionLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);
        captionLayout.setSpacing(true);

        Label filterLab = new Label(msg.get("IconEditor.filter"));
        filterLab.setSizeUndefined();
        captionLayout.addComponent(filterLab);
        captionLayout.setComponentAlignment(filterLab, Alignment.MIDDLE_LEFT);

        TextField filterFiled = new TextField();
        filterFiled.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // Each keystroke replaces the filter instead of stacking another one, and blank text
        // removes filtering entirely. The filter matches fieldName ignoring case and anywhere in
        // the value, so typing 'bord' keeps a row whose fieldName is 'XBORDY'.
        filterFiled.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            String text = event.getText();
            BeanItemContainer containerDataSource = (BeanItemContainer) styleNamesTable.getContainerDataSource();
            containerDataSource.removeAllContainerFilters();
            if (StringUtils.isNotBlank(text)) {
                containerDataSource.addContainerFilter("fieldName", text, true, false);
            }
        });

        captionLayout.addComponent(filterFiled);
        captionLayout.setExpandRatio(filterFiled, 1f);

        return captionLayout;
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        super.initBottomLayout(bottomLayout);

        // The OK button stays disabled until the table listener sees a non-empty selection.
        getOkButton().setCaption(msg.get(Messages.Common.ADD));
        getOkButton().setEnabled(false);
    }

    private Table createStyleNamesTable() {
        Table stylesTable = new Table();
        stylesTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        stylesTable.setSizeFull();
        stylesTable.setImmediate(true);
        stylesTable.setSortEnabled(false);
        stylesTable.setSelectable(true);
        stylesTable.setMultiSelect(true);

        stylesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            // In multi-select mode the value is a Set of the selected beans, possibly empty;
            // copying it to a list only serves to pick one element for the description.
            List<HaloThemeConstant> selectedStyles = new ArrayList<>((Set<HaloThemeConstant>) event.getProperty().getValue());

            Button okButton = getOkButton();
            okButton.setEnabled(!selectedStyles.isEmpty());

            String processedComment = null;
            if (!selectedStyles.isEmpty()) {
                // The element at the end of the set's iteration order supplies the description, so
                // which one it is depends on the set, not on click order.
                HaloThemeConstant selectedStyle = selectedStyles.get(selectedStyles.size() - 1);
                // Escaping first stops markup in the comment from being interpreted by the HTML
                // label; each LF or CRLF then becomes a break tag, so 'a\r\nb' turns into
                // 'a</br>b'.
                processedComment = StringEscapeUtils.escapeHtml(selectedStyle.getJavaComment());
                processedComment = processedComment.replaceAll("\\r?\\n", "</br>");
            }

            // A null value clears the label when the selection becomes empty.
            descrLab.setValue(processedComment);
        });

        return stylesTable;
    }

    @Override
    protected void commit() {
        // Style names of every selected row, in the set's iteration order.
        List<String> selectedStyleNames = ((Set<HaloThemeConstant>) styleNamesTable.getValue()).stream()
                .map(HaloThemeConstant::getStyleName)
                .collect(Collectors.toList());

        // if non element was selected we return without changes
        if (selectedStyleNames.isEmpty()) {
            // The window stays open and the field is untouched.
            return;
        }

        String currStyleName = styleNamesField.getValue();
        // Selected names are joined with single spaces, so [x, y] gives 'x y'.
        String selectedStyleName = StringUtils.join(selectedStyleNames, " ");
        // existing styles are empty
        if (StringUtils.isBlank(currStyleName)) {
            styleNamesField.setValue(selectedStyleName);
            close();
            return;
        }

        // we interrupt closing and show a warning notification if a selected style is already applied
        String[] splittedValue = currStyleName.split("\\s+");
        for (String currStyle : splittedValue) {
            // Each existing token is checked against the selection; the first overlap shows a
            // notification naming that style, keeps the window open and leaves the field
            // unchanged.
            if (selectedStyleNames.contains(currStyle)) {
                app.showWrapNotification(msg.format("StyleNameEditor.styleAlreadyApplied", currStyle));
                return;
            }
        }

        // append a separating space unless the value already ends with one
        String newValue = currStyleName;
        if (currStyleName.charAt(currStyleName.length() - 1) != ' ') {
            newValue += " ";
        }
        // For example, current 'a b' with selection 'c d' gives 'a b c d', while current 'a '
        // gives 'a c d'.
        newValue += selectedStyleName;

        styleNamesField.setValue(newValue);

        close();
    }
}
