// Stand-in for org.vaadin.aceeditor.AceMode of the AceEditor Vaadin add-on (not served on Maven
// Central): the editor modes the Studio selects.
package org.vaadin.aceeditor;

public enum AceMode {
    diff, groovy, html, java, javascript, properties, sql, tex, typescript, xml
}
