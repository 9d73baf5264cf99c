/*
 * Stands in for a USB-LAN hub with a "cognac" remote control behind it (no such device on these machines).
 * It listens on the hub's TCP service port (3074: the discovery probe of UsbLanDeviceManager and the
 * channel of the cognac services) and on its heartbeat port (9), and speaks the cognac LTCP packets
 * that cognac.commands.Packet writes and parses: system info, GUID, region ids and versions, the update
 * sequence (start, header, data, done, checksum, finish), region reads, reset, time, learn IR and the
 * packets of the remote API. It keeps what it is sent (regions written, time set) and answers from that.
 *
 * Start: java -cp <classes:deps> com.garnelix.harmony.stubs.remote.UsbLanRemote [host [port [heartbeatPort]]]
 * (defaults 127.0.0.1 3074 9); the client then runs with -Dcomm.usbLanHost=127.0.0.1.
 */
package com.garnelix.harmony.stubs.remote;

import com.garnelix.harmony.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class UsbLanRemote
{
    public static final int STATUS_OK = 1;
    public static final int STATUS_INVALID_TCP_COMMAND = 9;
    public static final int STATUS_BAD_DATA_LENGTH = 10;
    public static final int STATUS_BAD_REGION = 11;
    public static final int STATUS_BAD_PACKET = 12;
    public static final int STATUS_FAILED = 14;

    private static final int FAMILY_CLIENT = 2;
    private static final int PAGE_SIZE = 512;
    private static final int DATA_BLOCK = 1024;
    private static final int IR_PAIRS_PER_PACKET = 48;

    // identity reported by GetSystemInfo and the discovery probe
    private int m_VendorId = 0x046D;
    private int m_ProductId = 0xC124;
    private int m_ProductType = 0x0C;
    private int m_FirmwareMajor = 1;
    private int m_FirmwareMinor = 0;
    private int m_FirmwareType = 0;
    private int m_Skin = 0x42;
    private int m_BoardRevision = 0x0102;
    private final byte[] m_Guid = new byte[48];

    // memory of the remote: region id -> data and region id -> version (major << 8 | minor)
    private final Map m_Regions = Collections.synchronizedMap(new TreeMap());
    private final Map m_RegionVersions = Collections.synchronizedMap(new TreeMap());
    private byte[][] m_Time;
    private int m_ResetCount;

    // IR signal in front of the remote's receiver: carrier period and mark/space durations in microseconds
    private int m_CarrierPeriod = 26;
    private int[] m_IrDurations;

    private final String m_Host;
    private int m_Port;
    private int m_HeartbeatPort;
    private ServerSocket m_ServiceSocket;
    private ServerSocket m_HeartbeatSocket;
    private final List m_Sessions = Collections.synchronizedList(new ArrayList());
    private volatile boolean m_Running;

    public UsbLanRemote(String host, int port, int heartbeatPort)
    {
        m_Host = host;
        m_Port = port;
        m_HeartbeatPort = heartbeatPort;
        new Random().nextBytes(m_Guid);
        m_RegionVersions.put(new Integer(0), new Integer((m_FirmwareMajor << 8) | m_FirmwareMinor));
        m_IrDurations = necFrame(0x04, 0x08);
    }

    /**
     * Opens both ports (a port of 0 takes a free one, which a later start after stop takes again)
     * and serves them on background threads.
     */
    public synchronized void start() throws IOException
    {
        InetAddress address = InetAddress.getByName(m_Host);
        m_ServiceSocket = new ServerSocket();
        m_ServiceSocket.setReuseAddress(true);
        m_ServiceSocket.bind(new InetSocketAddress(address, m_Port));
        m_HeartbeatSocket = new ServerSocket();
        m_HeartbeatSocket.setReuseAddress(true);
        m_HeartbeatSocket.bind(new InetSocketAddress(address, m_HeartbeatPort));
        m_Port = m_ServiceSocket.getLocalPort();
        m_HeartbeatPort = m_HeartbeatSocket.getLocalPort();
        m_Running = true;
        startThread(new Runnable()
        {
            public void run()
            {
                acceptSessions(m_ServiceSocket);
            }
        }, "UsbLanRemote service");
        startThread(new Runnable()
        {
            public void run()
            {
                acceptHeartbeats(m_HeartbeatSocket);
            }
        }, "UsbLanRemote heartbeat");
    }

    /**
     * Unplugs the hub: closes both ports and every open connection. The memory of the remote is kept.
     */
    public synchronized void stop()
    {
        m_Running = false;
        closeQuietly(m_ServiceSocket);
        closeQuietly(m_HeartbeatSocket);
        synchronized (m_Sessions)
        {
            for (int i = 0; i < m_Sessions.size(); i++)
            {
                closeQuietly((Socket)m_Sessions.get(i));
            }
            m_Sessions.clear();
        }
    }

    public int getPort()
    {
        return m_ServiceSocket.getLocalPort();
    }

    public int getHeartbeatPort()
    {
        return m_HeartbeatSocket.getLocalPort();
    }

    public byte[] getRegion(int regionId)
    {
        return (byte[])m_Regions.get(new Integer(regionId));
    }

    /**
     * @return the parameters of the last UpdateTime packet (year, month, day, hour, minute, second, ...), or null
     */
    public byte[][] getTime()
    {
        return m_Time;
    }

    public int getResetCount()
    {
        return m_ResetCount;
    }

    private static void startThread(Runnable runnable, String name)
    {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptHeartbeats(ServerSocket server)
    {
        while (m_Running)
        {
            try
            {
                server.accept().close();
            }
            catch (IOException e)
            {
                // closed by stop()
            }
        }
    }

    private void acceptSessions(ServerSocket server)
    {
        while (m_Running)
        {
            try
            {
                final Socket socket = server.accept();
                m_Sessions.add(socket);
                startThread(new Runnable()
                {
                    public void run()
                    {
                        serve(socket);
                    }
                }, "UsbLanRemote session");
            }
            catch (IOException e)
            {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket)
    {
        Session session = new Session();
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (m_Running)
            {
                Request request = readRequest(in);
                byte[][] replies = answer(session, request);
                for (int i = 0; i < replies.length; i++)
                {
                    out.write(replies[i]);
                }
                out.flush();
            }
        }
        catch (IOException e)
        {
            // the client closed the connection or the hub was stopped
        }
        finally
        {
            m_Sessions.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * Reads one packet: a 4-byte header (family/command, command, request flag or status, parameter count)
     * followed by the parameters, each a type/length byte and its value.
     */
    private static Request readRequest(DataInputStream in) throws IOException
    {
        byte[] header = new byte[4];
        in.readFully(header);
        Request request = new Request();
        request.family = (header[0] & 0xF0) >> 4;
        request.command = ((header[0] & 0x0F) << 8) | (header[1] & 0xFF);
        request.isRequest = (header[2] & 0x80) != 0;
        int count = header[3] & 0xFF;
        request.params = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            int kind = in.readUnsignedByte();
            request.params[i] = new byte[parameterLength(kind)];
            in.readFully(request.params[i]);
        }
        return request;
    }

    private static int parameterLength(int kind)
    {
        switch (kind & 0xC0)
        {
            case 0x40:
                return (kind & 0x3F) * 4;
            case 0xC0:
                return (kind & 0x3F) * PAGE_SIZE;
            default:
                return kind & 0x3F;
        }
    }

    /**
     * Works out the reply packets for a request from the state of the remote.
     */
    protected byte[][] answer(Session session, Request request)
    {
        if (request.family != FAMILY_CLIENT || !request.isRequest)
        {
            return new byte[][] { reply(request, STATUS_BAD_PACKET).bytes() };
        }
        switch (request.command)
        {
            case 18: // ping UDP
            case 20: // ping TCP
            case 74: // finalize update operation
                return single(reply(request, STATUS_OK));
            case 19: // echo TCP
                return single(reply(request, STATUS_OK).addBytes(request.param(0)));
            case 27: // reset
                m_ResetCount++;
                session.update = null;
                log("reset");
                return single(reply(request, STATUS_OK));
            case 29: // invalidate region
                return single(invalidateRegion(request));
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                return single(update(session, request));
            case 71:
            case 72:
            case 73:
                return single(readRegion(session, request));
            case 97: // get system info
                return single(reply(request, STATUS_OK).addWord(m_VendorId).addWord(m_ProductId).addWord(m_ProductType)
                        .addWord(m_FirmwareMajor).addWord(m_FirmwareMinor).addByte(m_FirmwareType).addWord(m_Skin)
                        .addWord(m_BoardRevision));
            case 103: // get GUID
                return single(reply(request, STATUS_OK).addBytes(m_Guid));
            case 110: // get region ids
                return single(regionIds(request));
            case 111: // get region version
                return single(regionVersion(request));
            case 112: // get current time
                return single(currentTime(request));
            case 113: // update time
                if (request.params.length != 12)
                {
                    return single(reply(request, STATUS_BAD_PACKET));
                }
                m_Time = request.params;
                log("time set: " + ByteUtil.getIntFromByteArray(m_Time[0], 0, 2, java.nio.ByteOrder.BIG_ENDIAN) + "-" + m_Time[1][0]
                        + "-" + m_Time[2][0] + " " + m_Time[3][0] + ":" + m_Time[4][0] + ":" + m_Time[5][0]);
                return single(reply(request, STATUS_OK));
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
                return single(learnIr(session, request));
            default:
                log("unknown command " + request.command);
                return single(reply(request, STATUS_INVALID_TCP_COMMAND));
        }
    }

    private static byte[][] single(Reply reply)
    {
        return new byte[][] { reply.bytes() };
    }

    private Reply invalidateRegion(Request request)
    {
        Integer region = new Integer(request.param(0)[0] & 0xFF);
        if (region.intValue() == 0 || !m_RegionVersions.containsKey(region))
        {
            return reply(request, STATUS_BAD_REGION);
        }
        m_Regions.remove(region);
        m_RegionVersions.remove(region);
        return reply(request, STATUS_OK);
    }

    private Reply update(Session session, Request request)
    {
        Update update = session.update;
        switch (request.command)
        {
            case 65: // start update: flags, region
                session.update = new Update(request.param(1)[0] & 0xFF);
                return reply(request, STATUS_OK);
            case 66: // header: size, region
                if (update == null || update.region != (request.param(1)[0] & 0xFF))
                {
                    return reply(request, STATUS_BAD_REGION);
                }
                update.size = (int)ByteUtil.getIntFromByteArray(request.param(0), 0, 4, java.nio.ByteOrder.BIG_ENDIAN);
                return reply(request, STATUS_OK);
            case 67: // data: region, page-aligned block, actual length
            {
                if (update == null || update.region != (request.param(0)[0] & 0xFF))
                {
                    return reply(request, STATUS_BAD_REGION);
                }
                int length = (int)ByteUtil.getIntFromByteArray(request.param(2), 0, 4, java.nio.ByteOrder.BIG_ENDIAN);
                int kept = Math.min(length, DATA_BLOCK);
                if (update.data.size() + kept > update.size)
                {
                    return reply(request, STATUS_BAD_DATA_LENGTH);
                }
                receive(update, request.param(1), kept);
                return reply(request, STATUS_OK);
            }
            case 68: // done: region
                if (update == null || update.region != (request.param(0)[0] & 0xFF))
                {
                    return reply(request, STATUS_BAD_REGION);
                }
                return reply(request, update.data.size() == update.size ? STATUS_OK : STATUS_BAD_DATA_LENGTH);
            case 69: // checksum: seed, region
            {
                if (update == null || update.region != (request.param(1)[0] & 0xFF))
                {
                    return reply(request, STATUS_BAD_REGION);
                }
                int seed = (int)ByteUtil.getIntFromByteArray(request.param(0), 0, 2, java.nio.ByteOrder.BIG_ENDIAN);
                return reply(request, STATUS_OK).addWord(ByteUtil.calculateWordChecksum(update.data.toByteArray(), seed) & 0xFFFF);
            }
            default: // finish: validate, region
            {
                if (update == null || update.region != (request.param(1)[0] & 0xFF))
                {
                    return reply(request, STATUS_BAD_REGION);
                }
                session.update = null;
                if (request.param(0)[0] == 1)
                {
                    Integer region = new Integer(update.region);
                    Integer version = (Integer)m_RegionVersions.get(region);
                    m_Regions.put(region, update.data.toByteArray());
                    m_RegionVersions.put(region, new Integer(version == null ? 0x0100 : version.intValue() + 1));
                    log("region " + region + " written: " + update.data.size() + " bytes, checksum 0x"
                            + Integer.toHexString(ByteUtil.calculateWordChecksum(update.data.toByteArray(), 0xFFFF) & 0xFFFF));
                }
                else
                {
                    log("region " + update.region + " update dropped");
                }
                return reply(request, STATUS_OK);
            }
        }
    }

    /**
     * Stores the bytes of a data packet of an update.
     */
    protected void receive(Update update, byte[] block, int length)
    {
        update.data.write(block, 0, length);
    }

    private Reply readRegion(Session session, Request request)
    {
        int regionId = request.param(0)[0] & 0xFF;
        byte[] data = getRegion(regionId);
        switch (request.command)
        {
            case 71: // read region: answers its size
                if (data == null)
                {
                    return reply(request, STATUS_BAD_REGION);
                }
                session.readOffset = 0;
                return reply(request, STATUS_OK).addDWord(data.length);
            case 72: // read region data: region, page-aligned block, actual length (0 at the end)
            {
                if (data == null)
                {
                    return reply(request, STATUS_BAD_REGION);
                }
                int length = Math.min(DATA_BLOCK, data.length - session.readOffset);
                byte[] block = new byte[DATA_BLOCK];
                System.arraycopy(data, session.readOffset, block, 0, length);
                session.readOffset += length;
                return reply(request, STATUS_OK).addByte(regionId).addPages(block).addDWord(length);
            }
            default: // read region done
                return reply(request, STATUS_OK);
        }
    }

    private Reply regionIds(Request request)
    {
        synchronized (m_RegionVersions)
        {
            ByteArrayOutputStream ids = new ByteArrayOutputStream();
            for (java.util.Iterator it = m_RegionVersions.keySet().iterator(); it.hasNext();)
            {
                int id = ((Integer)it.next()).intValue();
                if (id != 0)
                {
                    ids.write(id);
                }
            }
            return reply(request, STATUS_OK).addBytes(ids.toByteArray());
        }
    }

    private Reply regionVersion(Request request)
    {
        Integer version = (Integer)m_RegionVersions.get(new Integer(request.param(0)[0] & 0xFF));
        if (version == null)
        {
            return reply(request, STATUS_BAD_REGION);
        }
        // the version travels in little endian order
        return reply(request, STATUS_OK).addBytes(new byte[] { (byte)version.intValue(), (byte)(version.intValue() >> 8) });
    }

    private Reply currentTime(Request request)
    {
        byte[][] time = m_Time;
        if (time == null)
        {
            return reply(request, STATUS_FAILED);
        }
        Reply reply = reply(request, STATUS_OK);
        for (int i = 0; i < time.length; i++)
        {
            if (i == time.length - 1)
            {
                reply.addBytes(time[i]);
            }
            else
            {
                reply.addParameter(time[i].length, time[i]);
            }
        }
        return reply;
    }

    private Reply learnIr(Session session, Request request)
    {
        switch (request.command)
        {
            case 161: // learn IR: the receiver starts listening
                log("learning IR");
                session.learning = true;
                session.irOffset = 0;
                return reply(request, STATUS_OK);
            case 162: // header: the first mark of the signal seen by the receiver
            {
                int[] ir = m_IrDurations;
                if (!session.learning || ir == null || ir.length < 2)
                {
                    return reply(request, STATUS_FAILED);
                }
                session.irOffset = 2;
                return reply(request, STATUS_OK).addByte(1).addWord(m_CarrierPeriod / 2).addWord(ir[0])
                        .addWord(ir[0] / m_CarrierPeriod).addWord(ir[0] + ir[1]);
            }
            case 163: // data: up to 48 envelope/interval pairs, then a count of 0
            {
                int[] ir = m_IrDurations;
                int pairs = session.learning ? Math.min(IR_PAIRS_PER_PACKET, (ir.length - session.irOffset) / 2) : 0;
                byte[] data = new byte[IR_PAIRS_PER_PACKET * 4];
                for (int i = 0; i < pairs; i++)
                {
                    int mark = ir[session.irOffset++];
                    int interval = mark + ir[session.irOffset++];
                    data[4 * i] = (byte)(mark >> 8);
                    data[4 * i + 1] = (byte)mark;
                    data[4 * i + 2] = (byte)(interval >> 8);
                    data[4 * i + 3] = (byte)interval;
                }
                return reply(request, STATUS_OK).addParameter(0x40 | IR_PAIRS_PER_PACKET, data).addByte(pairs);
            }
            case 164: // done
                return reply(request, STATUS_OK);
            default: // stop
                session.learning = false;
                return reply(request, STATUS_OK);
        }
    }

    /**
     * The mark/space durations (microseconds) of an NEC frame: leader, 32 bits (address, ~address,
     * command, ~command, least significant bit first) and the stop mark.
     */
    static int[] necFrame(int address, int command)
    {
        int[] durations = new int[2 + 64 + 2];
        durations[0] = 9000;
        durations[1] = 4500;
        int code = (address & 0xFF) | ((~address & 0xFF) << 8) | ((command & 0xFF) << 16) | ((~command & 0xFF) << 24);
        for (int bit = 0; bit < 32; bit++)
        {
            durations[2 + 2 * bit] = 560;
            durations[3 + 2 * bit] = ((code >>> bit) & 1) == 1 ? 1690 : 560;
        }
        durations[66] = 560;
        durations[67] = 40000;
        return durations;
    }

    private static void log(String message)
    {
        System.out.println("UsbLanRemote: " + message);
    }

    private static Reply reply(Request request, int status)
    {
        return new Reply(request.command, status);
    }

    private static void closeQuietly(Object closeable)
    {
        try
        {
            if (closeable instanceof Socket)
            {
                ((Socket)closeable).close();
            }
            else if (closeable instanceof ServerSocket)
            {
                ((ServerSocket)closeable).close();
            }
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    /**
     * A packet received from the client.
     */
    public static class Request
    {
        public int family;
        public int command;
        public boolean isRequest;
        public byte[][] params;

        public byte[] param(int index)
        {
            return index < params.length ? params[index] : new byte[1];
        }
    }

    /**
     * A reply packet being built: header with the status, then the parameters.
     */
    public static class Reply
    {
        private final ByteArrayOutputStream m_Params = new ByteArrayOutputStream();
        private final int m_Command;
        private final int m_Status;
        private int m_Count;

        public Reply(int command, int status)
        {
            m_Command = command;
            m_Status = status;
        }

        Reply addParameter(int kind, byte[] value)
        {
            m_Count++;
            m_Params.write(kind);
            m_Params.write(value, 0, value.length);
            return this;
        }

        Reply addByte(int value)
        {
            return addParameter(0x01, new byte[] { (byte)value });
        }

        Reply addWord(int value)
        {
            return addParameter(0x02, new byte[] { (byte)(value >> 8), (byte)value });
        }

        Reply addDWord(int value)
        {
            return addParameter(0x04, new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value });
        }

        Reply addBytes(byte[] value)
        {
            return addParameter(0x80 | value.length, value);
        }

        Reply addPages(byte[] value)
        {
            return addParameter(0xC0 | (value.length / PAGE_SIZE), value);
        }

        public byte[] bytes()
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write((FAMILY_CLIENT << 4) | ((m_Command >> 8) & 0x0F));
            out.write(m_Command & 0xFF);
            out.write(m_Status & 0x7F);
            out.write(m_Count);
            byte[] params = m_Params.toByteArray();
            out.write(params, 0, params.length);
            return out.toByteArray();
        }
    }

    /**
     * What one connection is in the middle of: an update, a region read, a learning.
     */
    public static class Session
    {
        Update update;
        int readOffset;
        boolean learning;
        int irOffset;
    }

    /**
     * The data of a region received so far in an update.
     */
    public static class Update
    {
        final int region;
        int size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Update(int region)
        {
            this.region = region;
        }
    }

    public static void main(String[] args) throws Exception
    {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 3074;
        int heartbeatPort = args.length > 2 ? Integer.parseInt(args[2]) : 9;
        UsbLanRemote remote = new UsbLanRemote(host, port, heartbeatPort);
        remote.start();
        System.out.println("USB-LAN remote listening on " + host + " port " + remote.getPort() + ", heartbeat port "
                + remote.getHeartbeatPort() + " (vendor 0x" + Integer.toHexString(remote.m_VendorId) + ", product 0x"
                + Integer.toHexString(remote.m_ProductId) + ", skin " + remote.m_Skin + ")");
        Thread.currentThread().join();
    }
}
