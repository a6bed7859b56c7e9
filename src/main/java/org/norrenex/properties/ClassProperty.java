package org.norrenex.properties;

import org.cojen.classfile.CodeBuilder;

/**
 * ClassProperty provides access to fields and properties.
 *
 */
public abstract class ClassProperty
{
	/**
	 * Constant representing read-only access to the property.
	 */
	public static final int CP_RO = 0;

	/**
	 * Constant representing write-only access to the property.
	 */
	public static final int CP_WO = 1;

	/**
	 * Constant representing read-write access to the property.
	 */
    public static final int CP_RW = 2;

    /**
     * All six values are set only by the constructor; no setters are shown, so a property never
     * changes after construction.
     */
    private boolean isDynamicNullHandling;
    private Class declaringClass;
    private String propertyName;
    /**
     * Holds one of CP_RO, CP_WO or CP_RW.
     */
    private int access;
    private Class propertyType;
    private boolean staticProperty;

    /**
     * Package-private, so only classes in org.norrenex.properties can subclass ClassProperty.
     */
    ClassProperty(Class declaringClass, String propertyName, int access,
                    Class propertyType, boolean staticProperty, boolean isDynamicNullHandling)
    {
        this.declaringClass = declaringClass;
        this.propertyName = propertyName;
        this.access = access;
        this.propertyType = propertyType;
        this.staticProperty = staticProperty;
        this.isDynamicNullHandling = isDynamicNullHandling;
    }

    /**
     * Emits bytecode that replaces the target on the operand stack with this property's value;
     * NestedClassProperty chains these calls one after another.
     */
    protected abstract void compileGet(final CodeBuilder builder);
    /**
     * Emits a store that expects the target beneath the value on the operand stack, which is the
     * order NestedClassProperty leaves them in.
     */
    protected abstract void compileSet(final CodeBuilder builder);
    /**
     * Emits code that leaves on the stack the object that directly holds the property.
     */
    protected abstract void compileGetTarget(final CodeBuilder builder);

    /**
     * The full name of the property.
     */
    public String getPropertyName() { return propertyName; }

    /**
     * The declaringClass of the property (i.e. the Class that contains the property).
     */
    public Class getDeclaringClass() { return declaringClass; }

    /**
     * The access mode of the property.
     */
    public int getAccessMode() { return access; }

    /**
     * True if any object this property retrieves will be instantiatated by
     * property on demand if it is null.
     */
    public boolean isDynamicNullHandling() { return isDynamicNullHandling; }

    /**
     * Returns the concrete Class of this property.
     */
    public Class getPropertyType() { return propertyType; }

    /**
     * Return true if this property is either a static field or method.
     */
    public boolean isStatic() { return staticProperty; }

    /**
     * Set the value of this property on the target object.
     */
	public abstract void setValue(Object target, Object value) throws IllegalArgumentException;

    /**
     * Get the value of this property on the target object.
     */
    public abstract Object getValue(Object target);

    /**
     * Get the object containing the field or method.
     */
    public abstract Object getTarget(Object target);
}
