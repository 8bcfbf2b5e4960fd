/*
 * Dialog that collects an id, a permissions config and an optional parent category for a new
 * specific permission or category. Choosing a config rebuilds the parent-category list from that
 * config's category tree. Selecting a parent category prepends its id plus a dot to the id field,
 * and deselecting it strips that prefix again. Validation rejects an empty id or one already used
 * in the chosen config, checking permission ids or category ids according to Type. When OK
 * succeeds, the entered values are copied into creationInfo.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.model.specificpermission.SpecificPermission
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionCategory
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionConfig
import com.telsaria.studio.backend.model.specificpermission.SpecificPermissionProcessor
import com.telsaria.studio.intellij.documentation.CubaDocumentationManager
import com.telsaria.studio.intellij.ui.selectedItemTyped
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.intellij.CommonBundle
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapperPeer
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.Processor
import java.awt.event.ActionEvent
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.JPanel
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class SpecificPermissionCreationDialog(val project: Project,
                                       val configs: List<SpecificPermissionConfig>,
                                       val type: Type,
                                       selectedConfig: SpecificPermissionConfig? = null,
                                       selectedCategoryId: String? = null)
  : DialogWrapper(project, false) {

  /**
   * configs must not be empty, because first() throws otherwise; the empty id and null parent are
   * placeholders until doOKAction fills them.
   */
  val creationInfo = PermissionCreationInfo("", configs.first(), null)
  private val nameField = JBTextField().apply {
    this.putClientProperty(DialogWrapperPeer.HAVE_INITIAL_SELECTION, true)
  }

  private val configsCombo = ComboBox<SpecificPermissionConfig>(configs.toTypedArray())
  private val parentCategoriesCombo = ComboBox<SpecificPermissionCategory>()

  init {
    // init() builds the panel through createCenterPanel, so the fields above must already be
    // initialized, which their declaration order ensures.
    this.init()
    title = type.title

    configsCombo.addItemListener {
      updateCategories()
    }
    if (selectedConfig != null) {
      configsCombo.selectedItem = selectedConfig
    }
    // Called directly because the item listener does not fire when selectedConfig is null or is
    // already the selected item, and the category combo would stay empty.
    updateCategories()

    // When selectedCategoryId is null, this matches the leading null entry; when no category has
    // that id, find also yields null.
    val initialCategory = (0 until parentCategoriesCombo.itemCount)
      .map { parentCategoriesCombo.getItemAt(it) }
      .find { it?.id == selectedCategoryId }

    // Keeps the parent category prefix of the id in sync with the selected category
    parentCategoriesCombo.addItemListener(object : ItemListener {
      override fun itemStateChanged(e: ItemEvent) {
        val category = e.item as? SpecificPermissionCategory
        val prefix = if (category?.id != null) category.id!! + "." else ""
        // Example: with category "sales" and text "sales.view", deselecting leaves "view", and
        // then selecting "hr" gives "hr.view". If the user has edited away the prefix, the
        // listener removes itself and stops syncing the id for the rest of the dialog.
        if (e.stateChange == ItemEvent.DESELECTED) {
          val text = nameField.text
          if (text.startsWith(prefix))
            nameField.text = nameField.text.removePrefix(prefix)
          else
            parentCategoriesCombo.removeItemListener(this)
        } else if (e.stateChange == ItemEvent.SELECTED) {
          nameField.text = prefix + nameField.text
        }
      }
    })

    // The listener is already registered, so this selection also writes the category prefix into
    // the empty id field.
    parentCategoriesCombo.selectedItem = initialCategory
    if (selectedCategoryId != null) {
      // Sets the prefix even when no category with this id was found in the combo.
      nameField.text = selectedCategoryId + "."
    }

    // Putting the caret at the end lets the user type the rest of the id after the prefix.
    nameField.caretPosition = nameField.document.length
  }

  private fun updateCategories() {
    val config = configsCombo.selectedItemTyped!!

    // Flattens the category tree in pre-order and drops categories whose id is null or empty; the
    // result is null when the config has no root or no root category.
    val permissionsCategories = config.configRoot?.rootCategory?.categories
        ?.asSequence()
        ?.map { SpecificPermissionCategory(it) }
        ?.flatMap { it.collectCategories() }
        ?.filter { !it.id.isNullOrEmpty() }
        ?.toList()

    parentCategoriesCombo.model = CollectionComboBoxModel(
        if (permissionsCategories != null) {
          // The leading null entry means no parent category.
          listOf(null) + permissionsCategories
        } else {
          listOf(null)})
  }

  // The category itself followed by all of its nested subcategories
  private fun SpecificPermissionCategory.collectCategories()
    : Sequence<SpecificPermissionCategory> = sequence {
      // Pre-order: each parent comes before all of its descendants.
      yield(this@collectCategories)
      yieldAll(subcategories.asSequence().flatMap { it.collectCategories() })
    }

  override fun getHelpAction(): Action = object : AbstractAction(CommonBundle.getHelpButtonText()) {
    override fun actionPerformed(e: ActionEvent) {
      BrowserUtil.browse(CubaDocumentationManager.getInstance(project).getBaseDocumentationUrl() + "permissions.xml.html")
    }
  }

  override fun createCenterPanel(): JPanel {
    val panel = JPanel(StudioMigLayout(LC().wrapAfter(2)))
    panel.add(JBLabel("Id:"))
    panel.add(nameField, CC().width("100%").push())

    panel.add(JBLabel("Permissions Config:"))
    panel.add(configsCombo, CC().width("100%").push())

    panel.add(JBLabel("Parent Category:"))
    panel.add(parentCategoriesCombo, CC().width("100%").push())
    return panel
  }

  override fun getPreferredFocusedComponent(): JBTextField {
    return nameField
  }

  override fun doValidate(): ValidationInfo? {
    val text = nameField.text
    // The id is compared exactly as typed, including any category prefix.
    when {
      text.isNullOrEmpty() -> return ValidationInfo("Can not be empty", nameField)
    }

    val allIds: MutableList<String> = ArrayList()
    when (type) {
      // Permission mode collects only permission ids, while Category mode collects only category
      // ids, so the two kinds of id are never checked against each other.
      Type.Permission -> configsCombo.selectedItemTyped!!.traversePermissions(Processor<SpecificPermission> { permission ->
        permission.id?.let { allIds.add(it) }
        true
      })
      Type.Category -> configsCombo.selectedItemTyped!!.traversePermissions(object : SpecificPermissionProcessor {
        override fun enterCategory(category: SpecificPermissionCategory): Boolean {
          category.id?.let { allIds.add(it) }
          return true
        }
      })
    }
    if (allIds.contains(text)) {
      return ValidationInfo(type.getIdIsUsedMessage(text), nameField)
    }

    return super.doValidate()
  }

  /**
   * The class name is used as the key for storing this dialog's size and location.
   */
  override fun getDimensionServiceKey(): String {
    return javaClass.name
  }

  override fun doOKAction() {
    super.doOKAction()

    // Filled only after validation passes and OK is pressed; if the dialog is cancelled, the
    // initial values remain.
    creationInfo.apply {
      id = nameField.text
      config = configsCombo.selectedItemTyped!!
      parentCategory = parentCategoriesCombo.selectedItemTyped
    }
  }

  /**
   * The type chooses the dialog title, which ids doValidate checks and the message shown for a
   * duplicate id.
   */
  enum class Type(internal val title: String) {
    Permission("Create Specific Permission"),
    Category("Create Specific Category");

    internal fun getIdIsUsedMessage(id: String): String = when(this) {
      Permission -> "<html>Permission with id <i>$id</i> is already exists"
      Category -> "<html>Permission category with id <i>$id</i> is already exists"
    }
  }
}
