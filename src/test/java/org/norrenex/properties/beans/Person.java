/*
 * Test bean covering String, int and boolean properties, Address and Pet links, and a setter-only
 * Secret.
 */
package org.norrenex.properties.beans;

public class Person
{
    private String name;
    private int age;
    private boolean active;
    private Address address;
    private Pet pet;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
    public Pet getPet() { return pet; }
    public void setPet(Pet pet) { this.pet = pet; }
    /**
     * Always throws, so a test can check that a setter's own exception reaches the caller.
     */
    public void setSecret(Address secret) { throw new UnsupportedOperationException("secret"); }
}
