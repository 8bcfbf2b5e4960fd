/*
 * Shows a role's specific permissions as a tree built from the permission configs, with a detail
 * panel on the right for the selected permission or category. activate stores the role and calls
 * updateTree, which reloads the configs, rebuilds the tree model from the role and restores the
 * previous selection and expanded categories. Toolbar and popup actions create, delete or navigate
 * to config items inside write commands under commitGroup, then call updateTree. Edits to the role
 * flow from the tree model's callback into scheduleCommit. A CacheHolder shared with the detail
 * panel holds captions and is cleared on each reload.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.model.specificpermission.IdOwner
import com.telsaria.studio.backend.model.specificpermission.PermissionItem
import com.telsaria.studio.backend.model.specificpermission.SpecificPermission
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionConfig
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionProcessor
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionsLoader
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.RolePsi
import com.telsaria.studio.backend.util.CacheHolder
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel
import com.telsaria.studio.intellij.util.CubaUiUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckboxTreeBase
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.TreeSpeedSearch
import com.intellij.ui.components.JBLabel
import com.intellij.ui.speedSearch.SpeedSearchUtil
import com.intellij.util.PsiNavigateUtil
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.SwingConstants
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import com.telsaria.studio.backend.md.CaptionLoadingFacade
import com.telsaria.studio.backend.md.KeyMessage
import com.telsaria.studio.backend.md.MainMessagePack
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager

class SpecificPermissionsPanel(override val project: Project, override val commitGroup: String) :
        JBSplitter(0.8f), RoleEditorPanel {

    /**
     * Set only by activate, and the tree model callback, the delete action and updateTree all read
     * it, so activate must run before any of them.
     */
    private lateinit var rolePsi: RolePsi
    /**
     * Null until the first updateTree, so additionalFiles returns an empty list until then.
     */
    private var specificConfigs: List<SpecificPermissionConfig>? = null
    /**
     * Shared with permissionPanel, so the renderer and the detail panel read the same captions;
     * updateTree resets it before reloading configs.
     */
    private val captionCacheHolder = CacheHolder()
    /**
     * Each change the model makes to its role model is handed to scheduleCommit together with the
     * current rolePsi.
     */
    private val treeModel = SpecificPermissionsTreeModel { roleModel ->
        scheduleCommit(roleModel, rolePsi)
    }

    /**
     * The renderer hides every checkbox and draws text instead: the node id with speed-search
     * highlighting, an italic caption when one is found, and for checked permission nodes a bold
     * Allow in modifyColor.
     */
    private val tree = object : CheckboxTree(object : CheckboxTree.CheckboxTreeCellRenderer(false, false) {
        override fun customizeRenderer(tree: JTree, value: Any, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
            checkbox.isVisible = false
            if (value is SpecificPermissionsTreeModel.CategoryNode) {
                SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, value.id, SimpleTextAttributes.REGULAR_ATTRIBUTES, selected, textRenderer)
                // Caption lookup may load messages through the web module, so it is wrapped in a
                // read action.
                runReadAction {
                    captionCacheHolder.getCaption(value.id, value.config)?.let {
                        textRenderer.append(" ")
                        textRenderer.append(it, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES)
                    }
                }
            }
            if (value is SpecificPermissionsTreeModel.PermissionNode) {
                textRenderer.icon = AllIcons.Nodes.Tag
                SpeedSearchUtil.appendFragmentsForSpeedSearch(tree, value.id, SimpleTextAttributes.REGULAR_ATTRIBUTES, selected, textRenderer)
                runReadAction {
                    captionCacheHolder.getCaption(value.id, value.config)?.let {
                        textRenderer.append(" ")
                        textRenderer.append(it, SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES)
                    }
                }
                if (value.isChecked) {
                    textRenderer.append("  ")
                    textRenderer.append("Allow", SimpleTextAttributes(Font.BOLD, RoleEditorPanel.modifyColor))
                }
            }
            // top-level nodes also show the name of the config they come from
            if (value is SpecificPermissionsTreeModel.PermissionConfigNode) {
                if ((value as DefaultMutableTreeNode).parent == treeModel.root) {
                    textRenderer.append(" ")
                    textRenderer.append("[", SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
                    textRenderer.append(value.config.printableName, SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
                    textRenderer.append("]", SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
                }
            }
        }
    }, null, CheckboxTreeBase.CheckPolicy(false, true, true, false)) {
        // Speed search may expand collapsed nodes, so matches inside closed categories can still
        // be reached.
        override fun installSpeedSearch() {
            object : TreeSpeedSearch(this) {
                init {
                    myCanExpand = true
                }
            }
        }
    }.apply {
        model = treeModel
        isRootVisible = false
    }

    /**
     * Returns the deepest CategoryNode on the selection path, not only the selected node: for a
     * path root, CategoryA, CategoryB, PermissionX it yields CategoryB, and null when nothing is
     * selected.
     */
    private fun getSelectedCategory() = tree.selectionPath?.path
            ?.map { it as? SpecificPermissionsTreeModel.CategoryNode }
            ?.filterNotNull()
            ?.lastOrNull()

    /**
     * Same scan as getSelectedCategory but for PermissionNode; with no permission on the path it
     * yields null, and callers then fall back to the category.
     */
    private fun getSelectedPermission() = tree.selectionPath?.path
            ?.map { it as? SpecificPermissionsTreeModel.PermissionNode }
            ?.filterNotNull()
            ?.lastOrNull()

    private val deleteAction = object : AnAction("Delete", null, AllIcons.General.Remove) {
        init {
            // The Delete shortcut of the active keymap is registered on the tree component.
            registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts(IdeActions.ACTION_DELETE), tree)
        }

        override fun actionPerformed(e: AnActionEvent) {
            // A selected permission wins over its enclosing category; with neither selected the
            // action does nothing.
            val item = (getSelectedPermission()?.permission?.configItem ?: getSelectedCategory()?.category?.configItem) ?: return
            val deleteGroup = if (item is PermissionItem)
                "Delete Specific Permission"
            else
                "Delete Specific Permission Category"
            // The command is bound to the config file holding the item, grouped with other role
            // edits by commitGroup and undoable globally; xmlElement must be non-null here.
            WriteCommandAction.writeCommandAction(project, item.xmlElement!!.containingFile)
                    .withGlobalUndo()
                    .withGroupId(commitGroup)
                    .withName(deleteGroup)
                    .run<Throwable> {
                        // Deleting a permission item only drops its own grant. Otherwise, every
                        // permission under the category is revoked from the role while the
                        // category is still intact, before its XML is deleted.
                        getSelectedPermission()?.id?.let {
                            treeModel.roleModel.specificPermissions -= it
                        }
                        if (item !is PermissionItem) {
                            getSelectedCategory()?.let {
                                it.category?.traverse(object : SpecificPermissionProcessor {
                                    override fun processPermission(p: SpecificPermission): Boolean {
                                        p.id?.let {
                                            treeModel.roleModel.specificPermissions -= it
                                        }
                                        return true
                                    }
                                })
                            }
                        }
                        // The XML is removed only after the role grants are dropped, then doCommit
                        // is called with rolePsi and the edited role model inside the same
                        // command.
                        item.xmlElement?.delete()
                        doCommit(rolePsi, treeModel.roleModel)
                        // The IDE registers the role class document here as well, so undo reaches
                        // it; 1.4.32's CommandProcessor has no addAffectedDocuments and the core
                        // keeps no undo, so nothing is registered.
                    }
            // Runs after the command finishes, so the tree is rebuilt from the edited XML and
            // role.
            updateTree()
        }

        override fun update(e: AnActionEvent) {
            super.update(e)
            // Enabled only when the selected permission's or category's config has a module; items
            // from other configs cannot be deleted here.
            e.presentation.isEnabled = getSelectedPermission()?.config?.module != null
                    || getSelectedCategory()?.config?.module != null
        }

        override fun getActionUpdateThread(): ActionUpdateThread {
            // update reads the Swing tree selection, so it runs on the EDT.
            return ActionUpdateThread.EDT
        }
    }

    /**
     * Right-hand detail editor; it shares the caption cache and is reactivated on every selection
     * change.
     */
    private val permissionPanel = PermissionPanel(project, captionCacheHolder)

    private val rightPanel = JPanel(CardLayout()).apply {
        val placeholder = "PLACEHOLDER"
        val permission = "PERMISSION"

        add(JPanel(BorderLayout()).apply {
            add(JBLabel("Select item to change it permissions").apply {
                foreground = JBColor.GRAY
                horizontalAlignment = SwingConstants.CENTER
            })
        }, placeholder)

        add(permissionPanel, permission)

        // The previous item is deactivated first. A permission is checked before a category
        // because getSelectedCategory also finds the category enclosing a selected permission.
        tree.addTreeSelectionListener {
            permissionPanel.deactivate()
            val selectedPermission = getSelectedPermission()
            val selectedCategory = getSelectedCategory()
            if (selectedPermission  != null) {
                (layout as CardLayout).show(this, permission)
                permissionPanel.activate(selectedPermission)
            } else if (selectedCategory != null) {
                (layout as CardLayout).show(this, permission)
                permissionPanel.activate(selectedCategory)
            } else {
                (layout as CardLayout).show(this, placeholder)
            }
        }
    }

    /**
     * Initialized after deleteAction and permissionPanel, since createActionPanel uses
     * deleteAction; moving this property above them would read an uninitialized value.
     */
    private val leftPanel = JPanel(BorderLayout()).apply {
        add(createActionPanel(), BorderLayout.NORTH)
        add(ToolbarDecorator.createDecorator(tree).createPanel(), BorderLayout.CENTER)
    }

    init {
        firstComponent = leftPanel
        secondComponent = rightPanel
    }

    override val component: JComponent
        get() = this

    /**
     * Expands every node on each activation, after updateTree has loaded the model.
     */
    override fun activate(rolePsi: RolePsi) {
        this.rolePsi = rolePsi
        updateTree()
        TreeUtil.expandAll(tree)
    }

    internal fun updateTree() {
        // keep selection and expanded categories across the model reload
        val selectedId = getSelectedPermission()?.nodeId ?: getSelectedCategory()?.nodeId
        val expandedPaths = treeModel.categoryNodes.filter {
            tree.isExpanded(TreeUtil.getPath(treeModel.root, it))
        }.map { it.nodeId }

        captionCacheHolder.reset()
        specificConfigs = SpecificPermissionsLoader.getInstance(project).loadConfigs()
        // specificConfigs was assigned on the line above, so the !! holds; the model is built from
        // RoleModel.copyOf(rolePsi).
        treeModel.update(RoleModel.copyOf(rolePsi), specificConfigs!!)
        tree.invalidate()
        tree.repaint()

        // Categories that no longer exist after the reload give null and are skipped.
        expandedPaths.map { treeModel.getCategoryNode(it) }.forEach {
            if (it != null) {
                TreeUtil.getPath(treeModel.root, it)?.let { path -> tree.expandPath(path) }
            }
        }
        if (selectedId != null) {
            (treeModel.getPermissionNode(selectedId) ?: treeModel.getCategoryNode(selectedId))?.let {
                TreeUtil.selectNode(tree, it)
            }
        }
    }

    /**
     * Exposes the config documents' files, skipping configs without a virtual file.
     */
    override val additionalFiles: List<VirtualFile> get() {
        if (specificConfigs == null) return emptyList()
        return specificConfigs!!.mapNotNull { it.document?.virtualFile }
    }

    override fun deactivate() {
    }

    override fun dispose() {
    }

    private fun createActionPanel(): JPanel {
        val panel = JPanel(StudioMigLayout(LC().insets("2px").fill()))

        val actionManager = ActionManager.getInstance()
        // Popup group holding one create action per dialog type, bound to the Generate shortcut on
        // the tree.
        val actionGroup = DefaultActionGroup(
                "New",
                listOf(
                        CreatePermissionAction(SpecificPermissionCreationDialog.Type.Permission),
                        CreatePermissionAction(SpecificPermissionCreationDialog.Type.Category)
                )
        ).apply {
            registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts(IdeActions.ACTION_GENERATE), tree)
            templatePresentation.icon = AllIcons.General.Add
            isPopup = true
        }

        val toolbarGroup = DefaultActionGroup(
                actionGroup,
                deleteAction,
                object : AnAction("Expand All", "", AllIcons.Actions.Expandall) {
                    override fun actionPerformed(e: AnActionEvent) {
                        TreeUtil.expandAll(tree)
                    }
                },
                object : AnAction("Collapse All", "", AllIcons.Actions.Collapseall) {
                    override fun actionPerformed(e: AnActionEvent) {
                        TreeUtil.collapseAll(tree, 0)
                    }
                }
        )

        val actionToolbar = actionManager.createActionToolbar("", toolbarGroup, true)
        panel.add(actionToolbar.component, CC().alignX("left").push())

        // The right-click menu is installed here, so it exists as soon as the left panel is built.
        setupPopupMenu()
        return panel
    }

    private fun setupPopupMenu() {
        // Context menu with a single Jump To Source action, also bound to the Edit Source
        // shortcut.
        val actionPopupMenu = ActionManager.getInstance().createActionPopupMenu("SpecificPermissionPanel", DefaultActionGroup(
                object : AnAction("Jump To Source") {

                    init {
                        registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts(IdeActions.ACTION_EDIT_SOURCE), tree)
                    }

                    override fun actionPerformed(e: AnActionEvent) {
                        val category = getSelectedCategory()
                        val categoryConfigItem = category?.category?.configItem

                        // The nearest category on the selection path takes precedence; the
                        // permission item is used only when no category with a config item lies on
                        // the path, and nothing happens if that lookup also yields null.
                        val item: IdOwner = if (category != null && category.category != null && categoryConfigItem != null) {
                            categoryConfigItem as IdOwner
                        } else {
                            val permission = getSelectedPermission() ?: return
                            permission.permission?.configItem ?: return
                        }
                        PsiNavigateUtil.navigate(item.xmlElement)
                    }

                    override fun update(e: AnActionEvent) {
                        super.update(e)
                        // Parsed as (category ?: permission) != null, so the item shows whenever
                        // either kind of node is selected.
                        e.presentation.isEnabledAndVisible = getSelectedCategory() ?: getSelectedPermission() != null
                    }

                    override fun getActionUpdateThread(): ActionUpdateThread {
                        return ActionUpdateThread.EDT
                    }
                }
        ))
        actionPopupMenu.targetComponent = tree
        CubaUiUtil.setupPopupOnRightClick(tree, actionPopupMenu)
    }

    private inner class CreatePermissionAction(val type: SpecificPermissionCreationDialog.Type) : AnAction(type.name) {
        override fun actionPerformed(e: AnActionEvent) {
            // Only configs with a module are offered; an empty result becomes null so the
            // notification branch below handles it.
            val configs = SpecificPermissionsLoader.getInstance(project).loadConfigs().filter { it.cubaModule != null }.let { if (it.isNotEmpty()) it else null }
            if (configs == null) {
                CubaNotificationsManager.showNotification("Cannot find editable configs")
                return
            }

            // The selected category's config is preselected only when it has a module, and the
            // category id is passed as parent only in that case; otherwise the dialog starts with
            // no selection.
            val defaultConfig = getSelectedCategory()?.config?.let { if (it.cubaModule != null) it else null }
            val dialog = SpecificPermissionCreationDialog(
                    project = project,
                    configs = configs,
                    type = type,
                    selectedConfig = defaultConfig,
                    selectedCategoryId = getSelectedCategory()?.id?.let { if (defaultConfig != null) it else null }
            )

            if (dialog.showAndGet()) {
                // No files are given to the command.
                WriteCommandAction.writeCommandAction(project)
                        .withGroupId(commitGroup)
                        .withGlobalUndo()
                        .run<Throwable> {
                            // creationInfo is read inside the command after the dialog closed with
                            // OK; parentCategory may be null and is then passed on as a null
                            // parent id.
                            val info = dialog.creationInfo
                            when (type) {
                                SpecificPermissionCreationDialog.Type.Permission -> {
                                    info.config.addPermission(info.parentCategory?.id, info.id)
                                }
                                SpecificPermissionCreationDialog.Type.Category -> {
                                    info.config.addCategory(info.parentCategory?.id, info.id)
                                }
                            }
                            // 1.4.32's CommandProcessor has no addAffectedDocuments and the core
                            // keeps no undo, so the role document is not registered as affected.
                        }
                // After the reload the new node is found by the NodeId built from its id and
                // config, and selecting it opens it in the detail panel through the selection
                // listener.
                updateTree()

                val id = NodeId(dialog.creationInfo.id, dialog.creationInfo.config)
                val node = if (type == SpecificPermissionCreationDialog.Type.Permission)
                    treeModel.getPermissionNode(id)
                else
                    treeModel.getCategoryNode(id)

                if (node != null) {
                    TreeUtil.selectNode(tree, node)
                }
            }
        }
    }
}

private const val PLACEHOLDER = "PLACEHOLDER"
private const val PERMISSION = "PERMISSION"

/**
 * Captions are cached per id and config path: id orders in a config at realPath P is stored under
 * orders_P, so equal ids in different configs stay apart. The loader looks up the key
 * permission-config.<id> in the main message pack through the project's web module and yields null
 * when there is no web module.
 */
fun CacheHolder.getCaption(id: String, config: SpecificPermissionConfig): String? {
    return getValue("${id}_${config.realPath}") {
        val project = config.document.project
        val captionLoadingFacade = CaptionLoadingFacade.getInstance(project)

        val webModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB)
                ?: return@getValue null

        captionLoadingFacade.loadCaption(KeyMessage("permission-config.$id", MainMessagePack), webModule)
    }
}
