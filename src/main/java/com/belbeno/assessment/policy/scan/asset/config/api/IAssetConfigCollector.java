package com.belbeno.assessment.policy.scan.asset.config.api;

import com.belbeno.net.IService;
import com.belbeno.net.ISessionEndpoint;

/**
 * An asset configuration collector persists asset configuration to
 * some data store backend. The collector must be able to satisfy concurrency
 * requests - meaning that multiple callers may use the collector concurrently.
 * 
 */
public interface IAssetConfigCollector {

    /**
     * Reports whether asset config collection is enabled. When this method returns <code>false</code>
     * any calls the <code>collectData</code> simply return without taking action.
     * 
     * @return
     *      <code>true</code> when data collection is enabled, <code>false</code> otherwise.
     */
    boolean isEnabled();
    
    /**
     * This method is responsible for storing the asset configuration data
     * to some data store backend.
     * 
     * @param assetConfigDatum
     *      the asset configuration data to be archived to the asset
     *      configuration collector.
     * @param service
     *      The service used to communicate with the target endpoint.
     * @param sessionEndpoint
     *      The endpoint whose configuration data is saved, only used to
     *      include identifying attributes in the data store saving asset configuration.
     */
    void collectData(IAssetConfigDatum assetConfigDatum, IService service, ISessionEndpoint sessionEndpoint);
    
    /**
     * Closes any connections to the backend.
     * 
     */
    void close();
    
}
