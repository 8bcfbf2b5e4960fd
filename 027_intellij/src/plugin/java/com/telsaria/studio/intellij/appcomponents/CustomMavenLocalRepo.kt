/*
 * A repository case of MavenRepo that carries an explicit filesystem path.
 */
package com.telsaria.studio.intellij.appcomponents

import java.nio.file.Path

class CustomMavenLocalRepo(val path: Path) : MavenRepo()
