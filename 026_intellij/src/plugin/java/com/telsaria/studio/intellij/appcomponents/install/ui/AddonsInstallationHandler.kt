/*
 * Declares the two install operations that addon install UI delegates to. One is a regular install
 * of a chosen version, from an optional repository, that reports an OperationResult. The other is
 * a trial install that returns nothing.
 */
package com.telsaria.studio.intellij.appcomponents.install.ui

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.intellij.account.data.entity.TrialAddonInfo
import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor
import com.telsaria.studio.intellij.appcomponents.util.ArtifactVersion
import com.telsaria.studio.intellij.ui.appcomponents.OperationResult

interface AddonsInstallationHandler {

    fun addAddon(
        descriptor: AppComponentDescriptor,
        version: ArtifactVersion,
        repository: Repository?
    ): OperationResult

    fun addTrialAddon(descriptor: AppComponentDescriptor, trialAddonInfo: TrialAddonInfo)
}
