/*
 * Declares the unordered list container; OrderedList reuses it with its own tag through the
 * protected constructor.
 */
package com.belbeno.doc;

/**
 * An unordered list; its children are ListItems.
 */
public class List extends DocElement
{
    public List()
    {
        this("List");
    }

    protected List(String tagName)
    {
        super(tagName);
    }
}
