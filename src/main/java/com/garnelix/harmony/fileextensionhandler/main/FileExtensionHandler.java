/*
 * Takes a file path from the command line or from a Mac OS X open-file event, works out which
 * installed skin application owns it, and passes the path to that application, starting it first
 * if needed. Each handler method fetches the skin service from the ServiceManager, so main must
 * register it before CommandHandler.runCommand runs. Skins are re-read before use, and a skin
 * whose application file is known but missing is dropped. Delivery depends on each skin's lock
 * file in the user's home. If the lock file exists, a running instance is found by trying to lock
 * it, and the arguments are written as numbered command files beside it. Otherwise the skin's port
 * on localhost is probed, and the arguments are sent over that socket.
 */
package com.garnelix.harmony.fileextensionhandler.main;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.oemdata.commands.MainCommand;
import com.garnelix.harmony.oemdata.data.FileConverter;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinDetector;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.util.OSUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

/**
 * Serves both as the Mac application listener and as the object that CommandHandler drives for
 * command-line arguments.
 */
public class FileExtensionHandler extends ApplicationAdapter {
    private static final Logger LOGGER = Logger.getLogger(FileExtensionHandler.class);

    private static final String LOCALHOST = "localhost";

    /**
     * Matched case-insensitively, as an exact match in forwardArguments and as a prefix in
     * runCommand.
     */
    private static final String ARGUMENT_STOP = "/stop";

    /**
     * Finder open requests arrive here; the event is marked handled even when no skin accepts the
     * file.
     */
    public void handleOpenFile(ApplicationEvent event) {
        System.out.println("Handle Open file : " + event.getFilename());
        handleFile(event.getFilename());
        event.setHandled(true);
    }

    /**
     * Exits at once, without forwarding anything to running skins.
     */
    public void handleQuit(ApplicationEvent event) {
        System.exit(0);
    }

    /**
     * A null name is ignored. The skins are refreshed before detection so that skins whose
     * application was removed cannot be chosen. A missing or generic skin, or an IOException while
     * reading the file, ends in a message dialog instead of forwarding.
     */
    protected void handleFile(final String fileName) {
        if (fileName != null) {
            ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
            readExistingSkins(skinService);
            try {
                Skin skin = getSkinForFile(skinService, fileName);
                if (skin == null || skin.equals(Skin.GENERIC_SKIN)) {
                    JOptionPane.showMessageDialog(null, "No Skin supports this file.");
                }
                else {
                    forwardArguments(true, skinService, skin, new String[]{fileName});
                }
            }
            catch (IOException e) {
                JOptionPane.showMessageDialog(null, e.getMessage());
            }
        }
    }

    /**
     * Sends the stop argument to every registered skin with tryToStartProcess false, so skins that
     * are not running are neither started nor reported.
     */
    protected void closeAllOEMSkins() {
        ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
        readExistingSkins(skinService);
        Iterator iter = skinService.getAllSkins().iterator();
        while (iter.hasNext()) {
            Skin currentSkin = (Skin) iter.next();
            forwardArguments(false, skinService, currentSkin, new String[]{ARGUMENT_STOP});
        }
    }


    /**
     * A skin is removed only when its application file could be computed and does not exist. A
     * null file, as for the generic skin or a blank application name, keeps the skin.
     */
    private void readExistingSkins(ISkinService skinService) {
        skinService.readSkins();
        List existingSkins = skinService.getAllSkins();
        Iterator iter = existingSkins.iterator();
        while (iter.hasNext()) {
            Skin skin = (Skin) iter.next();
            File applicationFile = getApplicationFile(skinService, skin);
            if (applicationFile != null && !applicationFile.exists()) {
                skinService.removeSkin(skin);
            }
            else {
                System.out.println("Existing Skin : " + skin.getSkinName());
            }
        }
    }

    /**
     * When the file carries no skin id, the first registered skin is used as the fallback. With no
     * skins registered the result is null, which handleFile reports as unsupported.
     */
    private Skin getSkinForFile(ISkinService skinService, String fileName) throws IOException {
        List existingSkins = skinService.getAllSkins();
        SkinDetector sd = new SkinDetector();
        Skin skin = null;
        if (!sd.skinIdIncluded(fileName)) {
            LOGGER.debug("No skin defined in the file. "); // we need to choose one
            if (existingSkins.size() > 0) {
                skin = (Skin) existingSkins.get(0);
            }
            else {
                LOGGER.error("No existing skin in registry.");
            }
        }
        else {
            skin = sd.getSkin(new FileConverter(), fileName);
        }
        return skin;
    }

    /**
     * Builds user.home/<folder>/Monitor/<folder>Lock, creating both folders if they are absent but
     * never the lock file itself. For folder name X this gives ~/X/Monitor/XLock. If user.home
     * does not exist, monitorFolder stays null and the name resolves against the working
     * directory.
     */
    private File getLockFile(Skin skin) {
        File monitorFolder = null;
        String folderName = skin.getFolderName();
        String userFolder = System.getProperty("user.home");
        File userFile = new File(userFolder);
        if (userFile.exists()) {
            File prefFolder = new File(userFolder + File.separator + folderName);
            if (!prefFolder.exists()) {
                prefFolder.mkdir();
            }
            monitorFolder = new File(userFolder + File.separator + folderName + File.separator + "Monitor");
            if (!monitorFolder.exists()) {
                monitorFolder.mkdir();
            }
        }
        return new File(monitorFolder, folderName + "Lock");
    }

    /**
     * Decides whether the skin is running, optionally starts it and waits for it, then delivers
     * args by command file or socket. With tryToStartProcess false, a skin that is not running is
     * skipped silently.
     */
    private void forwardArguments(boolean tryToStartProcess, ISkinService skinService, Skin skin, String[] args) {
        if (skin == null || skin.equals(Skin.GENERIC_SKIN)) {
            return;
        }
        Socket socket = null;
        boolean exist = false;
        File lockFile = getLockFile(skin);
        // Existence of the lock file alone picks the transport. A skin that has ever created it is
        // treated as file-based from then on.
        boolean fileMonitor = getLockFile(skin).exists();
        if (fileMonitor) {
            exist = isProcessAlreadyExisted(skin);
            if (!exist) {
                if (tryToStartProcess) {
                    boolean success = openProcess(skinService, skin);
                    if (success) {
                        // Polls the lock every 10 ms for up to 100000 ms (100 s) of sleep. An
                        // interrupt stops the wait early and leaves exist as the last probe gave
                        // it.
                        int timeOut = 100 * 1000;
                        while (timeOut >= 0) {
                            exist = isProcessAlreadyExisted(skin);
                            if (exist) {
                                break;
                            }
                            else {
                                int waitTime = 10;
                                try {
                                    Thread.sleep(waitTime);
                                    timeOut -= waitTime;
                                }
                                catch (InterruptedException ee) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            // A port of -1 aborts without a dialog, even when starting was requested.
            int port = getPortNo(skinService, skin);
            if (port == -1) {
                return;
            }
            // A successful connect proves a listener is present. Connection failures are swallowed
            // so that exist stays false.
            try {
                socket = new Socket(LOCALHOST, port);
                exist = true;
            }
            catch (UnknownHostException e) {
            }
            catch (IOException e) {
            }
            if (tryToStartProcess) {
                if (!exist) {
                    boolean success = openProcess(skinService, skin);
                    if (success) {
                        // A single connect attempt, allowed to wait up to 100 s while the newly
                        // started application opens its port.
                        int timeOut = 100 * 1000;
                        try {
                            socket = new Socket();
                            socket.connect(new InetSocketAddress(LOCALHOST, port), timeOut);
                            exist = true;
                        }
                        catch (UnknownHostException e) {
                        }
                        catch (IOException e) {
                        }
                    }
                }
            }
        }
        if (exist) {
            try {
                boolean hasVendor = false;
                boolean hasStop = false;
                StringBuffer buf = new StringBuffer();
                // Joins the arguments with carriage returns, adding the skin's vendor unless a
                // vendor or stop argument is present. File a.txt with skin N gives
                // "a.txt\r/Vendor=N\r", while {"/stop"} gives just "/stop\r". The vendor test is a
                // case-sensitive prefix match, and the stop test is a case-insensitive exact
                // match.
                for (int i = 0; i < args.length; i++) {
                    String cmd = args[i];
                    if (cmd.indexOf("/Vendor=") == 0) {
                        hasVendor = true;
                    }
                    else if (cmd.equalsIgnoreCase(ARGUMENT_STOP)) {
                        hasStop = true;
                    }
                    buf.append(cmd);
                    buf.append("\r");
                }
                if (!hasStop && !hasVendor) {
                    buf.append("/Vendor=" + skin.getSkinName());
                    buf.append("\r");
                }
                if (fileMonitor) {
                    // Command files go into the Monitor folder, next to the lock file.
                    File newCommandFile = getNewArgFile(lockFile.getParentFile());
                    createArgFile(newCommandFile, buf.toString());
                }
                else {
                    // writeUTF adds a two-byte length prefix, so text longer than 65535 encoded
                    // bytes throws UTFDataFormatException. That exception is caught below and
                    // shown as a launch failure.
                    DataOutputStream os = new DataOutputStream(socket.getOutputStream());
                    os.writeUTF(buf.toString());
                    os.close();
                }
            }
            catch (IOException e) {
                // Shown even during a stop request, because any write failure lands here.
                IMessageTranslatorService messageTranslator = skinService.getMessageTranslatorService(skin);
                String applicationName = messageTranslator.getApplicationName();
                JOptionPane.showMessageDialog(null, "The application \"" + applicationName + "\" cannot be launched.");
            }
        }
        else {
            // A skin that could not be reached is reported only when starting it was requested.
            if (tryToStartProcess) {
                IMessageTranslatorService messageTranslator = skinService.getMessageTranslatorService(skin);
                String applicationName = messageTranslator.getApplicationName();
                JOptionPane.showMessageDialog(null, "The application \"" + applicationName + "\" cannot be launched.");
            }
        }
        // Closes the socket left by either connect path. In the file transport the socket is still
        // null.
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * tryLock returns null when another process holds the lock, which means the skin is running.
     * Any IOException is also counted as running. The lock is released at once so that the probe
     * never keeps the skin from taking it.
     */
    private boolean isProcessAlreadyExisted(Skin skin) {
        File lockFile = getLockFile(skin);
        FileLock lock = null;
        RandomAccessFile raf = null;
        boolean processAlreadyExisted;
        try {
            raf = new RandomAccessFile(lockFile, "rw");
            FileChannel channel = raf.getChannel();
            lock = channel.tryLock();
            processAlreadyExisted = lock == null ? true : false;
        }
        catch (IOException e) {
            processAlreadyExisted = true;
        }
        finally {
            if (lock != null) {
                try {
                    lock.release();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                }
                catch (IOException e2) {
                }
            }
        }

        return processAlreadyExisted;
    }


    /**
     * Returns the first free name from cmd1.hcm upward. With cmd1 and cmd2 present, it yields
     * cmd3.hcm.
     */
    private File getNewArgFile(File folder) {
        File newCommandFile = null;
        int suffix = 1;
        while (true) {
            newCommandFile = new File(folder, "cmd" + suffix + ".hcm");
            if (!newCommandFile.exists()) {
                break;
            }
            suffix++;
        }
        return newCommandFile;
    }

    /**
     * The content goes into a temp file in the same folder, which is then renamed. A reader
     * watching for cmd files therefore sees the name only after the content is written. Write
     * errors are ignored, so the file may be empty.
     */
    private void createArgFile(File newCommandFile, String argument) {
        File tempFile = null;
        try {
            tempFile = File.createTempFile("tmp", "tmp", newCommandFile.getParentFile());
        }
        catch (IOException e1) {
            e1.printStackTrace();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tempFile);
            fos.write(argument.getBytes("UTF-8"));
        }
        catch (IOException e) {
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            }
            catch (IOException e) {
            }
        }
        tempFile.renameTo(newCommandFile);
    }


    /**
     * Yields -1 only for a null skin; otherwise the translator's port is used as given.
     */
    private int getPortNo(ISkinService skinService, Skin skin) {
        int port = -1;
        if (skin != null) {
            IMessageTranslatorService messageTranslator = skinService.getMessageTranslatorService(skin);
            port = messageTranslator.getPort();
        }
        return port;
    }

    /**
     * On Mac OS X the result is /Applications/<name>.app, so name Foo gives /Applications/Foo.app.
     * Elsewhere it is <applicationPath>/<name>.exe, or null when the name is blank.
     */
    private File getApplicationFile(ISkinService skinService, Skin skin) {
        if (skin == null || skin.equals(Skin.GENERIC_SKIN)) {
            return null;
        }
        File application;
        IMessageTranslatorService messageTranslator = skinService.getMessageTranslatorService(skin);
        String applicationName = messageTranslator.getApplicationName();
        System.out.println("Application name : " + applicationName);
        if (OSUtil.isMacOsx()) {
            String applicationPath = "/Applications/" + applicationName + ".app";
            System.out.println("Application Path : " + applicationPath);
            return new File(applicationPath);
        }
        else {
            if (!"".equals(applicationName)) {
                String applicationPath = messageTranslator.getApplicationPath();
                System.out.println("Application Path : " + applicationPath);
                application = new File(applicationPath, applicationName + ".exe");
                System.out.println("Application : " + application);
                return application;
            }
        }
        return null;
    }


    /**
     * True means only that exec returned, not that the application is ready. That is why
     * forwardArguments then polls the lock or waits on connect. Outside Mac OS X the executable
     * gets the vendor argument and its own folder as working directory. On Mac OS X the bundle is
     * opened with the open command and receives no arguments.
     */
    private boolean openProcess(ISkinService skinService, Skin skin) {
        File application = getApplicationFile(skinService, skin);
        if (application != null && application.exists()) {

            if (!OSUtil.isMacOsx()) {
                try {
                    Runtime.getRuntime().exec(new String[]{application.getCanonicalPath(), "/Vendor=" + skin.getSkinName()}, null, new File(application.getParentFile()
                            .getCanonicalPath()));
                    return true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    Runtime.getRuntime().exec(new String[]{"open", application.getCanonicalPath()});
                    return true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false; // process cannot be started
        }

        return false;
    }

    /**
     * Switches Swing to the platform look and feel so that the dialogs match the system. Any
     * failure is logged at info level and the default look and feel stays.
     */
    private static void initializeLookAndFeel() {
        try {
            String nativeLookAndFeel = UIManager.getSystemLookAndFeelClassName();
            javax.swing.UIManager.setLookAndFeel(nativeLookAndFeel);
        }
        catch (ClassNotFoundException e) {
            LOGGER.info(new StringBuffer("").append("FileExtensionHandler: ").append(e.toString())
                    .toString());
        }
        catch (InstantiationException e) {
            LOGGER.info(new StringBuffer("").append("FileExtensionHandler: ").append(e.toString())
                    .toString());
        }
        catch (IllegalAccessException e) {
            LOGGER.info(new StringBuffer("").append("FileExtensionHandler: ").append(e.toString())
                    .toString());
        }
        catch (UnsupportedLookAndFeelException e) {
            LOGGER.info(new StringBuffer("").append("FileExtensionHandler: ").append(e.toString())
                    .toString());
        }
    }


    /**
     * Processes the command-line arguments once, returning false only when a stop argument was
     * found. Synchronized, so concurrent calls on one instance run one after another.
     */
    public static class CommandHandler {
        public synchronized boolean runCommand(String[] args) {
            FileExtensionHandler handler = new FileExtensionHandler();

            System.out.println("Register application listener");

            // Apple events (files opened from the Finder) come only on Mac OS X
            Application application = null;
            // The listener is registered before the arguments are scanned, so open-file events
            // that arrive during the run reach handleOpenFile.
            if (OSUtil.isMacOsx()) {
                application = new Application();
                application.addApplicationListener(handler);
                System.out.println("Registered application listener");
            }

            // Arguments are scanned in order. The first stop argument closes all skins, and the
            // first non-empty argument matching no supported prefix is handled as a file; either
            // ends the scan, so later arguments are ignored.
            for (Iterator iter = Arrays.asList(args).iterator(); iter.hasNext(); ) {
                String argument = (String) iter.next();
                if (argument.toLowerCase().startsWith(ARGUMENT_STOP)) {
                    handler.closeAllOEMSkins();
                    return false;
                }

                boolean isSupportedArgument = false;
                for (Iterator iter1 = Arrays.asList(MainCommand.getSupportedArguments()).iterator(); iter1.hasNext(); ) {
                    String supportedArgument = (String) iter1.next();
                    // A case-insensitive prefix match, so a supported "/Vendor=" also accepts
                    // "/vendor=X".
                    if (argument.toLowerCase().startsWith(supportedArgument.toLowerCase())) {
                        isSupportedArgument = true;
                    }
                }

                if (!isSupportedArgument && !"".equals(argument)) {
                    String fileName = argument;
                    System.out.println("Get File Name : " + fileName);
                    if (fileName != null) {
                        handler.handleFile(fileName);
                    }
                    System.out.println("Application Exit");
                    return true;
                }
            }
            try {
                // Reached only when no file argument was given. The pause keeps the Mac listener
                // registered so that an open-file event delivered just after launch can still be
                // handled.
                Thread.sleep(1000);
            }
            catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            if (application != null) {
                application.removeApplicationListener(handler);
            }

            return true;
        }
    }

    /**
     * Sets up the look and feel and the skin service, logs each argument, runs the command
     * handler, and exits with status 0 whatever runCommand returns.
     */
    public static void main(String args[]) {
        //Initialize Look and feel
        System.out.println("Initialize Look and feel");
        initializeLookAndFeel();
        // Initialize skin service
        System.out.println("Initialize skin service");
        SkinServiceImp skinServiceImp = new SkinServiceImp(true);
        // Must come before runCommand, because every handler method looks up ISkinService through
        // the ServiceManager.
        ServiceManager.getInstance().registerService(skinServiceImp);
        System.out.println("Initialized skin service");

        for (int i = 0; i < args.length; i++) {
            LOGGER.debug("File number " + (i + 1) + " has name " + args[i]);
        }

        CommandHandler handler = new CommandHandler();
        handler.runCommand(args);
        // The explicit exit is needed because showing a JOptionPane starts the AWT event thread,
        // which would otherwise keep the JVM alive.
        System.exit(0);
    }
}
