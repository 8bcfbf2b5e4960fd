/*
 * A two-pane splitter for editing a role's entity permissions. The left pane holds a search field,
 * a gear menu of two toggles and a table with one PermissionsBean row per project entity. The
 * right pane shows the selected row's attribute permissions, or a grey placeholder when no row is
 * selected. activate copies the role into a RoleModel, builds the rows from that copy and
 * reselects the entity that was selected before, matched by fqn. buildEffectiveModel derives a
 * trimmed copy of that model.
 */
package com.telsaria.studio.intellij.ui.role.entity

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.StudioProject
import com.telsaria.studio.backend.msg.RoleResourceBundle
import com.telsaria.studio.backend.role.EntityAttributesPermissionModel
import com.telsaria.studio.backend.role.EntityPermissionModel
import com.telsaria.studio.backend.role.Role
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.RolePsi
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel
import com.telsaria.studio.intellij.ui.swing.extensions.withFontSize
import com.telsaria.studio.intellij.util.CubaUiUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.SearchTextField
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.jgoodies.binding.PresentationModel
import java.awt.BorderLayout
import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

/**
 * The string passed to JBSplitter is its proportion key, and 0.5f is the starting split, giving
 * both panes equal width.
 */
class RoleEntityPermissionsPanel(
        override val project: Project,
        override val commitGroup: String
) : JBSplitter("RoleEntityPermissionsPanel.Splitter", 0.5f), RoleEditorPanel {

    /**
     * Assigned only in activate, so calling buildEffectiveModel before the first activate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: RoleModel
    internal lateinit var role: RolePsi

    /**
     * Holds the PermissionsBean of the currently selected row; onSelectionChanged replaces the
     * bean on every new selection.
     */
    private val presentationModel = PresentationModel<PermissionsBean>()
    /**
     * Backed by PanelBooleanProperty and bound to the ShowInherited toggle in the gear menu.
     */
    internal var showSystem: Boolean by booleanProperty(true)
    /**
     * Starts true, but activate sets it to false when no entity has any permission assigned.
     */
    internal var showOnlyAssigned: Boolean by booleanProperty(true)
    /**
     * Switches the right pane between the SETTINGS_ID card and the PLACEHOLDER_ID card.
     */
    private val settingsCardLayout: CardLayout = CardLayout()
    private val attributePermissionsRenderer: TableCellRenderer = AttributePermissionsRenderer()

    internal val searchField: SearchTextField = searchField()
    /**
     * Built with this panel, so the filter can read the panel's state at the time each row is
     * checked.
     */
    internal val myFilter: (PermissionsBean) -> Boolean = RoleEntityPermissionsPanelRowFilter(this)

    internal val entitiesTableModel: RoleEntityPermissionsPanelEntitiesTableModel = RoleEntityPermissionsPanelEntitiesTableModel(this)
    internal val attributesTableModel: AttributesTableModel = AttributesTableModel()

    internal val table: JBTable
    private val attributesPermissionPanel: JComponent
    private val entityNameLabel = JBLabel()

    init {
        table = JBTable(entitiesTableModel).apply {
            this.columnSelectionAllowed = false
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            this.setDefaultRenderer(EntityAttributesPermissionModel::class.java, attributePermissionsRenderer)
            this.setDefaultRenderer(Entity::class.java, EntityClassNameRenderer())

            // Fixed-width columns sized to fit their header captions
            (1..5).forEach {
                val column = this.columnModel.getColumn(it)
                // The header value must be a String, or this cast throws ClassCastException.
                val caption = column.headerValue as String
                column.resizable = false
                val width = this.tableHeader.defaultRenderer
                        .getTableCellRendererComponent(this, caption, false, false, 0, 0).preferredSize.width + 8
                column.minWidth = width
                column.maxWidth = width
                column.preferredWidth = width
            }
        }

        attributesPermissionPanel = JBTable(attributesTableModel).apply {
            this.columnSelectionAllowed = false
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            this.setDefaultRenderer(Boolean::class.javaObjectType, AttributeCheckBoxRenderer(this@RoleEntityPermissionsPanel))
        }.run {
            // The decorated panel is what gets stored, not the JBTable itself.
            ToolbarDecorator.createDecorator(this).createPanel()
        }

        JPanel(BorderLayout()).apply {
            this.add(createActionsPanel(), BorderLayout.NORTH)
            this.add(ToolbarDecorator.createDecorator(table).createPanel(), BorderLayout.CENTER)
        }.let(this::setFirstComponent)

        // Selection changes on the entities table go to TableSelectionListener, which is given
        // this panel.
        table.selectionModel.addListSelectionListener(TableSelectionListener(this))

        // One-column Mig layout: a caption, then the entity-name label and entityNameLabel sharing
        // one row through split(2), then the wrapping hint, then the attributes table filling the
        // rest.
        JPanel(StudioMigLayout(LC().wrapAfter(1))).apply {
            this.add(RoleResourceBundle.message("EntityPermissionEditor.AttributesPanel.Caption").let(::JBLabel).withFontSize(18f))
            this.add(RoleResourceBundle.message("EntityPermissionEditor.AttributesPanel.EntityName").let(::JBLabel), CC().split(2))
            this.add(entityNameLabel)
            this.add(RoleResourceBundle.message("EntityPermissionEditor.AttributesPanel.Hint").let(::JBLabel).apply {
                this.setAllowAutoWrapping(true)
            }, CC().width("100%").growY())


            this.add(attributesPermissionPanel, CC().width("100%").height("100%").grow())
        }.let {
            JPanel(settingsCardLayout).apply {
                this.add(it, SETTINGS_ID)
                this.add(JPanel(BorderLayout()).apply {
                    this.add(JBLabel(RoleResourceBundle.message("EntityPermissionEditor.AttributesPanel.PlaceholderText")).apply {
                        this.foreground = JBColor.GRAY
                        this.horizontalAlignment = SwingConstants.CENTER
                    })
                }, PLACEHOLDER_ID)
            }
        }.let(this::setSecondComponent)

        // Nothing is selected at construction, so the placeholder card is shown first.
        settingsCardLayout.show(this.secondComponent, PLACEHOLDER_ID)

        setupPopupMenu()
    }

    private fun searchField() = SearchTextField(true, "RoleEntityPermissionsPanel.SEARCH_HISTORY").apply {
        val editor = getTextEditor()
        editor.putClientProperty("JTextField.Search.GapEmptyText", JBUI.scale(-1))
        editor.putClientProperty("StatusVisibleFunction", RoleEntityPermissionsPanelEmptySearchFilter)
        editor.setBorder(JBUI.Borders.empty());
        // Every change to the search text is passed to FilterTextListener.
        editor.getDocument().addDocumentListener(FilterTextListener(this@RoleEntityPermissionsPanel))
    }

    internal fun onSelectionChanged() {
        val selectedRow = table.selectedRow
        // A selectedRow of -1 means no row is selected, so the placeholder card is shown.
        if (selectedRow == -1) {
            settingsCardLayout.show(secondComponent, PLACEHOLDER_ID)
        } else {
            val selectedEntity = entitiesTableModel.data[selectedRow]
            presentationModel.bean = selectedEntity

            // Drop every previous listener before adding one, so only a single
            // RoleEntityPermissionsPanelSelectionListener stays attached however often the selection changes.
            presentationModel.beanPropertyChangeListeners.forEach {
                presentationModel.removeBeanPropertyChangeListener(it)
            }

            presentationModel.addBeanPropertyChangeListener(RoleEntityPermissionsPanelSelectionListener(this))

            settingsCardLayout.show(secondComponent, SETTINGS_ID)
            val allAttributes = selectedEntity.entityPermission.entity.allAttributes.map { it.name }

            // The wildcard entry is always the first row, followed by one row per attribute in
            // allAttributes order. For example, an entity with attributes a and b yields 3 rows.
            attributesTableModel.setData(listOf(selectedEntity.wildCardAttributeAccess) + allAttributes.map(selectedEntity::getAttributeAccess))
            entityNameLabel.text = selectedEntity.entityPermission.entity.toString()
        }
    }

    /**
     * The search field comes first, followed by a toolbar holding a gear popup group. Its two
     * toggles are bound to the showSystem and showOnlyAssigned properties through
     * KMutableProperty0 references.
     */
    private fun createActionsPanel(): JPanel = JPanel(StudioMigLayout(LC().insets("2px").fill())).apply {
        this.add(searchField)
        val settingsActionText = RoleResourceBundle.message("EntityPermissionEditor.SettingsActionText")
        this.add(ActionManager.getInstance().createActionToolbar("", DefaultActionGroup().apply {
            this.add(DefaultActionGroup(settingsActionText, listOf(
                    createToggleAction(RoleResourceBundle.message("EntityPermissionEditor.ShowInherited"), this@RoleEntityPermissionsPanel::showSystem),
                    createToggleAction(RoleResourceBundle.message("EntityPermissionEditor.ShowAssignedOnly"), this@RoleEntityPermissionsPanel::showOnlyAssigned)
            )).apply {
                this.templatePresentation.icon = AllIcons.General.GearPlain
                this.isPopup = true
            })
        }, true).component, CC().alignX("left").push())
    }

    /**
     * Adds a right-click menu on the entities table with a single EditSourceAction.
     */
    private fun setupPopupMenu() {
        ActionManager.getInstance().createActionPopupMenu("EntityPermissionPanel", DefaultActionGroup(
                EditSourceAction(this, RoleResourceBundle.message("EntityPermissionEditor.JumpToSource"))
        )).apply {
            this.targetComponent = table
        }.also {
            CubaUiUtil.setupPopupOnRightClick(table, it)
        }
    }

    /**
     * The same text is used for both the action's text and its description.
     */
    private fun createToggleAction(text: String, property: KMutableProperty0<Boolean>): ToggleAction = PropertyToggleAction(property, text, text)

    override fun activate(rolePsi: RolePsi) {
        // The selected entity is captured before the rows are rebuilt, so the same entity can be
        // reselected afterwards.
        val selectedRow = table.selectedRow
        val selectedEntity: Entity? = if (selectedRow != -1) {
            entitiesTableModel.data[selectedRow].entityPermission.entity
        } else {
            null
        }

        this.role = rolePsi
        // Edits are made on a copy of the role. rolePsi must also be a Role, or the cast throws.
        this.model = RoleModel.copyOf(rolePsi as Role)

        // One pair per project entity, in allEntities order.
        val allEntityPermissions = model.getAllEntityPermissions(rolePsi.psiClass)
        allEntityPermissions
                .unzip()
                .let {
                    // unzip keeps the same element references, so the model's lists hold the same
                    // permission objects the rows are built from.
                    model.entityPermissions = it.first
                    model.entityAttributesPermissions = it.second
                }

        entitiesTableModel.setData(allEntityPermissions.map { PermissionsBean(it.first, it.second) })
        // Nothing assigned yet: show every entity
        if (entitiesTableModel.data.all {
                    // A row counts as assigned if it has any of create, delete, read or update, or
                    // wildcard modify, or a non-empty view set. This branch only ever sets the
                    // flag to false, so it stays false on later activations until the toggle
                    // changes it.
                    !it.create && !it.delete && !it.read && !it.update &&
                            !it.attributesPermission.wildCardModify && !it.attributesPermission.view.isNotEmpty()
                }) {
            showOnlyAssigned = false
        }
        selectedEntity?.apply {
            // If the old entity's fqn is not among the new rows, selectRows is not called.
            val index = entitiesTableModel.data.indexOfFirst { it.entityPermission.entity.fqn == fqn }.takeIf { it != -1 }
            if (index != null) {
                TableUtil.selectRows(this@RoleEntityPermissionsPanel.table, intArrayOf(index))
            }
        }
    }

    private fun RoleModel.getAllEntityPermissions(psiClass: PsiClass): List<Pair<EntityPermissionModel, EntityAttributesPermissionModel>> = StudioProject.getInstance(psiClass.project).allEntities.map {
        // Each element of allEntities is cast to Entity, so an element of any other type throws
        // ClassCastException.
        getEntityPermission(it as Entity) to getEntityAttributesPermission(it as Entity)
    }

    internal fun buildEffectiveModel(): RoleModel {
        // Entity permissions with no operations are dropped, and attribute permissions are kept
        // unchanged. For example, three entities of which only one has read yield one entity
        // permission.
        val result = RoleModel.copyOf(model)
        result.entityPermissions = result.entityPermissions.filter { !it.operations.isEmpty() }
        return result
    }

    /**
     * Nothing is done here, so the model and the selection stay as they were until the next
     * activate.
     */
    override fun deactivate() {}

    override val component: JComponent
        get() = this

    private fun booleanProperty(default: Boolean): ReadWriteProperty<RoleEntityPermissionsPanel, Boolean> = PanelBooleanProperty(this, default)

    companion object {
        // Card names used by settingsCardLayout for the attributes pane and the placeholder.
        private const val SETTINGS_ID = "SETTINGS"
        private const val PLACEHOLDER_ID = "PLACEHOLDER"
    }
}
