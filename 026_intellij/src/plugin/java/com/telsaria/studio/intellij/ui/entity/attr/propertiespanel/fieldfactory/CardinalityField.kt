/*
 * Shows one radio button per cardinality choice, writes the picked one into valueModel, and shows
 * a hint beneath the buttons that depends on the cardinality, the entity's class name, the related
 * type from typeValue and the mandatory flag. The map from cardinality to button is the shared
 * state: the constructor and addCardinality fill it, removeCardinality shrinks it, and
 * initCardinalitiesFields rebuilds the panel and button group from it after each change. A resize
 * listener moves the buttons into two columns when the panel is narrower than their measured
 * single-row width, and back again when it widens.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.backend.msg.EntityResourceBundle
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.scale.JBUIScale
import net.miginfocom.layout.CC
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.ItemEvent
import java.util.Comparator
import java.util.TreeMap
import javax.swing.ButtonGroup

class CardinalityField(
        private val valueModel: FormValueModel,
        private val entity: Entity,
        private val typeValue: FormValueModel,
        private val mandatoryValue: FormValueModel,
        vararg cardinality: EntityAttribute.Cardinality
)
    : StudioMigPanel() {

    /**
     * Kept sorted by the cardinality's natural order, so buttons appear in that order whatever
     * order they were passed or added in.
     */
    internal val map : MutableMap<EntityAttribute.Cardinality, JBRadioButton>
    internal val fieldsPanel: StudioMigPanel = StudioMigPanel()
    private val hint: HintPanel = HintPanel(EntityResourceBundle.message("AttributePropertiesPanel.cardinality.empty"))
    /**
     * Whether the buttons are currently laid out two per row; the resize listener uses it to
     * relayout only when the width crosses buttonsGroupWidth.
     */
    internal var packed: Boolean = false
    internal var buttonsGroupWidth: Int = 0
    // The group the buttons are in; initCardinalitiesFields makes a new one each time it rebuilds them.
    private var buttonsGroup: ButtonGroup = ButtonGroup()

    init {
        map = TreeMap(Comparator.naturalOrder())
        // If a cardinality is repeated in the arguments, its later button replaces the earlier one
        // in the map.
        cardinality.forEach { item ->
            val radioButton = JBRadioButton(item.label).apply {
                addItemListener { e ->
                    if (e.stateChange == ItemEvent.SELECTED) {
                        updateHint(item, mandatoryValue.booleanValue())
                        valueModel.value = item
                    }
                }
                // Set after the listener is attached, so preselecting the current model value also
                // fires it, which fills the hint and writes the same value back.
                isSelected = item == valueModel.value
            }
            map.put(item, radioButton)
        }

        initCardinalitiesFields()

        add(fieldsPanel, CC().wrap())
        add(hint, CC().growX().pushX())

        typeValue.addModelValueChangeListener {
            updateHint()
        }

        mandatoryValue.addModelValueChangeListener {
            updateHint(mandatory = it.newValue as Boolean)
        }

        // When the panel gets narrower than the buttons row, lay the buttons out two per row; restore a single row when it widens again
        addComponentListener(object: ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                val layout = fieldsPanel.layout as StudioMigLayout
                var col = 0
                var row = 0
                // Example with three buttons: packing puts them at cells (0,0), (1,0), (0,1);
                // unpacking puts them at (0,0), (1,0), (2,0). A width exactly equal to
                // buttonsGroupWidth changes nothing.
                when {
                    !packed && size.width < buttonsGroupWidth -> {
                        map.values.forEach {
                            // A button without a CC constraint is skipped, but it still uses up a
                            // cell position.
                            val constraint = layout.componentConstraints[it] as CC?
                            constraint?.cell(col, row)
                            col++
                            if (col > 1) {
                                col = 0
                                row++
                            }
                        }
                        fieldsPanel.revalidate()
                        fieldsPanel.repaint()
                        packed = true
                    }
                    packed && size.width > buttonsGroupWidth -> {
                        map.values.forEach {
                            val constraint = layout.componentConstraints[it] as CC?
                            constraint?.cell(col++, row)
                        }
                        fieldsPanel.revalidate()
                        fieldsPanel.repaint()
                        packed = false
                    }
                }
            }
        })
    }

    /**
     * Reads the buttons rather than valueModel, and returns the first selected one in map order,
     * or null when none is selected.
     */
    var selectedCardinality: EntityAttribute.Cardinality?
        get() {
            map.forEach {
                if (it.value.isSelected) {
                    return it.key
                }
            }
            return null
        }
        set(value) {
            if ((value != null) && map.containsKey(value)) {
                checkNotNull(map[value]).isSelected = true
            } else {
                // A grouped button cannot be deselected by itself; its group clears it.
                buttonsGroup.clearSelection()
            }
            // Written explicitly because selecting an already selected button fires no listener,
            // and a null or unknown value selects no button at all; an unknown value still goes
            // into the model.
            valueModel.value = value
        }

    private fun initCardinalitiesFields() {
        fieldsPanel.removeAll()

        buttonsGroup = ButtonGroup()

        map.forEach {
            buttonsGroup.add(it.value)
            fieldsPanel.add(it.value, CC())
        }

        fieldsPanel.revalidate()
        fieldsPanel.repaint()

        // For example, a row with a preferred width of 300 px at scale 1 gives 305.
        buttonsGroupWidth = fieldsPanel.preferredSize.width + JBUIScale.scale(5)
    }

    /**
     * The defaults are read at call time, so the type and mandatory listeners refresh the hint for
     * whatever is selected now.
     */
    private fun updateHint(currentCardinality: EntityAttribute.Cardinality? = selectedCardinality,
                           mandatory: Boolean = mandatoryValue.booleanValue()) {
        // A type value that is not an Entity gives a null related class name; with no selection
        // the text is null and the hint panel shows its empty-cardinality message.
        val text = if (currentCardinality != null) {
            currentCardinality.getHint(entity.className, (typeValue.value as? Entity)?.className, mandatory)
        } else null
        hint.setText(text)
    }

    private fun changeCardinalities(
            filter: (EntityAttribute.Cardinality) -> Boolean,
            action: (EntityAttribute.Cardinality) -> Unit,
            vararg cardinalities: EntityAttribute.Cardinality) {
        // The filter runs just before each action, so a value repeated in the arguments is handled
        // once, and the panel is rebuilt once, only if something changed.
        var changed = false
        cardinalities.forEach {
            if (filter(it)) {
                action(it)
                changed = true
            }
        }
        if (changed) {
            initCardinalitiesFields()
        }
    }

    fun addCardinality(vararg cardinalities: EntityAttribute.Cardinality) {
        changeCardinalities({
            !map.containsKey(it)
        }, {
            // Unlike the constructor, new buttons start unselected even if the model already holds
            // this cardinality.
            map[it] = JBRadioButton(it.label).apply {
                addItemListener { e ->
                    if (e.stateChange == ItemEvent.SELECTED) {
                        updateHint(it, mandatoryValue.booleanValue())
                        valueModel.value = it
                    }
                }
            }
        }, *cardinalities)
    }

    fun removeCardinality(vararg cardinalities: EntityAttribute.Cardinality) {
        changeCardinalities({
            map.containsKey(it)
        }, {
            // Removing the selected cardinality leaves valueModel unchanged.
            map.remove(it)
        }, *cardinalities)
    }

    fun containsCardinality(cardinality: EntityAttribute.Cardinality?) : Boolean {
        return cardinality != null && map.containsKey(cardinality)
    }


}
