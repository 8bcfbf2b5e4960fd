/*
 * Shows a searchable palette of screen components and puts the chosen one into the layout
 * designer. The search field calls searchComponents, which asks ItemComponentsStore for items that
 * pass a filter built from the screen type, platform version checks and the two include flags. It
 * then groups the matches into categories for the left list, and selecting a category fills the
 * item list in the center. An item reaches the design either through the Add to Design action
 * (Enter, double click or popup menu) or by dragging, and both paths build a new component with
 * createComponent. The designer given to the constructor supplies the project, screen and editor
 * tools that all these paths share.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.telsaria.studio.backend.model.ScreenType;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentSelecterImpl;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.intellij.ui.sd.designer.DnDUtil;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.dd.DefaultMutableTreeNodeTransferable;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBoxGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormField;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RadioButtonGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeDataGrid;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.BooleanFunction;
import com.intellij.util.ui.JBUI;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.tree.DefaultMutableTreeNode;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentPalette extends JPanel {
    /**
     * Shared logger, used by SearchField when reading the document text fails.
     */
    static Logger log = Logger.getInstance(ComponentPalette.class);

    private static final long serialVersionUID = 1L;

    private final SearchField searchField;
    private final JScrollPane myCategoryScrollPane;

    final Project project;
    private final CategoryList myCategoryList;
    final ItemList myItemList;

    private final CategoryListModel categoryListModel;
    private final ItemListModel itemListModel;
    /**
     * Sentinel category compared by identity in updateItemListModel and searchComponents; when it
     * is selected, updateItemListModel ignores its own items and shows getAllItems instead.
     */
    private final Category ALL_RESULTS_CATEGORY = new Category("All Results");

    final ActionGroup myActionGroup;

    final AddToDesignAction myAddToDesignAction;

    private final ComponentHelpAction componentHelpAction;

    /**
     * Both include flags are read inside the search filter, so changing them only takes effect on
     * the next searchComponents call.
     */
    private boolean includeMainWindowComponents = false;
    private LocCaptionProvider locCaptionProvider;

    ScreenLayoutDesigner designer;
    private boolean includeChartComponents;

    /**
     * Affects only later searches; call initSearchComponents or searchComponents to apply it.
     */
    public void setIncludeMainWindowComponents(boolean flag) {
        this.includeMainWindowComponents = flag;
    }
    public void setIncludeChartComponents(boolean flag) {
        this.includeChartComponents = flag;
    }

    /**
     * Changing the text fires the field's document listener, which reruns the search.
     */
    public void setTextToSearchField(String text) {
        searchField.setText(text);
    }

    /**
     * The two text checks are complementary, so with a non-null field exactly one search runs,
     * with empty or current text; force is passed through to the store unchanged. Selecting index
     * 0 afterwards fires categorySelectionChanged, which fills the item list.
     */
    public void initSearchComponents(boolean force) {
        if (searchField == null || StringUtils.isBlank(searchField.getText())) {
            searchComponents("", force);
        }
        if (searchField != null && StringUtils.isNotBlank(searchField.getText())) {
            searchComponents(searchField.getText(), force);
        }
        Category category = myCategoryList.getSelectedValue();
        if (category == null) {
            myCategoryList.setSelectedIndex(0);
        }
    }

    public ComponentPalette(ScreenLayoutDesigner designer) {
        super(new BorderLayout());
        ((BorderLayout) getLayout()).setVgap(5);
        this.designer = designer;
        this.project = designer.getProject();

        searchField = new SearchField();
        add(searchField, BorderLayout.NORTH);

        myCategoryList = new CategoryList();
        myItemList = new ItemList();

        myAddToDesignAction = new AddToDesignAction();
        // The help action receives a method reference, so it reads the selected item's class when
        // invoked, not at construction.
        componentHelpAction = new ComponentHelpAction(project, this::getSelectedClass);

        myActionGroup = createPopupActionGroup();

        myCategoryScrollPane = createScrollPane(myCategoryList);
        add(myCategoryScrollPane, BorderLayout.WEST);
        add(createScrollPane(myItemList), BorderLayout.CENTER);

        myCategoryList.addListSelectionListener(e -> categorySelectionChanged());

        categoryListModel = new CategoryListModel();
        myCategoryList.setModel(categoryListModel);

        itemListModel = new ItemListModel();
        myItemList.setModel(itemListModel);

        myItemList.setTransferHandler(new ItemTransferHandler());
        // Swing throws HeadlessException when drag is enabled in a headless environment, so drag
        // is only turned on with a display.
        if (!GraphicsEnvironment.isHeadless()) {
            myItemList.setDragEnabled(true);
        }
        // This listener only handles popup menus; the double-click listener is added separately in
        // registerKeyboardActions.
        myItemList.addMouseListener(createItemListMouseListener());

        // The caption provider is built once from the current screen and editor tools;
        // refreshLocCaptionProvider later updates only its editor tools.
        locCaptionProvider = new LocCaptionProvider(designer.getScreen(), new ComponentSelecterImpl(designer.getEditorTools()));

        registerKeyboardActions();
    }

    /**
     * Keeps the existing provider and pushes the designer's current editor tools into it; other
     * selecter types are left as they are.
     */
    public void refreshLocCaptionProvider() {
        LocCaptionProvider.ComponentSelecter componentSelecter = locCaptionProvider.getComponentSelecter();
        if (componentSelecter instanceof ComponentSelecterImpl) {
            ((ComponentSelecterImpl) componentSelecter).setEditorTools(designer.getEditorTools());
        }
    }

    private ActionGroup createPopupActionGroup() {
        DefaultActionGroup group = new DefaultActionGroup();
        group.add(myAddToDesignAction);
        group.add(componentHelpAction);
        return group;
    }

    private void registerKeyboardActions() {
        // Enter adds the item and Shift+F1 opens help while the list or one of its descendants has
        // focus.
        myItemList.registerKeyboardAction(e -> keyboardActionPerformed(e, myAddToDesignAction), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        myItemList.registerKeyboardAction(e -> keyboardActionPerformed(e, componentHelpAction), KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        myItemList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click routes to the same path as Enter, acting on the currently
                // selected item.
                if (e.getClickCount() == 2) {
                    keyboardActionPerformed(e, myAddToDesignAction);
                }
            }
        });
    }

    /**
     * Builds an AnActionEvent from the palette's data context. The source is used as the input
     * event only when it is itself an InputEvent, and null is passed otherwise.
     */
    final void keyboardActionPerformed(@NotNull EventObject e, @NotNull AnAction action) {
        DataContext dataContext = DataManager.getInstance().getDataContext(this);
        action.actionPerformed(
                AnActionEvent.createFromAnAction(action, (e.getSource() instanceof InputEvent) ? (InputEvent)e.getSource() : null, ActionPlaces.TOOLWINDOW_POPUP, dataContext)
        );
    }

    private MouseListener createItemListMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mousePressed(@NotNull MouseEvent event) {
                // The popup trigger is checked on both press and release because platforms differ
                // on which event reports it.
                if (event.isPopupTrigger()) {
                    showPopupMenu(event);
                }
            }

            @Override
            public void mouseReleased(@NotNull MouseEvent event) {
                if (event.isPopupTrigger()) {
                    showPopupMenu(event);
                }
            }

            private void showPopupMenu(@NotNull MouseEvent event) {
                // Selects the row nearest the pointer first, so the popup actions work on the
                // clicked item rather than the previous selection.
                myItemList.setSelectedIndex(myItemList.locationToIndex(event.getPoint()));
                ActionPopupMenu menu = ActionManager.getInstance().createActionPopupMenu(ActionPlaces.TOOLWINDOW_POPUP, myActionGroup);
                menu.getComponent().show(myItemList, event.getX(), event.getY());
            }
        };
    }

    /**
     * After a model update clears the selection, this reselects the first category, which fires
     * the listener again with a non-null value. On an empty list setSelectedIndex(0) does nothing.
     */
    private void categorySelectionChanged() {
        Category category = myCategoryList.getSelectedValue();
        if (category == null) {
            myCategoryList.setSelectedIndex(0);
            return;
        }
        updateItemListModel(category);
        // Preselects the first item so that Enter works right after switching categories.
        myItemList.setSelectedIndex(0);
    }

    private void updateItemListModel(@NotNull Category selectedCategory) {
        if (selectedCategory == ALL_RESULTS_CATEGORY) {
            itemListModel.update(getAllItems());
        } else {
            itemListModel.update(selectedCategory.getItems());
        }
    }

    /**
     * Concatenates each category's items in list order, which follows the sorted search results.
     */
    private List<Item> getAllItems() {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < categoryListModel.getSize(); i++) {
            items.addAll(categoryListModel.getElementAt(i).getItems());
        }
        return items;
    }

    private JScrollPane createScrollPane(JComponent list) {
        // Horizontal scrolling is off, so long captions are clipped; the unit increment is 50
        // pixels and the block increment 25.
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.getVerticalScrollBar().setUnitIncrement(50);
        scrollPane.getVerticalScrollBar().setBlockIncrement(25);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        return scrollPane;
    }

    public void searchComponents(@NotNull String search, boolean force) {
        boolean isEmptySearch = StringUtil.isEmpty(search);
        // The only wildcard is "*", which becomes ".*", and the text is wrapped to match anywhere.
        // For example, "but*on" becomes ".*but.*on.*", which matches "Button" case-insensitively.
        // Any other regex characters stay active.
        search = ".*" + search.replace("*", ".*") + ".*";
        Pattern pattern;
        try {
            pattern = Pattern.compile(search, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        } catch (Exception e) {
            return;
        }
        // Version checks run once per search, not once for each candidate item.
        boolean fl1 = PlatformVersion.platform_7_0_plus(project);
        boolean fl2 = PlatformVersion.platform_7_1_plus(project);
        ScreenType screenType = designer.getScreen().getType();
        List<Item> items = ItemComponentsStore.getInstance(project)
                .findItems(event -> {
                        if (!pattern.matcher(event.getCaption()).matches()) {
                            return false;
                        }
                        String category = event.getCategory();
                        Class clazz = event.getClazz();
                        if (ItemComponentsStore.DATA_CATEGORY.equals(category)) {
                            return screenType != ScreenType.OLD_SCREEN;
                        } else if (ItemComponentsStore.DATASOURCE_CATEGORY.equals(category)) {
                            return screenType == ScreenType.OLD_SCREEN;
                        } else if (ItemComponentsStore.CONTAINERS_CATEGORY.equals(category)) {
                            return (screenType == ScreenType.OLD_SCREEN || (clazz != RuntimePropertiesFrame.class && clazz != IFrame.class))
                                    && (clazz != JsComponent.class || fl1);
                        } else if (ItemComponentsStore.COMPONENTS_CATEGORY.equals(category)) {
                            if (clazz == FieldGroup.class || clazz == SearchPickerField.class || clazz == BulkEditor.class) {
                                return screenType == ScreenType.OLD_SCREEN;
                            } else if (clazz == RadioButtonGroup.class || clazz == CheckBoxGroup.class || clazz == TreeDataGrid.class || clazz == Form.class || clazz == FormColumn.class) {
                                return fl1;
                            } else if (clazz == FormField.class) {
                                return fl2;
                            }
                        } else if (ItemComponentsStore.MAIN_WINDOW_CATEGORY.equals(category)) {
                            return includeMainWindowComponents;
                        } else if (ItemComponentsStore.CHARTS_CATEGORY.equals(category)) {
                            return includeChartComponents;
                        }
                        return true;
                }, locCaptionProvider, designer.getScreen().getModule(), force);
        // Items are sorted before grouping, so categories appear in the order of their first
        // sorted item, and each category keeps its items in sorted order.
        items.sort(Item::compareTo);
        List<Category> categories = new ArrayList<>();
        // "All Results" comes first when there is search text, or when nothing matched, so the
        // list is never empty. An empty search with matches shows only real categories, while
        // "xyz" with no matches shows just "All Results".
        if (!isEmptySearch || items.isEmpty()) {
            categories.add(ALL_RESULTS_CATEGORY);
        }
        for (Item item : items) {
            Category category = findCategoryOrCreate(categories, item.getCategory());
            category.getItems().add(item);
        }
        List<Integer> itemsCountInCategory = new ArrayList<>();
        // Counts are collected only for non-empty searches, with one entry per category in the
        // same order. For "All Results" the count is the total number of matching items.
        if (!isEmptySearch) {
            for (Category category : categories) {
                if (category == ALL_RESULTS_CATEGORY) {
                    itemsCountInCategory.add(items.size());
                } else {
                    itemsCountInCategory.add(category.getItems().size());
                }
            }
        }
        categoryListModel.update(categories, itemsCountInCategory);
        if (categories.isEmpty()) {
            itemListModel.update(Collections.emptyList());
        } else {
            // With no category selected, the item list is left alone here; initSearchComponents or
            // the selection listener fills it once a category is selected.
            Category selectedValue = myCategoryList.getSelectedValue();
            if (selectedValue != null) {
                updateItemListModel(selectedValue);
            }
        }
    }

    @NotNull
    private Category findCategoryOrCreate(List<Category> categories, String categoryName) {
        Category category = StreamEx.of(categories)
                .findFirst(c -> categoryName.equals(c.getName()))
                .orElse(null);
        if (category == null) {
            category = new Category(categoryName);
            categories.add(category);
        }
        return category;
    }

    /**
     * Returns null when no item is selected; the help action uses this.
     */
    private Class<?> getSelectedClass() {
        Item selectedValue = myItemList.getSelectedValue();
        return selectedValue == null ? null : selectedValue.getClazz();
    }

    /**
     * Adds the selected palette item to the first selected component of the design.
     */
    class AddToDesignAction extends AnAction {
        AddToDesignAction() {
            super("Add to Design");
            setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            addComponentToModel();
        }

        @Override
        public void update(@NotNull AnActionEvent event) {
            // Always enabled, even with nothing selected; addComponentToModel checks that case
            // itself.
            event.getPresentation().setEnabled(true);
        }

        /**
         * Silently does nothing when no palette item is selected, the editor has no hierarchy, or
         * no design component is selected. Only the first selected component becomes the parent,
         * and -1 is passed as the index.
         */
        private void addComponentToModel() {
            Item item = myItemList.getSelectedValue();
            if (item == null) {
                return;
            }
            ComponentHierarchy hierarchy = designer.getEditorTools().getComponentHierarchy();
            if (hierarchy == null) {
                return;
            }
            Component component = hierarchy.getSelectedComponents().stream().findFirst().orElse(null);
            if (component == null) {
                return;
            }
            Component newComponent = createComponent(item);
            // The insertion and the screenChanged notification run together inside
            // UiWrapper.computeComponent, with the parent component passed to it.
            UiWrapper.computeComponent(component, () -> {
                hierarchy.addComponent(newComponent, -1, component, null);
                hierarchy.screenChanged();
                return null;
            });
        }
    }

    /**
     * Each call makes a new component and stores its simple name as "componentName" user data. The
     * cast assumes that ComponentInitializer returns an AbstractComponent.
     */
    final Component createComponent(Item item) {
        Component component = ComponentInitializer.createNewComponent(item.getClazz(), item.getLocCaptionProvider(), item.getModule());
        FormHelper.putUserData((AbstractComponent) component, "componentName", ComponentModelMapper.getComponentSimpleName(component));
        return component;
    }

    /**
     * Transfer handler for dragging palette items into the design.
     */
    class ItemTransferHandler extends TransferHandler {
        @Override
        public int getSourceActions(JComponent comp) {
            return COPY_OR_MOVE;
        }

        @Override
        @Nullable
        protected Transferable createTransferable(@NotNull JComponent component) {
            Item item = myItemList.getSelectedValue();
            if (item == null) {
                return null;
            }

            DumbService dumbService = DumbService.getInstance(project);
            if (dumbService.isDumb()) {
                CubaNotificationsManager.showNotification("Dragging from the Palette is not available while indices are updating.", project);
                return null;
            }
            Component newComponent = createComponent(item);
            ComponentTreeNode dragSource = new ComponentTreeNode(newComponent);
            // The node is flagged as new from the palette, so it can be told apart from a node
            // that holds a component already in the design.
            dragSource.setNewFromPalette(true);
            DnDUtil.initTransferableImage(this, dragSource);
            return new DefaultMutableTreeNodeTransferable(new DefaultMutableTreeNode[]{dragSource});
        }
    }

    /**
     * Component search field.
     */
    public class SearchField extends SearchTextField {
        public SearchField() {
            // Search history is kept under this key.
            super(true, "COMPONENT_SEARCH_HISTORY");
            JBTextField textEditor = getTextEditor();

            textEditor.putClientProperty("JTextField.Search.GapEmptyText", JBUI.scale(-1));
            // The status text is shown only while the field is empty.
            textEditor.putClientProperty("StatusVisibleFunction", (BooleanFunction<JBTextField>) field -> field.getText().isEmpty());
            textEditor.setBorder(JBUI.Borders.empty());

            // Enter reruns the search with the current text; the document listener below also
            // reruns it after every edit, so typing searches on each keystroke.
            textEditor.addActionListener(e -> {
                String text = textEditor.getText();
                searchComponents(text, false);
            });
            addDocumentListener((DocumentAdapter) e -> {
                try {
                    // Reads the whole document; a BadLocationException is only logged, and no
                    // search runs for that edit.
                    String text = e.getDocument().getText(0, e.getDocument().getLength());
                    searchComponents(text, false);
                } catch (BadLocationException ex) {
                    log.warn(ex);
                }
            });
        }
    }
}
