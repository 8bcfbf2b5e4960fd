/*
 * Shows a dialog in which the user picks the kind of menu item to add (screen, menu, bean, class
 * or separator) and fills in that kind's fields. The radio buttons set the current item type,
 * which decides which labels and inputs are visible. On each validation the form is copied into
 * one shared MenuItemCreationInfo, checked for the fields required by the type, and checked
 * against the identifiers already present in the menu tree model. Callers read the captured values
 * through getCreationInfo.
 */
package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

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

import static com.telsaria.studio.backend.msg.MdResourceBundle.message;

public class MenuNodeCreationDialog extends DialogWrapper {
    private StudioProject studioProject;

    private JPanel contentPane;
    private JLabel screenLabel;
    private ComboBox<String> screenCombo;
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
     * Starts as SCREEN to match the radio button that setupUI preselects; it decides both
     * visibility and which fields fillCreationInfo keeps.
     */
    private MenuItem.MenuItemType itemType = MenuItem.MenuItemType.SCREEN;
    /**
     * For each item type, the labels and inputs shown while that type is selected. SEPARATOR maps
     * to an empty list, so every field is hidden for it.
     */
    private Map<MenuItem.MenuItemType, List<JComponent>> visibilityMap;
    private MenuTreeModel model;

    /**
     * One result object reused across validation runs. Each doValidate overwrites it from the
     * current form, so it reflects the last validated state rather than the live inputs.
     */
    private MenuItemCreationInfo creationInfo;

    public MenuNodeCreationDialog(@NotNull Project project, @NotNull MenuTreeModel model) {
        super(project);

        // Components must exist before init, which registers listeners on them, fills the combos
        // and hands contentPane to the dialog.
        setupUI();

        // Created before init, which fills visibilityMap and whose setupVisibility reads it.
        visibilityMap = new HashMap<>();
        creationInfo = new MenuItemCreationInfo();

        this.model = model;
        // Assigned before init because initScreensCombo reads the project's screens.
        this.studioProject = StudioProject.getInstance(project);

        init();

        setTitle(message("MenuItemCreationDialog.title"));
    }

    @Override
    protected void init() {
        // The parent init builds the dialog and asks createCenterPanel for its content, which is
        // the contentPane from setupUI.
        super.init();

        // Every type except SEPARATOR shows id and style name; MENU adds nothing more, and SCREEN,
        // BEAN and CLASS also show a shortcut plus their own fields.
        visibilityMap.put(MenuItem.MenuItemType.MENU, Arrays.asList(
                idLabel, idText, styleNameLabel, styleNameText));
        visibilityMap.put(MenuItem.MenuItemType.SCREEN, Arrays.asList(
                idLabel, idText, styleNameLabel, styleNameText,
                shortcutLabel, shortcutText, openTypeLabel, openTypeCombo,
                screenLabel, screenCombo));
        visibilityMap.put(MenuItem.MenuItemType.BEAN, Arrays.asList(
                idLabel, idText, styleNameLabel, styleNameText, shortcutLabel, shortcutText,
                beanLabel, beanText,
                beanMethodLabel, beanMethodText));
        visibilityMap.put(MenuItem.MenuItemType.CLASS, Arrays.asList(
                idLabel, idText, styleNameLabel, styleNameText, shortcutLabel, shortcutText,
                classLabel, classText));
        visibilityMap.put(MenuItem.MenuItemType.SEPARATOR, Collections.emptyList());

        // Each action command is the enum constant's name, so changeItemType can map the clicked
        // button back with valueOf.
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

        // setupVisibility runs last, once the map is filled, so the initial SCREEN layout hides
        // the fields of the other types.
        initScreensCombo();
        initOpenTypeCombo();
        setupVisibility();
    }

    /**
     * Combines the project's own screens with the screens of all base projects, then sorts them.
     * Because false sorts before true, the result lists project screens first and BaseScreen
     * instances after them, each group ordered by toString. A base screen therefore comes after
     * every project screen whatever its text. Only the ids go into the combo.
     */
    private void initScreensCombo() {
        // A new list is built so that appending and sorting leave the project's own collection
        // untouched.
        List<Screen> screens = new ArrayList<>(studioProject.getScreens());
        StreamEx.of(studioProject.allBaseProjects())
                .flatCollection(BaseProject::getScreens)
                .forEach(screens::add);
        screens.sort(Comparator.<Screen, Boolean>comparing(o -> o instanceof BaseScreen)
                .thenComparing(Screen::toString));

        screens.stream()
                .map(Screen::getId)
                .forEach(screenCombo::addItem);
    }

    private void initOpenTypeCombo() {
        // A leading null entry lets the user leave the open type unset; with no other selection,
        // fillCreationInfo passes null on as the open type.
        openTypeCombo.addItem(null);
        for (MenuItem.OpenType value : MenuItem.OpenType.values()) {
            openTypeCombo.addItem(value);
        }
    }

    private void changeItemType(ActionEvent e) {
        // Every radio's command was set from an enum name in init, so valueOf always finds a
        // constant here.
        itemType = MenuItem.MenuItemType.valueOf(e.getActionCommand());

        setupVisibility();
    }

    private void setupVisibility() {
        // Everything is hidden first and the current type's list is shown after. Shared fields
        // such as id appear in several lists and must end up visible. For example, switching from
        // SCREEN to MENU hides all fields, then shows only id and style name. The radio buttons
        // are in no list, so they stay visible.
        StreamEx.of(visibilityMap.values()).flatCollection(Function.identity()).forEach(component -> component.setVisible(false));
        visibilityMap.get(itemType).forEach(component -> component.setVisible(true));
    }

    @Nullable
    @Override
    protected ValidationInfo doValidate() {
        // The form is copied first so that both the checks below and later getCreationInfo calls
        // see the current input.
        fillCreationInfo();

        // validate duplicates
        Set<String> identifiers = new HashSet<>();

        // Collects the identifiers of every non-separator node already in the tree, skipping empty
        // ones.
        model.getRoot().traverse(node -> {
            if (node.isSeparator()) {
                return true;
            }

            MenuItem item = node.getMenuItem();
            String itemIdentifier = item.getItemIdentifier();
            if (StringUtils.isNotEmpty(itemIdentifier)) {
                identifiers.add(itemIdentifier);
            }

            return true;
        });

        // type-specific validation
        switch (creationInfo.itemType) {
            // A screen that is already used is reported against the combo only when the id is
            // empty; with an id given, the general duplicate check after the switch decides.
            case SCREEN:
                if (StringUtils.isEmpty(creationInfo.screen)) {
                    return new ValidationInfo(message("MenuItemCreationDialog.fieldRequired", "screen"), screenCombo);
                }

                if (identifiers.contains(creationInfo.screen) && StringUtils.isEmpty(creationInfo.id)) {
                    return new ValidationInfo(message("MenuDesignPage.menuItemDuplicate"), screenCombo);
                }

                break;

            case MENU:
                // A menu has no screen, bean or class, so its id is required.
                if (StringUtils.isEmpty(creationInfo.id)) {
                    return new ValidationInfo(message("MenuItemCreationDialog.fieldRequired", "id"), idText);
                }
                break;

            case BEAN:
                // The bean is checked before its method, so when both are empty only the bean
                // field is flagged.
                if (StringUtils.isEmpty(creationInfo.bean)) {
                    return new ValidationInfo(message("MenuItemCreationDialog.fieldRequired", "bean"), beanText);
                }
                if (StringUtils.isEmpty(creationInfo.beanMethod)) {
                    return new ValidationInfo(message("MenuItemCreationDialog.fieldRequired", "beanMethod"), beanMethodText);
                }
                break;

            case CLASS:
                // A class item needs the class name typed in classText.
                if (StringUtils.isEmpty(creationInfo.fqn)) {
                    return new ValidationInfo(message("MenuItemCreationDialog.fieldRequired", "class"), classText);
                }
                break;
        }

        // SEPARATOR has no case in the switch and skips this check, so it passes validation with
        // no checks at all and any number of separators can be added.
        if (itemType != MenuItem.MenuItemType.SEPARATOR) {
            // Builds the new item's identifier from all captured fields; fields that do not belong
            // to the current type are null, as fillCreationInfo leaves them.
            String validationId = MenuValidationUtils.getItemIdentifier(
                    creationInfo.id, creationInfo.screen, creationInfo.bean, creationInfo.beanMethod, creationInfo.fqn);

            if (identifiers.contains(validationId)) {
                // No component is given, so this message is not tied to a single input.
                return new ValidationInfo(message("MenuDesignPage.menuItemDuplicate"), null);
            }
        }

        // Every check passed, so the parent's default result applies.
        return super.doValidate();
    }


    public MenuItemCreationInfo getCreationInfo() {
        // Holds what the last doValidate captured, not the current contents of the form.
        return creationInfo;
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // Returns the panel that setupUI built, which must already exist when the parent init asks
        // for it.
        return contentPane;
    }

    private void fillCreationInfo() {
        // Fields that do not belong to the current type are set to null, so text left in hidden
        // inputs from another type stays out of the result. For example, typing a bean and then
        // switching to CLASS leaves beanText filled, but bean becomes null. Id and style name are
        // always read.
        creationInfo.itemType = itemType;
        creationInfo.screen = itemType == MenuItem.MenuItemType.SCREEN ? (String) screenCombo.getSelectedItem() : null;
        creationInfo.id = idText.getText();
        creationInfo.stylename = styleNameText.getText();
        // MENU items get no shortcut.
        creationInfo.shortcut = itemType != MenuItem.MenuItemType.MENU ? shortcutText.getText() : null;
        creationInfo.openType = itemType == MenuItem.MenuItemType.SCREEN ?
                (MenuItem.OpenType) openTypeCombo.getSelectedItem() : null;
        creationInfo.bean = itemType == MenuItem.MenuItemType.BEAN ? beanText.getText() : null;
        creationInfo.beanMethod = itemType == MenuItem.MenuItemType.BEAN ? beanMethodText.getText() : null;
        creationInfo.fqn = itemType == MenuItem.MenuItemType.CLASS ? classText.getText() : null;
    }

    private void setupUI() {
        // Builds the form by hand as nested grids. The outer grid has two rows: the field panel on
        // top and a spacer below it. The inner grid is 9 by 2. Its first row spans both columns
        // and holds the type radios; the other rows pair a label with its input in the order
        // screen, id, open type, bean, bean method, class, shortcut, style name. The order of add
        // calls does not matter, because each component carries its own grid row.
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        contentPane.add(panel1, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 2,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED | GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        screenRadio = new JRadioButton();
        // setSelected fires no action event, so the matching layout comes from the setupVisibility
        // call at the end of init, not from changeItemType.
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
        screenLabel.setText("Screen");
        panel1.add(screenLabel, new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        screenCombo = new ComboBox();
        panel1.add(screenCombo, new GridConstraints(1, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        idLabel = new JLabel();
        idLabel.setText("Id");
        panel1.add(idLabel, new GridConstraints(2, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        idText = new JTextField();
        idText.setText("");
        panel1.add(idText, new GridConstraints(2, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        openTypeLabel = new JLabel();
        openTypeLabel.setText("Open type");
        panel1.add(openTypeLabel, new GridConstraints(3, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        openTypeCombo = new ComboBox();
        // The open-type combo starts with an empty model; initOpenTypeCombo fills it later.
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        openTypeCombo.setModel(defaultComboBoxModel1);
        panel1.add(openTypeCombo, new GridConstraints(3, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        shortcutLabel = new JLabel();
        shortcutLabel.setText("Shortcut");
        panel1.add(shortcutLabel, new GridConstraints(7, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        styleNameLabel = new JLabel();
        styleNameLabel.setText("Style name");
        panel1.add(styleNameLabel, new GridConstraints(8, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        shortcutText = new JTextField();
        shortcutText.setText("");
        panel1.add(shortcutText, new GridConstraints(7, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        styleNameText = new JTextField();
        styleNameText.setText("");
        panel1.add(styleNameText, new GridConstraints(8, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        beanLabel = new JLabel();
        beanLabel.setText("Bean");
        panel1.add(beanLabel, new GridConstraints(4, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        beanMethodLabel = new JLabel();
        beanMethodLabel.setText("Bean method");
        panel1.add(beanMethodLabel, new GridConstraints(5, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        beanText = new JTextField();
        beanText.setText("");
        panel1.add(beanText, new GridConstraints(4, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        beanMethodText = new JTextField();
        beanMethodText.setText("");
        panel1.add(beanMethodText, new GridConstraints(5, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        classLabel = new JLabel();
        classLabel.setText("Class");
        panel1.add(classLabel, new GridConstraints(6, 0, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        classText = new JTextField();
        classText.setText("");
        panel1.add(classText, new GridConstraints(6, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
        // The spacer grows vertically so the fields stay at the top when the dialog is taller than
        // they need.
        contentPane.add(new Spacer(), new GridConstraints(1, 0, 1, 1,
                GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        ButtonGroup buttonGroup;
        // The group makes the five type radios mutually exclusive, so exactly one type is selected
        // at a time.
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

    /**
     * A plain holder that the dialog fills through package-level field access; callers read it
     * through the getters. After a validation run, fields that do not belong to the chosen type
     * are null. The dialog never assigns parentNode or messageKey, and messageKey has no getter.
     */
    public static class MenuItemCreationInfo {
        MenuItem.MenuItemType itemType;
        String screen;
        String id;
        String shortcut;
        String stylename;

        String bean;
        String beanMethod;

        String fqn;

        /**
         * Null when the user keeps the empty first entry of the open-type combo, and always null
         * for non-screen types.
         */
        MenuItem.OpenType openType;

        MenuItem parentNode;
        String messageKey;

        public MenuItem.MenuItemType getItemType() {
            return itemType;
        }

        public String getScreen() {
            return screen;
        }

        public String getId() {
            return id;
        }

        public String getShortcut() {
            return shortcut;
        }

        public String getStylename() {
            return stylename;
        }

        public MenuItem.OpenType getOpenType() {
            return openType;
        }

        public String getBean() {
            return bean;
        }

        public String getBeanMethod() {
            return beanMethod;
        }

        public String getFqn() {
            return fqn;
        }

        public MenuItem getParentNode() {
            return parentNode;
        }
    }
}
