/*
 * Immutable value pairing a vendor id with a product id, compared field by field and printed in
 * hex.
 */
package com.garnelix.harmony.common.usbdevice;

/**
 * Class UsbType provides a <code>vendorId</code> and a <code>productId</code> for a particular
 * USB device.
 */
public class UsbType {

    /**
     * Vendor Id
     */
    private int m_VendorId;

    /**
     * Product Id
     */
    private int m_ProductId;

    /**
     * Public constructor
     */
    public UsbType(int i_VendorId, int i_ProductId) {
        m_VendorId = i_VendorId;
        m_ProductId = i_ProductId;
    }

    public int getProductId() {
        return m_ProductId;
    }

    public int getVendorId() {
        return m_VendorId;
    }

    public boolean equals(Object i_Obj) {
        // An exact class match is required, so a subclass instance never equals a UsbType.
        if ((i_Obj != null) && (i_Obj.getClass() == this.getClass())) {
            UsbType usbType = (UsbType) i_Obj;
            if (getProductId() == usbType.getProductId()
                    && getVendorId() == usbType.getVendorId()) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // A constant hash stays consistent with equals, since equal objects always share it.
        return 0;
    }

    public String toString() {
        StringBuffer strBuff = new StringBuffer();
        // Example: vendor 1234 and product 255 print as 4d2 - ff; a negative id prints as its
        // 32-bit two's-complement hex, so -1 becomes ffffffff.
        strBuff.append(Integer.toHexString(getVendorId()));
        strBuff.append(" - "); //$NON-NLS-1$
        strBuff.append(Integer.toHexString(getProductId()));
        return strBuff.toString();
    }
}
