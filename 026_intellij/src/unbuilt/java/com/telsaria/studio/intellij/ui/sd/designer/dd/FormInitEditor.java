/*
 * Drives a dialog that builds a form component for the screen designer from the screen/form.xml
 * template. activateAndShow must run first. It records the target layout and form, offers
 * single-instance datasources that have ids as containers, pre-fills the column width from project
 * settings and shows the dialog. doValidateAll checks the form id, entity and column width.
 * applyProperties then resolves a view, renders the form and hands its first column to the
 * designer processor. The column width row exists only after postFillUi has run, and every later
 * step reads it.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.readonly.ReadOnlyView;
import com.telsaria.studio.backend.msg.MainResourceBundle;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.template.TemplateApi;
import com.telsaria.studio.intellij.action.creation.template.cuba.ScreenCreator;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.DesignerComponentProcessor;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.Instance;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.prop.ComponentPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.components.JBTextField;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormInitEditor extends DataAwareEditor<Form> {
    /**
     * Column width input row; null until postFillUi creates it.
     */
    private FormRowItem<JBTextField> columnWidthRow;

    public FormInitEditor(Project project, @NotNull Screen screen) {
        super(project, screen, SdResourceBundle.message("FormInitEditor.title"));
    }

    /**
     * The container used when the user asks for a new one is an Instance datasource, built for the
     * module of the edited screen with captions from locCaptionProvider.
     */
    @Override
    protected AbstractDataDatasource createNewDataContainer() {
        return ComponentInitializer.createNewComponent(Instance.class, locCaptionProvider, screen.getModule());
    }

    /**
     * Appends a suffix to the container id, so "customerDc" becomes "customerDcForm".
     */
    @Override
    protected String createDataAwareId(String id) {
        return id + "Form";
    }

    /**
     * Visits the layout tree under the root window and collects the id of every Form whose id is
     * non-empty; doValidateAll uses this list to reject a duplicate form id.
     */
    @Override
    protected List<String> getExistDataAwareIds() {
        RootWindow root = RootWindow.getInstance(layout);
        List<String> ids = new ArrayList<>();
        ModelHelper.acceptChildrenRecursively(root.getLayout(), node -> {
            if (node instanceof Form && StringUtil.isNotEmpty(((Form) node).getComponentId())) {
                ids.add(((Form) node).getComponentId());
            }
            return true;
        });
        return ids;
    }

    /**
     * Creates the column width row and attaches it to the grid bag layout of contentPane.
     */
    @Override
    protected void postFillUi() {
        columnWidthRow = new ColumnWidthRow("Column width", contentPane);
        columnWidthRow.attachToGridBagPanel();
    }

    @Override
    protected String getDataAwareIdCaption() {
        return "Form Id";
    }

    @Override
    protected String getCaptionForContainerId() {
        return "Container id";
    }

    /**
     * Resolves a view for the chosen container, renders a form from it and adds the form's first
     * column to the designer processor for dataAwareComponent. A key-value datasource yields a
     * view built from its own properties. Any other container needs the entity picked in classRow,
     * and a missing entity only raises a warning notification. A missing processor, view or
     * rendered form ends the method with nothing added.
     */
    @Override
    public void applyProperties(ComponentHierarchy componentHierarchy, @Nullable XmlTag tag) {
        DesignerComponentProcessor designerProcessor = componentHierarchy.getComponentProcessor();
        if (designerProcessor == null) {
            return;
        }
        AbstractDataDatasource dc = getDataContainer();
        View view;
        if (dc instanceof NoGuiComponent.KeyValueDatasource) {
            view = ComponentPropertyHelper.createKeyValueView(project, (NoGuiComponent.KeyValueDatasource) dc);
        } else {
            Entity selectedEntity = classRow.field.getSelectedObject();
            if (selectedEntity == null) {
                CubaNotificationsManager.showNotification("Entity is null for created 'form' component",
                        NotificationType.WARNING,
                        project);
                return;
            }
            view = dataContainer.getView(selectedEntity);
        }
        if (view == null) {
            return;
        }
        // The idRow text becomes the template's dcId, the column width text its columnWidth, and
        // the data-aware id its formId; the tag is reformatted before mapping.
        Form form = createFormFromTemplate(project, view, idRow.field.getText(), columnWidthRow.field.getText(),
                dataAwareIdRow.field.getText(), true);
        if (form == null) {
            return;
        }
        // Only the first generated column is added; get(0) throws if the template produced no
        // columns.
        designerProcessor.addColumn((FormColumn) form.getFormColumns().get(0), dataAwareComponent);
    }

    /**
     * Renders screen/optionsDsSource.xml for the view of the selected entity and turns each
     * top-level tag of the output into a datasource component. Returns an empty list when no
     * designer is open, no entity is selected, the snippet is empty, or the parsed text has no
     * root tag.
     */
    @NotNull
    public List<AbstractDataDatasource> getOptionsDatasources() {
        ScreenLayoutDesigner optionsDesigner = getScreenLayoutDesigner(project);
        if (optionsDesigner == null) {
            return Collections.emptyList();
        }
        TemplateApi templateApi = TemplateApi.getInstance(project);
        Map<String, Object> params = new HashMap<>();
        Entity selectedEntity = classRow.field.getSelectedObject();
        if (selectedEntity == null) {
            return Collections.emptyList();
        }
        params.put("view", new ReadOnlyView(project, dataContainer.getView(selectedEntity)));
        params.put("api", templateApi);
        String content = templateApi.processSnippet("screen/optionsDsSource.xml", params);
        if (StringUtil.isEmpty(content)) {
            return Collections.emptyList();
        }
        XmlFileType fileType = XmlFileType.INSTANCE;
        // wrap the snippet so that several datasource tags parse as one document
        PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("dummy." + fileType.getDefaultExtension(),
                fileType,
                "<fakeRoot>" + content + "</fakeRoot>");
        XmlFile xmlFile;
        // The factory may return a file that is not itself an XmlFile, so the XML tree is taken
        // from its view provider for the XML language.
        if (file instanceof XmlFile) {
            xmlFile = (XmlFile) file;
        } else {
            xmlFile = (XmlFile) file.getViewProvider().getPsi(fileType.getLanguage());
            assert xmlFile != null;
        }
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            return Collections.emptyList();
        }
        List<AbstractDataDatasource> dsList = new ArrayList<>();
        for (XmlTag subTag : rootTag.getSubTags()) {
            ComponentModelMapper mapper = optionsDesigner.getComponentModelMapper();
            ComponentModel model = mapper.createModel(subTag);
            // Each sub-tag must map to an AbstractDataDatasource; any other component type fails
            // this cast.
            AbstractDataDatasource dataDs = (AbstractDataDatasource) mapper.createEditableComponent(model);
            dataDs.setComponentId(model.getId());
            dsList.add(dataDs);
        }
        return dsList;
    }

    /**
     * Puts view, api, dcId, columnWidth and formId into the template parameters, renders
     * screen/form.xml, parses the result as a tag and maps it to an editable Form. Returns null
     * when no designer is open; a root tag other than form raises IllegalStateException.
     */
    @Nullable
    public static Form createFormFromTemplate(Project project, View entityView, String dcId, String columnWidth, String formId, boolean reformat) {
        ScreenLayoutDesigner layoutDesigner = getScreenLayoutDesigner(project);
        if (layoutDesigner == null) {
            return null;
        }
        TemplateApi templateApi = TemplateApi.getInstance(project);
        Map<String, Object> params = new HashMap<>();
        params.put("view", new ReadOnlyView(project, entityView));
        params.put("api", templateApi);
        params.put("dcId", dcId);
        params.put("columnWidth", columnWidth);
        params.put("formId", formId);
        String content = templateApi.processSnippet("screen/form.xml", params);
        XmlTag fieldTag = XmlElementFactory.getInstance(project).createTagFromText(content);
        if (!"form".equals(fieldTag.getName())) {
            throw new IllegalStateException("Incorrect created tag with name: " + fieldTag.getName());
        }
        if (reformat) {
            // Reformatting goes through ScreenCreator.reformat before mapping, so the model is
            // built from the reformatted tag.
            ScreenCreator.reformat(project, () -> CodeStyleManager.getInstance(project).reformat(fieldTag));
        }
        ComponentModelMapper mapper = layoutDesigner.getComponentModelMapper();
        ComponentModel model = mapper.createModel(fieldTag);
        return (Form) mapper.createEditableComponent(model);
    }

    /**
     * The designer held by the project's ObjectInspector, or null when there is none.
     */
    @Nullable
    private static ScreenLayoutDesigner getScreenLayoutDesigner(Project project) {
        ObjectInspector inspector = ObjectInspector.getInstance(project);
        return inspector.getDesigner();
    }

    /**
     * Stores the layout and the form being edited, then returns the showAndGet result, which is
     * true when the dialog closes with OK.
     */
    @Override
    public boolean activateAndShow(@NotNull Component layout, @NotNull Component form) {
        this.layout = layout;
        dataAwareComponent = (Form) form;

        // Only datasources that are not collections and have an id are offered as containers.
        List<AbstractDataDatasource> datasources = StreamEx.of(RootWindow.getInstance(layout).getAllDataDatasources())
                .filter(ds -> !ds.isCollection())
                .filter(ds -> StringUtil.isNotEmpty(ds.getComponentId()))
                .toList();
        initDataContainer(datasources);
        ProjectState projectState = PluginProjectConfig.getInstance(project).getState();
        // The column width starts from the project's defaultFieldGroupColumnWidth each time the
        // dialog opens.
        columnWidthRow.field.setText(projectState.defaultFieldGroupColumnWidth);
        return showAndGet();
    }

    @NotNull
    @Override
    protected List<ValidationInfo> doValidateAll() {
        List<ValidationInfo> infoList = new ArrayList<>();
        if (classRow.isEnabled()) {
            infoList.addAll(super.doValidateAll());
        }
        String formId = dataAwareIdRow.field.getText();
        // An empty form id skips the duplicate check. A non-empty id that matches an existing
        // form, such as "customerForm" when the layout already has it, is flagged on the id field.
        if (StringUtil.isNotEmpty(formId)) {
            if (getExistDataAwareIds().contains(formId)) {
                infoList.add(new ValidationInfo("Form with Id '" + formId + "' already exists", dataAwareIdRow.field));
            }
        }
        // Key-value containers build their view without an entity, so only other containers
        // require one.
        if (!(getDataContainer() instanceof NoGuiComponent.KeyValueDatasource)) {
            Entity selectedObject = classRow.field.getSelectedObject();
            if (selectedObject == null) {
                infoList.add(new ValidationInfo(MainResourceBundle.message("fieldRequiredMsg", "Entity"), classRow.field));
            }
        }
        String columnWidth = columnWidthRow.field.getText();
        // SizeValue serves only as a parser here; any exception its constructor throws for the
        // text becomes the error shown on the column width field.
        try {
            new SizeValue(columnWidth);
        } catch (Exception e) {
            infoList.add(new ValidationInfo(e.getMessage(), columnWidthRow.field));
        }
        return infoList;
    }
}
