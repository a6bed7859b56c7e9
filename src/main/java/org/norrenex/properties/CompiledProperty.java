/*
 * Base for generated property classes. It unpacks a ClassPropertyKey into the ClassProperty
 * fields, and it lets subclasses register shared objects in DynamicClassManager's static map,
 * which a purge clears.
 */
package org.norrenex.properties;

/**
 * Represents a compiled property.
 *
 */
public abstract class CompiledProperty extends ClassProperty
{
    /**
     * Name, declaring class and null-handling flag come from the key, so the property matches the
     * key it was built for.
     */
    protected CompiledProperty(ClassPropertyKey propertyKey, int access,
                               Class propertyType, boolean isStatic)
    {
        super(propertyKey.getDeclaringClass(), propertyKey.getPropertyName(), access,
              propertyType, isStatic, propertyKey.isDynamicNullHandling());
    }

    /**
     * This will call DynamicClassManager.registerObject.
     */
    protected static void registerObject(Object key, Object value)
    {
        DynamicClassManager.registerObject(key, value);
    }

	/**
	 * Return the unqualfied class name (i.e. without the package prefix)
	 */
	public String shortClassName(Class clazz)
    {
        String className = clazz.getName();

        // A class with no package has no dot, so lastIndexOf returns -1 and the whole name is
        // kept; java.lang.String gives String.
        int n = className.lastIndexOf(".");
        if (n >= 0) className = className.substring(n+1);

        return className;

    }

    /**
     * Example: "[CompiledProperty$1,Foo|bar,DN:false,AM:2,String,SP:false]".
     */
    public String toString()
    {
        return ("[" + shortClassName(getClass()) + "," +
                shortClassName(getDeclaringClass())+ "|" +
                 getPropertyName() + "," + "DN:" + isDynamicNullHandling() + "," +
                 "AM:" + getAccessMode() + "," +
                 shortClassName(getPropertyType())+ "," + "SP:" + isStatic() + "]");
    }
}
