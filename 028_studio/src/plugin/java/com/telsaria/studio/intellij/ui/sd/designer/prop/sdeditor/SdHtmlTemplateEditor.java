/*
 * Property editor for an HTML template name, shown as an autocomplete combo box with new-template
 * and go-to-template buttons. Each setProperty rebuilds the template list from the theme's layouts
 * folders, feeds the names to autocompletion and sets whether the go-to button is enabled. The
 * list is shared with GoToTemplateAction through getSelectedTemplate, and a document listener
 * re-checks the button state on every text change.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.HtmlTemplateInfo;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdHtmlTemplateEditor extends SdTextFieldEditor<SdAutoCompleteComboBoxWithActions> {

    /**
     * Id that ties the go-to action to its button: GoToTemplateAction registers under it and
     * createEditorComponent looks the button up by it.
     */
    static String GO_TO_ACTION = "goToTemplateAction";

    /**
     * Templates from the last setProperty, with entries from the WEB-INF folder ahead of those
     * from modules/web/themes.
     */
    private List<HtmlTemplateInfo> htmlTemplates = new ArrayList<>();

    /**
     * Enabled only while the field text names a loaded template.
     */
    ActionButton goToBtn;

    /**
     * Builds the table cell editor and registers this editor with it, the cell editor also serving
     * as the editing listener.
     */
    public static SdTableCellEditor createForTable(@Nullable Project project) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdHtmlTemplateEditor(tableCellEditor, project));
        return tableCellEditor;
    }

    private SdHtmlTemplateEditor(@NotNull SdEditingListener listener, @Nullable Project project) {
        super(listener, project);
    }

    @Override
    protected SdAutoCompleteComboBoxWithActions createEditorComponent() {
        SdAutoCompleteComboBoxWithActions autoCompleteComboBoxWithActions = new SdAutoCompleteComboBoxWithActions(project, this,
                SdResourceBundle.message("HtmlTemplateField.selectTemplate.description"),
                new NewTemplateAction(this), new GoToTemplateAction(this));
        goToBtn = autoCompleteComboBoxWithActions.getActionButton(GO_TO_ACTION);
        autoCompleteComboBoxWithActions.getField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(@NotNull DocumentEvent event) {
                // Runs on each edit, so typing a full template name enables the button and any
                // other text disables it.
                goToBtn.setEnabled(getSelectedTemplate() != null);
            }
        });
        return autoCompleteComboBoxWithActions;
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        loadAllHtmlTemplates();

        List<String> templateNames = StreamEx.of(htmlTemplates)
                .map(HtmlTemplateInfo::getValue)
                .collect(Collectors.toList());
        editorComponent.setAutoCompletionItems(templateNames);
        // goToBtn is assigned in createEditorComponent, so this expects the component to have been
        // created already.
        goToBtn.setEnabled(getSelectedTemplate() != null);
    }

    /**
     * Leaves the list empty when the module root is missing, since both folder lookups are scoped
     * to that module.
     */
    private void loadAllHtmlTemplates() {
        htmlTemplates.clear();

        String themeName = AppPropertiesFacade.getInstance(project).getProperty(CubaModule.WEB, "cuba.web.theme");
        if (StringUtils.isBlank(themeName)) {
            themeName = ThemeManager.getDefaultTheme(StudioProject.getInstance(project));
        }
        // The version check picks which module's scope is searched: WEB for newer platforms,
        // WEB_THEMES otherwise.
        boolean newArch = PlatformVersion.platform_7_0_plus(project);

        SearchHelper searchHelper = SearchHelper.getInstance(project);
        Module module = CubaModuleManager.getInstance(project)
                .getModuleRoot(newArch ? CubaModule.WEB : CubaModule.WEB_THEMES);
        if (module == null) {
            return;
        }
        GlobalSearchScope searchScope = module.getModuleScope();
        // First folder: the theme's layouts under modules/web/web/WEB-INF/VAADIN/themes; its
        // templates go straight into htmlTemplates.
        PsiDirectory directory = searchHelper.findDirectory(
                Paths.get(StudioProject.getInstance(project).getPath(),
                        "modules", "web", "web", "WEB-INF", "VAADIN", "themes", themeName, "layouts")
                        .toString(),
                searchScope
        );

        if (directory != null) {
            VirtualFile dirVirtualFile = directory.getVirtualFile();
            VfsUtil.visitChildrenRecursively(dirVirtualFile, new TemplateFileVisitor(dirVirtualFile, htmlTemplates));
        }

        List<HtmlTemplateInfo> platformTemplates = new ArrayList<>();
        // Second folder: the theme's layouts under modules/web/themes, where NewTemplateDialog
        // writes; results are held apart so they can be merged.
        directory = searchHelper.findDirectory(
                Paths.get(StudioProject.getInstance(project).getPath(),
                        "modules", "web", "themes", themeName, "layouts").toString(),
                searchScope);

        if (directory != null) {
            VirtualFile dirVirtualFile = directory.getVirtualFile();
            VfsUtil.visitChildrenRecursively(dirVirtualFile, new TemplateFileVisitor(dirVirtualFile, platformTemplates));
        }

        // templates found in the first directory take precedence over ones with the same name
        List<String> projectLayoutNames = htmlTemplates.stream()
                .map(HtmlTemplateInfo::getValue)
                .collect(Collectors.toList());
        // Example: the first folder gives main and the second gives main and side; the list ends
        // as main from the first folder, then side.
        for (HtmlTemplateInfo template : platformTemplates) {
            if (!projectLayoutNames.contains(template.getValue())) {
                htmlTemplates.add(template);
            }
        }
    }

    @Nullable
    final HtmlTemplateInfo getSelectedTemplate() {
        String selectedTemplateText = editorComponent.getText();
        if (StringUtils.isBlank(selectedTemplateText)) {
            return null;
        }

        // Blank text and text matching no entry give null; the match is exact and case-sensitive,
        // and the first equal entry wins, which after merging is the first folder's.
        return StreamEx.of(htmlTemplates)
                .findFirst(htmlTemplate -> Objects.equals(selectedTemplateText, htmlTemplate.getValue()))
                .orElse(null);
    }
}
