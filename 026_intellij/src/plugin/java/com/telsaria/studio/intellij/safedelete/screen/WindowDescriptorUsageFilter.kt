/*
 * Keeps every non-XML usage and drops XML usages that CubaWindows reports as window descriptors.
 */
package com.telsaria.studio.intellij.safedelete.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.intellij.psi.xml.XmlElement
import com.intellij.usageView.UsageInfo

internal object WindowDescriptorUsageFilter : Function1<UsageInfo, Boolean> {

    /**
     * Short-circuiting means the cast runs only for XmlElement usages.
     */
    override fun invoke(info: UsageInfo): Boolean = info.element !is XmlElement || !CubaWindows.isWindowDescriptor(info.element!! as XmlElement)

}
