/*
 * Exercises the property library as a caller would. Each test gets a fresh temporary class folder
 * through DynamicClassManager.init and starts in COMPILED_RW mode, then looks properties up by
 * path through PropertyManager and reads or writes them on the bean classes. Most tests repeat
 * their checks in both RUNTIME and COMPILED_RW mode, so both ways must give the same results.
 * Later tests cover the generated class files on disk, preloading and purging, and the exceptions
 * raised for bad paths, casts, targets and values.
 */
package org.norrenex.properties;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.norrenex.properties.beans.Address;
import org.norrenex.properties.beans.Dog;
import org.norrenex.properties.beans.Person;
import org.norrenex.properties.beans.Pet;

/**
 * One test for each use of the library, through PropertyManager and DynamicClassManager as a
 * caller uses them, then the rules and error paths those uses rest on.
 */
public class PropertyManagerTest
{
    /**
     * Package path, relative to the class folder, where the file checks below expect the generated
     * CompiledProperty classes.
     */
    private static final String CLASS_DIR = "org/norrenex/properties/";
    /**
     * The modes the shared checks loop over. COMPILED_RO is left out because, as
     * preloadAndCompiledReadOnly shows, it generates no new classes.
     */
    private static final int[] READ_WRITE_MODES = {PropertyManager.RUNTIME, PropertyManager.COMPILED_RW};

    /**
     * A new folder per test, so the file checks and the expected names such as CompiledProperty$1
     * start from an empty directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;

    @Before
    public void init()
    {
        dir = folder.getRoot();
        // The class folder must be set before any property is requested, since compiled lookups
        // write their class files into it.
        DynamicClassManager.init(dir);
        PropertyManager.setPropertyMode(PropertyManager.COMPILED_RW);
    }

    @After
    public void purge()
    {
        // Purging makes the next lookup build a new property object, as purgeAndRegenerate checks,
        // so no test receives one cached by an earlier test.
        DynamicClassManager.purge();
        // Restores the default mode in case the test left RUNTIME or COMPILED_RO set.
        PropertyManager.setPropertyMode(PropertyManager.COMPILED_RW);
    }

    /**
     * A dynamicNullHandling of true lets a path read null through a missing link and create that
     * link on write.
     */
    private static ClassProperty property(Class clazz, String name, boolean dynamicNullHandling)
    {
        return PropertyManager.getProperty(clazz, name, dynamicNullHandling);
    }

    /**
     * Fails unless the call throws IllegalArgumentException or IllegalStateException whose message
     * holds the words given.
     */
    private static void fails(String words, ThrowingRunnable call)
    {
        // Catching any RuntimeException and then checking its kind makes the failure message show
        // the exception actually thrown. An empty words string matches any message.
        RuntimeException e = assertThrows(RuntimeException.class, call);
        assertTrue(e.toString(), e instanceof IllegalArgumentException || e instanceof IllegalStateException);
        // String.valueOf turns a null message into the text "null", so a check for "null" also
        // passes on an exception without a message.
        assertTrue(e.toString(), String.valueOf(e.getMessage()).contains(words));
    }

    @Test
    public void simplePropertyByName()
    {
        for (int mode : READ_WRITE_MODES)
        {
            // The property is requested again before each read, so the value must survive across
            // separate lookups of the same path.
            PropertyManager.setPropertyMode(mode);
            Person person = new Person();
            property(Person.class, "Name", false).setValue(person, "Ann");
            assertEquals("Ann", property(Person.class, "Name", false).getValue(person));
            property(Person.class, "Age", false).setValue(person, 42);
            // An int property returns a boxed Integer, so it compares equal to the literal 42.
            assertEquals(42, property(Person.class, "Age", false).getValue(person));
            property(Person.class, "Active", false).setValue(person, true);
            // The boolean Active is read through Person's isActive, the is- form of the getter.
            assertEquals(Boolean.TRUE, property(Person.class, "Active", false).getValue(person));
            Dog dog = new Dog();
            // Dog inherits Name from Pet, so a lookup on the subclass finds the inherited
            // accessors.
            property(Dog.class, "Name", false).setValue(dog, "Rex");
            assertEquals("Rex", dog.getName());
        }
    }

    @Test
    public void nestedPathAndCast()
    {
        for (int mode : READ_WRITE_MODES)
        {
            PropertyManager.setPropertyMode(mode);
            Person person = new Person();
            person.setAddress(new Address());
            Dog dog = new Dog();
            person.setPet(dog);
            // Each ':'-separated segment is applied to the previous result. getTarget returns the
            // object the last segment works on, here the person's Address.
            ClassProperty city = property(Person.class, "Address:City", false);
            city.setValue(person, "Oslo");
            assertEquals("Oslo", person.getAddress().getCity());
            assertEquals("Oslo", city.getValue(person));
            assertSame(person.getAddress(), city.getTarget(person));
            // The leading parenthesised class casts the Pet link, so Breed is found on Dog even
            // though getPet is declared to return Pet.
            ClassProperty breed = property(Person.class, "(org.norrenex.properties.beans.Dog)Pet:Breed", false);
            breed.setValue(person, "Lab");
            assertEquals("Lab", dog.getBreed());
            assertEquals("Lab", breed.getValue(person));
            assertSame(dog, breed.getTarget(person));
        }
    }

    @Test
    public void dynamicNullHandling()
    {
        for (int mode : READ_WRITE_MODES)
        {
            PropertyManager.setPropertyMode(mode);
            Person person = new Person();
            ClassProperty city = property(Person.class, "Address:City", true);
            // With no Address set, the read stops at the null link and returns null instead of
            // failing.
            assertNull(city.getValue(person));
            city.setValue(person, "Rome");
            // The write creates the Address, attaches it to the person, and then sets City on it.
            assertEquals("Rome", person.getAddress().getCity());
            // Null handling covers only the links inside the path; a null root object still fails.
            fails("cannot be the first", () -> city.setValue(null, "Rome"));
            // A missing link is created from its declared type (Pet), not from the cast class.
            ClassProperty breed = property(Person.class, "(org.norrenex.properties.beans.Dog)Pet:Breed", true);
            fails("", () -> breed.setValue(person, "Lab"));
            // The Pet created before the failed cast stays attached to the person.
            assertEquals(Pet.class, person.getPet().getClass());
        }
    }

    @Test
    public void compiledProperties()
    {
        ClassProperty name = property(Person.class, "Name", false);
        // In COMPILED_RW the first lookup writes CompiledProperty$1.class, and a second lookup of
        // the same path returns the cached object.
        assertTrue(new File(dir, CLASS_DIR + "CompiledProperty$1.class").isFile());
        assertEquals("[CompiledProperty$1,Person|Name,DN:false,AM:2,String,SP:false]", name.toString());
        assertSame(name, property(Person.class, "Name", false));

        ClassProperty city = property(Person.class, "Address:City", true);
        // A nested path with null handling is also compiled, and it creates the missing Address on
        // write just as RUNTIME does.
        assertTrue(city instanceof CompiledProperty);
        Person person = new Person();
        city.setValue(person, "Bern");
        assertEquals("Bern", city.getValue(person));
        assertSame(person.getAddress(), city.getTarget(person));
    }

    @Test
    public void staticProperties()
    {
        for (int mode : READ_WRITE_MODES)
        {
            PropertyManager.setPropertyMode(mode);
            ClassProperty level = property(Address.class, "Level", false);
            // The static Level ignores the target object: a value written through one Address
            // instance is read back through another.
            assertTrue(level.isStatic());
            level.setValue(new Address(), 5);
            assertEquals(5, Address.getLevel());
            assertEquals(5, level.getValue(new Address()));

            // A static last segment still works at the end of a nested path with null handling,
            // even though this person has no Address.
            ClassProperty nested = property(Person.class, "Address:Level", true);
            Person person = new Person();
            nested.setValue(person, 7);
            assertEquals(7, Address.getLevel());
            assertEquals(7, nested.getValue(person));
        }
    }

    @Test
    public void readOnlyWriteOnlyAndNamedProperties()
    {
        Person person = new Person();
        // With the getter name null, Person's getName is bound. Person has no rename method, so
        // the property has no setter and is read-only.
        ClassProperty readOnly = SimpleClassProperty.createProperty(Person.class, "Name", false, null, null, "rename");
        assertEquals(ClassProperty.CP_RO, readOnly.getAccessMode());
        fails("read-only", () -> readOnly.setValue(person, "Ann"));

        // Person has no getTitle, so with the type given as String only the named setter setName
        // is bound. Writing Title therefore sets the name, which the last assertion checks.
        ClassProperty writeOnly = SimpleClassProperty.createProperty(Person.class, "Title", false, String.class, null, "setName");
        assertEquals(ClassProperty.CP_WO, writeOnly.getAccessMode());
        writeOnly.setValue(person, "Ann");
        fails("write-only", () -> writeOnly.getValue(person));

        // Explicit method names bind a property called Years to getAge and setAge.
        ClassProperty named = SimpleClassProperty.createProperty(Person.class, "Years", false, null, "getAge", "setAge");
        assertEquals(ClassProperty.CP_RW, named.getAccessMode());
        named.setValue(person, 9);
        assertEquals(9, named.getValue(person));
        assertEquals("Ann", person.getName());
    }

    @Test
    public void preloadAndCompiledReadOnly() throws Exception
    {
        property(Person.class, "Name", false);
        File broken = new File(dir, CLASS_DIR + "CompiledProperty$5.class");
        // A file with a generated-class name but bytes that do not form a class, plus a non-class
        // file at the folder root, test how load treats bad content.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        File notes = new File(dir, "notes.txt");
        Files.write(notes.toPath(), new byte[] {1});
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // Captures DynamicClassManager's log4j output so the message about notes.txt can be
        // checked.
        Logger.getLogger(DynamicClassManager.class).addAppender(appender);
        try
        {
            DynamicClassManager.purge();
            // Purge followed by load reads the folder back. The bad class file must be deleted,
            // while the text file is only logged.
            DynamicClassManager.load();
        }
        finally
        {
            // Removed in finally so the appender does not stay on the logger for later tests.
            Logger.getLogger(DynamicClassManager.class).removeAppender(appender);
        }
        assertFalse(broken.exists());
        assertTrue(log.toString().contains("notes.txt is not a .class file"));

        PropertyManager.setPropertyMode(PropertyManager.COMPILED_RO);
        // In COMPILED_RO, the Name class preloaded from disk is returned.
        ClassProperty name = property(Person.class, "Name", false);
        assertEquals("[CompiledProperty$1,Person|Name,DN:false,AM:2,String,SP:false]", name.toString());
        ClassProperty age = property(Person.class, "Age", false);
        // Age has no class on disk, so it comes back non-compiled and no file is written, which
        // leaves exactly one file in the package folder.
        assertFalse(age instanceof CompiledProperty);
        assertEquals(1, new File(dir, CLASS_DIR).list().length);
    }

    @Test
    public void purgeAndRegenerate()
    {
        ClassProperty first = property(Person.class, "Name", false);
        DynamicClassManager.purge();
        ClassProperty second = property(Person.class, "Name", false);
        assertNotSame(first, second);
        // After a purge, the same path yields a new object whose class takes the next number, $2,
        // with its own file; numbering does not restart at $1.
        assertEquals("CompiledProperty$2", second.getClass().getSimpleName());
        assertTrue(new File(dir, CLASS_DIR + "CompiledProperty$2.class").isFile());
    }

    @Test
    public void runGeneratedClass() throws Exception
    {
        PrintStream out = System.out;
        // Hides anything printed while the class is generated; the empty braces only make an
        // anonymous PrintStream subclass.
        System.setOut(new PrintStream(new ByteArrayOutputStream()) { });
        try
        {
            property(Person.class, "Address:City", true);
        }
        finally
        {
            System.setOut(out);
        }
        String classPath = System.getProperty("java.class.path") + File.pathSeparator + dir;
        // Runs the generated class in its own JVM on the test class path plus the class folder.
        // Standard error is discarded, so only the printed owner class, path and null-handling
        // flag are compared, along with exit code 0.
        Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", classPath, "org.norrenex.properties.CompiledProperty$1").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String printed = new String(java.getInputStream().readAllBytes());
        assertEquals(0, java.waitFor());
        assertEquals("[Person|Address:City|true]", printed.trim());
    }

    @Test
    public void errorsInEveryMode()
    {
        // Lookup errors are raised in every mode, including COMPILED_RO.
        for (int mode : new int[] {PropertyManager.RUNTIME, PropertyManager.COMPILED_RO, PropertyManager.COMPILED_RW})
        {
            PropertyManager.setPropertyMode(mode);
            fails("Nope", () -> property(Person.class, "Nope", false));
            fails("Illegal Cast", () -> property(Person.class, "(org.norrenex.properties.beans.Cat)Pet:Breed", false));
            fails("parenthesis", () -> property(Person.class, "(org.norrenex.properties.beans.DogPet:Breed", false));
            // Secret has only a setter, so using it as a link in the middle of a path fails.
            fails("Secret", () -> property(Person.class, "Secret:City", false));
        }
        // No failed lookup leaves a class file behind: the package folder exists but is empty.
        assertArrayEquals(new String[0], new File(dir, CLASS_DIR).list());
    }

    @Test
    public void castMustBeOneLeadingPairOfParentheses()
    {
        PropertyManager.setPropertyMode(PropertyManager.RUNTIME);
        // A cast is accepted only as one leading pair of parentheses. A stray ')' or a '(' in the
        // middle of the path is a parenthesis error, while doubled parentheses make the class name
        // itself invalid.
        fails("parenthesis", () -> property(Person.class, "Pet)Breed", false));
        fails("parenthesis", () -> property(Person.class, "Pet(org.norrenex.properties.beans.Dog):Breed", false));
        fails("Illegal cast", () -> property(Person.class, "((org.norrenex.properties.beans.Dog))Pet:Breed", false));
    }

    @Test
    public void nullAndIncompatibleTargetsAndValuesFailInBothModes()
    {
        for (int mode : READ_WRITE_MODES)
        {
            PropertyManager.setPropertyMode(mode);
            ClassProperty name = property(Person.class, "Name", false);
            ClassProperty age = property(Person.class, "Age", false);
            // A null root fails with a message that mentions null, and a target of the wrong class
            // also fails.
            fails("null", () -> name.getValue(null));
            fails("null", () -> name.setValue(null, "Ann"));
            fails("", () -> name.getValue(new Dog()));
            fails("", () -> name.setValue(new Dog(), "Ann"));
            // A String, or a null, written to the primitive int Age fails.
            fails("", () -> age.setValue(new Person(), "old"));
            fails("", () -> age.setValue(new Person(), null));
            // Without null handling, a missing intermediate link fails on read.
            fails("null", () -> property(Person.class, "Address:City", false).getValue(new Person()));
        }
        // A setter's own failure reaches the caller.
        ClassProperty secret = SimpleClassProperty.createProperty(Person.class, "Secret", false, Address.class, null, null);
        // The exception thrown inside setSecret comes back wrapped, with
        // UnsupportedOperationException named in its message.
        Throwable e = assertThrows(Throwable.class, () -> secret.setValue(new Person(), new Address()));
        assertTrue(e.toString(), e.getMessage().contains("UnsupportedOperationException"));
    }
}
