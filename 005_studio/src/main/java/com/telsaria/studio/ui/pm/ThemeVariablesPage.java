/*
 * Edits the variables of one theme in a table, with a top bar for filtering, adding rows and
 * pasting picked colours, and a panel showing the selected variable's comment. init(ThemeInfo)
 * must run after the constructor and before other use: it reads the theme's variables from
 * ThemeManager, copies them into the insertion-ordered themeVariables set, and wraps that set in
 * the container behind the table. Add and remove actions update the set and the container
 * together, so the table, the name suggestions and notChanged stay in step. Apply saves every
 * container item, including rows hidden by the filter, and a change to the theme defaults file on
 * disk opens the external-change dialog.
 */
package com.telsaria.studio.ui.pm;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.pm.ThemeManager.ThemeInfo;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Messages.Common;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.GoToThemeVariablesEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.ReopenPage;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.projectprops.ItemNameFilter;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.colorpicker.Color;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ColorPickerArea;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.components.colorpicker.ColorPickerPopup;
import com.vaadin.ui.components.colorpicker.ColorChangeListener;

import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteSuggestionProvider;
import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteTextField;
import eu.maxschuster.vaadin.autocompletetextfield.provider.CollectionSuggestionProvider;
import eu.maxschuster.vaadin.autocompletetextfield.provider.MatchMode;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ThemeVariablesPage extends AbstractPage implements ReopenPage, PageHistory {

    private static final String NAME = "theme_variables";

    /**
     * Style name shared by the colour picker, the paste button and every row button.
     */
    private static final String THEME_VARIABLE = "theme-variable";
    private static final String BUTTON_COLUMN = "button";

    private Project project;
    private ThemeManager themeManager;

    private Label commentLabel;
    private Table variablesTable;
    private ThemeVariablesContainer container;
    public TextField filterField;
    private Button clearFilterBtn;

    /**
     * Working copies of the theme's variables in insertion order, null until init; edits never
     * touch ThemeManager's own objects, which notChanged compares against.
     */
    private Collection<ThemeVariable> themeVariables;
    private ThemeInfo themeInfo;
    private Label themeNameLabel;

    /**
     * Latest generated button and value field per variable, filled by the column generators; the
     * paste button and value listeners look rows up here.
     */
    private Map<ThemeVariable, Button> buttonsMap = new HashMap<>();
    private Map<ThemeVariable, AutocompleteTextField> fieldsMap = new HashMap<>();


    /**
     * Only builds the empty layout; the table gets data and columns once init is called.
     */
    public ThemeVariablesPage(App app, PageContainer pageContainer, Messages msg, StatManager statManager,
                              Project project, ThemeManager themeManager) {
        super(app, pageContainer, msg, statManager);
        this.project = project;
        this.themeManager = themeManager;

        content.setMargin(true);
        content.setSpacing(true);

        initLayout();

        addButtonToCaption(createOkButton());
        addButtonToCaption(createApplyButton());
    }

    private void initLayout() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        content.addComponent(layout);

        layout.addComponent(createTopPanel());

        variablesTable = new Table();
        variablesTable.setSizeFull();
        layout.addComponent(variablesTable);
        // Expand ratio 1 gives the table all leftover height, while the comment panel below keeps
        // a fixed 96 pixels.
        layout.setExpandRatio(variablesTable, 1);

        Panel commentPanel = new Panel();
        commentPanel.setWidth(100, Unit.PERCENTAGE);
        commentPanel.setHeight(96, Unit.PIXELS);
        layout.addComponent(commentPanel);

        commentLabel = new Label();
        commentLabel.setWidth(100, Unit.PERCENTAGE);
        // Preformatted mode keeps the line breaks of a variable's comment.
        commentLabel.setContentMode(ContentMode.PREFORMATTED);
        commentPanel.setContent(commentLabel);
    }

    private Component createTopPanel() {
        HorizontalLayout topPanel = new HorizontalLayout();
        topPanel.setWidth(100, Unit.PERCENTAGE);
        topPanel.setSpacing(true);
        topPanel.setMargin(new MarginInfo(false, false, true, false));

        themeNameLabel = new Label();
        themeNameLabel.setWidthUndefined();
        // HTML mode is needed because init writes bold markup into this label.
        themeNameLabel.setContentMode(ContentMode.HTML);
        themeNameLabel.setStyleName("theme-name");
        topPanel.addComponent(themeNameLabel);
        topPanel.setComponentAlignment(themeNameLabel, Alignment.MIDDLE_LEFT);

        filterField = new TextField();
        filterField.setWidth(300, Unit.PIXELS);
        filterField.setIcon(FontAwesome.SEARCH);
        filterField.addStyleName("inline-icon");
        topPanel.addComponent(filterField);

        clearFilterBtn = new StudioButton();
        // Stays disabled until the filter has non-blank text, through the text change listener
        // added in initFilterField.
        clearFilterBtn.setEnabled(false);
        clearFilterBtn.addStyleName("borderless");
        clearFilterBtn.addStyleName("narrow-button");
        clearFilterBtn.addStyleName("theme-variable-filter");
        clearFilterBtn.setIcon(FontAwesome.TIMES);
        // Setting the value fires the filter field's value change listener, which rebuilds the
        // container filter with the empty text.
        clearFilterBtn.addClickListener((Button.ClickListener) event -> {
            filterField.setValue("");
            clearFilterBtn.setEnabled(false);
        });
        topPanel.addComponent(clearFilterBtn);

        Button addButton = new StudioButton(msg.get(Common.ADD));
        addButton.setIcon(FontAwesome.PLUS);
        addButton.setDescription(msg.get("ThemeVariablesPage.addButton"));
        addButton.addClickListener((Button.ClickListener) event -> {
            NewThemeVariableWindow window = new NewThemeVariableWindow(app, themeVariables);
            app.showWindow(window);
            window.addCloseListener((Window.CloseListener) e -> {
                // A cancelled window changes nothing; a committed variable goes into both the set
                // and the container, then is selected and scrolled to the top.
                if (window.isCommitted()) {
                    ThemeVariable newVariable = window.getThemeVariable();
                    themeVariables.add(newVariable);
                    container.addItem(newVariable);

                    // Selecting the row fires the table's value change listener, so the comment
                    // panel shows the new variable's comment.
                    variablesTable.setValue(newVariable);
                    variablesTable.setCurrentPageFirstItemId(newVariable);
                }
            });
        });
        topPanel.addComponent(addButton);

        HorizontalLayout spacer = new HorizontalLayout();
        topPanel.addComponent(spacer);
        topPanel.setExpandRatio(spacer, 1f);

        Component colorPicker = createColorPicker();
        topPanel.addComponent(colorPicker);

        return topPanel;
    }

    private Component createColorPicker() {
        HorizontalLayout container = new HorizontalLayout();

        ColorPickerArea colorPicker = new ThemeVariableColorPicker();

        // The caption shows the picker's current colour as a CSS string and follows changes
        // through the listener added below.
        Button pasteColorBtn = new StudioButton(colorPicker.getColor().getCSS());
        pasteColorBtn.addStyleName("borderless");
        pasteColorBtn.addStyleName("narrow-button");
        pasteColorBtn.addStyleName(THEME_VARIABLE);
        pasteColorBtn.setIcon(FontAwesome.PASTE);
        pasteColorBtn.setDescription(msg.get("ThemeVariablesPage.pasteColor"));
        pasteColorBtn.addClickListener((Button.ClickListener) event -> {
            Color color = colorPicker.getColor();
            ThemeVariable themeVariable = (ThemeVariable) variablesTable.getValue();
            // With no selected row the click does nothing; otherwise the colour is appended to the
            // existing text, not put in its place, so a field holding "1px solid " ends with the
            // CSS colour after it.
            if (themeVariable != null) {
                AutocompleteTextField autocompleteTextField = fieldsMap.get(themeVariable);
                autocompleteTextField.setValue(autocompleteTextField.getValue() + color.getCSS());
            }
        });
        colorPicker.addColorChangeListener((ColorChangeListener) event -> pasteColorBtn.setCaption(event.getColor().getCSS()));

        container.addComponent(pasteColorBtn);
        container.addComponent(colorPicker);
        return container;
    }

    /**
     * Sets the theme and builds the table and filter; every other method reads themeInfo,
     * themeVariables or container, so they depend on this having run.
     */
    public void init(ThemeInfo themeInfo) {
        this.themeInfo = themeInfo;
        initVariablesTable();
        initFilterField();
        // The theme name is capitalised, e.g. "hover" becomes "<b>Hover theme </b>".
        themeNameLabel.setValue(String.format("<b>%s theme </b>", StringUtils.capitalize(themeInfo.getThemeName())));
    }

    @Override
    public void opened() {
        eventEngine.post(new HelpContextChangeEvent(this, "theme_variables_page", null, null));
    }

    private void initVariablesTable() {
        // Reading the project's variables first lets getThemeVariables return the current state;
        // each entry is copied so table edits stay local until apply.
        themeManager.readProjectThemeVariables(themeInfo);
        themeVariables = themeManager.getThemeVariables(themeInfo.getThemeName())
                .values().stream().map(ThemeVariable::copy)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        container = new ThemeVariablesContainer(themeVariables);

        variablesTable.setContainerDataSource(container);
        variablesTable.setColumnWidth("name", 400);

        variablesTable.addGeneratedColumn(BUTTON_COLUMN, new ButtonColumnGenerator());
        variablesTable.setColumnWidth(BUTTON_COLUMN, 35);
        variablesTable.setColumnHeader(BUTTON_COLUMN, "");

        // This generated column replaces the plain "value" bean column with an editable
        // autocomplete field bound to the same property.
        variablesTable.addGeneratedColumn("value", new ValueAutoCompleteColumnGenerator());

        variablesTable.setVisibleColumns(new Object[] {BUTTON_COLUMN, "name", "value"});

        // Keeps the comment panel in step with the selection; clearing the selection shows an
        // empty comment.
        variablesTable.addValueChangeListener((Property.ValueChangeListener) event -> {
            ThemeVariable themeVariable = (ThemeVariable) event.getProperty().getValue();
            String comment = themeVariable != null ? themeVariable.getComment() : "";
            commentLabel.setValue(comment);
        });

        variablesTable.setSortEnabled(false);
    }

    private void initFilterField() {
        filterField.addValueChangeListener((Property.ValueChangeListener) event -> {
            // The old filter is removed first so filters do not pile up; each value change builds
            // a fresh ItemNameFilter from this page.
            container.removeAllContainerFilters();
            container.addContainerFilter(new ItemNameFilter(this));
        });

        // Text change events arrive while typing, so the clear button reacts before the field's
        // value is committed.
        filterField.addTextChangeListener((FieldEvents.TextChangeListener) event ->
                clearFilterBtn.setEnabled(StringUtils.isNotBlank(event.getText())));

        filterField.focus();
    }

    public ThemeInfo getThemeInfo() {
        return themeInfo;
    }

    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        // Only changes to this theme's defaults file count; the dialog is opened inside
        // app.accessSynchronously because the call comes from the event bus rather than a UI
        // listener.
        if (Objects.equals(event.getPath(), themeManager.getThemeDefaultsPath(themeInfo))) {
            app.accessSynchronously(this::showExternalChangeDialog);
        }
    }

    @Override
    protected void apply(boolean close) {
        // getAllItemIds includes rows hidden by the filter, so saving while a filter is active
        // does not drop them.
        themeManager.saveThemeVariables(themeInfo, container.getAllItemIds());

        if (close) {
            pageContainer.closePage(false);
        } else {
            showApplyNotification();
        }
    }

    @Override
    public boolean notChanged() {
        // Changed means a different count, a name missing from the stored map, or a differing
        // value; comments are not compared. Removing "a" and adding "b" keeps the count equal, but
        // the lookup of "b" fails, so this returns false.
        Map<String, ThemeVariable> map = themeManager.getThemeVariables(themeInfo.getThemeName());
        if (map.size() != themeVariables.size()) {
            return false;
        }

        for (ThemeVariable var : themeVariables) {
            ThemeVariable themeVariable = map.get(var.getName());
            if (themeVariable == null || !Objects.equals(var.getValue(), themeVariable.getValue())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void reopen() {
        eventEngine.post(new GoToThemeVariablesEvent(themeInfo));
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public SearchItem getPageHistoryItem() {
        return new SearchItem(themeInfo.getThemeName(), themeInfo.getBaseThemeName(), SearchItem.Type.THEME_VARIABLES);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getPageCaption() {
        return msg.get("ThemeVariablesPage.caption");
    }

    @Nullable
    @Override
    public TabSheet getTabSheet() {
        return null;
    }

    @Nullable
    @Override
    protected OpenIdeInfo getReferenceEditableObject() {
        return new OpenIdeInfo(themeManager.getThemeDefaultsPath(themeInfo), 0);
    }

    @Override
    public boolean confirmBeforeClose() {
        // Nothing can be saved in read-only mode, so the page closes without asking.
        if (app.isReadOnlyMode()) {
            return true;
        }

        // When the project turns off asking before closing, the page closes at once and only shows
        // a notice that changes were not saved.
        if (!isAskBeforeClosing(project)) {
            showNoSavedNotification();
            return true;
        }

        if (notChanged()) {
            return true;
        }

        // The dialog is answered later in its callback, so this method returns false and closing
        // happens there. Result 0 discards and closes, 1 saves and closes, and 2 leaves the page
        // open. The do-not-show choices are saved whatever the answer.
        Map<String, Boolean> options = getDoNotShowBooleanValues();
        app.showOptionsDialog(msg.get("ThemeVariablesPage.closeTitle"),
                msg.get("ThemeVariablesPage.modified"),
                new String[] {
                        msg.get(Common.DONT_SAVE),
                        msg.get(Common.SAVE),
                        msg.get(Common.CANCEL)},
                options,
                result -> {
                    if (result == 0) {
                        pageContainer.closePage(true);

                    } else if (result == 1) {
                        // apply(false) saves without closing, so the page still closes only once,
                        // here below.
                        apply(false);
                        commitLocalChanges();

                        pageContainer.closePage(true);
                    }

                    saveAskBeforeClosingValue(eventEngine, options);
        });

        return false;
    }

    private void setupButton(Button button, ThemeVariable themeVariable) {
        // Nothing happens when no button is mapped for the variable or it has no base value; a
        // project-only variable keeps its remove button enabled.
        if(button == null
                || themeVariable.getBaseValue() == null) {
            return;
        }

        // With base "#fff" and value "#fff" the button is disabled and shows the base description;
        // with value "#000" it is enabled and shows the overridden description.
        boolean baseValue = Objects.equals(themeVariable.getValue(), themeVariable.getBaseValue());
        button.setEnabled(!baseValue);

        String descriptionKey = baseValue
                ? "ThemeVariablesPage.baseDescription"
                : "ThemeVariablesPage.overriddenDescription";
        button.setDescription(msg.get(descriptionKey));
    }

    private class ThemeVariableColorPicker extends ColorPickerArea {
        private ThemeVariableColorPicker() {
            addStyleName(THEME_VARIABLE);
            // Place the picker popup roughly in the middle of the browser window
            setPosition(Page.getCurrent().getBrowserWindowWidth() / 2 - 110,
                        Page.getCurrent().getBrowserWindowHeight() / 2 - 292);
        }

        @Override
        protected void showPopup(boolean open) {
            // After the picker opens, each colour popup window is made modal, so the page can't be
            // used until the popup closes.
            super.showPopup(open);
            if (open && getUI() != null)
                getUI().getWindows().stream().filter(ColorPickerPopup.class::isInstance).forEach(window -> window.setModal(true));
        }
    }

    private class ButtonColumnGenerator implements Table.ColumnGenerator {

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            ThemeVariable themeVariable = (ThemeVariable) itemId;
            // A base value means the variable comes from the base theme, so the button resets it
            // (undo icon); otherwise the variable exists only in the project and the button
            // removes it (cross icon).
            boolean baseVariable = themeVariable.getBaseValue() != null;

            Button button = new StudioButton();
            button.addStyleName("borderless");
            button.addStyleName("narrow-button");
            button.addStyleName(THEME_VARIABLE);
            Resource icon = baseVariable ? FontAwesome.UNDO : FontAwesome.TIMES;
            button.setIcon(icon);

            if(!baseVariable) {
                button.setDescription(msg.get("ThemeVariablesPage.projectDescription"));
            }

            setupButton(button, themeVariable);

            button.addClickListener((Button.ClickListener) event -> {
                if (baseVariable) {
                    themeVariable.setValue(themeVariable.getBaseValue());
                    button.setEnabled(false);
                    button.setDescription(msg.get("ThemeVariablesPage.baseDescription"));
                    // Refreshing the row cache regenerates the cells, so the value field shows the
                    // restored base value; the newly generated button replaces this one in
                    // buttonsMap.
                    source.refreshRowCache();

                } else {
                    // The row leaves both the container and the set, so notChanged and later name
                    // suggestions see the removal.
                    container.removeItem(itemId);
                    themeVariables.remove(themeVariable);
                }
            });

            buttonsMap.put(themeVariable, button);

            return button;
        }
    }

    private class ValueAutoCompleteColumnGenerator implements Table.ColumnGenerator {

        @Override
        public Object generateCell(Table source, Object itemId, Object columnId) {
            // The generator is registered for "value", so columnId names that bean property of the
            // row's item.
            Property prop = source.getItem(itemId).getItemProperty(columnId);
            ThemeVariable themeVariable = (ThemeVariable) itemId;

            AutocompleteTextField autoCompleteField = new AutocompleteTextField();
            autoCompleteField.addStyleName("autocomplete-text-field");
            autoCompleteField.setWidth(100, Unit.PERCENTAGE);
            autoCompleteField.setHeight(30, Unit.PIXELS);
            autoCompleteField.setMinChars(2);

            // Suggestions are the variable names present when the cell is generated, matched from
            // the start of the typed text once at least two characters are entered.
            Collection<String> themeVariableNames = themeVariables.stream()
                    .map(ThemeVariable::getName)
                    .collect(Collectors.toList());
            AutocompleteSuggestionProvider suggestionProvider =
                    new CollectionSuggestionProvider(themeVariableNames, MatchMode.BEGINS, true);
            autoCompleteField.setSuggestionProvider(suggestionProvider);

            // Binding to the item property writes typed text straight into the working copy, which
            // apply later saves.
            autoCompleteField.setPropertyDataSource(prop);

            // Focusing a field selects its row, so the comment panel and the paste target follow
            // the field being edited.
            autoCompleteField.addFocusListener((FieldEvents.FocusListener) event -> source.setValue(itemId));
            // Each value change re-checks whether the value equals the base value and updates the
            // row's reset button.
            autoCompleteField.addValueChangeListener((Property.ValueChangeListener) event ->
                    setupButton(buttonsMap.get(itemId), themeVariable));

            fieldsMap.put(themeVariable, autoCompleteField);

            return autoCompleteField;
        }
    }

    private static class ThemeVariablesContainer extends BeanItemContainer<ThemeVariable> {
        ThemeVariablesContainer(Collection<ThemeVariable> themeVariables) throws IllegalArgumentException {
            super(ThemeVariable.class, themeVariables);
        }

        // Makes all items, including filtered-out ones, reachable from the page
        @Override
        protected List<ThemeVariable> getAllItemIds() {
            return super.getAllItemIds();
        }
    }
}
