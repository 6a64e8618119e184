/*
 * Declares a paragraph container, written and read back under the tag "Paragraph".
 */
package com.belbeno.doc;

public class Paragraph extends DocElement
{
    public Paragraph()
    {
        super("Paragraph");
    }
}
