/*
 * Value object identifying a remote skin either by a numeric skin id or by a vendor/product id
 * pair, with -1 marking whichever fields are unused.
 */
package com.garnelix.harmony.common.remotedevice;

public class RemoteSkin {
    private int m_SkinId;

    private int m_VendorId;

    private int m_ProductId;

    public RemoteSkin(int i_SkinId) {
        this(i_SkinId, -1, -1);
    }

    public RemoteSkin(int i_VendorId, int i_ProductId) {
        this(-1, i_VendorId, i_ProductId);
    }

    public RemoteSkin(int i_SkinId, int i_VendorId, int i_ProductId) {
        m_SkinId = i_SkinId;
        m_VendorId = i_VendorId;
        m_ProductId = i_ProductId;
    }

    public boolean equals(Object i_Obj) {
        // Only objects of exactly this class compare equal, and all three ids must match.
        if ((i_Obj != null) && (i_Obj.getClass() == this.getClass())) {
            RemoteSkin skin = (RemoteSkin) i_Obj;
            if (skin.m_ProductId != m_ProductId)
                return false;

            if (skin.m_VendorId != m_VendorId)
                return false;

            if (skin.m_SkinId != m_SkinId)
                return false;

            return true;
        }
        return false;
    }

    public int hashCode() {
        // A constant hash keeps equal skins hashing alike; every instance lands in one hash
        // bucket, so hashed collections rely on equals alone.
        return 0;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("Skin Id : ").append(m_SkinId);
        buff.append(" Vendor Id : ").append(m_VendorId);
        buff.append(" Product Id : ").append(m_ProductId);
        return buff.toString();
    }
}
