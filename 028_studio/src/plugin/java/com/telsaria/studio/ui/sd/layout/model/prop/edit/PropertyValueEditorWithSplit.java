package com.telsaria.studio.ui.sd.layout.model.prop.edit;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormGridLayout;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.InheritanceStyleGenerator;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.openapi.project.Project;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The plug-in's editor that shows a row table on the left of a split and, on the right, a property
 * form for the single selected row (the web studio's editor of the same name, for the plug-in's
 * designer: it is opened with the IDE project, and its messages go to the IDE's notifications).
 */
public abstract class PropertyValueEditorWithSplit extends AbstractPropertyValueEditor {
    public static final String OTHER = "other";
    public static final String LINK = "link";
    public static final String LINK_SCREEN = "linkScreen";
    public static final String LINK_SCREEN_OPEN_TYPE = "linkScreenOpenType";
    public static final String LINK_INVOKE = "linkInvoke";

    protected HorizontalSplitPanel hSplit;
    /**
     * Forms are created lazily per row id and cached. Entries stay after their row is removed, so
     * commitFields skips ids the table no longer contains.
     */
    protected Map<Integer, StudioForm> properties = new HashMap<>();

    public PropertyValueEditorWithSplit(Project project, String propertyName) {
        super(project, propertyName);

        selectNewItem = true;

        setHeight(530f, Sizeable.Unit.PIXELS);
        table.setNullSelectionAllowed(false);
        table.setCellStyleGenerator(new InheritanceStyleGenerator(table));

        table.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                Object value = event.getProperty().getValue();
                Integer itemId = null;
                // The value is an Integer in single-select mode and a Set in multi-select mode.
                // Only a one-element set picks a row; an empty or multi-row selection clears the
                // right pane.
                if (value instanceof Integer) {
                    itemId = (Integer) value;
                } else if (value instanceof Set) {
                    if (((Set) value).size() == 1)
                        itemId = (Integer) ((Set) value).iterator().next();
                }
                if (itemId != null) {
                    StudioForm form = properties.get(itemId);
                    if (form == null) {
                        Item i = table.getItem(itemId);
                        form = createPropertiesForm(i);
                        properties.put(itemId, form);
                    }

                    // Runs every time a form is shown, cached or new, so the styles match the
                    // current inheritance state.
                    updateInheritanceState(form.getFieldGroup());
                    hSplit.setSecondComponent(form);
                } else {
                    hSplit.setSecondComponent(null);
                }
            }
        });

        // Repaints the split and its children so they lay out again after the window is maximized
        // or restored.
        addWindowModeChangeListener((Window.WindowModeChangeListener & Serializable) event -> hSplit.markAsDirtyRecursive());
    }

    protected abstract StudioForm createPropertiesForm(Item item);

    protected void updateInheritanceState(FieldGroup fg) {
        Item item = fg.getItemDataSource();
        if (item == null)
            return;
        // The item must carry an "_ITEM_" property holding a ValueModel.
        ValueModel valueModel = (ValueModel) item.getItemProperty("_ITEM_").getValue();
        for (Object propertyId : item.getItemPropertyIds()) {
            PropertyValue property = valueModel.getProperties().get(propertyId);
            if (property != null) {
                // Only PARENT and MODIFIED properties get their styles swapped. Other states keep
                // whatever style the field already has, and the "id" field is disabled only in
                // these two states.
                if (property.getState() == InheritanceState.PARENT || property.getState() == InheritanceState.MODIFIED) {
                    Field field = fg.getField(propertyId);
                    if (field != null) {
                        switch (property.getState()) {
                            case PARENT:
                                ComponentHelper.replaceStyleName(field, "modified", "inherited");
                                break;
                            case MODIFIED:
                                ComponentHelper.replaceStyleName(field, "inherited", "modified");
                                break;
                        }
                        if (Objects.equals("id", propertyId))
                            field.setEnabled(false);
                    }
                }
            }
        }
    }

    protected boolean commitFields() {
        for (Map.Entry<Integer, StudioForm> entry : properties.entrySet()) {
            Integer itemId = entry.getKey();
            if (table.containsId(itemId)) {
                // Stops at the first form that fails to commit and selects its row so the form is
                // on screen. HashMap order decides which failing row is reached first.
                if (!entry.getValue().commit()) {
                    table.select(itemId);
                    return false;
                }
            }
        }
        return true;
    }

    protected abstract List<String> getKnownAttributes();

    protected void initScreenField(ComboBox comboBox) {
        comboBox.setItemCaptionMode(AbstractSelect.ItemCaptionMode.ID_TOSTRING);
        comboBox.setFilteringMode(FilteringMode.CONTAINS);
        // The project's screens, then those of its base projects.
        StudioProject studioProject = StudioProject.getInstance(project);
        Set<Screen> screens = new LinkedHashSet<>(studioProject.getScreens());
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            screens.addAll(baseProject.getScreens());
        }
        for (Screen s : screens) {
            comboBox.addItem(s.getId());
        }
    }

    protected void updateLinkField(StudioForm form, boolean linkEnabled, boolean signatureExists) {
        FieldGroup fg = form.getFieldGroup();
        FormGridLayout container = form.getContainer();
        for (String linkFieldId : Arrays.asList(LINK_SCREEN, LINK_INVOKE, LINK_SCREEN_OPEN_TYPE)) {
            Field linkField = (Field) fg.getField(linkFieldId);
            if (linkField != null) {
                // Values are cleared only when the link is disabled and no signature exists. The
                // fields are hidden whenever the link is disabled.
                if (!signatureExists && !linkEnabled)
                    linkField.setValue(null);
                container.setVisibleField(linkField, linkEnabled);
            }
        }
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout footerBar) {

        table = new Table();
        table.setStyleName("table-editable");
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setImmediate(true);
        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator());

        initSplit(contentLayout);

        contentLayout.addComponent(footerBar);
    }

    protected void initSplit(VerticalLayout contentLayout) {
        hSplit = new HorizontalSplitPanel();
        hSplit.setWidth(100f, Sizeable.Unit.PERCENTAGE);
        // The table pane is fixed at 280 px from the left edge; false means the position is not
        // reversed.
        hSplit.setSplitPosition(280, Sizeable.Unit.PIXELS, false);
        contentLayout.addComponent(hSplit);
        contentLayout.setExpandRatio(hSplit, 1);

        hSplit.setFirstComponent(table);
    }

    /**
     * Builds one "name=value" line per property that is not a known attribute.
     */
    public String readOtherAttributes(ValueModel valueModel) {
        StringBuilder s = new StringBuilder();
        for (String proeprty : valueModel.getProperties().keySet()) {
            if (getKnownAttributes().contains(proeprty))
                continue;
            if (s.length() > 0)
                s.append("\n");
            s.append(proeprty).append("=").append(valueModel.getPropertyValue(proeprty).toString());
        }
        return s.toString();
    }

    public void writeOtherAttributes(String attributes, ValueModel valueModel) {
        // Entries may be separated by line breaks, or by commas that are followed by a "name=".
        // Other commas stay part of the value. Pieces are trimmed and empty ones dropped, so
        // "a=1, b=2\n\n" yields "a=1" and "b=2".
        Iterable<String> strings = Splitter.on(Pattern.compile("[\\n\\r]|,(?=[^,=\\n\\r]+=)"))
                .omitEmptyStrings()
                .trimResults()
                .split(attributes);
        for (String s : strings) {
            int index = s.indexOf("=");
            // Requires at least one character before and after the first '='. "=x" and "x=" are
            // skipped, while "a=b=c" sets a to "b=c". Properties missing from the text are never
            // removed from the model.
            if (index >= 1 && index <= s.length() - 2) {
                valueModel.setPropertyValue(s.substring(0, index), s.substring(index + 1));
            }
        }

    }

    public void initLinkInvokeField(NavigateTextField methodField, CodeNavigator navigationListener) {
        methodField.setCodeNavigator(navigationListener);
        methodField.setAction(new NavigateTextField.NavigateAction() {
            @Override
            public CodeNavigator.Context navigate(String parameters) {
                // An empty method name only shows a warning and does not navigate.
                if (Strings.isNullOrEmpty(parameters)) {
                    CubaNotificationsManager.showNotification(SdResourceBundle.message("PropertyValueEditorWithSplit.invokeNeeded"), project);
                    return null;
                }

                // Pending edits are committed before navigation starts.
                commit();
                CodeNavigator.Context context = new CodeNavigator.Context()
                        .setMethod(true)
                        .addSignature()
                        .setName(parameters)
                        .setCreate(true);
                return context;
            }
        });
    }
}
