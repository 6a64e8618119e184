/*
 * Wraps an XCCDF 1.1.4 Value and resolves the value to use for a given selector. The constructor
 * runs init, which fixes the default value once from the Value's entries. That default is the
 * entry with no selector, or else the first entry, and init raises parsing errors for two
 * unselected entries or for none at all. getValue and getSelectors read the entries live, while
 * the default stays as computed. cloneProxy copies the JAXB item and wraps the copy under the same
 * parent, which runs init again.
 */
package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFValueItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.model.scap.jaxb.xccdf114.Group;
import com.belbeno.model.scap.jaxb.xccdf114.SelChoicesType;
import com.belbeno.model.scap.jaxb.xccdf114.SelNumType;
import com.belbeno.model.scap.jaxb.xccdf114.SelStringType;
import com.belbeno.model.scap.jaxb.xccdf114.UriRefType;
import com.belbeno.model.scap.jaxb.xccdf114.Value;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XCCDFValueItem114Proxy extends XCCDFItem114Proxy<Value> implements IXCCDFValueItemProxy<Value> {

	/**
	 * Set only by init. Later edits to the Value's entries do not change it.
	 */
	private String m_defaultValue;

	public XCCDFValueItem114Proxy(Value item,
			IXCCDFGroupItemProxy<Group> parent) throws XCCDFParsingException {
		super(item, parent);

		// init runs after super so that m_item and getItemID are already available.
		init();
	}
	
	@Override
	public Map<String, String> getSelectors() {
		// A new map is built on every call. Entries with a null or empty selector, or with a null
		// value, are skipped. When two entries share a selector, the later one overwrites the
		// earlier.
		Map<String, String> selectors = new HashMap<String, String>();
		for (SelStringType selector : m_item.getValues()) {
			String selectorName = selector.getSelector();
			if (selectorName != null && !selectorName.isEmpty() && (selector.getValue() != null)) {
				selectors.put(selectorName, selector.getValue());
			}
		}
		
		return selectors;
	}

	@Override
	public String getType() {
		return "Value";
	}

	@Override
	public void setOperator(String operator) {
		m_item.setOperator(operator);
	}

	@Override
	public String getOperator() {
		return m_item.getOperator();
	}

	@Override
	public String getValueType() {
		return m_item.getType();
	}

	@Override
	public String getValue(String selector) {
		if (selector == null)
			return m_defaultValue;

		for (SelStringType sst : m_item.getValues()) {
			// Matching ignores case and returns the first matching entry. A matching entry whose
			// value is null returns null rather than the default.
			if (selector.equalsIgnoreCase(sst.getSelector())) {
				return sst.getValue();
			}
		}
		// With no matching selector, the default is returned. For example, asking for "high" when
		// only "low" exists yields the default.
		return m_defaultValue;
	}

	@Override
	public String getDefaultValue() {
		return m_defaultValue;
	}
	
	@Override
	public List<SelChoicesType> getChoices() {
		return m_item.getChoices();
	}
	
	@Override
	public List<UriRefType> getSources() {
		return m_item.getSources();
	}
	
	@Override
	public List<SelStringType> getDefaults() {
		return m_item.getDefaults();
	}
	
	@Override
	public List<SelNumType> getLowerBounds() {
		return m_item.getLowerBounds();
	}
	
	@Override
	public List<SelNumType> getUpperBounds() {
		return m_item.getUpperBounds();
	}
	
	@Override
	public List<SelStringType> getMatches() {
		return m_item.getMatches();
	}
	
	@Override
	public void setInterfaceHint(String hint) {
		m_item.setInterfaceHint(hint);
	}
	
	@Override
	public String getInterfaceHint() {
		return m_item.getInterfaceHint();
	}
	
	@Override
	public void setInteractive(boolean value) {
		m_item.setInteractive(value);
	}
	
	@Override
	public boolean isInteractive() {
		return m_item.isInteractive();
	}

	@Override
	public Value cloneProxiedItem() {
		Value clone = new Value();
		Value orig = getProxiedItem();
		super.cloneItemHelper(clone, orig);
		
		// The lists are copied by adding the same element objects, so the clone and the original
		// share their SelStringType, SelNumType and other entries.
		clone.getValues().addAll(orig.getValues());
		clone.getDefaults().addAll(orig.getDefaults());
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
	public IXCCDFItemProxy<Value> cloneProxy() throws XCCDFParsingException {
		Value clonedItem = cloneProxiedItem();
		// Building the new proxy reruns init on the cloned Value. The clone's default is therefore
		// recomputed, and the clone can throw the same parsing errors.
		IXCCDFItemProxy<Value> clone = new XCCDFValueItem114Proxy(clonedItem, getParent());
		return clone;
	}
	
	private void init() throws XCCDFParsingException {
		for (SelStringType sst : m_item.getValues()) {
			// An entry with a null or empty selector counts as the default. For example, the
			// entries (null,"5") and ("strict","10") give the default "5".
			if ((sst.getSelector() == null) || sst.getSelector().isEmpty()) {
				if (m_defaultValue == null) {
					m_defaultValue = sst.getValue();
				} else {
					// A second unselected entry is rejected, because only one default may exist.
					throw new XCCDFParsingException("The value " + getItemID() + " must have a default value if the selector tag is omitted.", XCCDFParsingException.ErrorCode.VALUE_SELECTOR_TAG, getItemID());
				}
			}
		}
		
		if (m_defaultValue == null) {
			if (!m_item.getValues().isEmpty()) {
				// With no unselected entry, the first entry's value becomes the default even
				// though it has a selector. For example, ("strict","10") followed by ("lax","1")
				// gives "10".
				m_defaultValue = m_item.getValues().get(0).getValue();
			} else {
				// A Value with no entries at all cannot have a default and fails parsing.
				throw new XCCDFParsingException("XCCDF Parsing Error: A XCCDF Value " + getItemID() + " must have at least one value.", XCCDFParsingException.ErrorCode.NO_VALUE_IN_VALUE, getItemID());
			}
		}
	}

}
