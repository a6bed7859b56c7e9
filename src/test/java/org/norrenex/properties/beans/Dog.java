/*
 * Pet subclass adding Breed; the tests use it as a cast target.
 */
package org.norrenex.properties.beans;

public class Dog extends Pet
{
    private String breed;

    public String getBreed() { return breed; }
    public void setBreed(String breed) { this.breed = breed; }
}
