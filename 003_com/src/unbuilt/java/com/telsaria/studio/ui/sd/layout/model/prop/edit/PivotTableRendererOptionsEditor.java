/*
 * Edits a pivot table's renderer options in a split window: the left table lists one row per
 * option, tagged c3 or heatmap, and createPropertiesForm builds the form on the right for the
 * row's kind. Each row carries its option model in the hidden _ITEM_ property, plus hidden height,
 * width and function values that the form binds to. setValue, the add buttons and the removal hook
 * in the actions column let each add button stay enabled only while no row of its kind exists. On
 * commit, after the form fields commit, buildValue writes every row back into its model, and the
 * new PivotTableRendererOptions replaces the field value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.container2.IndexedOrderContainer;
import com.telsaria.studio.ui.container2.MovableContainer;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableC3RendererOptionSize;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableHeatmapRendererOption;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableRendererOptions;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableValueModel;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.vaadin.data.Item;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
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
     * Container property id for the row's kind, c3 or heatmap, which is the only data column the
     * table shows.
     */
    private static final String TAG = "tag";
    /**
     * Together with the 70 pixel actions column this gives 190 pixels of columns, which fits
     * inside the 200 pixel split position set in initSplit.
     */
    private static final int TAG_WIDTH = 120;

    private Field field;

    /**
     * Assigned in createTableButtons and read by setValue and the removal hook, so they must exist
     * before an edit starts; each is enabled only while its kind of option is absent.
     */
    Button addC3Btn;
    Button addHeatmapBtn;

    public PivotTableRendererOptionsEditor(App app) {
        super(app, "Renderer options");
    }

    @Override
    public void editProperty(Object value, Field field) {
        this.field = field;

        properties.clear();

        app.addWindow(this);
        table.focus();

        // The value must be a PivotTableRendererOptions or null, or the cast fails.
        editRendererOptions((PivotTableRendererOptions) value);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout tableButtonLayout) {
        super.initContentLayout(contentLayout, tableButtonLayout);

        // Vaadin rejects a second generated column with an existing id, so the inherited actions
        // generator is removed before this one takes its place.
        table.removeGeneratedColumn("_ACTIONS_");
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator() {
            // each option type may appear only once, so removing it allows adding it again
            @Override
            protected void removeItem(MovableContainer container, Object itemId, Table table) {
                // The model is read first so the matching add button can be chosen before
                // super.removeItem takes the row away.
                Object vm = container.getItem(itemId).getItemProperty("_ITEM_").getValue();
                if (vm instanceof PivotTableC3RendererOption) {
                    addC3Btn.setEnabled(true);
                } else if (vm instanceof PivotTableHeatmapRendererOption) {
                    addHeatmapBtn.setEnabled(true);
                }
                super.removeItem(container, itemId, table);
            }
        });
    }

    private void editRendererOptions(PivotTableRendererOptions rendererOptions) {
        container = new IndexedOrderContainer();
        table.setContainerDataSource(container);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        container.addContainerProperty("_ITEM_", PivotTableValueModel.class, null);
        container.addContainerProperty(TAG, String.class, "");
        // height, width and function are not shown as columns; they hold the values the side form
        // binds to and that writeItem copies back.
        container.addContainerProperty("height", String.class, "");
        container.addContainerProperty("width", String.class, "");
        container.addContainerProperty("function", String.class, "");

        table.setVisibleColumns("_ACTIONS_", TAG);
        table.setColumnHeaders("", "tag");

        table.setColumnWidth("_ACTIONS_", 70);
        table.setColumnWidth(TAG, TAG_WIDTH);

        setValue(rendererOptions);

        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
    }

    private void setValue(PivotTableRendererOptions rendererOptions) {
        container.removeAllItems();

        if (rendererOptions != null) {
            ancestorValue = rendererOptions.getAncestorModel();

            int index = 0;
            boolean hasC3 = false;
            boolean hasHeatmap = false;
            // Children of neither kind are skipped and get no row; each kind that is found turns
            // its add button off below, so a value holding only a c3 option starts with only the
            // heatmap button enabled.
            for (ValueModel valueModel : rendererOptions.getChildren()) {
                if (valueModel instanceof PivotTableC3RendererOption) {
                    index = readC3RendererOption(index, (PivotTableC3RendererOption) valueModel);
                    hasC3 = true;
                } else if (valueModel instanceof PivotTableHeatmapRendererOption) {
                    index = readHeatmapRendererOption(index, (PivotTableHeatmapRendererOption) valueModel);
                    hasHeatmap = true;
                }
            }

            addC3Btn.setEnabled(!hasC3);
            addHeatmapBtn.setEnabled(!hasHeatmap);
        }
    }

    private int readC3RendererOption(int index, PivotTableC3RendererOption option) {
        Item item = container.addItem(index);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), option);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "c3");

        // Only the first child is read; a c3 option without children leaves height and width at
        // the container default, an empty string.
        PivotTableC3RendererOptionSize size = option.getChildren().stream()
                .findFirst().orElse(null);
        if (size != null) {
            // The property values must be Strings or null, or the cast fails; nullToEmpty turns a
            // missing value into empty text.
            FormHelper.setPropertyValue(item.getItemProperty("height"), Strings.nullToEmpty((String) size.getPropertyValue("height")));
            FormHelper.setPropertyValue(item.getItemProperty("width"), Strings.nullToEmpty((String) size.getPropertyValue("width")));
        }
        index++;
        return index;
    }

    private int readHeatmapRendererOption(int index, PivotTableHeatmapRendererOption option) {
        Item item = container.addItem(index);
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), option);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "heatmap");

        // As in the c3 case, only the first PivotTableFunction child supplies the function text.
        PivotTableFunction function = option.getChildren().stream()
                .findFirst().orElse(null);
        if (function != null) {
            FormHelper.setPropertyValue(item.getItemProperty("function"), Strings.nullToEmpty((String) function.getPropertyValue("function")));
        }

        index++;
        return index;
    }

    @Override
    protected void commit() {
        // If committing the form fields fails, nothing is built and the window stays open.
        if (!commitFields()) {
            return;
        }

        PivotTableRendererOptions options = buildValue();
        // With no target field the built value is dropped, but the window still closes.
        if (field != null) {
            FormHelper.setPropertyValue(field, options);
        }
        close();
    }

    protected PivotTableRendererOptions buildValue() {
        PivotTableRendererOptions rendererOptions = new PivotTableRendererOptions();
        rendererOptions.setAncestorModel(ancestorValue);

        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            rendererOptions.getChildren().add(writeItem(item));
        }

        return rendererOptions;
    }

    /**
     * Writes a row back into the option model stored in _ITEM_ and returns that same instance; a
     * row holding any other kind of model yields null.
     */
    @Override
    protected PivotTableValueModel writeItem(Item item) {
        PivotTableValueModel vm = null;
        if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableC3RendererOption) {
            PivotTableC3RendererOption option = (PivotTableC3RendererOption) item.getItemProperty("_ITEM_").getValue();
            Optional<PivotTableC3RendererOptionSize> optionalSize = option.getChildren().stream().findFirst();
            PivotTableC3RendererOptionSize size;
            if (optionalSize.isPresent()) {
                size = optionalSize.get();
            } else {
                // An option read without a size child gets one here and keeps it, so height and
                // width have an object to be written into, and a later commit finds it through
                // findFirst.
                size = new PivotTableC3RendererOptionSize();
                option.getChildren().add(size);
            }

            writeProperty("height", item, size, null);
            writeProperty("width", item, size, null);

            vm = option;

        } else if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableHeatmapRendererOption) {
            PivotTableHeatmapRendererOption option = (PivotTableHeatmapRendererOption) item.getItemProperty("_ITEM_").getValue();
            Optional<PivotTableFunction> optionalFunction = option.getChildren().stream().findFirst();
            PivotTableFunction function;
            if (optionalFunction.isPresent()) {
                function = optionalFunction.get();
            } else {
                // In the same way, a heatmap option gets a function child named
                // colorScaleGeneratorFunction when it has none.
                function = new PivotTableFunction("colorScaleGeneratorFunction");
                option.getChildren().add(function);
            }

            writeProperty("function", item, function, null);

            vm = option;
        }
        return vm;
    }

    @Override
    protected StudioForm createPropertiesForm(Item item) {
        final StudioForm studioForm = new StudioForm(item);

        FormGridLayout layout = studioForm.getContainer();
        FieldGroup fieldGroup = studioForm.getFieldGroup();

        // The form is chosen by the model kind in _ITEM_: a c3 row gets height and width text
        // fields, and a heatmap row gets a code editor for the function.
        if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableC3RendererOption) {
            TextField height = fieldGroup.buildAndBind("height", "height", TextField.class);
            layout.addField(height);

            TextField width = fieldGroup.buildAndBind("width", "width", TextField.class);
            layout.addField(width);
        } else if (item.getItemProperty("_ITEM_").getValue() instanceof PivotTableHeatmapRendererOption) {
            // The field is captioned colorScaleGeneratorFunction but bound to the function
            // container property, which writeItem copies into the PivotTableFunction child.
            CodeEditor function = fieldGroup.buildAndBind("colorScaleGeneratorFunction", "function", CodeEditor.class);
            function.setMode(AceMode.javascript);
            function.setSingleRowMode(false);
            function.setShowGutter(false);
            function.setHeight(245, Sizeable.Unit.PIXELS);
            function.setStyleName("editor-with-focus");
            layout.addField(function);
        }

        return studioForm;
    }

    @Override
    protected List<String> getKnownAttributes() {
        return Collections.emptyList();
    }

    @Override
    protected void initSplit(VerticalLayout layout) {
        super.initSplit(layout);
        // Because reversed is false, the divider sits 200 pixels from the left, which leaves the
        // rest of the width for the form.
        hSplit.setSplitPosition(200, Sizeable.Unit.PIXELS, false);
    }

    @Override
    protected AbstractOrderedLayout createTableButtons() {
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);

        addC3Btn = new StudioButton("Add c3 option");
        addC3Btn.setIcon(FontAwesome.PLUS);
        addC3Btn.addStyleName("borderless");

        // The intersection cast makes the lambda's class implement Serializable as well as
        // ClickListener.
        addC3Btn.addClickListener((Button.ClickListener & Serializable) event -> addNewC3Item());
        buttonsLayout.addComponent(addC3Btn);

        addHeatmapBtn = new StudioButton("Add heatmap option");
        addHeatmapBtn.setIcon(FontAwesome.PLUS);
        addHeatmapBtn.addStyleName("borderless");

        addHeatmapBtn.addClickListener((Button.ClickListener & Serializable) event -> addNewHeatmapItem());
        buttonsLayout.addComponent(addHeatmapBtn);

        return buttonsLayout;
    }

    private void addNewC3Item() {
        // The button is turned off as soon as a c3 row exists, and the removal hook in the actions
        // column turns it back on.
        Item item = addNewItem();
        addC3Btn.setEnabled(false);
        PivotTableC3RendererOption option = new PivotTableC3RendererOption();
        // The row id comes from the inherited addNewItem; the model set here is what
        // createPropertiesForm and writeItem test to pick the c3 branch, while the tag only labels
        // the row.
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), option);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "c3");
    }

    private void addNewHeatmapItem() {
        Item item = addNewItem();
        // This mirrors addNewC3Item for the heatmap kind, using its own button.
        addHeatmapBtn.setEnabled(false);
        PivotTableHeatmapRendererOption option = new PivotTableHeatmapRendererOption();
        FormHelper.setPropertyValue(item.getItemProperty("_ITEM_"), option);
        FormHelper.setPropertyValue(item.getItemProperty(TAG), "heatmap");
    }
}
