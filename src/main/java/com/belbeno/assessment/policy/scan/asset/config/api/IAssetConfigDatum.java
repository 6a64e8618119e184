package com.belbeno.assessment.policy.scan.asset.config.api;

import com.belbeno.framework.plugin.oval.result.OvalItem;

/**
 * A datum is a single piece of data that is collected regarding a target.
 * 
 */
public interface IAssetConfigDatum {

    /**
     * Converts the provided asset config into an OVAL item. It makes sense to cache
     * the result of this method somewhere as it may be called multiple times to
     * persist the asset config datum.
     * 
     * @return
     *      The non-null OVAL item for the asset config datum collected.
     * @throws Exception
     *      Thrown when anything goes wrong building the OVAL item.
     */
    OvalItem getOVALItem() throws Exception;
    
    /**
     * Returns the type of data that is being collected, currently the set of data types are
     * limited to registry, file, remote execution, file_content, and wql data types.
     * 
     * @return 
     *      The non-null type of data that has been collected.
     */
    AssetConfigDatumTypeEnum getType();
    
}
