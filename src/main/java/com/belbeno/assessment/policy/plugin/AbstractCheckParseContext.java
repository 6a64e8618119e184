/*
 * Parses check-related DOM elements by looking up a handler in the handler manager by the
 * element's tag name. For OVAL objects and states the lookup also uses the schema_namespace
 * attribute. The handler parses the element with this context passed in, so it can call back into
 * these methods for nested elements, and the result goes through one intern pool shared by every
 * call. A string stack tracks nested enumeration contexts, and callers must pair each push with a
 * pop. The protected getCached hooks let subclasses change how tests, values and metadata are
 * pooled.
 */
package com.belbeno.assessment.policy.plugin;

import com.belbeno.framework.plugin.ICheckHandler;
import com.belbeno.framework.plugin.ICheckParseContext;
import com.belbeno.framework.plugin.IHandlerManager;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalObjectType;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.oval.IOvalStateType;
import com.belbeno.framework.plugin.oval.variables.IOvalComponentGroup;
import com.belbeno.framework.plugin.oval.variables.IOvalComponentGroupType;
import com.belbeno.framework.plugin.oval.variables.IOvalVariable;
import com.belbeno.framework.plugin.oval.variables.IOvalVariableType;
import com.belbeno.framework.plugin.vulnck.IMetaData;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.framework.plugin.vulnck.IValue;
import com.belbeno.framework.plugin.vulnck.IValueCheckHandler;
import com.belbeno.framework.plugin.vulnck.IValueComparator;
import com.belbeno.framework.plugin.vulnck.IValueHandler;
import com.belbeno.framework.plugin.vulnck.IValueTest;
import com.belbeno.framework.plugin.vulnck.MetaDataParseException;
import com.belbeno.framework.plugin.vulnck.MetaDataParser;
import com.belbeno.framework.plugin.vulnck.ValueParseException;
import com.belbeno.framework.plugin.vulnck.ValueTestParseException;
import com.belbeno.plugin.vulnck.CheckParseException;
import com.belbeno.plugin.vulnck.TestParseException;
import com.belbeno.util.InternPool;

import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Element;

/**
 * ICheckParseContext implementation using the Handler Manager to parse
 * individual checks.
 * 
 * This class performs stateless parsing and all Intern Pooling operations.  If caching is
 * required capability can be extended to allow it.
 */
public abstract class AbstractCheckParseContext implements ICheckParseContext {

    /**
     * The cast to T is unchecked, because erasure leaves no runtime check at this point.
     */
    @SuppressWarnings("unchecked")
    public <T> T intern(T t) {
        return (T) m_internPool.intern(t);
    }

    @Override
    public ITest parseTest(Element eCheck) throws TestParseException {
        // Handler lookup uses only the tag name; getCachedVulnTest then routes the parsed test
        // through the pool by default.
        ICheckHandler handler = m_handlerMgr.getHandler(eCheck.getTagName());
        return getCachedVulnTest(handler.parseTest(this, eCheck));
    }

    @Override
    public IValueTest parseValueTest(Element eValueTest) throws ValueTestParseException {
        IValueCheckHandler handler = m_handlerMgr.getValueCheckHandler(eValueTest.getTagName());
        return getCachedValueTest(handler.parseValueTest(this, eValueTest));
    }

    @Override
    public IValue parseValue(Element eValue) throws ValueParseException {
        IValueHandler handler = m_handlerMgr.getValueHandler(eValue.getTagName());
        return getCachedValue(handler.parseValue(this, eValue));
    }

    @Override
    public Set<IMetaData> parseMetaData(Element eElem) throws MetaDataParseException {
        // Without a metadata parser this returns null, not an empty set, so callers must check for
        // null.
        if (m_metaDataParser == null) {
            return null;
        }
        return getCachedMetaData(m_metaDataParser.parseMetaData(this, eElem));
    }

    @Override
    public IValueComparator getValueComparator(String name) {
        return m_handlerMgr.getValueComparator(name);
    }

    @Override
    public IOvalComponentGroup parseOvalComponentGroup(Element element) throws CheckParseException {
        IOvalComponentGroupType handler = m_handlerMgr.getOvalComponentGroupHandler(element.getTagName());
        return intern(handler.parse(this, element));
    }

    @Override
    public IOvalObject parseOvalObject(Element element) throws CheckParseException {
        // Because the lookup takes the tag name and the schema_namespace value together, one tag
        // can map to different handlers in different namespaces.
        IOvalObjectType handler = m_handlerMgr.getOvalObjectHandler(element.getTagName(), element.getAttribute("schema_namespace"));
        return intern(handler.parse(this, element));
    }

    @Override
    public IOvalState parseOvalState(Element element) throws CheckParseException {
        IOvalStateType handler = m_handlerMgr.getOvalStateHandler(element.getTagName(), element.getAttribute("schema_namespace"));
        return intern(handler.parse(this, element));
    }

    @Override
    public IOvalVariable parseOvalVariable(Element element) throws CheckParseException {
        // XXX: do we need a namespace? on OVAL object we do, so namespace might be required here in the future. Check this later.
        IOvalVariableType handler = m_handlerMgr.getOvalVariableHandler(element.getTagName());
        // Unlike objects and states, variables are looked up by tag name alone.
        return intern(handler.parse(this, element));
    }

    /**
     * Clears the intern pool.  Use with caution!
     */
    public void clearInternPool() {
        // Swaps in a new pool of the initial size; objects already returned stay with their
        // holders, and later parses are interned against the new pool only.
        m_internPool = new InternPool(INITIAL_INTERN_POOL_SIZE);
    }

    @Override
    public void pushEnumerationContext(String enumCxt) {
        // The stack belongs to this context instance, so nesting is tracked per parse context.
        m_stack.push(enumCxt);
    }

    @Override
    public void popEnumerationContext() {
        // Popping an empty stack throws EmptyStackException, and so does peekEnumerationContext,
        // so callers test isEnumerationContext first.
        m_stack.pop();
    }

    @Override
    public String peekEnumerationContext() {
        return m_stack.peek();
    }

    @Override
    public boolean isEnumerationContext() {
        // True once at least one enumeration context has been pushed and not yet popped; both
        // tests express the same condition.
        return (m_stack.size() > 0 && !m_stack.isEmpty());
    }

    // Constructor for subclasses - enforce the meta data be specified
    protected AbstractCheckParseContext(IHandlerManager handlerMgr, MetaDataParser metadataParser) {
        m_handlerMgr = handlerMgr;
        m_metaDataParser = metadataParser;
        // The metadata parser may be null, which makes parseMetaData return null.
        m_internPool = new InternPool(INITIAL_INTERN_POOL_SIZE);
    }

    /**
     * Overridable hook: the default sends each parsed result through intern, and a subclass can
     * substitute its own caching.
     */
    protected ITest getCachedVulnTest(ITest t) {
        return intern(t);
    }

    protected IValueTest getCachedValueTest(IValueTest t) {
        return intern(t);
    }

    protected IValue getCachedValue(IValue v) {
        return intern(v);
    }

    protected Set<IMetaData> getCachedMetaData(Set<IMetaData> md) {
        return intern(md);
    }

    private IHandlerManager m_handlerMgr;
    /**
     * Pool shared by every parse call on this instance; clearInternPool replaces it as a whole.
     */
    private InternPool m_internPool;
    private MetaDataParser m_metaDataParser;

    /** Initial size of the intern pool for parsing. */
    private static final int INITIAL_INTERN_POOL_SIZE = 20000;

    /**
     * Enumeration context names, with the innermost on top.
     */
    private Stack<String> m_stack = new Stack<>();
}
