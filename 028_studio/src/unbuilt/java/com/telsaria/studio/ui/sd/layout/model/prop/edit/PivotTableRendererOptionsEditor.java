/*
 * Dialog that edits a pivot table's renderer options as a list of c3 and heatmap entries, with a
 * side form for the selected entry's settings. editProperty remembers the target field, opens the
 * window and loads the value. Each c3 or heatmap child becomes a numbered container row that holds
 * the model object plus flat height, width or function strings. Each add button is disabled while
 * an entry of its kind is present and re-enabled when such a row is removed. On commit the rows
 * are written back into their model objects and gathered under a new PivotTableRendererOptions
 * that keeps the old ancestor; that value is set on the field.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.MainUi;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOptionSize;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableHeatmapRendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableValueModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.telsaria.studio.ui.util.MovableItemIndexedContainer;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.vaadin.aceeditor.AceMode;

public class PivotTableRendererOptionsEditor extends PropertyValueEditorWithSplit {
    /**
     * Container property id for the kind label, "c3" or "heatmap", shown as the second visible
     * column.
     */
    private static final String TAG = "tag";
    private static final int TAG_WIDTH = 120;
    /**
     * Target field from editProperty; commit writes the built value into it only when it is not
     * null.
     */
    private Field field;
    /**
     * Created by createTableButtons. setValue, the add handlers and the row-removal override all
     * toggle their enabled state, so both buttons must exist before a value is loaded.
     */
    Button addC3Btn;
    Button addHeatmapBtn;

    public PivotTableRendererOptionsEditor(Project project) {
        super(project, "Renderer options");
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;
        properties.clear();
        MainUi.getCurrentMainUi().addWindow(this);
        table.focus();
        // The cast requires a PivotTableRendererOptions or null; null gives an empty list.
        editRendererOptions((PivotTableRendererOptions)value);
    }

    @Override
    protected void initContentLayout(VerticalLayout rootLayout, HorizontalLayout buttonsLayout) {
        super.initContentLayout(rootLayout, buttonsLayout);
        // Vaadin's Table rejects adding a generated column id twice, so the inherited actions
        // column is removed first. It is re-added so that removing a row can first re-enable the
        // add button for the removed kind.
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator() {
            @Override
            protected void removeItem(MovableItemIndexedContainer container,
                                      Object itemId, Table table) {
                Item item = container.getItem(itemId);
                // The model is read while the row is still in the container, before
                // super.removeItem takes it out.
                Object elem = item.getItemProperty("_ITEM_").getValue();
                if(elem instanceof PivotTableC3RendererOption) {
                    addC3Btn.setEnabled(true);
                } else if(elem instanceof PivotTableHeatmapRendererOption) {
                    addHeatmapBtn.setEnabled(true);
                }
                super.removeItem(container, itemId, table);
            }
        });
    }

    private void editRendererOptions(PivotTableRendererOptions value) {
        // Each edit gets a fresh container, so rows from an earlier edit never carry over; the
        // properties are declared before setValue fills any rows.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));
        container.addContainerProperty("_ITEM_", PivotTableValueModel.class, null);
        container.addContainerProperty(TAG, String.class, "");
        container.addContainerProperty("height", String.class, "");
        container.addContainerProperty("width", String.class, "");
        container.addContainerProperty("function", String.class, "");
        // Only the actions and tag columns show. Height, width and function are hidden columns
        // edited through the side form, and they default to an empty string for rows added by the
        // buttons.
        table.setVisibleColumns("_ACTIONS_", TAG);
        table.setColumnHeaders("", "tag");
        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth(TAG, TAG_WIDTH);
        setValue(value);

        // When rows exist, the first in the container's order is selected; an empty list leaves
        // nothing selected.
        if (!table.getItemIds().isEmpty())
            table.select(table.getItemIds().iterator().next());
    }

    private void setValue(PivotTableRendererOptions value) {
        container.removeAllItems();
        // A null value leaves the list empty and returns before the ancestor or the button states
        // are changed.
        if (value == null) return;
        ancestorValue = value.getAncestorModel();
        int id = 0;
        boolean isC3Exist = false;
        boolean isHeatmapExist = false;
        // Children of any other type are skipped and use no id. Ids run 0, 1, 2 in child order, so
        // a c3 child followed by a heatmap child become rows 0 and 1.
        for (ValueModel vm : value.getChildren()) {
            if(vm instanceof PivotTableC3RendererOption) {
                id = readC3RendererOption(id, (PivotTableC3RendererOption) vm);
                isC3Exist = true;
            } else if(vm instanceof PivotTableHeatmapRendererOption) {
                id = readHeatmapRendererOption(id, (PivotTableHeatmapRendererOption)vm );
                isHeatmapExist = true;
            }
        }
        // A button is enabled only when no child of its kind was loaded; with one c3 child and no
        // heatmap, add c3 is disabled and add heatmap is enabled.
        addC3Btn.setEnabled(!isC3Exist);
        addHeatmapBtn.setEnabled(!isHeatmapExist);
    }

    /**
     * Adds row id for a c3 option and returns id + 1 for the next row, for example 0 in and 1 out.
     */
    private int readC3RendererOption(int id, PivotTableC3RendererOption vm) {
        Item item = container.addItem(id);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), vm);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "c3");
        // The first child, if any, is taken to be the size model, and the cast fails for any other
        // first child. Without a child, height and width keep their empty defaults.
        PivotTableC3RendererOptionSize size = (PivotTableC3RendererOptionSize)vm.getChildren().stream().findFirst().orElse(null);
        if(size != null) {
            // Null sizes become empty strings so the String columns never hold null.
            FormHelper.setPropertyValue(item.getItemProperty("height"), Strings.nullToEmpty((String)size.getPropertyValue("height")));
            FormHelper.setPropertyValue(item.getItemProperty("width"), Strings.nullToEmpty((String)size.getPropertyValue("width")));
        }
        id++;
        return id;
    }

    /**
     * Works like the c3 reader, but the first child is cast to a PivotTableFunction and only its
     * function text is copied.
     */
    private int readHeatmapRendererOption(int id, PivotTableHeatmapRendererOption vm) {
        Item item = container.addItem(id);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), vm);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "heatmap");
        PivotTableFunction function = (PivotTableFunction)vm.getChildren().stream().findFirst().orElse(null);
        if(function != null) {
            FormHelper.setPropertyValue(item.getItemProperty("function"), Strings.nullToEmpty((String)function.getPropertyValue("function")));
        }
        id++;
        return id;
    }

    @Override
    protected void commit() {
        // A failed commitFields returns early and leaves the window open with nothing written.
        if(!commitFields()) return;

        PivotTableRendererOptions buildedValue = buildValue();
        if (field != null)
            FormHelper.setPropertyValue(field, buildedValue);
        close();
    }

    protected PivotTableRendererOptions buildValue() {
        PivotTableRendererOptions elem = new PivotTableRendererOptions();
        elem.setAncestorModel(ancestorValue);
        // Children follow the container's item order.
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            elem.getChildren().add(writeItem(item));
        }
        return elem;
    }

    /**
     * Writes the row's flat strings back into the model object stored in _ITEM_, which is the same
     * object setValue loaded or an add handler created, and returns it. A row holding any other
     * model yields null.
     */
    @Override
    protected PivotTableValueModel writeItem(Item item) {
        PivotTableValueModel elem = null;
        if(item.getItemProperty("_ITEM_").getValue() instanceof PivotTableC3RendererOption) {
            PivotTableC3RendererOption c3Elem = (PivotTableC3RendererOption) item.getItemProperty("_ITEM_").getValue();
            Optional<ValueModel> first = ((PivotTableValueModel) c3Elem).getChildren().stream().findFirst();
            PivotTableC3RendererOptionSize c3Size;
            // An existing first child is reused. A c3 option without one, such as a newly added
            // row, gets a new size child attached before height and width are written.
            if(first.isPresent()){
                c3Size = (PivotTableC3RendererOptionSize)first.get();
            } else {
                c3Size = new PivotTableC3RendererOptionSize();
                ((PivotTableValueModel) c3Elem).getChildren().add(c3Size);
            }
            writeProperty("height", item, c3Size, null);
            writeProperty("width", item, c3Size, null);
            elem = c3Elem;
        } else if(item.getItemProperty("_ITEM_").getValue() instanceof PivotTableHeatmapRendererOption) {
            PivotTableHeatmapRendererOption heatmapElem = (PivotTableHeatmapRendererOption) item.getItemProperty("_ITEM_").getValue();
            Optional<ValueModel> first = ((PivotTableValueModel) heatmapElem).getChildren().stream().findFirst();
            PivotTableFunction heatmapFunction;
            if(first.isPresent()){
                heatmapFunction = (PivotTableFunction)first.get();
            } else {
                // A new heatmap row has no children, so a function model named
                // colorScaleGeneratorFunction is created and attached to hold the text.
                heatmapFunction = new PivotTableFunction("colorScaleGeneratorFunction");
                ((PivotTableValueModel) heatmapElem).getChildren().add(heatmapFunction);
            }
            writeProperty("function", item, heatmapFunction, null);
            elem = heatmapElem;
        }
        return elem;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        StudioForm form = new StudioForm(item);

        FormGridLayout grid = form.getContainer();
        FieldGroup fieldGroup = form.getFieldGroup();

        // The form depends on the row kind: two text fields for c3 and a code editor for heatmap.
        // A row of any other kind gets an empty form.
        if(item.getItemProperty("_ITEM_").getValue() instanceof PivotTableC3RendererOption) {
            grid.addField(fieldGroup.buildAndBind("height", "height", TextField.class));
            grid.addField(fieldGroup.buildAndBind("width", "width", TextField.class));
        } else if(item.getItemProperty("_ITEM_").getValue() instanceof PivotTableHeatmapRendererOption) {
            // Captioned colorScaleGeneratorFunction but bound to the hidden function column. It is
            // shown as a multi-line JavaScript editor without the gutter, 245 pixels high.
            CodeEditor colorScaleGeneratorFunction = fieldGroup.buildAndBind("colorScaleGeneratorFunction", "function", CodeEditor.class);
            colorScaleGeneratorFunction.setMode(AceMode.javascript);
            colorScaleGeneratorFunction.setSingleRowMode(false);
            colorScaleGeneratorFunction.setShowGutter(false);
            colorScaleGeneratorFunction.setHeight(245, Unit.PIXELS);
            colorScaleGeneratorFunction.setStyleName("editor-with-focus");
            grid.addField(colorScaleGeneratorFunction);
        }

        return form;
    }

    @Override
    protected List<String> getKnownAttributes() {
        // No attributes are declared as known; Collections.emptyList cannot be modified.
        return Collections.emptyList();
    }

    @Override
    protected void initSplit(VerticalLayout contentLayout) {
        super.initSplit(contentLayout);
        // Puts the split 200 pixels in; false measures it from the first side rather than the
        // reversed one.
        hSplit.setSplitPosition(200, Unit.PIXELS, false);
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout hLayout = new HorizontalLayout();
        hLayout.setSpacing(true);

        addC3Btn = new StudioButton("Add c3 option");
        addC3Btn.setIcon(FontAwesome.PLUS);
        addC3Btn.addStyleName("borderless");
        // The lambda is cast to an intersection with Serializable so the listener can be
        // serialized along with the Vaadin component.
        addC3Btn.addClickListener((Button.ClickListener & Serializable) event -> addNewC3Item());
        hLayout.addComponent(addC3Btn);

        addHeatmapBtn = new StudioButton("Add heatmap option");
        addHeatmapBtn.setIcon(FontAwesome.PLUS);
        addHeatmapBtn.addStyleName("borderless");
        addHeatmapBtn.addClickListener((Button.ClickListener & Serializable) event -> addNewHeatmapItem());
        hLayout.addComponent(addHeatmapBtn);

        return hLayout;
    }

    private void addNewC3Item() {
        // The button is disabled straight away, so no further c3 row can be added through it until
        // a c3 row is removed.
        Item item = addNewItem();
        addC3Btn.setEnabled(false);

        // The new option starts with no size child; writeItem creates one on commit and fills it
        // from the row's empty or edited height and width.
        PivotTableC3RendererOption elem = new PivotTableC3RendererOption();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), elem);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "c3");
    }

    private void addNewHeatmapItem() {
        Item item = addNewItem();
        addHeatmapBtn.setEnabled(false);

        PivotTableHeatmapRendererOption elem = new PivotTableHeatmapRendererOption();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), elem);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "heatmap");
    }
}
