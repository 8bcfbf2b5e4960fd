/*
 * Maps each known premium repository URL to the property keys for its user name and password, with
 * a shared default password key.
 */
package com.telsaria.studio.intellij.appcomponents.install.useCase

@Suppress("unused")
enum class CubaPremiumRepo(val url: String, val userPropertyKey: String, val passPropertyKey: String = "premiumRepoPass") {
    Cuba("https://repo.cuba-platform.com/content/groups/premium", "premiumRepoUser"),
    Bintray("https://cuba-platform.bintray.com/premium", "bintrayPremiumRepoUser")
}
