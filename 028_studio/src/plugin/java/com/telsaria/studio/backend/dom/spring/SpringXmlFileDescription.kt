/*
 * Registers XML files whose root tag is beans as Beans DOM files.
 */
package com.telsaria.studio.backend.dom.spring

import com.intellij.util.xml.DomFileDescription

class SpringXmlFileDescription : DomFileDescription<Beans>(Beans::class.java, "beans")
