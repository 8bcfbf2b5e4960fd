/*
 * Shows the variables of one theme in an editable table, with a name filter, an add button, a
 * color picker that pastes CSS colors into the selected value, and a panel showing the selected
 * variable's comment. The constructor builds only the layout, and setThemeName must run afterwards
 * to load the data and wire the table and filter. The table works on copies of the stored
 * variables, so edits stay local until afterSave writes the container's items back through the
 * ProjectDescriptors service. isReadOnly compares those copies with the stored variables to decide
 * whether closing needs a save prompt.
 */
package com.telsaria.studio.ui.projectprops;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.HelpContextChangeEvent;
import com.telsaria.studio.common.events.ThemeVariablesModifiedEvent;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.backend.model.ThemeVariable;
import com.telsaria.studio.ui.AbstractPage;
import com.telsaria.studio.ui.ExternalChangeAware;
import com.telsaria.studio.ui.PageLocation;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.SearchItem;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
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
import com.vaadin.ui.components.colorpicker.ColorChangeListener;

import eu.maxschuster.vaadin.autocompletetextfield.AutocompleteTextField;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ThemeVariablesPage extends AbstractPage
        implements SearchItemProvider, ExternalChangeAware {

    private static final String THEME_VARIABLES_NAME = "theme_variables";
    private static final String THEME_VARIABLE_STYLE = "theme-variable";
    private static final String BUTTON_COLUMN = "button";

    private ProjectDescriptors themeService;
    private Label commentLabel;
    private Table variablesTable;
    /**
     * These fields are package-visible, so helper objects built with this page can reach them.
     */
    ThemeVariableContainer container;
    TextField filterField;
    private Button clearFilterButton;
    /**
     * This holds copies of the stored variables in load order. The same collection backs the
     * container, gets new variables from the add button, and is compared with the stored map in
     * isReadOnly.
     */
    Collection<ThemeVariable> variables;
    private String themeName;
    private Label themeCaption;

    //      local mapping of specific theme variables to corresponding button and text field,
    //      to enable access to controls like value text field and reset button
    Map<ThemeVariable, Button> overrideButtons = new HashMap<>();
    /**
     * The color paste button looks up the selected variable here to find its value field. A
     * variable with no entry would give null.
     */
    Map<ThemeVariable, AutocompleteTextField> valueFields = new HashMap<>();
    private Project theme;

    /**
     * The table stays empty until setThemeName is called, since no theme name is known yet.
     */
    public ThemeVariablesPage(App app, PageNavigator pageNavigator, Messages messages, EditorSettings settings, Project theme, ProjectDescriptors themeService) {
        super(app, pageNavigator, messages, settings);

        this.theme = theme;
        this.themeService = themeService;

        contentLayout.setMargin(true);
        contentLayout.setSpacing(true);

        initLayout();

        addButton(createSaveButton());
        addButton(createCloseButton());
    }

    /**
     * The table takes all spare height through its expand ratio of 1, while the comment panel
     * below it keeps a fixed height of 96 pixels.
     */
    private void initLayout() {
        VerticalLayout rootLayout = new VerticalLayout();
        rootLayout.setSizeFull();
        contentLayout.addComponent(rootLayout);

        Component topPanel = createTopPanel();
        rootLayout.addComponent(topPanel);

        variablesTable = new Table();
        variablesTable.setSizeFull();

        rootLayout.addComponent(variablesTable);
        rootLayout.setExpandRatio(variablesTable, 1.0f);

        Panel commentPanel = new Panel();
        commentPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        commentPanel.setHeight(96, Sizeable.Unit.PIXELS);
        rootLayout.addComponent(commentPanel);

        commentLabel = new Label();
        commentLabel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // PREFORMATTED keeps the line breaks and spacing of a variable's comment text.
        commentLabel.setContentMode(ContentMode.PREFORMATTED);
        commentPanel.setContent(commentLabel);
    }

    private Component createTopPanel() {
        HorizontalLayout topPanel = new HorizontalLayout();
        topPanel.setWidth(100, Sizeable.Unit.PERCENTAGE);
        topPanel.setSpacing(true);
        topPanel.setMargin(new MarginInfo(false, false, true, false));

        themeCaption = new Label();
        themeCaption.setWidthUndefined();
        // HTML mode is needed because setThemeName writes bold markup into this caption.
        themeCaption.setContentMode(ContentMode.HTML);
        themeCaption.setStyleName("theme-name");
        topPanel.addComponent(themeCaption);
        topPanel.setComponentAlignment(themeCaption, Alignment.MIDDLE_LEFT);

        this.filterField = new TextField();
        this.filterField.setWidth(300, Sizeable.Unit.PIXELS);
        this.filterField.setIcon(FontAwesome.SEARCH);
        this.filterField.addStyleName("inline-icon");
        topPanel.addComponent(this.filterField);

        this.clearFilterButton = new StudioButton();
        // The clear button starts disabled, and the text change listener in initFilterField
        // enables it only while the typed text is not blank.
        this.clearFilterButton.setEnabled(false);
        this.clearFilterButton.addStyleName("borderless");
        this.clearFilterButton.addStyleName("narrow-button");
        this.clearFilterButton.addStyleName("theme-variable-filter");
        this.clearFilterButton.setIcon(FontAwesome.TIMES);
        this.clearFilterButton.addClickListener((Button.ClickListener & Serializable) event -> {
            // Setting the value to empty fires the value change listener, which reinstalls the
            // filter, and a blank filter lets every item through.
            this.filterField.setValue("");
            this.clearFilterButton.setEnabled(false);
        });
        topPanel.addComponent(clearFilterButton);

        Button addVariableBtn = new StudioButton(messages.get(Messages.Common.ADD));
        addVariableBtn.setIcon(FontAwesome.PLUS);
        addVariableBtn.setDescription(messages.getMessage("ThemeVariablesPage.addButton"));
        addVariableBtn.addClickListener((Button.ClickListener & Serializable) event -> {

            NewThemeVariableWindow window = new NewThemeVariableWindow(app, variables);
            app.showWindow(window);

            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {

                // Only a confirmed window adds anything; a cancelled window leaves the table and
                // the collection unchanged.
                if (window.isConfirmed()) {

                    ThemeVariable variable = window.getVariable();
                    // The variable is added to both places: the collection makes isReadOnly see a
                    // size change, and the container makes the new row appear and be saved.
                    variables.add(variable);
                    container.addItem(variable);

                    // Selecting the new row fires the selection listener, so its comment is shown,
                    // and the next line scrolls the table so the row is visible.
                    variablesTable.setValue(variable);
                    variablesTable.setCurrentPageFirstItemId(variable);
                }
            });
        });
        topPanel.addComponent(addVariableBtn);

        HorizontalLayout filler = new HorizontalLayout();
        topPanel.addComponent(filler);
        // The filler takes all spare width, which pushes the color picker to the right edge.
        topPanel.setExpandRatio(filler, 1.0f);

        Component colorPicker = createColorPicker();
        topPanel.addComponent(colorPicker);
        return topPanel;
    }

    private Component createColorPicker() {

        HorizontalLayout layout = new HorizontalLayout();

        ColorPickerArea cpa = new ThemeVariableColorPicker(this);

        // The caption starts as the picker's initial CSS color and is updated by the color change
        // listener below.
        Button button = new StudioButton(cpa.getColor().getCSS());
        button.addStyleName("borderless");
        button.addStyleName("narrow-button");
        button.addStyleName("theme-variable");
        button.setIcon(FontAwesome.PASTE);
        button.setDescription(messages.getMessage("ThemeVariablesPage.pasteColor"));
        button.addClickListener((Button.ClickListener & Serializable) event -> {
            Color c = cpa.getColor();

            // The color is appended to the end of the selected variable's value text, not put in
            // its place, so "1px solid " followed by the color's CSS string gives a full border
            // value. Nothing happens when no row is selected.
            ThemeVariable value = (ThemeVariable) variablesTable.getValue();
            if (value != null) {
                AutocompleteTextField atf = valueFields.get(value);
                atf.setValue(atf.getValue() + c.getCSS());
            }
        });
        cpa.addColorChangeListener((ColorChangeListener & Serializable) event ->
                button.setCaption(event.getColor().getCSS())
        );

        layout.addComponent(button);
        layout.addComponent(cpa);
        return layout;
    }

    /**
     * The table must be set up before the filter, because the filter's listener works on the
     * container that initVariablesTable creates. The caption capitalizes the name, so "dark"
     * becomes "<b>Dark theme </b>".
     */
    public void setThemeName(String themeName) {
        this.themeName = themeName;
        initVariablesTable();
        initFilterField();
        themeCaption.setValue(String.format("<b>%s theme </b>", StringUtils.capitalize(themeName)));
    }

    @Override
    public void onShow() {
        eventBus.publish(new HelpContextChangeEvent(this, "theme_variables_page", null, null));
    }

    private void initVariablesTable() {

        // load base values
        themeService.loadBaseValues(themeName);

        variables = themeService.getVariables(themeName)
                .values()
                .stream()
                .map(ThemeVariable::copy)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        container = new ThemeVariableContainer(variables);
        variablesTable.setContainerDataSource(container);

        variablesTable.setColumnWidth("name", 400);

        // button to restore base value
        variablesTable.addGeneratedColumn(BUTTON_COLUMN, new ButtonColumnGenerator(this));
        variablesTable.setColumnWidth(BUTTON_COLUMN, 35);
        variablesTable.setColumnHeader(BUTTON_COLUMN, "");

        // editable column with values and suggested values
        variablesTable.addGeneratedColumn("value", new ValueAutoCompleteColumnGenerator(this));

        variablesTable.setVisibleColumns(BUTTON_COLUMN, "name", "value");
        // A deselection gives null, which clears the comment panel instead of leaving the old
        // text.
        variablesTable.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            ThemeVariable selectedItem = (ThemeVariable) event.getProperty().getValue();
            String comment = selectedItem != null
                    ? selectedItem.getComment()
                    : "";
            commentLabel.setValue(comment);
        });
        variablesTable.setSortEnabled(false);
    }

    private void initFilterField() {
        // The old filter is removed before a new one is added, so filters never stack. Each filter
        // reads the field's current text when it runs.
        filterField.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
            container.removeAllContainerFilters();
            container.addContainerFilter(new ItemNameFilter(this));
        });
        filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event ->
                clearFilterButton.setEnabled(StringUtils.isNotBlank(event.getText())));
        filterField.focus();
    }

    public String getThemeName() {
        return themeName;
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent event) {
        // Only a change to this theme's variables file triggers the check, and the check is handed
        // to app.accessSynchronously rather than being called directly.
        if (Objects.equals(event.getFile(), themeService.getVariablesFile(themeName))) {
            app.accessSynchronously(this::checkExternalChanges);
        }
    }

    @Override
    protected void afterSave(boolean codeModified) {
        // All of the container's item ids are written, including variables added on this page.
        themeService.saveVariables(themeName, container.getAllItemIds());
        if (codeModified) {
            pageManager.closePage(false);
        } else {
            showDone();
        }
    }

    @Override
    public boolean isReadOnly() {
        Map<String, ThemeVariable> stored = themeService.getVariables(themeName);
        if (stored.size() != variables.size()) {
            return false;
        }

        for (ThemeVariable variable : variables) {
            ThemeVariable storedVariable = stored.get(variable.getName());
            if (storedVariable == null || !Objects.equals(variable.getValue(), storedVariable.getValue())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void reload() {
        // Reloading publishes a modification event for this theme instead of rereading the data
        // here.
        eventBus.publish(new ThemeVariablesModifiedEvent(themeName));
    }

    @Override
    public boolean hasUnsavedChanges() {
        return false;
    }

    @Override
    public SearchItem getSearchItem() {
        return new SearchItem(SearchItem.Type.THEME_VARIABLES, themeName);
    }

    @Override
    public String getPageId() {
        return THEME_VARIABLES_NAME;
    }

    @Override
    public String getCaption() {
        return messages.getMessage("ThemeVariablesPage.caption");
    }

    @Override
    @Nullable
    public TabSheet getTabSheet() {
        return null;
    }

    @Override
    @Nullable
    protected PageLocation getLocation() {
        return new PageLocation(this, themeService.getVariablesFile(themeName), 0);
    }

    @Override
    public boolean isPageEnabled() {
        // Returning true lets the page close at once. Returning false keeps it open while the
        // dialog decides: choice 0 closes without saving, choice 1 saves, publishes the save event
        // and closes, and any other choice leaves the page open.
        if (app.isShuttingDown()) return true;

        if (!shouldAskBeforeClosing(theme)) {
            showNothingSaved();
            return true;
        }
        if (isReadOnly()) return true;

        Map<String, Object> askBeforeClosing = getExternalChangeOptions();
        app.showOptionDialog(messages.getMessage("ThemeVariablesPage.closeTitle"), messages.getMessage("ThemeVariablesPage.modified"),
                new String[]{messages.get(Messages.Common.DONT_SAVE),
                        messages.get(Messages.Common.SAVE),
                        messages.get(Messages.Common.CANCEL)},
                askBeforeClosing, result -> {
                    if (result == 0) {
                        pageManager.closePage(true);
                    } else if (result == 1) {
                        afterSave(false);
                        publishSaveEvent();
                        pageManager.closePage(true);
                    }
                    // This runs after every dialog choice, cancel included, and passes on the
                    // options the dialog collected.
                    sendAskBeforeClosing(eventBus, askBeforeClosing);
                });
        return false;
    }

    private void updateButtonState(Button button, ThemeVariable themeVariable) {
        // Without a button or a base value, there is nothing to restore, so the button is left as
        // it is.
        if (button == null || themeVariable.getBaseValue() == null)
            return;
        // The restore button is enabled only while the value differs from the base value, and its
        // tooltip is set to match that state.
        boolean overridden = !Objects.equals(themeVariable.getValue(), themeVariable.getBaseValue());
        button.setEnabled(overridden);
        String descr = messages.getMessage(overridden ? "ThemeVariablesPage.overriddenDescription" : "ThemeVariablesPage.baseDescription");
        button.setDescription(descr);
    }

}
