/*
 * Holds a device's system information: USB vendor and product ids, product type, firmware version
 * and type, skin, board revision, and memory manufacturer and device ids. The byte constructor
 * decodes a 15-byte record, and getBytes writes one back with the low byte first. Board revision
 * read from bytes is kept shifted left four bits, and getBytes shifts it back. The friendly
 * methods format revisions and firmware as display text. equals compares eight fields but not the
 * memory ids, and hashCode is a constant.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.util.ByteUtil;

public class SystemInfo
{

   /**
    * Indexes 0 to 4 return a name, and any other value returns its decimal text, e.g. 7 gives "7"
    * and -1 gives "-1".
    */
   public static String getFirmwareTypeAsString(int firmwareType)
   {
      if (firmwareType >= 0 && firmwareType < FIRMWARE_TYPES.length)
         return FIRMWARE_TYPES[firmwareType];
      else
         return new Integer(firmwareType).toString();
   }

   //
   // Firmware types
   //
   public static final int FIRMWARE_TYPE_APPLICATION = 0;
   public static final int FIRMWARE_TYPE_TEST = 1;
   public static final int FIRMWARE_TYPE_MINMAL = 2;
   public static final int FIRMWARE_TYPE_BOOTLOADER = 3;
   public static final int FIRMWARE_TYPE_SAFEMODE = 4;
   /**
    * Positions must match the FIRMWARE_TYPE constants 0 to 4, so a new type needs both a constant
    * and an entry here.
    */
   private static final String[] FIRMWARE_TYPES = { "APPLICATION", "TEST", "MINMAL", "BOOTLOADER", "SAFEMODE" };
   //
   private int m_UsbVendorId;
   private int m_UsbProductId;
   private int m_ProductType;
   private int m_FirmwareMajorVersion;
   private int m_FirmwareMinorVersion;
   private int m_FirmwareType;
   private int m_Skin;
   /**
    * After the byte constructor this holds the revision with four extra low bits. The setter and
    * the full constructor store their value unchanged.
    */
   private int m_BoardRevision;
   private int m_MemoryManufacturer;
   /**
    * Neither memory id is part of the 15-byte record, getBytes or equals.
    */
   private int m_MemoryDevice;

   /**
    * Constructs SystemInfo object.
    */
   public SystemInfo()
   {
      // All fields stay zero, including the memory ids, which the byte constructor sets to -1
      // instead.
      super();
   }

   /**
    * SystemInfo constructor.
    * 
    * @param i_UsbVendorId
    * @param i_UsbProductId
    * @param i_ProductType
    * @param i_FirmwareMajorVersion
    * @param i_FirmwareMinorVersion
    * @param i_FirmwareType
    * @param i_Skin
    * @param i_BoardRevision
    * @param i_MemoryManufacturer
    * @param i_MemoryDevice
    */
   public SystemInfo(
      int i_UsbVendorId,
      int i_UsbProductId,
      int i_ProductType,
      int i_FirmwareMajorVersion,
      int i_FirmwareMinorVersion,
      int i_FirmwareType,
      int i_Skin,
      int i_BoardRevision,
      int i_MemoryManufacturer,
      int i_MemoryDevice)
   {
      super();
      m_UsbVendorId = i_UsbVendorId;
      m_UsbProductId = i_UsbProductId;
      m_ProductType = i_ProductType;
      m_FirmwareMajorVersion = i_FirmwareMajorVersion;
      m_FirmwareMinorVersion = i_FirmwareMinorVersion;
      m_FirmwareType = i_FirmwareType;
      m_Skin = i_Skin;
      m_BoardRevision = i_BoardRevision;
      m_MemoryManufacturer = i_MemoryManufacturer;
      m_MemoryDevice = i_MemoryDevice;
   }

   /**
    * SystemInfo constructor.
    * 
    * @param i_SystemInfo
    *           - byte[] containing information about system
    */
   public SystemInfo(byte[] i_SystemInfo)
   {
      //check the right length
      assert (i_SystemInfo.length == 15);
      // On a wrong length the constructor prints and returns, leaving every field zero. The assert
      // fires only when assertions are enabled, and a null array fails on the length read.
      if (i_SystemInfo.length != 15)
      {
         System.err.println("Recieve incorrect System information");
         return;
      }
      // Offsets: two-byte fields at 0, 2, 4, 6 and 8, the one-byte firmware type at 10, then
      // two-byte skin at 11 and board revision at 13, 15 bytes in all.
      m_UsbVendorId = ByteUtil.getIntFromByteArray(i_SystemInfo, 0, 2);//usbVendorId
      m_UsbProductId = ByteUtil.getIntFromByteArray(i_SystemInfo, 2, 2);//usbProductId
      m_ProductType = ByteUtil.getIntFromByteArray(i_SystemInfo, 4, 2);//productType
      m_FirmwareMajorVersion = ByteUtil.getIntFromByteArray(i_SystemInfo, 6, 2);//firmwareMajorVersion
      m_FirmwareMinorVersion = ByteUtil.getIntFromByteArray(i_SystemInfo, 8, 2);//firmwareMinorVersion
      m_FirmwareType = ByteUtil.getIntFromByteArray(i_SystemInfo, 10, 1);//firmwareType
      m_Skin = ByteUtil.getIntFromByteArray(i_SystemInfo, 11, 2);//skin
      m_BoardRevision = ByteUtil.getIntFromByteArray(i_SystemInfo, 13, 2);//boardRevision  
      // Example: raw 0x0023 becomes 0x0230, which getFriendlyBoardRevision shows as "2.3.0" and
      // getBoardRevisionMajorMinor returns as 0x23.
      m_BoardRevision <<= 4;//padding for the major/minor calculation
      // These ids stay -1 until the setters fill them.
      m_MemoryManufacturer = -1;
      m_MemoryDevice = -1;
   }

   public byte[] getBytes()
   {
      // Each field is written low byte first. Only its low 16 bits are kept, and only 8 for
      // firmware type.
      byte[] bytes = new byte[15];
      bytes[0] = (byte)(m_UsbVendorId & 0x00ff);
      bytes[1] = (byte)((m_UsbVendorId & 0xff00) >> 8);
      bytes[2] = (byte)(m_UsbProductId & 0x00ff);
      bytes[3] = (byte)((m_UsbProductId & 0xff00) >> 8);
      bytes[4] = (byte)(m_ProductType & 0x00ff);
      bytes[5] = (byte)((m_ProductType & 0xff00) >> 8);
      bytes[6] = (byte)(m_FirmwareMajorVersion & 0x00ff);
      bytes[7] = (byte)((m_FirmwareMajorVersion & 0xff00) >> 8);
      bytes[8] = (byte)(m_FirmwareMinorVersion & 0x00ff);
      bytes[9] = (byte)((m_FirmwareMinorVersion & 0xff00) >> 8);
      bytes[10] = (byte)(m_FirmwareType & 0x00ff);
      bytes[11] = (byte)(m_Skin & 0x000000ff);
      bytes[12] = (byte)((m_Skin & 0x0000ff00) >> 8);
      // Shifts right by four, undoing the shift in the byte constructor: 0x0230 gives bytes 0x23
      // and 0x00. A value stored through setBoardRevision is expected in that shifted form too.
      bytes[13] = (byte)((m_BoardRevision & 0x00000ff0) >> 4);
      bytes[14] = (byte)((m_BoardRevision & 0x000ff000) >> 12);
      return bytes;
   }

   public int getBoardRevision()
   {
      return m_BoardRevision;
   }

   public int getBoardRevisionMajorMinor()
   {
      // Drops the four low padding bits, e.g. 0x0230 gives 0x23.
      return (m_BoardRevision >> 4);
   }

   public int getFirmwareVersion()
   {
      // Major goes above bit 4 and minor below it: major 2, minor 5 gives 0x25, i.e. 37. A minor
      // above 15 overlaps the major bits.
      return (getFirmwareMajorVersion() << 4) | getFirmwareMinorVersion();
   }

   public int getFirmwareMajorVersion()
   {
      return m_FirmwareMajorVersion;
   }

   public int getFirmwareMinorVersion()
   {
      return m_FirmwareMinorVersion;
   }

   public int getFirmwareType()
   {
      return m_FirmwareType;
   }

   public int getProductType()
   {
      return m_ProductType;
   }

   public int getSkin()
   {
      return m_Skin;
   }

   public int getUsbProductId()
   {
      return m_UsbProductId;
   }

   public int getUsbVendorId()
   {
      return m_UsbVendorId;
   }

   public String getFriendlyFlashId()
   {
      // Joins the two hex2 texts with a colon, manufacturer first. After the byte constructor both
      // ids are still -1 unless set.
      return new StringBuffer().append(ByteUtil.hex2(getMemoryManufacturer())).append(":").append(
         ByteUtil.hex2(getMemoryDevice())).toString();
   }

   public int getMemoryDevice()
   {
      return m_MemoryDevice;
   }

   public void setMemoryDevice(int i_MemoryDevice)
   {
      m_MemoryDevice = i_MemoryDevice;
   }

   public int getMemoryManufacturer()
   {
      return m_MemoryManufacturer;
   }

   public void setMemoryManufacturer(int i_MemoryManufacturer)
   {
      m_MemoryManufacturer = i_MemoryManufacturer;
   }

   public void setBoardRevision(int i_BoardRevision)
   {
      m_BoardRevision = i_BoardRevision;
   }

   public void setFirmwareMajorVersion(int i_FirmwareMajorVersion)
   {
      m_FirmwareMajorVersion = i_FirmwareMajorVersion;
   }

   public void setFirmwareMinorVersion(int i_FirmwareMinorVersion)
   {
      m_FirmwareMinorVersion = i_FirmwareMinorVersion;
   }

   public void setFirmwareType(int i_FirmwareType)
   {
      m_FirmwareType = i_FirmwareType;
   }

   public void setProductType(int i_ProductType)
   {
      m_ProductType = i_ProductType;
   }

   public void setSkin(int i_Skin)
   {
      m_Skin = i_Skin;
   }

   public void setUsbProductId(int i_UsbProductId)
   {
      m_UsbProductId = i_UsbProductId;
   }

   public void setUsbVendorId(int i_UsbVendorId)
   {
      m_UsbVendorId = i_UsbVendorId;
   }

   public String getFriendlyHardwareRevision()
   {
      String friendVer;
      // Produces "Board x.y.z (flash id)" before any firmware-type suffix.
      friendVer = new StringBuffer().append("Board ").append(getFriendlyBoardRevision()).toString();
      friendVer = new StringBuffer().append(friendVer).append(" (").append(getFriendlyFlashId()).append(")").toString();

      // Only the TEST and MINMAL types add a suffix; APPLICATION, BOOTLOADER, SAFEMODE and unknown
      // values leave the text as is.
      switch (getFirmwareType())
      {
         case FIRMWARE_TYPE_TEST :
            {
               friendVer = new StringBuffer().append(friendVer).append(" Production").toString();
            }
            break;
         case FIRMWARE_TYPE_MINMAL :
            {
               friendVer = new StringBuffer().append(friendVer).append(" Recovery").toString();
            }
            break;
      }
      return friendVer;
   }

   public String getFriendlyBoardRevision()
   {
      int boardRev = getBoardRevision();
      return convertAsFriendString(boardRev);
   }

   public static String convertAsFriendString(int boardRev)
   {
      // Reads three nibbles, from bits 8–11, 4–7 and 0–3, so 0x0230 gives "2.3.0". Bits above 11
      // are ignored.
      String friendVer =
         new StringBuffer().append((boardRev & 0x00000f00) >> 8).append(".").append((boardRev & 0x000000f0) >> 4).append(
            ".").append(boardRev & 0x0000000f).toString();
      return friendVer;
   }

   public static String convertAsFriendStringLegacy(int boardRev)
   {

      // Expects the unshifted value, so 0x23 gives "2.3.0". Every bit above the low nibble forms
      // the first number, e.g. 0x123 gives "18.3.0".
      String friendVer = new StringBuffer().append(boardRev >> 4).append(".").append((boardRev) & 0x0f).append(".0").toString();

      return friendVer;
   }

   public String getFriendlyFirmwareRevision()
   {
      // Both parts are printed in decimal, so major 2 and minor 5 give "2.5".
      String friendVer =
         new StringBuffer().append(getFirmwareMajorVersion()).append(".").append(getFirmwareMinorVersion()).toString();

      return friendVer;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object i_Object)
   {
      // Requires the exact same class, so a subclass instance is never equal. The memory ids are
      // left out of the comparison.
      if (i_Object == null || !i_Object.getClass().equals(this.getClass()))
      {
         return false;
      } else
      {
         SystemInfo otherSystemInfo = (SystemInfo)i_Object;

         if (otherSystemInfo.getUsbVendorId() != this.getUsbVendorId())
         {
            return false;
         }
         if (otherSystemInfo.getUsbProductId() != this.getUsbProductId())
         {
            return false;
         }
         if (otherSystemInfo.getProductType() != this.getProductType())
         {
            return false;
         }
         if (otherSystemInfo.getFirmwareMajorVersion() != this.getFirmwareMajorVersion())
         {
            return false;
         }
         if (otherSystemInfo.getFirmwareMinorVersion() != this.getFirmwareMinorVersion())
         {
            return false;
         }
         if (otherSystemInfo.getFirmwareType() != this.getFirmwareType())
         {
            return false;
         }
         if (otherSystemInfo.getSkin() != this.getSkin())
         {
            return false;
         }
         if (otherSystemInfo.getBoardRevision() != this.getBoardRevision())
         {
            return false;
         }
         return true;
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#hashCode()
    */
   public int hashCode()
   {
      //constant value, consistent with equals()
      return 0;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      // Values print in decimal as stored, so a shifted board revision 0x0230 shows as 560.
      StringBuffer sb = new StringBuffer();
      sb.append("Usb Vendor Id: ").append(m_UsbVendorId).append("\n");
      sb.append("Usb Product Id: ").append(m_UsbProductId).append("\n");
      sb.append("Product Type: ").append(m_ProductType).append("\n");
      sb.append("Firmware Major Version: ").append(m_FirmwareMajorVersion).append("\n");
      sb.append("Firmware Minor Version: ").append(m_FirmwareMinorVersion).append("\n");
      sb.append("Firmware Type: ").append(m_FirmwareType).append("\n");
      sb.append("Skin Id: ").append(m_Skin).append("\n");
      sb.append("Board Revision: ").append(m_BoardRevision).append("\n");
      sb.append("Memory Manufacturer: ").append(m_MemoryManufacturer).append("\n");
      sb.append("Memory Device: ").append(m_MemoryDevice).append("\n");
      return sb.toString();
   }
}
