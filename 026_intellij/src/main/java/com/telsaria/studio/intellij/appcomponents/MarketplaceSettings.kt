package com.telsaria.studio.intellij.appcomponents

internal object MarketplaceSettings {
    /**
     * Specifies whether App Component installation screen will show selection of component version
     * before starting of installation
     */
    @JvmStatic
    val alwaysAskInstallVersion by lazy {
        // Read once on first access, so later changes to the property are ignored; missing means
        // false.
        System.getProperty("studio.marketplace.alwaysAskInstallVersion")?.toBoolean() ?: false
    }
}
