/*
 * Resolves a colon-separated path such as a:b:c against a class into a chain of simple properties,
 * and treats that chain as one property. createProperty parses each segment, including an optional
 * (fully.qualified.Type) prefix, and resolves it on the current class or one of its superclasses.
 * Access mode, type and static flag come from the last link. getTarget and getValue walk the chain
 * reflectively, and setValue can first create missing intermediate objects. compileGet, compileSet
 * and compileGetTarget emit the same walk as bytecode by delegating to each link.
 */
package org.norrenex.properties;

import org.cojen.classfile.CodeBuilder;
import org.cojen.classfile.Label;
import org.cojen.classfile.LocalVariable;
import org.cojen.classfile.TypeDesc;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handle multi-level (Nested) accessors for a property, using ':' deliminators.
 * Also provide Dynamic NULL handling, which will make generated ClassProperties
 * allocate empty objects.
 */
public class NestedClassProperty extends ClassProperty
{
    /**
     * Ordered chain of links, the first resolved on the declaring class. The constructor replaces
     * this initial list, and the other methods rely on it being non-empty.
     */
    List propertyList = new ArrayList();

    /**
     * The super call reads the last link through plAccess, plType and plStatic, so a null or empty
     * chain throws IllegalArgumentException before the field is set.
     */
    public NestedClassProperty(Class declaringClass, String propertyName,
                               List chain, boolean isDynamicNullHandling)
            throws IllegalArgumentException
    {
        super(declaringClass, propertyName,
              plAccess(chain), plType(chain), plStatic(chain),
              isDynamicNullHandling);
        this.propertyList = chain;
    }

    /**
     * Returns the link that actually holds the value; every other link only leads to its owner.
     */
    private static ClassProperty lastProperty(List propertyList)
    {
        if (propertyList != null && propertyList.size() != 0)
        {
            return (ClassProperty)propertyList.get(propertyList.size()-1);
        }

        throw new IllegalArgumentException("null or zero length property list");
    }

    private static int plAccess(List propertyList)
    {
        return lastProperty(propertyList).getAccessMode();
    }

    private static Class plType(List propertyList)
    {
        return lastProperty(propertyList).getPropertyType();
    }

    private static boolean plStatic(List propertyList)
    {
        return lastProperty(propertyList).isStatic();
    }

    public static ClassProperty createProperty(ClassPropertyKey key)
    {
        return createProperty(key.getDeclaringClass(),
                              key.getPropertyName(), key.isDynamicNullHandling());
    }

    /**
     * The name doubles as the path, so the stored name is the full colon-separated string.
     */
    public static ClassProperty createProperty(Class declaringClass,
        String propertyName, boolean isDynamicNullHandling)
    {
        return createProperty(declaringClass, propertyName, propertyName,
            isDynamicNullHandling);
    }

    public static ClassProperty createProperty(Class declaringClass,
                                        String propertyName,
                                        String propertyList,
                                        boolean isDynamicNullHandling)
    {
        // split drops trailing empty strings, so a path made only of colons, such as ":", yields
        // an empty array, while an empty string yields one empty segment.
        String[] propertyPath = propertyList.split(":");

        if (propertyPath.length < 1)
        {
            throw new IllegalArgumentException(
                    "Property path must have atleast 1 element");
        }

        List chain = new ArrayList();

        Class scanClass = declaringClass;

        for (int i = 0; i < propertyPath.length; ++i)
        {
            // A write-only link gives no readable value to continue the walk from, so it may only
            // end the chain.
            if (i > 0 && lastProperty(chain).getAccessMode() == CP_WO)
            {
                throw new IllegalStateException(
                        "Write-Only properties must be last property in chain");
            }

            Class castClass = null;

            int leftix = propertyPath[i].indexOf("(");
            int rightix = propertyPath[i].indexOf(")");

            // Only a cast at position 0 passes this test: both parentheses must be present or both
            // absent, and '(' must open the segment. For example "(java.util.ArrayList)items"
            // passes, while "items(x)" and "(List" are rejected here.
            if (((leftix < 0) ^ (rightix < 0)) || (leftix > 0))
            {
                throw new IllegalArgumentException("Illegal parenthesis");
            } else if (leftix < 0)
            {
                if (rightix >= 0)
                    throw new IllegalArgumentException("')' without '('");
            } else if (leftix > 0)
            {
                throw new IllegalArgumentException("cast must be a prefix");
            } else if (rightix < 0)
            {
                throw new IllegalArgumentException("'(' without ')'");
            } else if (propertyPath[i].indexOf("(", leftix + 1) >= 0
                    || propertyPath[i].indexOf(")", rightix + 1) >= 0)
            {
                // Reached when a second '(' or ')' follows the first pair, as in "(A)(B)c".
                throw new IllegalArgumentException("Illegal cast: '"
                        + propertyPath[i] + "'");
            } else
            {
                // For "(java.util.ArrayList)items" this loads java.util.ArrayList and leaves items
                // as the segment. The cast does not change how items is found; it only sets the
                // class searched for the next segment.
                String castClassName = propertyPath[i].substring(1, rightix);

                try
                {
                    castClass = Class.forName(castClassName);
                    propertyPath[i] = propertyPath[i].substring(rightix + 1);
                } catch (ClassNotFoundException e)
                {
                    throw new IllegalArgumentException("Illegal Cast");
                }
            }

            ClassProperty property = null;
            // Walks from the current class up through its superclasses. The link comes from the
            // first class whose SimpleClassProperty.createProperty call throws neither exception;
            // going past Object leaves property null.
            Class trueDeclaringClass = scanClass;
            while (trueDeclaringClass != null && property == null)
            {
                try
                {
                    property = SimpleClassProperty.createProperty(trueDeclaringClass,
                        propertyPath[i], isDynamicNullHandling);
                } catch (IllegalArgumentException e)
                {
                    // Try next superclass
                    trueDeclaringClass = trueDeclaringClass.getSuperclass();
                } catch (IllegalStateException e)
                {
                    // Try next superclass
                    trueDeclaringClass = trueDeclaringClass.getSuperclass();
                }
            }

            if (property == null)
            {
                // The message names the whole path, the class the search started from and the
                // segment that failed.
                throw new IllegalArgumentException("Could not resolve '"
                        + propertyName + "' on class '"
                        + scanClass.getName() + "' failed on property '"
                        + propertyPath[i]);
            }

            chain.add(property);
            // The next segment is resolved on the cast class if one was given, otherwise on this
            // link's declared type, so a:b looks up b on the type of a.
            scanClass = castClass != null ? castClass : property.getPropertyType();
        }

        return new NestedClassProperty(declaringClass, propertyName, chain,
                                       isDynamicNullHandling);
    }

    /**
     * Needs a public no-argument constructor. Any failure, including an abstract type or a
     * constructor that throws, is rethrown as IllegalArgumentException with the original exception
     * as cause.
     */
    private static Object instantiate(Class clazz) throws IllegalArgumentException
    {
        try
        {
        	Constructor constructor = clazz.getConstructor();
            return constructor.newInstance((Object[])null);
        } catch (Exception e)
        {
            IllegalArgumentException ex = new IllegalArgumentException(
                "Failed dynamic null handling: cannot instantiate without a null constructor.");
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Each link's get consumes the object produced by the previous one, so the emitted code turns
     * the root object into the final value.
     */
    protected void compileGet(CodeBuilder builder)
    {
        for (ClassProperty property : (List<ClassProperty>)propertyList)
        {
            property.compileGet(builder);
        }
    }

    /**
     * The emitted code keeps the value below the target: the first swap puts it there so the walk
     * works on the target alone. The final swap restores target-then-value order for the last
     * link's set.
     */
    protected void compileSet(CodeBuilder builder)
    {
        LocalVariable lastObject = null;

        builder.swap();

        if (isDynamicNullHandling())
        {
            // Holds the parent of the current object so that a newly created child can be stored
            // on it; it starts as null.
            lastObject = builder.createLocalVariable("lastObject", TypeDesc.OBJECT);
            builder.loadNull();
            builder.storeLocal(lastObject);
        }

        Iterator it = propertyList.iterator();
        ClassProperty lastProperty = null;

        while (it.hasNext())
        {
            ClassProperty property = (ClassProperty)it.next();

            if (isDynamicNullHandling())
            {
                builder.dup();

                final Label notNull = builder.createLabel();
                // Jumps when the reference is not null; otherwise a null root fails and any other
                // null is replaced by a new instance of the previous property's declared type.
                builder.ifNullBranch(notNull, false);

                // Discards the duplicate null before either throwing or replacing it.
                builder.pop();

                if (lastProperty == null)
                {
                    // Can't create root object, as in ensureTarget.
                    TypeDesc illegalArgument = TypeDesc.forClass(IllegalArgumentException.class);
                    builder.newObject(illegalArgument);
                    builder.dup();
                    builder.loadConstant("Null property cannot be the first in the chain!");
                    builder.invokeConstructor(illegalArgument, new TypeDesc[] {TypeDesc.STRING});
                    builder.throwObject();
                }
                else
                {
                    // The replacement is built from the previous link's declared type through its
                    // no-argument constructor. The stack steps place parent then child so the
                    // previous link's set stores it, which leaves one copy as the current object.
                    TypeDesc type = TypeDesc.forClass(lastProperty.getPropertyType());

                    builder.newObject(type);
                    builder.dup();
                    builder.invokeConstructor(type, null);

                    builder.dup();
                    builder.loadLocal(lastObject);
                    builder.swap();
                    lastProperty.compileSet(builder);
                }

                notNull.setLocation();

                // Both paths meet here with a non-null current object on the stack, and it becomes
                // the parent for the next link.
                builder.dup();
                builder.storeLocal(lastObject);
            }

            // Every link except the last is read; the last is written after the swap.
            if (it.hasNext())
            {
                property.compileGet(builder);
                lastProperty = property;
            } else
            {
                builder.swap();
                lastProperty(propertyList).compileSet(builder);
            }
        }
    }

    /**
     * Same walk as compileGet, but it stops before the last link, leaving the object that owns the
     * final property.
     */
    protected void compileGetTarget(CodeBuilder builder)
    {
        Iterator it = propertyList.iterator();

        while (it.hasNext())
        {
            ClassProperty property = (ClassProperty)it.next();

            if (!it.hasNext())
            {
                break;
            }

            property.compileGet(builder);
        }
    }

    /**
     * For a:b:c this returns b read from the value of a; for a one-link chain it returns the
     * argument unchanged. A null intermediate value is passed to the next link's getValue as it
     * is.
     */
    public Object getTarget(Object targetObject)
    {
        Iterator it = propertyList.iterator();

        while (it.hasNext())
        {
            ClassProperty property = (ClassProperty)it.next();

            if (!it.hasNext())
            {
                break;
            }

            targetObject = property.getValue(targetObject);
        }

        return targetObject;
    }

    /**
     * Reflective form of the null handling in compileSet. It walks to the owner of the last link,
     * creating and storing missing intermediate objects on the way. When a link is null and the
     * value to set is null, it returns null without creating anything.
     */
    public Object ensureTarget(Object targetObject, Object setValue) throws IllegalArgumentException
    {
        Iterator it = propertyList.iterator();

        if (targetObject == null)
        {
            // Can't create root object.
            throw new IllegalArgumentException(
                    "Null property cannot be the first in the chain!");
        }

        while (it.hasNext())
        {
            ClassProperty property = (ClassProperty)it.next();

            if (!it.hasNext())
            {
                break;
            }

            Object subObject = property.getValue(targetObject);

            if (subObject == null)
            {
                if (setValue == null)
                {
                    // Nothing to set, so the missing object is not created
                    return null;
                }

                // The object's class is the link's declared type, which therefore needs a public
                // no-argument constructor.
                subObject = instantiate(property.getPropertyType());

                property.setValue(targetObject, subObject);
            }

            targetObject = subObject;
        }

        return targetObject;
    }

    /**
     * Reads the last link on the owner object that getTarget finds.
     */
    public Object getValue(Object targetObject)
    {
        return lastProperty(propertyList).getValue(
                getTarget(targetObject));
    }

    /**
     * With null handling, a null from ensureTarget means a null value met a missing intermediate
     * object, and the set is skipped. Without it, the result of getTarget is used as it is.
     */
    public void setValue(Object targetObject, Object setValue) throws IllegalArgumentException
    {
        if (isDynamicNullHandling())
        {
            targetObject = ensureTarget(targetObject, setValue);
            if (targetObject != null)
            {
                lastProperty(propertyList).setValue(targetObject, setValue);
            }
        } else
        {
            lastProperty(propertyList).setValue(
                    getTarget(targetObject), setValue);
        }
    }
}
