/*
 * Checks that an API command on an OperationManager waits for a unit. doApiCommand only reports
 * the instruction to the listeners; a unit-gone event leaves the command waiting, and a
 * unit-connected event runs it. The test sees the run when the operation asks the unit for a
 * service, and a second connection must not run it again. A dynamic proxy records the names of the
 * IOperationListener calls in order.
 */
package com.garnelix.harmony.common.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.client.operation.ClientOperationFactory;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.UnitManager;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OperationManagerTest
{
    @Test
    void keepsAnOperationPendingUntilAUnitConnects() throws Exception
    {
        ServiceManager.getInstance().registerService(new SkinServiceImp());
        // as Main.CommandHandler builds it
        OperationManager manager = new OperationManager(new UnitManager(), new ClientOperationFactory(), true);
        // Synchronized because listener calls may arrive on the manager's threads while the test
        // reads the list.
        final List events = Collections.synchronizedList(new ArrayList());
        manager.addOperationListener((IOperationListener)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { IOperationListener.class }, (proxy, method, args) -> {
                // Calls to Object methods such as equals or toString reach the proxy too; this
                // check keeps them out of the event list.
                if (method.getDeclaringClass() == IOperationListener.class) {
                    events.add(method.getName());
                }
                return null;
            }));
        final CountDownLatch used = new CountDownLatch(1);
        Unit unit = new Unit() {
            public IService getService(Class serviceClass) {
                used.countDown();   // the operation asks the unit for its service once it runs
                return null;
            }
        };
        // Three braced groups make up the GUID; the second unit below copies it, so both look like
        // the same remote.
        unit.setCachedGUID(new GUID("{01234567-89AB-CDEF-0123-456789ABCDEF}{01234567-89AB-CDEF-0123-456789ABCDEF}{01234567-89AB-CDEF-0123-456789ABCDEF}"));

        // The unit is not yet connected, so the only event must be the instruction being set.
        IOperation operation = manager.doApiCommand(Skin.GENERIC_SKIN, null, new byte[] { 1 });
        assertEquals(Collections.singletonList("operationOnSetInstruction"), events);

        // a unit going away leaves it pending; a unit coming in starts it
        manager.getOperationListenerDelegate().operationUnitChanged(new OperationEvent(this, unit, false));
        // 200 ms without a countdown shows that the disconnect started nothing.
        assertFalse(used.await(200, TimeUnit.MILLISECONDS));
        manager.getOperationListenerDelegate().operationUnitChanged(new OperationEvent(this, unit, true));
        assertTrue(used.await(5, TimeUnit.SECONDS));

        // it ran once: a further connection starts nothing
        Unit other = new Unit() {
            public IService getService(Class serviceClass) {
                throw new IllegalStateException("no operation is pending");
            }
        };
        other.setCachedGUID(unit.getCachedGUID());
        // Had the operation run again, other's getService would throw; the test then only confirms
        // the operation's type.
        manager.getOperationListenerDelegate().operationUnitChanged(new OperationEvent(this, other, true));
        assertTrue(operation instanceof RemoteAPIOperation);
    }
}
