/*
 * Edits a role's screen and component permissions in a split panel. On the left is a searchable
 * checkbox tree with a toolbar. On the right is a card panel that shows a placeholder, the screen
 * settings or the component settings, depending on the tree selection. activate stores the role
 * and resets the caption cache, and updateTree then rebuilds the shared tree model from the
 * project's screens, its first menu and a copy of the role. The search text, the "show assigned
 * only" toggle and the add/delete actions all go through treeModel. Because updateTree reads the
 * lateinit rolePsi, activate must run before any of them rebuilds the tree.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.backend.md.MenuController
import com.telsaria.studio.backend.model.MenuConfig
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.model.menu.PsiMenuItem
import com.telsaria.studio.backend.role.Role
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.RolePsi
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel.Companion.denyColor
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel.Companion.modifyColor
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel.Companion.viewColor
import com.intellij.icons.AllIcons
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckboxTreeBase
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.SearchTextField
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.BooleanFunction
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import java.awt.CardLayout
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.tree.TreeSelectionModel
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import kotlin.reflect.KMutableProperty0

class RoleScreenPermissionsEditorPanel(
        override val project: Project,
        override val commitGroup: String
) : JBSplitter(0.80f), RoleEditorPanel {

  private val studioProject = project.service<StudioProject>()

  private lateinit var rolePsi: RolePsi

  private val captionCache = CaptionCache(project)
  /**
   * showAssignedOnly has no backing field, and its getter reads the stored preference, so it can
   * be read here even though it is declared further down.
   */
  private val treeModel = ScreenPermissionsTreeModel(showAssignedOnly, captionCache)

  /**
   * Screen nodes show their id with speed-search highlighting, then an optional italic caption,
   * then a bold "Allow" when checked. Component nodes show their path followed by the permission
   * type name in that type's color. Any other node falls back to toString.
   */
  private val renderer = object : CheckboxTree.CheckboxTreeCellRenderer(false, false) {
    override fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
      if (value is ScreenPermissionsTreeModel.ScreenNode) {
        SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, value.id, SimpleTextAttributes.REGULAR_ATTRIBUTES, selected, textRenderer)

        // The caption lookup runs inside a read action; a null caption appends nothing, not even
        // the separator.
        runReadAction {
          captionCache.getScreenCaption(value)?.also {
            textRenderer.append("  ")
            textRenderer.append(it, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES)
          }
        }

        if (value.isChecked) {
          textRenderer.append("  ")
          textRenderer.append(
              "Allow",
              SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, modifyColor)
          )
        }

      } else if (value is ScreenPermissionsTreeModel.ComponentNode) {
        SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, value.path, SimpleTextAttributes.REGULAR_ATTRIBUTES, selected, textRenderer)

        textRenderer.append("  ")
        val typeColor = when (value.permissionType) {
          ComponentPermissionType.Modify -> modifyColor
          ComponentPermissionType.Deny -> denyColor
          ComponentPermissionType.View -> viewColor
        }
        textRenderer.append(
            "${value.permissionType.name}",
            SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, typeColor)
        )

      } else {
        textRenderer.append(value.toString())
      }

      // we do not use "checkbox" feature of the tree,
      // but we embedded it into renderer,
      // so checkbox must be invisible
      checkbox.isVisible = false
    }
  }
  /**
   * All four CheckPolicy flags are false, so checking a node never checks or unchecks its parent
   * or children.
   */
  private val tree = object : CheckboxTree(
    renderer, null, CheckboxTreeBase.CheckPolicy(false, false, false, false)
  ) {

    init {
      selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
      setModel(this@RoleScreenPermissionsEditorPanel.treeModel)
    }

    // Two clicks are needed to toggle a node instead of one.
    override fun getToggleClickCount() = 2

    // myCanExpand lets speed search expand collapsed nodes to reach a match.
    override fun installSpeedSearch() {
      object : TreeSpeedSearch(this) {
        init {
          myCanExpand = true
        }
      }
    }
  }

  /**
   * Uses SEARCH_HISTORY as the key for the field's history; the StatusVisibleFunction shows the
   * empty-text status only while the field holds no text.
   */
  private val searchField = SearchTextField(true, SEARCH_HISTORY).apply {
    textEditor.putClientProperty("JTextField.Search.GapEmptyText", JBUI.scale(-1))
    textEditor.putClientProperty("StatusVisibleFunction", BooleanFunction<JBTextField> {
      return@BooleanFunction isSearchEmpty(it)
    })
    textEditor.border = JBUI.Borders.empty()
    // Each kind of document change copies the whole text into the model filter and rebuilds the
    // tree, so typing one character triggers one full rebuild.
    textEditor.document.addDocumentListener(object : DocumentListener {
      override fun changedUpdate(e: DocumentEvent) {
        treeModel.filterText = text
        updateTree()
      }

      override fun insertUpdate(e: DocumentEvent) {
        treeModel.filterText = text
        updateTree()
      }

      override fun removeUpdate(e: DocumentEvent) {
        treeModel.filterText = text
        updateTree()
      }
    })
  }

  /**
   * Stored through PropertiesComponent with a default of false. The setter saves the value, pushes
   * it into treeModel and rebuilds, which is what the settings toggle relies on.
   */
  private var showAssignedOnly: Boolean
    get() = PropertiesComponent.getInstance().getBoolean(
        "RoleScreenPermissionsEditorPanel.showAssignedOnly", false
    )
    set(value) {
      PropertiesComponent.getInstance().setValue(
          "RoleScreenPermissionsEditorPanel.showAssignedOnly", value, false
      )
      treeModel.assignedOnly = value
      updateTree()
    }

  /**
   * Both settings panels share this panel's treeModel, tree and captionCache, so their edits act
   * on the same nodes that the tree shows.
   */
  private val screenSettingsPanel = ScreenSettingsPanel(project, treeModel, tree, captionCache)
  private val componentSettingsPanel = ComponentSettingsPanel(project, treeModel, tree, captionCache)

  /**
   * Card names come from the companion constants, and the placeholder card is shown until
   * something is selected.
   */
  private val rightPanel = JPanel(CardLayout()).apply {
    add(JPanel(BorderLayout()).apply {
      val label = JBLabel("Select item to change it permissions")
      label.foreground = JBColor.GRAY
      label.horizontalAlignment = SwingConstants.CENTER
      add(label)
    }, PLACEHOLDER)
    add(screenSettingsPanel, SCREEN_SETTINGS)
    add(componentSettingsPanel, COMPONENT_SETTINGS)
    (layout as CardLayout).show(this, PLACEHOLDER)
  }

  /**
   * Bound to the active keymap's "Generate" shortcuts on the tree. It is enabled for a selected
   * screen that is not a menu, or for a selected component.
   */
  private val addComponentAction =
      object : AnAction("Add Component Permission", null, AllIcons.General.Add) {
        init {
          registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("Generate"), tree)
        }

        override fun update(e: AnActionEvent) {
          super.update(e)
          e.presentation.isEnabled =
              getSelectedScreenNode()?.let { !it.isMenu } == true || getSelectedComponentNode() != null
        }

        override fun actionPerformed(e: AnActionEvent) {
          // When a component is selected, its parent screen's id is used. The !! calls rely on
          // update enabling the action only when one of the two nodes is selected.
          val screenId = getSelectedScreenNode()?.id
              ?: getSelectedComponentNode()!!.parent!!.id

          val dialog = CreateComponentPermissionDialog(project, screenId)
          if (dialog.showAndGet()) {
            // The dialog's result pair is passed as the two component arguments, and the returned
            // node is then selected.
            val componentNode = treeModel.addComponent(
                screenId,
                dialog.result.first,
                dialog.result.second
            )
            TreeUtil.selectNode(tree, componentNode)
          }
        }

        override fun getActionUpdateThread() = ActionUpdateThread.EDT
      }

  /**
   * Bound to the active keymap's "$Delete" shortcuts on the tree, and enabled only while a
   * component node is selected.
   */
  private val deleteComponentAction =
      object : AnAction("Delete Component Permission", null, AllIcons.General.Remove) {
        init {
          registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("\$Delete"), tree)
        }

        override fun update(e: AnActionEvent) {
          super.update(e)
          e.presentation.isEnabled = getSelectedComponentNode() != null
        }

        override fun actionPerformed(e: AnActionEvent) {
          // The parent is captured before removal, so that selection moves to the owning screen
          // afterward.
          val componentNode = getSelectedComponentNode()!!.let {
            val parent = it.parent
            treeModel.removeComponent(getSelectedComponentNode()!!)
            parent
          }
          TreeUtil.selectNode(tree, componentNode)
        }

        override fun getActionUpdateThread() = ActionUpdateThread.EDT
      }

  init {
    val treePanel = JPanel(BorderLayout())
    treePanel.add(createActionsPanel(), BorderLayout.NORTH)
    treePanel.add(ToolbarDecorator.createDecorator(tree).createPanel(), BorderLayout.CENTER)
    setFirstComponent(treePanel)
    setSecondComponent(rightPanel)

    // Both settings panels are deactivated before the matching card is shown and activated. As a
    // result, at most one panel is holding a node at any time.
    tree.addTreeSelectionListener {
      val selectedScreenNode = getSelectedScreenNode()
      val selectedComponentNode = getSelectedComponentNode()

      screenSettingsPanel.deactivate()
      componentSettingsPanel.deactivate()

      if (selectedScreenNode == null && selectedComponentNode == null) {
        (rightPanel.layout as CardLayout).show(rightPanel, PLACEHOLDER)

      } else if (selectedScreenNode != null) {
        (rightPanel.layout as CardLayout).show(rightPanel, SCREEN_SETTINGS)
        screenSettingsPanel.activate(selectedScreenNode)

      } else if (selectedComponentNode != null) {
        (rightPanel.layout as CardLayout).show(rightPanel, COMPONENT_SETTINGS)
        componentSettingsPanel.activate(selectedComponentNode)

      }
    }
  }

  /**
   * Returns null both when nothing is selected and when the selected node is not a screen node.
   */
  private fun getSelectedScreenNode(): ScreenPermissionsTreeModel.ScreenNode? {
    return tree.selectionPath?.lastPathComponent as? ScreenPermissionsTreeModel.ScreenNode
  }

  private fun getSelectedComponentNode(): ScreenPermissionsTreeModel.ComponentNode? {
    return tree.selectionPath?.lastPathComponent as? ScreenPermissionsTreeModel.ComponentNode
  }

  private fun createActionsPanel(): JPanel {
    val panel = JPanel(StudioMigLayout(LC().insets("2px").fill()))

    // expand/collapse
    val expandAllAction = object : AnAction("Expand All", "", AllIcons.Actions.Expandall) {
      override fun actionPerformed(e: AnActionEvent) {
        TreeUtil.expandAll(tree)
      }
    }

    val collapseAllAction = object : AnAction("Collapse All", "", AllIcons.Actions.Collapseall) {
      override fun actionPerformed(e: AnActionEvent) {
        TreeUtil.collapseAll(tree, 0)
      }
    }

    // settings
    val settingsGroup = DefaultActionGroup(
        "Settings",
        listOf(
            createToggleAction("Show Assigned Only", ::showAssignedOnly)
        )
    ).apply {
      this.templatePresentation.icon = AllIcons.General.GearPlain
      this.isPopup = true
    }

    // toolbar
    val actions = ActionManager.getInstance()
    val toolbarActionGroup = DefaultActionGroup(
        addComponentAction,
        deleteComponentAction,
        expandAllAction,
        collapseAllAction,
        settingsGroup
    )
    // Toolbar buttons appear in the group's order: add, delete, expand all, collapse all, then the
    // settings popup.
    val toolbar = actions.createActionToolbar("", toolbarActionGroup, true)
    // Targeting the tree makes the actions' data context come from the tree.
    toolbar.setTargetComponent(tree)

    panel.add(searchField)
    panel.add(toolbar.component, CC().alignX("left").push())
    return panel
  }

  /**
   * Reads and writes go through the property reference, so a setter with side effects (such as
   * showAssignedOnly's rebuild) runs when the user toggles the action.
   */
  private fun createToggleAction(text: String, property: KMutableProperty0<Boolean>): ToggleAction {
    return object : ToggleAction(text) {
      override fun isSelected(e: AnActionEvent): Boolean = property.get()
      override fun setSelected(e: AnActionEvent, state: Boolean) = property.set(state)
      override fun getActionUpdateThread() = ActionUpdateThread.EDT
    }
  }

  /**
   * Sets the lateinit rolePsi that updateTree needs, and clears cached captions so they are looked
   * up again for this role.
   */
  override fun activate(rolePsi: RolePsi) {
    this.rolePsi = rolePsi

    captionCache.reset()

    updateTree()
  }

  /**
   * Remembers the selected screen id (or the parent screen of a selected component) and the
   * selected component path. It then rebuilds the model and restores the selection by matching
   * those values against the new nodes.
   */
  private fun updateTree() {
    // remember selection
    (getSelectedScreenNode()?.id ?: getSelectedComponentNode()?.parent?.id).also { screenId ->
      getSelectedComponentNode()?.path.also { componentId ->
        // prepare model
        val menu = (studioProject.menus.firstOrNull() as MenuConfig?)?.let { menu ->
          PsiMenuItem.create(menu.root.configItem)?.let { MenuController.getInstance(project).buildAggregatedModel(it) }
        }

        // allScreens holds screen ids from the base projects, and allNotDeclaredScreens holds this
        // project's ids that are absent from them. Ids found as screens in the menu are then
        // removed from both sets. For example, with base screens A and B, project screens A and C,
        // and a menu containing A, the result is allScreens = {B} and notDeclared = {C}.
        val allScreens = studioProject.allBaseProjects()
            .flatMap { it.screens }.map { it.id }.toMutableSet()

        val allNotDeclaredScreens = studioProject.screens.map { it.id }.filter {
          !allScreens.contains(it)
        }.toMutableSet()

        if (menu != null) {
          // The lambda returns true for every item, and only screen items change the sets.
          menu.traverse { item ->
            if (item.isScreen) {
              allNotDeclaredScreens.remove(item.itemIdentifier)
              allScreens.remove(item.itemIdentifier)
            }
            true
          }
        }

        // setup model
        val roleModel = RoleModel.copyOf(rolePsi as Role)
        treeModel.update(
            menu,
            allNotDeclaredScreens.toList(),
            allScreens.toList(),
            roleModel
        ) {
          scheduleCommit(roleModel, rolePsi)
        }

        // update tree
        tree.invalidate()
        // The tree is repainted so the renderer picks up the rebuilt nodes.
        tree.repaint()

        // restore selection
        if (componentId != null || screenId != null) {
          // If the remembered screen is no longer in the tree, this returns from the inner lambda,
          // which also skips the two-level expand at the end.
          val screenNode = TreeUtil.findNode(treeModel.root!!) {
            it is ScreenPermissionsTreeModel.ScreenNode && it.id == screenId
          } ?: return@also

          if (componentId == null) {
            TreeUtil.selectNode(tree, screenNode)

          } else {
            // If the remembered component is gone, the selection falls back to its screen node.
            val componentNode = TreeUtil.findNode(screenNode) {
              it is ScreenPermissionsTreeModel.ComponentNode && it.path == componentId
            } ?: screenNode

            TreeUtil.selectNode(tree, componentNode)
          }
        }

        // expand the first two levels
        TreeUtil.expand(tree, 2)
      }
    }
  }

  override fun deactivate() {
  }

  override fun dispose() {
  }

  companion object {
    /**
     * Backs the search field's StatusVisibleFunction.
     */
    private fun isSearchEmpty(field: JBTextField): Boolean {
      return field.text.isEmpty()
    }

    private const val SEARCH_HISTORY =
        "RoleScreenPermissionsEditorPanel.SEARCH_HISTORY"

    private const val PLACEHOLDER = "PLACEHOLDER"
    private const val SCREEN_SETTINGS = "SCREEN_SETTINGS"
    private const val COMPONENT_SETTINGS = "COMPONENT_SETTINGS"
  }
}
