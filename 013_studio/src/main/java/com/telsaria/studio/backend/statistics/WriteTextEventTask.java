/*
 * Writes one text-based statistics event as a compact XML element appended to the manager's
 * current stat file, creating the file first when none is set. It works like WriteEventTask but
 * takes ready-made short and long texts instead of a throwable, and it adds no custom attributes.
 * Failures are logged and swallowed.
 */
package com.telsaria.studio.backend.statistics;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WriteTextEventTask implements Runnable {
    final String eventName;
    final Long timestamp;
    final Project project;
    final String errorMessage;
    final String errorDetails;
    final StatManager manager;

    public WriteTextEventTask(StatManager manager, String eventName, Long timestamp, Project project, String shortText, String longText) {
        this.manager = manager;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.project = project;
        // The short text becomes e1 and the long text e2 in the written element.
        this.errorMessage = shortText;
        this.errorDetails = longText;
    }

    @Override
    public void run() {
        if (manager.currentFile == null) {
            manager.createStatFile();
        }

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element eventElem = doc.createElement(eventName);
            // String.valueOf of a null timestamp writes the text "null".
            eventElem.setAttribute("ts", String.valueOf(timestamp));
            if (project != null) {
                // SHA-1 hex of the name joined with the root package, so the project is identified
                // without writing its names.
                String md5 = DigestUtils.sha1Hex(project.getName() + project.getRootPackage());
                eventElem.setAttribute("prj", md5);
            }
            // Null and empty texts are both skipped, so an event with only a short text has no e2
            // child.
            if (!Strings.isNullOrEmpty(errorMessage)) {
                Element errElem = DomUtil.appendChild(eventElem, "e1");
                errElem.appendChild(doc.createCDATASection(errorMessage));
            }
            if (!Strings.isNullOrEmpty(errorDetails)) {
                Element errElem = DomUtil.appendChild(eventElem, "e2");
                errElem.appendChild(doc.createCDATASection(errorDetails));
            }
            String event = StudioXml.printCompact(eventElem);
            manager.log.debug("Writing event into file {}", manager.currentFile);
            // APPEND leaves earlier events in place; each call adds one more root-less element.
            Files.write(manager.currentFile, event.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable e) {
            manager.log.info("Unable to write event " + eventName + ": " + e);
        }
    }
}
