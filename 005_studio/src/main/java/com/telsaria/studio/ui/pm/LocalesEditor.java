/*
 * Edits the application's locale list, stored in a LocalizableTextField as "language|code" entries
 * joined by ";", together with per-locale data-format strings kept in the dataFormats map. The
 * constructor parses the field into one container row per locale, with hidden columns for each
 * data-format key. The table sits on the left of a split panel. Selecting a row shows a LocaleForm
 * bound to that row on the right; each form is created once per item id and then reused. commit
 * validates every code, writes the joined string back to the field, rebuilds dataFormats from the
 * rows and closes. The showedDataFormat flag is shared by all forms, so a reused form reapplies it
 * when activated.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.LocMessage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.vaadin.StudioForm;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.AbstractTabularEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators.ActionsColumnGenerator;
import com.telsaria.studio.ui.util.IndexedContainerEx;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class LocalesEditor extends AbstractTabularEditor {

    private static final String LOCALES_SEPARATOR = ";";
    /**
     * String.split takes a regex, and an unescaped "|" would be an empty alternation.
     */
    private static final String LOCALE_PARTS_SEPARATOR_REGEX = "\\|";
    private static final String LOCALE_PARTS_SEPARATOR = "|";

    public static final String LANGUAGE = "Language";
    public static final String CODE = "Code";
    /**
     * LinkedHashSet keeps the listed order, so container columns and form fields appear in this
     * order.
     */
    public static final Set<String> DATA_FORMAT_KEYS = new LinkedHashSet<>(
            Arrays.asList("numberDecimalSeparator", "numberGroupingSeparator", "integerFormat",
                    "doubleFormat", "decimalFormat", "dateTimeFormat", "dateFormat",
                    "timeFormat", "trueString", "falseString"));

    protected HorizontalSplitPanel hSplit;

    /**
     * Caches one LocaleForm per container item id, so edits stay bound to the same form when the
     * user switches rows.
     */
    protected Map<Integer, LocaleForm> properties = new HashMap<>();

    /**
     * Two lowercase letters with an optional underscore and two more letters: "en" and "en_US"
     * match, while "EN" and "eng" do not.
     */
    private static final Pattern LOCALE_CODE_PATTERN = Pattern.compile("[a-z]{2}(_[a-zA-Z]{2})?");

    private LocalizableTextField localizableTextField;

    private Map<String, LocMessage> dataFormats;

    private HorizontalLayout localeSelectLayout;

    /**
     * Shared by every LocaleForm; toggling it in one form carries over to the others when they are
     * activated.
     */
    private boolean showedDataFormat = false;

    public LocalesEditor(App app,
                         LocalizableTextField localizableTextField,
                         Map<String, LocMessage> dataFormats,
                         CheckBox localeSelectVisibleField) {
        super(app, "Locales");
        this.localizableTextField = localizableTextField;
        this.dataFormats = dataFormats;

        selectNewItem = true;

        // localeSelectLayout already exists here because initContentLayout builds it.
        localeSelectLayout.addComponent(localeSelectVisibleField);
        localeSelectLayout.setComponentAlignment(localeSelectVisibleField, Alignment.MIDDLE_LEFT);

        setHeightUndefined();

        // The intersection cast makes the lambda Serializable, like the component it is attached
        // to. Item ids are Integers; a null selection empties the right pane.
        table.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            Integer itemId = (Integer) event.getProperty().getValue();
            if (itemId != null) {
                LocaleForm propertyForm = properties.get(itemId);
                if (propertyForm == null) {
                    Item item = table.getItem(itemId);
                    propertyForm = new LocaleForm(item);
                    properties.put(itemId, propertyForm);
                } else {
                    propertyForm.activate();
                }
                hSplit.setSecondComponent(propertyForm);
            } else {
                hSplit.setSecondComponent(null);
            }
        });

        // Runs after the listener is registered, so selecting the first row in fillTable already
        // opens its form.
        fillTable();
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        Label localeSelectLab = new Label(msg.get("ProjectPropertiesPage.localeSelectVisible"));
        localeSelectLab.setWidthUndefined();
        localeSelectLayout = new HorizontalLayout(localeSelectLab);
        localeSelectLayout.setSizeUndefined();
        localeSelectLayout.setSpacing(true);
        localeSelectLayout.setComponentAlignment(localeSelectLab, Alignment.MIDDLE_LEFT);
        contentLayout.addComponent(localeSelectLayout);

        contentLayout.setHeightUndefined();
        table = new Table();
        table.setStyleName("table-editable");
        table.setSizeFull();
        table.setSortEnabled(false);
        table.setImmediate(true);

        table.addGeneratedColumn("_ACTIONS_", new ActionsColumnGenerator());

        hSplit = new HorizontalSplitPanel();
        hSplit.setWidth(100, Sizeable.Unit.PERCENTAGE);
        hSplit.setHeight(200, Sizeable.Unit.PIXELS);
        // The table column starts at 200px; updateVisibleDataFormatFields later grows the panel
        // height from 200 to 550.
        hSplit.setSplitPosition(200, Sizeable.Unit.PIXELS, false);

        contentLayout.addComponent(hSplit);
        contentLayout.setExpandRatio(hSplit, 1f);

        hSplit.setFirstComponent(table);

        contentLayout.addComponent(bottomLayout);
    }

    private void fillTable() {
        // Every column defaults to "", so rows added later start with empty strings rather than
        // null.
        container = new IndexedContainerEx();
        table.setContainerDataSource(container);

        container.addContainerProperty(LANGUAGE, String.class, "");
        container.addContainerProperty(CODE, String.class, "");
        for (String dataFormatValue : DATA_FORMAT_KEYS) {
            container.addContainerProperty(dataFormatValue, String.class, "");
        }

        table.setColumnWidth("_ACTIONS_", 70);
        // Only the actions and language columns are shown; the code and the formats are edited in
        // the form.
        table.setVisibleColumns(new Object[]{"_ACTIONS_", LANGUAGE});
        table.setColumnHeaders(new String[]{"", "Language"});

        setValue();

        table.focus();
        if (!table.getItemIds().isEmpty()) {
            table.select(table.getItemIds().iterator().next());
        }
    }

    /**
     * Parses the field value. For example, "English|en;French|fr" gives two rows, while "English"
     * alone throws. String.split drops trailing empty entries, so "English|en;" gives one row.
     */
    private void setValue() {
        String locales = localizableTextField.getValue();
        if (!Strings.isNullOrEmpty(locales)) {
            String[] localeValues = locales.split(LOCALES_SEPARATOR);
            for (int i = 0; i < localeValues.length; i++) {
                String locale = localeValues[i];
                String[] parts = locale.split(LOCALE_PARTS_SEPARATOR_REGEX);
                if (parts.length != 2)
                    throw new IllegalStateException("Incorrect property value: " + locales + ". Check 'cuba.availableLocales' property");

                Item item = addNewItem();
                item.getItemProperty(LANGUAGE).setValue(parts[0]);
                String codeValue = parts[1];
                item.getItemProperty(CODE).setValue(codeValue);
                for (String dataFormatValue : DATA_FORMAT_KEYS) {
                    Property itemProperty = item.getItemProperty(dataFormatValue);
                    LocMessage locMessage = dataFormats.get(dataFormatValue);
                    // A key with no LocMessage keeps its "" default.
                    if (locMessage == null) continue;
                    // the first locale takes its formats from the default values
                    String dataFormat = locMessage.getValues().get(i == 0 ? "default" : codeValue);
                    // Map.get yields null for a locale code with no stored value, leaving that
                    // cell null.
                    itemProperty.setValue(dataFormat);
                }
            }
        }
    }

    /**
     * Validation runs before any write. The first bad code shows a notification and returns,
     * leaving the field, dataFormats and the dialog untouched.
     */
    @Override
    protected void commit() {
        StringBuilder sb = new StringBuilder();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String language = (String) item.getItemProperty(LANGUAGE).getValue();
            String code = (String) item.getItemProperty(CODE).getValue();

            if (!LOCALE_CODE_PATTERN.matcher(code).matches()) {
                app.showWrapNotification(msg.format("LocaleEditor.localeValidationError", code, LOCALE_CODE_PATTERN));
                return;
            }

            sb.append(language).append(LOCALE_PARTS_SEPARATOR).append(code).append(LOCALES_SEPARATOR);
        }
        // Drops the trailing ";", so rows en and fr give "English|en;French|fr". An empty table
        // writes "".
        if (sb.length() > 0) {
            sb.delete(sb.length() - 1, sb.length());
        }
        if (localizableTextField != null) {
            localizableTextField.setTextInputAllowed(true);
            localizableTextField.setValue(sb.toString());
            // Text input is allowed only for the programmatic setValue and is left disallowed
            // afterwards.
            localizableTextField.setTextInputAllowed(false);
        }

        // After the clear, the first row finds no LocMessage and creates the default one; later
        // rows add values under their own code. With rows en "dd.MM" and fr "dd/MM", dateFormat
        // gets default "dd.MM" and fr "dd/MM". This mirrors setValue, which reads the first locale
        // from "default". Keys outside DATA_FORMAT_KEYS are dropped.
        dataFormats.clear();
        for (Object itemId : container.getItemIds()) {
            Item item = container.getItem(itemId);
            String code = (String) item.getItemProperty(CODE).getValue();

            for (String dataFormatKey : DATA_FORMAT_KEYS) {
                Property itemProperty = item.getItemProperty(dataFormatKey);
                if (itemProperty == null) continue;
                String dataFormatValue = (String) itemProperty.getValue();
                // An emptied field is stored as null rather than "".
                if (dataFormatValue != null && dataFormatValue.length() == 0)
                    dataFormatValue = null;

                LocMessage locMessage = dataFormats.get(dataFormatKey);
                if (locMessage == null) {
                    LocMessage defaultMsg = LocMessage.createDefaultMsg(dataFormatKey, dataFormatValue);
                    dataFormats.put(dataFormatKey, defaultMsg);
                } else {
                    locMessage.getValues().put(code, dataFormatValue);
                }
            }
        }
        close();
    }

    /**
     * Here, container is the form's own grid layout, not the outer item container. The language
     * and code fields are required. The format fields start visible only when showedDataFormat is
     * set.
     */
    private class LocaleForm extends StudioForm {

        private Button showDataFormatBtn;
        private Label dataFormatDescrLab;

        public LocaleForm(Item itemDataSource) {
            super(itemDataSource);

            TextField langField = fieldGroup.buildAndBind("Language", LANGUAGE, TextField.class);
            langField.setRequired(true);

            container.addField(langField);

            TextField codeField = fieldGroup.buildAndBind("Code", CODE, TextField.class);
            codeField.setRequired(true);

            container.addField(codeField);

            createToggleDataFormatComponent();

            for (String dataFormatValue : DATA_FORMAT_KEYS) {
                TextField field = fieldGroup.buildAndBind(dataFormatValue, dataFormatValue, TextField.class);
                container.addField(field);
                container.setVisibleField(field, showedDataFormat);
            }

            // Focuses the language field only when it is blank, as for a freshly added row.
            if (StringUtils.isBlank(langField.getValue())) {
                langField.focus();
            }
        }

        /**
         * Reapplies the shared flag, which another form may have changed while this one was
         * hidden.
         */
        public void activate() {
            showDataFormatBtn.setCaption(showedDataFormat ? msg.get("LocaleEditor.hideDataFormatStrings") :
                    msg.get("LocaleEditor.showDataFormatStrings"));
            updateVisibleDataFormatFields(showedDataFormat);
        }

        private void createToggleDataFormatComponent() {
            String showCaption = msg.get("LocaleEditor.showDataFormatStrings");
            String hideCaption = msg.get("LocaleEditor.hideDataFormatStrings");

            showDataFormatBtn = new Button(showedDataFormat ? hideCaption: showCaption);
            showDataFormatBtn.setStyleName("link no-padding-left");
            // Flips the shared flag together with field visibility and caption, so later forms and
            // activations follow it.
            showDataFormatBtn.addClickListener((Button.ClickListener & Serializable) event -> {
                if (showedDataFormat) {
                    updateVisibleDataFormatFields(false);
                    showDataFormatBtn.setCaption(showCaption);
                    showedDataFormat = false;
                } else {
                    updateVisibleDataFormatFields(true);
                    showDataFormatBtn.setCaption(hideCaption);
                    showedDataFormat = true;
                }
            });
            // Adds a row when the cursor sits past the last one, so the button can go into column
            // 1 of the current row.
            if (container.getCursorY() >= container.getRows()) {
                container.setRows(container.getCursorY() + 1);
            }

            container.addComponent(showDataFormatBtn, 1, container.getRows() - 1);
            container.newLine();

            dataFormatDescrLab = new Label(msg.get("LocaleEditor.dataFormatDescr"), ContentMode.HTML);
            dataFormatDescrLab.setWidth(100, Sizeable.Unit.PERCENTAGE);

            container.setVisibleField(dataFormatDescrLab, showedDataFormat);

            if (container.getCursorY() >= container.getRows()) {
                container.setRows(container.getCursorY() + 1);
            }

            // Spans columns 0 to 1 of the row just ensured, so the description uses the full form
            // width.
            container.addComponent(dataFormatDescrLab, 0, container.getRows() - 1, 1, container.getRows() - 1);
            container.newLine();
        }

        private void updateVisibleDataFormatFields(boolean visible) {
            for (String dataFormatKey : DATA_FORMAT_KEYS) {
                Field<?> field = fieldGroup.getField(dataFormatKey);
                if (field != null) {
                    container.setVisibleField(field, visible);
                }
            }
            container.setVisibleField(dataFormatDescrLab, visible);
            // Grows the split panel to 550px to fit the ten format fields, or shrinks it back to
            // 200px. It then re-renders and re-centres the window.
            hSplit.setHeight(visible ? 550 : 200, Sizeable.Unit.PIXELS);
            hSplit.markAsDirtyRecursive();
            center();
        }
    }
}
