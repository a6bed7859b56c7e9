package org.norrenex.properties;

import org.cojen.classfile.CodeBuilder;
import org.cojen.classfile.Label;
import org.cojen.classfile.LocalVariable;
import org.cojen.classfile.TypeDesc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * {@link org.norrenex.GenericObject GenericObjects} can have a number of
 * properties attached. {@link org.norrenex.properties.ClassProperty ClassProperty}
 * objects are used to manage properties. When the declaring class has both an
 * accessor (getter) method and a mutator (setter) method, the resulting
 * property supports {@link org.norrenex.properties.ClassProperty#getValue(Object)
 * getValue(Object)} and
 * {@link org.norrenex.properties.ClassProperty#setValue(Object, Object)
 * setValue(Object, Object)}. If the declaring class has only an accessor
 * method, only {@link org.norrenex.properties.ClassProperty#getValue(Object)
 * getValue(Object)} will be supported. Similarly, if the declaring class has
 * only a mutator method, only {@link org.norrenex.properties.ClassProperty#setValue(Object,
 * Object) setValue(Object, Object)} will be supported.
 */
@SuppressWarnings("unchecked")
public class SimpleClassProperty extends ClassProperty
{
    /**
     * Either may be null, for a write-only or read-only property, but never both.
     */
    private Method accessor, mutator;

    /**
     * Constructs a new ClassProperty. Note that the accessor and mutator must
     * belong to the declaring class, or an IllegalArgumentException will be
     * thrown.
     *
     * @param declaringClass
     *            - returned by {@link #getDeclaringClass()}.
     * @param propertyName
     *            - the name of this {@link org.norrenex.properties.ClassProperty} as
     *            returned by {@link #getPropertyName()}.
     * @param propertyType
     *            - the type of this {@link org.norrenex.properties.ClassProperty} as
     *            returned by {@link #getPropertyType()}.
     * @param isStatic
     *            - whether or not this property operates on static state.
     * @param dynamicNullHandling
     *            - whether or not reading from a null target yields null
     *            instead of throwing. See {@link
     *            #isDynamicNullHandling()} for details.
     * @param accessor
     *            - {@link java.lang.reflect.Method Method} that is invoked by
     *            {@link #getValue(Object)}.
     * @param mutator
     *            - {@link java.lang.reflect.Method Method} that is invoked by
     *            {@link #setValue(Object, Object)}.
     * @throws IllegalArgumentException
     *             - if: the accessor or mutator do not belong to the declaring
     *             class, or if the declaring class is not public.
     */
    private SimpleClassProperty(final Class declaringClass,
                                final String propertyName,  final int access,
                                final Class propertyType,
                                final boolean isStatic, final boolean dynamicNullHandling,
                                final Method accessor, final Method mutator)
        throws IllegalArgumentException {
        super(declaringClass, propertyName,
              access, propertyType,
              isStatic, dynamicNullHandling);

        // Only the declaring class itself must be public; its methods may come from a superclass.
        if (Modifier.isPublic(declaringClass.getModifiers()) == false) {
            throw new IllegalArgumentException("'" + declaringClass.getName()
                                               + "' is not public.");
        }
        if (accessor == null && mutator == null) {
            throw new IllegalArgumentException("Cannot create a property without accessor or mutator");
        }

        boolean correctAccessor = false;
        boolean correctMutator = false;

        // Only the superclass chain is walked, so a method declared in an interface or an
        // unrelated class fails the check below. The loop stops early once both methods match. A
        // null method leaves its flag false, and the check below ignores it.
        for (Class cls = declaringClass; (cls != null); cls = cls.getSuperclass()) {
            if (accessor != null && accessor.getDeclaringClass() == cls) {
                correctAccessor = true;
            }
            if (mutator != null && mutator.getDeclaringClass() == cls) {
                correctMutator = true;
            }
            if (correctAccessor && correctMutator) {
                break;
            }
        }
        if ((accessor != null && correctAccessor == false)
            || (mutator != null && correctMutator == false)) {
            throw new IllegalArgumentException(
                "Accessor and Mutator must belong to declaring class.");
        }
        if (accessor != null
            && mutator != null
            && (Modifier.isStatic(accessor.getModifiers())
                != Modifier.isStatic(mutator.getModifiers()))) {
            throw new IllegalArgumentException(
                "Static modifiers do not match for accessor and mutator");
        }
        // The earlier check guarantees that at least one of the two methods is non-null here.
        if (Modifier.isStatic((accessor == null ? mutator : accessor).getModifiers())
            != isStatic) {
            throw new IllegalArgumentException(
                "Static modifiers do not match specification");
        }

        this.accessor = accessor;
        this.mutator = mutator;
    }

    /**
     * Constructs a new ClassProperty from a
     * {@link org.norrenex.properties.ClassPropertyKey}.
     *
     * @param key
     *            The ClassPropertyKey.
     */
    public static ClassProperty createProperty(final ClassPropertyKey key) {
        return createProperty(key.getDeclaringClass(), key.getPropertyName(),
                              key.isDynamicNullHandling());
    }

    /**
     * Constructs a new ClassProperty. Looks for and uses accessor (getter) and
     * mutator (setter) method-pair following the standard Java Beans format. The
     * type of the field will be inferred from the accessor method.
     *
     * @param declaringClass
     *            - returned by {@link #getDeclaringClass()}.
     * @param propertyName
     *            - the name of this {@link org.norrenex.properties.ClassProperty} as
     *            returned by {@link #getPropertyName()}.
     * @param dynamicNullHandling
     *            - whether or not reading from a null target yields null
     *            instead of throwing. See {@link
     *            #isDynamicNullHandling()} for details.
     * @throws IllegalArgumentException
     *             - if: no matching accessor or mutator can be found in the
     *             declaringClass.
     */
    public static ClassProperty
    createProperty(final Class declaringClass,
                   final String propertyName,  
                   final boolean dynamicNullHandling) {
      // The type is always taken from the accessor here, so without an accessor this throws and a
      // write-only property cannot be made this way.
      return createProperty(declaringClass, propertyName,
                            dynamicNullHandling,
                            null, null, null);
    }

    /**
     *
     * Constructs a new ClassProperty.
     *
     * @param declaringClass
     *            - returned by {@link #getDeclaringClass()}.
     * @param propertyName
     *            - the name of this {@link org.norrenex.properties.ClassProperty} as
     *            returned by {@link #getPropertyName()}.
     * @param dynamicNullHandling
     *            - whether or not reading from a null target yields null
     *            instead of throwing. See {@link
     *            #isDynamicNullHandling()} for details.
     * @param propertyType
     *            - type of property as returned by {@link #getPropertyType()},
     *            or null to determine from accessor method.
     * @param accessorName
     *            - name of the accessor method, or null to determine
     *            name by prepending "get" (or "is") to the property name.
     * @param mutatorName
     *            - name of the mutator method, or null to determine name
     *            by prepending "set" to the property name.
     * @throws IllegalArgumentException
     *             - if: no type is given and no accessor is found, or if
     *             neither accessor nor mutator can be found in the
     *             declaringClass.
     */
    public static ClassProperty
    createProperty(final Class declaringClass,
                   final String propertyName,  
                   final boolean dynamicNullHandling,
                   final Class propertyType,
                   final String accessorName,
                   final String mutatorName) {

        Method accessor = null, mutator = null;
        boolean infer = false;
        String actualAccessorName = accessorName;
        String actualMutatorName = mutatorName;
        Class actualPropertyType = propertyType;

        if (accessorName == null) {
            // The property name is appended as given, with no change of case. "Name" looks for
            // getName, isName and setName, while "name" looks for getname.
            actualAccessorName = "get" + propertyName;
            infer = true;
        }
        if (mutatorName == null) {
            actualMutatorName = "set" + propertyName;
        }

        // getDeclaredMethod sees non-public methods but not inherited ones, so each superclass is
        // searched in turn and the nearest declaration wins. Interfaces are never searched.
        for (Class cls = declaringClass; (cls != null && accessor == null); cls =
            cls.getSuperclass()) {

            try {
                accessor = cls.getDeclaredMethod(actualAccessorName,
                                                 new Class[] {});
            } catch (NoSuchMethodException ex) {
                // The "is" form is tried only when the accessor name was inferred, whatever that
                // method returns. An explicit accessorName never falls back.
                if (infer == true) {
                    String booleanAccessorName = "is" + propertyName;
                    try {
                        accessor = cls.getDeclaredMethod(booleanAccessorName,
                                                         new Class[] {});
                    } catch (NoSuchMethodException ex2) {
                      // Nowhere to be found....
                    }
                }

            }
            if (accessor != null) {
                if (actualPropertyType == null) {
                    actualPropertyType = accessor.getReturnType();
                }
            }
        }
        // With an explicit type, the mutator search goes on even when no accessor exists, which
        // yields a write-only property.
        if (actualPropertyType == null) {
          throw new IllegalArgumentException
            ("No type specified, and accessor method not found");
        }
        for (Class cls = declaringClass; (cls != null && mutator == null); cls =
            cls.getSuperclass()) {

            try {
                // The parameter must be exactly the property type. A setter taking a supertype, or
                // taking int where the type is Integer, is not found.
                mutator = cls.getDeclaredMethod(actualMutatorName,
                                                new Class[] { actualPropertyType });
            } catch (NoSuchMethodException ex) {
                // Nowhere to be found....
            }

        }
        if (accessor == null && mutator == null) {
          throw new IllegalArgumentException
            ("Neither accessor nor mutator found");
        }
        // Non-public methods found by getDeclaredMethod are opened so that the reflective calls in
        // getValue and setValue succeed.
        if (accessor != null && !Modifier.isPublic(accessor.getModifiers())) {
            accessor.setAccessible(true);
        }
        if (mutator != null && !Modifier.isPublic(mutator.getModifiers())) {
            mutator.setAccessible(true);
        }

        // Accessor only gives CP_RO, mutator only gives CP_WO, and both give CP_RW.
        final int access =
            accessor == null ? CP_WO
            : mutator == null ? CP_RO : CP_RW;

        // Taken from the accessor when present. The constructor rejects a pair whose static
        // modifiers differ.
        final boolean isStatic =
            accessor == null ? Modifier.isStatic(mutator.getModifiers())
            : Modifier.isStatic(accessor.getModifiers());

        return new SimpleClassProperty(declaringClass, propertyName,
                                       access, actualPropertyType,
                                       isStatic, dynamicNullHandling,
                                       accessor, mutator);
    }

    /**
     * Emits nothing: the target already on the stack is the one the get and set code work on.
     */
    protected void
    compileGetTarget(final CodeBuilder code) {
      // Nothing to do!
    }

    protected void
    compileGet(final CodeBuilder code) {

      // ObjectType = Get target from top of stack
      // (could be null if dynamic null handling)
      // CalledClass = if non-null then on the stack:
      //   DUP
      //   CHECKCAST(DeclaringClass)
      // Value = INVOKE<type>(CalledClass.AccessorMethod(ObjectType))
      // If Value is primitive, convert to object type
      // Return Value

      final TypeDesc objectType       = TypeDesc.OBJECT;
      final TypeDesc classType        = TypeDesc.forClass(Class.class);
      final TypeDesc stringType       = TypeDesc.STRING;
      final TypeDesc illegalStateType = TypeDesc.forClass(IllegalStateException.class);

      // The generated getter throws at run time instead of failing code generation. Its message
      // ends with this property's toString().
      if (accessor == null) {
          // throw an illegal state exception;
          code.newObject(illegalStateType);
          code.dup();
          code.loadConstant("getValue() called on write-only property");
          code.loadThis();
          code.invokeVirtual("toString", stringType, new TypeDesc[] {});
          code.invokeVirtual(stringType, "concat", stringType,
                              new TypeDesc[] { stringType });
          code.invokeConstructor(illegalStateType, new TypeDesc[] { stringType });
          code.throwObject();          
      }
      else {

        TypeDesc declaringType = TypeDesc.forClass(accessor.getDeclaringClass());
        TypeDesc returnType    = TypeDesc.forClass(accessor.getReturnType());
        
        // dup
        code.dup();
        // notNullTarget = ifNonNull
        Label notNullTarget = code.createLabel();
        Label accessorTarget = code.createLabel();
        // ifNullBranch with false jumps to notNullTarget when the target is not null, and the
        // fall-through handles a null target. Both paths must leave exactly one reference on the
        // stack when they meet at accessorTarget.
        code.ifNullBranch(notNullTarget, false);

            // If we are allowing dynamic nulls, push a POP and then PUSH null onto the stack.
            if(isDynamicNullHandling()) {
                // The branch consumed the duplicate, so only the null target remains. It is
                // replaced by a null result, and the accessor call is skipped.
                code.pop();
                code.loadNull();
                code.branch(accessorTarget);
            }
            // Else, throw an IllegalStateException("cannot de-reference null property")
            else {
                code.newObject(illegalStateType);
                code.dup();
                code.loadConstant("cannot de-reference null property calling " + accessor.getName());
                code.loadThis();
                code.invokeVirtual("toString", stringType, new TypeDesc[] {});
                code.invokeVirtual(stringType, "concat", stringType,
                                   new TypeDesc[] { stringType });
                code.invokeConstructor(illegalStateType, new TypeDesc[] {stringType});
                code.throwObject();
            }

        notNullTarget.setLocation();
        // Now try to cast.
        // dup
        // typeCheck = instanceOf
        code.dup();
        // The check is against the class that declares the accessor, which can be a superclass of
        // getDeclaringClass(). A passing object is then cast so that the virtual call verifies.
        code.instanceOf(declaringType);
        // okTarget = ifEqual
        Label typeOkTarget = code.createLabel();
        code.ifZeroComparisonBranch(typeOkTarget, "!=");
            // throw an IllegalStateException with message like "DeclaringClass=(.*) but ObjectClass=(.*)"
            code.loadConstant("DeclaringClass=" + this.getDeclaringClass().getName() + " but ObjectClass=");
            code.swap();
            code.invokeVirtual(objectType, "getClass", classType, new TypeDesc[] {});
            code.invokeVirtual(classType, "getName", stringType, new TypeDesc[] {});
            code.invokeVirtual(stringType, "concat", stringType, new TypeDesc[] {stringType});
            // The message is kept in a local so the new exception and its duplicate can be pushed
            // beneath it before the constructor call.
            LocalVariable errMsg = code.createLocalVariable("errMsg", stringType);
            code.storeLocal(errMsg);
            code.newObject(illegalStateType);
            code.dup();
            code.loadLocal(errMsg);
            code.loadThis();
            code.invokeVirtual("toString", stringType, new TypeDesc[] {});
            code.invokeVirtual(stringType, "concat", stringType,
                               new TypeDesc[] { stringType });
            code.invokeConstructor(illegalStateType, new TypeDesc[] { stringType });
            code.throwObject();
        
        typeOkTarget.setLocation();
        // cast the object to calledClass
        code.checkCast(declaringType);

        // Invoke the accessor; a static one takes no target, so it is popped.
        if (isStatic()) {
            code.pop();
            code.invokeStatic(declaringType, accessor.getName(), returnType, new TypeDesc[] {});
        } else {
            code.invokeVirtual(declaringType,
                               accessor.getName(),
                               returnType,
                               new TypeDesc[] {});
        }
        
        // If the method returned a primitive type, box it.
        if(returnType.isPrimitive()) {
          // Boxing leaves a reference whether or not the accessor returns a primitive. This
          // matches the null pushed on the dynamic-null path that joins at accessorTarget.
          code.convert(returnType, returnType.toObjectType());
        }
        // Push end target
        accessorTarget.setLocation();
      }
    }

    protected void
    compileSet(final CodeBuilder code) {

      // ObjectValue = Top of stack
      // ObjectTarget = Next on stack

      // CalledClass = if non-null then on the stack:
      //   DUP
      //   CHECKCAST(DeclaringClass)
      // Swap ObjectValue to top of stack
      // ValueInstanceOf
      //   DUP
      //   IF (ObjectValue == null) GOTO typeOkTarget (object types only)
      //   DUP
      //   ValueTypeCheck = InstanceOf(MutatorValueClass)
      //   IF (ValueTypeCheck == true) GOTO typeOkTarget
      // throw IllegalStateException("PropertyType=(.*) but ObjectType=(.*)")
      
      // Now get the value to the top of the stack and 
      // checkcast it as necessary.

      final TypeDesc objectType       = TypeDesc.OBJECT;
      final TypeDesc classType        = TypeDesc.forClass(Class.class);
      final TypeDesc stringType       = TypeDesc.STRING;
      final TypeDesc illegalStateType = TypeDesc.forClass(IllegalStateException.class);

      // As for reads, the generated setter throws at run time, with this property's toString()
      // appended to the message.
      if(mutator == null) {
          // throw an illegal state exception;
          code.newObject(illegalStateType);
          code.dup();
          code.loadConstant("setValue() called on read-only property");
          code.loadThis();
          code.invokeVirtual("toString", stringType, new TypeDesc[] {});
          code.invokeVirtual(stringType, "concat", stringType,
                              new TypeDesc[] { stringType });
          code.invokeConstructor(illegalStateType, new TypeDesc[] { stringType });
          code.throwObject();
      }
      else {

        TypeDesc declaringType = TypeDesc.forClass(mutator.getDeclaringClass());
        TypeDesc paramType     = TypeDesc.forClass(mutator.getParameterTypes()[0]);
        TypeDesc boxedType     = paramType;

        // Move the target object top the top of the stack
        code.swap();

        // Null check on the target.
        code.dup();
        Label okTarget = code.createLabel();
        // ifNull okTarget:
        code.ifNullBranch(okTarget, false);
            // throw an IllegalStateException("cannot de-reference null property")
            code.newObject(illegalStateType);
            code.dup();
            code.loadConstant("cannot de-reference null property calling " + mutator.getName());
            code.loadThis();
            code.invokeVirtual("toString", stringType, new TypeDesc[] {});
            code.invokeVirtual(stringType, "concat", stringType,
                               new TypeDesc[] { stringType });
            code.invokeConstructor(illegalStateType, new TypeDesc[] {stringType});
            code.throwObject();

        okTarget.setLocation();
        code.dup();
        code.instanceOf(declaringType);
        Label typeOkTarget = code.createLabel();
        code.ifZeroComparisonBranch(typeOkTarget, "!=");
            // throw an IllegalStateException with message like "DeclaringClass=(.*) but ObjectClass=(.*)"
            code.loadConstant("DeclaringClass=" + this.getDeclaringClass().getName() + " but ObjectClass=");
            code.swap();
            code.invokeVirtual(objectType, "getClass", classType, new TypeDesc[] {});
            code.invokeVirtual(classType, "getName", stringType, new TypeDesc[] {});
            code.invokeVirtual(stringType, "concat", stringType, new TypeDesc[] {stringType});
            LocalVariable errMsg = code.createLocalVariable("errMsg", stringType);
            code.storeLocal(errMsg);
            code.newObject(illegalStateType);
            code.dup();
            code.loadLocal(errMsg);
            code.loadThis();
            code.invokeVirtual("toString", stringType, new TypeDesc[] {});
            code.invokeVirtual(stringType, "concat", stringType,
                               new TypeDesc[] { stringType });
            code.invokeConstructor(illegalStateType, new TypeDesc[] { stringType });
            code.throwObject();
        
        typeOkTarget.setLocation();
        // cast the object to calledClass
        code.checkCast(declaringType);
        
        // Now move the value created by the generic code to the top of the stack again.
        // <stack> value targetObject </stack>
        // A static mutator takes no target, so it is popped instead.
        if (isStatic()) {
            code.pop();
        } else {
            code.swap();
        }

        if(paramType.isPrimitive()) {
            boxedType = paramType.toObjectType();
        }

        Label typeOk = code.createLabel();
        Label skipTypeOk = code.createLabel();
        // A null value is accepted for an object parameter and passes the cast unchanged. For a
        // primitive parameter it goes straight to the error path, because null cannot be unboxed.
        code.dup();
        if(paramType.isPrimitive()) {
            // For primitive types...
            // if null, report a type problem
            code.ifNullBranch(skipTypeOk, true);
        }
        else {
            // For object types...
            // if null, cast as paramType
            code.ifNullBranch(typeOk, true);
        }
        code.dup();
        code.instanceOf(boxedType);
        // Only the exact wrapper type passes. For an int parameter, an Integer is cast and unboxed
        // below, while a Long or Short is rejected with no widening.
        code.ifZeroComparisonBranch(typeOk, "!=");
        // Problem target...
        code.invokeVirtual(objectType, "getClass", classType, new TypeDesc[] {});
        code.invokeVirtual(classType, "getName", stringType, new TypeDesc[] {});
        // A null value arrives here as it is, and String.valueOf names it "null".
        skipTypeOk.setLocation();
        // throw an IllegalStateException with message like "PropertyType=(.*) but ObjectType=(.*)"
        code.loadConstant("PropertyType=" + this.getPropertyType().getName() + " but ObjectType=");
        code.swap();
        code.invokeStatic(stringType, "valueOf", stringType, new TypeDesc[] {objectType});
        code.invokeVirtual(stringType, "concat", stringType, new TypeDesc[] {stringType});
        LocalVariable valueErrMsg = code.createLocalVariable("errMsg", stringType);
        code.storeLocal(valueErrMsg);
        code.newObject(illegalStateType);
        code.dup();
        code.loadLocal(valueErrMsg);
        code.loadThis();
        code.invokeVirtual("toString", stringType, new TypeDesc[] {});
        code.invokeVirtual(stringType, "concat", stringType,
                           new TypeDesc[] { stringType });
        code.invokeConstructor(illegalStateType, new TypeDesc[] { stringType });
        code.throwObject();
        typeOk.setLocation();
        // A null value passes this cast unchanged.
        code.checkCast(boxedType);
     
        if(paramType.isPrimitive()) {
            code.convert(boxedType, paramType);
        }
        if (isStatic()) {
            code.invokeStatic(declaringType, mutator.getName(), null, new TypeDesc[] { paramType });
        } else {
            code.invokeVirtual(declaringType,
                               mutator.getName(),
                               null,
                               new TypeDesc[] { paramType });
        }
      }
    }

    /*
     * @see org.norrenex.properties.ClassProperty#getValue(java.lang.Object)
     */
    @Override
    public Object getValue(final Object target) {

        if (accessor == null) {
            throw new IllegalStateException("Tried to read write-only property '"
                + this.getPropertyName());

        } else if (target == null) {
          if(isDynamicNullHandling()) {
            return null;
          } else {
            throw new IllegalStateException(
              "Tried to read property from null object (" + accessor + ")");
          }
        } else if (getDeclaringClass().isAssignableFrom(target.getClass())
                   == false) {
            throw new IllegalStateException(
                "Tried to read property from incompatible object.");
        }
        try {
            return accessor.invoke(target, new Object[] {});

        } catch (final InvocationTargetException ex) {
            // An IllegalArgumentException thrown by the accessor is rethrown unwrapped. Any other
            // failure becomes an AssertionError that keeps the InvocationTargetException as its
            // cause.
            if (ex.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) ex.getCause();
            } else {
                AssertionError err = new AssertionError(
                    "Accessor "
                        + accessor
                        + " threw exception: "
                        + ex.getCause());

                // AssertionError only takes a cause from its constructor when passed a Throwable.
                // Here it gets a string, so the cause is set separately.
                err.initCause(ex);
                throw err;
            }
        } catch (final IllegalAccessException ex) {
            // This should never happen...
            throw new AssertionError("Accessor "
                + accessor
                + "threw access exception, but this should"
                + " already have been checked!");
        }
    }

    /*
     * @see org.norrenex.properties.ClassProperty#setValue(java.lang.Object, java.lang.Object)
     */
    @Override
    public void setValue(final Object target, final Object value)
        throws IllegalArgumentException {
        if (mutator == null) {
            throw new IllegalStateException("Tried to write read-only property '"
                + this.getPropertyName());

        } else if (target == null) {
            throw new IllegalStateException("Tried to write property to null object.");
        } else if (getDeclaringClass().isAssignableFrom(target.getClass()) == false) {
            throw new IllegalStateException(
                "Tried to write property to incompatible object.");
        }
        try {
          // For a primitive parameter, Method.invoke unboxes the value. When the value is null or
          // of the wrong type, invoke throws IllegalArgumentException itself, which reaches the
          // caller directly.
          mutator.invoke(target, new Object[] { value });
        } catch (final InvocationTargetException ex) {
            // An IllegalArgumentException is rethrown unwrapped, any other failure as an
            // AssertionError, as in getValue.
            if (ex.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) ex.getCause();
            } else {
                AssertionError err = new AssertionError(
                    "Mutator " + mutator + " threw exception: " + ex.getCause());
                err.initCause(ex);
                throw err;
            }
        } catch (final IllegalAccessException ex) {
          // This should never happen...
          throw new AssertionError("Mutator threw access exception, but this should"
              + " already have been checked!");
        }
    }

    /**
     * The object passed in is itself the target, matching compileGetTarget, which emits nothing.
     */
    @Override
    public Object getTarget(final Object target) { return target; }
}
