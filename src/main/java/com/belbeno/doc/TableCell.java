/*
 * Declares a table cell, whose children are any document elements making up its content.
 */
package com.belbeno.doc;

public class TableCell extends DocElement
{
    public TableCell()
    {
        super("TableCell");
    }
}
