/*
 * Checks that EventIterator walks a flash event log slot by slot and continues past empty slots
 * when valid events come after them. The flash service is a dynamic proxy that serves each call by
 * copying from a 64-byte array, starting at the address in args[1], into the buffer in args[2].
 */
package com.garnelix.harmony.hid.services.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garnelix.harmony.common.device.services.architecture.AddressRange;
import com.garnelix.harmony.common.device.services.architecture.UnitEvent;
import com.garnelix.harmony.hid.core.flash.IFlashService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class EventIteratorTest
{
    @Test
    void readsOnPastEmptySlotsThatValidEventsSeparate()
    {
        // eight 8-byte slots: empty (all 0xFF) and size 5 events by turns
        final byte[] log = new byte[64];
        Arrays.fill(log, (byte) 0xFF);
        for (int slot = 1; slot < 8; slot += 2) {
            // In each odd slot the first five bytes become zero, then byte 0 is set to 1 and the
            // last byte to 5. The even slots stay all 0xFF.
            Arrays.fill(log, slot * 8, slot * 8 + 5, (byte) 0);
            log[slot * 8] = 1;
            log[slot * 8 + 7] = 5;
        }
        IFlashService flash = (IFlashService) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { IFlashService.class }, (proxy, method, args) -> {
                byte[] to = (byte[]) args[2];
                System.arraycopy(log, ((Integer) args[1]).intValue(), to, 0, to.length);
                return null;
            });
        // The address range spans all 64 bytes, which is all eight slots.
        Iterator it = new EventIterator(flash, 8, 0, new AddressRange(0, 64), Calendar.getInstance());

        int events = 0;
        while (it.hasNext()) {
            // Empty slots may come back as events, so only non-empty ones are counted: four, one
            // for each odd slot.
            if (!((UnitEvent) it.next()).isEmpty()) events++;
        }
        assertEquals(4, events);
    }
}
