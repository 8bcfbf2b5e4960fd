// Stands in for the IDE's XML DOM framework (its DomManager, which kotlin-compiler lacks), over the
// host's XML PSI: the project's DOM manager. The file descriptions are the ones plugin.xml declares
// (dom.fileMetaData); a file's description is the first whose isMyFile claims it. A DOM element is a
// java.lang.reflect.Proxy of the code's DomElement interface (an abstract class through
// HostDomClasses) over its XML tag: a method annotated @Attribute("x") answers a GenericAttributeValue
// over attribute x, @SubTag("x") the element of the first sub-tag x (which need not exist),
// @SubTagList("x") / @SubTagsList({...}) the elements of those sub-tags in document order (an add...
// method adds one), @TagValue / getValue the tag's text; an un-annotated getter names its tag or
// attribute by the IDE's default naming, the getter's words in lower case joined by hyphens (getFooBar:
// foo-bar). Typed values go through the @Convert converter the method names, else String, Boolean,
// Integer, enums (by name) and PsiClass (by qualified name). Default and concrete methods run as written.
// Each change of the PSI of a file with a description is told to the DOM listeners as an event of its
// file element.
package com.telsaria.studio.host;

import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.Convert;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.DomEventListener;
import com.intellij.util.xml.DomFileDescription;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomManager;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;
import com.intellij.util.xml.SubTag;
import com.intellij.util.xml.SubTagList;
import com.intellij.util.xml.SubTagsList;
import com.intellij.util.xml.TagValue;
import com.intellij.util.xml.events.DomEvent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

public class HostDomManager extends DomManager {
    /** The IDE's point of DOM file descriptions, which plugin.xml's dom.fileMetaData entries extend. */
    public static final ExtensionPointName<HostDomFileMetaData> FILE_DESCRIPTIONS =
            ExtensionPointName.create("com.intellij.dom.fileMetaData");

    private final Project project;
    private final List<DomEventListener> listeners = new CopyOnWriteArrayList<>();
    /** Whether the PSI listener that tells the DOM listeners is added (once, for the project's life). */
    private boolean listeningToPsi;

    public HostDomManager(Project project) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public DomFileDescription<?> getDomFileDescription(XmlFile file) {
        for (HostDomFileMetaData metaData : FILE_DESCRIPTIONS.getExtensionList()) {
            DomFileDescription<?> description = metaData.getDescription();
            // IntelliJ hands isMyFile the module that holds the file; here the module is always
            // null, so a description that checks the module sees none.
            if (description.isMyFile(file, null)) {
                return description;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends DomElement> DomFileElement<T> getFileElement(XmlFile file, Class<T> domClass) {
        DomFileDescription<?> description = getDomFileDescription(file);
        if (description == null || !domClass.isAssignableFrom(description.getRootElementClass())) {
            return null;
        }
        return (DomFileElement<T>) fileElement(file, description);
    }

    private DomFileElement<?> fileElement(XmlFile file, DomFileDescription<?> description) {
        // IntelliJ keeps one file element per file and returns it on every call; here each call
        // makes a new proxy, and proxies of one file are equal through the handler's sameAs but
        // not identical.
        return (DomFileElement<?>) new Handler(this, DomFileElement.class, null, file, null, null,
                description.getRootElementClass()).proxy;
    }

    @Override
    public DomElement getDomElement(XmlTag tag) {
        if (tag == null) {
            return null;
        }
        XmlTag parentTag = tag.getParentTag();
        if (parentTag == null) {
            PsiFile file = tag.getContainingFile();
            if (!(file instanceof XmlFile) || ((XmlFile) file).getRootTag() != tag) {
                return null;
            }
            DomFileDescription<?> description = getDomFileDescription((XmlFile) file);
            return description == null ? null : fileElement((XmlFile) file, description).getRootElement();
        }
        DomElement parent = getDomElement(parentTag);
        if (parent == null) {
            return null;
        }
        Handler parentHandler = Handler.of(parent);
        Class<?> childType = parentHandler.childType(tag.getLocalName(), null);
        return childType == null ? null
                : (DomElement) new Handler(this, childType, parentHandler, parentHandler.file, tag, null, null).proxy;
    }

    /** An element that no file holds: its tag is the root of an XML file in memory. */
    @Override
    public <T extends DomElement> T createMockElement(Class<T> aClass, Module module, boolean physical) {
        XmlFile file = (XmlFile) PsiFileFactory.getInstance(project).createFileFromText("mock.xml",
                XmlFileType.INSTANCE, "<" + xmlName(aClass.getSimpleName()) + "/>");
        return aClass.cast(new Handler(this, aClass, null, file, file.getRootTag(), null, null).proxy);
    }

    @Override
    public void addDomEventListener(DomEventListener listener, Disposable parentDisposable) {
        if (!listeningToPsi) {
            listeningToPsi = true;
            PsiManager.getInstance(project).addPsiTreeChangeListener(new PsiTreeChangeAdapter() {
                @Override
                public void childrenChanged(PsiTreeChangeEvent event) {
                    fire(event.getFile());
                }

                @Override
                public void childAdded(PsiTreeChangeEvent event) {
                    fire(event.getFile());
                }

                @Override
                public void childRemoved(PsiTreeChangeEvent event) {
                    fire(event.getFile());
                }

                @Override
                public void childReplaced(PsiTreeChangeEvent event) {
                    fire(event.getFile());
                }
            }, project);
        }
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    private void fire(PsiFile file) {
        if (!(file instanceof XmlFile) || listeners.isEmpty()) {
            return;
        }
        DomFileDescription<?> description = getDomFileDescription((XmlFile) file);
        if (description != null) {
            // IntelliJ's DomEvent names the DOM element that changed; here it is always the file
            // element, so a listener cannot tell which part of the file changed.
            DomEvent event = new DomEvent(fileElement((XmlFile) file, description));
            listeners.forEach(listener -> listener.eventOccured(event));
        }
    }

    /** The IDE's default XML name of a Java name: its words in lower case, joined by hyphens. */
    static String xmlName(String javaName) {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < javaName.length(); i++) {
            char c = javaName.charAt(i);
            // Every upper-case letter after the first starts a word, so FooBar gives foo-bar and
            // URLName gives u-r-l-name, where IntelliJ's hyphen naming keeps a run of capitals as
            // one word, url-name.
            if (Character.isUpperCase(c) && i > 0) {
                name.append('-');
            }
            name.append(Character.toLowerCase(c));
        }
        return name.toString();
    }

    /**
     * The element of a proxy: a tag element (a given tag, or the first sub-tag of the parent's tag by
     * name), an attribute value of the parent's tag, or the file element.
     */
    static class Handler implements InvocationHandler {
        final HostDomManager manager;
        final Class<?> type;
        @Nullable
        final Handler parent;
        final XmlFile file;
        /** The tag itself, for a list item or the root; else null and looked up by subTagName. */
        @Nullable
        final XmlTag fixedTag;
        /** The sub-tag name of a @SubTag element, or the attribute name of an attribute value. */
        @Nullable
        final String name;
        /** The root's class, for the file element. */
        @Nullable
        final Class<?> rootClass;
        /** The converter and value type of a value. */
        Converter<?> converter;
        Type valueType = String.class;
        final Object proxy;

        Handler(HostDomManager manager, Class<?> type, @Nullable Handler parent, XmlFile file,
                @Nullable XmlTag fixedTag, @Nullable String name, @Nullable Class<?> rootClass) {
            this.manager = manager;
            this.type = type;
            this.parent = parent;
            this.file = file;
            this.fixedTag = fixedTag;
            this.name = name;
            this.rootClass = rootClass;
            this.proxy = type.isInterface()
                    ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this)
                    : HostDomClasses.newInstance(type, this);
        }

        static Handler of(Object element) {
            return Proxy.isProxyClass(element.getClass())
                    ? (Handler) Proxy.getInvocationHandler(element) : HostDomClasses.handler(element);
        }

        boolean isAttribute() {
            return GenericAttributeValue.class.isAssignableFrom(type);
        }

        boolean isFile() {
            return rootClass != null;
        }

        @Nullable
        XmlTag getTag() {
            if (isFile()) {
                return file.getRootTag();
            }
            if (fixedTag != null) {
                return fixedTag;
            }
            XmlTag parentTag = parent == null ? null : parent.getTag();
            if (isAttribute()) {
                return parentTag;
            }
            return parentTag == null ? null : parentTag.findFirstSubTag(name);
        }

        /** The tag, made (with the parent tags it needs) when the file does not hold it yet. */
        XmlTag ensureTag() {
            XmlTag tag = getTag();
            if (tag == null && parent != null) {
                XmlTag parentTag = parent.ensureTag();
                if (isAttribute()) {
                    return parentTag;
                }
                tag = parentTag.addSubTag(parentTag.createChildTag(name, parentTag.getNamespace(), null, false), false);
            }
            return tag;
        }

        @Nullable
        XmlElement getXmlElement() {
            XmlTag tag = getTag();
            return isAttribute() ? (tag == null ? null : tag.getAttribute(name)) : tag;
        }

        @Nullable
        String getStringValue() {
            XmlTag tag = getTag();
            if (tag == null) {
                return null;
            }
            return isAttribute() ? tag.getAttributeValue(name) : tag.getValue().getTrimmedText();
        }

        void setStringValue(@Nullable String value) {
            if (isAttribute()) {
                if (value != null || getTag() != null) {
                    ensureTag().setAttribute(name, value);
                }
            } else if (value == null) {
                undefine();
            } else {
                ensureTag().getValue().setText(value);
            }
        }

        void undefine() {
            XmlElement element = getXmlElement();
            if (element != null) {
                element.delete();
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Object getValue() {
            String text = getStringValue();
            if (converter != null) {
                return ((Converter) converter).fromString(text, context());
            }
            if (text == null) {
                return null;
            }
            Class<?> raw = rawType(valueType);
            if (raw == Boolean.class || raw == boolean.class) {
                // Boolean.valueOf gives true only for the text true, in any case, so yes or an
                // empty tag reads as false; IntelliJ's default Boolean conversion gives null for
                // text that is neither true nor false.
                return Boolean.valueOf(text);
            } else if (raw == Integer.class || raw == int.class) {
                try {
                    return Integer.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (raw.isEnum()) {
                for (Object constant : raw.getEnumConstants()) {
                    // Only the constant's name() matches; IntelliJ's enum conversion reads a
                    // constant that implements NamedEnum by its getValue, so the XML text of such
                    // an enum finds nothing here.
                    if (((Enum) constant).name().equals(text)) {
                        return constant;
                    }
                }
                return null;
            } else if (raw == PsiClass.class) {
                return JavaPsiFacade.getInstance(manager.project).findClass(text, GlobalSearchScope.allScope(manager.project));
            }
            return text;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        void setValue(Object value) {
            String text;
            if (converter != null) {
                text = ((Converter) converter).toString(value, context());
            } else if (value instanceof Enum) {
                // As when reading, a NamedEnum is written by name(), not by its getValue as in
                // IntelliJ.
                text = ((Enum) value).name();
            } else if (value instanceof PsiClass) {
                text = ((PsiClass) value).getQualifiedName();
            } else {
                text = value == null ? null : value.toString();
            }
            setStringValue(text);
        }

        private ConvertContext context() {
            return new ConvertContext() {
                @Override
                public Project getProject() {
                    return manager.project;
                }

                @Override
                public GlobalSearchScope getSearchScope() {
                    return GlobalSearchScope.allScope(manager.project);
                }

                @Override
                public DomElement getInvocationElement() {
                    return (DomElement) proxy;
                }
            };
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            Object[] arguments = args == null ? new Object[0] : args;
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(self, method, arguments);
            }
            switch (method.getName()) {
                case "equals":
                    if (method.getParameterCount() == 1) {
                        return arguments[0] != null && (Proxy.isProxyClass(arguments[0].getClass())
                                || HostDomClasses.handler(arguments[0]) != null) && sameAs(of(arguments[0]));
                    }
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) {
                        return key().hashCode();
                    }
                    break;
                case "toString":
                    if (method.getParameterCount() == 0) {
                        return type.getSimpleName() + "(" + (isFile() ? file.getName() : name != null ? name
                                : fixedTag != null ? fixedTag.getName() : "") + ")";
                    }
                    break;
                case "exists":
                    return getXmlElement() != null;
                case "isValid":
                    XmlTag tag = getTag();
                    return tag == null ? file.isValid() : tag.isValid();
                case "getXmlElement":
                    return getXmlElement();
                case "getXmlTag":
                    return getTag();
                case "getParent":
                    return parent == null ? null : parent.proxy;
                case "getManager":
                    return manager;
                case "undefine":
                    undefine();
                    return null;
                case "copyFrom":
                    copyFrom(of(arguments[0]));
                    return null;
                case "getRootElement":
                    if (isFile()) {
                        return new Handler(manager, rootClass, this, file, file.getRootTag(), null, null).proxy;
                    }
                    break;
                default:
                    break;
            }
            if (isAttribute() || GenericDomValue.class.isAssignableFrom(type)) {
                switch (method.getName()) {
                    case "getStringValue":
                    case "getRawText":
                        return getStringValue();
                    case "setStringValue":
                        setStringValue((String) arguments[0]);
                        return null;
                    case "getValue":
                        return getValue();
                    case "setValue":
                        setValue(arguments[0]);
                        return null;
                    case "getXmlAttributeValue":
                        XmlElement attribute = getXmlElement();
                        return attribute == null ? null : ((XmlAttribute) attribute).getValueElement();
                    default:
                        break;
                }
            }
            return element(method, arguments);
        }

        /** Two elements are the same when they stand for the same file, or XML, or the same undefined XML. */
        private boolean sameAs(Handler other) {
            return other.isFile() == isFile() && other.isAttribute() == isAttribute() && key().equals(other.key());
        }

        private Object key() {
            if (isFile()) {
                return file;
            }
            XmlElement element = getXmlElement();
            return element != null ? element : Arrays.asList(parent == null ? null : parent.getTag(), name);
        }

        /** A method of the code's element interface: its annotations, else its name, say what it is. */
        private Object element(Method method, Object[] args) {
            Attribute attribute = method.getAnnotation(Attribute.class);
            String methodName = method.getName();
            if (attribute != null) {
                return value(method, attribute.value());
            }
            if (method.isAnnotationPresent(TagValue.class)
                    || methodName.equals("getValue") && method.getParameterCount() == 0) {
                Handler value = new Handler(manager, GenericDomValue.class, parent, file, getTag(), name, null);
                value.converter = converter(method);
                value.valueType = method.getGenericReturnType();
                return value.getValue();
            }
            List<String> tagNames = childTagNames(method);
            Class<?> childType = elementType(method);
            if (tagNames.isEmpty() || childType == null) {
                if (GenericAttributeValue.class.isAssignableFrom(method.getReturnType()) && methodName.startsWith("get")) {
                    return value(method, xmlName(methodName.substring(3)));
                }
                throw new UnsupportedOperationException("no DOM meaning for " + type.getName() + "." + methodName);
            }
            if (methodName.startsWith("add")) {
                XmlTag tag = ensureTag();
                String tagName = addedTagName(method, tagNames);
                XmlTag created = tag.createChildTag(tagName, tag.getNamespace(), null, false);
                List<XmlTag> siblings = subTags(tag, tagNames);
                int index = args.length > 0 ? (Integer) args[0] : siblings.size();
                if (index < siblings.size()) {
                    created = (XmlTag) tag.addBefore(created, siblings.get(index));
                } else if (!siblings.isEmpty()) {
                    created = (XmlTag) tag.addAfter(created, siblings.get(siblings.size() - 1));
                } else {
                    created = tag.addSubTag(created, false);
                }
                return new Handler(manager, childType(tagName, childType), this, file, created, null, null).proxy;
            }
            if (List.class.isAssignableFrom(method.getReturnType())) {
                List<Object> children = new ArrayList<>();
                XmlTag tag = getTag();
                if (tag != null) {
                    for (XmlTag child : subTags(tag, tagNames)) {
                        children.add(new Handler(manager, childType(child.getLocalName(), childType), this, file, child,
                                null, null).proxy);
                    }
                }
                return children;
            }
            return value(method, tagNames.get(0));
        }

        /** The element or value that the method answers for the attribute or sub-tag of the name. */
        private Object value(Method method, String name) {
            // IntelliJ returns the same cached element for a child on every call; here each call
            // makes a new proxy, so two calls give objects that are equal but not ==.
            Handler value = new Handler(manager, method.getReturnType(), this, file, null, name, null);
            value.converter = converter(method);
            value.valueType = typeArgument(method.getGenericReturnType());
            return value.proxy;
        }

        /**
         * The element class of this element's sub-tags of the name: the most specific that a getter for
         * the name answers (a getter of several names, like @SubTagsList, may answer a common base),
         * else the declared one.
         */
        @Nullable
        Class<?> childType(String tagName, @Nullable Class<?> declared) {
            Class<?> found = declared;
            for (Method method : type.getMethods()) {
                Class<?> candidate = elementType(method);
                if (candidate != null && !method.getName().startsWith("add") && childTagNames(method).contains(tagName)
                        && (found == null || found.isAssignableFrom(candidate))) {
                    found = candidate;
                }
            }
            return found;
        }

        /** The sub-tag names a getter or adder of elements is for; empty for any other method. */
        List<String> childTagNames(Method method) {
            SubTag subTag = method.getAnnotation(SubTag.class);
            SubTagList subTagList = method.getAnnotation(SubTagList.class);
            SubTagsList subTagsList = method.getAnnotation(SubTagsList.class);
            if (subTag != null) {
                // The annotation's indicator flag is not read: for @SubTag(value = "x", indicator
                // = true) IntelliJ's Boolean value is whether tag x exists, while here it is x's
                // text through Boolean.valueOf, false for an empty tag.
                return List.of(subTag.value());
            } else if (subTagList != null) {
                return List.of(subTagList.value());
            } else if (subTagsList != null) {
                return Arrays.asList(subTagsList.value());
            } else if (method.isAnnotationPresent(Attribute.class) || method.isAnnotationPresent(TagValue.class)
                    || !Modifier.isAbstract(method.getModifiers()) || elementType(method) == null) {
                return List.of();
            }
            String methodName = method.getName();
            if (methodName.startsWith("add")) {
                return List.of(xmlName(methodName.substring(3)));
            } else if (methodName.startsWith("get") && !List.class.isAssignableFrom(method.getReturnType())) {
                return List.of(xmlName(methodName.substring(3)));
            }
            return List.of();
        }

        private static String addedTagName(Method method, List<String> tagNames) {
            SubTagsList subTagsList = method.getAnnotation(SubTagsList.class);
            return subTagsList != null && !subTagsList.tagName().isEmpty() ? subTagsList.tagName() : tagNames.get(0);
        }

        private static List<XmlTag> subTags(XmlTag tag, List<String> tagNames) {
            List<XmlTag> found = new ArrayList<>();
            for (XmlTag child : tag.getSubTags()) {
                if (tagNames.contains(child.getLocalName()) || tagNames.contains(child.getName())) {
                    found.add(child);
                }
            }
            return found;
        }

        /** The element class a getter or adder answers (a list's item class), or null. */
        @Nullable
        static Class<?> elementType(Method method) {
            Class<?> result = method.getReturnType();
            if (List.class.isAssignableFrom(result)) {
                result = rawType(typeArgument(method.getGenericReturnType()));
            }
            return DomElement.class.isAssignableFrom(result) ? result : null;
        }

        @Nullable
        private static Converter<?> converter(Method method) {
            Convert convert = method.getAnnotation(Convert.class);
            if (convert == null) {
                return null;
            }
            try {
                return convert.value().getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create converter " + convert.value().getName(), e);
            }
        }

        private static Type typeArgument(Type type) {
            return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
        }

        private static Class<?> rawType(Type type) {
            if (type instanceof WildcardType) {
                // a Kotlin List<out T>, or Java's List<? extends T>: its bound
                return rawType(((WildcardType) type).getUpperBounds()[0]);
            }
            if (type instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) type).getRawType();
            }
            return type instanceof Class ? (Class<?>) type : Object.class;
        }

        /** Makes this element's XML a copy of the other's: its attributes, text and sub-tags. */
        private void copyFrom(Handler other) {
            XmlTag source = other.getTag();
            if (isAttribute()) {
                setStringValue(other.getStringValue());
                return;
            }
            if (source == null) {
                undefine();
                return;
            }
            XmlTag tag = ensureTag();
            for (XmlAttribute attribute : tag.getAttributes()) {
                if (source.getAttribute(attribute.getName()) == null) {
                    attribute.delete();
                }
            }
            for (XmlAttribute attribute : source.getAttributes()) {
                tag.setAttribute(attribute.getName(), attribute.getValue());
            }
            for (XmlTag child : tag.getSubTags()) {
                child.delete();
            }
            if (source.getSubTags().length == 0) {
                String text = source.getValue().getText();
                if (!StringUtil.isEmpty(text)) {
                    tag.getValue().setText(text);
                }
            }
            for (XmlTag child : source.getSubTags()) {
                tag.addSubTag(child, false);
            }
        }
    }
}
