/*
 * Writes one usage event that carries free text instead of attributes. It builds an element named
 * after the event with its timestamp and hashed project id, and adds the message and details as
 * child sections e1 and e2. It then appends the printed XML to the owner's stat file and logs any
 * failure rather than throwing it.
 */
package com.telsaria.studio.backend.statistics;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MessageEventWriteTask implements Runnable{
    final String eventName;
    final Long timestamp;
    final Project project;
    final String message;
    final String details;
    final StatManager owner;

    MessageEventWriteTask(StatManager owner, String eventName, Long timestamp,
                          Project project, String message, String details) {
        this.owner = owner;
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.project = project;
        this.message = message;
        this.details = details;
    }

    @Override
    public void run() {
        // As in EventWriteTask, the stat file is created lazily when none has been chosen yet.
        if (owner.currentFile == null) {
            owner.createStatFile();
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element action = document.createElement(eventName);
            action.setAttribute("ts", String.valueOf(timestamp));
            if (project != null) {
                action.setAttribute("prj", DigestUtils.sha1Hex(project.getName() + project.getRootPackage()));
            }
            // Null and empty strings are both skipped, so an event with neither message nor
            // details is just the bare element with its attributes.
            if (!Strings.isNullOrEmpty(message)) {
                DomUtil.appendChild(action, "e1")
                        .appendChild(document.createCDATASection(message));
            }
            if (!Strings.isNullOrEmpty(details)) {
                DomUtil.appendChild(action, "e2")
                        .appendChild(document.createCDATASection(details));
            }
            String textToWrite = StudioXml.print(action, null);
            owner.log.debug("Writing event into file {}", owner.currentFile);
            // CREATE with APPEND makes the first write create the file and later writes add to its
            // end.
            Files.write(owner.currentFile, textToWrite.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable e) {
            owner.log.info("Unable to write event " + eventName + ": " + e);
        }
    }
}
