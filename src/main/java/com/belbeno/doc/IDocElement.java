/*
 * Defines the tree node shared by the document model, the exporter and the reader, which rebuilds
 * nodes by tag name.
 */
package com.belbeno.doc;

/**
 * A node of a proof document. DocumentExporter writes it as an XML element named by getTagName().
 */
public interface IDocElement
{
    void addChild(IDocElement child);

    java.util.List<IDocElement> getChildren();

    String getTagName();
}
