/*
 * Wraps a JAXB XCCDF 1.2 Value so it can be read and edited through the generic value-item
 * interface, with most getters and setters passing straight to the wrapped object. Construction
 * runs init once, which fixes the default value from the value entries. getValue looks a selector
 * up in those same entries and falls back to that default, while getSelectors exposes only the
 * named entries as a map. Cloning copies the Value field by field and wraps the copy in a new
 * proxy under the same parent.
 */
package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFValueItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.model.scap.jaxb.xccdf12.Group;
import com.belbeno.model.scap.jaxb.xccdf12.SelChoicesType;
import com.belbeno.model.scap.jaxb.xccdf12.SelComplexValueType;
import com.belbeno.model.scap.jaxb.xccdf12.SelNumType;
import com.belbeno.model.scap.jaxb.xccdf12.SelStringType;
import com.belbeno.model.scap.jaxb.xccdf12.UriRefType;
import com.belbeno.model.scap.jaxb.xccdf12.Value;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XCCDFValueItem12Proxy extends XCCDFItem12Proxy<Value> implements IXCCDFValueItemProxy<Value>
{
	/**
	 * Set only in init, so it reflects the value entries as they were when the proxy was built.
	 */
	private String m_defaultValue;
	
	public XCCDFValueItem12Proxy(Value item, IXCCDFGroupItemProxy<Group> parent) throws XCCDFParsingException
	{
		super(item, parent);
		// init throws XCCDFParsingException when the Value has no value entries, so construction
		// fails for such a Value.
		init();
	}

	@Override
	public void setItemID(String itemID)
	{
		m_item.setMValueTypeID(itemID);
	}

	@Override
	public String getItemID()
	{
		return m_item.getMValueTypeID();
	}

	@Override
	public Map<String,String> getSelectors()
	{
		// Keys are stored exactly as written, unlike the case-insensitive lookup in getValue; with
		// duplicate selectors the later entry replaces the earlier one in the map.
		Map<String,String> selectors = new HashMap<String, String>();

		for (Object obj : m_item.getValuesAndComplexValues())
		{
			String selectorName = null;
			String value = null;

			if (obj instanceof SelStringType)
			{
				SelStringType sst = (SelStringType)obj;
				selectorName = sst.getSelector();
				value = sst.getValue();
			}
			else if (obj instanceof SelComplexValueType)
			{
				// Only the first item of a complex value is used
				SelComplexValueType sst = (SelComplexValueType)obj;
				selectorName = sst.getSelector();
				value = sst.getItems().get(0);
			}
			
			// Entries with a null or empty selector are the default entry, so they are left out of
			// the map and are reached through getDefaultValue instead.
			if (selectorName != null && !selectorName.isEmpty() && value != null)
			{
				selectors.put(selectorName, value);
			}
		}
		
		return selectors;
	}
	
	@Override
	public String getType()
	{
		return "Value";
	}

	@Override
	public void setOperator(String operator)
	{
		m_item.setOperator(operator);

	}

	@Override
	public String getOperator()
	{
		return m_item.getOperator();
	}

	@Override
	public String getValueType()
	{
		return m_item.getType();
	}


	@Override
	public String getValue(String selector)
	{
		// A null selector asks for the default; with entries strict=8 and an unselected 6,
		// getValue(null) gives 6, getValue("STRICT") gives 8 and getValue("lax") falls back to 6.
		if (selector == null)
		{
			return m_defaultValue;
		}
		else
		{
			// Scans in list order and returns the first match, so duplicate selectors resolve to
			// the earlier entry here but to the later one in getSelectors.
			for (Object valObj : m_item.getValuesAndComplexValues())
			{
				if (valObj instanceof SelStringType)
				{
					SelStringType sst = (SelStringType)valObj;
					if (selector.equalsIgnoreCase(sst.getSelector()))
					{
						return sst.getValue();
					}
				}
				else if (valObj instanceof SelComplexValueType)
				{
					SelComplexValueType sst = (SelComplexValueType)valObj;
					if (selector.equalsIgnoreCase(sst.getSelector()))
					{
						return sst.getItems().get(0);
					}
				}
			}

			// No match for the user selector
			return m_defaultValue;
		}
	}

	@Override
	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	@Override
	public List<SelChoicesType> getChoices()
	{
		return m_item.getChoices();
	}

	@Override
	public List<UriRefType> getSources()
	{
		return m_item.getSources();
	}

	@Override
	public List<Object> getDefaults()
	{
		return m_item.getDefaultsAndComplexDefaults();
	}

	@Override
	public List<SelNumType> getLowerBounds()
	{
		return m_item.getLowerBounds();
	}

	@Override
	public List<SelNumType> getUpperBounds()
	{
		return m_item.getUpperBounds();
	}

	@Override
	public List<SelStringType> getMatches()
	{
		return m_item.getMatches();
	}
	
	@Override
	public void setInterfaceHint(String hint)
	{
		m_item.setInterfaceHint(hint);
	}

	@Override
	public String getInterfaceHint()
	{
		return m_item.getInterfaceHint();
	}
	
	@Override
	public void setInteractive(boolean value)
	{
		m_item.setInteractive(value);
	}

	@Override
	public boolean isInteractive()
	{
		return m_item.isInteractive();
	}
		
	@Override
	public Value cloneProxiedItem()
	{
		// The lists are filled with addAll, so the clone holds the same element objects as the
		// original rather than copies of them.
		Value clone = new Value();
		
		Value orig = getProxiedItem();
		
		super.cloneItemHelper(clone, orig);
		
		clone.setMValueTypeID(orig.getMValueTypeID());
		clone.getValuesAndComplexValues().addAll(orig.getValuesAndComplexValues());
		clone.getDefaultsAndComplexDefaults().addAll(orig.getDefaultsAndComplexDefaults());
		clone.getMatches().addAll(orig.getMatches());
		clone.getLowerBounds().addAll(orig.getLowerBounds());
		clone.getUpperBounds().addAll(orig.getUpperBounds());
		clone.getChoices().addAll(orig.getChoices());
		clone.getSources().addAll(orig.getSources());
		clone.setType(orig.getType());
		clone.setOperator(orig.getOperator());
		clone.setInteractive(orig.isInteractive());
		clone.setInterfaceHint(orig.getInterfaceHint());
		
		return clone;
	}	

	@Override
	public IXCCDFItemProxy<Value> cloneProxy() throws XCCDFParsingException
	{
		Value clonedItem = cloneProxiedItem();
		// Wrapping the clone runs init again, so the new proxy recomputes its default from the
		// copied entries and can throw as the constructor does.
		IXCCDFItemProxy<Value> clone = new XCCDFValueItem12Proxy(clonedItem, getParent());
		return clone;
	}
	

	/**
	 * Takes the first entry whose selector is null or empty; the m_defaultValue == null test stops
	 * later unselected entries from replacing it.
	 */
	private void init() throws XCCDFParsingException
	{
		for (Object obj : m_item.getValuesAndComplexValues())
		{
			if (obj instanceof SelStringType)
			{
				SelStringType sst = (SelStringType)obj;
				if ( (sst.getSelector() == null || sst.getSelector().isEmpty()) && m_defaultValue == null)
				{
					m_defaultValue = sst.getValue();
				}
			}
			else if (obj instanceof SelComplexValueType)
			{
				SelComplexValueType sst = (SelComplexValueType)obj;
				if ( (sst.getSelector() == null || sst.getSelector().isEmpty()) && m_defaultValue == null)
				{
					m_defaultValue = sst.getItems().get(0);
				}
			}
		}
		
		// Without an unselected entry the first entry wins, so a=1 followed by b=2 gives a default
		// of 1; an empty list is rejected with NO_VALUE_IN_VALUE.
		if (m_defaultValue == null)
		{
			if (m_item.getValuesAndComplexValues().isEmpty())
			{
				throw new XCCDFParsingException("XCCDF Parsing Error: A XCCDF Value "
								+ getItemID() + " must have at least one value.", 
								XCCDFParsingException.ErrorCode.NO_VALUE_IN_VALUE, getItemID());
			}
			else
			{
				// No default so we use the first value
				Object valObj = m_item.getValuesAndComplexValues().get(0);
				
				if (valObj instanceof SelStringType)
				{
					m_defaultValue = ((SelStringType)valObj).getValue();
				}
				else
				{
					m_defaultValue = ((SelComplexValueType)valObj).getItems().get(0);
				}
			}
		}
	}
}
