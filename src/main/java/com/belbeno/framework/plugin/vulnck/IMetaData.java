package com.belbeno.framework.plugin.vulnck;

/**
 * A metadata reference of a check (see MetaDataParser).
 */
public interface IMetaData
{
}
