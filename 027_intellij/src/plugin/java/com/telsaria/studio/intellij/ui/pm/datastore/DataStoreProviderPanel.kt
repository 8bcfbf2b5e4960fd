/*
 * Shows a labelled combo box for choosing a data store provider type. The first selection comes
 * from the provider passed to the constructor, and that value is kept as the baseline for
 * isModified. setTypeFromProviderId changes only the selection, not the baseline. Callers read
 * type and can attach item listeners to react to changes.
 */
package com.telsaria.studio.intellij.ui.pm.datastore

import com.telsaria.studio.backend.model.datastore.DataStoreProviderId
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.intellij.ui.getSelectedItemTyped
import com.telsaria.studio.intellij.ui.setSelectedItemTyped
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.EnumComboBoxModel
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import java.awt.event.ItemListener
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class DataStoreProviderPanel(provider: DataStoreProviderId) :
    JBPanel<DataStoreProviderPanel>(StudioMigLayout(LC().insets("0px").wrapAfter(2))) {
    private val initialType: Type? = when (provider) {
        DataStoreProviderId.Application -> Type.Application
        DataStoreProviderId.Unknown -> null
        is DataStoreProviderId.JNDI -> Type.JNDI
    }
    private val comboBox: ComboBox<Type> = ComboBox(EnumComboBoxModel(Type::class.java)).apply {
        selectedItemTyped = initialType
    }
    val type get() = comboBox.selectedItemTyped!!

    /**
     * An Unknown starting provider leaves the baseline null, so any selected type counts as a
     * change.
     */
    val isModified get() = type != initialType

    fun setTypeFromProviderId(providerId: DataStoreProviderId) {
        comboBox.selectedItemTyped = when (providerId) {
            DataStoreProviderId.Application -> Type.Application
            is DataStoreProviderId.JNDI -> Type.JNDI
            // The constructor maps Unknown to an empty selection, but this method rejects Unknown
            // instead.
            DataStoreProviderId.Unknown -> throw IllegalArgumentException("Invalid provider $providerId")
        }
    }

    init {
        add(JBLabel(PmResourceBundle.message("ProjectPropertiesPage.dbProviderType")))
        add(comboBox, CC().grow().width(":150px").alignX("left"))
    }

    fun setListener(listener: ItemListener) {
        // Each call adds another listener and keeps the earlier ones.
        comboBox.addItemListener(listener)
    }
}
