package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.model.scap.IValidator;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CheckType;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.CpeItem;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.extension.Cpe23Item;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.extension.DeprecatedInfoType;
import com.belbeno.model.scap.jaxb.cpe23.dictionary.extension.DeprecationType;
import com.belbeno.nex.nsc.asset.cpe.xml.CPE23DeprecatedBy;
import com.belbeno.nex.nsc.asset.cpe.xml.CPE23Deprecation;
import com.belbeno.nex.nsc.asset.cpe.xml.CPE23Item;
import com.belbeno.nex.nsc.asset.cpe.xml.CPECheckRef;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEDeprecationTypeEnumeration;
import com.belbeno.nex.nsc.asset.cpe.xml.CPEItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Base for benchmark proxies. T is the proxied benchmark and S is the type proxied by its profile
 * proxies.
 */
public abstract class BaseXCCDFBenchmarkProxy<T, S> extends BaseXCCDFProxy<T>
implements IXCCDFBenchmarkProxy<T, S>
{
	/**
	 * Constructor.
	 *
	 * @param benchmark Benchmark.
	 */
	public BaseXCCDFBenchmarkProxy(final T benchmark)
	{
		super(benchmark);

		// This runs after this class's field initializers, so m_enabledScoringModels already
		// exists. It runs before any subclass field initializer or constructor body, so overrides
		// must not rely on subclass state.
		initializeEnabledScoringModels();
	}

	protected abstract void initializeEnabledScoringModels();

	/**
	 * Returns a new CPEItem object.
	 * <p/>
	 * @param cpeItem Input CpeItem object to copy.
	 * @return        New CPEItem object.
	 */
	public static CPEItem newCPEItem(final CpeItem cpeItem)
	{
		// Copies the name, the deprecated flag and the checks. A null or empty check list gives an
		// empty reference list, never null.
		String cpeName = cpeItem.getName();
		boolean isDeprecated = cpeItem.isDeprecated();
		List<CheckType> checks = cpeItem.getChecks();

		List<CPECheckRef> cpeCheckRefs = new ArrayList<>();
		if (checks != null && !checks.isEmpty())
		{
			for (CheckType check : checks)
				cpeCheckRefs.add(new CPECheckRef(check.getHref(), check.getSystem(), check.getValue()));
		}
		return new CPEItem(cpeName, isDeprecated, cpeCheckRefs);
	}

	/**
	 * Returns a new CPEItem object.
	 * <p/>
	 * @param cpeItem                 Input CpeItem object to copy.
	 * @param cpeDictionaryValidator  Validator to unmarshall elements that are anies.
	 * @return                        New CPEItem object.
	 * @throws ValidatorException     Thrown when unmarshalling objects witin anies.
	 */
	public static CPEItem newCPEItem(final CpeItem cpeItem, final IValidator cpeDictionaryValidator) throws ValidatorException
	{
		// The plain copy is built first. Each any element is then unmarshalled, and only results
		// that are Cpe23Item are converted; other objects are ignored. A ValidatorException on any
		// element ends the loop and propagates.
		CPEItem cpe = newCPEItem(cpeItem);
		List<Element> anies = cpeItem.getAnies();
		if (anies != null && !anies.isEmpty())
		{
			for (Element any : anies)
			{
				Object cpe23Item = cpeDictionaryValidator.unmarshal(any);
				if (cpe23Item instanceof Cpe23Item)
				{
					Cpe23Item unmarshalledCpe23Item = (Cpe23Item)cpe23Item;
					cpe.setCPE23Item(newCPE23Item(unmarshalledCpe23Item));
				}
			}
		}
		return cpe;
	}

	/**
	 * Returns a new CPE23Item object.
	 * <p/>
	 * @param cpe23Item Input Cpe23Item object to copy.
	 * @return          New CPE23Item object.
	 */
	private static CPE23Item newCPE23Item(final Cpe23Item cpe23Item)
	{
        String cpe23Name = cpe23Item.getName();
        List<DeprecationType> deprecations = cpe23Item.getDeprecations();
        List<CPE23Deprecation> cpe23Deprecations = new ArrayList<>();
        if (deprecations != null && !deprecations.isEmpty())
        {
        	for (DeprecationType deprecation : deprecations)
        	   cpe23Deprecations.add(newCPE23Deprecation(deprecation));
        }
        return new CPE23Item(cpe23Name, cpe23Deprecations);
	}

	/**
	 * Returns a new CPE23Deprecation object.
	 * <p/>
	 * @param deprecation Input DeprecationType object to copy.
	 * @return            New CPE23Deprecation object.
	 */
	private static CPE23Deprecation newCPE23Deprecation(final DeprecationType deprecation)
	{
		// Every deprecation must carry a date; it is kept as its string form.
		String cpe23DeprecationDate = deprecation.getDate().toString();
		List<DeprecatedInfoType> deprecatedBies = deprecation.getDeprecatedBies();
		List<CPE23DeprecatedBy> deprecatedBy = new ArrayList<>();
		if (deprecatedBies != null && !deprecatedBies.isEmpty())
		{
			// Each deprecated-by type string goes through CPEDeprecationTypeEnumeration.parse
			// before it is copied.
			for (DeprecatedInfoType deprecatedInfo : deprecatedBies)
				deprecatedBy.add(new CPE23DeprecatedBy(CPEDeprecationTypeEnumeration.parse(deprecatedInfo.getType()), deprecatedInfo.getName()));
		}
		return new CPE23Deprecation(cpe23DeprecationDate, deprecatedBy);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isScoringModelEnabled(final String scoreSystem)
	{
		// Exact, case-sensitive match against the names that initializeEnabledScoringModels put in
		// the set.
		return m_enabledScoringModels.contains(scoreSystem);
	}

	protected Set<String> m_enabledScoringModels = new HashSet<>();
}
