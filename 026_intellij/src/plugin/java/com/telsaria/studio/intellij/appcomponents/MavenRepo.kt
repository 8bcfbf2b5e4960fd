/*
 * Either a local Maven directory, whose path may be null, or a remote Repository.
 */
package com.telsaria.studio.intellij.appcomponents

import com.telsaria.studio.backend.model.Repository
import java.nio.file.Path

sealed class MavenRepo {
    class Local(val path: Path?) : MavenRepo()
    class Remote(val repository: Repository) : MavenRepo()
}
