/*
 * Test bean with an instance City property and a static Level shared by all instances.
 */
package org.norrenex.properties.beans;

public class Address
{
    private static int level = 3;
    private String city;

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public static int getLevel() { return level; }
    public static void setLevel(int newLevel) { level = newLevel; }
}
