/*
 * Covers screen-descriptor inspections, one test each, over descriptors written into a temporary
 * folder. Tests whose inspection resolves another file, such as a frame's src or the screen named
 * by extends, call writeModule first. problems then has a new host inspect one file and keeps only
 * the named inspection's lines.
 */
package com.telsaria.studio.intellij.inspection.window;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.telsaria.studio.host.PluginHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screen descriptor inspections that plugin.xml declares, run by the host over a descriptor of a CUBA
 * project folder: a field group that repeats a field, a datasource attribute that names no datasource of the
 * dsContext, a frame whose src names no file; and in an extending screen an element renamed from the screen
 * it extends or moved out of its place there, an attribute repeating the value the extended screen gives it,
 * and an extends naming no screen.
 */
@Tag("ide")
class ScreenDescriptorInspectionsTest {
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<window xmlns=\"http://www.telsaria.com/schema/cuba/gui/window.xsd\" class=\"com.demo.web.CustomerEdit\"";

    @TempDir
    Path projectDir;

    private final Disposable root = Disposer.newDisposable();

    @AfterEach
    void tearDown() {
        // Releases what the test's hosts registered under the root.
        Disposer.dispose(root);
    }

    /**
     * Parents are created first and the text is written as UTF-8.
     */
    private void write(String path, String text) throws Exception {
        Path file = projectDir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** One IDE module whose content root is the folder: the project's files are then in its search scope. */
    private void writeModule() throws Exception {
        // The module list names a single .iml under .idea/modules.
        write(".idea/modules.xml", "<project version=\"4\">\n  <component name=\"ProjectModuleManager\">\n    <modules>\n"
                + "      <module filepath=\"$PROJECT_DIR$/.idea/modules/demo.iml\" />\n    </modules>\n  </component>\n</project>\n");
        // $MODULE_DIR$/../.. climbs from .idea/modules to the project folder, which makes the
        // whole folder the content root.
        write(".idea/modules/demo.iml", "<module type=\"JAVA_MODULE\" version=\"4\">\n  <component name=\"NewModuleRootManager\">\n"
                + "    <content url=\"file://$MODULE_DIR$/../..\" />\n  </component>\n</module>\n");
    }

    /** A screen whose table is extended: one attribute repeats the value it has there, one is new. */
    private void writeExtendingScreen() throws Exception {
        // Without the module, the extends path could not be looked up in the project.
        writeModule();
        // In the base screen the table has width 100% and nothing else.
        write("com/demo/web/customer-browse.xml", HEADER + ">\n    <layout>\n        <table id=\"customersTable\" width=\"100%\"/>\n    </layout>\n</window>\n");
        // The extension's table on the fourth line repeats width="100%" and adds height, so only
        // width repeats a base value.
        write("com/demo/web/ext-customer-browse.xml", HEADER + " extends=\"/com/demo/web/customer-browse.xml\">\n"
                + "    <layout>\n        <table id=\"customersTable\" width=\"100%\" height=\"100%\"/>\n    </layout>\n</window>\n");
    }

    private List<String> problems(String path, String shortName) throws Exception {
        // The host reports everything on the file, and only then is the list narrowed to one
        // inspection.
        List<String> all = new PluginHost(projectDir, root).runInspections(path);
        return all.stream().filter(problem -> problem.contains(": " + shortName + ": ")).collect(Collectors.toList());
    }

    @Test
    void reportsTheRepeatOfAFieldGroupField() throws Exception {
        // the platform's Entity class makes the folder a CUBA project
        write("com/telsaria/cuba/core/entity/Entity.java", "package com.telsaria.cuba.core.entity;\n\npublic interface Entity {\n}\n");
        // name stands on the fourth and sixth lines inside fieldGroup, which puts the repeat on
        // the seventh line of the descriptor.
        write("com/demo/web/customer-edit.xml", HEADER + ">\n"
                + "    <layout>\n"
                + "        <fieldGroup>\n"
                + "            <field property=\"name\"/>\n"
                + "            <field property=\"email\"/>\n"
                + "            <field property=\"name\"/>\n"
                + "        </fieldGroup>\n"
                + "    </layout>\n"
                + "</window>\n");

        // Only the repeat is reported, not the first name field.
        assertEquals(List.of("com/demo/web/customer-edit.xml:7: FieldGroup: CUBA: Wrong duplicate field"),
                problems("com/demo/web/customer-edit.xml", "FieldGroup"));
    }

    @Test
    void reportsADatasourceThatTheDsContextLacks() throws Exception {
        // customerDs is declared in dsContext and orderDs is not, so only the second textField, on
        // the eighth line, is expected.
        write("com/demo/web/customer-edit.xml", HEADER + ">\n"
                + "    <dsContext>\n"
                + "        <datasource id=\"customerDs\" class=\"com.demo.Customer\"/>\n"
                + "    </dsContext>\n"
                + "    <layout>\n"
                + "        <textField datasource=\"customerDs\" property=\"name\"/>\n"
                + "        <textField datasource=\"orderDs\" property=\"number\"/>\n"
                + "    </layout>\n"
                + "</window>\n");

        // The message ends with the datasource id that was not found.
        assertEquals(List.of("com/demo/web/customer-edit.xml:8: DatasourceSemantics: CUBA: Unable to find ds: orderDs"),
                problems("com/demo/web/customer-edit.xml", "DatasourceSemantics"));
    }

    @Test
    void reportsAFrameWhoseSourceIsMissing() throws Exception {
        writeModule();
        // address-frame.xml is written and found through the module, while orders-frame.xml, named
        // on the fifth line, is never written.
        write("com/demo/web/address-frame.xml", HEADER + ">\n    <layout/>\n</window>\n");
        write("com/demo/web/customer-edit.xml", HEADER + ">\n"
                + "    <layout>\n"
                + "        <frame id=\"addressFrame\" src=\"/com/demo/web/address-frame.xml\"/>\n"
                + "        <frame id=\"ordersFrame\" src=\"/com/demo/web/orders-frame.xml\"/>\n"
                + "    </layout>\n"
                + "</window>\n");

        assertEquals(List.of("com/demo/web/customer-edit.xml:5: IFrameSource: CUBA: Frame source not found"),
                problems("com/demo/web/customer-edit.xml", "IFrameSource"));
    }

    @Test
    void reportsAnExtendingScreenThatRenamesAnElement() throws Exception {
        writeModule();
        // The base screen's table and button both carry ids, which the extension refers to.
        write("com/demo/web/customer-browse.xml", HEADER + ">\n"
                + "    <layout>\n"
                + "        <table id=\"customersTable\" width=\"100%\"/>\n"
                + "        <button id=\"refreshBtn\"/>\n"
                + "    </layout>\n"
                + "</window>\n");
        // customersTable reappears as groupTable on the fourth line, while refreshBtn keeps its
        // tag and only adds a caption, which must not be reported.
        write("com/demo/web/ext-customer-browse.xml", HEADER + " extends=\"/com/demo/web/customer-browse.xml\">\n"
                + "    <layout>\n"
                + "        <groupTable id=\"customersTable\" width=\"100%\"/>\n"
                + "        <button id=\"refreshBtn\" caption=\"Refresh\"/>\n"
                + "    </layout>\n"
                + "</window>\n");

        assertEquals(List.of("com/demo/web/ext-customer-browse.xml:4: TagNameExtendedScreens: CUBA: Incorect tag name"),
                problems("com/demo/web/ext-customer-browse.xml", "TagNameExtendedScreens"));
    }

    @Test
    void reportsAnAttributeThatRepeatsTheExtendedScreensValue() throws Exception {
        // Both the base screen and the extension come from the shared helper.
        writeExtendingScreen();

        assertEquals(List.of("com/demo/web/ext-customer-browse.xml:4: DuplicatePropertyExtendedScreens: CUBA: Duplicate property"),
                problems("com/demo/web/ext-customer-browse.xml", "DuplicatePropertyExtendedScreens"));
    }

    @Test
    void reportsAnExtendsThatNamesNoScreen() throws Exception {
        writeExtendingScreen();
        // order-browse.xml is never written, so this extends names no screen and its window tag on
        // the second line is reported.
        write("com/demo/web/ext-order-browse.xml", HEADER + " extends=\"/com/demo/web/order-browse.xml\">\n"
                + "    <layout/>\n</window>\n");

        // customer-browse.xml exists, so the first extension's extends gives nothing.
        assertEquals(List.of(), problems("com/demo/web/ext-customer-browse.xml", "AssembleBaseScreen"));
        assertEquals(List.of("com/demo/web/ext-order-browse.xml:2: AssembleBaseScreen: CUBA: Assemble base screen wrong"),
                problems("com/demo/web/ext-order-browse.xml", "AssembleBaseScreen"));
    }

    @Test
    void reportsAnElementMovedOutOfItsPlaceInTheExtendedScreen() throws Exception {
        writeModule();
        // In the base screen, okBtn and cancelBtn both sit inside buttonsBox.
        write("com/demo/web/customer-browse.xml", HEADER + ">\n    <layout>\n        <hbox id=\"buttonsBox\">\n"
                + "            <button id=\"okBtn\"/>\n            <button id=\"cancelBtn\"/>\n        </hbox>\n    </layout>\n</window>\n");
        // The extension keeps okBtn inside buttonsBox but puts cancelBtn directly under layout, on
        // the seventh line.
        write("com/demo/web/ext-customer-browse.xml", HEADER + " extends=\"/com/demo/web/customer-browse.xml\">\n"
                + "    <layout>\n        <hbox id=\"buttonsBox\">\n            <button id=\"okBtn\" caption=\"OK\"/>\n        </hbox>\n"
                + "        <button id=\"cancelBtn\" caption=\"Cancel\"/>\n    </layout>\n</window>\n");

        // Only the moved cancelBtn is expected; okBtn in its place with a new caption passes.
        assertEquals(List.of("com/demo/web/ext-customer-browse.xml:7: LocationExtendedScreens: CUBA: Incorect location"),
                problems("com/demo/web/ext-customer-browse.xml", "LocationExtendedScreens"));
    }
}
