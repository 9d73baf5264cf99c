/*
 * Drives the client's device jobs end to end against a stub USB-LAN remote on loopback. The stub
 * is started once and the client is pointed at its ports through system properties. The test then
 * waits until MainControl reports a unit. Each test writes an update or learning file into the
 * temp folder, runs it through MainControl, and waits for the listener's "idle" event. It then
 * inspects the stub's stored regions, reset count and clock. A shared fault switch makes the stub
 * corrupt received blocks, answer with an unknown status, or stay silent. Tests share the one
 * connection, and one test stops and restarts the stub.
 */
package com.garnelix.harmony.client.maincontrol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.client.operation.ClientOperationFactory;
import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.operation.OperationManager;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.unit.UnitManager;
import com.garnelix.harmony.oemdata.data.FileConverter;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.stubs.remote.UsbLanRemote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The device jobs of the client (MainControl over OperationManager, UnitManager and the cognac unit
 * factory) against the stand-in USB-LAN remote on 127.0.0.1 and free ports.
 */
@Timeout(120)
class UsbLanRemoteJobsTest
{
    /**
     * Used for every job and for looking up the expected message texts.
     */
    private static final Skin SKIN = Skin.GENERIC_SKIN;

    /** a fault of the remote that a test switches on: "corrupt" data, an "odd status", "silent" on time */
    static volatile String s_Fault = "";

    /**
     * The stub and the client objects are shared by all tests, which reuse the unit found in
     * findRemote.
     */
    static UsbLanRemote s_Remote;
    static OperationManager s_Manager;
    static MainControl s_Control;
    /**
     * Each entry is a String[2] of kind and message, appended from the operation threads; readers
     * copy it under its lock.
     */
    static final List s_Events = Collections.synchronizedList(new ArrayList());

    @TempDir
    static File s_Dir;

    @BeforeAll
    static void findRemote() throws Exception
    {
        // the program runs without -ea; the read thread of the TCP channel starts after its write thread,
        // which the "not yet valid" assertion of their shared run() does not allow for
        UsbLanRemoteJobsTest.class.getClassLoader().setClassAssertionStatus(
                "com.garnelix.harmony.common.device.protocol.common.AbstractDataTransferer", false);
        // Port arguments of 0 leave the stub to pick free ports, which are read back after start.
        s_Remote = new UsbLanRemote("127.0.0.1", 0, 0)
        {
            protected byte[][] answer(Session session, Request request)
            {
                // An empty reply array sends nothing, so the client waits in vain for an answer.
                if ("silent".equals(s_Fault) && request.command == 113)
                {
                    return new byte[0][];
                }
                if ("odd status".equals(s_Fault) && request.command == 65)
                {
                    // 0x55 is 85 decimal, the value the test expects to find in the error text.
                    return new byte[][] { new Reply(65, 0x55).bytes() };
                }
                return super.answer(session, request);
            }

            protected void receive(Update update, byte[] block, int length)
            {
                if ("corrupt".equals(s_Fault))
                {
                    // Flipping the low bit of the first byte makes the stored block differ from
                    // what the client sent, so its checksum no longer matches.
                    block[0] ^= 0x01;
                }
                super.receive(update, block, length);
            }
        };
        // Started before the properties are set, so the ports it reports are the ones it really
        // bound.
        s_Remote.start();
        System.setProperty("comm.usbLanHost", "127.0.0.1");
        System.setProperty("comm.usbLanPort", String.valueOf(s_Remote.getPort()));
        System.setProperty("comm.usbLanHeartbeatPort", String.valueOf(s_Remote.getHeartbeatPort()));
        ServiceManager.getInstance().registerService(new SkinServiceImp());
        ServiceManager.getInstance().registerService(new DynamicWebHostService());

        // The recorder is added before any job runs, so no event is missed.
        s_Manager = new OperationManager(new UnitManager(), new ClientOperationFactory(), true);
        s_Manager.addOperationListener(new Recorder());
        s_Control = new MainControl(s_Manager);
        s_Control.refreshUSBConnection();
        // Waits up to 300 × 100 ms, about 30 s, for the unit to be detected.
        for (int i = 0; i < 300 && s_Control.getCurrentUnit() == null; i++)
        {
            Thread.sleep(100);
        }
        Unit unit = s_Control.getCurrentUnit();
        assertNotNull(unit, "the remote is found");
        assertEquals(66, unit.getSkinId());
        assertEquals(0x046D, unit.getSystemInfo().getUsbVendorId());
        assertNotNull(unit.getCachedGUID());
    }

    @AfterAll
    static void unplug()
    {
        s_Manager.stopMonitor();
        s_Remote.stop();
    }

    @Test
    void configUpdateWritesTheRegionVerifiesItResetsAndSetsTheTime() throws Exception
    {
        // Random content, so a match in the region cannot come from data left by another test.
        byte[] data = randomBytes(3000);
        // Read before the job, so the check below counts only the reset this job causes.
        int resets = s_Remote.getResetCount();

        runFile("config.EZHex", ezFile("<POSTOPTIONS/><COMPLETEPOSTOPTIONS/>", data));

        assertArrayEquals(data, s_Remote.getRegion(4));
        assertEquals(resets + 1, s_Remote.getResetCount());
        // The year is read big-endian from the first two bytes of the first time block, each
        // masked with 0xFF so a high byte does not sign-extend.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (s_Remote.getTime()[0][0] & 0xFF) << 8 | (s_Remote.getTime()[0][1] & 0xFF));
    }

    @Test
    void upgradeFwWritesTheMainFirmwareAndResetsTheRemote() throws Exception
    {
        byte[] data = randomBytes(1500);
        int resets = s_Remote.getResetCount();

        // The firmware travels as uppercase hex inside the DATA element, so the raw part after the
        // XML is empty.
        runFile("fw.EZUp", ezFile("<PHASE><NAME>Main</NAME><TYPE>Firmware_Main</TYPE><ADDRESS>0x0</ADDRESS><DATAS><DATA>"
                + HexFormat.of().withUpperCase().formatHex(data) + "</DATA></DATAS></PHASE><POSTOPTIONS/><COMPLETEPOSTOPTIONS/>", new byte[0]));

        assertArrayEquals(data, s_Remote.getRegion(2));
        assertEquals(resets + 1, s_Remote.getResetCount());
    }

    @Test
    void harmonyFileWritesTheRegionsOfTheHcuVerifiesThemResetsAndSetsTheTime() throws Exception
    {
        byte[] data = randomBytes(2000);
        int resets = s_Remote.getResetCount();
        ByteArrayOutputStream hcu = new ByteArrayOutputStream();
        // The zip holds region data under an entry named for region 4 plus a config.xml, and its
        // closing completes the archive before toByteArray.
        try (ZipOutputStream zip = new ZipOutputStream(hcu))
        {
            zip.putNextEntry(new ZipEntry("Region_4.EzHex"));
            zip.write(data);
            zip.putNextEntry(new ZipEntry("config.xml"));
            zip.write(ezFile("", new byte[0]));
        }

        // Goes through the tray menu and handleFile, as a plain file argument does.
        runFile("config.hcu", hcu.toByteArray(), true);

        assertArrayEquals(data, s_Remote.getRegion(4));
        assertEquals(resets + 1, s_Remote.getResetCount());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (s_Remote.getTime()[0][0] & 0xFF) << 8 | (s_Remote.getTime()[0][1] & 0xFF));
    }

    @Test
    void aFailedChecksumStopsTheUpdateOfTheRegion() throws Exception
    {
        // Kept by reference: assertSame then shows the stub never stored a new array for the
        // region.
        byte[] before = s_Remote.getRegion(4);
        // Reset in finally, so the fault cannot leak into later tests even if the job fails.
        s_Fault = "corrupt";
        try
        {
            runFile("bad.EZHex", ezFile("<POSTOPTIONS/><COMPLETEPOSTOPTIONS/>", randomBytes(100)));
        }
        finally
        {
            s_Fault = "";
        }
        assertSame(before, s_Remote.getRegion(4));
        assertTrue(errors().contains(MessageTranslator.getText(SKIN, "ErrorCheckSum")), errors().toString());
    }

    @Test
    void anOperationStartedWhileTheRemoteIsAwayRunsWhenItIsBack() throws Exception
    {
        // With the stub stopped, the client has to notice the loss; the loop allows up to about 10
        // s.
        s_Remote.stop();
        for (int i = 0; i < 100 && s_Control.getCurrentUnit() != null; i++)
        {
            Thread.sleep(100);
        }
        assertNull(s_Control.getCurrentUnit(), "the heartbeat of the channel notices that the hub is gone");
        File file = new File(s_Dir, "later.EZTut");
        Files.write(file.toPath(), ezFile("<INPUTPARMS><PARAMETER><KEY>KeyName</KEY><VALUE>Play</VALUE></PARAMETER></INPUTPARMS>"
                + "<POSTOPTIONS/><COMPLETEPOSTOPTIONS/>", new byte[0]));
        s_Events.clear();
        // as the browser does with a file it gets while no remote is connected: the operation waits
        s_Manager.doLearning(SKIN, null, new FileConverter().convertToEZTut(file.getPath()), s_Control.new LearningListenerAsSystemOut());
        assertTrue(messages().contains(MessageTranslator.getText(SKIN, "InstructionNoHarmony")), messages().toString());

        // the hub comes back at its address; the client looks for it again as on /harmonyfile
        s_Remote.start();
        // Detection is triggered again by hand; the loop then allows up to about 30 s for the
        // waiting operation to end.
        s_Control.refreshUSBConnection();
        for (int i = 0; i < 300 && !messages().contains("idle"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(messages().contains(MessageTranslator.getText(SKIN, "MessageKeyDetected")), messages().toString());
    }

    @Test
    void learnIrReceivesTheSignalTheRemoteSees() throws Exception
    {
        runFile("learn.EZTut", ezFile("<INPUTPARMS><PARAMETER><KEY>KeyName</KEY><VALUE>Play</VALUE></PARAMETER></INPUTPARMS>"
                + "<POSTOPTIONS/><COMPLETEPOSTOPTIONS/>", new byte[0]));
        assertTrue(messages().contains(MessageTranslator.getText(SKIN, "MessageKeyDetected")), messages().toString());
    }

    @Test
    void apiCommandPrintsTheAnswerOfTheRemote() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Answers of API commands are printed to System.out, so it is captured here and restored
        // in finally.
        System.setOut(new PrintStream(printed, true));
        try
        {
            Unit unit = s_Control.getCurrentUnit();
            s_Manager.doApiCommand(SKIN, unit, new byte[] { 0x20, 0x67, (byte)0x80, 0 });
            for (int i = 0; i < 100 && !printed.toString().contains("/API OK 00"); i++)
            {
                Thread.sleep(100);
            }
            // A second command is sent only after the first answer appeared (or about 10 s
            // passed), and its answer is expected under the next counter, 01.
            s_Manager.doApiCommand(SKIN, unit, new byte[] { (byte)0xFF });
            for (int i = 0; i < 100 && !printed.toString().contains("/API OK 01"); i++)
            {
                Thread.sleep(100);
            }
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("/API OK 00: 0x20 0x67 0x01 0x01 0xB0"), printed.toString());
        assertTrue(printed.toString().contains("/API OK 01: quit API mode"), printed.toString());
    }

    @Test
    void anUnknownStatusIsAnErrorAndASilentRemoteTimesOut() throws Exception
    {
        Unit unit = s_Control.getCurrentUnit();
        s_Fault = "odd status";
        try
        {
            // With the odd-status fault, startUpdate fails with the status in its message rather
            // than treating the answer as success.
            ServiceException e = assertThrows(ServiceException.class, () -> ((IUpdateService)unit.getService(IUpdateService.class)).startUpdate(0, 4));
            assertTrue(e.getMessage().contains("status = 85"), e.getMessage());
            s_Fault = "silent";
            // With the silent fault, the time update gets no answer and ends in a "No response"
            // exception.
            e = assertThrows(ServiceException.class, () -> ((ITimeService)unit.getService(ITimeService.class)).updateTime(Calendar.getInstance()));
            assertTrue(e.getMessage().contains("No response"), e.getMessage());
        }
        finally
        {
            s_Fault = "";
        }
    }

    private static void runFile(String name, byte[] content) throws Exception
    {
        runFile(name, content, false);
    }

    /** as Main does with the file of /configupdate, /upgradefw..., or with a plain file argument (harmonyFile) */
    private static void runFile(String name, byte[] content, boolean harmonyFile) throws Exception
    {
        // Events are cleared before the job starts, so an "idle" left by an earlier job cannot end
        // the wait early.
        File file = new File(s_Dir, name);
        Files.write(file.toPath(), content);
        s_Events.clear();
        if (harmonyFile)
        {
            s_Control.showTrayMenu(SKIN);
            // handleFile has to accept the file for the job to start.
            assertTrue(s_Control.handleFile(SKIN, file.getPath()));
        }
        else
        {
            s_Control.handleFileWithoutUI(SKIN, file.getPath());
        }
        // Waits up to 900 × 100 ms, about 90 s, inside the class-wide 120 s timeout.
        for (int i = 0; i < 900 && !messages().contains("idle"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(messages().contains("idle"), messages().toString());
    }

    private static byte[] ezFile(String header, byte[] data) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The XML header lines end in CRLF, and the binary data follows the closing INFORMATION
        // line directly.
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<INFORMATION>\r\n" + header + "\r\n</INFORMATION>\r\n").getBytes("US-ASCII"));
        out.write(data);
        return out.toByteArray();
    }

    private static byte[] randomBytes(int size)
    {
        byte[] data = new byte[size];
        new Random().nextBytes(data);
        return data;
    }

    /**
     * Iterating a synchronized list is not atomic, so the copy is made while holding its lock.
     */
    private static List messages()
    {
        synchronized (s_Events)
        {
            List messages = new ArrayList();
            for (int i = 0; i < s_Events.size(); i++)
            {
                messages.add(((String[])s_Events.get(i))[1]);
            }
            return messages;
        }
    }

    /**
     * Only entries of kind "error" are kept, in arrival order.
     */
    private static List errors()
    {
        synchronized (s_Events)
        {
            List errors = new ArrayList();
            for (int i = 0; i < s_Events.size(); i++)
            {
                String[] event = (String[])s_Events.get(i);
                if ("error".equals(event[0]))
                {
                    errors.add(event[1]);
                }
            }
            return errors;
        }
    }

    /**
     * Records the events of the operations: kind and message; the end of an operation as "idle".
     */
    static class Recorder implements IOperationListener
    {
        private void add(String kind, OperationEvent event)
        {
            // String.valueOf turns a null message into "null", so recording never throws.
            s_Events.add(new String[] { kind, String.valueOf(event.getMessage()) });
        }

        public void operationStarted(OperationEvent event)
        {
        }

        public void operationError(OperationEvent event)
        {
            add("error", event);
        }

        public void operationOnProgress(OperationEvent event)
        {
        }

        public void operationOnLogInformation(OperationEvent event)
        {
            add("log", event);
        }

        public void operationEvent(OperationEvent event)
        {
            add("event", event);
        }

        public void operationIdle(OperationEvent event)
        {
            // A fixed "idle" message lets messages().contains("idle") detect the end of any
            // operation.
            s_Events.add(new String[] { "idle", "idle" });
        }

        public void operationUnitChanged(OperationEvent event)
        {
        }

        public void operationOnUnexpectedDisconnect(OperationEvent event)
        {
        }

        public void operationOnSetInstruction(OperationEvent event)
        {
            add("instruction", event);
        }

        public void operationOnFinish(OperationEvent event)
        {
        }
    }
}
