/*
 * Builds a unit factory by registering the Cognac, Cappuccino and generic HID unit factories with
 * the general factory, in that order.
 */
package com.garnelix.harmony.client.unit;

import com.garnelix.harmony.cappuccino.unit.CappuccinoUnitFactory;
import com.garnelix.harmony.cognac.unit.CognacUnitFactory;
import com.garnelix.harmony.common.unit.GeneralUnitFactory;
import com.garnelix.harmony.hid.unit.HidUnitFactoryImp;

public class ClientUnitFactory extends GeneralUnitFactory
{

    public ClientUnitFactory()
    {
        addHidUnitFactory( new CognacUnitFactory() );
        addHidUnitFactory( new CappuccinoUnitFactory() );
        addHidUnitFactory( new HidUnitFactoryImp() );
    }

}
