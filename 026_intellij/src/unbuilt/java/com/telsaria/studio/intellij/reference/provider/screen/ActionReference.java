/*
 * Resolves and completes action ids written in screen XML attributes, either as a bare id or as
 * "holder.action", where the holder is a component with an id. createArray splits the attribute
 * text into one or two references with their text ranges. resolve then looks for the action among
 * the root tag's actions or among one holder's actions. Holders are tags whose names are in
 * HOLDER_ELEMENTS, and their actions are "action" tags with an id under an "actions" child. The
 * root tag is captured at construction and every lookup walks it, and the references are soft, so
 * an unknown id is not flagged as an error.
 */
package com.telsaria.studio.intellij.reference.provider.screen;

import com.google.common.collect.Sets;
import com.telsaria.studio.intellij.completion.CubaLookupElements;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.psi.XmlRecursiveElementVisitor;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionReference extends PsiReferenceBase<XmlAttributeValue> {

	/**
	 * Tag names treated as action holders; only tags with these names are matched against a holder
	 * id.
	 */
	final static Set<String> HOLDER_ELEMENTS = Sets.newHashSet("groupTable", "table", "treeTable",
			"popupButton", "pickerField", "lookupPickerField", "searchPickerField", "tree", "dataGrid");

	@Nullable
	private String firstValue;

	@Nullable
	private String secondValue;

	@Nullable
	private XmlTag rootTag;

	public ActionReference(@Nullable String firstValue, @Nullable String secondValue, XmlAttributeValue value, TextRange range) {
		// The third argument marks the reference as soft.
		super(value, range, true);

		this.firstValue = firstValue;
		this.secondValue = secondValue;
		// rootTag can be null for a file with no root tag, and then every lookup and completion
		// helper returns early.
		this.rootTag = ((XmlFile) value.getContainingFile()).getRootTag();
	}

	@Nullable
	@Override
	public PsiElement resolve() {
		// A null first part comes from the empty-range reference that createArray makes for blank
		// text.
		if (firstValue == null) {
			return null;
		}

		// With one part, a screen-level action wins over a holder with the same id; for "edit",
		// the root action "edit" is returned if present, else the holder with id "edit".
		if (secondValue == null) {
			// look to first if it's action
			XmlTag actionTag = findAction(rootTag, firstValue);
			// if not - find holder
			return actionTag == null ? findHolderById(firstValue) : actionTag;
		} else {
			// For "usersTable.edit", the holder usersTable is found first and then its action
			// edit; a missing holder reaches findAction as null and gives null.
			return findAction(findHolderById(firstValue), secondValue);
		}
	}

	@NotNull
	@Override
	public Object[] getVariants() {
		// Completion reads the whole attribute value, not just this reference's range, so both
		// references of "a.b" get the same variants.
		final String text = ((XmlAttributeValue) myElement).getValue();
		final int dot = text.indexOf('.');

		// PSI is read inside a read action.
		return ApplicationManager.getApplication().runReadAction((Computable<Object[]>) () -> {
			List<LookupElement> list = new ArrayList<>();

			// With no dot, screen actions and every holder's actions are offered; with a dot, only
			// actions of the holder named before the first dot.
			if (dot < 0) {
				fillFromScreen(list);
				fillFromComponents(list);
			} else {
				String holderName = text.substring(0, dot);
				fillFromHolder(holderName, list);
			}
			return list.toArray(new Object[0]);
		});
	}

	@Nullable
	private XmlTag findHolderById(String name) {
		if (rootTag == null) {
			return null;
		}
		// The one-slot array lets the visitor store its result; the walk goes on after a match, so
		// the last matching holder in document order wins.
		final XmlTag[] foundTag = {null};
		rootTag.accept(new XmlRecursiveElementVisitor() {
			@Override
			public void visitXmlTag(XmlTag tag) {
				if (HOLDER_ELEMENTS.contains(tag.getName())) {
					String id = tag.getAttributeValue("id");
					if (name.equals(id)) {
						foundTag[0] = tag;
					}
				}
				super.visitXmlTag(tag);
			}
		});

		return foundTag[0];
	}

	private void fillFromHolder(String name, List<LookupElement> list) {
		if (rootTag == null) {
			return;
		}

		XmlTag holder = findHolderById(name);
		if (holder == null) {
			return;
		}
		fillFromHolder(holder, list);
	}

	private void fillFromComponents(List<LookupElement> list) {
		if (rootTag == null) {
			return;
		}

		rootTag.accept(new XmlRecursiveElementVisitor() {
			@Override
			public void visitXmlTag(XmlTag tag) {
				if (HOLDER_ELEMENTS.contains(tag.getName())) {
					String id = tag.getAttributeValue("id");
					// Holders without an id are skipped, since they cannot be named in a path.
					if (id != null) {
						fillFromHolder(tag, list);
					}
				}
				super.visitXmlTag(tag);
			}
		});
	}

	private void fillFromScreen(List<LookupElement> list) {
		if (rootTag == null) {
			return;
		}

		fillFromHolder(rootTag, list);
	}

	private void fillFromHolder(XmlTag tag, List<LookupElement> list) {
		// Only the first "actions" child is read.
		XmlTag actions = tag.findFirstSubTag("actions");
		if (actions == null) {
			return;
		}

		XmlTag[] actionTags = actions.findSubTags("action");
		for (XmlTag actionTag : actionTags) {
			String id = actionTag.getAttributeValue("id");

			// Actions with a blank id offer nothing to complete.
			if (StringUtils.isNotBlank(id)) {
				list.add(CubaLookupElements.element(id, id));
			}
		}
	}

	@Nullable
	private XmlTag findAction(@Nullable XmlTag holder, String name) {
		if (holder == null) {
			return null;
		}

		XmlTag actions = holder.findFirstSubTag("actions");
		if (actions == null) {
			return null;
		}

		// The first action with a matching id is returned.
		for (XmlTag actionTag : actions.findSubTags("action")) {
			if (name.equals(actionTag.getAttributeValue("id"))) {
				return actionTag;
			}
		}

		return null;
	}

	@Override
	public boolean isSoft() {
		return true;
	}

	public static ActionReference[] createArray(String text, XmlAttributeValue attributeValue) {
		List<ActionReference> result = new ArrayList<>();
		// Blank text still yields one reference, with an empty range at 0 and no names, which
		// resolves to null.
		if (StringUtils.isBlank(text)) {
			result.add(new ActionReference(null, null, attributeValue,
					new TextRange(0, 0)));
			return result.toArray(new ActionReference[0]);
		}

		// Both '/' and '.' separate the holder from the action.
		String[] split = text.split("[/.]");

		String first = split[0];
		int firstLen = first.length();
		// Offset 1 skips the opening quote: in "tbl.edit" with its quotes, "tbl" covers offsets 1
		// to 4.
		TextRange firstRange = new TextRange(1, firstLen + 1);
		result.add(new ActionReference(first, null, attributeValue,
				firstRange));

		// Only exactly two parts add a second reference; "a.b.c" yields only the first.
		if (split.length == 2) {
			String second = split[1];
			int secondLen = second.length();
			// The second part starts after the separator: for "tbl.edit" the range runs from 4 + 1
			// = 5 to 3 + 1 + 4 + 1 = 9.
			TextRange secondRange = new TextRange(firstRange.getEndOffset() + 1, firstLen + 1 + secondLen + 1);
			result.add(new ActionReference(first, second, attributeValue,
					secondRange));
		}

		return result.toArray(new ActionReference[0]);
	}
}
