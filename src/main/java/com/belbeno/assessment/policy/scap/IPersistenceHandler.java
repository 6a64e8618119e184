package com.belbeno.assessment.policy.scap;

import java.io.IOException;

/**
 * Receives translated items; the implementation decides where and how they are stored.
 */
public interface IPersistenceHandler<T> {

	/**
	 * The same item may be saved again, so an implementation must overwrite what it wrote before.
	 */
	public void save(T persistentItem) throws IOException;
	
	 /**
     * When performing many operations on a Content Service you may need to guarantee exclusive access.
     * This is called concurrent write locking. You may either
     * implement the exclusive locking just on the write path, or you may lock
     * on reads as well.  This depends on your Content Service implementation
     *
     * writeLock() and writeUnlock() need not be on the same physical object, but they must correspond
     */    public void writeLock();

    /**
     * When performing many operations on a Content Service you may need to guarantee exclusive access.
     * This is called concurrent write locking. You may either
     * implement the exclusive locking just on the write path, or you may lock
     * on reads as well.  This depends on your Content Service implementation
     *
     * writeLock() and writeUnlock() need not be on the same physical object, but they must correspond
     */    public void writeUnlock();
}
