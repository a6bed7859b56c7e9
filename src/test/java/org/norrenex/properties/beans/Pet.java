/*
 * Base class of Dog that supplies the inherited Name property.
 */
package org.norrenex.properties.beans;

public class Pet
{
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
