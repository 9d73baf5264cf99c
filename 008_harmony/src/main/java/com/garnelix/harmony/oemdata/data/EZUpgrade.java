/*
 * Reads upgrade packages through the header and body split done by the superclass, then exposes
 * named children of the XML header and turns hex text in DATA elements back into bytes. Every
 * header getter goes through getHeader, so it only works once construction has parsed the input.
 */
package com.garnelix.harmony.oemdata.data;

import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class EZUpgrade extends EZFile
{

    public EZUpgrade(String i_filename) throws IOException
    {

        super(i_filename);

    }

    /**
     * @param i_inputArray
     */
    public EZUpgrade(byte[] i_inputArray)
    {

        super(i_inputArray);

    }

    /**
     * Works in two passes: the first collects the text of every DATA child and adds half its
     * length to Size, since two hex digits make one byte; the second decodes each chunk and copies
     * it at a running Offset. For chunks "0A0B" and "FF", Size is 3 and the chunks land at offsets
     * 0 and 2. With no DATA children the result is an empty array.
     */
    public byte[] getBinaryDataFromXml(Element i_Data)
    {

        int Size = 0;

        List Chunks = new ArrayList();

        for (Iterator it = i_Data.elementIterator("DATA"); it.hasNext();)
        {

            String Chunk = DomUtil.getText((Element)it.next());

            assert (Chunk.length() % 2 == 0);

            int NumBytes = Chunk.length() / 2;

            Chunks.add(Chunk);

            Size += NumBytes;

        }

        byte[] returnValue = new byte[Size];
        int Offset = 0;

        for (Iterator ChunkIt = Chunks.iterator(); ChunkIt.hasNext();)
        {

            String Chunk = (String)ChunkIt.next();

            byte[] ChunkBytes = ByteUtil.getBytesFromHexString(Chunk);

            ByteUtil.copyMemoryPortion(returnValue, Offset, ChunkBytes, 0, ChunkBytes.length);

            Offset += ChunkBytes.length;

        }

        assert (Offset == Size);

        return returnValue;

    }

    public Element getCompletePostOptions()
    {

        return DomUtil.getSingleChild(getHeader(), "COMPLETEPOSTOPTIONS");

    }

    public Element getIntended()
    {

        return DomUtil.getSingleChild(getHeader(), "INTENDED");

    }

    public Element getNotIntended()
    {

        return DomUtil.getSingleChild(getHeader(), "NOTINTENDED");

    }

    public List getPhase()
    {

        return getHeader().elements("PHASE");

    }

    public Element getUserMessages()
    {

        return DomUtil.getSingleChild(getHeader(), "USERMESSAGES");

    }

    public int getRegionId() {	
	
	return 0;	

    }

}
