/*
 * A combo box of delete policies, with a leading null entry for none, writes each selection into
 * valueModel and shows a hint built from the policy, the entity's class name and the class of the
 * Entity held by secondEntityModel. usedValues mirrors which policies are in the list, so repeated
 * calls to removePolicy or addPolicy neither duplicate nor fail. updateHint is open so a subclass
 * can change the hint wording.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.model.EntityAttribute
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.getSelectedItemTyped
import com.telsaria.studio.intellij.ui.propertyform.FormValueModel
import com.telsaria.studio.intellij.ui.setSelectedItemTyped
import com.intellij.openapi.ui.ComboBox
import net.miginfocom.layout.CC
import java.util.EnumSet
import javax.swing.MutableComboBoxModel

open class OnDeleteField (
        private val valueModel: FormValueModel,
        protected val entity: Entity,
        protected val secondEntityModel: FormValueModel
) :  StudioMigPanel() {

    protected val hint = HintPanel()
    val comboBox = ComboBox(
            arrayOf(null, *EntityAttribute.DeletePolicy.values()))

    /**
     * Starts with every policy, matching the combo's initial contents.
     */
    private val usedValues = EnumSet.allOf(EntityAttribute.DeletePolicy::class.java)
    private val comboBoxModel = comboBox.model as MutableComboBoxModel<EntityAttribute.DeletePolicy>

    var selected: EntityAttribute.DeletePolicy?
        get() = comboBox.getSelectedItemTyped()
        set(value) {
            comboBox.setSelectedItemTyped(value)
        }

    init {
        // Item listeners fire for both deselection and selection, so one change may refresh the
        // hint and model twice, each time with the current item.
        comboBox.addItemListener {
            updateHint(comboBox.getSelectedItemTyped())
            valueModel.value = comboBox.getSelectedItemTyped()
        }

        secondEntityModel.addModelValueChangeListener {
            updateHint()
        }

        // Runs after the listener is attached, so a selection change here also fills the hint and
        // writes the value back.
        comboBox.setSelectedItemTyped(valueModel.value as EntityAttribute.DeletePolicy?)

        add(comboBox, CC().growX().pushX().wrap())
        add(hint, CC().growX().pushX())
    }

    protected open fun updateHint(selected: EntityAttribute.DeletePolicy? = this.selected) {
        hint.setText(EntityAttribute.DeletePolicy.getHint(
                selected,
                entity.className,
                (secondEntityModel.value as? Entity)?.className))
    }

    fun removePolicy(policy: EntityAttribute.DeletePolicy) {
        if (usedValues.contains(policy)) {
            comboBoxModel.removeElement(policy)
            usedValues.remove(policy)
        }
    }

    fun addPolicy(position: Int, policy: EntityAttribute.DeletePolicy) {
        if (!usedValues.contains(policy)) {
            // position counts the null entry at index 0, so position 1 puts the policy right after
            // it.
            comboBoxModel.insertElementAt(policy, position)
            usedValues.add(policy)
        }
    }

}
