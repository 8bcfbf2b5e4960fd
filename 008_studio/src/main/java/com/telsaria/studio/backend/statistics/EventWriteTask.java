/*
 * Runs one queued usage event. It builds an XML element named after the event, carrying the
 * timestamp, a hashed project id, the caller's attributes and optional exception text. It then
 * appends the printed element to the owner's stat file and logs any failure rather than throwing
 * it.
 */
package com.telsaria.studio.backend.statistics;

import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class EventWriteTask implements Runnable {
    final String eventName;
    final Long timestamp;
    final Project project;
    final Map attributes;
    final Throwable throwable;
    final StatManager owner;

    EventWriteTask(StatManager owner, String eventName, Long timestamp, Project project,
                   Map attributes, Throwable throwable) {
        this.owner = owner;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.project = project;
        this.attributes = attributes;
        this.throwable = throwable;
    }

    @Override
    public void run() {
        // The stat file is created on demand by whichever write task runs while no file is set.
        if (owner.currentFile == null) {
            owner.createStatFile();
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element action = document.createElement(eventName);
            action.setAttribute("ts", String.valueOf(timestamp));
            if (project != null) {
                // The project is identified by the SHA-1 hex of its name joined directly to its
                // root package, a 40-character string, so neither value appears in plain form.
                action.setAttribute("prj", DigestUtils.sha1Hex(project.getName() + project.getRootPackage()));
            }
            if (attributes != null) {
                Set<String> keys = attributes.keySet();
                for (String key : keys) {
                    // Each attribute value is cast to String, so the map must hold only String
                    // values; any other type is caught and logged below, and the event is lost.
                    action.setAttribute(key, (String)attributes.get(key));
                }
            }
            if (throwable != null) {
                // The exception message goes in child e1 and the full stack trace in e2, both as
                // CDATA, so markup characters in them need no escaping.
                DomUtil.appendChild(action, "e1")
                        .appendChild(document.createCDATASection(throwable.getMessage()));
                DomUtil.appendChild(action, "e2")
                        .appendChild(document.createCDATASection(ExceptionUtils.getStackTrace(throwable)));
            }
            String textToWrite = StudioXml.print(action, null);
            owner.log.debug("Writing event into file {}", owner.currentFile);
            // Each event is appended without an enclosing root element, so the file becomes a run
            // of top-level elements that uploadStatFiles wraps in events.
            Files.write(owner.currentFile, textToWrite.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable e) {
            owner.log.info("Unable to write event " + eventName + ": " + e);
        }
    }
}
