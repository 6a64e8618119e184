/*
 * Declares the table container, written and read back under the tag "Table".
 */
package com.belbeno.doc;

/**
 * A table; its children are TableRows.
 */
public class Table extends DocElement
{
    public Table()
    {
        super("Table");
    }
}
