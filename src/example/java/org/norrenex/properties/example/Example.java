package org.norrenex.properties.example;

import java.io.File;

import org.norrenex.properties.ClassProperty;
import org.norrenex.properties.DynamicClassManager;
import org.norrenex.properties.PropertyManager;

/**
 * Reads and writes a simple and a nested property in the default mode (COMPILED_RW), with the
 * generated classes written under target/example-classes.
 */
public class Example
{
    public static class Person
    {
        private String name;
        private Address address;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }
    }

    public static class Address
    {
        private String city;

        public String getCity() { return city; }
        public void setCity(String city) { this.city = city; }
    }

    public static void main(String[] args)
    {
        DynamicClassManager.init(new File("target/example-classes"));
        Person person = new Person();

        ClassProperty name = PropertyManager.getProperty(Person.class, "Name", false);
        name.setValue(person, "Ada");
        System.out.println("Name = " + name.getValue(person) + "  " + name);

        // With dynamic null handling, the missing Address is read as null and created on write.
        ClassProperty city = PropertyManager.getProperty(Person.class, "Address:City", true);
        System.out.println("Address:City before = " + city.getValue(person));
        city.setValue(person, "London");
        System.out.println("Address:City = " + city.getValue(person) + "  " + city);
    }
}
