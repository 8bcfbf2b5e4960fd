/*
 * Carries premium repository credentials parsed from a license key and picks which user name to
 * send for a given repository URL.
 */
package com.telsaria.studio.intellij.appcomponents

data class PremiumRepoCredentials @JvmOverloads constructor(
        val cubaUser: String,
        val pass: String,
        val bintrayUser: String = cubaUser.appendCubaPlatformNamespace()
) {
    companion object {
        private fun String.appendCubaPlatformNamespace() = "$this@cuba-platform"

        /**
         * Example: "abc - xyz" gives user "abc" and pass "xyz"; any other hyphen count throws
         * IllegalStateException.
         */
        fun createFromSid(sid: String): PremiumRepoCredentials {
            val parts = sid.split("-").map(String::trim)
            check(parts.size == 2) { "License key has incorrect format" }
            return PremiumRepoCredentials(parts[0], parts[1])
        }
    }
}

/**
 * Only that exact URL string selects bintrayUser; every other URL gets cubaUser.
 */
fun PremiumRepoCredentials.getUserForPremiumRepo(repoUrl: String): String = when (repoUrl) {
    "https://premium.repo.example/premium" -> bintrayUser
    else -> cubaUser
}
