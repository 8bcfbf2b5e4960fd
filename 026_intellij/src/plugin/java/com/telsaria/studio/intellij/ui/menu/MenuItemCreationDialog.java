/*
 * Shows a dialog that collects one new menu entry: a screen, submenu, bean method, class or
 * separator. The dialog checks the entry against the existing menu tree and builds it as a
 * MenuItemModel under a chosen parent. The constructor builds the components and reads project
 * services, then calls init(), which wires the type radios and text fields and fills the combos.
 * doValidate copies the widgets into creationInfo through fillCreationInfo and rejects entries
 * that are incomplete or duplicated. doOKAction saves the caption message, and getMenuItem builds
 * the result from creationInfo alone. How the caption works depends on isCaptionFieldEnabled: with
 * it, a LocMessageField edits a key made from "menu_config."; without it, fillCreationInfo builds
 * a LocMessage keyed with "menu-config.".
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.telsaria.studio.backend.msg.MdResourceBundle;
import com.telsaria.studio.backend.util.FixHelper;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.intellij.documentation.CubaDocumentationManager;
import com.telsaria.studio.intellij.help.CubaHelpProvider;
import com.telsaria.studio.intellij.ui.DocumentAdapter;
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.ui.menu.MenuNodeCreationDialog.MenuItemCreationInfo;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MenuItemCreationDialog extends CubaDialogWrapper {

    /**
     * Supplies the screens listed in screenCombo, together with those of its base projects.
     */
    private StudioProject studioProject;
    /**
     * Resolves the documentation URL that getHelpId turns into a help id.
     */
    private CubaDocumentationManager cubaDocumentationManager;

    private JPanel contentPane;
    private JLabel screenLabel;
    private JLabel captionLabel;
    /**
     * Created in createUIComponents, because $$$setupUI$$$ adds it to the grid without
     * constructing it.
     */
    private SGroupScreenCombo screenCombo;
    private JLabel idLabel;
    private JTextField idText;
    private JLabel openTypeLabel;
    private ComboBox<MenuItem.OpenType> openTypeCombo;
    private JLabel shortcutLabel;
    private JTextField shortcutText;
    private JLabel styleNameLabel;
    private JTextField styleNameText;
    private JRadioButton screenRadio;
    private JRadioButton menuRadio;
    private JRadioButton separatorRadio;
    private JLabel beanLabel;
    private JLabel beanMethodLabel;
    private JTextField beanText;
    private JTextField beanMethodText;
    private JLabel classLabel;
    private JTextField classText;
    private JRadioButton beanRadio;
    private JRadioButton classRadio;
    /**
     * Lists the submenus that can act as parent; its leading null entry means the new item goes
     * directly under model.
     */
    private ComboBox<MenuItem> itemMenuCombo;

    /**
     * Holds captionField when the caption field is enabled; otherwise setupVisibility keeps it
     * hidden.
     */
    private JPanel captionPlaceholder;

    /**
     * Stays null unless isCaptionFieldEnabled is true, so every use of it is guarded by that flag.
     */
    LocMessageField captionField;

    /**
     * Starts as SCREEN to match screenRadio, which $$$setupUI$$$ preselects; changeItemType
     * replaces it.
     */
    private MenuItem.MenuItemType itemType = MenuItem.MenuItemType.SCREEN;

    /**
     * Maps each item type to the components it shows; setupVisibility hides the union of all lists
     * and then shows one of them.
     */
    private Map<MenuItem.MenuItemType, List<JComponent>> visibilityMap;
    /**
     * Optional screen id to preselect in screenCombo; null leaves the combo unselected.
     */
    private String screenId;
    /**
     * Parent preselected in itemMenuCombo; null leaves the empty top-level entry selected.
     */
    private MenuItem rootItem;
    /**
     * Root of the menu tree: it is searched for parent candidates and existing identifiers, and it
     * is the default parent in getMenuItem.
     */
    private MenuItem model;
    /**
     * Snapshot of the form that fillCreationInfo writes and that doValidate and getMenuItem read.
     */
    MenuItemCreationInfo creationInfo;
    /**
     * Main WEB module, whose main message pack receives the caption message.
     */
    Module module;
    private LocMessageLoader messageLoader;
    String messagePack;
    LocMessage captionMessage;

    /**
     * Result of the platform 7.2+ check; it is set before init() because initCaptionField and
     * setupVisibility depend on it.
     */
    private boolean isCaptionFieldEnabled;
    /**
     * Becomes true once the user commits in the message editor, after which updateLocMessageKey
     * stops overwriting the key.
     */
    boolean isCaptionChanged;

    public MenuItemCreationDialog(@NotNull Project project, @NotNull MenuItem model,
                                  MenuItem rootItem, String screenId) {
        super(project);
        // Builds every Swing component first, because the field setup below and init() reference
        // them.
        $$$setupUI$$$();
        this.visibilityMap = new HashMap<>();
        this.creationInfo = new MenuItemCreationInfo();
        this.model = model;
        this.studioProject = StudioProject.getInstance(project);
        this.cubaDocumentationManager = CubaDocumentationManager.getInstance(project);
        this.rootItem = rootItem;
        this.screenId = screenId;
        this.module = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB);
        this.messageLoader = LocMessageLoader.getInstance(project);
        this.messagePack = messageLoader.getMainMessagePack(this.module);
        this.isCaptionChanged = false;
        this.isCaptionFieldEnabled = PlatformVersion.platform_7_2_plus(project);

        // Turns on the help button; getHelpId supplies its target.
        myHelpAction.setEnabled(true);

        // Runs after all fields are assigned, since init() reads visibilityMap, model, module,
        // messagePack and the caption flag.
        init();

        setTitle(MdResourceBundle.message("MenuItemCreationDialog.title"));
    }

    /**
     * Same dialog with no screen preselected.
     */
    public MenuItemCreationDialog(@NotNull Project project, @NotNull MenuItem model, MenuItem rootItem) {
        this(project, model, rootItem, null);
    }

    /**
     * Same dialog with no preselected parent, so new items default to the top of model.
     */
    public MenuItemCreationDialog(@NotNull Project project, @NotNull MenuItem model) {
        this(project, model, null);
    }

    @Override
    protected void init() {
        super.init();

        // Lets the user type to jump to a matching entry in the long screen list.
        new ComboboxSpeedSearch(screenCombo);

        // Menu entries have no shortcut, screen, bean or class rows; fillCreationInfo likewise
        // stores a null shortcut for MENU.
        visibilityMap.put(MenuItem.MenuItemType.MENU,
                Arrays.asList(idLabel, idText, styleNameLabel, styleNameText,
                        captionPlaceholder, captionLabel));

        visibilityMap.put(MenuItem.MenuItemType.SCREEN,
                Arrays.asList(idLabel, idText, styleNameLabel, styleNameText,
                        shortcutLabel, shortcutText, openTypeLabel, openTypeCombo,
                        screenLabel, screenCombo, captionPlaceholder, captionLabel));

        visibilityMap.put(MenuItem.MenuItemType.BEAN,
                Arrays.asList(idLabel, idText, styleNameLabel, styleNameText,
                        shortcutLabel, shortcutText, beanLabel, beanText,
                        beanMethodLabel, beanMethodText, captionPlaceholder, captionLabel));

        visibilityMap.put(MenuItem.MenuItemType.CLASS,
                Arrays.asList(idLabel, idText, styleNameLabel, styleNameText,
                        shortcutLabel, shortcutText, classLabel, classText, captionPlaceholder, captionLabel));

        // A separator shows no fields at all; the type radios and the parent combo belong to no
        // list, so they always stay visible.
        visibilityMap.put(MenuItem.MenuItemType.SEPARATOR,
                Collections.emptyList());

        // Each action command is the enum name, which lets changeItemType recover the type with
        // valueOf.
        screenRadio.setActionCommand(MenuItem.MenuItemType.SCREEN.name());
        menuRadio.setActionCommand(MenuItem.MenuItemType.MENU.name());
        beanRadio.setActionCommand(MenuItem.MenuItemType.BEAN.name());
        classRadio.setActionCommand(MenuItem.MenuItemType.CLASS.name());
        separatorRadio.setActionCommand(MenuItem.MenuItemType.SEPARATOR.name());

        screenRadio.addActionListener(this::changeItemType);
        menuRadio.addActionListener(this::changeItemType);
        beanRadio.addActionListener(this::changeItemType);
        classRadio.addActionListener(this::changeItemType);
        separatorRadio.addActionListener(this::changeItemType);

        // Any edit to the id, bean, method or class fields can change the derived key, so each
        // edit recomputes it; the screen combo gets the same listener in initScreensCombo.
        idText.getDocument().addDocumentListener((DocumentAdapter) e -> updateLocMessageKey());

        beanText.getDocument().addDocumentListener((DocumentAdapter) e -> updateLocMessageKey());
        beanMethodText.getDocument().addDocumentListener((DocumentAdapter) e -> updateLocMessageKey());

        classText.getDocument().addDocumentListener((DocumentAdapter) e -> updateLocMessageKey());

        // initCaptionField must run before updateLocMessageKey, which writes into captionField.
        initCaptionField();
        initScreensCombo();
        initOpenTypeCombo();
        initMenuItemCombo();

        // Sets the starting key, then shows the rows for the initial SCREEN type.
        updateLocMessageKey();
        setupVisibility();
    }

    private void initCaptionField() {
        if (isCaptionFieldEnabled) {
            // Replaces the one-cell grid layout from $$$setupUI$$$ with a horizontal box so the
            // field fills the caption row.
            captionPlaceholder.setLayout(new BoxLayout(captionPlaceholder, BoxLayout.LINE_AXIS));
            captionField = new LocMessageField(project) {
                @Override
                protected LocMessageEditor createEditor() {
                    // A message with no values opens with the generated caption in every locale.
                    fillMessageIfNeeded(getLocMessage());
                    // After the edit dialog commits, the key it left is taken as the new message
                    // key.
                    return LocMessageEditor.editMessage(module, getLocMessage())
                            .inMessagePack(messagePack)
                            .withListener((key, pack) -> {
                                // Marks the caption as user-chosen so that later edits to id, bean
                                // or screen do not replace this key.
                                isCaptionChanged = true;
                                captionField.setMessageKey(key);
                            })
                            .build();
                }
            };

            // Points the field at the same module and pack that doOKAction saves into.
            captionField.setModule(module);
            captionField.setMessagePack(messagePack);
            captionPlaceholder.add(captionField);

            // When focus leaves the field, a hand-typed key whose message has no values gets the
            // generated caption in each locale.
            captionField.getTextField().addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                }

                @Override
                public void focusLost(FocusEvent e) {
                    fillMessageIfNeeded(captionField.getLocMessage());
                }
            });
        }
    }

    /**
     * Puts the initial focus on the parent chooser rather than on the first text field.
     */
    @Override
    public @Nullable JComponent getPreferredFocusedComponent() {
        itemMenuCombo.setFocusable(true);
        return itemMenuCombo;
    }

    @Nullable
    @Override
    protected String getHelpId() {
        // Builds the help id from the two help prefixes and the documentation URL of the menu.xml
        // page.
        String docUrl = cubaDocumentationManager.getDocumentationUrl("menu.xml.html");
        return CubaHelpProvider.CUBA_HELP_PREFIX + CubaHelpProvider.CUBA_URL_PREFIX + docUrl;
    }

    /**
     * Derives the id part of a message key. A non-blank Id field always wins; otherwise the id
     * comes from the selected type. SCREEN gives the selected screen's id. BEAN gives bean and
     * method joined by '#', so "reports" and "run" give "reports#run"; this needs both fields
     * non-blank. CLASS gives the class field text. In every other case, including MENU and
     * SEPARATOR with a blank Id, the id is the literal text "null".
     */
    private String getMessageKeyId() {
        String id = idText.getText();
        if (StringUtils.isBlank(id)) {
            id = "null";

            if (this.screenRadio.isSelected()) {
                Screen screen = this.screenCombo.getSelectedObject();
                if (screen != null) {
                    id = screen.getId();
                }
            } else if (this.beanRadio.isSelected()) {
                String bean = this.beanText.getText();
                String beanMethod = this.beanMethodText.getText();

                if (StringUtils.isNotBlank(bean) && StringUtils.isNotBlank(beanMethod)) {
                    id = bean + "#" + beanMethod;
                }
            } else if (this.classRadio.isSelected()) {
                String className = this.classText.getText();
                if (StringUtils.isNotBlank(className)) {
                    id = className;
                }
            }
        }

        return id;
    }

    private void initScreensCombo() {
        // Project screens come first, followed by those of each base project; duplicates are kept.
        List<Screen> allScreens = new ArrayList<>(studioProject.getScreens());
        StreamEx.of(studioProject.allBaseProjects()).flatCollection(BaseProject::getScreens)
                .forEach(allScreens::add);

        screenCombo.setItems(allScreens);
        // Preselects the screen whose id was passed to the constructor, if any.
        if (screenId != null) {
            allScreens.stream()
                    .filter(screen -> screenId.equals(screen.getId()))
                    .findFirst()
                    .ifPresent(screenCombo::selectItem);
        }

        screenCombo.setFocusable(true);
        // A new screen selection can change the derived key when the Id field is blank.
        screenCombo.addActionListener(e -> {
            updateLocMessageKey();
        });
    }

    /**
     * Keeps the caption key tied to the form until the user picks one. For example, the id
     * "reports" gives the key "menu_config.reports". Nothing happens when the caption field is
     * disabled, because captionField is null in that case.
     */
    private void updateLocMessageKey() {
        if (!this.isCaptionChanged && this.isCaptionFieldEnabled) {
            String messageKey = "menu_config." + getMessageKeyId();
            this.captionField.setMessageKey(messageKey);
        }
    }

    /**
     * Fills a message only when it has no values, and then puts the same caption into every
     * available locale. With the Screen radio selected, the caption comes from the selected
     * screen's id, or from the key when no screen is chosen. Otherwise it comes from the text
     * after the key's last dot, so "menu_config.reports#run" yields "reports#run" before
     * FixHelper.makeNaturalMessage runs. Declared final because the anonymous caption field and
     * its focus listener call it.
     */
    final void fillMessageIfNeeded(LocMessage message) {
        if (message == null) {
            return;
        }

        String key = message.getKey();
        if (message.getValues().isEmpty()) {
            // Uses a local lookup of the loader, which shadows the messageLoader field.
            LocMessageLoader messageLoader = LocMessageLoader.getInstance(project);
            Map<String, ?> loc = messageLoader.getAvailableLocales();

            String caption;

            if (this.screenRadio.isSelected()) {
                Screen screen = this.screenCombo.getSelectedObject();
                caption = StudioUtils.makeScreenNaturalCaption(screen != null ? screen.getId() : key, project);
            } else {
                caption = FixHelper.makeNaturalMessage(StringUtils.defaultString(StringUtils.substringAfterLast(key, "."), key));
            }

            for (String locale : loc.keySet()) {
                message.getValues().put(locale, caption);
            }
        }
    }

    public void initMenuItemCombo() {
        // The leading null entry stands for "no parent"; fillCreationInfo stores it as a null
        // parentNode, and getMenuItem then attaches to model.
        itemMenuCombo.addItem(null);

        // Offers only submenus that have a non-blank id; the callback returns true for every node.
        model.traverse(menuItem -> {
            if (StringUtils.isNotBlank(menuItem.getId()) && menuItem.isSubMenu()) {
                itemMenuCombo.addItem(menuItem);
            }
            return true;
        });

        if (this.rootItem != null) {
            itemMenuCombo.setSelectedItem(this.rootItem);
        }
    }

    private void initOpenTypeCombo() {
        // The leading null entry means no open type, and it is passed through as null.
        openTypeCombo.addItem(null);

        for (MenuItem.OpenType openType : MenuItem.OpenType.values()) {
            openTypeCombo.addItem(openType);
        }
    }

    /**
     * Recovers the type from the radio's action command, which init() set to the enum name.
     */
    private void changeItemType(ActionEvent e) {
        this.itemType = MenuItem.MenuItemType.valueOf(e.getActionCommand());
        setupVisibility();
    }

    private void setupVisibility() {
        // Hides first and shows afterwards, because a component such as idText appears in several
        // lists; showing one list alone would leave rows from the previous type visible.
        StreamEx.of(this.visibilityMap.values())
                .flatCollection(list -> list)
                .forEach(component -> component.setVisible(false));

        this.visibilityMap.get(this.itemType)
                .forEach(component -> component.setVisible(true));

        // Runs last so that it overrides the caption rows that the type's list just made visible.
        if (!this.isCaptionFieldEnabled) {
            captionPlaceholder.setVisible(false);
            captionLabel.setVisible(false);
        }
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // Refreshes creationInfo and captionMessage from the widgets, so every check below sees
        // current input.
        fillCreationInfo();

        // Collects the identifier of every non-separator node in model, for duplicate checks.
        Set<String> idSet = new HashSet<>();
        model.traverse(menuItem -> {
            if (menuItem.isSeparator()) {
                return true;
            }

            String itemIdentifier = menuItem.getItemIdentifier();
            if (StringUtils.isNotEmpty(itemIdentifier)) {
                idSet.add(itemIdentifier);
            }
            return true;
        });

        switch (creationInfo.itemType) {
            case SCREEN:
                if (StringUtils.isEmpty(creationInfo.screen)) {
                    return new ValidationInfo(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", "Screen"),
                            screenCombo);
                }
                // A screen that is already in the menu is allowed again only when an explicit id
                // tells the two entries apart.
                if (idSet.contains(creationInfo.screen) && StringUtils.isEmpty(creationInfo.id)) {
                    return new ValidationInfo(MdResourceBundle.message("MenuDesignPage.menuItemDuplicate"), screenCombo);
                }
                break;
            case MENU:
                if (StringUtils.isEmpty(creationInfo.id)) {
                    return new ValidationInfo(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", "Id"), idText);
                }
                break;
            case BEAN:
                if (StringUtils.isEmpty(creationInfo.bean)) {
                    return new ValidationInfo(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", "Bean"), beanText);
                }
                if (StringUtils.isEmpty(creationInfo.beanMethod)) {
                    return new ValidationInfo(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", "BeanMethod"),
                            beanMethodText);
                }
                break;
            case CLASS:
                if (StringUtils.isEmpty(creationInfo.fqn)) {
                    return new ValidationInfo(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", "Class"), classText);
                }
                break;
            default:
                break;
        }

        // Separators skip these checks. Other types compare the combined identifier from
        // MenuValidationUtils with the collected set; the resulting error is attached to no
        // component.
        if (this.itemType != MenuItem.MenuItemType.SEPARATOR) {
            String itemIdentifier = MenuValidationUtils.getItemIdentifier(
                    creationInfo.id,
                    creationInfo.screen,
                    creationInfo.bean,
                    creationInfo.beanMethod,
                    creationInfo.fqn
            );
            if (idSet.contains(itemIdentifier)) {
                return new ValidationInfo(MdResourceBundle.message("MenuDesignPage.menuItemDuplicate"), null);
            }

            // With the caption field on, an empty caption is rejected.
            if (isCaptionFieldEnabled && StringUtils.isEmpty(creationInfo.messageKey)) {
                return new ValidationInfo(MdResourceBundle.message("MenuItemCreationDialog.fieldRequired", "Caption"), captionField);
            }
        }

        return super.doValidate();
    }

    @Override
    protected void doOKAction() {
        // Saves the caption message into the module's main pack before the dialog closes; nothing
        // is saved when captionMessage is null.
        if (this.captionMessage != null) {
            LocMessageLoader messageLoader = LocMessageLoader.getInstance(project);
            messageLoader.saveMessage(module, messagePack, this.captionMessage);
        }

        super.doOKAction();
    }

    /**
     * Builds the item from creationInfo, which only fillCreationInfo sets, so doValidate must have
     * run. The chosen parent, or model when none is chosen, is cast to MenuItemModel and receives
     * the new item before its fields are set. Only the fields that apply to the type are copied; a
     * separator gets none.
     */
    public MenuItemModel getMenuItem() {
        MenuItemModel newItem = new MenuItemModel(creationInfo.getItemType());

        MenuItemModel selectedItem = (MenuItemModel) creationInfo.getParentNode();

        // The local rootItem is the actual parent and shadows the field of the same name.
        MenuItemModel rootItem = selectedItem == null ? (MenuItemModel) model : selectedItem;

        // Under a base parent that already has submenus, the new item records the id of the last
        // submenu as its insert-after point, so it is placed after the existing entries.
        if (rootItem.isBase() && rootItem.getSubmenus().size() > 0) {
            MenuItemModel lastItem = (MenuItemModel) rootItem.getSubmenus().get(rootItem.getSubmenus().size() - 1);
            newItem.setInsertAfter(lastItem.getId());
        }
        rootItem.addItem(newItem);

        switch (creationInfo.getItemType()) {
            case SCREEN:
                newItem.setScreen(creationInfo.getScreen());
                // The caption stored is the raw text held in creationInfo.messageKey.
                newItem.setCaption(creationInfo.messageKey);
                newItem.setStyleName(creationInfo.getStylename());
                newItem.setId(creationInfo.getId());
                newItem.setShortcut(creationInfo.getShortcut());
                newItem.setOpenType(creationInfo.getOpenType());
                break;
            case MENU:
                newItem.setId(creationInfo.getId());
                newItem.setCaption(creationInfo.messageKey);
                newItem.setStyleName(creationInfo.getStylename());
                break;
            case BEAN:
                newItem.setBean(creationInfo.getBean());
                newItem.setCaption(creationInfo.messageKey);
                newItem.setStyleName(creationInfo.getStylename());
                newItem.setId(creationInfo.getId());
                newItem.setBeanMethod(creationInfo.getBeanMethod());
                newItem.setShortcut(creationInfo.getShortcut());
                break;
            case CLASS:
                newItem.setFqn(creationInfo.getFqn());
                newItem.setCaption(creationInfo.messageKey);
                newItem.setStyleName(creationInfo.getStylename());
                newItem.setId(creationInfo.getId());
                newItem.setShortcut(creationInfo.getShortcut());
                break;
            case SEPARATOR:
                break;
            default:
                return null;
        }

        return newItem;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Returns the panel that $$$setupUI$$$ built; super.init() places it in the dialog.
        return contentPane;
    }

    /**
     * Copies the form into creationInfo and keeps captionMessage in step with the caption. Fields
     * that do not apply to the current type are set to null, so stale text from another type never
     * reaches getMenuItem.
     */
    private void fillCreationInfo() {
        creationInfo.itemType = this.itemType;
        creationInfo.parentNode = (MenuItem) itemMenuCombo.getSelectedItem();

        if (isCaptionFieldEnabled) {
            String stringValue = this.captionField.getText();

            creationInfo.messageKey = stringValue;

            if (!stringValue.startsWith("msg://") && !stringValue.startsWith("mainMsg://")) {
                this.captionMessage = null;
            } else {
                this.captionField.setMessageKey(stringValue);
                this.captionMessage = this.captionField.getLocMessage();
            }
        } else {
            // Without the caption field, the key is derived with the "menu-config." prefix. For
            // example, the id "reports" gives "menu-config.reports".
            String messageKey = "menu-config." + getMessageKeyId();

            if (this.captionMessage == null) {
                this.captionMessage = new LocMessage(messageKey);
            } else if (!Objects.equals(this.captionMessage.getKey(), messageKey)) {
                this.captionMessage.setKey(messageKey);
                this.captionMessage.getValues().clear();
            }
        }

        if (this.captionMessage != null && this.captionMessage.getValues().isEmpty()) {
            fillMessageIfNeeded(this.captionMessage);
        }

        // creationInfo.screen changes only while a screen is selected; with no selection it keeps
        // its earlier value.
        if (screenCombo.getSelectedObject() != null) {
            creationInfo.screen = itemType == MenuItem.MenuItemType.SCREEN ?
                    ((Screen) screenCombo.getSelectedObject()).getId() : null;
        }
        creationInfo.id = idText.getText();
        creationInfo.stylename = styleNameText.getText();
        // Shortcut, open type, bean, method and class are kept only for the types that show them,
        // and set to null otherwise.
        creationInfo.shortcut = itemType != MenuItem.MenuItemType.MENU ? shortcutText.getText() : null;
        creationInfo.openType = itemType == MenuItem.MenuItemType.SCREEN
                ? (MenuItem.OpenType) openTypeCombo.getSelectedItem() : null;
        creationInfo.bean = itemType == MenuItem.MenuItemType.BEAN ? beanText.getText() : null;
        creationInfo.beanMethod = itemType == MenuItem.MenuItemType.BEAN ? beanMethodText.getText() : null;
        creationInfo.fqn = itemType == MenuItem.MenuItemType.CLASS ? classText.getText() : null;
    }

    private void createUIComponents() {
        // Must exist before $$$setupUI$$$ adds it at grid row 2.
        screenCombo = new SGroupScreenCombo();
    }

    /**
     * Builds the dialog's component tree and layout.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        contentPane = new JPanel();
        // Two rows: the form panel on top and a spacer below that takes up extra height.
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        // The form grid uses 11 rows: the type radios, then parent, screen, id, caption, open
        // type, bean, bean method, class, shortcut and style name.
        panel1.setLayout(new GridLayoutManager(11, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        screenRadio = new JRadioButton();
        // Preselected to match the initial SCREEN value of itemType.
        screenRadio.setSelected(true);
        screenRadio.setText("Screen");
        panel2.add(screenRadio);
        menuRadio = new JRadioButton();
        menuRadio.setText("Menu");
        panel2.add(menuRadio);
        beanRadio = new JRadioButton();
        beanRadio.setEnabled(true);
        beanRadio.setText("Bean");
        panel2.add(beanRadio);
        classRadio = new JRadioButton();
        classRadio.setEnabled(true);
        classRadio.setText("Class");
        panel2.add(classRadio);
        separatorRadio = new JRadioButton();
        separatorRadio.setText("Separator");
        panel2.add(separatorRadio);
        screenLabel = new JLabel();
        screenLabel.setText("Screen:");
        panel1.add(screenLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        idLabel = new JLabel();
        idLabel.setText("Id:");
        panel1.add(idLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        idText = new JTextField();
        idText.setText("");
        // Text fields get a preferred width of 150 and may grow horizontally.
        panel1.add(idText, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        openTypeLabel = new JLabel();
        openTypeLabel.setText("Open type:");
        panel1.add(openTypeLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        openTypeCombo = new ComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        openTypeCombo.setModel(defaultComboBoxModel1);
        panel1.add(openTypeCombo, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        shortcutLabel = new JLabel();
        shortcutLabel.setText("Shortcut:");
        panel1.add(shortcutLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        styleNameLabel = new JLabel();
        styleNameLabel.setText("Style name:");
        panel1.add(styleNameLabel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        shortcutText = new JTextField();
        shortcutText.setText("");
        panel1.add(shortcutText, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        styleNameText = new JTextField();
        styleNameText.setText("");
        panel1.add(styleNameText, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        beanLabel = new JLabel();
        beanLabel.setText("Bean:");
        panel1.add(beanLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        beanMethodLabel = new JLabel();
        beanMethodLabel.setText("Bean method:");
        panel1.add(beanMethodLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        beanText = new JTextField();
        beanText.setText("");
        panel1.add(beanText, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        beanMethodText = new JTextField();
        beanMethodText.setText("");
        panel1.add(beanMethodText, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        classLabel = new JLabel();
        classLabel.setText("Class:");
        panel1.add(classLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        classText = new JTextField();
        classText.setText("");
        panel1.add(classText, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JLabel label1 = new JLabel();
        label1.setText("Menu item:");
        panel1.add(label1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        panel1.add(screenCombo, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        itemMenuCombo = new ComboBox();
        panel1.add(itemMenuCombo, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        captionPlaceholder = new JPanel();
        // initCaptionField replaces this layout when the caption field is enabled.
        captionPlaceholder.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(captionPlaceholder, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        captionLabel = new JLabel();
        captionLabel.setText("Caption:");
        panel1.add(captionLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        contentPane.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        // Grouping the five radios makes exactly one type selectable at a time.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(screenRadio);
        buttonGroup.add(menuRadio);
        buttonGroup.add(beanRadio);
        buttonGroup.add(classRadio);
        buttonGroup.add(separatorRadio);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same panel that createCenterPanel hands to the dialog.
        return contentPane;
    }

}
