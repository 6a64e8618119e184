/*
 * Declares the ordered list, which differs from List only in its tag name.
 */
package com.belbeno.doc;

public class OrderedList extends List
{
    public OrderedList()
    {
        super("OrderedList");
    }
}
