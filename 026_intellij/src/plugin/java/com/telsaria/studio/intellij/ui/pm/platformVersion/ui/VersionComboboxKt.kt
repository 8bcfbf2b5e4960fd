/*
 * Wraps a VersionInfo into a Value view model and narrows back with as?, giving null otherwise.
 */
@file:JvmName("VersionComboboxKt")

package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

fun makeVersionViewModel(versionInfo: VersionInfo) = VersionViewModel.Value(versionInfo)

fun VersionInfo.toVersionViewModel() = makeVersionViewModel(this)

fun VersionViewModel.asVersion() = this as? VersionViewModel.Value
