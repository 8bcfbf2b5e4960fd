/*
 * Shows a fixed-width dialog for picking an HTML layout template for the HtmlTemplateField it is
 * given, and writes the choice back into that field when OK is pressed. The template list is built
 * from two theme layout folders, filtered live by a text box and shown in a single-column table.
 * Selecting a row enables the OK and open-in-IDE buttons; clearing the selection disables both.
 * The field's current value is preselected and scrolled into view when the dialog opens. The
 * layout hooks must create mainContent and openIdeBtn before initUi runs, because initUi adds to
 * the first and captions the second.
 */
package com.telsaria.studio.ui.sd.layout.components.htmltemplate;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.sd.layout.model.HtmlTemplateInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScopesCore;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChoiceTemplateWindow extends AbstractEditor {

    private Logger log = LoggerFactory.getLogger(ChoiceTemplateWindow.class);

    /**
     * Created in initContentLayout and filled by initUi; holds the filter row and the table.
     */
    private VerticalLayout mainContent;
    /**
     * The field this dialog reads its starting value from and writes the chosen template name into
     * on commit.
     */
    private HtmlTemplateField committedField;
    private Table templateTable;
    /**
     * Created in initBottomLayout, disabled until a table row is selected.
     */
    private StudioButton openIdeBtn;

    private AppPropertiesFacade appPropertiesFacade;

    /**
     * The table, filter and template list are all built here through initUi, so each new window
     * reloads templates from disk.
     */
    public ChoiceTemplateWindow(Project project, HtmlTemplateField committedField) {
        super(project, "Choice of template");
        this.committedField = committedField;

        appPropertiesFacade = AppPropertiesFacade.getInstance(project);

        setResizable(false);
        setWidth(400, Sizeable.Unit.PIXELS);

        initUi();
    }

    /**
     * Finds the entry whose value equals the given name and selects it, scrolling so it is
     * visible; a blank or unmatched name leaves nothing selected, which also keeps OK disabled.
     */
    private void selectTemplate(@Nullable String template, List<HtmlTemplateInfo> allTemplates) {
        if (StringUtils.isBlank(template)) {
            templateTable.setValue(null);
            return;
        }

        HtmlTemplateInfo selectedItem = allTemplates.stream()
                .filter(item -> Objects.equals(template, item.getValue()))
                .findFirst()
                .orElse(null);

        if (selectedItem != null) {
            int indexOfValue = allTemplates.indexOf(selectedItem);
            // For entries away from both ends the page starts four rows earlier so the selection
            // is not on the top row: in a list of 30, index 10 starts the page at 6. Index 3, or
            // index 27 (not below 25), starts the page at the entry itself.
            if (indexOfValue > 5 && indexOfValue < allTemplates.size() - 5) {
                templateTable.setCurrentPageFirstItemIndex(indexOfValue - 4);
            } else {
                templateTable.setCurrentPageFirstItemIndex(indexOfValue);
            }
            templateTable.setValue(selectedItem);
        } else {
            templateTable.setValue(null);
        }
    }

    /**
     * Builds the filter row above the table, then fills the table and preselects the field's
     * current value.
     */
    private void initUi() {
        HorizontalLayout filterLayout = new HorizontalLayout();
        filterLayout.setWidth("100%");
        filterLayout.setSpacing(true);
        mainContent.addComponent(filterLayout);

        Label filterLbl = new Label();
        filterLbl.setValue(SdResourceBundle.message("ChoiceTemplateWindow.filter"));
        filterLbl.setWidthUndefined();
        filterLayout.addComponent(filterLbl);
        filterLayout.setComponentAlignment(filterLbl, Alignment.MIDDLE_CENTER);

        BeanItemContainer<HtmlTemplateInfo> container = new BeanItemContainer<>(HtmlTemplateInfo.class);

        TextField filterTf = new TextField();
        filterTf.setWidth("100%");
        // Each change drops the old filter first, so filters never stack; a blank text shows every
        // template again.
        filterTf.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            container.removeAllContainerFilters();
            String strValue = ((String) event.getProperty().getValue());
            if (!StringUtils.isBlank(strValue)) {
                // Filters on the value property, ignoring case and matching anywhere in the text
                // rather than only as a prefix, so "main" matches both "main" and "sub/main2".
                container.addContainerFilter("value", strValue, true, false);
            }
        });
        filterLayout.addComponent(filterTf);
        filterLayout.setExpandRatio(filterTf, 1f);

        templateTable = new Table();
        templateTable.setImmediate(true);
        templateTable.setSelectable(true);
        templateTable.setSizeFull();
        templateTable.setColumnHeaderMode(Table.ColumnHeaderMode.HIDDEN);
        // OK and open-in-IDE are enabled only while a row is selected, which keeps commit from
        // running with no choice.
        templateTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Object value = event.getProperty().getValue();
            getOkButton().setEnabled(value != null);
            openIdeBtn.setEnabled(value != null);
        });
        openIdeBtn.setCaption(SdResourceBundle.message("ChoiceTemplateWindow.openInIde"));

        // Loaded before the container is bound so selectTemplate can look up the current value in
        // the same list.
        List<HtmlTemplateInfo> allTemplates = loadAllHtmlTemplates();
        for (HtmlTemplateInfo item : allTemplates) {
            container.addItem(item);
        }
        templateTable.setContainerDataSource(container);
        templateTable.setVisibleColumns("value");

        String currentValue = committedField.getValue();
        selectTemplate(currentValue, allTemplates);

        mainContent.addComponent(templateTable);
        mainContent.setExpandRatio(templateTable, 1f);
    }

    /**
     * Collects templates from the theme's WEB-INF layouts folder first and then from the custom
     * theme layouts folder, each as a path relative to its folder without the .html suffix. The
     * theme comes from the cuba.web.theme property of the web module, or the project's default
     * theme when that is blank. A folder that is not found in production scope adds nothing, so
     * the result may be empty.
     */
    private List<HtmlTemplateInfo> loadAllHtmlTemplates() {
        String theme = appPropertiesFacade.getProperty(CubaModule.WEB, "cuba.web.theme");
        if (StringUtils.isBlank(theme)) {
            theme = ThemeManager.getDefaultTheme(StudioProject.getInstance(project));
        }

        List<HtmlTemplateInfo> webInfTemplates = new ArrayList<>();
        SearchHelper searchHelper = SearchHelper.getInstance(project);
        PsiDirectory webInfLayoutDir = searchHelper.findDirectory("modules/web/web/WEB-INF/VAADIN/themes/" + theme + "/layouts",
                GlobalSearchScopesCore.projectProductionScope(project));
        if (webInfLayoutDir != null) {
            VirtualFile directoryFile = webInfLayoutDir.getVirtualFile();
            VfsUtil.visitChildrenRecursively(directoryFile,
                    new TemplateFileVisitor(this, directoryFile, webInfTemplates));
        }

        List<HtmlTemplateInfo> customThemeTemplates = new ArrayList<>();
        PsiDirectory customThemeLayoutDir = searchHelper.findDirectory("modules/web/themes/" + theme + "/layouts",
                GlobalSearchScopesCore.projectProductionScope(project));
        if (customThemeLayoutDir != null) {
            VirtualFile directoryFile = customThemeLayoutDir.getVirtualFile();
            VfsUtil.visitChildrenRecursively(directoryFile,
                    new TemplateFileVisitor(this, directoryFile, customThemeTemplates));
        }

        // custom theme templates are added only when no template with the same path was found before
        List<String> templatePaths = webInfTemplates.stream()
                .map(HtmlTemplateInfo::getValue)
                .collect(Collectors.toList());
        for (HtmlTemplateInfo item : customThemeTemplates) {
            if (!templatePaths.contains(item.getValue())) {
                webInfTemplates.add(item);
            }
        }
        return webInfTemplates;
    }

    /**
     * Puts mainContent into the window above the bottom bar and lets it take all spare height
     * before the base layout is built.
     */
    @Override
    protected void initContentLayout(VerticalLayout windowLayout, HorizontalLayout bottomLayout) {
        mainContent = new VerticalLayout();
        mainContent.setSizeFull();
        mainContent.setSpacing(true);
        windowLayout.addComponent(mainContent);
        windowLayout.setExpandRatio(mainContent, 1f);

        super.initContentLayout(windowLayout, bottomLayout);
    }

    /**
     * Places the open-in-IDE button at the left of the full-width bottom bar, then disables OK
     * after the base class has created it, since nothing is selected yet.
     */
    @Override
    protected void initBottomLayout(HorizontalLayout bottomLayout) {
        openIdeBtn = new StudioButton();
        openIdeBtn.setEnabled(false);
        openIdeBtn.addClickListener((Button.ClickListener & Serializable) event -> {

        });
        bottomLayout.addComponent(openIdeBtn);
        bottomLayout.setComponentAlignment(openIdeBtn, Alignment.MIDDLE_LEFT);

        bottomLayout.setWidth("100%");
        super.initBottomLayout(bottomLayout);
        getOkButton().setEnabled(false);
    }

    /**
     * Anything that is not an HtmlTemplateInfo, including no selection, clears the field;
     * otherwise the field gets the template's relative path, then the window closes.
     */
    @Override
    protected void commit() {
        Object value = templateTable.getValue();
        if (!(value instanceof HtmlTemplateInfo)) {
            committedField.setValue(null);
        } else {
            committedField.setValue(((HtmlTemplateInfo) value).getValue());
        }
        close();
    }
}
