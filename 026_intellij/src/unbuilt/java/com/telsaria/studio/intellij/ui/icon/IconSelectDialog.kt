/*
 * Shows a modal chooser with one tab for each icon source that has icons, and each tab holds a
 * filterable two-column table of that source's icons. The read-only field at the top starts with
 * the owning field's text and holds the current choice, which showAndGetIconInfo returns on OK.
 * Each table is kept in iconTables under a fixed key for its source, and the same key goes to that
 * table's selection listener.
 */
package com.telsaria.studio.intellij.ui.icon

import com.telsaria.studio.ui.sd.layout.model.IconInfo
import com.telsaria.studio.ui.util.icon.loader.AppIconsLoader
import com.telsaria.studio.ui.util.icon.loader.CubaIconsLoader
import com.telsaria.studio.ui.util.icon.loader.FontAwesomeIconsLoader
import com.telsaria.studio.ui.util.icon.loader.IconSetLoader
import com.telsaria.studio.ui.util.icon.util.IconsLoaderHelper
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.TextAccessor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTabbedPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.table.TableModel
import javax.swing.table.TableRowSorter

class IconSelectDialog(
        private val project: Project,
        private val module: Module,
        private val iconField: TextAccessor
) : DialogWrapper(project) {
    internal val selectedIconTextField = JTextField()
    internal val iconTables = HashMap<Int, JBTable>()

    private val iconsSetLoader = IconSetLoader(project, module)
    private val fontAwesomeIconsLoader = FontAwesomeIconsLoader(project)
    private val appIconsLoader = AppIconsLoader(project)
    private val cubaIconsLoader = CubaIconsLoader(project)
    private val tabbedPane: JBTabbedPane = JBTabbedPane()

    fun showAndGetIconInfo(): String? {
        return if (showAndGet()) selectedIconTextField.text else null
    }

    /**
     * super.init() builds the content by calling createCenterPanel, so this block must stay below
     * the property declarations. If it were moved above them, tabbedPane and the loaders would
     * still be null when that call runs.
     */
    init {
        super.init()
        title = "Choose icon"
    }

    override fun createCenterPanel(): JComponent {
        val dialogPanel = JPanel(BorderLayout())
        val selectedPanel = JPanel(BorderLayout())
        selectedIconTextField.isEditable = false
        // Because the field starts from its current value, pressing OK without picking anything
        // returns that value unchanged.
        selectedIconTextField.text = iconField.text
        selectedPanel.add(JBLabel("Selected:"), BorderLayout.WEST)
        selectedPanel.add(selectedIconTextField, BorderLayout.CENTER)
        dialogPanel.add(selectedPanel, BorderLayout.NORTH)

        IconsLoaderHelper.getInstance(project)

        val cubaIcons = cubaIconsLoader.loadIcons()
        if (cubaIcons.isNotEmpty())
            // Keys are fixed per source: icon set 0, app 1, CUBA 2, Font Awesome 3. They differ
            // from the tab order, and sources with no icons get no tab, so a tab's position cannot
            // be used to find its key.
            tabbedPane.addTab(cubaIconsLoader.title, createIconTabPanel(2, cubaIcons))

        val faIcons = fontAwesomeIconsLoader.loadIcons()
        if (faIcons.isNotEmpty())
            tabbedPane.addTab(fontAwesomeIconsLoader.title, createIconTabPanel(3, faIcons))

        val iconsSetIcons = iconsSetLoader.loadIcons()
        if (iconsSetIcons.isNotEmpty())
            tabbedPane.addTab(iconsSetLoader.title, createIconTabPanel(0, iconsSetIcons))

        val iconsK = appIconsLoader.loadIcons()
        if (iconsK.isNotEmpty())
            tabbedPane.addTab(appIconsLoader.title, createIconTabPanel(1, iconsK))

        dialogPanel.add(tabbedPane, BorderLayout.CENTER)
        return dialogPanel
    }

    /**
     * Goes from the selected tab's panel to its first child, the search panel, and returns the
     * first JBTextField there, which is the filter box. Any other layout gives null.
     */
    override fun getPreferredFocusedComponent(): JComponent? {
        return ((tabbedPane.selectedComponent as? JPanel)?.components?.firstOrNull() as? JPanel)?.components
                ?.filter { it is JBTextField }
                ?.firstOrNull() as JComponent?
    }

    /**
     * Fixes the size at 480 by 400 and returns the fully qualified class name as the key under
     * which DialogWrapper stores the dialog's bounds.
     */
    override fun getDimensionServiceKey(): String? {
        setSize(480, 400)
        return javaClass.`package`.name + "." + javaClass.simpleName
    }

    private fun createIconTabPanel(filterColumnIndex: Int, icons: Collection<IconInfo>): JPanel {
        val iconTableModel = IconTableModel()
        // Both header titles are empty, and each row puts the same CubaIconInfo in both columns.
        iconTableModel.setColumnIdentifiers(arrayOf("", ""))

        val cubaIconInfos = ArrayList<CubaIconInfo>()
        icons.forEach { i -> cubaIconInfos.add(CubaIconInfo(i, project, module)) }
        cubaIconInfos.forEach { i -> iconTableModel.addRow(arrayOf(i, i)) }

        val table = JBTable(iconTableModel)
        table.addMouseListener(IconTabMouseListener(this, table))
        table.setDefaultRenderer(Any::class.java, FileListCellRenderer())

        val searchPanel = JPanel(BorderLayout())
        val tablePanel = JPanel(BorderLayout())
        val searchTf = JBTextField()

        table.selectionModel.addListSelectionListener(IconTabSelectionListener(this, table, filterColumnIndex))

        val sorter = TableRowSorter<TableModel>(table.model)
        // The filter starts from the search field's initial text and matches on column 0.
        sorter.rowFilter = ContainsFilter(searchTf.text, 0)
        table.rowSorter = sorter

        // A JTextField fires its action on Enter, so the table is refiltered when Enter is
        // pressed, not while typing.
        searchTf.addActionListener(IconTabFilterListener(sorter, searchTf, table))

        searchPanel.add(JBLabel("Filter:"), BorderLayout.WEST)
        searchPanel.add(searchTf, BorderLayout.CENTER)
        tablePanel.add(searchPanel, BorderLayout.NORTH)
        tablePanel.add(JBScrollPane(table), BorderLayout.CENTER)

        // A later call with the same key would replace the stored table.
        iconTables[filterColumnIndex] = table
        return tablePanel
    }

}
