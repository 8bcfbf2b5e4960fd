/*
 * Edits the project's available locales, which arrive in a text field as "language|code" entries
 * joined by ";", together with per-locale data format strings held in LocMessage objects keyed by
 * format name. On construction setValues parses the text into LocaleItem rows; each selection
 * change first commits the fields into the previously edited item, then loads the new one with the
 * field listeners muted through disableListeners. The two listener classes write language and code
 * straight into editedItem while typing, but data format fields are only copied back on commit. OK
 * validates every code, writes the joined string back to the text field and rebuilds the data
 * format map from the items.
 */
package com.telsaria.studio.intellij.ui.pm;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.msg.PmResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jetbrains.annotations.Nullable;

public class LocalesEditor extends CubaDialogWrapper {

    private static final String LOCALES_SEPARATOR = ";";
    /**
     * String.split takes a regex, so the pipe is escaped here; the unescaped
     * LOCALE_PARTS_SEPARATOR is used when joining on OK.
     */
    private static final String LOCALE_PARTS_SEPARATOR_REGEX = "\\|";
    private static final String LOCALE_PARTS_SEPARATOR = "|";
    /**
     * Two lowercase letters, optionally followed by an underscore and two letters of any case:
     * "en" and "pt_BR" match, "en-US" and "eng" do not.
     */
    private static final Pattern LOCALE_CODE_PATTERN = Pattern.compile("[a-z]{2}(_[a-zA-Z]{2})?");

    /**
     * Insertion-ordered, so the data format fields are laid out, loaded and saved in this fixed
     * order.
     */
    public static final Set<String> DATA_FORMAT_KEYS = new LinkedHashSet<>(Arrays.asList(
            "numberDecimalSeparator",
            "numberGroupingSeparator",
            "integerFormat",
            "doubleFormat",
            "decimalFormat",
            "dateTimeFormat",
            "dateFormat",
            "timeFormat",
            "trueString",
            "falseString"
    ));

    /**
     * Card names for the details panel, switched by the data formats checkbox.
     */
    private static final String EMPTY = "empty";
    private static final String DATA_FORMATS = "dataFormats";

    private JCheckBox localesSelectVisibleField;
    private JTextField localesTextField;
    private Map<String, LocMessage> dataFormats;
    private DefaultListModel<LocaleItem> localesListModel;
    /**
     * These fields are package-private because the document listener classes read them directly.
     */
    JBList<LocaleItem> localesList;
    JTextField languageField;
    JTextField codeField;
    /**
     * The item whose values the fields currently show; null when nothing is selected.
     */
    LocaleItem editedItem;
    /**
     * True only while setItem fills the fields, so the listeners do not copy that programmatic
     * text back into an item.
     */
    boolean disableListeners;
    private JCheckBox dataFormatsSwitcher;
    /**
     * Filled by createDataFormatsPanel with one field per DATA_FORMAT_KEYS entry.
     */
    private Map<String, JTextField> dataFormatsFields = new HashMap<>();

    public LocalesEditor(@Nullable Project project, JTextField localesTextField,
                         Map<String, LocMessage> dataFormats, JCheckBox localesSelectVisibleField) {
        // The passed text field and data format map are both read when the dialog opens and
        // overwritten on OK.
        super(project);

        this.localesTextField = localesTextField;
        this.dataFormats = dataFormats;
        this.localesSelectVisibleField = localesSelectVisibleField;

        setTitle("Locales");
        // init builds the components through createCenterPanel, so setValues must run after it,
        // once the list and fields exist.
        init();

        setValues();
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel mainPanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        mainPanel.setPreferredSize(new Dimension(600, -1));

        JPanel propertyPanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));
        propertyPanel.add(new JBLabel(PmResourceBundle.message("ProjectPropertiesPage.localeSelectVisible")));
        // The caller's own checkbox is placed in the dialog, so toggling it changes that component
        // directly.
        propertyPanel.add(localesSelectVisibleField);
        mainPanel.add(propertyPanel, new CC().wrap());

        localesListModel = new DefaultListModel<>();

        localesList = new JBList<>(localesListModel);
        localesList.addListSelectionListener(event -> {
            // Intermediate events during a selection drag are skipped, so each change commits and
            // loads only once.
            if (event.getValueIsAdjusting()) {
                return;
            }
            // The fields still hold the previous item's values here; committing before setItem
            // keeps those edits, whereas the reverse order would overwrite and lose them.
            commitItem();
            setItem(localesList.getSelectedValue());
        });

        // Only add and remove buttons are shown; a row is edited through the side fields.
        JPanel localePanel = ToolbarDecorator.createDecorator(localesList)
                .setMinimumSize(new Dimension(200, 110))
                .setVisibleRowCount(5)
                .setAddAction(button -> addItem())
                .setEditAction(null)
                .setRemoveAction(button -> removeItem())
                .createPanel();
        mainPanel.add(localePanel, new CC().alignY("top"));

        mainPanel.add(createLanguagePanel(), new CC().alignY("top").growX().width("100%").wrap());

        // CardLayout shows the first card added, so the empty card stays visible until the
        // switcher is checked.
        JPanel detailsPanel = new JBPanel<>(new CardLayout());
        JPanel emptyPanel = new JBPanel<>();
        JPanel dataFormatsPanel = createDataFormatsPanel();

        detailsPanel.add(emptyPanel, EMPTY);
        detailsPanel.add(dataFormatsPanel, DATA_FORMATS);

        mainPanel.add(detailsPanel, new CC().span().growX().width("100%"));

        // dataFormatsSwitcher is created inside createLanguagePanel, so this listener can only be
        // attached after that call.
        dataFormatsSwitcher.addItemListener(e -> {
            boolean selected = e.getStateChange() == ItemEvent.SELECTED;
            ((CardLayout) detailsPanel.getLayout()).show(detailsPanel, selected ? DATA_FORMATS : EMPTY);
        });

        return mainPanel;
    }

    /**
     * Builds the language and code fields with their listeners and the checkbox that reveals the
     * data format fields.
     */
    private JPanel createLanguagePanel() {
        JPanel languagePanel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));

        languagePanel.add(new JBLabel("Language"));
        languageField = new JBTextField();
        languageField.getDocument().addDocumentListener(new LanguageFieldListener(this));
        languagePanel.add(languageField, new CC().wrap().growX().width("100%"));

        languagePanel.add(new JBLabel("Code"));
        codeField = new JBTextField();
        codeField.getDocument().addDocumentListener(new CodeFieldListener(this));
        languagePanel.add(codeField, new CC().wrap().growX().width("100%"));

        dataFormatsSwitcher = new JBCheckBox(PmResourceBundle.message("LocaleEditor.showDataFormatStrings"));
        languagePanel.add(dataFormatsSwitcher, new CC().span().wrap());

        return languagePanel;
    }

    private JPanel createDataFormatsPanel() {
        JPanel panel = new JBPanel<>(new StudioMigLayout(new LC().insets("0px")));

        panel.add(new JBLabel(PmResourceBundle.message("LocaleEditor.dataFormatDescr")),
                new CC().span().wrap().growY());

        // i is the label column and j the row; row 0 holds the description.
        int i = 0;
        int j = 1;

        // label/field pairs are laid out in two columns
        for (String dataFormatKey : DATA_FORMAT_KEYS) {
            // i++ puts the label in column i and moves to the field column; the field's i-- and
            // j++ then return to the label column one row down.
            panel.add(new JBLabel(dataFormatKey), new CC().cell(i++, j));
            JBTextField textField = new JBTextField();
            panel.add(textField, new CC().wrap().growX().width("100%").cell(i--, j++));
            dataFormatsFields.put(dataFormatKey, textField);

            // With ten keys the bound is ceil(10 / 2) + 1 = 6, so after the fifth key fills row 5
            // the other five restart at row 1 in columns 2 and 3.
            if (j == Math.ceil(DATA_FORMAT_KEYS.size() / 2) + 1) {
                j = 1;
                i = 2;
            }
        }

        return panel;
    }

    /**
     * Appends an empty item and selects it, which fires the selection listener: the previous item
     * is committed and the blank one loaded before focus moves to the language field.
     */
    private void addItem() {
        LocaleItem item = new LocaleItem(this);
        localesListModel.addElement(item);
        localesList.setSelectedValue(item, true);
        languageField.requestFocusInWindow();
    }

    /**
     * Moves the selection before removing so the listener commits the current item and loads a
     * neighbour, preferring the previous row; removing index 0 of three selects index 1, which
     * becomes index 0 afterwards.
     */
    private void removeItem() {
        int idx = localesList.getSelectedIndex();
        if (idx != -1) {
            if (idx > 0) {
                localesList.setSelectedIndex(idx - 1);
            } else if (localesListModel.size() > 1) {
                localesList.setSelectedIndex(idx + 1);
            }
            localesListModel.remove(idx);
        }
    }

    /**
     * Parses the text field into items, so "English|en;Russian|ru" yields two rows, English/en and
     * Russian/ru; an empty text leaves the list empty.
     */
    private void setValues() {
        String localesProp = localesTextField.getText();
        if (!Strings.isNullOrEmpty(localesProp)) {
            String[] locales = localesProp.split(LOCALES_SEPARATOR);
            for (int i = 0; i < locales.length; i++) {
                String[] parts = locales[i].split(LOCALE_PARTS_SEPARATOR_REGEX);
                // Each entry must split into exactly two parts, so "English" or "English|" makes
                // the constructor throw.
                if (parts.length != 2) {
                    throw new IllegalStateException("Incorrect property value: " + localesProp
                            + ". Check 'cuba.availableLocales' property");
                }
                LocaleItem localeItem = new LocaleItem(this);
                localeItem.setLanguage(parts[0]);
                String code = parts[1];
                localeItem.setCode(code);
                for (String dataFormatKey : DATA_FORMAT_KEYS) {
                    LocMessage locMessage = dataFormats.get(dataFormatKey);
                    if (locMessage == null) {
                        // Format keys with no LocMessage leave the item's map without that key.
                        continue;
                    }
                    // The first one is used by default
                    String dataFormatValue = locMessage.getValues().get(i == 0 ? "default" : code);
                    // With en listed first, en's formats come from the "default" value rather than
                    // an "en" value; every later locale reads the value stored under its own code.
                    localeItem.getDataFormats().put(dataFormatKey, dataFormatValue);
                }
                localesListModel.addElement(localeItem);
            }
            // Selecting the first row fires the selection listener, which loads it into the
            // fields.
            localesList.setSelectedValue(localesListModel.getElementAt(0), true);
        }
    }

    /**
     * Loads the item into the fields, or clears them and makes them read-only when item is null.
     */
    private void setItem(LocaleItem item) {
        editedItem = item;

        // Muting the listeners keeps the setText calls below from writing field text back into
        // editedItem while it is being loaded.
        disableListeners = true;
        String language = item != null ? item.getLanguage() : null;
        String code = item != null ? item.getCode() : null;
        languageField.setText(language);
        languageField.setEditable(item != null);
        codeField.setText(code);
        codeField.setEditable(item != null);

        for (String dataFormatKey : DATA_FORMAT_KEYS) {
            JTextField textField = dataFormatsFields.get(dataFormatKey);
            if (textField == null) {
                continue;
            }
            String dataFormatValue = item != null ? item.getDataFormats().get(dataFormatKey) : null;
            textField.setText(dataFormatValue);
            textField.setEditable(item != null);
        }
        disableListeners = false;
    }

    /**
     * Language and code are already synced by the listeners, but the data format fields have none,
     * so this is the only place their text reaches the item; an empty field is stored as "" here.
     */
    private void commitItem() {
        if (editedItem != null) {
            editedItem.setLanguage(languageField.getText());
            editedItem.setCode(codeField.getText());
            for (String dataFormatKey : DATA_FORMAT_KEYS) {
                JTextField textField = dataFormatsFields.get(dataFormatKey);
                if (textField == null) {
                    continue;
                }
                editedItem.getDataFormats().put(dataFormatKey, textField.getText());
            }
        }
    }

    @Override
    protected void doOKAction() {
        // The fields may hold unsaved data format edits for the selected item.
        commitItem();

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < localesListModel.size(); i++) {
            LocaleItem item = localesListModel.get(i);
            String language = item.getLanguage();
            String code = item.getCode();
            // The first invalid code shows a notification and returns without closing, leaving the
            // text field and the data format map unchanged.
            if (!LOCALE_CODE_PATTERN.matcher(code).matches()) {
                CubaNotificationsManager.showNotification(PmResourceBundle.message("LocaleEditor.localeValidationError", code, LOCALE_CODE_PATTERN));
                return;
            }
            // Every entry gets a trailing ";", and the last one is removed below, so English/en
            // and Russian/ru give "English|en;Russian|ru".
            result.append(language).append(LOCALE_PARTS_SEPARATOR).append(code).append(LOCALES_SEPARATOR);
        }
        if (result.length() > 0) {
            result.delete(result.length() - 1, result.length());
        }

        if (localesTextField != null) {
            localesTextField.setText(result.toString());
        }

        // rebuild data format messages from the locale items
        dataFormats.clear();

        for (int i = 0; i < localesListModel.size(); i++) {
            LocaleItem item = localesListModel.get(i);
            String code = item.getCode();
            for (String dataFormatKey : DATA_FORMAT_KEYS) {
                String value = item.getDataFormats().get(dataFormatKey);
                // Empty strings become null so that an unfilled field stores no value.
                if (value != null && value.length() == 0) {
                    value = null;
                }
                LocMessage locMessage = dataFormats.get(dataFormatKey);
                // After the clear, the first item finds no message for any key and creates it with
                // createDefaultMsg, matching setValues, which reads the first locale from
                // "default"; later items add their value under their own code.
                if (locMessage == null) {
                    LocMessage newLocMessage = LocMessage.createDefaultMsg(dataFormatKey, value);
                    dataFormats.put(dataFormatKey, newLocMessage);
                } else {
                    locMessage.getValues().put(code, value);
                }
            }
        }

        // Closing happens only after the text field and the map have both been written.
        super.doOKAction();
    }
}
