/*
 * Window that lists the HTML layout templates of the project's web theme in a filterable table
 * and, on OK, writes the chosen template name back into the HtmlTemplateField that opened it. The
 * theme comes from the web app properties. Templates are gathered from two theme folders, and the
 * one under WEB-INF wins when both hold the same name. Each row is a ValuePath that pairs the name
 * with its file, and the open-in-IDE button uses that file. initUi relies on mainContent and
 * openIdeBtn having been built by the layout hooks before it runs.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.ValuePath;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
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

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChoiceTemplateWindow extends AbstractEditWindow {

    private Logger log = LoggerFactory.getLogger(ChoiceTemplateWindow.class);

    private VerticalLayout mainContent;

    private Table templateTable;

    private HtmlTemplateField committedField;

    private EditorNavigator ide;

    private Messages msg;

    private StudioButton openIdeBtn;

    public ChoiceTemplateWindow(HtmlTemplateField committedField, App app, EditorNavigator ide, Messages msg) {
        super(app, "Choice of template");
        this.committedField = committedField;
        this.ide = ide;
        this.msg = msg;
        this.setResizable(false);
        this.setWidth(400, Sizeable.Unit.PIXELS);
        initUi();
    }

    /**
     * Selects the row whose name equals templateValue and scrolls it into view; a blank or unknown
     * value clears the selection. A row away from both ends is shown fifth from the top. With 20
     * templates and a match at index 10 the page starts at 6, while a match at index 3 or 17
     * starts the page at that row.
     */
    private void selectTemplate(@Nullable String templateValue, List<ValuePath> templates){
        if (StringUtils.isBlank(templateValue)) {
            templateTable.setValue(null);
            return;
        }

        ValuePath t = templates.stream().filter(templ-> Objects.equals(templateValue, templ.getValue()))
                .findFirst()
                .orElse(null);

        if (t != null) {
            int i = templates.indexOf(t);
            if (i > 5 && i < templates.size() - 5){
                templateTable.setCurrentPageFirstItemIndex(i - 4);
            } else{
                templateTable.setCurrentPageFirstItemIndex(i);
            }
            templateTable.setValue(t);
        } else{
            templateTable.setValue(null);
        }
    }

    private void initUi(){
        HorizontalLayout filterLayout = new HorizontalLayout();
        filterLayout.setWidth("100%");
        filterLayout.setSpacing(true);
        mainContent.addComponent(filterLayout);

        Label l = new Label();
        l.setValue(msg.getMessage("ChoiceTemplateWindow.filter"));
        l.setWidthUndefined();
        filterLayout.addComponent(l);
        filterLayout.setComponentAlignment(l, Alignment.MIDDLE_CENTER);

        BeanItemContainer<ValuePath> container = new BeanItemContainer<>(ValuePath.class);
        TextField filterField = new TextField();
        filterField.setWidth("100%");
        // Each change drops the old filter first. Non-blank text then keeps only names containing
        // it, ignoring case; the last two arguments are ignore-case and prefix-only.
        filterField.addValueChangeListener((Property.ValueChangeListener & Serializable) e->{
            container.removeAllContainerFilters();
            String filter = (String) e.getProperty().getValue();
            if (!StringUtils.isBlank(filter)){
                container.addContainerFilter("value", filter, true, false);
            }
        });
        filterLayout.addComponent(filterField);
        filterLayout.setExpandRatio(filterField, 1f);

        templateTable = new Table();
        templateTable.setImmediate(true);
        templateTable.setSelectable(true);
        templateTable.setSizeFull();
        templateTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        // Keeps OK and open-in-IDE enabled only while a row is selected.
        templateTable.addValueChangeListener((Property.ValueChangeListener & Serializable)e -> {
            Object value = e.getProperty().getValue();

            getOkButton().setEnabled(value != null);
            openIdeBtn.setEnabled(value != null);
        });
        // openIdeBtn was created in initBottomLayout, so only its caption is set here.
        openIdeBtn.setCaption(msg.getMessage("ChoiceTemplateWindow.openInIde"));

        List<ValuePath> templates = loadAllHtmlTemplates();
        for (ValuePath template : templates) {
            container.addItem(template);
        }

        templateTable.setContainerDataSource(container);
        // Only the name column is shown; the file path stays in the bean for the open button.
        templateTable.setVisibleColumns("value");

        // Preselects the field's current value; when a row is found, the listener above enables
        // the buttons.
        selectTemplate(committedField.getValue(), templates);

        mainContent.addComponent(templateTable);
        mainContent.setExpandRatio(templateTable, 1f);
    }

    private List<ValuePath> loadAllHtmlTemplates(){
        String theme = this.committedField.getWebAppPropertiesLoader().getProperty("cuba.web.theme");
        if (StringUtils.isBlank(theme)) {
            theme = "havana";
        }

        List<ValuePath> clientTemplates = new ArrayList<>();
        String project = this.committedField.getProject().getPath();
        // Searched first, so names found here take precedence over the main themes folder.
        Path clientPath = Paths.get(project, "modules", "web", "web", "WEB-INF", "VAADIN", "themes",
                theme, "layouts");
        if (Files.exists(clientPath)){
            try {
                Files.walkFileTree(clientPath, new TemplateFileVisitor(clientPath, clientTemplates));
            } catch (IOException e) {
                log.error("Exception when loading html templates", e);
            }
        }

        List<ValuePath> mainTemplates = new ArrayList<>();
        Path mainPath = Paths.get(project, "modules", "web", "themes", theme, "layouts");
        if (Files.exists(mainPath)){
            try {
                Files.walkFileTree(mainPath, new TemplateFileVisitor(mainPath, mainTemplates));
            } catch (IOException e) {
                log.error("Exception when loading html templates", e);
            }
        }

        // Main-folder templates are appended after the WEB-INF ones, and only when no WEB-INF
        // template has the same name. If "login" exists in both folders, only the WEB-INF file is
        // listed.
        List<String> clientTemplateNames = clientTemplates.stream()
                .map(ValuePath::getValue)
                .collect(Collectors.toList());

        for (ValuePath t: mainTemplates){
            if (!clientTemplateNames.contains(t.getValue())){
                clientTemplates.add(t);
            }
        }

        return clientTemplates;
    }

    @Override
    protected void initContentLayout(VerticalLayout mainLayout, HorizontalLayout titleLayout) {
        // Gets the whole expand ratio so the table inside takes the spare height. It is added
        // before the superclass fills the rest of mainLayout.
        mainContent = new VerticalLayout();
        mainContent.setSizeFull();
        mainContent.setSpacing(true);
        mainLayout.addComponent(mainContent);
        mainLayout.setExpandRatio(mainContent, 1f);

        super.initContentLayout(mainLayout, titleLayout);
    }

    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        // Starts disabled until the table listener sees a selection; a click with no ValuePath
        // selected does nothing.
        openIdeBtn = new StudioButton();
        openIdeBtn.setEnabled(false);
        openIdeBtn.addClickListener((Button.ClickListener & Serializable)e -> {
            Object value = templateTable.getValue();
            if (!(value instanceof ValuePath)){
                return;
            }
            Path path = ((ValuePath)value).getPath();
            ide.openFile(path, 0);
        });

        bottomLayout.addComponent(openIdeBtn);
        bottomLayout.setComponentAlignment(openIdeBtn, Alignment.MIDDLE_LEFT);
        bottomLayout.setWidth("100%");
        super.initBottomLayout(bottomLayout);

        // OK stays disabled until a row is selected, matching the open button.
        getOkButton().setEnabled(false);
    }

    @Override
    protected void commit() {
        // Anything other than a ValuePath, including no selection, clears the field; otherwise
        // only the name is stored, not the path.
        Object value = templateTable.getValue();
        if (!(value instanceof ValuePath)){
            committedField.setValue(null);
        } else{
            committedField.setValue(((ValuePath)value).getValue());
        }
        close();
    }

    /**
     * Adds every .html file under templatePath to result as a ValuePath of its relative name and
     * full file path.
     */
    class TemplateFileVisitor extends SimpleFileVisitor<Path> {

        private Path templatePath;
        private Collection<ValuePath> result;

        public TemplateFileVisitor(Path templatePath, Collection<ValuePath> result) {
            super();
            this.templatePath = templatePath;
            this.result = result;
        }

        @SneakyThrows
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            super.visitFile(file, attrs);
            if (attrs.isDirectory()){
                return FileVisitResult.CONTINUE;
            }
            if (file.getFileName().toString().endsWith(".html")){
                // template name is the path relative to the layouts folder, without the extension
                String value = FileUtils2.toUnixPath(file.subpath(templatePath.getNameCount(), file.getNameCount()));
                // Five is the length of ".html", so "forms/edit.html" under layouts becomes
                // "forms/edit".
                if (value.endsWith(".html")){
                    value = value.substring(0, value.length()-5);
                }
                result.add(new ValuePath(value, file));
            }
            return FileVisitResult.CONTINUE;
        }
    }
}
