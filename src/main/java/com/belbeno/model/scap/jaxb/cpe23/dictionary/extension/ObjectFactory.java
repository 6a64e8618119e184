/*
 * JAXB registry that lets a context path include this package; its factory method creates an empty
 * Cpe23Item.
 */
package com.belbeno.model.scap.jaxb.cpe23.dictionary.extension;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registers the package's classes for a JAXB context path.
 */
@XmlRegistry
public class ObjectFactory
{
    public Cpe23Item createCpe23Item()
    {
        return new Cpe23Item();
    }
}
