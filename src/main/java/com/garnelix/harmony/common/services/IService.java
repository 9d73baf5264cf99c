package com.garnelix.harmony.common.services;

import java.util.Collection;

/**
 * A service offered by a unit or by the application. Services are kept in a
 * tree: a service asks its parents first when looking up another service.
 */
public interface IService {

    /**
     * @return the version of the service
     */
    int getVersion();

    /**
     * @return the parent services of this service
     */
    Collection getParents();

    /**
     * Add a parent service. Parents override the services held by this service.
     * 
     * @param i_Parent the parent service to add
     */
    void addParent(IService i_Parent);

    /**
     * Remove a parent service.
     * 
     * @param i_Parent the parent service to remove
     */
    void removeParent(IService i_Parent);

    /**
     * Look up the service that implements the given class.
     * 
     * @param i_Class the class of the service wanted
     * @return the service, or null if none is found
     */
    IService getService(Class i_Class);
}
