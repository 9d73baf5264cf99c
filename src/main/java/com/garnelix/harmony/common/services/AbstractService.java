/*
 * Keeps services in a parent/child graph and resolves a service by type. registerService adds a
 * child and makes this service one of its parents, and unregisterAllServices undoes both links and
 * empties the lookup cache. getService asks every parent first, so a parent's match overrides a
 * local one. It then checks the per-class cache, and finally scans its own children in
 * registration order for the first instance of the class, which it caches.
 */
package com.garnelix.harmony.common.services;

import java.beans.Beans;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbstractService implements IService {

    /**
     * List of Parent services. These services override the child services
     */
    private List m_Parents = new ArrayList();

    /**
     * List of IService
     */
    private List m_services = new ArrayList();

    private Map m_serviceMap = new HashMap();

    /**
     * @see com.garnelix.harmony.common.services.IService#getParents()
     */
    public Collection getParents() {
        // Returns the live list, so later addParent and removeParent calls show through it.
        return m_Parents;
    }

    /**
     * @see com.garnelix.harmony.common.services.IService#addParent(com.garnelix.harmony.common.services.IService)
     */
    public void addParent(IService i_Parents) {
        m_Parents.add(i_Parents);
    }

    /**
     * @see com.garnelix.harmony.common.services.IService#removeParent(com.garnelix.harmony.common.services.IService)
     */
    public void removeParent(IService i_Parent) {
        m_Parents.remove(i_Parent);
    }

    public void registerService(IService i_service) {
        m_services.add(i_service);
        i_service.addParent(this);
    }

    public void unregisterAllServices() {
        Iterator it = m_services.iterator();
        while (it.hasNext()) {
            IService service = (IService) it.next();
            service.removeParent(this);
        }
        m_services.clear();
        m_serviceMap.clear();
    }

    public Collection getServices() {
        return m_services;
    }

    public IService getService(Class i_Class) {
        IService result = null;
        Iterator pIT = getParents().iterator();
        while (pIT.hasNext()) {
            IService parent = (IService) pIT.next();
            result = parent.getService(i_Class);
            if (result != null) {
                return result;
            }
        }
        // check the map
        result = (IService) m_serviceMap.get(i_Class);
        if (result != null) {
            return result;
        }
        Iterator it = m_services.iterator();
        while (it.hasNext()) {
            IService service = (IService) it.next();
            if (Beans.isInstanceOf(service, i_Class)) {
                result = service;
                m_serviceMap.put(i_Class, service); // put it in the map for later use
                break;
            }
        }
        return result;
    }
}
