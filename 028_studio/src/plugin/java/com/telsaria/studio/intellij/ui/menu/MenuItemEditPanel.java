package com.telsaria.studio.intellij.ui.menu;

import com.telsaria.studio.backend.LocMessageLoader;
import com.telsaria.studio.backend.model.LocMessage;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.base.BaseScreen;
import com.telsaria.studio.backend.model.menu.MenuItem;
import com.telsaria.studio.backend.model.menu.MenuItemModel;
import com.telsaria.studio.backend.model.menu.Param;
import com.telsaria.studio.backend.model.menu.ParamModel;
import com.telsaria.studio.backend.model.menu.Permission;
import com.telsaria.studio.backend.model.menu.PermissionModel;
import com.telsaria.studio.intellij.ui.icon.IconField;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor;
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField;
import com.telsaria.studio.intellij.util.CubaUiUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ComboboxSpeedSearch;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.ComboBoxAdapter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.PopupMenuEvent;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MenuItemEditPanel extends JPanel {
    private PresentationModel<MenuItemModelBean> presentationModel;
    private Map<MenuItem.MenuItemType, List<JComponent>> visibilityMap;
    private JPanel centerPanel;
    ComboBox<String> screenCombo;
    private JLabel screenLabel;
    private JTextField idText;
    private JLabel openTypeLabel;
    private ComboBox<MenuItem.OpenType> openTypeCombo;
    private JLabel shortcutLabel;
    private JTextField shortcutText;
    private JTextField stylenameText;
    private JLabel idLabel;
    private JLabel beanLabel;
    private JLabel beanMethodLabel;
    private JTextField beanText;
    private JTextField beanMethodText;
    private JLabel classLabel;
    private JTextField classText;
    private JLabel captionLabel;
    private JButton editCaptionButton;
    private JPanel IconPlaceholder;
    private JLabel descriptionLabel;
    private JLabel iconLabel;
    private JPanel descriptionPlaceholder;
    private JButton editParamsButton;
    private JButton editPermissionsButton;
    private JLabel paramsLabel;
    private JLabel permissionsLabel;
    LocMessageField descriptionField;

    private Project project;
    Module module;
    private CacheHolder cacheHolder;
    private MenuConfigEditor.CommitTrigger commitTrigger;
    LocMessageLoader messageLoader;

    private IconField iconField;

    private MenuTreeModel model;
    private MenuTreeNode node;

    public MenuItemEditPanel(Project project,
                             Module module,
                             CacheHolder cacheHolder,
                             MenuConfigEditor.CommitTrigger commitTrigger) {
        $$$setupUI$$$();
        visibilityMap = new HashMap<>();
        this.project = project;
        messageLoader = LocMessageLoader.getInstance(project);
        iconField = new IconField(project, module);
        descriptionField = new LocMessageField(project) {
            @Override
            protected LocMessageEditor createEditor() {
                int lastIndex = getText().lastIndexOf("/");
                String selectedKey = lastIndex != -1 ? getText().substring(lastIndex + 1) : getText();
                LocMessage selectedMessage = messageLoader.loadMessage(MenuItemEditPanel.this.module,
                        getMessagePack(), selectedKey);

                return LocMessageEditor.editMessage(module, selectedMessage)
                        .inMessagePack(getMessagePack())
                        .withListener(descriptionField::setMessageKey)
                        .build();
            }
        };
        this.module = module;
        this.cacheHolder = cacheHolder;
        this.commitTrigger = commitTrigger;
        descriptionPlaceholder.setLayout(new BoxLayout(descriptionPlaceholder, BoxLayout.LINE_AXIS));
        descriptionPlaceholder.add(descriptionField);
        IconPlaceholder.setLayout(new BoxLayout(IconPlaceholder, BoxLayout.LINE_AXIS));
        IconPlaceholder.add(iconField);

        setLayout(new BorderLayout());
        add(centerPanel, BorderLayout.CENTER);

        visibilityMap.put(MenuItem.MenuItemType.SCREEN, Arrays.asList(screenLabel, screenCombo, openTypeLabel,
                openTypeCombo, shortcutLabel, shortcutText, paramsLabel, editParamsButton, permissionsLabel, editPermissionsButton));
        visibilityMap.put(MenuItem.MenuItemType.MENU, Collections.emptyList());
        visibilityMap.put(MenuItem.MenuItemType.BEAN, Arrays.asList(beanLabel, beanText, beanMethodLabel, beanMethodText,
                shortcutLabel, shortcutText));
        visibilityMap.put(MenuItem.MenuItemType.CLASS, Arrays.asList(classLabel, classText, shortcutLabel, shortcutText));

        editCaptionButton.addActionListener(event -> editCaption());
        editParamsButton.addActionListener(event -> editParams());
        editPermissionsButton.addActionListener(event -> editPermissions());
        activate(null, null);

        FocusAdapter focusListener = new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                triggerBufferedModelsCommit();
            }
        };
        Arrays.asList(shortcutText, beanText, beanMethodText, shortcutText, classText, shortcutText, idText,
                stylenameText, iconField.getTextField(), descriptionField.getTextField(), screenCombo)
                .forEach(component -> component.addFocusListener(focusListener));
        screenCombo.addPopupMenuListener(new PopupMenuListenerAdapter() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                triggerBufferedModelsCommit();
            }
        });
        CubaUiUtil.setEnterKeyListener(screenCombo,this::triggerBufferedModelsCommit);

        centerPanel.setFocusCycleRoot(true);
        centerPanel.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy());

        new ComboboxSpeedSearch(screenCombo).setClearSearchOnNavigateNoMatch(true);
        new ComboboxSpeedSearch(openTypeCombo);
    }

    final void triggerBufferedModelsCommit() {
        if (presentationModel != null) {
            presentationModel.triggerCommit();
        }
    }

    public void activate(MenuTreeModel model, MenuTreeNode node) {
        if (presentationModel != null) {
            presentationModel.triggerCommit();
            presentationModel.setBean(null);

            presentationModel.release();
        }

        this.node = node;
        this.model = model;

        if ((this.node == null) || this.node.isSeparator()) {
            this.node = null;
            setVisible(false);
            return;
        }
        presentationModel = new PresentationModel<>(new MenuItemModelBean(node.getMenuItem()));

        setVisible(true);
        MenuItem menuItem = node.getMenuItem();

        StreamEx.of(visibilityMap.values()).flatCollection(Function.identity()).forEach(c -> c.setVisible(false));
        List<JComponent> components = visibilityMap.get(menuItem.getType());
        if (components != null) {
            components.forEach(c -> c.setVisible(true));
        }

        switch (menuItem.getType()) {
            case SCREEN:
                bindScreen();
                bindOpenType();

                Bindings.bind(shortcutText, presentationModel.getBufferedModel("shortcut"));
                getBean().addVetoableChangeListener("screen",
                        new ScreenChangeListener(this, screenCombo));
                break;
            case BEAN:
                Bindings.bind(beanText, presentationModel.getBufferedModel("bean"));
                getBean().addVetoableChangeListener("bean",
                        new RequiredStringPropertyListener(this, beanText, "bean"));
                getBean().addVetoableChangeListener("bean",
                        new PartOfIdentifierPropertyListener(this, beanText,
                                (bean, s) -> MenuValidationUtils.getBeanItemIdentifier(bean.getId(), s, bean.getBeanMethod())));

                Bindings.bind(beanMethodText, presentationModel.getBufferedModel("beanMethod"));
                getBean().addVetoableChangeListener("beanMethod",
                        new RequiredStringPropertyListener(this, beanMethodText, "beanMethod"));
                getBean().addVetoableChangeListener("beanMethod",
                        new PartOfIdentifierPropertyListener(this, beanMethodText,
                                (bean, s) -> MenuValidationUtils.getBeanItemIdentifier(bean.getId(), bean.getBean(), s)));

                Bindings.bind(shortcutText, presentationModel.getBufferedModel("shortcut"));
                break;
            case CLASS:
                Bindings.bind(classText, presentationModel.getBufferedModel("fqn"));
                getBean().addVetoableChangeListener("fqn",
                        new RequiredStringPropertyListener(this, classText, "class"));
                getBean().addVetoableChangeListener("fqn",
                        new PartOfIdentifierPropertyListener(this, classText,
                                (bean, s) -> MenuValidationUtils.getClassItemIdentifier(bean.getId(), s)));

                Bindings.bind(shortcutText, presentationModel.getBufferedModel("shortcut"));
                break;
            default:
                break;
        }

        Bindings.bind(idText, presentationModel.getBufferedModel("id"));
        getBean().addVetoableChangeListener("id", new IdChangeListener(this, idText));
        Bindings.bind(stylenameText, presentationModel.getBufferedModel("styleName"));

        descriptionField.setMessagePack(messageLoader.getMainMessagePack(module));
        descriptionField.setModule(module);
        descriptionField.setMessageKey(menuItem.getDescription());
        Bindings.bind(descriptionField.getTextField(), presentationModel.getBufferedModel("description"));

        Bindings.bind(iconField.getTextField(), presentationModel.getBufferedModel("icon"));

        getBean().addPropertyChangeListener((event) -> {
            model.nodeChanged(this.node);
            commitTrigger.commit("Update Menu Property");
        });
    }

    private void bindScreen() {
        Set<String> screens = getScreens();
        screens.add(node.getMenuItem().getScreen());

        Bindings.bind(screenCombo, new ComboBoxAdapter<>(new ArrayList<>(screens),
                presentationModel.getBufferedModel("screen")));
    }

    @NotNull
    private LinkedHashSet<String> getScreens() {
        LinkedHashSet<String> cachedScreens = cacheHolder.getValue("screens", () -> {
            StudioProject studioProject = StudioProject.getInstance(project);
            LinkedHashSet<String> screens = new LinkedHashSet<>();

            for (Screen screen : studioProject.getScreens()) {
                screens.add(screen.getId());
            }

            for (BaseProject baseProject : studioProject.allBaseProjects()) {
                for (BaseScreen baseScreen : baseProject.getScreens()) {
                    screens.add(baseScreen.getId());
                }
            }

            return screens;
        });
        assert cachedScreens != null;
        return new LinkedHashSet<>(cachedScreens);
    }

    private void bindOpenType() {
        List<MenuItem.OpenType> openTypeItems = new ArrayList<>();
        openTypeItems.add(null);
        openTypeItems.addAll(Arrays.asList(MenuItem.OpenType.values()));
        Bindings.bind(openTypeCombo, new ComboBoxAdapter<>(openTypeItems,
                presentationModel.getModel("openType")));
    }

    private void editParams() {
        MenuItemModel menuItem = node.getMenuItem();

        List<Param> params = menuItem.getParams();

        ParamDialog dialog = new ParamDialog(this.project,
                params.stream().map(ParamModel::new).collect(Collectors.toList()));

        if (dialog.showAndGet()) {
            List<Param> resultParams = dialog.getResultItems();
            menuItem.getParams().clear();
            menuItem.getParams().addAll(resultParams);

            commitTrigger.commit("Update Menu Item Params");
        }
    }

    private void editPermissions() {
        MenuItemModel menuItem = node.getMenuItem();

        List<Permission> permissions = menuItem.getPermissions();

        PermissionsDialog dialog = new PermissionsDialog(this.project,
                permissions.stream().map(PermissionModel::new).collect(Collectors.toList()));

        if (dialog.showAndGet()) {
            List<Permission> resultPermissions = dialog.getResultItems();
            menuItem.getPermissions().clear();
            menuItem.getPermissions().addAll(resultPermissions);

            commitTrigger.commit("Update Menu Item Permissions");
        }
    }

    private void editCaption() {
        Module module = this.module;

        String id = this.node.getId();
        if (StringUtils.isBlank(id) && this.node.getMenuItem().isScreen()) {
            id = this.node.getMenuItem().getScreen();
        }

        if (StringUtils.isEmpty(id)) {
            id = "null";
        }

        LocMessageLoader messageLoader = LocMessageLoader.getInstance(this.project);
        String selectedPack = messageLoader.getMainMessagePack(module, true);
        LocMessage selectedMessage = messageLoader.loadMessage(module, selectedPack, "menu-config." + id);

        LocMessageEditor editor = LocMessageEditor
                .editMessage(module, selectedMessage)
                .inMessagePack(selectedPack)
                .prohibitKeySelect()
                .build();

        if (editor.showAndGet()) {
            messageLoader.saveMessages(module, selectedPack, Collections.singleton(selectedMessage));
            cacheHolder.reset("menu-config." + id);
            model.nodeChanged(this.node);
        }
    }

    final MenuItemModelBean getBean() {
        return presentationModel.getBean();
    }

    @NotNull
    final Set<String> collectExistingMenuIds() {
        HashSet<String> existingIds = new HashSet<>();
        model.getRoot().traverse(treeNode -> {
            MenuItem curMenuItem = treeNode.getMenuItem();
            if (curMenuItem != getBean().getWrappedBean()) {
                existingIds.add(curMenuItem.getItemIdentifier());
            }
            return true;
        });
        return existingIds;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayoutManager(14, 2, new Insets(10, 10, 10, 10), 5, 5, false, false));
        centerPanel.setFocusCycleRoot(true);
        centerPanel.setFocusTraversalPolicyProvider(true);
        screenLabel = new JLabel();
        screenLabel.setText("Screen");
        centerPanel.add(screenLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer1 = new Spacer();
        centerPanel.add(spacer1, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        idLabel = new JLabel();
        idLabel.setText("Id");
        centerPanel.add(idLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        idText = new JTextField();
        centerPanel.add(idText, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        openTypeLabel = new JLabel();
        openTypeLabel.setText("Open type");
        centerPanel.add(openTypeLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        screenCombo = new ComboBox();
        centerPanel.add(screenCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        openTypeCombo = new ComboBox();
        centerPanel.add(openTypeCombo, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        shortcutLabel = new JLabel();
        shortcutLabel.setText("Shortcut");
        centerPanel.add(shortcutLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Style name");
        centerPanel.add(label1, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        shortcutText = new JTextField();
        shortcutText.setText("");
        centerPanel.add(shortcutText, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        stylenameText = new JTextField();
        centerPanel.add(stylenameText, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        beanLabel = new JLabel();
        beanLabel.setText("Bean");
        centerPanel.add(beanLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        beanMethodLabel = new JLabel();
        beanMethodLabel.setText("Bean method");
        centerPanel.add(beanMethodLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        beanText = new JTextField();
        beanText.setText("");
        centerPanel.add(beanText, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        beanMethodText = new JTextField();
        beanMethodText.setText("");
        centerPanel.add(beanMethodText, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        classLabel = new JLabel();
        classLabel.setText("Class");
        centerPanel.add(classLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        classText = new JTextField();
        classText.setText("");
        centerPanel.add(classText, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        captionLabel = new JLabel();
        captionLabel.setText("Caption");
        centerPanel.add(captionLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        editCaptionButton = new JButton();
        editCaptionButton.setText("edit");
        centerPanel.add(editCaptionButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        iconLabel = new JLabel();
        iconLabel.setText("Icon");
        centerPanel.add(iconLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        descriptionLabel = new JLabel();
        descriptionLabel.setText("Description");
        centerPanel.add(descriptionLabel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        descriptionPlaceholder = new JPanel();
        descriptionPlaceholder.setLayout(new BorderLayout(0, 0));
        centerPanel.add(descriptionPlaceholder, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(220, -1), new Dimension(220, -1), null));
        paramsLabel = new JLabel();
        paramsLabel.setText("Params");
        centerPanel.add(paramsLabel, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        permissionsLabel = new JLabel();
        permissionsLabel.setText("Permissions");
        centerPanel.add(permissionsLabel, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        editParamsButton = new JButton();
        editParamsButton.setText("edit");
        centerPanel.add(editParamsButton, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        editPermissionsButton = new JButton();
        editPermissionsButton.setText("edit");
        centerPanel.add(editPermissionsButton, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(220, -1), new Dimension(220, -1), null));
        IconPlaceholder = new JPanel();
        IconPlaceholder.setLayout(new BorderLayout(0, 0));
        centerPanel.add(IconPlaceholder, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(220, -1), new Dimension(220, -1), null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return centerPanel;
    }
}
