package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.model.identity.typesafe.TypeSafeStringID;

/**
 * Profile select entry: the referenced group or rule ID, held by TypeSafeStringID, plus a selected
 * flag fixed at construction.
 */
public class XCCDFGroupOrRuleSelector extends TypeSafeStringID
{
	/**
	 * Constructor.
	 *
	 * @param ID       ID identifying the rule or group referenced by this object.
	 * @param selected Whether the referenced element is selected.
	 */
	public XCCDFGroupOrRuleSelector(String ID, boolean selected)
	{
		super(ID);
		m_selected = selected;
	}

	/**
	 * Indicates whether this item is selected.
	 * <p/>
	 * @return Whether this item is selected.
	 */
	public boolean isSelected()
	{
		return m_selected;
	}

	public final boolean m_selected;
}
