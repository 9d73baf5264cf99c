/*
 * EZFile variant whose header supplies verification options, post-option elements, and the
 * expected size and checksum of the binary data. verifyBinaryDataSize and verifyChecksum compare
 * the split-off binary part with BINARYDATASIZE and CHECKSUM, and each passes when its header
 * value is absent.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;

import org.dom4j.Element;

public class EZHex extends EZFile {

    public static  final String POST_OPTIONS = "POSTOPTIONS";
    public static  final String COMPLETE_POST_OPTIONS = "COMPLETEPOSTOPTIONS";

    public EZHex(String i_filename) throws IOException {
        super(i_filename);
    }

    public EZHex(byte[] i_inputArray) {
        super(i_inputArray);
    }

    public byte[] getBinaryData() {
        return super.getBinaryData();
    }

    public boolean shouldVerify() {
        return getOptionAsBoolean("DoVerify", true);
    }

    public int getConfigRegionId() {
        return 0;
    }

    public boolean shouldGetZapsOnly() {
        return getOptionAsBoolean("GetZapsOnly", false);
    }
    public Element getUserMessages() {
        return DomUtil.getSingleChild(getHeader(), "USERMESSAGES");
    }

    public Element getPostOptions() {
        return DomUtil.getSingleChild(getHeader(), POST_OPTIONS);
    }

    public Element getTimePostOptions() {
        return DomUtil.getSingleChild(getHeader(), "TIMEPOSTOPTIONS");
    }

    public Element getCompletePostOptions() {
        return DomUtil.getSingleChild(getHeader(), COMPLETE_POST_OPTIONS);
    }

    /**
     * Throws NumberFormatException if BINARYDATASIZE is present but not an integer; -1 stands for
     * a missing element.
     */
    public int getBinaryDataSize() {
        String bds = DomUtil.getXmlValue(getHeader(), "BINARYDATASIZE", "-1");
        return Integer.parseInt(bds);
    }

    public boolean verifyBinaryDataSize() {
        int dbs = getBinaryDataSize();
        return dbs == getBinaryData().length || dbs == -1;  //XML file may not contain bds, return true
    }

    /**
     * XORs every byte into a seed of 105; for data {1, 2} that is 105 ^ 1 = 104, then 104 ^ 2 =
     * 106, which must equal the CHECKSUM byte.
     */
    public boolean verifyChecksum() {
        final byte MAGIC_NUMBER = 105;
        byte checksum = MAGIC_NUMBER;

        byte[] binaryData = getBinaryData();
        for (int i = 0; i < binaryData.length; i++){
            checksum ^= binaryData[i];
        }

        try {
            byte checksumValue = getChecksumValue();
            return checksum == checksumValue;
        } catch (MissingChecksumException mce) {
            //File does not have checksum, return true
            return true;
        }
    }

    /**
     * The header value is parsed as a short and cast to byte, so 200 becomes -56, matching the
     * signed XOR result; the literal -1 is treated as no checksum.
     */
    private byte getChecksumValue() throws MissingChecksumException {

        String value = DomUtil.getXmlValue(getHeader(), "CHECKSUM", "-1");
        if (value.equals("-1")) {
            //File has no checksum
            throw new MissingChecksumException();
        }
        
        return (byte) Short.parseShort(value);
    }

    /**
     * Recomputes the size check and the checksum on every call.
     */
    public String toString() {
        StringBuffer sbf = new StringBuffer();
        sbf.append("THe EZHex has the following data:");
        sbf.append(" shouldGetZapsOnly is ").append(shouldGetZapsOnly());
        sbf.append(" shouldVerify is ").append(shouldVerify());
        sbf.append(" Binary Data Size is ").append(getBinaryDataSize());
        sbf.append(" verifyBinaryDataSize is ").append(verifyBinaryDataSize());
        sbf.append(" verifyChecksum is ").append(verifyChecksum());
        return sbf.toString();
    }


}
