/*
 * Shows the screen designer's component layout as a Vaadin tree whose item ids are the live layout
 * components. updateSubtree walks the layout, adds an item per modeled component and registers
 * this tree as attach/detach listener on every container, so later layout changes reach
 * componentAttachedToContainer and componentDetachedFromContainer, which keep items, parents and
 * sibling order in step. Grid layouts get an extra level of GridRow items between the grid and its
 * cells. Two maps, idMap and componentMap, hold a unique string id per component. Copy, cut,
 * paste, remove, convert and wrap arrive from the context menu or client variables and all go
 * through addComponent and deleteComponent.
 */
package com.telsaria.studio.ui.sd.layout;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.sd.InheritanceManager;
import com.telsaria.studio.ui.sd.layout.components.EmptyContainerPlaceHolder;
import com.telsaria.studio.ui.sd.layout.components.GenericAddon;
import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.telsaria.studio.ui.sd.layout.dd.ComponentHierarchyDropHandler;
import com.telsaria.studio.ui.sd.layout.gui.BlackBox;
import com.telsaria.studio.ui.sd.layout.gui.Container;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.HasOptionsDatasource;
import com.telsaria.studio.ui.sd.layout.gui.Identifiable;
import com.telsaria.studio.ui.sd.layout.gui.InternalPart;
import com.telsaria.studio.ui.sd.layout.gui.Modeled;
import com.telsaria.studio.ui.sd.layout.gui.SelectiveContainer;
import com.telsaria.studio.ui.sd.layout.gui.impl.Accordion;
import com.telsaria.studio.ui.sd.layout.gui.impl.Button;
import com.telsaria.studio.ui.sd.layout.gui.impl.ButtonsPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.CssLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.FlowBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridLayout.RowsListener;
import com.telsaria.studio.ui.sd.layout.gui.impl.GridRow;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.HBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalGroupBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.HorizontalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.IFrame;
import com.telsaria.studio.ui.sd.layout.gui.impl.Layout;
import com.telsaria.studio.ui.sd.layout.gui.impl.LinkButton;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupField;
import com.telsaria.studio.ui.sd.layout.gui.impl.LookupPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.ScrollBoxPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.SearchPickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tab;
import com.telsaria.studio.ui.sd.layout.gui.impl.TabSheet;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.VBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalScrollBox;
import com.telsaria.studio.ui.sd.layout.gui.impl.VerticalSplitPanel;
import com.telsaria.studio.ui.sd.layout.gui.impl.mw.InitialLayout;
import com.telsaria.studio.ui.sd.layout.layouts.AliasComponent;
import com.telsaria.studio.ui.sd.layout.model.AccordionModel;
import com.telsaria.studio.ui.sd.layout.model.ButtonModel;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.CssLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.FlowBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupBoxModel;
import com.telsaria.studio.ui.sd.layout.model.GroupTableModel;
import com.telsaria.studio.ui.sd.layout.model.GuiComponentProperties;
import com.telsaria.studio.ui.sd.layout.model.HBoxModel;
import com.telsaria.studio.ui.sd.layout.model.LinkButtonModel;
import com.telsaria.studio.ui.sd.layout.model.LookupFieldModel;
import com.telsaria.studio.ui.sd.layout.model.LookupPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.PickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.ScrollBoxLayoutModel;
import com.telsaria.studio.ui.sd.layout.model.SearchPickerFieldModel;
import com.telsaria.studio.ui.sd.layout.model.SplitPanelModel;
import com.telsaria.studio.ui.sd.layout.model.TabModel;
import com.telsaria.studio.ui.sd.layout.model.TabSheetModel;
import com.telsaria.studio.ui.sd.layout.model.TableModel;
import com.telsaria.studio.ui.sd.layout.model.TreeTableModel;
import com.telsaria.studio.ui.sd.layout.model.VBoxModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.value.TableColumns;
import com.telsaria.studio.ui.utils.LayoutUtils;
import com.vaadin.addon.contextmenu.ContextMenu;
import com.vaadin.addon.contextmenu.Menu.Command;
import com.vaadin.addon.contextmenu.MenuItem;
import com.vaadin.data.Item;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.ContextClickEvent.ContextClickListener;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.server.ClassResource;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Page;
import com.vaadin.server.PaintTarget;
import com.vaadin.server.Resource;
import com.vaadin.shared.MouseEventDetails.MouseButton;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractSelect.ItemCaptionMode;
import com.vaadin.ui.AbstractSelect.TargetItemIs;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.GridLayout.Area;
import com.vaadin.ui.GridLayout.OutOfBoundsException;
import com.vaadin.ui.GridLayout.OverlapsException;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.HasComponents.ComponentAttachDetachNotifier;
import com.vaadin.ui.HasComponents.ComponentAttachEvent;
import com.vaadin.ui.HasComponents.ComponentAttachListener;
import com.vaadin.ui.HasComponents.ComponentDetachEvent;
import com.vaadin.ui.HasComponents.ComponentDetachListener;
import com.vaadin.ui.LoginForm;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Tree.TargetInSubtree;
import com.vaadin.ui.Tree.TreeContextClickEvent;
import com.vaadin.ui.Tree.TreeDragMode;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the designer for visibility changes, to grid layouts for row changes, and to layout
 * containers for child attach and detach, all so the tree can follow the layout.
 */
public class ComponentHierarchy extends Tree
    implements ScreenLayoutDesigner.VisibilityChangeListener, RowsListener,
    ComponentAttachListener, ComponentDetachListener {

  private static final long serialVersionUID = 1L;

  /**
   * Used only for warnings when a property cannot be set by reflection during convert or wrap.
   */
  private Logger log = LoggerFactory.getLogger(ComponentHierarchy.class);

  /**
   * Forms part of the icon URL that getComponentIcon builds for GenericAddon components.
   */
  public static final String ADDON_ICON = "com.vaadin.ui.Addon";

  /**
   * Captions of the top-level context menu items built in initContextMenu.
   */
  private static final String CAPTION_REMOVE = "Remove";
  private static final String CAPTION_COPY = "Copy";
  private static final String CAPTION_CUT = "Cut";
  private static final String CAPTION_PASTE = "Paste";
  private static final String CAPTION_CONVERT = "Convert to";
  private static final String CAPTION_WRAP = "Wrap into";

  /**
   * Each key is the caption of an entry in the Convert submenu, and convertCommand looks up its
   * ConvertComponentInfo by that caption, so a key and its menu text must stay identical. The
   * model class given first is what convertComponentTo casts the model to. The context click
   * listener asks each info's isValid whether its entry is shown for the clicked component.
   */
  private final Map<String, ConvertComponentInfo> CONVERT_COMPONENT_INFOS = new ImmutableMap.Builder<String, ConvertComponentInfo>()
      .put("GroupTable",
           new ConvertComponentInfo(GroupTableModel.class, Table.class))
      .put("Table",
           new ConvertComponentInfo(TableModel.class, GroupTable.class))
      .put("TreeTable",
           new ConvertComponentInfo(TreeTableModel.class, Table.class, GroupTable.class))
      .put("LinkButton",
           new ConvertComponentInfo(LinkButtonModel.class, Button.class))
      .put("Button",
           new ConvertComponentInfo(ButtonModel.class, LinkButton.class))
      .put("HBox",
           new ConvertComponentInfo(HBoxModel.class, VBox.class, HorizontalGroupBox.class))
      .put("VBox",
           new ConvertComponentInfo(VBoxModel.class, HBox.class, GroupBox.class, CssLayout.class))
      .put("LookupPickerField",
           new ConvertComponentInfo(LookupPickerFieldModel.class, PickerField.class, LookupField.class))
      .put("PikerField",
           new ConvertComponentInfo(PickerFieldModel.class, LookupPickerField.class, SearchPickerField.class))
      .put("SearchPikerField",
           new ConvertComponentInfo(SearchPickerFieldModel.class, PickerField.class, LookupPickerField.class))
      .put("LookupField",
           new ConvertComponentInfo(LookupFieldModel.class, LookupPickerField.class))
      .put("GroupBox",
           new ConvertComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class, VBox.class))
      .put("HorizontalGroupBox",
           new ConvertComponentInfo(GroupBoxModel.class, GroupBox.class, HBox.class))
      .put("VerticalSplitPanel",
           new ConvertComponentInfo(SplitPanelModel.class, HorizontalSplitPanel.class))
      .put("HorizontalSplitPanel",
           new ConvertComponentInfo(SplitPanelModel.class, VerticalSplitPanel.class))
      .put("CssLayout",
           new ConvertComponentInfo(CssLayoutModel.class, VBox.class, HBox.class, FlowBox.class))
      .build();

  /**
   * Each key is the caption of an entry in the Wrap submenu, and wrapCommand looks up its info by
   * that caption. Some classes are cast through the raw Class type so they fit the declared
   * Class<? extends HasComponents> parameter, which is why the unchecked warning is suppressed.
   */
  @SuppressWarnings("unchecked")
  private final Map<String, WrapComponentInfo> WRAP_COMPONENT_INFOS = new ImmutableMap.Builder<String, WrapComponentInfo>()
      .put("Accordion",
           new WrapComponentInfo(AccordionModel.class, (Class<? extends HasComponents>) (Class) Accordion.class))
      .put("CssLayout",
           new WrapComponentInfo(CssLayoutModel.class, CssLayout.class))
      .put("FlowBox",
           new WrapComponentInfo(FlowBoxModel.class, FlowBox.class))
      .put("GroupBox",
           new WrapComponentInfo(GroupBoxModel.class, GroupBox.class))
      .put("HBox",
           new WrapComponentInfo(HBoxModel.class, HBox.class))
      .put("HorizontalGroupBox",
           new WrapComponentInfo(GroupBoxModel.class, HorizontalGroupBox.class))
      .put("HorizontalScrollBox",
           new WrapComponentInfo(ScrollBoxLayoutModel.class, HorizontalScrollBox.class))
      .put("HorizontalSplitPanel",
           new WrapComponentInfo(SplitPanelModel.class,
               (Class<? extends HasComponents>) (Class) HorizontalSplitPanel.class))
      .put("TabSheet",
           new WrapComponentInfo(TabSheetModel.class, (Class<? extends HasComponents>) (Class) TabSheet.class))
      .put("VBox",
           new WrapComponentInfo(VBoxModel.class, VBox.class))
      .put("VerticalScrollBox",
           new WrapComponentInfo(ScrollBoxLayoutModel.class, VerticalScrollBox.class))
      .put("VerticalSplitPanel",
           new WrapComponentInfo(SplitPanelModel.class,
               (Class<? extends HasComponents>) (Class) VerticalSplitPanel.class))
      .build();

  public final String STYLE_NAME = "v-component-hierarchy";

  /**
   * Keys that changeVariables checks for. Only their presence counts; the values the client sends
   * are not read.
   */
  public static final String VAR_DELETE = "del";
  public static final String VAR_COPY = "copy";
  public static final String VAR_PASTE = "paste";
  public static final String VAR_CUT = "cut";

  /**
   * Container property that holds the component's id string. setComponentId and the attach code
   * keep it equal to the idMap entry.
   */
  public final Object PROPERTY_ID = "id";

  public final Object PROPERTY_CAPTION = "caption";

  /**
   * Container property holding each item's icon resource. The constructor makes it the tree's item
   * icon property.
   */
  public final Object PROPERTY_ICON = "icon";

  /**
   * Marker compared by identity with AbstractComponent.getData(). Components carrying it are
   * skipped by both the attach and the detach handler, so they never appear in the tree.
   */
  public static final Object IGNORE_CHANGE = new Object();

  private ComponentHierarchyDropHandler dropHandler;

  /**
   * Wraps the designed layout. updateSubtree starts from it, its getRoot() is selected when the
   * designer becomes visible, and the drop criteria below are built around it.
   */
  RootComponent target;

  LayoutEditor editor;

  EditorTools tools;

  InheritanceManager inheritanceManager;

  private ScreenLayoutDesigner designer;

  /**
   * Plugin components. getComponentIcon gives a generic icon to any component whose class name
   * matches one of them.
   */
  private List<CustomComponent> customComponents;

  /**
   * Maps each component to its id. componentMap is its inverse, and setComponentId and
   * deleteComponentId always change both together so that a lookup in either direction agrees.
   */
  private HashMap<Component, String> idMap = new HashMap<>();

  private HashMap<String, Component> componentMap = new HashMap<>();

  /**
   * Components the last right click acted on. The menu commands read it later, when an item is
   * chosen.
   */
  private List<Component> contextClickTarget = new ArrayList<>();

  /**
   * Called with the designer's collaborators. postInit must run afterwards to fill the tree from
   * the layout.
   */
  ComponentHierarchy(RootComponent target, LayoutEditor editor, EditorTools tools,
                     ScreenLayoutDesigner designer, InheritanceManager inheritanceManager,
                     List<CustomComponent> customComponents) {
    this.target = target;
    this.editor = editor;
    this.tools = tools;
    this.designer = designer;
    this.customComponents = customComponents;
    // Registers for visibilityChanged so the root layout is selected whenever the designer is
    // shown.
    this.designer.addListener(this);
    this.inheritanceManager = inheritanceManager;

    dropHandler = new ComponentHierarchyDropHandler(this, designer);

    setStyleName(STYLE_NAME);
    setImmediate(true);
    // Lets tree nodes be dragged. The drop handler set below handles the drops.
    setDragMode(TreeDragMode.NODE);
    // With multi-select on and null selection off, getValue() returns a Set. The casts of
    // getValue() to Set throughout this class depend on that.
    setNullSelectionAllowed(false);
    setMultiSelect(true);

    // The container is a HierarchicalContainer from here on; deleteComponent, the attach handler
    // and rowOrderChanged cast getContainerDataSource() to it.
    setContainerDataSource(new HierarchicalContainer());
    addContainerProperty(PROPERTY_ID, String.class, StringUtils.EMPTY);

    // Captions come only from setItemCaption calls, which the attach and subtree code make for
    // every item they add.
    setItemCaptionMode(ItemCaptionMode.EXPLICIT);

    addContainerProperty(PROPERTY_ICON, Resource.class, null);

    setItemIconPropertyId(PROPERTY_ICON);

    // Item ids are always Components, so the cast is safe for every item. A disabled component
    // that sits directly in a GridRow gets "disabled-style row-component" (style names joined by a
    // space), and an item with neither condition gets an empty string.
    setItemStyleGenerator(new ItemStyleGenerator() {
      @Override
      public String getStyle(Tree source, Object itemId) {
        List<String> styles = new ArrayList<>(2);
        Component component = (Component) itemId;
        if (ComponentHelper.containsStyleName(component, LayoutUtils.DISABLED_COMPONENT_STYLE)) {
          styles.add(LayoutUtils.DISABLED_COMPONENT_STYLE);
        }
        // GridRow and RootComponent items are left out of the row check; a cell whose parent is a
        // GridRow gets "row-component".
        if (!(itemId instanceof GridRow) && !(itemId instanceof RootComponent)) {
          if (component.getParent() instanceof GridRow)
            styles.add("row-component");
        }
        return StringUtils.join(styles, " ");
      }
    });

    setDropHandler(dropHandler);

    initContextMenu();
    // Follows selection in the editor. The identity check skips work when the tree already shows
    // that single component. setValueDoNotRepaint avoids repainting the whole tree when the item
    // is already visible.
    editor.addListener((LayoutEditor.ComponentSelectListener) component -> {
      if (getSingleSelected() != component)
        setValueDoNotRepaint(component);
    });
    // A delete that starts in the editor goes through the same guards and selection handling as a
    // delete from the tree.
    editor.addListener((LayoutEditor.ComponentDeleteListener) e -> {
      deleteComponent(e);
    });
  }

  /**
   * Builds the menu once. Each right click then only changes item visibility and the stored
   * targets before opening it.
   */
  private void initContextMenu() {
    // Passing false means the menu does not open by itself on context clicks. The listener below
    // opens it by hand once it has chosen which items to show.
    ContextMenu menu =new ContextMenu(this, false);
    // Copy and Paste act on the first stored target only. The listener shows them only when there
    // is exactly one target.
    MenuItem copyItem = menu.addItem(CAPTION_COPY, (Command & Serializable) menuItem -> {
      copyComponentToClipboard(getTarget());
    });
    // Copies before deleting, so the model is already serialized when the component is removed.
    MenuItem cutItem = menu.addItem(CAPTION_CUT, (Command & Serializable) menuItem -> {
      copyComponentToClipboard(getTarget());
      deleteComponent(getTarget());
    });
    // Remove handles every target. Each deletion goes through the guards in deleteComponent.
    MenuItem removeMenuItem = menu.addItem(CAPTION_REMOVE, (Command & Serializable) menuItem -> {
      getTargets().forEach(this::deleteComponent);
    });
    MenuItem pasteItem = menu.addItem(CAPTION_PASTE, (Command & Serializable) menuItem -> {
      pasteComponentFromClipboard(getTarget());
    });
    // A null command makes this a plain parent for the convert entries added below.
    MenuItem convertItem = menu.addItem(CAPTION_CONVERT, null);

    // One command serves all convert entries. It finds the target model class through the clicked
    // entry's caption.
    Command convertCommand = (Command & Serializable) menuItem -> {
      convertComponentTo(getTarget(), CONVERT_COMPONENT_INFOS.get(menuItem.getText()).getCastToModelClass());
    };

    for (String componentName : CONVERT_COMPONENT_INFOS.keySet()) {
      convertItem.addItem(componentName, convertCommand);
    }

    MenuItem wrapItem = menu.addItem(CAPTION_WRAP, null);

    // One command serves all wrap entries. It wraps every stored target into the same new
    // container.
    Command wrapCommand = (Command & Serializable) menuItem -> {
      List<Component> targets = getTargets();
      WrapComponentInfo info = WRAP_COMPONENT_INFOS.get(menuItem.getText());
      wrapComponentInto(targets, info.getContainerModelClass(), info.getContainerClass());
    };

    for (String componentName : WRAP_COMPONENT_INFOS.keySet()) {
      wrapItem.addItem(componentName, wrapCommand);
    }

    // Decides on each right click which components the menu acts on and which items make sense for
    // them. If no item stays visible, the menu is not opened.
    addContextClickListener((Serializable & ContextClickListener) event -> {
      TreeContextClickEvent treeEvent = (TreeContextClickEvent) event;

      if (treeEvent.getButton() == MouseButton.RIGHT) {
        if (treeEvent.getItemId() instanceof Component) {
          Component component = (Component) treeEvent.getItemId();
          List<Component> contextTargets = new ArrayList<>();

          @SuppressWarnings("unchecked") Set<Component> selectedComponents = (Set<Component>) getValue();

          // When the clicked item is part of the selection, the whole selection is the target. A
          // click outside a selection of 0 or 1 items targets only the clicked item. A click
          // outside a selection of two or more leaves the list empty, so no menu opens. For
          // example, with {a, b} selected, a right click on c shows nothing.
          if (selectedComponents.contains(component)) {
            contextTargets.addAll(selectedComponents);
          } else if (selectedComponents.size() < 2) {
            contextTargets.add(component);
          }

          if (!contextTargets.isEmpty()) {
            setTargets(contextTargets);
            // Hides everything first; each item is then shown only if its own check passes.
            menu.getItems().forEach(item -> item.setVisible(false));

            if (contextTargets.size() == 1) {
              // Copy needs a component checkComponent accepts. Cut also needs it not to be styled
              // inherited or modified, because deleteComponent would ignore such a component.
              if (checkComponent(component)) {
                copyItem.setVisible(true);
                if (!isComponentParent(component))
                  cutItem.setVisible(true);
              }

              // Paste is offered only when the clipboard holds a ComponentModel. GridLayout
              // targets are excluded.
              if (isAllowCopy() && !(component instanceof GridLayout)) {
                pasteItem.setVisible(true);
              }

              // All convert entries are hidden first. The Convert parent becomes visible only when
              // at least one entry passes isValid for this component and screen.
              convertItem.getChildren().forEach(item -> item.setVisible(false));

              Screen screen = designer.getScreen();

              for (MenuItem convertItemChild : convertItem.getChildren()) {
                ConvertComponentInfo convertInfo = CONVERT_COMPONENT_INFOS.get(convertItemChild.getText());
                if (!isComponentParent(component) && convertInfo.isValid(component, screen)) {
                  convertItemChild.setVisible(true);
                  convertItem.setVisible(true);
                }
              }
            }

            // Remove and Wrap are checked across all targets; one target that fails is enough to
            // hide the item.
            boolean enableRemove = true;
            boolean enableWrap = true;

            // The first target's parent is the reference; wrapping needs every target to share it,
            // since wrapComponentInto puts the new container where the first target was.
            HasComponents commonParent = contextTargets.get(0).getParent();

            for (Component targetComponent : contextTargets) {
              boolean hasNotCommonParent = targetComponent.getParent() != commonParent;
              boolean isTab = targetComponent instanceof Tab;
              boolean isInButtonsPanel = targetComponent instanceof ButtonsPanel &&
                  (targetComponent.getParent() instanceof Table
                      || targetComponent.getParent() instanceof com.telsaria.studio.ui.sd.layout.gui.impl.Tree);
              // Two or more targets in a grid block wrapping, because wrapComponentInto replaces
              // only the first target's grid cell.
              boolean isInGridLayoutAndMultiSelected = contextTargets.size() > 1 && targetComponent.getParent() instanceof GridLayout;

              if (!checkComponent(targetComponent) || isComponentParent(targetComponent)) {
                enableRemove = false;
              }
              if (!checkComponent(targetComponent) || isTab ||
                  isInButtonsPanel ||
                  hasNotCommonParent ||
                  isInGridLayoutAndMultiSelected) {
                enableWrap = false;
              }
            }

            removeMenuItem.setVisible(enableRemove);
            wrapItem.setVisible(enableWrap);

            // Split panel wrappers are offered only for up to two targets, so wrapping three
            // components shows every other wrapper but hides both SplitPanel entries.
            if (enableWrap) {
              wrapItem.getChildren()
                  .stream()
                  .filter(item -> item.getText().contains("SplitPanel"))
                  .forEach(item -> item.setVisible(contextTargets.size() < 3));
            }

            // The menu opens at the click position only if some item is visible.
            menu.getItems()
                .stream()
                .filter(MenuItem::isVisible)
                .findFirst()
                .ifPresent(menuItem ->
                    menu.open(treeEvent.getClientX(), treeEvent.getClientY()));
          }
        }
      }

    });
  }

  /**
   * The first stored target, or null when the list is empty.
   */
  private Component getTarget() {
    return contextClickTarget.stream().findFirst().orElse(null);
  }

  private List<Component> getTargets() {
    return contextClickTarget;
  }

  /**
   * Replaces the list itself; the commands then read exactly the list built for the latest right
   * click.
   */
  private void setTargets(List<Component> targets) {
    contextClickTarget = targets;
  }

  /**
   * Replaces a component with one built from its model cast to another model class. It returns
   * early when the mapper has no model. Outside a grid, the old component is removed first and the
   * new one is added at the same index. In a grid, the new one takes over the same cell. Table
   * columns, datasource tags and options datasources are carried over. A parent expand setting
   * that named the old id is applied again.
   */
  private void convertComponentTo(Component component, Class<? extends ComponentModel> castToModelClass) {
    ComponentModelMapper modelMapper = designer.getComponentModelMapper();
    ComponentModel model = modelMapper.getModel(component);
    if (model == null)
      return;

    ComponentModel castTo = model.castTo(castToModelClass);

    HasComponents parent = component.getParent();
    // -1 means append. Only an index inside an AbstractOrderedLayout is kept.
    int index = -1;
    if (parent instanceof AbstractOrderedLayout) {
      AbstractOrderedLayout layout = (AbstractOrderedLayout) parent;
      index = layout.getComponentIndex(component);
    }

    // Read before the old component goes away, so it can be set again below if the new component
    // ends up with the same id.
    String stringExpandProperty = (String) GuiComponentProperties.EXPAND.getValue(parent);

    // Grid children are not deleted here: replaceComponent below keeps their cell, while
    // deleteComponent would remove the cell and compress the grid.
    if (!(parent instanceof GridLayout)) {
      deleteComponent(component);
    }

    // Null here lets the mapper choose the class for the cast model. A class is forced only for
    // box, split and scroll orientation swaps.
    Class<? extends Component> castToComponentClass = getCastToComponentClass(component, castToModelClass);

    Component castToComponent;

    if (castToComponentClass == null) {
      castToComponent = modelMapper.createEditableComponent(castTo);
    } else {
      castToComponent = modelMapper.createEditableComponent(castTo, castToComponentClass);
    }

    // The new component takes the id stored in the cast model.
    if (castToComponent instanceof Identifiable) {
      ((Identifiable) castToComponent).setComponentId(castTo.getId());
    }

    // Copies the table columns stored in the model onto the new table widget.
    if (castToComponent instanceof Table) {
      PropertyValue columnsProperty = castTo.getProperty(GuiComponentProperties.TABLE_COLUMNS);
      if (columnsProperty != null && columnsProperty.getValue() != null) {
        ((Table) castToComponent).setColumns((TableColumns) columnsProperty.getValue());
      }

      // Changes the tag of the table's datasource to match the new table kind. Converting to
      // GroupTable sets "groupDatasource", and any other table gets "collectionDatasource".
      // TreeTable targets are skipped, and only the first datasource with a matching id is
      // changed.
      PropertyValue datasourceProperty = castTo.getProperty(GuiComponentProperties.TABLE_DATASOURCE);
      if (!(castToComponent instanceof TreeTable)) {
        if (datasourceProperty != null && datasourceProperty.getValue() != null) {
          String datasourceId = (String) datasourceProperty.getValue();
          for (Datasource datasource : designer.getScreen().getAllDatasources()) {
            if (Objects.equals(datasource.getId(), datasourceId)) {
              datasource.setTagName(castToComponent instanceof GroupTable ?
                  "groupDatasource" : "collectionDatasource");
              break;
            }
          }
        }
      }
    } else if (castToComponent instanceof HasOptionsDatasource && component instanceof HasOptionsDatasource) {
      String castToOptionsDatasource = ((HasOptionsDatasource) castToComponent).getOptionsDatasource();
      String optionsDatasource = ((HasOptionsDatasource) component).getOptionsDatasource();
      if (StringUtils.isBlank(castToOptionsDatasource) && StringUtils.isNotBlank(optionsDatasource)) {
        ComponentProperty optionsDatasourceProperty = castToComponent instanceof LookupPickerField ?
            GuiComponentProperties.LOOKUP_PICKER_OPTIONS_DATASOURCE :
            GuiComponentProperties.LOOKUP_OPTIONS_DATASOURCE;
        try {
          optionsDatasourceProperty.setValue(castToComponent, optionsDatasource);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
          log.warn("Unable to set optionsDatasource property to cast component");
        }
      }
    }

    // Old ids in the subtree are released first, so the cast model's id is free again for the new
    // component. genUnique only matters if some other component holds it.
    if (parent instanceof GridLayout) {
      deleteComponentIdRecursively(component);
      if (castToComponent instanceof Identifiable && StringUtils.isNotBlank(castTo.getId())) {
        setComponentId(castToComponent, castTo.getId(), true);
      }
      ((GridLayout) parent).replaceComponent(component, castToComponent);
    } else {
      // The public addComponent also registers the model id and selects the new component.
      addComponent(castToComponent, index, parent, castTo);
    }

    // Expands the new item and its ancestors so it is visible in the tree.
    expandItemsUp(castToComponent);

    // If the parent expanded the old component by id and the new one kept that id, the expand
    // setting is written again.
    if (castToComponent instanceof Identifiable) {
      String id = ((Identifiable) castToComponent).getComponentId();
      if (Objects.equals(stringExpandProperty, id)) {
        try {
          GuiComponentProperties.EXPAND.setValue(parent, id);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
          log.warn("Unable to set expand property to parent");
        }
      }
    }
  }

  /**
   * Moves the targets into a new container that takes the first target's place. A TabSheet gets
   * one Tab and the targets go into that tab. If the parent expanded one of the targets, the new
   * wrapper gets an id built from that target's id and becomes the parent's expanded child. The
   * container then expands that target.
   */
  private void wrapComponentInto(List<Component> targets, Class<? extends ComponentModel> containerModelClass,
                                 Class<? extends HasComponents> containerClass) {
    // An empty list is rejected; the context menu never calls this with one.
    Component component = targets.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("No component to wrap"));

    ComponentModelMapper modelMapper = designer.getComponentModelMapper();

    ComponentModel model;
    try {
      // The model class needs an accessible no-argument constructor. Reflection failures are
      // rethrown unchecked.
      model = containerModelClass.newInstance();
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    HasComponents container = (HasComponents) modelMapper.createEditableComponent(model, containerClass);

    HasComponents parent = component.getParent();
    // In a grid, the container takes the first target's cell directly, so the grid's shape is
    // unchanged.
    if (parent instanceof GridLayout) {
      GridLayout gridLayout = (GridLayout) parent;
      gridLayout.replaceComponent(component, container);
    } else {
      int componentIndex = -1;
      if (parent instanceof AbstractOrderedLayout) {
        componentIndex = ((AbstractOrderedLayout) parent).getComponentIndex(component);
      }
      addComponent(container, componentIndex, parent);
    }

    // wrapper keeps the outer container (the TabSheet itself) for the id and the parent's expand
    // setting, while container becomes the tab that receives the targets.
    HasComponents wrapper = container;
    if (container instanceof com.vaadin.ui.TabSheet) {
      Tab tab = (Tab) modelMapper.createEditableComponent(new TabModel(), Tab.class);
      // Asks for the id "tab" and gets a generated unique id if it is already taken.
      setComponentId(tab, "tab", true);

      ((com.vaadin.ui.TabSheet) container).addTab(tab, "Tab", null, 0);

      container = tab;
    }

    String id = null;

    for (Component targetComponent : targets) {
      // Read again on every pass, because a previous pass may already have changed the parent's
      // expand setting to the wrapper's id.
      String stringExpandProperty = (String) GuiComponentProperties.EXPAND.getValue(parent);

      // Grid targets are not removed here because replaceComponent above already took the first
      // target out.
      if (parent instanceof ComponentContainer && !(parent instanceof GridLayout)) {
        ((ComponentContainer) parent).removeComponent(targetComponent);
      }

      String targetId = null;
      // Only the first target the parent expanded names the wrapper. If getXmlName returned
      // "vbox", target "nameField" would give "nameField_vbox", or "nameField_vbox_1" if another
      // component already uses that id.
      if (targetComponent instanceof Identifiable && container instanceof Identifiable) {
        targetId = ((Identifiable) targetComponent).getComponentId();
        if (Objects.equals(stringExpandProperty, targetId) && id == null) {
          id = makeUniqueId(wrapper, targetId + "_" + model.getXmlName());
          setComponentId(wrapper, id, true);
        }
      }

      // Appends, so the targets keep their original order inside the new container.
      addComponent(targetComponent, -1, container);
      expandItemsUp(targetComponent);

      // Once the wrapper id is set, the container expands this target and the parent expands the
      // wrapper. This runs for this target and for each later identifiable one.
      if (targetId != null && id != null) {
        try {
          GuiComponentProperties.EXPAND.setValue(container, targetId);
          GuiComponentProperties.EXPAND.setValue(parent, id);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
          log.warn("Unable to set expand property");
        }
      }
    }
  }

  /**
   * Returns the component class for orientation swaps. isAssignableFrom holds when
   * castToModelClass is the named model class or a supertype of it. For example, casting an HBox
   * or a GroupBox to GroupBoxModel yields HorizontalGroupBox. Null means the mapper picks its own
   * class.
   */
  @Nullable
  private Class<? extends Component> getCastToComponentClass(Component component, Class<? extends ComponentModel> castToModelClass) {
    if (castToModelClass.isAssignableFrom(GroupBoxModel.class)) {
      if (component instanceof GroupBox || component instanceof HBox) {
        return HorizontalGroupBox.class;
      } else if (component instanceof HorizontalGroupBox || component instanceof VBox) {
        return GroupBox.class;
      }
    } else if (castToModelClass.isAssignableFrom(SplitPanelModel.class)) {
      if (component instanceof VerticalSplitPanel) {
        return HorizontalSplitPanel.class;
      } else if (component instanceof HorizontalSplitPanel) {
        return VerticalSplitPanel.class;
      }
    } else if (castToModelClass.isAssignableFrom(ScrollBoxLayoutModel.class)) {
      if (component instanceof VerticalScrollBox) {
        return HorizontalScrollBox.class;
      } else if (component instanceof HorizontalScrollBox) {
        return VerticalScrollBox.class;
      }
    }
    return null;
  }

  /**
   * False for the root, its direct children, panel content, grid rows and the initial layout.
   * Copy, cut, remove and wrap are offered only when it is true.
   */
  private boolean checkComponent(Component component) {
    boolean isRoot = component instanceof RootComponent || component.getParent() instanceof RootComponent;
    boolean isParentPanel = component.getParent() instanceof Panel;
    boolean isGridRow = component instanceof GridRow;
    boolean isInitialLayout = component instanceof InitialLayout;

    return !isRoot && !isParentPanel && !isGridRow && !isInitialLayout;
  }

  /**
   * True when the component carries the "inherited" or "modified" style. Such components cannot be
   * cut, removed or converted from the menu.
   */
  public boolean isComponentParent(Component component) {
    return ComponentHelper.containsStyleName(component, "inherited") ||
        ComponentHelper.containsStyleName(component, "modified");
  }

  /**
   * Fills the tree from the layout and registers the listeners. If nothing is selected, the first
   * child of the target is selected and its subtree is expanded. That call needs at least one
   * child.
   */
  public void postInit() {
    updateSubtree(target, null, true);
    if (((Set) getValue()).isEmpty()) {
      Component root = target.iterator().next();
      //noinspection unchecked
      setValue(ImmutableSet.of(root));
      expandItemsRecursively(root);
    }
  }

  /**
   * Ignores grid rows, inherited or modified components, the root and its direct children, and
   * panel or login form content. Otherwise it removes the component from its container and
   * releases its ids. Selection moves to the next tree sibling, or else the previous one, or else
   * the layout parent. With siblings [a, b, c], deleting c selects b and deleting b selects c.
   */
  public void deleteComponent(Component component) {
    if (component instanceof GridRow || isComponentParent(component))
      return;

    ComponentModel model = designer.getComponentModelMapper().getModel(component);
    if (model.getInheritanceState() == InheritanceState.INHERITED
        || model.getInheritanceState() == InheritanceState.MODIFIED) {
      return;
    }

    if (component instanceof RootComponent
        || component.getParent() instanceof RootComponent)
      return;

    if (component.getParent() instanceof Panel
        || component.getParent() instanceof LoginForm)
      return;

    if (component.getParent() instanceof ComponentContainer) {

      ComponentContainer parent = (ComponentContainer) component.getParent();
      HierarchicalContainer container = (HierarchicalContainer) getContainerDataSource();

      // set next value
      Object nextValue;
      Object treeParent = container.getParent(component);
      // Copied because removing the component changes the container's child list. Top-level items
      // use rootItemIds.
      List<Object> siblings = new ArrayList<Object>(treeParent != null
          ? container.getChildren(treeParent) : container.rootItemIds());
      int siblingIndex = siblings.indexOf(component);
      if (siblingIndex >= 0 && siblingIndex + 1 < siblings.size()) nextValue = siblings.get(siblingIndex + 1);
      else if (siblingIndex > 0) nextValue = siblings.get(siblingIndex - 1);
      else nextValue = parent;

      // delete
      parent.removeComponent(component);
      // Compressing the grid removes the gap the deleted cell leaves.
      if (parent instanceof GridLayout) {
        ((GridLayout) parent).compress();
      }
      // Every id in the removed subtree is freed so it can be reused.
      deleteComponentIdRecursively(component);

      // set selection
      if (containsId(nextValue))
        setValue(ImmutableSet.of(nextValue));
      else
        setValue(ImmutableSet.of(parent));
    }

    // In an extending screen, the inheritance state is recomputed after every call that gets past
    // the guards, even if the parent was not a ComponentContainer.
    if (tools.isScreenExtends())
      inheritanceManager.updateInheritance(tools.getAncestorModel(), tools.getRootComponent());
  }

  /**
   * Container components are walked through getOwnComponents and other HasComponents through their
   * iterator, so ids of nested children are released too.
   */
  private void deleteComponentIdRecursively(Component component) {
    deleteComponentId(component);
    if (component instanceof Container) {
      for (Component aComponent : ((Container) component).getOwnComponents()) {
        deleteComponentIdRecursively(aComponent);
      }
    } else if (component instanceof HasComponents) {
      for (Component aComponent : (HasComponents) component) {
        deleteComponentIdRecursively(aComponent);
      }
    }
  }

  /**
   * Only Identifiable components have entries. For others, and for null, nothing happens.
   */
  private void deleteComponentId(Component component) {
    if (component == null || !(component instanceof Identifiable)) {
      return;
    }
    String id;
    id = idMap.remove(component);
    if (id != null) {
      componentMap.remove(id);
    }
  }

  /**
   * Puts the serialized model on the designer's clipboard, tagged with ComponentModel.class so
   * paste accepts it. The root, its direct children and grid rows are ignored.
   */
  public void copyComponentToClipboard(Component component) {
    if (component instanceof RootComponent
        || component.getParent() instanceof RootComponent)
      return;

    if (component instanceof GridRow) {
      return;
    }

    ComponentModelMapper modelMapper = designer.getComponentModelMapper();

    String clipData = ComponentModelMapper.serializeModel(modelMapper.getModel(component));

    designer.getClipboard().setContent(clipData, ComponentModel.class);

    // Marks the tree for repaint after the clipboard change.
    markAsDirty();
  }

  /**
   * True when the clipboard holds a ComponentModel. The menu uses it to decide whether Paste is
   * shown.
   */
  private boolean isAllowCopy() {
    Clipboard clipboard = designer.getClipboard();
    return !clipboard.isEmpty() && clipboard.getType() == ComponentModel.class;
  }

  /**
   * Builds a new component from the clipboard model with a fresh random internal id. It is added
   * into the given component, or next to it when that is not a container. The clone is then copied
   * back, so the clipboard holds the pasted component's model.
   */
  public void pasteComponentFromClipboard(Component component) {
    Clipboard clipboard = designer.getClipboard();
    if (!clipboard.isEmpty() && clipboard.getType() == ComponentModel.class) {
      String modelString = (String) clipboard.getContent();
      ComponentModel model = ComponentModelMapper.unserializeModel(modelString);
      Component componentClone = designer.getComponentModelMapper().createEditableComponent(model);

      if (componentClone instanceof Identifiable) {
        ((Identifiable) componentClone).setInternalId(UUID.randomUUID());
      }

      addComponent(componentClone, -1, component, model);

      copyComponentToClipboard(componentClone);
    }
  }

  /**
   * Checks that the parent is editable and that the name is unique there; a Tab can only go into a
   * TabSheet. It registers the model's id, then places the component in one of three ways. Into a
   * GridRow it takes the first free cell. Into a container it goes at pos. Next to a non-container
   * it goes just after that component in its parent. It then selects the new component.
   */
  public void addComponent(Component component, int pos, Component parent, @Nullable ComponentModel model) {
    if (!LayoutUtils.isEditable(parent)) {
      tools.getApp().showMessage("Element can not be overridden");
      return;
    }
    if (component != null && !LayoutUtils.isNameUnique(parent, component)) {
      tools.getApp().showMessage(String.format("Element with the same name(%s) already exists in layout",
                                      component.getClass().getSimpleName()));
      return;
    }
    if (component instanceof Tab && !(parent instanceof TabSheet)) {
      tools.getApp().showError("Layout error", "Cannot add component here");
      return;
    }

    boolean idRegistered = false;
    if (model != null) {
      String id = model.getId();
      if (component instanceof Identifiable && StringUtils.isNotBlank(id)) {
        // True only when this call creates the component's id entry. The failure paths below then
        // release only an id registered here.
        idRegistered = !idMap.containsKey(component);
        setComponentId(component, id, true);
      }
    }

    // A GridRow takes the new component in its leftmost placeholder cell. A row of three columns
    // with a placeholder only in column 2 gets the component there. A row without placeholders
    // rejects it.
    if (parent instanceof GridRow) { // add to the first free place in the row
      GridRow gridRow = (GridRow) parent;
      GridLayout grid = gridRow.getParent();

      int indexY = grid.getGridRows().indexOf(gridRow);
      boolean freeSpaceInRow = false;
      for (int indexX = 0; indexX < grid.getColumns(); indexX++) {
        Component componentInXY = grid.getComponent(indexX, indexY);
        if (componentInXY instanceof LayoutPlaceHolder) {
          grid.replaceComponent(componentInXY, component);
          freeSpaceInRow = true;
          break;
        }
      }

      if (!freeSpaceInRow) {
        tools.getApp().showError("Layout error", "There is no space in this row");
        if (idRegistered) deleteComponentId(component);
        return;
      }

    } else if (parent instanceof HasComponents && (!(parent instanceof SelectiveContainer) || ((SelectiveContainer) parent).canContain(component))) {
      // if target is container
      try {
        HasComponents hasComponents = (HasComponents) parent;
        addComponent(component, pos, hasComponents);
      } catch (UnsupportedOperationException e) {
        tools.getApp().showError("Layout error", "Cannot add component here");
        if (idRegistered) deleteComponentId(component);
        return;
      }

    } else { // else pull to parent

      HasComponents targetParent = parent.getParent();
      if (targetParent instanceof GridLayout) {
        GridLayout grid = (GridLayout) targetParent;

        // Scans for the first empty or placeholder cell after the parent's area, moving right and
        // wrapping to the next row. In a three-column grid where the parent spans columns 1 to 2
        // of row 0, the search starts at column 0 of row 1.
        Area targetArea = grid.getComponentArea(parent);
        int targetX = targetArea.getColumn2() + 1, targetY = targetArea.getRow2();

        if (targetX == grid.getColumns()) {
          targetY++;
          targetX = 0;
        }

        while (grid.getComponent(targetX, targetY) != null &&
            !(grid.getComponent(targetX, targetY) instanceof LayoutPlaceHolder)) {
          targetX++;
          if (targetX == grid.getColumns()) {
            targetY++;
            targetX = 0;
          }

          // Leaving the rows ends the search. The grid add below then throws and falls back to the
          // grid's own placement.
          if (targetY >= grid.getRows()) break;
        }

        try {
          grid.addComponent(component, targetX, targetY);
        } catch (OverlapsException e) {
          grid.addComponent(component);
        } catch (OutOfBoundsException e) {
          grid.addComponent(component);
        }

        if (model != null) {
          // The model stores alignment as an integer bit mask in string form, which becomes a
          // Vaadin Alignment. A non-numeric string would throw NumberFormatException.
          String stringAlignment = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
          if (stringAlignment != null) {
            int alignmentInt = Integer.parseInt(stringAlignment);
            Alignment alignment = new Alignment(alignmentInt);
            grid.setComponentAlignment(component, alignment);
          }
        }
      } else if (targetParent instanceof AbstractOrderedLayout) {
        AbstractOrderedLayout box = (AbstractOrderedLayout) targetParent;
        // Inserted right after the parent in the ordered layout.
        box.addComponent(component, box.getComponentIndex(parent) + 1);

        if (model != null) {
          String stringAlignment = model.getStringProperty(GuiComponentProperties.ALIGNMENT);
          if (stringAlignment != null) {
            int alignmentInt = Integer.parseInt(stringAlignment);
            Alignment alignment = new Alignment(alignmentInt);
            box.setComponentAlignment(component, alignment);
          }
        }
      } else
        addComponent(component, pos, targetParent);

    }

    // select
    setValue(ImmutableSet.of(component));

    // In an extending screen, inheritance is recomputed after every add that gets this far.
    if (tools.isScreenExtends())
      inheritanceManager.updateInheritance(tools.getAncestorModel(), tools.getRootComponent());
  }

  /**
   * Adds a scroll box child to its internal layout. The position is used only when it is in range
   * and the parent itself is an AbstractOrderedLayout; otherwise the component is appended.
   * Parents that are not containers are skipped silently.
   */
  private void addComponent(Component component, int pos, HasComponents parent) {
    ComponentContainer box;
    if (parent instanceof ScrollBoxPanel) {
      box = ((ScrollBoxPanel) parent).getInternalLayout();
    } else if (parent instanceof ComponentContainer) {
      box = (ComponentContainer) parent;
    } else {
      return;// skip unsupported component
    }

    if (pos >= 0 && pos < box.getComponentCount() && parent instanceof AbstractOrderedLayout) {
      AbstractOrderedLayout layout = (AbstractOrderedLayout) parent;
      layout.addComponent(component, pos);
    } else box.addComponent(component);
  }

  public EditorTools getEditorTools() {
    return tools;
  }

  /**
   * After selecting, expands the ancestors of each selected item so the selection is visible.
   */
  @Override
  public void setValue(Object value) {
    super.setValue(value);
    if (value instanceof Collection) ((Collection<?>) value).forEach(this::expandNewItem);
    else expandNewItem(value);
  }

  /**
   * Set only by setValueDoNotRepaint. paintContent reads it and clears it on every paint.
   */
  private volatile boolean doNotRepaint = false;

  /**
   * When every ancestor of the item is already expanded, the selection is set without expanding,
   * and the next paint sends only the selected key. A collapsed ancestor triggers the normal
   * setValue, which expands and repaints fully.
   */
  public void setValueDoNotRepaint(Object value) {
    boolean isParentExpanded = true;

    Object child = value;
    Object parent = getParent(child);

    while (parent != null) {
      if (!isExpanded(parent)) {
        isParentExpanded = false;
        break;
      }

      parent = getParent(parent);
    }

    if (!isParentExpanded) {
      doNotRepaint = false;
      setValue(ImmutableSet.of(value));
    } else {
      doNotRepaint = true;
      super.setValue(ImmutableSet.of(value));
    }
  }

  /**
   * Expands each ancestor that has children, stopping at the top or at the first ancestor without
   * children.
   */
  private void expandNewItem(Object value) {
    if (value == null)
      return;

    Object child = value;
    Object parent = getParent(child);

    while (parent != null && hasChildren(parent)) {
      expandItem(parent);
      parent = getParent(parent);
    }
  }

  /**
   * Returns "Root" for the root and "layout" for any Layout. A placeholder gives its wrapped
   * instance's caption.
   */
  public String getComponentName(Component component) {
    if (component instanceof RootComponent) return "Root";
    if (component instanceof EmptyContainerPlaceHolder)
      component = ((EmptyContainerPlaceHolder) component).getInstance();
    else if (component instanceof Layout) {
      return "layout";
    }

    return getItemCaption(component);
  }

  /**
   * Returns the mapped id. The root and layouts get fixed names, and placeholders resolve to their
   * instance. With generate set, a missing id is created from the class name. The generated id is
   * always free, so setComponentId cannot throw here.
   */
  public String getComponentId(Component component, boolean generate) {
    if (component instanceof RootComponent) return "Root";
    if (component instanceof EmptyContainerPlaceHolder)
      component = ((EmptyContainerPlaceHolder) component).getInstance();
    else if (component instanceof Layout) {
      return "layout";
    }

    String id = idMap.get(component);
    if (id == null && generate) {
      id = generateId(component);
      setComponentId(component, id, false);
    }
    return id;
  }

  /**
   * Placeholders use their instance's class and aliased classes use their alias target.
   * GenericAddon gets a URL-based icon. Plugin components share one generic icon. Every other
   * component uses a classpath icon named after its canonical class name, so VBox maps to
   * com.telsaria.studio.ui.sd.layout.gui.impl.VBox.png.
   */
  protected Resource getComponentIcon(Component component) {
    Class componentClass = component.getClass();

    if (component instanceof EmptyContainerPlaceHolder)
      componentClass = ((EmptyContainerPlaceHolder) component).getInstance().getClass();

    if (componentClass.isAnnotationPresent(AliasComponent.class))
      componentClass = ((AliasComponent) componentClass.getAnnotation(AliasComponent.class)).value();

    designer.getApp();

    if (componentClass == GenericAddon.class)
      return new ExternalResource(Page.getCurrent().getLocation() + "resource-icon-" + ADDON_ICON + "-hierarchy", "image/png");

    // plugin components get a generic icon
    CustomComponent targetComponent = null;
    for (CustomComponent customComponent : customComponents) {
      if (componentClass.getCanonicalName().equals(customComponent.getComponentClassName())) {
        targetComponent = customComponent;
        break;
      }
    }

    if (targetComponent != null)
      return new ClassResource("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/com.telsaria.studio.ui.sd.layout.gui.impl.UnknownComponent.png");

    return new ClassResource(String.format("/com/telsaria/studio/ui/sd/layout/icons/hierarchy/%s.png", componentClass.getCanonicalName()));
  }

  /**
   * Keeps the id if the component already has it or nobody uses it. Otherwise numbered suffixes
   * are tried, so "button_1" held by another component becomes "button_1_1", or "button_1_2" if
   * that is taken too.
   */
  public String makeUniqueId(Component component, String id) {
    if (component instanceof EmptyContainerPlaceHolder) {
      component = ((EmptyContainerPlaceHolder) component).getInstance();
    }
    if (ObjectUtils.equals(id, idMap.get(component))) {
      return id;
    }
    if (id != null && idMap.containsValue(id)) {
      return generateId(component, id);
    }
    return id;
  }

  /**
   * Re-registers a component under a new id, in both maps, in the tree item's id property and on
   * the component. If the id is taken, genUnique swaps it for a class-based generated id, not a
   * variant of the requested one; without genUnique, IllegalArgumentException is thrown. A null id
   * clears the registration.
   */
  public void setComponentId(Component component, String id, boolean genUnique) {
    if (component instanceof EmptyContainerPlaceHolder) {
      component = ((EmptyContainerPlaceHolder) component).getInstance();
    }
    String prevId = idMap.get(component);
    if (ObjectUtils.equals(id, prevId)) {
      return;
    }
    if (id != null && idMap.containsValue(id)) {
      if (genUnique) {
        id = generateId(component);
      } else {
        throw new IllegalArgumentException("Name taken");
      }
    }
    // The old entries are removed before adding, so the component never has two ids in
    // componentMap.
    componentMap.remove(prevId);
    idMap.remove(component);
    if (id != null) {
      componentMap.put(id, component);
      idMap.put(component, id);
    }

    Item item = getItem(component);
    if (item != null) {
      item.getItemProperty(PROPERTY_ID).setValue(id);
    }

    if (component instanceof Identifiable) {
      ((Identifiable) component).setComponentId(id);
    }
  }

  /**
   * Changes the item caption only when it differs from the current caption.
   */
  public void setComponentName(Component component, String name) {
    if (component instanceof EmptyContainerPlaceHolder) {
      component = ((EmptyContainerPlaceHolder) component).getInstance();
    }
    if (name.equals(getItemCaption(component))) {
      return;
    }
    setItemCaption(component, name);
  }

  /**
   * Tries prefix_1, prefix_2 and so on until the value is not in idMap. Prefix "x" gives "x_2"
   * when "x_1" is taken.
   */
  private String generateId(Component component, String prefix) {
    int counter = 1;
    String id = prefix + "_" + counter++;
    while (idMap.containsValue(id)) {
      id = prefix + "_" + counter++;
    }
    return id;
  }

  /**
   * The base is the DisplayName value, LayoutUtils.getFrameName(false) for an annotated IFrame, or
   * the simple class name when there is no annotation. It is then lowercased and numbered. An
   * unannotated HBox gets "hbox_1", then "hbox_2".
   */
  private String generateId(Component component) {
    Class c = component.getClass();
    DisplayName annotation = (DisplayName) c.getAnnotation(DisplayName.class);
    String id;
    if (annotation == null) {
      id = c.getSimpleName();
    } else if (c == IFrame.class) {
      id = LayoutUtils.getFrameName(false);
    } else {
      id = annotation.value();
    }
    id = id.toLowerCase();

    int counter = 1;
    String genId = id + "_" + counter++;
    while (idMap.containsValue(genId)) {
      genId = id + "_" + counter++;
    }
    return genId;
  }

  /**
   * Adds a newly attached component to the tree. It sets the item's id, caption and icon, its tree
   * parent (the owner for internal parts, the GridRow for grid cells) and its position among
   * siblings. It then fills in its subtree and expands its ancestors.
   */
  @Override
  public void componentAttachedToContainer(ComponentAttachEvent e) {
    // Panel components attaches its content (which is usually a layout)
    HasComponents parent = e.getContainer();
    // Panel content is added through updateSubtree instead. A ScrollBox is the exception and is
    // handled here.
    if (parent instanceof Panel && !(parent instanceof ScrollBox))
      return;
    Component addedComponent = e.getAttachedComponent();

    if (addedComponent instanceof LayoutPlaceHolder)
      return;

    // Internal components attach others internal components
    // (in a bottom-up manner) before attach themselves to owner
    // So they should be added to Tree separately
    if (addedComponent instanceof InternalPart && !((InternalPart) addedComponent).isSuitableFor(parent))
      return;

    // If it is already added, do nothing
    if (addedComponent instanceof EmptyContainerPlaceHolder && getItem(((EmptyContainerPlaceHolder) addedComponent).getInstance()) != null) // don't process placeholders
      return;

    if (addedComponent instanceof AbstractComponent && ((AbstractComponent) addedComponent).getData() == IGNORE_CHANGE) // ignore e.t.c. components
      return;

    Component actualParent = null;
    // if parent is internal component wrapper, then it may have its own owner
    // in that case, owner will be the correct component to store in container (not wrapper itself)
    if (parent instanceof InternalPart) {
      // in that case, it's parent will be owner
      actualParent = ((InternalPart) parent).getOwner();
    }

    HierarchicalContainer container = (HierarchicalContainer) getContainerDataSource();

    // Captions follow the id when there is one, otherwise the model's simple class name.
    Item item = addItem(addedComponent);
    String id = getComponentId(addedComponent, false);
    item.getItemProperty(PROPERTY_ID).setValue(id);
    if(StringUtils.isNotBlank(id))
      setComponentName(addedComponent, getComponentId(addedComponent, false));
    else
      setComponentName(addedComponent, ComponentModelMapper.getComponentSimpleName(addedComponent));

    setItemCaption(addedComponent, getComponentName(addedComponent));
    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(addedComponent));

    // for internal component set owner as parent to prevent duplication
    if (parent instanceof GridLayout) {
      GridLayout gridLayout = (GridLayout) parent;
      Area area = gridLayout.getComponentArea(addedComponent);
      GridRow row = gridLayout.getGridRows().get(area.getRow1());
      setParent(addedComponent, row);
    } else {
      setParent(addedComponent, actualParent == null ? parent : actualParent);
    }

    // Arrange items
    int pos = 0;
    // For a ScrollBoxPanel, the order comes from its internal layout, because that is where the
    // children are.
    List<Component> ownComponents =
        parent instanceof ScrollBoxPanel ?
            Lists.newArrayList(((ScrollBoxPanel) parent).getInternalLayout()) :
            Lists.newArrayList(parent);

    Iterator<Component> iter = ownComponents.iterator();
    // pos ends as the index of the added component among its container's children (in a grid,
    // among the real components of its row), or the child count if it is absent. For example, a component that is third in its layout gets pos 2, so
    // below it is moved after the second tree sibling.
    while (iter.hasNext()) {
      Component c = iter.next();
      if (c == addedComponent) break;
      if (parent instanceof GridLayout && (c instanceof LayoutPlaceHolder
          || ((GridLayout) parent).getComponentArea(c).getRow1()
          != ((GridLayout) parent).getComponentArea(addedComponent).getRow1())) continue;
      pos++;
    }

    // Arrange items
    if (pos > 0) {
      Collection<?> siblingsItems;
      if (parent instanceof GridLayout) {
        GridLayout gridLayout = (GridLayout) parent;
        Area area = gridLayout.getComponentArea(addedComponent);
        GridRow row = gridLayout.getGridRows().get(area.getRow1());
        siblingsItems = container.getChildren(row);
      } else {
        siblingsItems = container.getChildren(actualParent == null ? parent : actualParent);
      }

      int k = 0;
      if (siblingsItems != null) {
        for (Object o : siblingsItems) {
          if (k == pos - 1) {
            container.moveAfterSibling(addedComponent, o);
            break;
          }
          k++;
        }
      }
    } else {
      // Add as first item
      container.moveAfterSibling(addedComponent, null);
    }
    // Update subTree
    if (addedComponent instanceof HasComponents && !(addedComponent instanceof com.vaadin.ui.CustomComponent)
        && !(addedComponent instanceof BlackBox)) {
      updateSubtree((HasComponents) addedComponent, null, true);
    } else {
      setChildrenAllowed(addedComponent, false);
    }

    // Expands the parent and all its ancestors so the new item is visible.
    expandItemsUp(actualParent == null ? parent : actualParent);
  }

  /**
   * Expands the component itself and every ancestor up to, but not including, the RootComponent.
   */
  private void expandItemsUp(Component component) {
    Component parent = component;
    while (!(parent instanceof RootComponent) && parent != null) {
      expandItem(parent);
      parent = parent.getParent();
    }
  }

  /**
   * Removes the item and then, for containers, the descendant items and the listeners the attach
   * side registered.
   */
  @Override
  public void componentDetachedFromContainer(ComponentDetachEvent e) {
    Component component = e.getDetachedComponent();
    if (component instanceof AbstractComponent && ((AbstractComponent) component).getData() == IGNORE_CHANGE) // ignore e.t.c. components
      return;
    removeItem(component);
    if (component instanceof HasComponents)
      updateSubtree((HasComponents) component, null, false);
  }

  /**
   * Builds the tree below a container when attach is true and tears it down otherwise. The walk
   * covers listener registration, panel content, grid rows and cells, and ordinary children.
   * actualParent, when given, becomes the tree parent in place of the container, so an internal
   * part's children hang under its owner. Black boxes are never entered.
   */
  private void updateSubtree(HasComponents parent, @Nullable HasComponents actualParent, boolean attach) {
    if (parent instanceof BlackBox)
      return;

    // Add componentAttach listeners for its own layout
    if (parent instanceof ComponentAttachDetachNotifier || parent instanceof RootComponent) {
      // For the root, the listeners go on the layout returned by getRoot().
      ComponentAttachDetachNotifier notifier = parent instanceof RootComponent ? ((RootComponent) parent).getRoot() : (ComponentAttachDetachNotifier) parent;
      if (attach) {
        notifier.addComponentAttachListener(this);
        notifier.addComponentDetachListener(this);
      } else {
        notifier.removeComponentAttachListener(this);
        notifier.removeComponentDetachListener(this);
      }
    }

    // Process panel content
    if (parent instanceof Panel && !(parent instanceof ScrollBoxPanel)) {
      HasComponents content = (HasComponents) ((Panel) parent).getContent();
      if (attach) {
        if (!(content instanceof InternalPart)) {
          Item item = addItem(content);
          item.getItemProperty(PROPERTY_ID).setValue(getComponentId(content, false));
          setItemCaption(content, getComponentName(content));
          item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(content));
          setParent(content, actualParent == null ? parent : actualParent);
        }
      } else {
        removeItem(content);
      }
      // Internal components wrapper can be also internal component and have
      // its own owner, so in that case we should set owner as actual parent
      updateSubtree(content, content instanceof InternalPart ? parent : null, attach);
    }

    // Goes over the cells of one grid row. A cell is handled only from the row and column where
    // its area starts, so a cell spanning rows 0 and 1 is added once, under row 0.
    if (parent instanceof GridRow) {
      GridRow row = (GridRow) parent;
      GridLayout layout = row.getParent();
      int rowIndex = layout.getGridRows().indexOf(row);
      int cols = layout.getColumns();

      for (int col = 0; col < cols; col++) {
        Component cell = layout.getComponent(col, rowIndex);
        Area area = layout.getComponentArea(cell);
        // skip if the cell belongs to other rows
        if (area != null && area.getRow1() == rowIndex && area.getColumn1() == col) {
          if (cell instanceof Modeled && !(cell instanceof LayoutPlaceHolder)) {
            if (attach) {
              Item item = addItem(cell);
              item.getItemProperty(PROPERTY_ID).setValue(getComponentId(cell, false));
              setItemCaption(cell, getComponentName(cell));
              item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(cell));
              setParent(cell, actualParent == null ? parent : actualParent);
            } else {
              removeItem(cell);
            }

            if (cell instanceof HasComponents && !(cell instanceof BlackBox) && !(cell instanceof com.vaadin.ui.CustomComponent)) {
              updateSubtree((HasComponents) cell, null, attach);
            } else {
              if (attach)
                setChildrenAllowed(cell, false);
            }
          }
        }
      }
    }
    // GridLayout is processed separately
    else if (parent instanceof GridLayout) {
      // Adds an item per GridRow under the grid and then fills each row. The grid also gets this
      // tree as row listener, for row add, remove and order events.
      GridLayout layout = (GridLayout) parent;
      for (GridRow row : layout.getGridRows()) {
        if (attach) {
          Item item = addItem(row);
          String id = getComponentId(row, false);
          item.getItemProperty(PROPERTY_ID).setValue(id);
          if (StringUtils.isNotBlank(id))
            setComponentName(row, id);
          else
            setComponentName(row, ComponentModelMapper.getComponentSimpleName(row));
          setItemCaption(row, getComponentName(row));
          item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(row));
          setParent(row, actualParent == null ? parent : actualParent);
        } else {
          removeItem(row);
        }

        updateSubtree(row, null, attach);
      }

      if (attach)
        layout.addRowListener(this);
      else
        layout.removeRowListener(this);

    } else {

      // For scroll boxes it is necessary to take a part from it
      HasComponents layout = parent;
      // Scroll boxes list their children from their content, and the root from its composition
      // root panel.
      if (parent instanceof ScrollBoxPanel)
        layout = (HasComponents) ((ScrollBoxPanel) parent).getContent();

      // special case
      if (parent instanceof RootComponent) {
        layout = (Panel) ((RootComponent) parent).getCompositionRoot();
      }

      // Iterate over children
      for (Iterator<Component> iterator = layout.iterator(); iterator.hasNext(); ) {
        Component child = iterator.next();
        // Only modeled components other than placeholders get items.
        if (child instanceof Modeled) {
          if (!(child instanceof LayoutPlaceHolder)) {
            if (attach) {
              Item item = addItem(child);
              item.getItemProperty(PROPERTY_ID).setValue(getComponentId(child, false));
              setItemCaption(child, getComponentName(child));
              item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(child));
              setParent(child, actualParent == null ? parent : actualParent);
            } else {
              removeItem(child);
            }

            if (child instanceof HasComponents && !(child instanceof BlackBox) && !(child instanceof com.vaadin.ui.CustomComponent)) {
              updateSubtree((HasComponents) child, null, attach);
            } else {
              if (attach)
                setChildrenAllowed(child, false);
            }
          }
        }
      }
    }
  }

  /**
   * Finds a component by the id registered through setComponentId, or null.
   */
  public Component getComponent(String id) {
    return componentMap.get(id);
  }

  /**
   * Drop criterion that holds when the drop target is the root item.
   */
  public ClientSideCriterion getIsRootCriterion() {
    return new TargetItemIs(this, this.target);
  }

  /**
   * Drop criterion that holds when the drop target is within one level below the root item.
   */
  public ClientSideCriterion getIsChildOfRootCriterion() {
    return new TargetInSubtree(this, this.target, 1);
  }

  /**
   * Handles keyboard-style actions the client sends. Delete acts on every selected component.
   * Copy, cut and paste need exactly one selected component and do nothing otherwise. Cut skips
   * inherited or modified components.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void changeVariables(Object source, Map<String, Object> variables) {
    super.changeVariables(source, variables);
    if (variables.containsKey(VAR_DELETE)) {
      for (Component component : (Set<Component>) getValue()) {
        deleteComponent(component);
      }
    }

    if (variables.containsKey(VAR_COPY)) {
      Component component = getSingleSelected();
      if (component != null) {
        copyComponentToClipboard(component);
      }
    }

    if (variables.containsKey(VAR_CUT)) {
      Component component = getSingleSelected();
      if (component != null) {
        if (!isComponentParent(component)) {
          copyComponentToClipboard(component);
          deleteComponent(component);
        }
      }
    }

    if (variables.containsKey(VAR_PASTE)) {
      Component component = getSingleSelected();
      if (component != null) {
        pasteComponentFromClipboard(component);
      }
    }
  }

  /**
   * Selects the root layout whenever the designer becomes visible.
   */
  @Override
  public void visibilityChanged(boolean visible) {
    // Select the root layout when shown
    if (visible)
      setValue(ImmutableSet.of(target.getRoot()));
  }

  /**
   * Adds an item for a new grid row under its grid, captioned with the row's simple class name.
   */
  @Override
  public void rowAdded(GridLayout layout, GridRow row, int index) {
    Item item = addItem(row);

    setComponentName(row, ComponentModelMapper.getComponentSimpleName(row));
    item.getItemProperty(PROPERTY_ID).setValue(getComponentId(row, false));
    item.getItemProperty(PROPERTY_ICON).setValue(getComponentIcon(row));
    setParent(row, layout);
  }

  @Override
  public void rowRemoved(GridLayout layout, GridRow row) {
    removeItem(row);
  }

  /**
   * The root container when it is a Layout, otherwise null.
   */
  public Layout getLayout() {
    ComponentContainer parent = target.getRoot();
    return (parent instanceof Layout) ? (Layout) parent : null;
  }

  /**
   * Re-parents each real grid cell under the GridRow where its area starts. Placeholders, empty
   * cells and the extra cells of a spanned area are skipped.
   */
  @Override
  public void childrenOrderUpdated(GridLayout layout) {
    int rows = layout.getRows();
    int columns = layout.getColumns();

    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        Component component = layout.getComponent(column, row);

        if (component == null || component instanceof LayoutPlaceHolder) continue;

        Area componentArea = layout.getComponentArea(component);
        if (componentArea.getRow1() == row && componentArea.getColumn1() == column) {
          setParent(component, layout.getGridRows().get(row));
        }
      }
    }
  }

  /**
   * Moves each row after the one before it, starting with row 0 placed first. The tree order then
   * matches getGridRows.
   */
  @Override
  public void rowOrderChanged(GridLayout layout) {
    HierarchicalContainer container = (HierarchicalContainer) getContainerDataSource();

    for (int i = 0; i < layout.getGridRows().size(); i++) {
      GridRow gridRow = layout.getGridRows().get(i);
      GridRow prevGridRow = null;
      if (i > 0)
        prevGridRow = layout.getGridRows().get(i - 1);

      container.moveAfterSibling(gridRow, prevGridRow);
    }
  }

  public InheritanceManager getInheritanceManager() {
    return inheritanceManager;
  }

  public EditorTools getTools() {
    return tools;
  }

  /**
   * When doNotRepaint is set, only a flag and the selected item's key are sent, not the whole
   * tree. The key belongs to getSingleSelected, which is null for multiple selections. The finally
   * block clears the flag so only one paint is shortened.
   */
  @Override
  public void paintContent(PaintTarget target) {
    try {
      if (doNotRepaint) {
        target.addAttribute("doNotRepaint", true);
        target.addAttribute("selectedId", itemIdMapper.key(getSingleSelected()));
      } else
        super.paintContent(target);
    } finally {
      doNotRepaint = false;
    }
  }

  /**
   * The only selected component, or null when none or several are selected.
   */
  private Component getSingleSelected() {
    Set value = (Set) getValue();
    return value.size() == 1 ? (Component) value.iterator().next() : null;
  }
}
