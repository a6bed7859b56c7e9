/*
 * Identifies a property by its declaring class, name and null-handling flag so that it can serve
 * as a map key. The class has no setters, so a key keeps the three values it was built with.
 * CompiledProperty takes its fields from such a key, and NestedClassProperty can build a property
 * from one.
 */
package org.norrenex.properties;

/**
 * Key identifying a property by its declaring Class, the stringified
 * property representation and the dynamic null handling flag.
 *
 */
public class ClassPropertyKey
{
	private Class declaringClass;
	private String propertyName;
	private boolean isDynamicNullHandling;

    public ClassPropertyKey(Class declaringClass, String propertyName, boolean isDynamicNullHandling)
    {
        this.declaringClass = declaringClass;
        this.propertyName = propertyName;
        this.isDynamicNullHandling = isDynamicNullHandling;
    }

    /**
     * Copies the three identifying values from an existing property, so the key matches the one
     * that property was created from.
     */
    public ClassPropertyKey(ClassProperty property)
    {
        this(property.getDeclaringClass(), property.getPropertyName(), property.isDynamicNullHandling());
    }

    /**
     * The flag picks 1231 or 1237, the same constants Boolean.hashCode uses. That factor
     * multiplies the class hash before the name hash is added, so keys that are equal also hash
     * alike.
     */
    public int hashCode()
    {
        return 31 *
                (isDynamicNullHandling ? 1231 : 1237) *
                declaringClass.hashCode() * 13 +
                propertyName.hashCode();
    }

    /**
     * Declaring classes are compared by identity, which for Class objects means the same class
     * from the same loader. Names are compared by content, and the flags must match.
     */
    public boolean equals(Object object)
    {
        ClassPropertyKey other = (ClassPropertyKey)object;
        return (other.declaringClass == declaringClass &&
                ((other.propertyName == null && propertyName == null) || other.propertyName.equals(propertyName)) &&
                other.isDynamicNullHandling == isDynamicNullHandling);
    }
    
    public Class getDeclaringClass()
    {
    	return declaringClass;
    }
    
    public String getPropertyName()
    {
    	return propertyName;
    }
    
    public boolean isDynamicNullHandling()
	{
		return isDynamicNullHandling;
	}

    /**
     * Strips the package, so a key for com.example.Foo with property bar and no null handling
     * prints as [Foo|bar|false].
     */
    public String toString()
    {
        String className = getDeclaringClass().getName();
        int n = className.lastIndexOf(".");
        if (n >= 0) className = className.substring(n+1);

        return ("[" + className + "|" + getPropertyName() + "|" +
                isDynamicNullHandling() + "]");
    }
}
