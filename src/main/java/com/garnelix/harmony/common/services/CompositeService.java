package com.garnelix.harmony.common.services;

/**
 * CompositeService is the combination of other services
 */
public class CompositeService extends AbstractService {

    /**
     * @see com.garnelix.harmony.common.services.IService#getVersion()
     */
    public int getVersion() {
        // Reports version 0, like ServiceManager.
        return 0;
    }

}
