package com.belbeno.assessment.policy.scan.asset.config.collectingservice;

import com.belbeno.assessment.policy.scan.asset.config.api.IAssetConfigDatum;
import com.belbeno.net.IService;

/**
 * In order to document all asset configuration requests the ICollectingService enables
 * asset configuration collection. When the collector is not running asset configuration
 * calls to {@link #collectAssetConfig} are ignored.
 * 
 */
public interface ICollectingService extends IService {

    /**
     * Examines the state of the asset configuration collector to determine if further
     * asset configuration collection is necessary.
     * 
     * @return
     *      <code>true</code> when asset configuration collection is enabled, <code>false</code> otherwise.
     */
    boolean isAssetConfigCollectionEnabled();
    
    /**
     * Collects the provided asset configuration data based on the state of
     * <code>isAssetConfigCollectionEnabled</code>.
     * 
     * @param asset
     *      The IAssetConfigData to collect.
     * @param service
     *      The service used to communicate with a target.
     *      
     */
    void collectAssetConfig(IAssetConfigDatum asset, IService service);
    
}
