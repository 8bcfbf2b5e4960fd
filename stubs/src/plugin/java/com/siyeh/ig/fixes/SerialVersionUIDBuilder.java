// Stand-in for IntelliJ's com.siyeh.ig.fixes.SerialVersionUIDBuilder (InspectionGadgets, not in
// kotlin-compiler): computeDefaultSUID, the value of the serialVersionUID that the entity writers add
// to an entity class; computed from the class's PSI after the default-serialVersionUID rule of the
// Java Object Serialization Specification (SHA-1 over name, modifiers, interfaces, fields,
// static initializer, constructors and methods; the first eight bytes, little-endian).
package com.siyeh.ig.fixes;

import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassInitializer;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.ClassUtil;
import com.intellij.psi.util.TypeConversionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * computeDefaultSUID feeds each part of the class into one DataOutputStream in the order the
 * header gives. Its helpers do three jobs: modifiers maps the PSI's modifiers to JVM bits and
 * masks them, descriptor builds erased type and method descriptors, and write emits each sorted
 * member as name, modifiers and then descriptor. The SHA digest of those bytes is then folded into
 * the long.
 */
public class SerialVersionUIDBuilder {

    public static long computeDefaultSUID(PsiClass psiClass) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            out.writeUTF(ClassUtil.getJVMClassName(psiClass));

            PsiMethod[] methods = psiClass.getMethods();
            int classMods = modifiers(psiClass, Modifier.PUBLIC | Modifier.FINAL | Modifier.ABSTRACT);
            if (psiClass.isInterface()) {
                classMods |= Modifier.INTERFACE;
                classMods = methods.length > 0 ? classMods | Modifier.ABSTRACT : classMods & ~Modifier.ABSTRACT;
            }
            out.writeInt(classMods);

            List<String> interfaces = new ArrayList<>();
            for (PsiClass anInterface : psiClass.getInterfaces()) {
                interfaces.add(ClassUtil.getJVMClassName(anInterface));
            }
            interfaces.sort(Comparator.naturalOrder());
            for (String name : interfaces) {
                out.writeUTF(name);
            }

            PsiField[] fields = psiClass.getFields().clone();
            Arrays.sort(fields, Comparator.comparing(PsiField::getName));
            for (PsiField field : fields) {
                int mods = modifiers(field, Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC
                        | Modifier.FINAL | Modifier.VOLATILE | Modifier.TRANSIENT);
                if ((mods & Modifier.PRIVATE) != 0 && (mods & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }
                out.writeUTF(field.getName());
                out.writeInt(mods);
                out.writeUTF(descriptor(field.getType()));
            }

            if (hasStaticInitializer(psiClass)) {
                out.writeUTF("<clinit>");
                out.writeInt(Modifier.STATIC);
                out.writeUTF("()V");
            }

            int methodMask = Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED | Modifier.STATIC | Modifier.FINAL
                    | Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.ABSTRACT | Modifier.STRICT;

            List<String[]> constructors = new ArrayList<>();
            for (PsiMethod constructor : psiClass.getConstructors()) {
                int mods = modifiers(constructor, methodMask);
                if ((mods & Modifier.PRIVATE) == 0) {
                    constructors.add(new String[]{"<init>", descriptor(constructor).replace('/', '.'), String.valueOf(mods)});
                }
            }
            if (psiClass.getConstructors().length == 0 && !psiClass.isInterface()
                    && !psiClass.hasModifierProperty(PsiModifier.PRIVATE)) {
                // the default constructor, with the access of its class
                int mods = modifiers(psiClass, Modifier.PUBLIC | Modifier.PROTECTED);
                constructors.add(new String[]{"<init>", "()V", String.valueOf(mods)});
            }
            constructors.sort(Comparator.comparing((String[] m) -> m[1]));
            write(out, constructors);

            List<String[]> nonPrivateMethods = new ArrayList<>();
            for (PsiMethod method : methods) {
                if (method.isConstructor()) {
                    continue;
                }
                int mods = modifiers(method, methodMask);
                if ((mods & Modifier.PRIVATE) == 0) {
                    nonPrivateMethods.add(new String[]{method.getName(), descriptor(method).replace('/', '.'), String.valueOf(mods)});
                }
            }
            nonPrivateMethods.sort(Comparator.comparing((String[] m) -> m[0]).thenComparing(m -> m[1]));
            write(out, nonPrivateMethods);

            out.flush();
            byte[] hashBytes = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            long hash = 0;
            for (int i = Math.min(hashBytes.length, 8) - 1; i >= 0; i--) {
                hash = (hash << 8) | (hashBytes[i] & 0xFF);
            }
            return hash;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(DataOutputStream out, List<String[]> members) throws IOException {
        for (String[] member : members) {
            out.writeUTF(member[0]);
            out.writeInt(Integer.parseInt(member[2]));
            out.writeUTF(member[1]);
        }
    }

    private static boolean hasStaticInitializer(PsiClass psiClass) {
        for (PsiClassInitializer initializer : psiClass.getInitializers()) {
            if (initializer.hasModifierProperty(PsiModifier.STATIC)) {
                return true;
            }
        }
        for (PsiField field : psiClass.getFields()) {
            if (field.hasModifierProperty(PsiModifier.STATIC) && field.hasInitializer()
                    && !(field.hasModifierProperty(PsiModifier.FINAL) && field.computeConstantValue() != null)) {
                return true;
            }
        }
        return false;
    }

    private static int modifiers(PsiModifierListOwner owner, int mask) {
        int mods = 0;
        if (owner.hasModifierProperty(PsiModifier.PUBLIC)) mods |= Modifier.PUBLIC;
        if (owner.hasModifierProperty(PsiModifier.PRIVATE)) mods |= Modifier.PRIVATE;
        if (owner.hasModifierProperty(PsiModifier.PROTECTED)) mods |= Modifier.PROTECTED;
        if (owner.hasModifierProperty(PsiModifier.STATIC)) mods |= Modifier.STATIC;
        if (owner.hasModifierProperty(PsiModifier.FINAL)) mods |= Modifier.FINAL;
        if (owner.hasModifierProperty(PsiModifier.VOLATILE)) mods |= Modifier.VOLATILE;
        if (owner.hasModifierProperty(PsiModifier.TRANSIENT)) mods |= Modifier.TRANSIENT;
        if (owner.hasModifierProperty(PsiModifier.SYNCHRONIZED)) mods |= Modifier.SYNCHRONIZED;
        if (owner.hasModifierProperty(PsiModifier.NATIVE)) mods |= Modifier.NATIVE;
        if (owner.hasModifierProperty(PsiModifier.ABSTRACT)) mods |= Modifier.ABSTRACT;
        if (owner.hasModifierProperty(PsiModifier.STRICTFP)) mods |= Modifier.STRICT;
        return mods & mask;
    }

    private static String descriptor(PsiMethod method) {
        StringBuilder result = new StringBuilder("(");
        for (PsiParameter parameter : method.getParameterList().getParameters()) {
            result.append(descriptor(parameter.getType()));
        }
        result.append(')');
        PsiType returnType = method.getReturnType();
        result.append(returnType == null ? "V" : descriptor(returnType));
        return result.toString();
    }

    private static String descriptor(PsiType type) {
        PsiType erased = TypeConversionUtil.erasure(type);
        if (erased instanceof PsiArrayType) {
            return "[" + descriptor(((PsiArrayType) erased).getComponentType());
        }
        if (erased instanceof PsiPrimitiveType) {
            switch (erased.getCanonicalText()) {
                case "boolean": return "Z";
                case "byte": return "B";
                case "char": return "C";
                case "short": return "S";
                case "int": return "I";
                case "long": return "J";
                case "float": return "F";
                case "double": return "D";
                default: return "V";
            }
        }
        if (erased instanceof PsiClassType) {
            PsiClass resolved = ((PsiClassType) erased).resolve();
            String name = resolved != null ? ClassUtil.getJVMClassName(resolved) : erased.getCanonicalText();
            return "L" + (name == null ? erased.getCanonicalText() : name).replace('.', '/') + ";";
        }
        return "Ljava/lang/Object;";
    }
}
