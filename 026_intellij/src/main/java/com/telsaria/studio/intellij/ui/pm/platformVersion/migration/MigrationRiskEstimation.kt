/*
 * Defines the three fixed risk levels for changing the platform version, each with an HTML
 * description for the UI and an integer weight. Only the weight decides ordering, so Low < Medium
 * < High and sorting or taking a maximum picks the riskiest level.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.migration

sealed class MigrationRiskEstimation(val description: String? = null,
                                     val weight: Int) : Comparable<MigrationRiskEstimation> {
    /**
     * Only the weight is compared and the description is ignored, so Medium (2) compared with High
     * (3) gives a negative result.
     */
    override fun compareTo(other: MigrationRiskEstimation) = weight.compareTo(other.weight)

    /**
     * Weight 1, the lowest. The text covers a bugfix upgrade.
     */
    object Low : MigrationRiskEstimation("""<ul>
                <li>You are about to perform an upgrade to a platform bugfix release.</li>
                <li>Platform bugfix releases contain only backwards-compatible changes: fixes for bugs, cosmetic, security and
                    performance problems and minor enhancements.
                </li>
            </ul>""", 1)

    /**
     * Weight 2. Its list ends in a link whose href is the bare token 'info' rather than a URL, so
     * any hyperlink listener on the rendered text receives that token.
     */
    object Medium : MigrationRiskEstimation("""<!--suppress HtmlUnknownTarget-->
            <p><b>Migration Required</b></p>
            <ul style='margin-top: 7px'>
                <li>Selected platform version may contain incompatible API changes which may make your existing code not
                    compiling.
                </li>
                <li>During migration Studio will make additional changes to the project structure and configuration files.</li>
                <a href='info' style='margin-top: 5px'>More info...</a>
            </ul>""", 2)

    /**
     * Weight 3, the highest. The text warns about a downgrade to an older release.
     */
    object High : MigrationRiskEstimation("""<ul>
                <li>You are about to perform a downgrade to an older platform release.</li>
                <li>Please note that such downgrade may bring <b>incompatible changes</b> and make your existing code not compiling
                    or not working in runtime
                </li>
                <li>Also note that Studio will not help you with downgrade migration, so you have to change all required
                    configuration
                    files manually if needed.
                </li>
            </ul>""", 3)
}
