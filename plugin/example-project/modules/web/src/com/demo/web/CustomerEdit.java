/*
 * Screen registered as demo_Customer.edit, laid out by customer-edit.xml, with no code of its own.
 */
package com.demo.web;

import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.cuba.gui.screen.UiDescriptor;

@UiController("demo_Customer.edit")
@UiDescriptor("customer-edit.xml")
public class CustomerEdit extends Screen {
}
