package com.belbeno.assessment.policy.scan.asset.config.collectingservice;

import com.belbeno.assessment.policy.scan.asset.config.api.IAssetConfigCollector;
import com.belbeno.assessment.policy.scan.asset.config.api.IAssetConfigDatum;
import com.belbeno.net.INetworkService;
import com.belbeno.net.IService;
import com.belbeno.net.ISessionEndpoint;

/**
 * 
 * A collecting service is a wrapper for a service that forwards collected asset
 * configuration to an asset configuration collector. A collecting service
 * is immutable, meaning the internal state of the wrapper will never change.
 * 
 */
public abstract class CollectingService implements ICollectingService, INetworkService {

    /**
     * Constructs a decorator for a network service. The service collects asset configuration
     * data when the asset configuration collector is enabled (see {@link IAssetConfigCollector#isEnabled()}).
     * When the provided collector is <code>null</code> asset configuration data is not persisted.
     * 
     * @param assetConfigCollector
     *      The optional asset configuration collector responsible for persisting runtime configuration 
     *      collected during vulnerability checks.
     * @param endpoint
     *      The endpoint on which asset configuration data is collected.
     */
    public CollectingService(IAssetConfigCollector assetConfigCollector, ISessionEndpoint endpoint) {
        // A null collector is allowed and turns collection off. The endpoint is passed unchanged
        // to every collectData call.
        m_assetConfigCollector = assetConfigCollector;
        m_endpoint = endpoint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void collectAssetConfig(IAssetConfigDatum assetConfigDatum, IService service) {
        // Going through isAssetConfigCollectionEnabled guards against a null collector. The
        // collector's isEnabled is read again on every call, so collection can start or stop
        // without changing this wrapper.
        if (isAssetConfigCollectionEnabled()) {
            m_assetConfigCollector.collectData(assetConfigDatum, service, m_endpoint);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAssetConfigCollectionEnabled() {
        // The null check must come first. Short-circuit evaluation keeps isEnabled from being
        // called on a null collector.
        return (m_assetConfigCollector != null && m_assetConfigCollector.isEnabled());
    }
    
    /**
     * Returns the endpoint that the collecting service operates on.
     * 
     * @return
     *      The endpoint on which checks using this collecting service operate on.
     */
    public ISessionEndpoint getEndpoint() {
        return m_endpoint;
    }

    /** The asset configuration collector, may be <code>null</code>. */
    private final IAssetConfigCollector m_assetConfigCollector;
    
    /** The endpoint on which asset configuration data is collected. */
    private final ISessionEndpoint m_endpoint;
}
