/*
 * Shows a dialog where the user picks an HTML layout template for the HtmlTemplateField it was
 * opened from. Template files are gathered from two layouts directories of the project's web theme
 * and loaded into a bean container. A text filter narrows that container, and a one-column table
 * shows it with the field's current value preselected. Selecting a row enables both the OK button
 * and a button that opens the file in the IDE. On commit the selected template's value is written
 * back to the field and the window closes.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.HtmlTemplateInfo;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChoiceTemplateWindow extends AbstractEditor {

    private Logger log = LoggerFactory.getLogger(ChoiceTemplateWindow.class);
    private VerticalLayout mainContent;
    /**
     * Field that opened the window; it supplies the current value, project and properties loader,
     * and receives the chosen value on commit.
     */
    private HtmlTemplateField committedField;
    private IdeIntegration ide;
    private Messages msg;
    private Table templateTable;
    private StudioButton openIdeBtn;
    private Project project;

    /**
     * initUi is called last because it reads mainContent and openIdeBtn, which it expects
     * initContentLayout and initBottomLayout to have created already; without them it fails with a
     * NullPointerException.
     */
    public ChoiceTemplateWindow(HtmlTemplateField committedField,  App app, IdeIntegration ide, Messages msg) {
        super(app, "Choice of template");
        this.committedField = committedField;
        this.ide = ide;
        this.msg = msg;
        this.project = app.getBean(Project.class);
        setResizable(false);
        setWidth(400, Sizeable.Unit.PIXELS);
        initUi();
    }

    /**
     * Selects the entry whose value equals currentValue and scrolls the table to it; a blank or
     * unmatched value clears the selection, which the table listener turns into disabled buttons.
     */
    private void selectTemplate(@Nullable String currentValue, List<HtmlTemplateInfo> allHtmlTemplates) {
        if (StringUtils.isBlank(currentValue)) {
            templateTable.setValue(null);
            return;
        }
        HtmlTemplateInfo toSelect = allHtmlTemplates.stream()
                .filter(templateInfo -> Objects.equals(currentValue, templateInfo.getValue()))
                .findFirst().orElse(null);
        if (toSelect != null) {
            int elementPosition = allHtmlTemplates.indexOf(toSelect);
            // Entries away from both ends are shown with four rows above them for context; near
            // either end the page starts at the entry itself. With 20 templates, index 10 starts
            // the page at 6, while index 3 or index 17 starts it at that index.
            if (elementPosition > 5 && elementPosition < allHtmlTemplates.size() - 5)
                templateTable.setCurrentPageFirstItemIndex(elementPosition - 4);
            else
                templateTable.setCurrentPageFirstItemIndex(elementPosition);
            templateTable.setValue(toSelect);
        } else
            templateTable.setValue(null);
    }

    /**
     * The container is filled and bound to the table before selectTemplate runs, so the item to
     * preselect already exists in the table.
     */
    private void initUi() {
        HorizontalLayout filterBox = new HorizontalLayout();
        filterBox.setWidth("100%");
        filterBox.setSpacing(true);
        mainContent.addComponent(filterBox);

        Label filterLabel = new Label();
        filterLabel.setValue(msg.get("ChoiceTemplateWindow.filter"));
        filterLabel.setWidthUndefined();
        filterBox.addComponent(filterLabel);
        filterBox.setComponentAlignment(filterLabel, Alignment.MIDDLE_CENTER);

        BeanItemContainer<HtmlTemplateInfo> templateBean = new BeanItemContainer<>(HtmlTemplateInfo.class);

        TextField filterField = new TextField();
        filterField.setWidth("100%");
        // Each change drops the previous filter first, so filters never stack; a blank text leaves
        // every template visible.
        filterField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            templateBean.removeAllContainerFilters();
            String value = (String) event.getProperty().getValue();
            if (StringUtils.isBlank(value))
                return;
            // Matches case-insensitively anywhere in the value, not only at its start, so "card"
            // matches "Sub/Card".
            templateBean.addContainerFilter("value", value, true, false);
        });

        filterBox.addComponent(filterField);
        filterBox.setExpandRatio(filterField, 1);


        templateTable = new Table();
        templateTable.setImmediate(true);
        templateTable.setSelectable(true);
        templateTable.setSizeFull();
        templateTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        // Selection drives both buttons: with nothing selected, neither OK nor open-in-IDE can be
        // used.
        templateTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Object value = event.getProperty().getValue();
            Button okButton = getOkButton();
            okButton.setEnabled(value != null);
            openIdeBtn.setEnabled(value != null);
        });
        openIdeBtn.setCaption(msg.get("ChoiceTemplateWindow.openInIde"));

        List<HtmlTemplateInfo> allHtmlTemplates = loadAllHtmlTemplates();
        for (HtmlTemplateInfo htmlTemplate : allHtmlTemplates) {
            templateBean.addItem(htmlTemplate);
        }
        templateTable.setContainerDataSource(templateBean);
        templateTable.setVisibleColumns(new Object[]{"value"});
        selectTemplate(committedField.getValue(), allHtmlTemplates);

        mainContent.addComponent(templateTable);
        mainContent.setExpandRatio(templateTable, 1);
    }

    /**
     * Takes the theme from the cuba.web.theme property, falling back to the project's default
     * theme, then scans two layouts directories under it. A missing directory is skipped, and if a
     * walk throws an IOException it is logged and the templates found before it are kept.
     */
    private List<HtmlTemplateInfo> loadAllHtmlTemplates() {
        String themeName = committedField.getWebAppPropertiesLoader().getProperty("cuba.web.theme");
        if (StringUtils.isBlank(themeName))
            themeName = ThemeManager.getDefaultTheme(project);
        List<HtmlTemplateInfo> result = new ArrayList<>();
        String projectPath = committedField.getProject().getPath();
        Path templatePath = Paths.get(projectPath, "modules", "web", "web", "WEB-INF", "VAADIN", "themes", themeName, "layouts");
        if (Files.exists(templatePath)) {
            try {
                Files.walkFileTree(templatePath, new TemplateFileVisitor(templatePath, result));
            }
            catch (IOException e) {
                log.error("Exception when loading html templates", e);
            }

        }
        // Templates from the second directory are added only when no template from the first
        // already has the same value. For a duplicate "main", the entry and path from WEB-INF win,
        // and the first directory's entries stay ahead of the rest.
        List<HtmlTemplateInfo> extThemeTemplates = new ArrayList<>();
        templatePath = Paths.get(projectPath, "modules", "web", "themes", themeName, "layouts");
        if (Files.exists(templatePath)) {
            try {
                Files.walkFileTree(templatePath, new TemplateFileVisitor(templatePath, extThemeTemplates));
            }
            catch (IOException e) {
                log.error("Exception when loading html templates", e);
            }
        }
        List<String> existsValues = result.stream()
                .map(HtmlTemplateInfo::getValue)
                .collect(Collectors.toList());
        for (HtmlTemplateInfo extThemeTemplate : extThemeTemplates) {
            if (!existsValues.contains(extThemeTemplate.getValue()))
                result.add(extThemeTemplate);
        }
        return result;
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        mainContent = new VerticalLayout();
        mainContent.setSizeFull();
        mainContent.setSpacing(true);
        contentLayout.addComponent(mainContent);
        contentLayout.setExpandRatio(mainContent, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {

        openIdeBtn = new StudioButton();
        openIdeBtn.setEnabled(false);
        openIdeBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            Object value = templateTable.getValue();
            if (!(value instanceof HtmlTemplateInfo))
                return;
            Path templatePath = ((HtmlTemplateInfo) value).getPath();
            ide.open(templatePath, 0);
        });
        bottomLayout.addComponent(openIdeBtn);
        bottomLayout.setComponentAlignment(openIdeBtn, Alignment.MIDDLE_LEFT);
        bottomLayout.setWidth("100%");

        super.initBottomLayout(bottomLayout);
        // OK starts disabled until a row is selected.
        getOkButton().setEnabled(false);
    }

    @Override
    protected void commit() {
        Object value = templateTable.getValue();
        if (!(value instanceof HtmlTemplateInfo))
            committedField.setValue(null);
        else
            committedField.setValue(((HtmlTemplateInfo) value).getValue());

        close();
    }

    /**
     * Collects every .html file below a layouts root into the given collection, keyed by its path
     * relative to that root.
     */
    private class TemplateFileVisitor extends SimpleFileVisitor<Path> {

        private Path templatePath;
        private Collection<HtmlTemplateInfo> result;

        public TemplateFileVisitor(Path templatePath, Collection<HtmlTemplateInfo> result) {
            this.templatePath = templatePath;
            this.result = result;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            super.visitFile(path, attrs);
            if (attrs.isDirectory())
                return FileVisitResult.CONTINUE;
            String fileName = path.getFileName().toString();
            if (fileName.endsWith(".html")) {
                // The relative path uses forward slashes and loses its .html suffix, so
                // sub/card.html under the root becomes sub/card, the same form the field stores.
                String templatePathValue = StudioFiles.toUnix(path.subpath(templatePath.getNameCount(), path.getNameCount()));
                if (templatePathValue.endsWith(".html"))
                    templatePathValue = templatePathValue.substring(0, templatePathValue.length() - 5);
                result.add(new HtmlTemplateInfo(templatePathValue, path));
            }
            return FileVisitResult.CONTINUE;
        }
    }
}
