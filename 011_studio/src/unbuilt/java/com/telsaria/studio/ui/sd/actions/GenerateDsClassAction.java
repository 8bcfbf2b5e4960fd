/*
 * Generates the Java source of a custom datasource class from the datasource editor's fields. The
 * click handler reads the datasource type, the entity class and the target class name from the
 * editor's field group. It stops with a tray notification at the first missing or invalid input.
 * It then resolves the output path and writes the file, asking for confirmation first if the file
 * exists. writeClassFile picks a template by datasource type, fills a model, writes the result and
 * enables the sibling open-in-IDE button found by OpenInIdeAction.IDE_ACTION_ID.
 */
package com.telsaria.studio.ui.sd.actions;

import com.telsaria.studio.backend.projects.ProjectGroups;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.ui.common.ClassNameField;
import com.telsaria.studio.ui.common.validators.ClassNameValidator;
import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class GenerateDsClassAction extends AbstractPickerField.Action {

    private ClassNameField actionPanel;

    final DatasourceFieldFactory fieldFactory;

    GenerateDsClassAction(DatasourceFieldFactory fieldFactory, ClassNameField actionPanel) {
        super("generateDsClass");
        this.fieldFactory = fieldFactory;

        this.actionPanel = actionPanel;

        setIcon(FontAwesome.PLUS);
        setDescription("Generate class");
    }

    @Override
    protected void actionPerformed(Button.ClickEvent clickEvent, AbstractPickerField source) {
        // The "tagName" field holds the datasource type, which drives both entity resolution here
        // and template choice in writeClassFile.
        String dsType = (String) fieldFactory.editor.fieldGroup.getField("tagName").getValue();

        if (StringUtils.isEmpty(dsType)) {
            fieldFactory.editor.app.showTrayNotification("Please select datasource type");
            return;
        }

        String entityClassName;
        // Value datasource types are always bound to the fixed key-value entity class, so the
        // entity field is read only for the other types.
        if (DatasourceTypes.VALUE_DS_TYPES.contains(dsType)) {
            entityClassName = "com.telsaria.cuba.core.entity.KeyValueEntity";
        } else {
            entityClassName = (String) fieldFactory.editor.fieldGroup.getField("entityClassName").getValue();
        }

        if (StringUtils.isEmpty(entityClassName)) {
            fieldFactory.editor.app.showTrayNotification("Please select entity");
            return;
        }

        ClassFileName entityClassFileName = ClassFileName.parse(entityClassName);

        String datasourceClassName = (String) fieldFactory.editor.fieldGroup.getField("datasourceClass").getValue();

        if (StringUtils.isEmpty(datasourceClassName)) {
            fieldFactory.editor.app.showTrayNotification("Please enter datasource class full qualified name");
            return;
        }

        ClassFileName datasourceClassFileName = ClassFileName.parse(datasourceClassName);

        if (StringUtils.isEmpty(datasourceClassFileName.getPackageName())) {
            fieldFactory.editor.app.showTrayNotification("Datasource class must be defined inside a package");
            return;
        }

        String datasourceClassSimpleName = datasourceClassFileName.getSimpleName();

        ClassNameValidator classNameValidator = new ClassNameValidator();
        // The blank check comes first, so the validator only ever sees a non-blank simple name.
        if (StringUtils.isBlank(datasourceClassSimpleName) || !classNameValidator.isValid(datasourceClassSimpleName)) {
            fieldFactory.editor.app.showTrayNotification("'" + datasourceClassSimpleName + "' is not a valid class name");
            return;
        }

        // The editor's path resolver maps the class's relative .java file name to its location on
        // disk. OpenInIdeAction resolves the same path, so the two must keep building it the same
        // way.
        Path outputFilePath = fieldFactory.editor.pathResolver.resolve(
                datasourceClassFileName.getFileName(ScriptLanguage.JAVA.getExt())
        );

        // The confirm dialog answers through a callback, so an existing file is overwritten only
        // when the user confirms. Declining leaves the file untouched and shows no further
        // notification.
        if (Files.exists(outputFilePath)) {
            fieldFactory.editor.app.showConfirmDialog(String.format("Class %s already exists.\nDo you want to overwrite it?",
                    datasourceClassFileName.getFullName()), resultTrue -> {
                if (resultTrue) {
                    writeClassFile(dsType, entityClassFileName, datasourceClassFileName, outputFilePath);
                }
            });
        } else {
            writeClassFile(dsType, entityClassFileName, datasourceClassFileName, outputFilePath);
        }
    }

    private void writeClassFile(String dsType, ClassFileName entityClassFileName, ClassFileName datasourceClassFileName,
                                Path outputFilePath) {
        Map<String, Object> model = new HashMap<>();
        model.put("copyright", fieldFactory.editor.templateProcessor.processText(
                fieldFactory.editor.project.getCopyright(), datasourceClassFileName.getPackageName(), fieldFactory.editor.project.getName()));
        model.put("classComment", fieldFactory.editor.templateProcessor.processText(
                fieldFactory.editor.project.getClassComment(), datasourceClassFileName.getPackageName(), fieldFactory.editor.project.getName()));
        model.put("className", datasourceClassFileName.getSimpleName());
        model.put("packageName", datasourceClassFileName.getPackageName());
        String templateName;
        // A plain "datasource" gets the simple template and none of the entity or base-class keys;
        // every other type goes through the switch below.
        if (dsType.equals("datasource")) {
            templateName = "sd/ds/newCustomDs.java";
        } else {
            // The platform check only matters for the three value types. For example,
            // "valueGroupDatasource" extends CustomValueGroupDatasource on 6.5-plus projects and
            // ValueGroupDatasourceImpl otherwise.
            boolean platform_6_5_plus = ProjectGroups.isPlatform65Plus(fieldFactory.editor.project.getBaseProjectsGroup());
            String customDsClassName;
            if (DatasourceTypes.VALUE_DS_TYPES.contains(dsType)) {
                templateName = "sd/ds/newCustomValueDs.java";
            } else {
                templateName = "sd/ds/newCustomCollectionDs.java";
            }
            switch (dsType) {
                case "collectionDatasource":
                    customDsClassName = "CustomCollectionDatasource";
                    break;
                case "hierarchicalDatasource":
                    customDsClassName = "CustomHierarchicalDatasource";
                    break;
                case "groupDatasource":
                    customDsClassName = "CustomGroupDatasource";
                    break;
                case "valueCollectionDatasource":
                    customDsClassName = platform_6_5_plus ? "CustomValueCollectionDatasource" : "ValueCollectionDatasourceImpl";
                    break;
                case "valueHierarchicalDatasource":
                    customDsClassName = platform_6_5_plus ? "CustomValueHierarchicalDatasource" : "ValueHierarchicalDatasourceImpl";
                    break;
                case "valueGroupDatasource":
                    customDsClassName = platform_6_5_plus ? "CustomValueGroupDatasource" : "ValueGroupDatasourceImpl";
                    break;
                // An unknown type returns here, before any template is processed or file written,
                // even if the user has already confirmed an overwrite.
                default:
                    fieldFactory.editor.app.showTrayNotification("Invalid datasource type");
                    return;
            }

            model.put("entityFQN", entityClassFileName.getFullName());
            model.put("entityClassName", entityClassFileName.getSimpleName());
            model.put("customDsClassName", customDsClassName);
            model.put("platform_6_5_plus", platform_6_5_plus);
        }

        String content = fieldFactory.editor.templateProcessor.processTemplate(templateName, model);

        fieldFactory.editor.fileWriter.write(outputFilePath, content);

        fieldFactory.editor.app.showTrayNotification(String.format("File %s was created", outputFilePath.toString()));

        // The button may be absent from the panel, hence the null check. Enabling it here makes
        // the just-written file openable straight away.
        Button openInIdeButton = actionPanel.getActionButton(OpenInIdeAction.IDE_ACTION_ID);
        if (openInIdeButton != null) {
            openInIdeButton.setEnabled(true);
        }
    }
}
