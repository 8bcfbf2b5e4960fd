/*
 * Limits the JDK chooser to non-dependent Java SDK types, passed as both type filters, and to SDKs
 * detected as JDK 8 or 11.
 */
package com.telsaria.studio.intellij.project.create

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.projectRoots.JavaSdkType
import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkTypeId
import com.intellij.openapi.roots.ui.configuration.JdkComboBox
import com.intellij.openapi.roots.ui.configuration.projectRoot.ProjectSdksModel
import com.intellij.openapi.util.Condition

class CubaJdkComboBox constructor(
        project: Project,
        sdkModel: ProjectSdksModel
) : JdkComboBox(
        project,
        sdkModel,
        Condition<SdkTypeId> { it is JavaSdkType && !it.isDependent },
        // only JDK 8 and JDK 11 are offered
        Condition<Sdk> {
            // An SDK whose version JavaSdk cannot determine yields null, which the set does not
            // contain, so it is hidden, as is a JDK 17.
            setOf(JavaSdkVersion.JDK_1_8, JavaSdkVersion.JDK_11)
                    .contains(JavaSdk.getInstance()
                            .getVersion(it))
        },
        Condition<SdkTypeId> { it is JavaSdkType && !it.isDependent },
        null)
