package com.telsaria.studio.backend.maven

import com.telsaria.studio.backend.model.Repository
import org.w3c.dom.Element
import java.io.StringReader
import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/**
 * The plug-in's repository as the built RemoteMavenRepository takes it.
 */
fun Repository.toCommonRepository() = com.telsaria.studio.common.model.Repository(url, user, password)

/**
 * The artifact's release version, read from its maven-metadata.xml in the repository
 * (versioning/release); null when the metadata names none. The add-on installers ask it of the
 * built RemoteMavenRepository, which lacks it.
 */
fun RemoteMavenRepository.getArtifactReleaseVersion(repository: Repository, artifactGroup: String, artifactName: String): String? {
    val content = getMavenMetadataContent(repository.toCommonRepository(), artifactGroup, artifactName) ?: return null
    val factory = DocumentBuilderFactory.newInstance()
    factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    val metadata = factory.newDocumentBuilder().parse(InputSource(StringReader(content))).documentElement
    val versioning = metadata.getElementsByTagName("versioning").item(0) as? Element ?: return null
    return versioning.getElementsByTagName("release").item(0)?.textContent
}
