package org.norrenex.properties;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * DynamicClassManager loads the generated classes found under its path and
 * keeps a registry of objects by key.
 */
public abstract class DynamicClassManager
{
    private static Logger logger = Logger.getLogger(DynamicClassManager.class);
    /**
     * init must run before loadClass, load, fileForClass or nextId, because they use path without
     * a null check.
     */
    private static File path;
    private static ClassLoader classLoader;
    /**
     * Cleared only by purge; discardClassLoader leaves it intact.
     */
    private static HashMap objectMap = new HashMap();

    /**
     * Initialize the DynamicClassManager by telling it the directory holding
     * the generated .class files.
     */
    public static void init(File path)
    {
        DynamicClassManager.path = path;
    }


    /**
     * Returns true if an object has been registered with the given key.
     */
    public static boolean containsKey(Object key)
    {
        return objectMap.containsKey(key);
    }

    /**
     * Gets the object registered with the given key, or null otherwise.
     */
    public static Object getObject(Object key) throws IOException
    {
		return objectMap.get(key);
	}

    /**
     * Explicitly load the specified class.
     */
    public static void loadClass(String className) throws ClassNotFoundException
    {
		try
		{
			// The loader is created lazily and reused until discardClassLoader nulls it, so the
			// next call after a purge reloads classes from disk.
			if (classLoader == null)
			{
				// The trailing '/' makes URLClassLoader treat the URL as a directory rather than a
				// JAR.
				String classPath = "file:" + path.getPath() + "/";

				// Parent is this class's loader, so generated classes can resolve types visible to
				// this library.
				classLoader = new URLClassLoader(new URL[] {
						new URL(classPath)}, DynamicClassManager.class.getClassLoader() );
			}
		} catch (MalformedURLException e)
		{
			// A "file:" URL built from a local path is expected always to be well formed.
			throw new AssertionError(e);
		}

		try
		{
			// initialize=true runs static initializers now, so broken classes fail during load.
			Class.forName(className, true, classLoader);
		} catch (ClassNotFoundException e)
		{
			logger.error("Error Loading class: " + className + " from " + path.getPath());
			throw e;
		}
	}

	/**
	 * Calculate the File needed for the class with the provided name. Makes
	 * sure that the parent path exists for it.
	 */
	public static File fileForClass(String className)
    {
        // Example: "a.b.Gen1" becomes path/a/b/Gen1.class.
        String filePath = className.replace('.', File.separatorChar);

        File file = new File(path, filePath + ".class");

        // Parent directories are created here so callers can write the file directly.
        file.getParentFile().mkdirs();

        return file;
    }

    /**
     * Resets the dynamic classloader, allowing the classes to be reloaded,
     * and clears the registered objects.
     */
    public static void purge()
    {
        discardClassLoader();
        objectMap.clear();
    }

    /**
     * Preload the classes in the dynamicClasses path.
     */
    public static void load() throws ClassNotFoundException
    {
        load(path);
    }

    /*
     * Recursively loads the class files below the given directory; files
     * that cannot be loaded are deleted.
     */
    private static void load(File path) throws ClassNotFoundException
    {
		// listFiles returns null for a non-directory or an I/O error; the loop guard treats that
		// as empty.
		File[] children = path.listFiles();

		for (int i = 0; children != null && i < children.length; i++)
		{
			if (children[i].isDirectory())
			{
				load(children[i]);
				continue;
			}

			String filePath = children[i].getAbsolutePath();
			String rootPath = DynamicClassManager.path.getAbsolutePath();
			// This is the first occurrence of ".class" below the root, not a suffix check.
			int endIx = filePath.indexOf(".class", rootPath.length());

			if (endIx < 0)
			{
				logger.warn(filePath + " is not a .class file.");
				continue;
			}

			try
			{
				// Strips the root and its separator: root /gen and file /gen/a/B.class give "a.B".
				String className = filePath.substring(rootPath.length() + 1,
						endIx).replace(File.separatorChar, '.');

				loadClass(className);
			} catch (Throwable e)
			{
				logger.debug(e);
				logger.warn(filePath
						+ " could not be loaded, deleting to allow regeneration.");

				if (!children[i].delete())
				{
					logger.error(filePath
							+ " could not be loaded, and could not be deleted.");
				}
			}
		}
	}

    /**
     * Calculate the next available id for a class of the given prefix.
     */
    public static int nextId(String prefix)
    {
        // Ids start at 1 and the first id with no file wins: if Gen1 and Gen2 exist, the result is
        // 3. A gap such as a deleted Gen1 is reused.
        int id = 1;

        while (fileForClass(prefix + id).exists())
        {
            ++id;
        }

        return id;
    }

    /**
     * Discards the current class loader allowing classes to be reloaded. Old
     * classes will exist in some old ClassLoader forever, or at least until all
     * Objects instantiated from them are GCd.
     */
    public static void discardClassLoader()
    {
        classLoader = null;
    }

    /**
     * Register an object with the provided key.
     */
    public static void registerObject(Object key, Object object)
    {
		logger.debug("Registering " + object);
		objectMap.put(key, object);
	}

	public static File getPath()
    {
        return DynamicClassManager.path;
    }

}
