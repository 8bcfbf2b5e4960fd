/*
 * Turns repository credentials into property-access expressions and property maps keyed by the
 * repository's premium type. Repositories without a premium type keep their literal user and
 * password and yield no properties.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.intellij.appcomponents.install.useCase.CubaPremiumRepo
import com.telsaria.studio.intellij.appcomponents.install.useCase.cubaPremiumRepoType

val Repository.credentials get() = RepoCredentials(user, password)

/**
 * Each field falls back to the stored user or password when the premium type or its key is null.
 */
fun Repository.withPropertyAccessCredentials() = Repository(
    url,
    cubaPremiumRepoType?.userPropertyKey?.let { createPropertyAccessExpression(it) } ?: user,
    cubaPremiumRepoType?.passPropertyKey?.let { createPropertyAccessExpression(it) } ?: password
)

/**
 * The escaped dollar keeps this a literal template, so "key" yields ${ rootProject['key'] } rather
 * than Kotlin interpolation.
 */
fun createPropertyAccessExpression(propName: String) = "\${ rootProject['$propName'] }"

fun PremiumRepoCredentials.toPropsMap() = mapOf(
    "premiumRepoUser" to cubaUser,
    "bintrayPremiumRepoUser" to bintrayUser,
    "premiumRepoPass" to pass
)

fun RepoCredentials.createPropsMap(premiumRepo: CubaPremiumRepo) = mapOf(
    premiumRepo.userPropertyKey to user,
    premiumRepo.passPropertyKey to pass,
    when (premiumRepo) {
        // The other repository's user is derived, for example "ann@cuba-platform" gives "ann",
        // while the Cuba case appends "@cuba-platform".
        CubaPremiumRepo.Bintray -> CubaPremiumRepo.Cuba.userPropertyKey to runCatching { user.split("@")[0] }.getOrDefault("")
        CubaPremiumRepo.Cuba -> CubaPremiumRepo.Bintray.userPropertyKey to "$user@cuba-platform"
    }
)

/**
 * Empty when the repository has no premium type.
 */
val Repository.credentialsProps: Map<String, String>
    get() {
        return cubaPremiumRepoType?.let {
            credentials.createPropsMap(it)
        } ?: emptyMap()
    }
