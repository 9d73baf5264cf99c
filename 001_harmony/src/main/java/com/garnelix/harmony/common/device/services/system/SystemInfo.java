/*
 * Describes a device's identity and firmware: USB ids, product type, firmware version and type,
 * skin, board revision and flash memory ids. It can be built from a 15-byte block, turned back
 * into one by getBytes, and rendered as readable revision strings. The two memory fields lie
 * outside that block: the byte constructor sets them to -1, getBytes omits them and equals ignores
 * them, so they must be set separately through their setters.
 */
package com.garnelix.harmony.common.device.services.system;

import com.garnelix.harmony.util.ByteUtil;

public class SystemInfo
{

  /**
   * Firmware type codes read from byte 10. getFriendlyHardwareRevision labels only the test and
   * minimal types.
   */
  public static final int FIRMWARE_TYPE_APPLICATION = 0;
  public static final int FIRMWARE_TYPE_TEST        = 1;
  public static final int FIRMWARE_TYPE_MINMAL      = 2; // recovery mode
  public static final int FIRMWARE_TYPE_BOOTLOADER  = 3;
  public static final int FIRMWARE_TYPE_SAFEMODE    = 4;

  private int             m_UsbVendorId;
  private int             m_UsbProductId;
  private int             m_ProductType;
  private int             m_FirmwareMajorVersion;
  private int             m_FirmwareMinorVersion;
  private int             m_FirmwareType;
  private int             m_Skin;
  private int             m_BoardRevision;
  private int             m_MemoryManufacturer;
  private int             m_MemoryDevice;

  /**
   * Leaves every field at zero for the setters to fill in.
   */
  public SystemInfo()
  {

  }

  /**
   * Takes every field, memory ids included, with no range checks. getBytes later keeps only the
   * bits that each field's slot holds.
   */
  public SystemInfo(int UsbVendorId, int UsbProductId, int ProductType, int FirmwareMajorVersion, int FirmwareMinorVersion, int FirmwareType, int Skin, int BoardRevision,
      int MemoryManufacturer, int MemoryDevice)
  {

    m_UsbVendorId = UsbVendorId;
    m_UsbProductId = UsbProductId;
    m_ProductType = ProductType;
    m_FirmwareMajorVersion = FirmwareMajorVersion;
    m_FirmwareMinorVersion = FirmwareMinorVersion;
    m_FirmwareType = FirmwareType;
    m_Skin = Skin;
    m_BoardRevision = BoardRevision;
    m_MemoryManufacturer = MemoryManufacturer;
    m_MemoryDevice = MemoryDevice;

  }

  /**
   * Layout: two-byte fields at offsets 0, 2, 4, 6 and 8, a one-byte firmware type at 10, then a
   * two-byte skin at 11 and a two-byte board revision at 13.
   */
  public SystemInfo(byte[] info)
  {
    assert info.length == 15;
    // On a wrong length it only logs and returns, leaving every field at zero, memory ids
    // included, rather than -1.
    if (info.length != 15)
    {
      System.err.println("Recieve incorrect System information");
      return;
    }
    m_UsbVendorId = ByteUtil.getIntFromByteArray(info, 0, 2);
    m_UsbProductId = ByteUtil.getIntFromByteArray(info, 2, 2);
    m_ProductType = ByteUtil.getIntFromByteArray(info, 4, 2);
    m_FirmwareMajorVersion = ByteUtil.getIntFromByteArray(info, 6, 2);
    m_FirmwareMinorVersion = ByteUtil.getIntFromByteArray(info, 8, 2);
    m_FirmwareType = ByteUtil.getIntFromByteArray(info, 10, 1);
    m_Skin = ByteUtil.getIntFromByteArray(info, 11, 2);
    m_BoardRevision = ByteUtil.getIntFromByteArray(info, 13, 2);

    // The block carries no memory ids, so -1 marks them as not read from it.
    m_MemoryManufacturer = -1;
    m_MemoryDevice = -1;
  }

  /**
   * Writes each two-byte field low byte first and drops any bits above 16. The firmware type keeps
   * only its low byte.
   */
  public byte[] getBytes()
  {
    byte[] bytes = new byte[15];

    bytes[0] = (byte) (m_UsbVendorId & 0xFF);
    bytes[1] = (byte) ((m_UsbVendorId & 0xFF00) >> 8);
    bytes[2] = (byte) (m_UsbProductId & 0xFF);
    bytes[3] = (byte) ((m_UsbProductId & 0xFF00) >> 8);
    bytes[4] = (byte) (m_ProductType & 0xFF);
    bytes[5] = (byte) ((m_ProductType & 0xFF00) >> 8);
    bytes[6] = (byte) (m_FirmwareMajorVersion & 0xFF);
    bytes[7] = (byte) ((m_FirmwareMajorVersion & 0xFF00) >> 8);
    bytes[8] = (byte) (m_FirmwareMinorVersion & 0xFF);
    bytes[9] = (byte) ((m_FirmwareMinorVersion & 0xFF00) >> 8);
    bytes[10] = (byte) (m_FirmwareType & 0xFF);
    bytes[11] = (byte) (m_Skin & 0xFF);
    bytes[12] = (byte) ((m_Skin & 0xFF00) >> 8);
    bytes[13] = (byte) (m_BoardRevision & 0xff);
    bytes[14] = (byte) ((m_BoardRevision & 0xff00) >> 8);

    return bytes;
  }

  public int getBoardRevision()
  {
    return m_BoardRevision;
  }

  /*
   * Returns the firmware major and minor revisions as two numbers packed into a
   * byte
   */
  public int getFirmwareVersion()
  {
    // Packs major into the high nibble: major 2 and minor 5 give 0x25, or 37. The packing holds
    // only while minor fits in four bits.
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

  /**
   * Formats the manufacturer and device ids through ByteUtil.hex2, joined by a colon. After the
   * byte constructor both hold -1 until their setters run.
   */
  public String getFriendlyFlashId()
  {
    return new StringBuffer().append(ByteUtil.hex2(getMemoryManufacturer())).append(":").append(ByteUtil.hex2(getMemoryDevice())).toString();
  }

  public int getMemoryDevice()
  {
    return m_MemoryDevice;
  }

  public void setMemoryDevice(int memoryDevice)
  {
    m_MemoryDevice = memoryDevice;
  }

  public int getMemoryManufacturer()
  {
    return m_MemoryManufacturer;
  }

  public void setMemoryManufacturer(int memoryManufacturer)
  {
    m_MemoryManufacturer = memoryManufacturer;
  }

  public void setBoardRevision(int boardRevision)
  {
    m_BoardRevision = boardRevision;
  }

  public void setFirmwareMajorVersion(int firmwareMajorVersion)
  {
    m_FirmwareMajorVersion = firmwareMajorVersion;
  }

  public void setFirmwareMinorVersion(int firmwareMinorVersion)
  {
    m_FirmwareMinorVersion = firmwareMinorVersion;
  }

  public void setFirmwareType(int firmwareType)
  {
    m_FirmwareType = firmwareType;
  }

  public void setProductType(int productType)
  {
    m_ProductType = productType;
  }

  public void setSkin(int skin)
  {
    m_Skin = skin;
  }

  public void setUsbProductId(int usbProductId)
  {
    m_UsbProductId = usbProductId;
  }

  public void setUsbVendorId(int usbVendorId)
  {
    m_UsbVendorId = usbVendorId;
  }

  public String getFriendlyHardwareRevision()
  {

    // Splits the board revision by nibble, so 0x23 prints as Board 2.3.
    String revision = new StringBuffer().append("Board ").append(getBoardRevision() >> 4).append(".").append(getBoardRevision() & 0xF).toString();

    revision = new StringBuffer().append(revision).append(" (").append(getFriendlyFlashId()).append(")").toString();

    // Only the test and minimal types add a suffix, giving for example Board 2.3 (flash id)
    // Recovery. Other types add nothing.
    switch (getFirmwareType())
    {
    case FIRMWARE_TYPE_TEST:
      revision = new StringBuffer().append(revision).append(" Production").toString();
      break;
    case FIRMWARE_TYPE_MINMAL:
      revision = new StringBuffer().append(revision).append(" Recovery").toString();
      break;
    }

    return revision;
  }

  public String getFriendlyFirmwareRevision()
  {

    // Plain decimal major.minor, for example 2.5, unlike the packed form from getFirmwareVersion.
    String revision = new StringBuffer().append(getFirmwareMajorVersion()).append(".").append(getFirmwareMinorVersion()).toString();

    return revision;

  }

  public boolean equals(Object obj)
  {
    // Requires the exact same class, so a SystemInfo never equals an instance of a subclass.
    if ((obj == null) || !obj.getClass().equals(this.getClass()))
      return false;

    SystemInfo systemInfo = (SystemInfo) obj;

    if (systemInfo.getUsbVendorId() != getUsbVendorId())
      return false;

    if (systemInfo.getUsbProductId() != getUsbProductId())
      return false;

    if (systemInfo.getProductType() != getProductType())
      return false;

    if (systemInfo.getFirmwareMajorVersion() != getFirmwareMajorVersion())
      return false;

    if (systemInfo.getFirmwareMinorVersion() != getFirmwareMinorVersion())
      return false;

    if (systemInfo.getFirmwareType() != getFirmwareType())
      return false;

    if (systemInfo.getSkin() != getSkin())
      return false;

    if (systemInfo.getBoardRevision() != getBoardRevision())
      return false;

    return true;

  }

  /**
   * A constant hash stays consistent with equals whatever fields it compares, at the cost of
   * placing every instance in one hash bucket.
   */
  public int hashCode()
  {
    return 0;
  }

  /**
   * Lists every field, one per line, including the memory ids that equals skips.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    buffer.append("Usb Vendor Id: ").append(m_UsbVendorId).append("\n");
    buffer.append("Usb Product Id: ").append(m_UsbProductId).append("\n");
    buffer.append("Product Type: ").append(m_ProductType).append("\n");
    buffer.append("Firmware Major Version: ").append(m_FirmwareMajorVersion).append("\n");
    buffer.append("Firmware Minor Version: ").append(m_FirmwareMinorVersion).append("\n");
    buffer.append("Firmware Type: ").append(m_FirmwareType).append("\n");
    buffer.append("Skin Id: ").append(m_Skin).append("\n");
    buffer.append("Board Revision: ").append(m_BoardRevision).append("\n");
    buffer.append("Memory Manufacturer: ").append(m_MemoryManufacturer).append("\n");
    buffer.append("Memory Device: ").append(m_MemoryDevice).append("\n");

    return buffer.toString();

  }

}
