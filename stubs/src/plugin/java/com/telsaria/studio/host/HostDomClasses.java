// Stands in for the IDE's DOM framework where the code's DOM element is an abstract class rather than
// an interface (java.lang.reflect.Proxy serves interfaces only): a subclass made at run time, with the
// ASM that kotlin-compiler bundles, whose abstract methods (and Object's equals, hashCode and toString,
// where the class keeps Object's) go to the element's HostDomManager handler, as a proxy's would; the
// class's own methods run as written.
package com.telsaria.studio.host;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.org.objectweb.asm.ClassWriter;
import org.jetbrains.org.objectweb.asm.MethodVisitor;
import org.jetbrains.org.objectweb.asm.Opcodes;
import org.jetbrains.org.objectweb.asm.Type;

final class HostDomClasses {
    private static final String HANDLER_FIELD = "$handler";
    private static final String METHODS_FIELD = "$methods";
    private static final Map<Class<?>, Class<?>> SUBCLASSES = new ConcurrentHashMap<>();

    private HostDomClasses() {
    }

    static Object newInstance(Class<?> type, InvocationHandler handler) {
        try {
            return SUBCLASSES.computeIfAbsent(type, HostDomClasses::subclass)
                    .getConstructor(InvocationHandler.class).newInstance(handler);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create DOM element " + type.getName(), e);
        }
    }

    /** The handler of an element made here, else null. */
    static HostDomManager.Handler handler(Object element) {
        if (!SUBCLASSES.containsValue(element.getClass())) {
            return null;
        }
        try {
            Field field = element.getClass().getField(HANDLER_FIELD);
            return (HostDomManager.Handler) field.get(element);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> subclass(Class<?> type) {
        Map<String, Method> methods = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            boolean objectMethod = method.getDeclaringClass() == Object.class
                    && (method.getName().equals("equals") || method.getName().equals("hashCode")
                    || method.getName().equals("toString"));
            if (Modifier.isAbstract(method.getModifiers()) || objectMethod) {
                methods.putIfAbsent(method.getName() + Type.getMethodDescriptor(method), method);
            }
        }
        List<Method> implemented = new ArrayList<>(methods.values());
        String superName = Type.getInternalName(type);
        String name = superName + "$HostDom";
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, superName, null);
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL, HANDLER_FIELD,
                Type.getDescriptor(InvocationHandler.class), null, null).visitEnd();
        writer.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, METHODS_FIELD,
                Type.getDescriptor(Method[].class), null, null).visitEnd();

        MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>",
                Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(InvocationHandler.class)), null, null);
        init.visitCode();
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitVarInsn(Opcodes.ALOAD, 1);
        init.visitFieldInsn(Opcodes.PUTFIELD, name, HANDLER_FIELD, Type.getDescriptor(InvocationHandler.class));
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        init.visitEnd();

        for (int i = 0; i < implemented.size(); i++) {
            Method method = implemented.get(i);
            MethodVisitor code = writer.visitMethod(Opcodes.ACC_PUBLIC, method.getName(),
                    Type.getMethodDescriptor(method), null, null);
            code.visitCode();
            code.visitVarInsn(Opcodes.ALOAD, 0);
            code.visitFieldInsn(Opcodes.GETFIELD, name, HANDLER_FIELD, Type.getDescriptor(InvocationHandler.class));
            code.visitVarInsn(Opcodes.ALOAD, 0);
            code.visitFieldInsn(Opcodes.GETSTATIC, name, METHODS_FIELD, Type.getDescriptor(Method[].class));
            code.visitLdcInsn(i);
            code.visitInsn(Opcodes.AALOAD);
            Class<?>[] parameters = method.getParameterTypes();
            code.visitLdcInsn(parameters.length);
            code.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            int slot = 1;
            for (int p = 0; p < parameters.length; p++) {
                Type parameter = Type.getType(parameters[p]);
                code.visitInsn(Opcodes.DUP);
                code.visitLdcInsn(p);
                code.visitVarInsn(parameter.getOpcode(Opcodes.ILOAD), slot);
                box(code, parameter);
                code.visitInsn(Opcodes.AASTORE);
                slot += parameter.getSize();
            }
            code.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(InvocationHandler.class), "invoke",
                    "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;", true);
            Type result = Type.getReturnType(method);
            if (result.getSort() == Type.VOID) {
                code.visitInsn(Opcodes.POP);
                code.visitInsn(Opcodes.RETURN);
            } else if (result.getSort() == Type.OBJECT || result.getSort() == Type.ARRAY) {
                code.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
                code.visitInsn(Opcodes.ARETURN);
            } else {
                Type boxed = boxedType(result);
                code.visitTypeInsn(Opcodes.CHECKCAST, boxed.getInternalName());
                code.visitMethodInsn(Opcodes.INVOKEVIRTUAL, boxed.getInternalName(), result.getClassName() + "Value",
                        Type.getMethodDescriptor(result), false);
                code.visitInsn(result.getOpcode(Opcodes.IRETURN));
            }
            code.visitMaxs(0, 0);
            code.visitEnd();
        }
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        try {
            Class<?> subclass = new ClassLoader(type.getClassLoader()) {
                Class<?> define() {
                    return defineClass(name.replace('/', '.'), bytes, 0, bytes.length);
                }
            }.define();
            subclass.getField(METHODS_FIELD).set(null, implemented.toArray(new Method[0]));
            return subclass;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make DOM class for " + type.getName(), e);
        }
    }

    private static void box(MethodVisitor code, Type type) {
        if (type.getSort() == Type.OBJECT || type.getSort() == Type.ARRAY) {
            return;
        }
        Type boxed = boxedType(type);
        code.visitMethodInsn(Opcodes.INVOKESTATIC, boxed.getInternalName(), "valueOf",
                Type.getMethodDescriptor(boxed, type), false);
    }

    private static Type boxedType(Type primitive) {
        switch (primitive.getSort()) {
            case Type.BOOLEAN:
                return Type.getType(Boolean.class);
            case Type.CHAR:
                return Type.getType(Character.class);
            case Type.BYTE:
                return Type.getType(Byte.class);
            case Type.SHORT:
                return Type.getType(Short.class);
            case Type.INT:
                return Type.getType(Integer.class);
            case Type.FLOAT:
                return Type.getType(Float.class);
            case Type.LONG:
                return Type.getType(Long.class);
            default:
                return Type.getType(Double.class);
        }
    }
}
