package com.belbeno.assessment.policy.scap;

import com.belbeno.model.scap.ValidatorException;

import java.io.Reader;

/**
 * Any content which can be translated into a series of PCK's must implement this interface.  
 * <p> Any implementation of this interface must define what it means to "translate" 
 * SCAP content and what the output is.  This interface
 * makes no guarantees about the class of the output or where it is stored.
 *
 * @param <T>
 * @param <S>
 */
public interface ITranslateableContent<T, S> {

    /**
     * Must return the top level XML element of the content 
     */
	public T getContentRoot();

	/**
	 * Translates and writes the content to the passes persistence handler
	 * The persistance handler is responsible for overwritting
	 * the pck's already written
	 * 
	 * @param persistence
	 * @return number of PCK files written
	 * @throws TranslatorException 
	 */
	public abstract int translate(IPersistenceHandler<S> persistence, String checkPath, int frameworkId) throws TranslatorException;

	/**
	 * Translates and writes the content to the passes persistence handler
	 * The persistance handler is responsible for overwritting
	 * the pck's already written
	 * @param persistence
	 * @return number of PCK files written
	 * @throws TranslatorException 
	 */
	public abstract int translate(IPersistenceHandler<S> persistence, String checkPath, String localSourceAlias, int frameworkId) throws TranslatorException;
	
    /**
     * Parses SCAP content from the reader so that it can be translated later. Content that fails
     * validation is rejected with ValidatorException.
     */
    public abstract void loadContent(Reader scapContent) throws ValidatorException;

}
