/*
 * Holds one name and value pair, fixed at construction; neither is checked for null.
 */
package net.jalvovia.header;

/**
 * one response header line
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
