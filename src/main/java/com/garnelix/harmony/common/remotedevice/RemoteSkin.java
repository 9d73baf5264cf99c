/*
 * Holds one skin entry, identified either by a skin number or by a vendor and product id pair. The
 * unused identifier is set to -1. Equality compares all three ids.
 */
package com.garnelix.harmony.common.remotedevice;

/**
 * Simple structure representing 
 * skin id, vendor id and product id
 */

public class RemoteSkin
{
  private int m_SkinId;
  private int m_VendorId;
  private int m_ProductId;
  
  public RemoteSkin (int i_SkinId)
  {    
    // -1 fills the vendor and product ids, which a skin-number entry does not use.
    this(i_SkinId, -1, -1);
  }
  
  public RemoteSkin (int i_VendorId, int i_ProductId)
  {
    this(-1, i_VendorId, i_ProductId);      
  }
  
  public RemoteSkin (int i_SkinId, int i_VendorId, int i_ProductId)
  {
    m_SkinId = i_SkinId;
    m_VendorId = i_VendorId;
    m_ProductId = i_ProductId;
  }
  
  public int getSkinId ()
  {
    return m_SkinId;
  }
  
  public int getVendorId ()
  {
    return m_VendorId;
  }
  
  public int getProductId ()
  {
    return m_ProductId;
  }

  
  public boolean equals (Object obj)
  {
    // Only an object of exactly this class can match, and all three ids must agree, so a
    // skin-number entry never equals an id-pair entry.
    if (obj != null && obj.getClass () == this.getClass())
    {
      RemoteSkin that = (RemoteSkin) obj;
      
      if(that.m_ProductId != m_ProductId)
        return false;
      
      if(that.m_VendorId != m_VendorId)
        return false;

      if(that.m_SkinId != m_SkinId)
        return false;

      return true;
    }
     
    return false;
  }
  
  /**
   * Returns the same value for every instance, which stays consistent with equals because equal
   * objects always share it.
   */
  public int hashCode()
  {
    return 0;
  }
  
  public String toString()
  {
    return "Skin Id : "+m_SkinId+ " Vendor Id : "+ m_VendorId + " Product Id : "+ m_ProductId;
  }  
}
