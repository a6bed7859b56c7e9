/*
 * Resolves ClassProperty accessors for a class, property name and null-handling flag, either as
 * interpreted objects from NestedClassProperty or as generated subclasses of CompiledProperty. A
 * static mode picks the path: RUNTIME always builds a fresh interpreted property, while both
 * compiled modes first ask DynamicClassManager for an object stored under the key. On a miss,
 * COMPILED_RO falls back to the interpreted form, and COMPILED_RW writes a new class file, loads
 * it and looks the key up again. The generated class copies the interpreted property's compileGet,
 * compileSet and compileGetTarget output into its getValue, setValue and getTarget methods.
 */
package org.norrenex.properties;

import org.cojen.classfile.ClassFile;
import org.cojen.classfile.CodeBuilder;
import org.cojen.classfile.MethodInfo;
import org.cojen.classfile.Modifiers;
import org.cojen.classfile.TypeDesc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;

public class PropertyManager
{

    private static Logger logger = Logger.getLogger(PropertyManager.class);

    public static final int RUNTIME = 0;

    public static final int COMPILED_RO = 1;

    public static final int COMPILED_RW = 2;

    /**
     * Default mode, so lookups generate class files unless another mode is set first.
     */
    private static int propertyMode = COMPILED_RW;

    /**
     * Any int is accepted; a value other than the three constants passes the RUNTIME test and
     * reaches the AssertionError in getProperty only after a cache miss.
     */
    public static void setPropertyMode(int mode)
    {
        propertyMode = mode;
    }

    public static int getPropertyMode()
    {
        return propertyMode;
    }

    public static ClassProperty getProperty(Class clazz,
                                            String propertyName,
                                            boolean dynamicNullHandling)
    {
        // Wraps the three arguments in a key so both overloads share one lookup path.
        return getProperty(new ClassPropertyKey(clazz, propertyName, dynamicNullHandling));
    }

    public static ClassProperty getProperty(ClassPropertyKey key)
    {
        try
        {
            // RUNTIME skips the cache entirely, so each call returns a newly built interpreted
            // object.
            if (propertyMode == RUNTIME)
            {
                return createProperty(key);
            }
            ClassProperty property = (ClassProperty) DynamicClassManager.getObject(key);
            // A hit from an earlier compile is returned as is in either compiled mode.
            if (property != null)
            {
                return property;
            }

            switch (propertyMode)
            {
                case COMPILED_RO:
                    // Nothing is generated or stored here, so repeated misses in this mode each
                    // build a new interpreted property.
                    property = createProperty(key);
                    break;
                case COMPILED_RW:
                    String classPrefix = "org.norrenex.properties.CompiledProperty$";
                    String className = classPrefix + DynamicClassManager.nextId(classPrefix);
                    File compiledClass = DynamicClassManager.fileForClass(className);
                    // An existing file for the generated name is never overwritten; the
                    // IOException surfaces as an IllegalStateException from the outer handler.
                    if (compiledClass.exists())
                    {
                        throw new IOException("File exists " + compiledClass.getAbsolutePath());
                    }

                    OutputStream fos = new FileOutputStream(compiledClass);
                    try
                    {
                        writeClassForKey(key, className, fos);
                        // The stream is closed before loadClass so the written bytes are in the
                        // file when the class is loaded from it.
                        fos.close();
                        try
                        {
                            DynamicClassManager.loadClass(className);
                            // A ClassNotFoundException and a null lookup result both end in the
                            // IOException below.
                            property = (ClassProperty) DynamicClassManager.getObject(key);
                        }
                        catch (ClassNotFoundException e)
                        {
                            property = null;
                        }
                        if (property == null)
                        {
                            throw new IOException("Generated Class could not be re-read");
                        }
                    }
                    catch (IOException e)
                    {
                        // IOExceptions propagate to the outer handler once the stream is closed,
                        // and the written file is left on disk.
                        fos.close();
                        throw e;
                    }
                    catch (Exception e)
                    {
                        // Any other failure, such as an exception during code generation, is
                        // logged at debug level, the partial file is deleted and the interpreted
                        // property is returned instead.
                        logger.debug(e);
                        fos.close();
                        compiledClass.delete();
                        return createProperty(key);
                    }
                    break;
                default:
                    // Reached only for a mode outside the three constants.
                    throw new AssertionError("Invalid COMPILATION_MODE");
            }
            return property;
        }
        catch (IOException e)
        {
            // Only the message is kept; the IOException is not attached as the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    protected static ClassProperty createProperty(ClassPropertyKey key)
    {
        return NestedClassProperty.createProperty(key);
    }

    
    /**
     * Emits bytecode equivalent to System.out.println(message) with the message as a constant; the
     * operand stack is unchanged afterwards.
     */
    protected static void compilePrintln(CodeBuilder c,
                                         String message)
    {
        TypeDesc systemType = TypeDesc.forClass(System.class);
        TypeDesc printStreamType = TypeDesc.forClass(PrintStream.class);

        c.loadStaticField(systemType, "out", printStreamType);
        c.loadConstant(message);
        c.invokeVirtual(printStreamType, "println", null, new TypeDesc[]{TypeDesc.STRING});
    }

    
    /**
     * Emits println for a String already on the operand stack: System.out is pushed above it, and
     * swap puts the PrintStream receiver below the argument, the order invokeVirtual needs.
     */
    protected static void compilePrintln(CodeBuilder c)
    {
        TypeDesc systemType = TypeDesc.forClass(System.class);
        TypeDesc printStreamType = TypeDesc.forClass(PrintStream.class);

        c.loadStaticField(systemType, "out", printStreamType);
        c.swap();
        c.invokeVirtual(printStreamType, "println", null, new TypeDesc[]{TypeDesc.STRING});
    }

    
    /**
     * Emits code that pushes the Class object for clazz. Primitives use the wrapper's TYPE field,
     * so int becomes Integer.TYPE, because Class.forName cannot resolve primitive names; other
     * types are found by name through Class.forName.
     */
    protected static void loadClass(CodeBuilder c,
                                    Class clazz)
    {
        TypeDesc classType = TypeDesc.forClass(Class.class);
        if (clazz.isPrimitive())
        {
            c.loadStaticField(TypeDesc.forClass(clazz).toObjectType(), "TYPE", classType);
        }
        else
        {
            c.loadConstant(clazz.getName());
            c.invokeStatic(classType, "forName", classType, new TypeDesc[]{TypeDesc.STRING});
        }
    }

    /**
     * Generates a CompiledProperty subclass called name and writes its class file to os, leaving
     * the stream open for the caller. The interpreted property built from key supplies the access
     * mode, property type, static flag and the bytecode for the accessor bodies.
     */
    protected static void writeClassForKey(ClassPropertyKey key,
                                           String name,
                                           OutputStream os)
            throws IOException
    {
        final ClassProperty property = createProperty(key);

        final ClassFile nestedCF = new ClassFile(name, CompiledProperty.class);

        final TypeDesc compiledPropertyType = TypeDesc.forClass(CompiledProperty.class);
        final TypeDesc propertyKeyType = TypeDesc.forClass(ClassPropertyKey.class);
        final TypeDesc classType = TypeDesc.forClass(Class.class);
        final TypeDesc codeBuilderType = TypeDesc.forClass(CodeBuilder.class);
        final TypeDesc illegalState = TypeDesc.forClass(IllegalStateException.class);

        // Holds the key rebuilt in the static initializer; getKey and the registration read it.
        nestedCF.addField(Modifiers.PRIVATE.toStatic(true), "key", propertyKeyType);

        MethodInfo cm = nestedCF.addConstructor(Modifiers.PUBLIC,
                                                      new TypeDesc[]{propertyKeyType,
                                                              TypeDesc.INT,
                                                              classType,
                                                              TypeDesc.BOOLEAN});
        CodeBuilder c = new CodeBuilder(cm);

        c.loadThis();
        // Forwards every constructor argument unchanged to the CompiledProperty constructor with
        // the same signature.
        for (int i = 0; i < c.getParameterCount(); i++)
        {
            c.loadLocal(c.getParameter(i));
        }
        c.invokeSuperConstructor(new TypeDesc[]{propertyKeyType,
                TypeDesc.INT,
                classType,
                TypeDesc.BOOLEAN});
        c.returnVoid();

        // Add static initializer.
        cm = nestedCF.addInitializer();
        c = new CodeBuilder(cm);
        // Two dups leave three references to the new key: the constructor consumes one,
        // storeStaticField another, and the last stays on the stack as the first argument to
        // registerObject.
        c.newObject(propertyKeyType);
        c.dup();
        c.dup();
        
        // The key is rebuilt from its declaring class, name and flag, so the class file needs no
        // reference to the key object used at generation time.
        loadClass(c, key.getDeclaringClass());
        c.loadConstant(key.getPropertyName());
        c.loadConstant(key.isDynamicNullHandling());
        c.invokeConstructor(propertyKeyType,
                new TypeDesc[]{classType,
                        TypeDesc.STRING,
                        TypeDesc.BOOLEAN});
        c.storeStaticField("key", propertyKeyType);
        
        // The instance gets the access mode, type and static flag read from the interpreted
        // property at generation time, so they are fixed in the class.
        c.newObject(nestedCF.getType());
        c.dup();
        c.loadStaticField("key", propertyKeyType);
        c.loadConstant(property.getAccessMode());
        loadClass(c, property.getPropertyType());
        c.loadConstant(property.isStatic());
        c.invokeConstructor(new TypeDesc[]{propertyKeyType,
                TypeDesc.INT,
                classType,
                TypeDesc.BOOLEAN});

        // Passes the key and the new instance to CompiledProperty.registerObject when the class is
        // initialized.
        c.invokeStatic(compiledPropertyType, "registerObject", null, new TypeDesc[]{TypeDesc.OBJECT, TypeDesc.OBJECT});
        c.returnVoid();

        // Add main.
        cm = nestedCF.addMethod(Modifiers.PUBLIC_STATIC, "main", null, new TypeDesc[]{TypeDesc.STRING.toArrayType()});
        c = new CodeBuilder(cm);

        // Prints the key's toString, so the generated class can be run on its own to show which
        // property it serves.
        c.invokeStatic("getKey", propertyKeyType, null);
        c.invokeVirtual(TypeDesc.OBJECT, "toString", TypeDesc.STRING, null);
        compilePrintln(c);
        c.returnVoid();

        // Add getKey.
        cm = nestedCF.addMethod(Modifiers.PUBLIC_STATIC, "getKey", propertyKeyType, null);
        c = new CodeBuilder(cm);
        c.loadStaticField("key", propertyKeyType);
        c.returnValue(propertyKeyType);

        // Add compileGet.
        cm = nestedCF.addMethod(Modifiers.PROTECTED, "compileGet", null, new TypeDesc[]{codeBuilderType});
        c = new CodeBuilder(cm);
        // The same throwing body is emitted for compileSet and compileGetTarget, so the generated
        // class refuses to emit accessor code itself.
        c.newObject(illegalState);
        c.dup();
        c.loadConstant("Operation not supported - property already compiled.");
        c.invokeConstructor(illegalState, new TypeDesc[]{TypeDesc.STRING});
        c.throwObject();
        c.returnVoid();

        // Add compileSet.
        cm = nestedCF.addMethod(Modifiers.PROTECTED, "compileSet", null, new TypeDesc[]{codeBuilderType});
        c = new CodeBuilder(cm);
        c.newObject(illegalState);
        c.dup();
        c.loadConstant("Operation not supported - property already compiled.");
        c.invokeConstructor(illegalState, new TypeDesc[]{TypeDesc.STRING});
        c.throwObject();
        c.returnVoid();

        // Add compileGetTarget.
        cm = nestedCF.addMethod(Modifiers.PROTECTED, "compileGetTarget", null, new TypeDesc[]{codeBuilderType});
        c = new CodeBuilder(cm);
        c.newObject(illegalState);
        c.dup();
        c.loadConstant("Operation not supported - property already compiled.");
        c.invokeConstructor(illegalState, new TypeDesc[]{TypeDesc.STRING});
        c.throwObject();
        c.returnVoid();

        // Add getValue.
        cm = nestedCF.addMethod(Modifiers.PUBLIC, "getValue", TypeDesc.OBJECT, new TypeDesc[]{TypeDesc.OBJECT});
        c = new CodeBuilder(cm);
        // The target is pushed first; the code emitted by compileGet must leave the property value
        // on the stack, which is returned as Object.
        c.loadLocal(c.getParameter(0));
        property.compileGet(c);
        c.returnValue(TypeDesc.OBJECT);

        // Add setValue.
        cm = nestedCF.addMethod(Modifiers.PUBLIC, "setValue", null, new TypeDesc[]{TypeDesc.OBJECT, TypeDesc.OBJECT});
        c = new CodeBuilder(cm);
        // Target, then the new value, are pushed in the order the code emitted by compileSet
        // consumes them.
        c.loadLocal(c.getParameter(0));
        c.loadLocal(c.getParameter(1));
        property.compileSet(c);
        c.returnVoid();

        // Add getTarget.
        cm = nestedCF.addMethod(Modifiers.PUBLIC, "getTarget", TypeDesc.OBJECT, new TypeDesc[]{TypeDesc.OBJECT});
        c = new CodeBuilder(cm);
        // The code emitted by compileGetTarget works on the pushed argument and leaves its result,
        // returned as Object.
        c.loadLocal(c.getParameter(0));
        property.compileGetTarget(c);
        c.returnValue(TypeDesc.OBJECT);

        // The class is serialized only after every method is built; an IOException from the stream
        // propagates to getProperty.
        nestedCF.writeTo(os);
    }


}
