/*
 * Provides one process-wide service container, created eagerly when the class loads and returned
 * by every getInstance call; its version is always 0.
 */
package com.garnelix.harmony.common.services;

/**
 * Singleton root service.
 */
public class ServiceManager extends AbstractService {

    private static final ServiceManager INSTANCE = new ServiceManager();

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * @see com.garnelix.harmony.common.services.IService#getVersion()
     */
    public int getVersion() {
        return 0;
    }

}
