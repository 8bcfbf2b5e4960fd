/*
 * Edits a ValidatorValue through three code-aware editor fields: class, script and text. The class
 * and script fields are Java reference editors that differ only in which classes they resolve: one
 * uses ValidatorsVisibilityChecker and the other project scope. Text is a Groovy editor. Each
 * field is bound to a plain ValueModelBean and commits through the presentation model's trigger.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValidatorsVisibilityChecker;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;
import com.intellij.ui.JavaReferenceEditorUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.GroovyLanguage;

public class ValidatorPropertyEditor extends ObjectPropertyInstanceEditor {

    /**
     * These constants serve both as the form's property ids and as the keys matched in
     * createFormComponent.
     */
    public static final String CLASS = "class";
    public static final String SCRIPT = "script";
    public static final String TEXT = "text";

    public ValidatorPropertyEditor(Project project) {
        super(project);
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // As a side effect, the width is reset to 400 while the current height is kept. Because
        // the key is null, the size is not persisted, so this width applies each time the key is
        // asked for.
        setSize(400, getSize().height);
        return null;
    }

    @Override
    protected void createPropertiesForm() {
        super.createPropertiesForm();
        setFormBeanDataSource();
    }

    @Override
    protected ValueModelBean getValueModelBean() {
        return new ValueModelBean<>(valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        return Arrays.asList(CLASS, SCRIPT, TEXT);
    }

    @Override
    protected ValueModel newValue() {
        return new ValidatorValue();
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> presentationModel, String property) {
        FormValueModel fieldModel = presentationModel.getModel(property);
        Runnable triggerCommit = presentationModel::triggerCommit;

        JComponent field = null;
        if (CLASS.equals(property)) {
            // The document starts with empty text; bindAndInit then loads the stored class name
            // from the model.
            Document classDoc =
                    JavaReferenceEditorUtil.createDocument("", project, true, new ValidatorsVisibilityChecker());
            EditorTextField classEditorTextField =
                    new EditorTextField(classDoc, project, StdFileTypes.JAVA);
            JFormHelper.bindAndInit(classEditorTextField, fieldModel, triggerCommit);
            field = classEditorTextField;
        } else if (SCRIPT.equals(property)) {
            // Same setup as the class field, but names resolve against everything visible in
            // project scope rather than through the validators checker.
            Document scriptDoc =
                    JavaReferenceEditorUtil.createDocument("", project, true,
                            JavaCodeFragment.VisibilityChecker.PROJECT_SCOPE_VISIBLE);
            EditorTextField classEditorTextField =
                    new EditorTextField(scriptDoc, project, StdFileTypes.JAVA);
            JFormHelper.bindAndInit(classEditorTextField, fieldModel, triggerCommit);
            field = classEditorTextField;
        } else if (TEXT.equals(property)) {
            // The Groovy editor shows five additional lines of space below the text, giving room
            // for multi-line scripts.
            EditorTextField textEditor = EditorTextFieldProvider.getInstance().getEditorField(GroovyLanguage.INSTANCE,
                    project, Collections.singleton((EditorCustomization) ex -> ex.getSettings().setAdditionalLinesCount(5)));
            JFormHelper.bindAndInit(textEditor, fieldModel, triggerCommit);
            field = textEditor;
        }
        // Stays null for any property id other than the three constants.
        return field;
    }
}
