/*
 * Declares a list item container that may start with one given child; further children come
 * through addChild.
 */
package com.belbeno.doc;

public class ListItem extends DocElement
{
    /**
     * @param content the first child of the item, or null for an empty item.
     */
    public ListItem(IDocElement content)
    {
        super("ListItem");
        if (content != null)
            addChild(content);
    }
}
