/*
 * Lets an object's ID be read and replaced; the type parameter fixes the ID type.
 */
package com.belbeno.framework.plugin;

/**
 * Something described by checks (such as a policy rule), identified by an ID of type T.
 */
public interface IDescriptor<T>
{
    T getID();

    void setID(T id);
}
