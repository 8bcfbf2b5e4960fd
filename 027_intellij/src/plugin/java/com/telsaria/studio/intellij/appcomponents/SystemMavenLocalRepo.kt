/*
 * Stateless singleton case of MavenRepo, with one shared instance.
 */
package com.telsaria.studio.intellij.appcomponents

object SystemMavenLocalRepo : MavenRepo()
