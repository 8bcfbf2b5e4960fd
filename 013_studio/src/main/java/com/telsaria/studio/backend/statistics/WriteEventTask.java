/*
 * Turns one statistics event into a single XML element and appends its compact text to the
 * manager's current stat file, creating that file first if none is set. The element is named after
 * the event and carries a timestamp, an optional hashed project id and caller-supplied attributes.
 * It may also hold the error message and stack trace as CDATA children. Any failure is logged and
 * swallowed.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WriteEventTask implements Runnable {
    final String eventName;
    final Long timestamp;
    final Project project;
    final Map attributes;
    final Throwable e;
    final StatManager manager;

    public WriteEventTask(StatManager manager, String eventName, Long timestamp, Project project, Map attributes, Throwable e) {
        this.manager = manager;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.project = project;
        this.attributes = attributes;
        this.e = e;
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
            // createElement throws if eventName is not a valid XML name; the catch below logs it.
            Element eventElem = doc.createElement(eventName);
            eventElem.setAttribute("ts", String.valueOf(timestamp));
            if (project != null) {
                // Stores a SHA-1 hex digest (40 hex characters) of the name joined with the root
                // package, instead of the names themselves.
                String md5 = DigestUtils.sha1Hex(project.getName() + project.getRootPackage());
                eventElem.setAttribute("prj", md5);
            }
            if (attributes != null) {
                for (Object key : attributes.keySet()) {
                    // The raw map's keys and values are cast to String; any other type throws
                    // ClassCastException, which is caught and logged.
                    eventElem.setAttribute((String) key, (String) attributes.get(key));
                }
            }
            if (e != null) {
                Element errElem = DomUtil.appendChild(eventElem, "e1");
                errElem.appendChild(doc.createCDATASection(e.getMessage()));
                errElem = DomUtil.appendChild(eventElem, "e2");
                errElem.appendChild(doc.createCDATASection(ExceptionUtils.getStackTrace(e)));
            }
            String event = StudioXml.printCompact(eventElem);
            manager.log.debug("Writing event into file {}", manager.currentFile);
            // CREATE plus APPEND adds each event after the earlier ones with no enclosing root, so
            // the file is a run of sibling elements.
            Files.write(manager.currentFile, event.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable e) {
            manager.log.info("Unable to write event " + eventName + ": " + e);
        }
    }
}
