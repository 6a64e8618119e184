/*
 * Declares a table row that can be built with its cells at once; the cells are added in list
 * order.
 */
package com.belbeno.doc;

public class TableRow extends DocElement
{
    /**
     * @param cells the initial cells of the row, or null for an empty row.
     */
    public TableRow(java.util.List<TableCell> cells)
    {
        super("TableRow");
        if (cells != null)
            cells.forEach(this::addChild);
    }
}
