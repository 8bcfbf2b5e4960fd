/*
 * Shows a dialog that lists the project's HTML layout templates for the current theme, lets the
 * user narrow the list with a text filter, and writes the chosen template name back into the
 * HtmlTemplateField that opened it. The constructor builds the UI through initUi, which uses
 * mainContent and openIdeBtn, so initContentLayout and initBottomLayout must have created them
 * first. TemplateFileVisitor gathers the templates from two theme folders, and the field's current
 * value is preselected. The OK and open-in-IDE buttons are enabled only while a row is selected.
 * On OK, commit copies the selection into the field and closes the window.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.common.model.ValuePath;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.Table.ColumnHeaderMode;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChoiceTemplateWindow extends AbstractDialog {

    private Logger log = LoggerFactory.getLogger(ChoiceTemplateWindow.class);

    private VerticalLayout mainContent;
    /**
     * Field that opened the dialog: it supplies the project, the theme properties and the starting
     * value, and commit writes the result back into it.
     */
    private HtmlTemplateField committedField;
    private FileOpener ide;
    private Messages msg;

    private Table templateTable;
    private StudioButton openIdeBtn;

    public ChoiceTemplateWindow(HtmlTemplateField committedField, App app, FileOpener ide, Messages msg) {
        super(app, "Choice of template");

        this.committedField = committedField;
        this.ide = ide;
        this.msg = msg;

        setResizable(false);
        setWidth(400, Unit.PIXELS);

        initUi();
    }

    /**
     * Selects the template whose value equals the given one and scrolls the table so it is
     * visible; if values repeat, the first match wins. When the item is more than five rows from
     * both ends, the page starts four rows above it so some rows show around it; otherwise the
     * page starts at the item itself. With 20 templates, index 10 puts row 6 at the top, while
     * index 3 or 17 puts that same row at the top.
     */
    private void selectTemplate(@Nullable String value , List<ValuePath> allTemplates) {
        if (StringUtils.isBlank(value)) {
            // no current value: clear the selection
            templateTable.setValue(null);
            return;
        }
        ValuePath currVp = allTemplates.stream()
                .filter(tv -> Objects.equals(value, tv.getValue()))
                .findFirst().orElse(null);
        if (currVp != null) {
            int index = allTemplates.indexOf(currVp);

            if (index > 5 && index < allTemplates.size() - 5) {
                templateTable.setCurrentPageFirstItemIndex(index - 4);
            } else {
                templateTable.setCurrentPageFirstItemIndex(index);
            }
            templateTable.setValue(currVp);
        } else {
            // no such value in the list
            templateTable.setValue(null);
        }
    }

    /**
     * Builds the filter row and the template table, loads the templates and preselects the field's
     * value. It uses mainContent and openIdeBtn without a null check, so both must already exist.
     */
    private void initUi() {
        HorizontalLayout filterLayout = new HorizontalLayout();
        filterLayout.setWidth("100%");
        filterLayout.setSpacing(true);

        mainContent.addComponent(filterLayout);

        Label filterLabel = new Label();
        filterLabel.setValue(msg.getMessage("ChoiceTemplateWindow.filter"));
        filterLabel.setWidthUndefined();

        filterLayout.addComponent(filterLabel);
        filterLayout.setComponentAlignment(filterLabel, Alignment.MIDDLE_CENTER);

        BeanItemContainer<ValuePath> ds = new BeanItemContainer<>(ValuePath.class);

        TextField filterEditor = new TextField();
        filterEditor.setWidth("100%");
        // Each edit replaces the previous filter instead of adding to it, and blank text shows
        // every template. The filter matches the value property anywhere in the string and ignores
        // case, so "Ma" matches both "main" and "format".
        filterEditor.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            ds.removeAllContainerFilters();

            String filterString = (String) event.getProperty().getValue();
            if (!StringUtils.isBlank(filterString)) {
                ds.addContainerFilter("value", filterString, true, false);
            }
        });

        filterLayout.addComponent(filterEditor);
        filterLayout.setExpandRatio(filterEditor, 1);

        templateTable = new Table();
        templateTable.setImmediate(true);
        templateTable.setSelectable(true);
        templateTable.setSizeFull();
        templateTable.setColumnHeaderMode(ColumnHeaderMode.HIDDEN);
        // Keeps OK and open-in-IDE in step with the selection, so both are disabled whenever
        // nothing is selected.
        templateTable.addValueChangeListener((ValueChangeListener & Serializable) event -> {
            Object itemId = event.getProperty().getValue();

            getOkButton().setEnabled(itemId != null);
            openIdeBtn.setEnabled(itemId != null);
        });

        openIdeBtn.setCaption(msg.getMessage("ChoiceTemplateWindow.openInIde"));

        List<ValuePath> allTemplates = loadAllHtmlTemplates();
        for (ValuePath item : allTemplates) {
            ds.addItem(item);
        }
        templateTable.setContainerDataSource(ds);
        // Only the value column is shown; the path stays on the bean so the file can be opened
        // later.
        templateTable.setVisibleColumns(new Object[]{"value"});

        // Preselection runs after the data source is set, so the matching bean is already an item
        // of the table.
        selectTemplate(committedField.getValue(), allTemplates);

        mainContent.addComponent(templateTable);
        mainContent.setExpandRatio(templateTable, 1);
    }

    /**
     * Collects templates first from the theme's layouts folder under WEB-INF/VAADIN, then from the
     * one under modules/web/themes, and uses the havana theme when cuba.web.theme is blank. A
     * folder that does not exist is skipped. An IOException is logged, and whatever was collected
     * before it is kept.
     */
    private List<ValuePath> loadAllHtmlTemplates() {
        String theme = committedField.getWebAppPropertiesLoader().getProperty("cuba.web.theme");
        if (StringUtils.isBlank(theme)) {
            theme = "havana";
        }

        List<ValuePath> allTemplates = new ArrayList<>();

        String projectPath = committedField.getProject().getPath();

        Path vaadinThemePath = Paths.get(projectPath, "modules", "web", "web", "WEB-INF",
                "VAADIN", "themes", theme ,"layouts");
        if (Files.exists(vaadinThemePath)) {
            try {
                Files.walkFileTree(vaadinThemePath, new TemplateFileVisitor(this, vaadinThemePath, allTemplates));
            } catch (IOException e) {
                log.error("Exception when loading html templates", e);
            }
        }

        // The second folder is read into its own list so duplicates can be dropped: a value
        // already found under WEB-INF keeps its WEB-INF path. For example, "main" in both folders
        // gives one entry that points at the WEB-INF file.
        List<ValuePath> newTemplates = new ArrayList<>();

        Path webThemePath = Paths.get(projectPath, "modules", "web", "themes", theme ,"layouts");
        if (Files.exists(webThemePath)) {
            try {
                Files.walkFileTree(webThemePath, new TemplateFileVisitor(this, webThemePath, newTemplates));
            } catch (IOException e) {
                log.error("Exception when loading html templates", e);
            }
        }

        List<String> alreadyExistingValues = allTemplates.stream()
                .map(ValuePath::getValue)
                .collect(Collectors.toList());

        for (ValuePath newTemplate : newTemplates) {
            if (!alreadyExistingValues.contains(newTemplate.getValue())) {
                allTemplates.add(newTemplate);
            }
        }
        return allTemplates;
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout mainLayout) {
        mainContent = new VerticalLayout();
        mainContent.setSizeFull();
        mainContent.setSpacing(true);

        contentLayout.addComponent(mainContent);
        contentLayout.setExpandRatio(mainContent, 1);

        super.initContentLayout(contentLayout, mainLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        openIdeBtn = new StudioButton();
        openIdeBtn.setEnabled(false);
        openIdeBtn.addClickListener((ClickListener & Serializable) event -> {
            // Clicks with no ValuePath selected are ignored; otherwise the template file opens in
            // the IDE at position 0.
            Object itemId = templateTable.getValue();
            if (!(itemId instanceof ValuePath))
                return;

            ValuePath valuePath = (ValuePath) itemId;
            Path path = valuePath.getPath();

            ide.open(path, 0);

        });

        bottomLayout.addComponent(openIdeBtn);
        bottomLayout.setComponentAlignment(openIdeBtn, Alignment.MIDDLE_LEFT);

        bottomLayout.setWidth("100%");

        super.initBottomLayout(bottomLayout);

        getOkButton().setEnabled(false);
    }

    @Override
    protected void commit() {
        Object value = templateTable.getValue();
        if (!(value instanceof ValuePath)) {
            committedField.setValue(null);
        } else {
            committedField.setValue(((ValuePath) value).getValue());
        }
        close();
    }
}
