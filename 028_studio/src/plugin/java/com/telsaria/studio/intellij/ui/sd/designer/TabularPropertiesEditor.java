/*
 * Shows and edits the properties of the component selected in the screen designer, as a table with
 * a search field above it. setComponent commits any open cell edit, swaps in the new component and
 * rebuilds the rows. To build them, initPropertyItems filters the global property list by
 * validity, platform version, deprecation and screen type, and gives each item validators and
 * value-change listeners. SdPropertyTableBuilder then loads the items into the table. Renaming a
 * component id or a data loader id rewrites references in other components under the root window
 * through layoutDesigner. Typing in the search field filters rows, and a look-and-feel change
 * rebuilds the whole table.
 */
package com.telsaria.studio.intellij.ui.sd.designer;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ScreenType;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.StudioMigLayout;
import com.telsaria.studio.intellij.ui.ptable.PTable;
import com.telsaria.studio.intellij.ui.ptable.PTableGroupItem;
import com.telsaria.studio.intellij.ui.ptable.PTableItem;
import com.telsaria.studio.intellij.ui.ptable.PTableModel;
import com.telsaria.studio.intellij.ui.sd.designer.palette.ComponentPalette;
import com.telsaria.studio.intellij.ui.sd.designer.prop.AddFieldToFormDialog;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyTable;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyTableBuilder;
import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDateRenderer;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.LayoutDesigner;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.PropertyChangeManager.ComponentPropertyListener;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataLoaderAware;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionOwner;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.ActionsHolder;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.HasRequiredProperties;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Filter;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FragmentRoot;
import com.telsaria.studio.ui.sd.layout.gui.impl.Image;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.Action;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.NoGuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.DateComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataContainerProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DataLoaderIdProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.DatasourceComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.UnmodifiableXmlComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.XmlTagComponentProperty;
import com.telsaria.studio.ui.util.UiHelper;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.icons.AllIcons;
import com.intellij.ide.ui.LafManager;
import com.intellij.ide.ui.LafManagerListener;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.impl.ActionButton;
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.SpeedSearchComparator;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.BooleanFunction;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.StatusText;
import com.vaadin.server.SizeWithUnit;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.TextField;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RowFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableRowSorter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.SdResourceBundle.message;

/**
 * Registers itself with layoutDesigner for property changes and with LafManager for theme changes
 * while it is being constructed.
 */
public class TabularPropertiesEditor extends JPanel implements ComponentPropertiesPanel,
        ComponentPropertyListener, LafManagerListener {

    /**
     * Static so that the nested SearchField can report document read errors through it.
     */
    static Logger log = Logger.getInstance(TabularPropertiesEditor.class);

    /**
     * The component whose properties are shown, or null. Validators and listeners read this field
     * when they run, not when they are created, so they always see whatever component is current
     * at that moment.
     */
    Component component;

    /**
     * Passed to item builders, dialogs and platform version checks.
     */
    Project project;
    /**
     * Shared designer state, including the property-to-item map that cross-field validators and
     * the common change listener read.
     */
    EditorTools tools;
    /**
     * Updated after each property change, and only when the screen extends another screen.
     */
    private InheritanceManager inheritanceManager;
    /**
     * Receives every property write made on behalf of this panel, including writes that propagate
     * id renames.
     */
    private LayoutDesigner layoutDesigner;
    /**
     * Replaced each time a look-and-feel change arrives, together with its model, sorter and
     * filter.
     */
    private PTable propertiesTable;
    private PTableModel propertiesModel;
    /**
     * Installed on the table only while the search text is non-empty, and reused from one
     * keystroke to the next.
     */
    private TableRowSorter<PTableModel> myRowSorter;
    private MyFilter myFilter;

    /**
     * Flow panel that holds the search field and the form buttons, which are added on demand.
     */
    private JPanel topPanel;
    private JScrollPane tableScrollPane;
    /**
     * Created the first time a Form or FormColumn is shown, then hidden or shown again rather than
     * removed.
     */
    private ActionButton addFormFieldBtn;
    private ActionButton addFormColumnBtn;

    private SearchField searchField;

    /**
     * Used by both the image validator and the resource validator, because the two values exclude
     * each other.
     */
    private static final String IMAGE_VALIDATION_MESSAGE = message("TabularPropertiesEditor.validation.image");

    static final String NUMBER_VALIDATION_MESSAGE = message("TabularPropertiesEditor.validation.number");

    /**
     * Applied to the vertical scroll bar each time createPropertiesTable builds a new scroll pane.
     */
    private static final int VERTICAL_SCROLLING_UNIT_INCREMENT = 50;

    private static final int VERTICAL_SCROLLING_BLOCK_INCREMENT = 25;

    public TabularPropertiesEditor(Project project, EditorTools tools, InheritanceManager inheritanceManager,
                                   LayoutDesigner layoutDesigner) {
        // BorderLayout puts the table in the centre and the top panel in the north.
        super(new BorderLayout());

        this.project = project;
        this.tools = tools;
        this.inheritanceManager = inheritanceManager;

        this.layoutDesigner = layoutDesigner;
        // The panel receives property-change callbacks from the designer from this point on.
        layoutDesigner.addListener(this);

        // The table has to exist before the search field, because search events and setComponent
        // work on propertiesTable.
        createPropertiesTable();
        createTopPanel();

        LafManager.getInstance().addLafManagerListener(this);
    }

    private void createTopPanel() {
    // The insets leave a 4px gap below the row, noGrid lays the children out as a single flow, and
    // hideMode(3) takes invisible buttons out of the layout so that they use no space.
    topPanel = new JBPanel(new StudioMigLayout(new LC().insets("0px 0px 4px 0px").fill().hideMode(3).noGrid()));

    searchField = new SearchField(this);
        // The search field takes the spare width ahead of the buttons that may be added later.
        topPanel.add(searchField, new CC().growX().growPrio(200));

    this.add(topPanel, BorderLayout.NORTH);
    }

    @Override
    public void componentPropertyChange(Component c, ComponentProperty property, Object oldValue) {

    }

    @Override
    public void lookAndFeelChanged(@NotNull LafManager source) {
        // A theme change can arrive after the project has closed, and rebuilding the table then
        // would touch disposed project state.
        if (project.isDisposed()) return;
        // The old scroll pane is removed before the new one is added to CENTER, so only one table
        // is shown.
        remove(tableScrollPane);
        createPropertiesTable();

        // Items are built again for the same component, because the new table starts with an empty
        // model.
        SdPropertyTableBuilder.setProperties(project, propertiesTable, initPropertyItems(), true);
    }

    @Override
    public void setComponent(Component component) {
        // A pending cell edit is written back before the field changes, so the value goes to the
        // component it was typed for.
        commitActiveEditor();
        this.component = component;
        refresh();
    }

    private void commitActiveEditor() {
        // Only an active cell editor needs to be stopped; otherwise there is nothing to commit.
        if (propertiesTable.isEditing()) {
            TableCellEditor cellEditor = propertiesTable.getCellEditor();
            cellEditor.stopCellEditing();
        }
    }

    private void refresh() {
        // After the rows are loaded, the Field button shows for Form and FormColumn and the Column
        // button shows only for Form.
        SdPropertyTableBuilder.setProperties(project, propertiesTable, initPropertyItems(), false);

        updateFormFieldButton(component instanceof Form || component instanceof FormColumn);
        updateFormColumnButton(component instanceof Form);
    }

    /**
     * Creates the button lazily. For example, selecting a plain component first never creates it;
     * selecting a Form creates and adds it; selecting a plain component again only hides it.
     */
    private void updateFormFieldButton(boolean show) {
        if (addFormFieldBtn != null) {
            addFormFieldBtn.setVisible(show);
        } else {
            if (show) {
                Presentation presentation = new Presentation("Field");
                presentation.setIcon(AllIcons.General.Add);

                // The component is cast when the button is clicked, and the button is visible only
                // while the component is a Form or FormColumn.
                AnAction closeDialogAction = new AnAction() {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        AddFieldToFormDialog addFieldToFormDialog =
                                new AddFieldToFormDialog(project, tools, (ComponentContainer) component);
                        addFieldToFormDialog.show();
                    }
                };

                // The class name serves as the action place string for the button.
                addFormFieldBtn = new ActionButtonWithText(closeDialogAction, presentation,
                        getClass().getName(),
                        ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE);

                // Added after the search field, so the button appears to its right in the flow.
                topPanel.add(addFormFieldBtn, new CC().shrinkPrio(200));
            }
        }
    }

    /**
     * Follows the same lazy-create-then-toggle pattern as updateFormFieldButton, but only for
     * Form.
     */
    private void updateFormColumnButton(boolean show) {
        if (addFormColumnBtn != null) {
            addFormColumnBtn.setVisible(show);
        } else {
            if (show) {
                Presentation presentation = new Presentation("Column");
                presentation.setIcon(AllIcons.General.Add);

                AnAction closeDialogAction = new AnAction() {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        // The button is visible only while the current component is a Form, which
                        // this cast relies on.
                        Form form = (Form) component;
                        addFormColumn(form);
                    }
                };

                addFormColumnBtn = new ActionButtonWithText(closeDialogAction, presentation,
                        getClass().getName(),
                        ActionToolbar.NAVBAR_MINIMUM_BUTTON_SIZE);

                topPanel.add(addFormColumnBtn, new CC().shrinkPrio(200));
            }
        }
    }

    /**
     * Creates a new form column from an empty column tag, adds it to the form and selects it in
     * the hierarchy.
     */
    final void addFormColumn(Form form) {
        ComponentModelMapper mapper = tools.getDesigner().getComponentModelMapper();
        ComponentHierarchy hierarchy = tools.getComponentHierarchy();
        XmlElementFactory xmlElementFactory = XmlElementFactory.getInstance(project);

        // Creating PSI tags and reading them into a model is done inside a read action, as the
        // IntelliJ platform requires for PSI access.
        ComponentModel model = ReadAction.compute(() -> {
            XmlTag xmlTag = xmlElementFactory.createTagFromText("<column/>");
            ComponentModel componentModel = mapper._createModel(xmlTag);
            componentModel.fromXml(xmlTag, mapper, new HashSet<>());
            return componentModel;
        });

        // The editable component is created outside the read action, from the finished model.
        Component c = mapper.createEditableComponent(model);

        // Adding the column and selecting it run through UiWrapper with the form as context, so
        // both steps happen together.
        UiWrapper.runComponent(form, () -> {
            hierarchy.componentProcessor.addColumn((FormColumn) c, form);
            hierarchy.selectValue(c);
        });
    }

    private List<SdPropertyItem> initPropertyItems() {
        // Each global property passes four filters in turn: valid for the component, available on
        // this platform version, not deprecated for this component, and not hidden for this screen
        // type.
        @SuppressWarnings("unchecked")
        List<ComponentProperty> properties = StreamEx.of(ComponentProperties.getProperties())
                .filter(property -> property.isValid(component))
                .filter(this::checkVersion)
                .filter(property -> !isDeprecatedProperty(property))
                .filter(property -> !doNotShowOnPropertiesTab(property))
                .collect(Collectors.toList());

        boolean canEditComponent = true;
        // Editability is checked only for screens that extend another screen; otherwise every item
        // starts out editable.
        if (component != null && tools.isScreenExtends()) {
            canEditComponent = UiWrapper.computeComponent(component, () -> UiHelper.canEditComponent(component));
        }

        List<SdPropertyItem> components = new ArrayList<>();

        for (ComponentProperty property : properties) {
            // Each item is registered in the shared map as soon as it is created. Cross-field
            // validators look up their partner item at validation time, when every item of the
            // component is already present.
            SdPropertyItem item = SdPropertyTableBuilder.createItem(property, component, tools, layoutDesigner);
            tools.getPropertyToItemMap().put(property, item);

            components.add(item);

            // Only the first matching branch of this chain adds its special checks; the type
            // validators further down are added independently of it.
            if (property == ComponentProperties.ID) {
                // A null id is accepted. Otherwise the id must not belong to another component;
                // finding the same component again counts as unique.
                item.addValidator(v -> {
                    if (v != null) {
                        com.vaadin.ui.Component found = tools.findComponent(String.valueOf(v));
                        if (found != null && found != component) {
                            return "Name must be unique.";
                        }
                    }
                    return null;
                });
                item.addValueChangeListener((value, oldValue) -> {
                    Object newValue = value;
                    if (!ObjectUtils.equals(newValue, oldValue)) {
                        // Surrounding spaces are stripped. For example, " btn1 " is written back
                        // as "btn1", and this call stops there, so references are never updated
                        // with the untrimmed id.
                        String v = value != null ? ((String) value).trim() : null;
                        if (!ObjectUtils.equals(v, value)) {
                            item.setValue(v);
                            return;
                        }
                        // Focus, lookup and expand references on the root window and its layout
                        // that named the old id are pointed at the new one.
                        RootWindow window = RootWindow.getInstance(component);

                        if (oldValue != null && oldValue.equals(window.getFocusComponent()))
                            layoutDesigner.setComponentProperty(window, GuiComponentProperties.FOCUS_COMPONENT, value);
                        if (oldValue != null && oldValue.equals(window.getLookupComponent()))
                            layoutDesigner.setComponentProperty(window, GuiComponentProperties.LOOKUP_COMPONENT, value);
                        Layout layout = window.getLayout();
                        if (oldValue != null && oldValue.equals(layout.getExpand()))
                            layoutDesigner.setComponentProperty(layout, GuiComponentProperties.EXPAND, value);

                        // References in other components, such as actions, table buttons, filters
                        // and data bindings, are then updated to the new id.
                        updateIdDependencies(oldValue, value);
                    }
                });

                // The id is locked when the component carries the inherited/modified style names.
                // The later editability step skips items that are already not editable, so the
                // lock stays.
                boolean modified = UiWrapper.computeComponent(component, () -> {
                    return ComponentHelper.containsStyleName(component, "inherited", "modified");
                });
                item.setEditable(!modified);
            } else if (property instanceof DataLoaderIdProperty) {
                item.addValueChangeListener((value, oldValue) -> {
                    // Every component in the layout whose data loader equals the old loader id is
                    // switched to the new id.
                    ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(component).getLayout(), c -> {
                        if ((c instanceof DataLoaderAware) && Objects.equals(oldValue, ((DataLoaderAware) c).getDataLoader())) {
                            layoutDesigner.setComponentProperty(c, GuiComponentProperties.DATA_LOADER_CHOOSER, value);
                        }
                    });
                });
            } else if (property instanceof DateComponentProperty) {
                item.addValidator(v -> {
                    // A blank date is allowed; any other value must parse with SdDateRenderer's
                    // date format.
                    String value = v != null ? v.toString() : null;
                    if (StringUtils.isNotBlank(value)) {
                        try {
                            SdDateRenderer.DATE_FORMAT.parse(value);
                        } catch (ParseException e) {
                            return "Invalid date format. Should be 'YYYY-MM-DD'";
                        }
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.RESOURCE_VIEW_RESOURCE && component instanceof Image) {
                // A resource is rejected while the image item holds a non-empty value, so an Image
                // cannot have both.
                item.addValidator(v -> {
                    SdPropertyItem image = tools.getPropertyToItemMap().get(GuiComponentProperties.IMAGE_PROPERTY);
                    if (image != null && v != null && !v.equals("")) {
                        if (StringUtils.isNotEmpty((String) image.getValue())) {
                            return IMAGE_VALIDATION_MESSAGE;
                        }
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.IMAGE_PROPERTY) {
                item.addValidator(v -> {
                    SdPropertyItem resource = tools.getPropertyToItemMap().get(GuiComponentProperties.RESOURCE_VIEW_RESOURCE);
                    // The reverse check: a non-empty image is rejected while the resource item has
                    // any non-null value.
                    if (StringUtils.isNotEmpty((String) v) && resource != null && resource.getValue() != null) {
                        return IMAGE_VALIDATION_MESSAGE;
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.FIELD_GROUP_FIELD_CAPTION_WIDTH) {
                item.addValidator((Object v) -> {
                    if (v == null) {
                        return null;
                    }
                    String value = String.valueOf(v);
                    if (StringUtils.isNotBlank(value)) {
                        if (value.startsWith("msg://")) {
                            return null;
                        }

                        // A trailing "px" is dropped before parsing. For example, "120px" becomes
                        // "120" and passes, while "12em" fails the integer parse.
                        if (value.endsWith("px")) {
                            value = value.substring(0, value.indexOf("px"));
                        }
                        try {
                            Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            return message("TabularPropertiesEditor.validation.fieldCaptionWidth");
                        }
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.PIVOT_TABLE_UNUSED_PROPERTIES_VERTICAL) {
                item.addValidator(v -> {
                    // Accepts empty, an integer such as "5", or true/false in any case such as
                    // "TRUE"; something like "yes" is rejected.
                    String value = (String) v;
                    if (StringUtils.isEmpty(value)) {
                        return null;
                    }

                    try {
                        Integer.valueOf(value);
                    } catch (NumberFormatException e) {
                        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                            return message("TabularPropertiesEditor.validation.pivotTableUnusedProperties");
                        }
                    }
                    return null;
                });
            } else if (property == GuiComponentProperties.SUGGESTION_FIELD_POPUP_WIDTH) {
                item.addValidator(v -> {
                    String width = (String) v;

                    // The two keywords "auto" and "parent" are allowed; other values must parse as
                    // a Vaadin size with a unit, such as "200px" or "50%".
                    if ("auto".equals(width) || "parent".equals(width)) {
                        return null;
                    }

                    try {
                        SizeWithUnit.parseStringSize(width, null);
                    } catch (IllegalArgumentException e) {
                        return message("TabularPropertiesEditor.validation.suggestionFieldPopupWidth");
                    }

                    return null;
                });
            }
            // Added on top of any specific validator above. Null fails all three parses:
            // Integer.parseInt throws NumberFormatException on null, and the float and double
            // parsers throw NullPointerException, which is also caught. For example, "1.5" passes
            // FLOAT but fails INTEGER.
            if (property.getType() == ComponentProperty.Type.INTEGER) {
                item.addValidator(v -> {
                    String value = (String) v;
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        return NUMBER_VALIDATION_MESSAGE;
                    }
                    return null;
                });
            } else if (property.getType() == ComponentProperty.Type.FLOAT) {
                item.addValidator(v -> {
                    String value = (String) v;
                    try {
                        Float.parseFloat(value);
                    } catch (NumberFormatException | NullPointerException e) {
                        return NUMBER_VALIDATION_MESSAGE;
                    }
                    return null;
                });
            } else if (property.getType() == ComponentProperty.Type.DOUBLE) {
                item.addValidator(v -> {
                    String value = (String) v;
                    try {
                        Double.parseDouble(value);
                    } catch (NumberFormatException | NullPointerException e) {
                        return NUMBER_VALIDATION_MESSAGE;
                    }
                    return null;
                });
            }

            // A required property rejects null or a blank string; values of other types pass this
            // check.
            if (component instanceof HasRequiredProperties) {
                if (((HasRequiredProperties) component).getRequiredProperties().contains(property)) {
                    item.addValidator(v -> {
                        if (v == null || v instanceof String && StringUtils.isBlank((String) v)) {
                            return "Property " + item.getName() + " is required";
                        }
                        return null;
                    });
                }
            }

            // Added to every item. After a change it refreshes the inheritance state for extended
            // screens, lets every registered property react to the change, and then tells the
            // hierarchy that the screen changed.
            item.addValueChangeListener((newValue, oldValue) -> {
                if (tools.isScreenExtends()) {
                    inheritanceManager.updateInheritanceState(tools.getAncestorModel(), tools.getRootComponent());
                }

                for (Map.Entry<ComponentProperty, SdPropertyItem> entry : tools.getPropertyToItemMap().entrySet()) {
                    entry.getKey().otherPropertyChanged(property, newValue, oldValue, entry.getValue(),
                            component, tools.getScreen());
                }

                tools.getComponentHierarchy().screenChanged();
            });

            // Editability is decided here only for items that are still editable and only when a
            // component is set.
            if (item.isEditable() && component != null) {
                boolean showUnmodifiablePopup = false;

                // Width or height is locked while the component stores a presentation value for
                // that dimension in its user data.
                if ((property == GuiComponentProperties.WIDTH || property == GuiComponentProperties.HEIGHT) &&
                        (property == GuiComponentProperties.WIDTH && FormHelper.getUserData(
                        (AbstractComponent) component, "widthPresentationValue") != null
                        || property == GuiComponentProperties.HEIGHT && FormHelper.getUserData(
                        (AbstractComponent) component, "heightPresentationValue") != null)) {
                    showUnmodifiablePopup = true;
                }

                // An item stays editable only if the component can be edited and the dimension is
                // not locked.
                item.setEditable(canEditComponent && !showUnmodifiablePopup);
            }
        }

        return components;
    }

    private void createPropertiesTable() {
        // A fresh model, table, sorter and filter are created together, so nothing from a previous
        // table is carried over.
        propertiesModel = new PTableModel();
        propertiesTable = new SdPropertyTable(propertiesModel);

        myRowSorter = new TableRowSorter<>();
        myFilter = new MyFilter();

        tableScrollPane = ScrollPaneFactory.createScrollPane(propertiesTable);
        tableScrollPane.getVerticalScrollBar().setUnitIncrement(VERTICAL_SCROLLING_UNIT_INCREMENT);
        tableScrollPane.getVerticalScrollBar().setBlockIncrement(VERTICAL_SCROLLING_BLOCK_INCREMENT);
        tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Placed in CENTER; the caller removes the previous scroll pane first.
        add(tableScrollPane, BorderLayout.CENTER);
    }

    private void searchInPalette() {
        // Does nothing when the search text is empty.
        final String text = searchField == null ? null : searchField.getText();
        if (StringUtil.isEmpty(text)) {
            return;
        }

        ComponentPalette componentPalette = tools.getComponentPalette();
        if (componentPalette != null) {
            // Clearing the field fires its document listener, which removes the row filter before
            // the palette opens with the same text.
            searchField.setText("");
            tools.openComponentInTabSheet(componentPalette);
            componentPalette.setTextToSearchField(text);
            componentPalette.initSearchComponents(false);
        }
    }

    /**
     * Decides from the project's platform version whether a property can be shown. Most of the
     * newer properties need 7.0 or later.
     */
    private boolean checkVersion(ComponentProperty property) {
        if (property == GuiComponentProperties.SCROLL_CONTENT_MIN_WIDTH
                || property == GuiComponentProperties.SCROLL_CONTENT_MIN_HEIGHT
                || property == GuiComponentProperties.SCROLL_CONTENT_MAX_WIDTH
                || property == GuiComponentProperties.SCROLL_CONTENT_MAX_HEIGHT
                || property == GuiComponentProperties.SCROLL_CONTENT_WIDTH
                || property == GuiComponentProperties.SCROLL_CONTENT_HEIGHT
                || property == GuiComponentProperties.LAYOUT_MIN_WIDTH
                || property == GuiComponentProperties.LAYOUT_MAX_WIDTH
                || property == GuiComponentProperties.LAYOUT_MIN_HEIGHT
                || property == GuiComponentProperties.LAYOUT_MAX_HEIGHT
                || property == GuiComponentProperties.TREE_HIERARCHY_PROPERTY
                || property == GuiComponentProperties.DATA_LOADER_CHOOSER
                || property == GuiComponentProperties.MASKED_FIELD_DATATYPE
                || property == GuiComponentProperties.DATE_FIELD_DATATYPE
                || property == GuiComponentProperties.TIME_FIELD_DATATYPE
                || property == GuiComponentProperties.LAYOUT_HEIGHT
                || property == GuiComponentProperties.LAYOUT_WIDTH) {
            return PlatformVersion.platform_7_0_plus(project);
        }
        // These need 7.1 or later. META_CLASS_PROPERTY falls under this rule only for tables.
        if (property == GuiComponentProperties.BROWSER_FRAME_ALLOWS
                || property == GuiComponentProperties.BROWSER_FRAME_SANDBOX
                || property == GuiComponentProperties.BROWSER_FRAME_REFERRER_POLICY
                || property == GuiComponentProperties.BROWSER_FRAME_SRC_DOC
                || property == GuiComponentProperties.BROWSER_FRAME_SRC_DOC_FILE
                || property == GuiComponentProperties.DATA_GRID_EDITOR_CROSS_FIELD_VALIDATE
                || property == GuiComponentProperties.FIELD_VALIDATORS
                || (component instanceof AbstractTable && property == GuiComponentProperties.META_CLASS_PROPERTY)) {
            return PlatformVersion.platform_7_1_plus(project);
        }
        // FIELD_VALIDATOR uses the opposite check to FIELD_VALIDATORS, so exactly one of the two
        // is shown for any platform version.
        if (property == GuiComponentProperties.FIELD_VALIDATOR) {
            return !PlatformVersion.platform_7_1_plus(project);
        }
        if (property == GuiComponentProperties.PROPERTY && component instanceof TokenList) {
            // For a TokenList, the property row appears only on new-type screens running 7.0 or
            // later.
            return tools.getScreen().getType().isNew() && PlatformVersion.platform_7_0_plus(project);
        }

        return true;
    }

    private boolean isDeprecatedProperty(ComponentProperty property) {
        // FORMATTER is hidden only for Vaadin TextField components.
        return component instanceof TextField && GuiComponentProperties.FORMATTER == property;
    }

    /**
     * Returns true for properties the table should leave out, depending on the screen type, the
     * component and the screen controller.
     */
    private boolean doNotShowOnPropertiesTab(ComponentProperty property) {
        Screen screen = tools.getScreen();
        ScreenType screenType = screen.getType();
        // Datasource properties, the lookup component and the root window class are hidden on new
        // screens and fragments.
        if (((property instanceof DatasourceComponentProperty) || property == NoGuiComponentProperties.LOOKUP_COMPONENT
                || property == NoGuiComponentProperties.ROOT_WINDOW_CLASS)
                && (screenType == ScreenType.NEW_SCREEN || screenType == ScreenType.FRAGMENT)) {
            return true;
        }

        // Data container properties are hidden on old screens.
        if (property instanceof DataContainerProperty && screenType == ScreenType.OLD_SCREEN) {
            return true;
        }

        if (component instanceof FragmentRoot && property == GuiComponentProperties.ROOT_WINDOW_CLASS) {
            return true;
        }

        if (property == NoGuiComponentProperties.DATA_CONTAINER_PROVIDED
                || property == NoGuiComponentProperties.DATA_LOADER_PROVIDED) {
            // The two "provided" flags are shown only when the screen's single controller inherits
            // from the ScreenFragment class; with no single controller they are hidden.
            PsiClass singleController = screen.getSingleController();

            return singleController == null || !MetadataUtil.isDeepInheritor(singleController,
                    "com.telsaria.cuba.gui.screen.ScreenFragment", true);
        }

        if (property == NoGuiComponentProperties.DATA_HAS_LOADER
                || property == NoGuiComponentProperties.ROOT_WINDOW_EXTENDS_PROPERTY) {
            return true;
        }

        // These kinds of property are never shown in the table.
        return property instanceof UnmodifiableXmlComponentProperty || property instanceof XmlTagComponentProperty
                || property == ComponentProperties.UNKNOWN
                || property == GuiComponentProperties.DS_CONDITION || property == GuiComponentProperties.DS_FILTER
                || property == GuiComponentProperties.GRID_COLUMN
                || property == GuiComponentProperties.GRID_ROW;
    }

    private void updateIdDependencies(Object oldId, Object id) {
        // Walks every component under the root window's layout. The branch is picked by the
        // renamed component's type first and the visited component's type second; when a branch's
        // visited-type test fails, the next branch is tried.
        ModelHelper.acceptChildrenRecursively(ModelHelper.findRootWindowNN(component).getLayout(), c -> {
            if (this.component instanceof ActionsHolder && c instanceof ActionOwner) {
                String action = ((ActionOwner) c).getAction();
                // Action references are written as "<owner id>.<action>". For example, renaming
                // "usersTable" to "clients" turns "usersTable.edit" into "clients.edit", and a
                // blank new id clears the reference.
                if (action != null && action.startsWith(oldId + ".")) {
                    String actionId = StringUtils.isBlank((String) id) ? null
                            : id + action.substring(action.indexOf('.'));
                    layoutDesigner.setComponentProperty(c, GuiComponentProperties.ACTION, actionId);
                }
            } else if (this.component instanceof Table && c instanceof TableButton) {
                // Table buttons and filters that pointed at a renamed table are given the new
                // table id.
                String forTable = ((TableButton) c).getForTable();
                if (forTable != null && forTable.equals(oldId)) {
                    layoutDesigner.setComponentProperty(c, GuiComponentProperties.TABLE_BUTTON_FOR_TABLE, id);
                }
            } else if (this.component instanceof Table && c instanceof Filter) {
                String applyTo = ((Filter) c).getApplyTo();
                if (applyTo != null && applyTo.equals(oldId)) {
                    layoutDesigner.setComponentProperty(c, GuiComponentProperties.FILTER_APPLY_TO, id);
                }
            } else if (this.component instanceof AbstractDataDatasource) {
                processDataDatasource(c, oldId, id);
            } else if (this.component instanceof Action && c instanceof ActionOwner) {
                String action = ((ActionOwner) c).getAction();
                if (action != null && action.equals(oldId)) {
                    layoutDesigner.setComponentProperty(c, GuiComponentProperties.ACTION, id);
                }
            }
        });
    }

    /**
     * Rebinds a component c that referred to a renamed data source or data container. The property
     * written depends on c's type, and it is written only if it is valid for c.
     */
    private void processDataDatasource(Component c, Object oldId, Object id) {
        if (c instanceof DataAware) {
            ComponentProperty property = null;
            DataAware dataAware = (DataAware) c;
            // A datasource match takes precedence over a data container match. Tables and trees
            // use their own datasource properties.
            if (dataAware.getDatasource() != null && dataAware.getDatasource().equals(oldId)) {
                property = GuiComponentProperties.DATASOURCE;
                if (c instanceof Table) {
                    property = GuiComponentProperties.TABLE_DATASOURCE;
                } else if (c instanceof Tree) {
                    property = GuiComponentProperties.TREE_DATASOURCE;
                }
            } else if (dataAware.getDataContainer() != null && dataAware.getDataContainer().equals(oldId)) {
                property = GuiComponentProperties.DATA_CONTAINER;
            }

            if (property != null && property.isValid(c)) {
                layoutDesigner.setComponentProperty(c, property, id);
            }
        }

        // Options bindings are checked separately, so one component can have both its data binding
        // and its options binding updated.
        if (c instanceof HasOptionsDatasource) {
            ComponentProperty property = null;
            HasOptionsDatasource hasOptionsDatasource = (HasOptionsDatasource) c;
            if (hasOptionsDatasource.getOptionsDatasource() != null
                    && hasOptionsDatasource.getOptionsDatasource().equals(oldId)) {
                property = GuiComponentProperties.OPTIONS_DATASOURCE_PROPERTY;
                if (c instanceof TokenList) {
                    property = GuiComponentProperties.TOKEN_LIST_OPTIONS_DATASOURCE;
                }
            } else if (hasOptionsDatasource.getOptionsContainer() != null
                    && hasOptionsDatasource.getOptionsContainer().equals(oldId)) {
                property = GuiComponentProperties.OPTIONS_DATA_CONTAINER_PROPERTY;
            }

            if (property != null && property.isValid(c)) {
                layoutDesigner.setComponentProperty(c, property, id);
            }
        }
    }

    /**
     * Search box whose history is stored under the given key. Pressing Enter and every text change
     * both filter the table.
     */
    public static class SearchField extends SearchTextField {
        private final TabularPropertiesEditor myPanel;

        public SearchField(TabularPropertiesEditor panel) {
            super(true, "PROPERTY_SEARCH_HISTORY");
            myPanel = panel;

            JBTextField textEditor = this.getTextEditor();
            textEditor.putClientProperty("JTextField.Search.GapEmptyText", new Integer(JBUI.scale(-1)));
            // The placeholder status text is visible only while the field is empty.
            textEditor.putClientProperty(
                    "StatusVisibleFunction",
                    (BooleanFunction<JBTextField>) field -> field.getText().isEmpty());

            textEditor.setBorder(JBUI.Borders.empty()); // remove border of text field
            textEditor.addActionListener(e -> {
                String str = textEditor.getText();
                myPanel.setFilter(str);
            });
            // On every edit the filter is applied and the table's empty text is refreshed, so the
            // palette link can appear when no rows match.
            addDocumentListener((DocumentAdapter) e -> {
                Document doc = e.getDocument();
                try {
                    String str = doc.getText(0, doc.getLength());
                    myPanel.setFilter(str);
                    myPanel.initTableStatusText(str);
                } catch (BadLocationException exc) {
                    log.warn(exc);
                }
            });
        }
    }

    /**
     * Keeps a row when its own name, its parent's name or, for a group, any child's name matches
     * the pattern. A group therefore stays visible when only one of its children matches.
     */
    private static class MyFilter extends RowFilter<PTableModel, Integer> {
        private final SpeedSearchComparator myComparator = new SpeedSearchComparator(false);
        private String myPattern = "";

        /**
         * setFilter sets the pattern before installing the sorter, so rows are filtered with the
         * current text.
         */
        final void setPattern(@NotNull String pattern) {
            myPattern = pattern;
        }

        public boolean include(RowFilter.Entry<? extends PTableModel, ? extends Integer> entry) {
            // The first column holds the PTableItem for the row.
            PTableItem item = (PTableItem) entry.getValue(0);
            if (isMatch(item.getName())) return true;
            if (item.getParent() != null && isMatch(item.getParent().getName())) return true;
            if (item instanceof PTableGroupItem) {
                final PTableGroupItem group = (PTableGroupItem) item;
                for (PTableItem child : group.getChildren()) {
                    if (isMatch(child.getName())) return true;
                }
            }
            return false;
        }

        private boolean isMatch(@NotNull String text) {
            // A non-null list of matching fragments from the speed-search comparator counts as a
            // match.
            return myComparator.matchingFragments(myPattern, text) != null;
        }
    }

    /**
     * Filters the table rows by the given text; an empty string shows all rows again.
     */
    public void setFilter(@NotNull String filter) {
        // The selection is captured before the sorter changes, so that it can be restored once the
        // rows are reordered.
        int selectedRow = propertiesTable.getSelectedRow();
        PTableItem selectedItem = propertiesTable.getSelectedItem();

        if (filter.isEmpty()) {
            // With no sorter installed, every model row is shown.
            propertiesTable.setRowSorter(null);
        } else {
            myFilter.setPattern(filter);
            // The model is attached on every call, because a look-and-feel rebuild replaces both
            // the model and the sorter.
            myRowSorter.setModel(propertiesModel);
            myRowSorter.setRowFilter(myFilter);
            // Clearing the sort keys keeps the rows in model order, so only filtering takes
            // effect.
            myRowSorter.setSortKeys(null);
            propertiesTable.setRowSorter(myRowSorter);
        }

        propertiesTable.restoreSelection(selectedRow, selectedItem);
    }

    /**
     * Sets the message shown when no rows are visible: just "not found" for empty text, and "not
     * found" plus a palette search link while text is present.
     */
    final void initTableStatusText(String filter) {
        StatusText emptyText = propertiesTable.getEmptyText();

        if (StringUtil.isEmpty(filter)) {
            emptyText.clear();
            emptyText.appendText(message("TabularPropertiesEditor.propertiesNotFound"));
        } else if (emptyText.getSecondaryComponent().getCharSequence(false).length() <= 0) {

            if (StringUtil.isEmpty(emptyText.getText())) {
                emptyText.appendText(message("TabularPropertiesEditor.propertiesNotFound"));
            }
            emptyText.appendSecondaryText(message("TabularPropertiesEditor.searchInPalette"),
                    SimpleTextAttributes.LINK_ATTRIBUTES, inputEvent -> searchInPalette());
        }
    }

    /**
     * The table is replaced on each look-and-feel change, so a reference taken earlier points to
     * the discarded table afterwards.
     */
    public PTable getPropertiesTable() {
        return propertiesTable;
    }
}
