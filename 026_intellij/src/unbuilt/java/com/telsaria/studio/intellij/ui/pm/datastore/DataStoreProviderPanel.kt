/*
 * Lets the user pick how a data store provider is supplied, using a labelled combo box. The combo
 * box starts at the type of the given provider and reports a change only when the selection
 * differs from that type. Callers can set the selection from another provider or attach an item
 * listener.
 */
package com.telsaria.studio.intellij.ui.pm.datastore

import com.telsaria.studio.backend.model.datastore.DataStoreProviderId
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.getSelectedItemTyped
import com.telsaria.studio.intellij.ui.setSelectedItemTyped
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.components.JBLabel
import java.awt.event.ItemListener
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class DataStoreProviderPanel(val provider: DataStoreProviderId) : StudioMigPanel(LC().insets("0px").wrapAfter(2)) {

    /**
     * An Unknown provider starts with no selection.
     */
    private val initialType = when (provider) {
        DataStoreProviderId.Application -> Type.Application
        is DataStoreProviderId.JNDI -> Type.JNDI
        DataStoreProviderId.Unknown -> null
    }

    private val comboBox = ComboBox(EnumComboBoxModel(Type::class.java)).apply {
        setSelectedItemTyped(this, initialType)
    }

    init {
        add(JBLabel(PmResourceBundle.message("ProjectPropertiesPage.dbProviderType")))
        add(comboBox, CC().grow().width(":150px").alignX("left"))
    }

    /**
     * Throws if nothing is selected, which is possible for an Unknown provider before a choice is
     * made.
     */
    fun getType(): Type = getSelectedItemTyped<Type>(comboBox)!!

    // An unknown provider is never reported as modified
    fun isModified() = provider !is DataStoreProviderId.Unknown && getType() != initialType

    fun setTypeFromProviderId(providerId: DataStoreProviderId) {
        val providerType = when (providerId) {
            DataStoreProviderId.Application -> Type.Application
            is DataStoreProviderId.JNDI -> Type.JNDI
            // Unknown has no matching Type, so it is rejected rather than clearing the selection.
            DataStoreProviderId.Unknown -> throw IllegalArgumentException("Invalid provider $providerId")
        }
        setSelectedItemTyped(comboBox, providerType)
    }

    fun setListener(listener: ItemListener) {
        // Each call adds another listener, and none are removed.
        comboBox.addItemListener(listener)
    }
}
