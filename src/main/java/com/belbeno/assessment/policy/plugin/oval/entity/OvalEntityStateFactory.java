/*
 * Exposes one shared factory instance through the static parseEntity, which delegates to the
 * inherited parse. The only behaviour this subclass changes is reading an entity's check
 * attribute, which it parses with OvalCheckEnumeration.parseNodeValue.
 */
package com.belbeno.assessment.policy.plugin.oval.entity;

import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.plugin.vulnck.CheckParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OvalEntityStateFactory extends OvalEntityFactory
{
	public static OvalEntityBaseType parseEntity(ICheckParseContext parseContext, Element element) throws CheckParseException
	{
		return THIS.parse(parseContext, element);
	}

	@Override
	protected OvalCheckEnumeration getEntityCheck(Node attribute, Element element) throws CheckParseException
	{
		return OvalCheckEnumeration.parseNodeValue(attribute, element);
	}
	
	protected OvalEntityStateFactory()
	{
	}
	
	/**
	 * Created once at class load and shared by every parseEntity call; this class declares no
	 * other fields.
	 */
	private static final OvalEntityStateFactory THIS = new OvalEntityStateFactory();
}
