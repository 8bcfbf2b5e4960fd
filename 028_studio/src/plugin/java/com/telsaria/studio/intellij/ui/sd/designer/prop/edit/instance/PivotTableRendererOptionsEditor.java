/*
 * Edits pivot table renderer options through a flat three-field form: height, width and function.
 * The nested bean maps these onto a tree under PivotTableRendererOptions. Height and width live on
 * a size child of a c3 renderer option, and function lives on a function child of a heatmap
 * renderer option. Renderer option nodes are created only when a non-null value is written, and
 * each is removed again once clearing leaves its leaf without properties. Height and width use
 * plain text fields; function uses a multi-line code editor.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.propertyform.FormFieldFactory;
import com.telsaria.studio.intellij.ui.propertyform.FormPresentationModel;
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel;
import com.telsaria.studio.intellij.ui.propertyform.JFormHelper;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelBean;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ValueModelPropertyForm;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOptionSize;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableHeatmapRendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PivotTableRendererOptionsEditor extends ObjectPropertyInstanceEditor {


    public PivotTableRendererOptionsEditor(Project project) {
        super(project);
        setTitle("Renderer Options");
    }

    @Nullable
    @Override
    protected String getDimensionServiceKey() {
        // Width is fixed at 400. Returning null instead of the base key means the dialog's size is
        // not remembered between openings.
        setSize(400, getSize().height);
        return null;
    }

    @Override
    protected ValueModel newValue() {
        return new PivotTableRendererOptions();
    }

    @Override
    protected void createPropertiesForm() {
        FormFieldFactory<ValueModelBean> formFieldFactory = new ValueModelFormFieldFactory();
        form = new ValueModelPropertyForm<ValueModelBean>(formFieldFactory) {
            // Field captions are prefixed with the renderer the option belongs to
            @NotNull
            protected String getFieldName(String propertyName) {
                // For example, "height" shows as "c3 height", "function" as "heatmap function",
                // and any other name falls back to the default caption.
                if ("width".equals(propertyName) || "height".equals(propertyName))
                    return "c3 " + propertyName;
                else if ("function".equals(propertyName))
                    return "heatmap " + propertyName;
                else
                    return super.getFieldName(propertyName);
            }
        };
        // The bean is bound only after the form exists and after editProperty has set valueModel.
        setFormBeanDataSource();
    }


    @Override
    protected ValueModelBean getValueModelBean() {
        return new MyValueModelBean((PivotTableRendererOptions) valueModel);
    }

    @Override
    protected List<String> getPropertiesIds() {
        // The list sets the field order, and height, being first, receives initial focus.
        return Arrays.asList("height", "width", "function");
    }

    @Override
    protected JComponent createFormComponent(FormPresentationModel<ValueModelBean> formModel, String propertyName) {
        FormValueModel model = formModel.getModel(propertyName);
        com.jgoodies.binding.value.ValueModel triggerChannel = formModel.getTriggerChannel();
        Runnable doCommit = formModel::triggerCommit;
        JComponent component = null;
        if ("width".equals(propertyName) || "height".equals(propertyName)) {
            component = JFormHelper.createTextField(model, triggerChannel, doCommit);
        } else if ("function".equals(propertyName)) {
            // If the IDE has no JavaScript language registered, the editor falls back to plain
            // text. The customization adds five extra lines so the field is taller than a single
            // line.
            Language language = Language.findLanguageByID("JavaScript");
            EditorTextField editorField = EditorTextFieldProvider.getInstance()
                    .getEditorField(language == null ? PlainTextLanguage.INSTANCE : language,
                            this.project,
                            Collections.singleton((EditorCustomization) ex -> ex.getSettings().setAdditionalLinesCount(5)));
            JFormHelper.bindAndInit(editorField, model, doCommit);
            component = editorField;
        }
        // Any property name other than the three ids leaves the component null.
        return component;
    }

    @Nullable
    static ValueModel findValueModel(ValueModel parent, Class<? extends ValueModel> clazz) {
        // Looks only at direct children and returns the first one of the given class, or null when
        // there is none.
        return StreamEx.of(parent.getChildren()).select(clazz).findFirst().orElse(null);
    }

    // Maps flat form properties onto the nested renderer option models:
    // width/height -> c3 option size, function -> heatmap option function
    class MyValueModelBean extends ValueModelBean<PivotTableRendererOptions> {

        public MyValueModelBean(PivotTableRendererOptions valueModel) {
            super(valueModel);
        }

        @Override
        public Object getPropertyValue(String name) {
            // Reads follow the same path as writes but never create nodes. A missing renderer
            // option or leaf yields null, and so does any unknown name.
            ValueModel vm = null;
            if ("width".equals(name) || "height".equals(name)) {
                ValueModel c3Model = findValueModel(valueModel, PivotTableC3RendererOption.class);
                if (c3Model != null)
                    vm = findValueModel(c3Model, PivotTableC3RendererOptionSize.class);
            } else if ("function".equals(name)) {
                ValueModel heatmapModel = findValueModel(valueModel, PivotTableHeatmapRendererOption.class);
                if (heatmapModel != null)
                    vm = findValueModel(heatmapModel, PivotTableFunction.class);
            }
            // The leaf's property key equals the form property name, so "width" is read from the
            // size node's own "width" property.
            return vm == null ? null : vm.getPropertyValue(name);
        }

        @Override
        public void setPropertyValue(String name, Object value) {
            if ("width".equals(name) || "height".equals(name)) {
                ValueModel c3Model = findValueModel(valueModel, PivotTableC3RendererOption.class);
                // Clearing a value when no c3 option exists does nothing, so empty edits add no
                // nodes.
                if (c3Model == null) {
                    if (value == null)
                        return;
                    else {
                        c3Model = new PivotTableC3RendererOption();
                        valueModel.getChildren().add(c3Model);
                    }
                }
                // A c3 option without a size child gets one here, even when value is null.
                ValueModel sizeModel = findValueModel(c3Model, PivotTableC3RendererOptionSize.class);
                if (sizeModel == null) {
                    sizeModel = new PivotTableC3RendererOptionSize();
                    c3Model.getChildren().add(sizeModel);
                }
                // Non-null values are stored through toString(), so a number 300 is kept as the
                // string "300".
                if (value == null) {
                    sizeModel.getProperties().remove(name);
                    // Writing width "300" into empty options adds a c3 option with a size child
                    // holding width=300. Writing null for width next removes that property, leaves
                    // the size node empty, and detaches the whole c3 option.
                    if (sizeModel.getProperties().isEmpty())
                        valueModel.getChildren().remove(c3Model);
                } else
                    sizeModel.setPropertyValue(name, value.toString());
            } else if ("function".equals(name)) {
                ValueModel heatmapModel = findValueModel(valueModel, PivotTableHeatmapRendererOption.class);
                if (heatmapModel == null) {
                    if (value == null)
                        return;
                    else {
                        heatmapModel = new PivotTableHeatmapRendererOption();
                        valueModel.getChildren().add(heatmapModel);
                    }
                }
                ValueModel functionModel = findValueModel(heatmapModel, PivotTableFunction.class);
                if (functionModel == null) {
                    // A new function leaf is created with the constructor argument
                    // "colorScaleGeneratorFunction", while the script text goes under its
                    // "function" property.
                    functionModel = new PivotTableFunction("colorScaleGeneratorFunction");
                    heatmapModel.getChildren().add(functionModel);
                }
                if (value == null) {
                    // Cleanup works as it does for size: once the function node has no properties
                    // left, the heatmap option is removed from the options.
                    functionModel.getProperties().remove(name);
                    if (functionModel.getProperties().isEmpty())
                        valueModel.getChildren().remove(heatmapModel);
                } else
                    functionModel.setPropertyValue(name, value.toString());
            }
        }


    }

}
