/*
 * Swing panel with a search field, a category list and an item list, used to pick components for
 * the screen designer. activate stores the designer and a caption provider and sets the
 * main-window and chart flags from the screen and project. It then rebuilds the lists through
 * searchComponents, which returns without changes while no designer is set, as after deactivate.
 * searchComponents asks ItemComponentsStore for items that pass a case-insensitive caption pattern
 * plus screen-type and platform-version rules, then groups them into categories. Selecting a
 * category fills the item list, and items reach the design through Enter, double-click, the popup
 * menu or drag via ItemTransferHandler, with createComponent building each instance.
 */
package com.telsaria.studio.intellij.ui.sd.designer.palette;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.ScreenType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentInitializer;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentModelMapper;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentSelecterImpl;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenDesignerComponent;
import com.telsaria.studio.intellij.ui.sd.designer.ScreenLayoutDesigner;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponents;
import com.telsaria.studio.intellij.ui.sd.designer.meta.StudioComponentsHelper;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.sd.layout.LocCaptionProvider;
import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;
import com.telsaria.studio.ui.sd.layout.gui.impl.CheckBoxGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.FieldGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.FormField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Fragment;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.JsComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.RadioButtonGroup;
import com.telsaria.studio.ui.sd.layout.gui.impl.ResizableTextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.RuntimePropertiesFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeDataGrid;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioComponentInfo;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioFacet;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.UserActionsButton;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiClass;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Component;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComponentPalette extends JPanel implements ScreenDesignerComponent {
    static Logger log = Logger.getInstance(ComponentPalette.class);
    private static final long serialVersionUID = 1L;

    private final SearchField searchField;

    final Project project;

    final CategoryList myCategoryList;
    final ItemList myItemList;
    private final CategoryListModel categoryListModel;
    private final ItemListModel itemListModel;
    /**
     * Recognised by reference (==) in updateItemListModel and searchComponents, never by name. A
     * store category that happens to share this caption is therefore treated as an ordinary
     * category.
     */
    private final Category ALL_RESULTS_CATEGORY = new Category("All Results");

    final ActionGroup myActionGroup;
    final AddToDesignAction myAddToDesignAction;
    private final ComponentHelpAction componentHelpAction;

    /**
     * Gates MAIN_WINDOW_CATEGORY in searchComponents. activate sets it from screen.isMain().
     */
    private boolean includeMainWindowComponents = false;

    @Nullable
    private LocCaptionProvider locCaptionProvider;

    @Nullable
    private ScreenLayoutDesigner designer;
    /**
     * Gates CHARTS_CATEGORY in searchComponents. activate sets it from the project's base
     * projects.
     */
    private boolean includeChartComponents;

    public void setIncludeMainWindowComponents(boolean includeMainWindowComponents) {
        this.includeMainWindowComponents = includeMainWindowComponents;
    }

    public void setIncludeChartComponents(boolean includeChartComponents) {
        this.includeChartComponents = includeChartComponents;
    }

    /**
     * Exactly one of the two searches runs: blank text lists everything, otherwise the typed text
     * filters. If the category list still has no selection afterwards, the first category is
     * selected, which fills the item list through categorySelectionChanged.
     */
    public void initSearchComponents(boolean initScreenComponents) {
        if (searchField == null || StringUtils.isBlank(searchField.getText())) {
            searchComponents("", initScreenComponents);
        }
        if (searchField != null && StringUtils.isNotBlank(searchField.getText())) {
            searchComponents(searchField.getText(), initScreenComponents);
        }
        if (myCategoryList.getSelectedValue() == null) {
            myCategoryList.setSelectedIndex(0);
        }
    }

    public ComponentPalette(Project project) {
        BorderLayout paletteLayout = new BorderLayout();
        paletteLayout.setVgap(5);
        setLayout(paletteLayout);

        this.project = project;

        searchField = new SearchField(this);
        add(searchField, BorderLayout.NORTH);

        myCategoryList = new CategoryList();
        myItemList = new ItemList();

        // Both actions must exist before createPopupActionGroup, which adds them to the popup
        // group.
        myAddToDesignAction = new AddToDesignAction(this);
        // The supplier reads the item selection each time help is invoked, not once at
        // construction.
        componentHelpAction = new ComponentHelpAction(project, () -> ComponentHelpAction.ComponentClassInfo.fromItem(myItemList.getSelectedValue()));
        myActionGroup = createPopupActionGroup();

        add(createScrollPane(myCategoryList), BorderLayout.WEST);
        add(createScrollPane(myItemList), BorderLayout.CENTER);

        myCategoryList.addListSelectionListener(e -> categorySelectionChanged());

        categoryListModel = new CategoryListModel();
        myCategoryList.setModel(categoryListModel);

        itemListModel = new ItemListModel();
        myItemList.setModel(itemListModel);
        myItemList.setTransferHandler(new ItemTransferHandler(this));
        // JList.setDragEnabled throws HeadlessException in a headless environment, so drag is
        // enabled only with a display.
        if (!GraphicsEnvironment.isHeadless()) {
            myItemList.setDragEnabled(true);
        }
        // Opens the popup menu. registerKeyboardActions adds a second mouse listener for
        // double-click.
        myItemList.addMouseListener(createItemListMouseListener());

        registerKeyboardActions();
    }

    @Override
    public void deactivate() {
        designer = null;
        locCaptionProvider = null;
    }

    /**
     * A designer whose screen is null is ignored entirely, so the previous designer and caption
     * provider stay in place.
     */
    @Override
    public void activate(@NotNull ScreenLayoutDesigner designer) {
        Screen screen = designer.getScreen();
        if (screen == null) {
            return;
        }

        this.designer = designer;
        locCaptionProvider = new LocCaptionProvider(screen, new ComponentSelecterImpl(project));

        setIncludeMainWindowComponents(screen.isMain());
        // Chart items are offered only when some base project has the artifact group
        // "com.telsaria.charts".
        setIncludeChartComponents(StudioProject.getInstance(project).allBaseProjects().stream()
                .anyMatch(it -> "com.telsaria.charts".equals(it.getArtifactGroup())));

        // Passes true as searchOnlyScreenComponents, and the current search text is kept.
        initSearchComponents(true);
    }

    private ActionGroup createPopupActionGroup() {
        DefaultActionGroup result = new DefaultActionGroup();
        result.add(myAddToDesignAction);
        result.add(componentHelpAction);

        return result;
    }

    /**
     * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires these bindings while focus is on the list or inside
     * it. Enter adds the selected item and Shift+F1 opens help for it.
     */
    private void registerKeyboardActions() {
        myItemList.registerKeyboardAction(e -> {
                    keyboardActionPerformed(e, myAddToDesignAction);
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        myItemList.registerKeyboardAction(e -> {
                    keyboardActionPerformed(e, componentHelpAction);
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_DOWN_MASK),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        myItemList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double click adds the item. Single clicks just change the selection.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    keyboardActionPerformed(e, myAddToDesignAction);
                }
            }
        });
    }

    /**
     * Calls actionPerformed directly with a freshly built event, so the action's update is
     * skipped. The panel's data context is used, and the input event is passed only when the
     * event's source is itself an InputEvent, otherwise null.
     */
    final void keyboardActionPerformed(@NotNull EventObject e, @NotNull AnAction action) {
        DataManager dataManager = DataManager.getInstance();
        DataContext dataContext = dataManager.getDataContext(this);
        InputEvent inputEvent = e.getSource() instanceof InputEvent ? (InputEvent) e.getSource() : null;
        AnActionEvent event = AnActionEvent.createFromAnAction(action, inputEvent, ActionPlaces.TOOLWINDOW_POPUP, dataContext);

        action.actionPerformed(event);
    }

    private MouseListener createItemListMouseListener() {
        return new PopupHandler() {
            @Override
            public void invokePopup(java.awt.Component component, int x, int y) {
                ActionPopupMenu popup = ActionManager.getInstance().createActionPopupMenu(ActionPlaces.TOOLWINDOW_POPUP, myActionGroup);
                popup.getComponent().show(component, x, y);
            }
        };
    }

    /**
     * A null selection falls back to the first category. That setSelectedIndex call fires this
     * listener again, which then loads the items. After loading, the first item is selected.
     */
    private void categorySelectionChanged() {
        Category selectedValue = myCategoryList.getSelectedValue();

        if (selectedValue == null) {
            myCategoryList.setSelectedIndex(0);
            return;
        }
        updateItemListModel(selectedValue);
        myItemList.setSelectedIndex(0);
    }

    private void updateItemListModel(@NotNull Category selectedCategory) {
        // Identity check: the synthetic category holds no items of its own, so it shows the union
        // of all categories.
        if (selectedCategory == ALL_RESULTS_CATEGORY) {
            itemListModel.update(getAllItems());
        }
        else {
            itemListModel.update(selectedCategory.getItems());
        }
    }

    /**
     * Items are concatenated in category-list order, so the all-results view stays grouped by
     * category.
     */
    private List<Item> getAllItems() {
        List<Item> result = new ArrayList<>();
        for (int i = 0; i < categoryListModel.getSize(); i++) {
            Category category = categoryListModel.getElementAt(i);
            result.addAll(category.getItems());
        }
        return result;
    }

    private JScrollPane createScrollPane(JComponent comp) {
        JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(comp, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Vertical scrolling only: one arrow step moves 50 pixels and one page step 25.
        scrollPane.getVerticalScrollBar().setUnitIncrement(50);
        scrollPane.getVerticalScrollBar().setBlockIncrement(25);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        return scrollPane;
    }

    @Nullable
    public ScreenLayoutDesigner getDesigner() {
        return designer;
    }

    /**
     * Rebuilds both list models from the store. Only '*' is turned into a wildcard, and the text
     * is otherwise used as a regex wrapped in ".*….*". For example, "text*field" becomes
     * ".*text.*field.*", which matches "TextField" and "Text Field" in any case.
     */
    public void searchComponents(@NotNull String search, boolean searchOnlyScreenComponents) {
        if (designer == null) {
            return;
        }

        boolean searchIsEmpty = StringUtil.isEmpty(search);
        String pattern = ".*" + search.replace("*", ".*") + ".*";
        Pattern compiledPattern;
        try {
            // Text that is not a valid regex, such as "(", makes the method return and leaves the
            // lists as they were.
            compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        catch (Exception e) {
            return;
        }

        boolean versionIs7_0_plus = PlatformVersion.platform_7_0_plus(project);
        boolean versionIs7_1_plus = PlatformVersion.platform_7_1_plus(project);

        // getScreen() is non-null here because activate stores a designer only when its screen is
        // non-null.
        ScreenType screenType = designer.getScreen().getType();

        List<Item> allItems = ItemComponentsStore.getInstance(project).findItems((item) -> {
            if (!compiledPattern.matcher(item.getCaption()).matches()) {
                return false;
            }

            String category = item.getCategory();
            Class clazz = item.getClazz();
            // Data items appear only on new-style screens and datasource items only on OLD_SCREEN,
            // so each screen type sees just one of these two categories.
            if (ItemComponentsStore.DATA_CATEGORY.equals(category)) {
                return screenType != ScreenType.OLD_SCREEN;
            }
            else if (ItemComponentsStore.DATASOURCE_CATEGORY.equals(category)) {
                return screenType == ScreenType.OLD_SCREEN;
            }
            else if (ItemComponentsStore.CONTAINERS_CATEGORY.equals(category)) {
                // RuntimePropertiesFrame and IFrame only on OLD_SCREEN, JsComponent only on 7.0+,
                // Fragment only on new screens. For example, Fragment on OLD_SCREEN passes the
                // first two clauses but fails the last, so it is hidden.
                return (screenType == ScreenType.OLD_SCREEN ||
                        clazz != RuntimePropertiesFrame.class &&
                        clazz != IFrame.class) &&
                        (clazz != JsComponent.class || versionIs7_0_plus) &&
                        (clazz != Fragment.class || screenType != ScreenType.OLD_SCREEN);
            }
            else if (ItemComponentsStore.COMPONENTS_CATEGORY.equals(category)) {
                if (clazz == FieldGroup.class
                        || clazz == SearchPickerField.class
                        || clazz == BulkEditor.class) {
                    // don't show deprecated components
                    return screenType == ScreenType.OLD_SCREEN;
                }
                else if (clazz == RadioButtonGroup.class
                        || clazz == CheckBoxGroup.class
                        || clazz == TreeDataGrid.class
                        || clazz == ResizableTextArea.class) {
                    // These newer components need platform 7.0+ regardless of screen type.
                    return versionIs7_0_plus;
                }
                else if (clazz == Form.class
                        || clazz == FormColumn.class) {
                    return screenType != ScreenType.OLD_SCREEN;
                }
                else if (clazz == FormField.class) {
                    // FormField needs both 7.1+ and a new-style screen. Other component classes
                    // fall through to the final return true.
                    return versionIs7_1_plus && screenType != ScreenType.OLD_SCREEN;
                }
            }
            else if (ItemComponentsStore.MAIN_WINDOW_CATEGORY.equals(category)) {
                // Main-window items appear only for main screens, and UserActionsButton
                // additionally needs 7.1+.
                return includeMainWindowComponents
                        && (clazz != UserActionsButton.class || versionIs7_1_plus);
            }
            else if (ItemComponentsStore.CHARTS_CATEGORY.equals(category)) {
                return includeChartComponents;
            }
            // Items in any other category, and component classes not listed above, are always
            // shown.
            return true;
        }, locCaptionProvider, designer.getScreen().getModule(), searchOnlyScreenComponents);

        // Sorting before grouping means categories are created in the order their first item
        // appears in the sorted list.
        allItems.sort(Item::compareTo);

        List<Category> newCategories = new ArrayList<>();

        // The all-results category goes first while searching, and also when nothing matched, so
        // the list then shows one empty category instead of none.
        if (!searchIsEmpty || allItems.isEmpty()) {
            newCategories.add(ALL_RESULTS_CATEGORY);
        }
        for (Item item : allItems) {
            Category category = findCategoryOrCreate(newCategories, item.getCategory());
            category.getItems().add(item);
        }

        List<Integer> indices = new ArrayList<>();

        // Counts are produced only while searching, one per category in list order, with
        // all-results showing the total. For example, 3 container matches and 2 component matches
        // give [5, 3, 2].
        if (!searchIsEmpty) {
            for (Category category : newCategories) {
                if (category == ALL_RESULTS_CATEGORY) {
                    indices.add(allItems.size());
                }
                else {
                    indices.add(category.getItems().size());
                }
            }
        }

        categoryListModel.update(newCategories, indices);
        if (newCategories.isEmpty()) {
            itemListModel.update(Collections.emptyList());
        }
        else {
            // Reloads the item list from whichever category is selected once the category model
            // has been replaced.
            Category selectedValue = myCategoryList.getSelectedValue();
            if (selectedValue != null) {
                updateItemListModel(selectedValue);
            }
        }
    }

    @NotNull
    private Category findCategoryOrCreate(List<Category> categories, String category) {
        // Matches by name and takes the first hit. Otherwise a new category is appended, so each
        // name appears at most once in the list.
        Category result = StreamEx.of(categories).findFirst(it -> category.equals(it.getName())).orElse(null);
        if (result == null) {
            result = new Category(category);
            categories.add(result);
        }

        return result;
    }

    /**
     * Items with a PsiClass become metadata-driven components, and their class must extend
     * StudioGuiComponent or StudioFacet, otherwise IllegalArgumentException is thrown. They carry
     * the item's caption provider under "locCaptionProvider", are initialised through
     * StudioComponents and take the item's icon. Items without a PsiClass are built by
     * ComponentInitializer from the class, caption provider and module, and are tagged with their
     * simple name under "componentName".
     */
    final Component createComponent(Item item) {
        PsiClass psiClass = item.getPsiClass();
        if (psiClass != null) {

            StudioComponent component;
            if (StudioGuiComponent.class.isAssignableFrom(item.getClazz())) {
                // The GUI-component and facet branches read their metadata with different
                // annotation names. A facet is constructed directly from that metadata rather than
                // through the helper.
                StudioComponentInfo studioComponentInfo = StudioComponentsHelper.getStudioComponentInfo(psiClass, "com.telsaria.cuba.gui.meta.StudioComponent");
                component = StudioComponentsHelper.createStudioGuiComponent(
                        studioComponentInfo.xmlName,
                        studioComponentInfo.xmlns,
                        studioComponentInfo.xmlnsPrefix,
                        studioComponentInfo.documentationURL,
                        studioComponentInfo.defaultProperty,
                        psiClass);
            }
            else if (StudioFacet.class.isAssignableFrom(item.getClazz())) {
                StudioComponentInfo studioComponentInfo = StudioComponentsHelper.getStudioComponentInfo(psiClass, "com.telsaria.cuba.gui.meta.StudioFacet");
                component = new StudioFacet(
                        studioComponentInfo.xmlName,
                        studioComponentInfo.xmlns,
                        studioComponentInfo.xmlnsPrefix,
                        studioComponentInfo.documentationURL,
                        studioComponentInfo.defaultProperty,
                        studioComponentInfo.classQualifiedName
                );
            }
            else {
                throw new IllegalArgumentException("Invalid item class");
            }

            Map<String, Object> data = new HashMap<>();
            data.put("locCaptionProvider", item.getLocCaptionProvider());
            ((AbstractComponent) component).setData(data);

            StudioComponents.getInstance(project).initComponent(
                    component, psiClass, true, null);

            component.setStudioIcon(item.getIcon());

            return component;
        }
        else {
            Component component = ComponentInitializer.createNewComponent(
                    item.getClazz(),
                    item.getLocCaptionProvider(),
                    item.getModule()
            );
            FormHelper.putUserData((AbstractComponent) component, "componentName", ComponentModelMapper.getComponentSimpleName(component));
            return component;
        }
    }
}
