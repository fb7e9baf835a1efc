/*
 * Runs one client session: it wires the dispatcher, resources, display, scene, menu screen and
 * session controller together, and carries every message to and from the server. showMenuIfAllowed
 * restores saved state, grows the heap and starts the dispatcher thread. run then builds the
 * command table and opens a socket Session or an HttpPoller. On a first run, onConnectionLost
 * walks the server and content-type lists until a probe (command 31) is answered. Incoming
 * commands reach handleCommand and handleOpcode, and every outgoing message starts with
 * writeHeader. Errors are collapsed by logError and queued while offline. stateFlags and the
 * lock-guarded requestId are shared across all these paths.
 */
package unnamed;

import com.moblica.client.ClientMain;

import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class GameSession implements Handler, Lifecycle, Environment, Runnable, CommandHandler, TimeoutListener
{
    private ClientMain client;

    private Resources resources;

    /**
     * One shared generator for the jitter that onConnectionLost adds to resumed-session retry
     * delays.
     */
    private static final Random random = new Random();

    private Surface display;

    /**
     * Acts as the event loop, the error reporter and the task registry at once; errorReporter and
     * eventLoopRef both point at it.
     */
    private Callback dispatcher;

    private MenuScreen mainPanel;

    /**
     * Set only by onSaveResult before it calls closeSession; it makes disconnect honour exitDelay
     * instead of stopping at once.
     */
    private boolean closing;

    /**
     * Set through the static setFlag accessor; consumePendingRetry returns it when no retry timer
     * is waiting.
     */
    private boolean ready;

    /**
     * Base retry delays for a resumed session, picked by retryIndex, which climbs 0, 1, 2 and then
     * stays on the last entry.
     */
    private static final long[] RETRY_DELAYS_MS = new long[] {30000, 120000, 300000};

    /**
     * True until the server answers the command-31 probe; while true, a lost connection moves on
     * to the next transport, server or content type instead of retrying.
     */
    private boolean firstRun;

    /**
     * Counts socket failures on the current server; the second failure switches that server to
     * HTTP.
     */
    private int retryCount;

    /**
     * Cleared by onOpening once HTTP reconnects are judged hopeless; markActivity then stops
     * counting.
     */
    private boolean canRetry;

    /**
     * How many times logError has seen the same entry in a row since it last emitted it.
     */
    private int repeatCount;

    /**
     * Becomes true when command 53 starts a session; afterwards reconnects keep the session rather
     * than sending a fresh hello.
     */
    private boolean resumed;

    /**
     * True while a retry timer from onConnectionLost is waiting; consumePendingRetry can run the
     * retry early.
     */
    private boolean retryScheduled;

    /**
     * lastCode, lastSeverity and lastMessage hold the previous log entry that logError compares
     * new entries against.
     */
    private short lastCode;

    private short lastSeverity;

    private String lastMessage;

    /**
     * Lets showMenuIfAllowed run its body only once.
     */
    private boolean initPending;

    /**
     * The server-assigned request id that writeHeader stamps on every message; read and written
     * only under lock.
     */
    private long requestId;

    /**
     * -1 until the server sends one with command 53; it is persisted in resource 3 and sent in
     * every hello.
     */
    private long sessionId;

    private long installId;

    private String serverUrl;

    private String contentType;

    /**
     * serverIndex indexes resource string array 12 (servers), and contentTypeIndex indexes array
     * 14 (content types).
     */
    private short serverIndex;

    private int contentTypeIndex;

    /**
     * Maps each command number to its CommandHandler; it is built by registerAllCommands in run
     * and used by dispatchMessage.
     */
    private HandlerTable handlers;

    private Environment errorReporter;

    private int logLevel;

    /**
     * Id of the pending retry timer, or -1; onTimeout compares fired ids against it and
     * exitTimerId.
     */
    private int retryTimerId;

    /**
     * Incremented by markActivity between HTTP open attempts; onOpening reads it and resets it to
     * zero.
     */
    private int activityCount;

    private final FrameDecoder frameDecoder;

    private Connection connection;

    private Scene scene;

    private Callback eventLoopRef;

    private final Object lock;

    /**
     * The three pending arrays form a queue of up to 10 log entries kept while offline;
     * pendingCount is its length, and entries past 10 are dropped.
     */
    private final short[] pendingCodes;

    private final short[] pendingSeverities;

    private final String[] pendingMessages;

    private int pendingCount;

    /**
     * Bit 65536 selects HTTP, bit 131072 marks the server list as exhausted, and bit 262144 forces
     * HTTP only; the word is persisted in resource 4.
     */
    private long stateFlags;

    /**
     * Counts HTTP open attempts seen by onOpening; three or more ends the retries.
     */
    private int reconnectAttempts;

    /**
     * Largest total heap seen, so that heap the runtime has shrunk back still counts as available
     * in refreshMemoryEstimate.
     */
    private long peakHeapBytes;

    private int exitTimerId;

    private long freeMemoryEstimate;

    private final ConnectionManager networkFactory;

    private final SessionController sessionController;

    private int retryIndex;

    private boolean offline;

    private long benchmarkValue;

    /**
     * Milliseconds to keep the exit bar up before shutting down, as sent by the server in command
     * 53; zero means shut down at once.
     */
    private short exitDelay;

    private final Runtime runtime;

    public GameSession(ClientMain platform, ClientMain env, ClientMain platformDetails) {
        closing = false;
        // sessionId and installId use -1 for unknown; buildUrl and the hello packet send them as
        // they are.
        sessionId = -1L;
        ready = false;
        serverUrl = null;
        serverIndex = 0;
        stateFlags = 0L;
        firstRun = true;
        retryCount = 0;
        canRetry = true;
        exitTimerId = -1;
        retryTimerId = -1;
        retryScheduled = false;
        initPending = true;
        freeMemoryEstimate = 0L;
        connection = null;
        activityCount = 0;
        reconnectAttempts = 0;
        contentType = "image/gif";
        contentTypeIndex = 0;
        installId = -1L;
        repeatCount = 0;
        lastCode = 0;
        // Starting lastSeverity at 7 and lastMessage at "" means the first real entry almost
        // always differs and is logged at once.
        lastSeverity = 7;
        lastMessage = "";
        pendingCount = 0;
        pendingCodes = new short[10];
        pendingSeverities = new short[10];
        pendingMessages = new String[10];
        exitDelay = 0;
        // Entries are sent only when their severity is at most logLevel; the server can change
        // this with command 17.
        logLevel = 4;
        runtime = Runtime.getRuntime();
        requestId = 0L;
        lock = new Object();
        retryIndex = 0;
        offline = true;
        resumed = false;
        // One Callback serves as the handler, lifecycle and environment for this session, and the
        // later aliases share its state.
        this.dispatcher = new Callback(this, this, this);
        errorReporter = dispatcher;
        eventLoopRef = dispatcher;
        platform.setCallbacks(errorReporter, dispatcher);
        resources = new Resources(platformDetails, env.getResourceConfig(), errorReporter, env.getResourceDefaults());
        frameDecoder = new FrameDecoder(errorReporter);
        this.client = env;
        networkFactory = platform.getConnectionManager();
        // The display needs this session and the dispatcher before the scene and menu screen can
        // be built on top of it.
        display = platform.createSurface(this, dispatcher);
        scene = new Scene(errorReporter, this, this, client);
        dispatcher.register(scene);
        mainPanel = new MenuScreen(errorReporter, scene, display, this, eventLoopRef, this, resources);
        display.attach(mainPanel);
        dispatcher.register(mainPanel);
        scene.setMenu(mainPanel);
        scene.addMenu(mainPanel);
        // The controller is created last because it needs the dispatcher, menu and scene, and is
        // then handed back to both scene and menu.
        sessionController = platform.createSessionController(dispatcher, mainPanel, scene);
        scene.setController(sessionController);
        mainPanel.setListener(sessionController);
        // The application properties must match the expected value, otherwise the session is closed
        byte[] expectedBytes =
            {
                83, 97, 89, 93, 84, 99, 29, 33, 32, 72, 84, 102, 100, 95, 93, 95, 85, 55
            };
        byte[] propertyBytes = { 77, 60, 60, 89, 101, 98, 25, 61, 73, 109, 88 };
        // Both byte arrays go through TextEditor.Handler1: one gives the expected text and the
        // other gives the property name to look up.
        String expected = TextEditor.Handler1(expectedBytes);
        String propName = TextEditor.Handler1(propertyBytes);
        String app1 = ((MIDlet) platform).getAppProperty(propName);
        // A second property, named by another decoded prefix plus "-1", is cut to
        // expectedBytes.length characters before the comparison.
        String app2 = ((MIDlet) platform)
            .getAppProperty(
                new StringBuffer().append(TextEditor.Handler1("M<<Yeb".getBytes())).append("-1").toString()
            )
            .substring(0, expectedBytes.length);
        // Both properties must equal the expected text; otherwise a decoded message is printed and
        // the session closes straight from the constructor.
        if (!(expected.equals(app1) && expected.equals(app2))) {
            System.out.println(TextEditor.Handler1("P\\jNcg".getBytes()));
            closeSession();
        }
    }

    /**
     * Stops and releases any open connection. When exit is false it stops there, which command 20
     * uses to keep services running for the upgrade dialog. When exit is true and the close did
     * not come through onSaveResult, services stop at once. Otherwise a nonzero exitDelay shows
     * the exit bar and leaves the stop to onTimeout.
     */
    private void disconnect(boolean exit) {
        if (connection != null) {
            connection.stop();
            connection.release();
        }
        if (!(exit)) {
            return;
        }
        if (!(closing)) {
            stopServices();
            return;
        }
        if (exitDelay != 0) {
            mainPanel.showBarById(mainPanel.getExitBarId());
            // The returned id lets onTimeout tell this exit timer apart from a retry timer.
            exitTimerId = eventLoopRef.schedule(this, exitDelay);
        } else {
            stopServices();
        }
    }

    public final void onConnecting() {
        // The lost bar is swapped for the reconnecting bar only if it was on top, so a screen the
        // user has since opened is left alone.
        boolean isHome =
            mainPanel.popIfCurrent(mainPanel.getLostBarId());
        if (isHome) {
            mainPanel.showBarById(mainPanel.getReconnectingBarId());
        }
    }

    public final void onClosed() {
        mainPanel.showBarById(mainPanel.getLostBarId());
    }

    public final void onOpened() {
        // On a first run only a command-31 probe is sent; its answer in handleCommand marks this
        // server and transport as working.
        if (firstRun) {
            DataReader msg = new DataReader(40);
            writeHeader((byte) 31, msg);
            connection.send(msg, (byte) 31);
        } else {
            // A resumed session keeps its server state, so the retry backoff is reset and the
            // reconnecting bar removed instead of sending a new hello.
            if (resumed) {
                retryTimerId = -1;
                retryIndex = 0;
                mainPanel.popIfCurrent(mainPanel.getReconnectingBarId());
            } else {
                sendHelloPacket();
            }
        }
    }

    public final void onSecurityDenied() {
        mainPanel.showDialog(resources.getString(16), null);
    }

    /**
     * During a first run this walks to the next transport, content type or server and reconnects.
     * With 2 servers and 2 types it goes: socket fails once, retry socket; it fails again, switch
     * to HTTP type 0; a failure with reason set moves to type 1; another moves to server 1 over
     * socket with type 0. Once past the last server it sets bit 131072. For a resumed session it
     * schedules a backed-off retry or shows the lost bar. Before that, a socket Session falls back
     * to HTTP polling.
     */
    public final void onConnectionLost(boolean scheduleRetry, boolean reason) {
        offline = true;
        if (firstRun) {
            // Once the server list is exhausted, further losses are ignored; startConnection has
            // already shown the failure dialog.
            if (!((stateFlags & 131072) == 0)) {
                return;
            }
            if (retryCount >= 1) {
                setUseHttp(true);
                retryCount = 0;
            } else {
                if (usesHttp()) {
                    // The content type moves on only when reason is true. Because of the
                    // short-circuit, contentTypeIndex is not even incremented otherwise, and the
                    // code goes straight to the next server.
                    if (
                        reason
                            && ++contentTypeIndex < resources.getStringArray(
                                14
                            ).length
                    ) {
                        contentType =
                            resources.getStringArray(14)[contentTypeIndex];
                    } else {
                        if (
                            ++serverIndex < resources.getStringArray(12).length
                        ) {
                            // A new server starts again over the socket unless HTTP-only is set,
                            // and always with the first content type.
                            if (!isHttpOnly()) {
                                setUseHttp(false);
                            }
                            contentTypeIndex = 0;
                            contentType =
                                resources.getStringArray(14)[contentTypeIndex];
                            serverUrl =
                                resources
                                    .getStringArray(12)[serverIndex];
                        } else {
                            stateFlags |= 131072;
                        }
                    }
                } else {
                    ++retryCount;
                }
            }
            // startConnection itself shows the failure dialog when bit 131072 has just been set,
            // so it is called on every first-run branch.
            startConnection();
            return;
        }
        if (resumed) {
            // The retry is only scheduled when nothing is pending on the menu. Example: retryIndex
            // 0 and a jitter draw of 12 give 12*1000 + 30000 = 42000 ms.
            if (scheduleRetry && !(mainPanel.hasPending())) {
                // Random jitter of up to 30 seconds on top of the base delay
                long delay = Math.abs((long) random.nextInt()) % 30L;
                delay = delay * 1000;
                long baseDelay = RETRY_DELAYS_MS[retryIndex];
                delay += baseDelay;
                retryTimerId = eventLoopRef.schedule(this, delay);
                retryScheduled = true;
                if (!(retryIndex >= RETRY_DELAYS_MS.length - 1)) {
                    ++retryIndex;
                }
                return;
            }
            // Without a retry, the backoff resets and the lost bar is shown if the scene still has
            // it; if not, control falls through to the failure dialog.
            retryScheduled = false;
            retryIndex = 0;
            int back = mainPanel.getLostBarId();
            Bar backItem = scene.findBar(back, false);
            if (backItem != null) {
                mainPanel.showBarById(back);
                return;
            }
        } else if (connection instanceof Session) {
            connection =
                new HttpPoller(
                    dispatcher, errorReporter, eventLoopRef, this, this, false, null, contentType, resources.getString(8), resources.getNumber(9), networkFactory
                );
            dispatcher.register(new SessionTask(this));
            return;
        }
        mainPanel.showDialog(
            resources.getString(17), buildUrl(resources.getString(15),
            false, false)
        );
    }

    public final boolean decodeFrame(
        byte[] data,
        int frameId,
        int srcX,
        int srcY,
        int width,
        int height,
        int flags,
        boolean slowReader,
        int slowReaderPadding,
        Graphics g
    ) {
        // Any exception from the decoder is reported as error 58, and the caller gets false just
        // as for a failed decode.
        try {
            return frameDecoder.decode(
                    data, frameId, srcX, srcY, width, height, flags, slowReader, slowReaderPadding, g
                );
        } catch (Exception ex) {
            errorReporter.reportError((short) 58, null, ex);
            return false;
        }
    }

    public final void closeSession() {
        // A pending repeat summary is sent first, because logError only flushes it when a
        // different entry arrives.
        if (repeatCount != 0) {
            StringBuffer rep = new StringBuffer();
            rep.append("(");
            rep.append(repeatCount);
            rep.append(" times)");
            rep.append(lastMessage);
            logImmediate(lastSeverity, lastCode, rep.toString());
            repeatCount = 0;
        }
        if (!(sessionController == null)) {
            sessionController.close();
        }
        // closing decides here whether the shutdown is immediate or waits for the exit timer.
        disconnect(true);
    }

    public final void onHelloRetry() {
        sendHelloPacket();
    }

    /**
     * Counts free heap plus the gap between the peak and current totals as available. Example:
     * peak 4,000,000, total 3,000,000 and free 500,000 give 1,500,000. It also raises the peak
     * when the heap has grown.
     */
    public final long refreshMemoryEstimate() {
        long total = runtime.totalMemory();
        if (total > peakHeapBytes) {
            peakHeapBytes = total;
        }
        freeMemoryEstimate =
            runtime.freeMemory() + peakHeapBytes - total;
        return freeMemoryEstimate;
    }

    /**
     * Returns the last computed estimate; it moves only through refreshMemoryEstimate and
     * reduceMemory.
     */
    public final long getMemoryEstimate() {
        return freeMemoryEstimate;
    }

    public final int getFlagCount() {
        return 0;
    }

    public final Connection getConnection() {
        return connection;
    }

    /**
     * Gives resource string 25 whatever the type; buildBar shows it on the waiting screen.
     */
    public final String getStatusText(int type) {
        return resources.getString(25);
    }

    public final int getLogLevel() {
        return logLevel;
    }

    /**
     * Records that something happened between HTTP open attempts; onOpening uses a zero count to
     * stop retrying.
     */
    public final void markActivity() {
        if (canRetry) {
            ++activityCount;
        }
    }

    /**
     * Runs a waiting retry now instead of at its timer. Setting retryTimerId to -1 makes onTimeout
     * ignore that timer when it later fires. With no retry waiting it just reports ready.
     */
    public final boolean consumePendingRetry() {
        if (retryScheduled) {
            retryTimerId = -1;
            retryScheduled = false;
            dispatcher.register(new SessionTask(this));
            return true;
        }
        return ready;
    }

    public final void onLoadResult(
        boolean restored, boolean mustExit, Exception error
    ) {
        // Load outcome goes into bits 0-1 of the update byte: 1 when restored, 2 otherwise. A
        // requested exit follows only on success.
        if (error == null) {
            setUpdate(false, restored);
            if (mustExit) {
                closeSession();
            }
        } else {
            errorReporter.reportError((short) 113, null, error);
        }
    }

    /**
     * Keeps the free-memory estimate in step with allocations made through allocateBuffer, without
     * querying the runtime.
     */
    public final void reduceMemory(long delta) {
        freeMemoryEstimate -= delta;
    }

    /**
     * Needs handlers, built in run, and a non-null connection. An unknown key is logged as
     * severity 2, code 47 with "key," and the reader position plus one. Any message that arrives
     * while the connection is open marks the session online and sends the queued log entries.
     */
    public final void dispatchMessage(int key, DataReader reader) {
        CommandHandler handler =
            (CommandHandler) handlers.lookup(key);
        if (handler == null) {
            StringBuffer error = new StringBuffer();
            error.append(Integer.toString(key));
            error.append(",");
            logErrorWithValue(
                (short) 2, (short) 47, error.toString(), reader.position() + 1
            );
        } else {
            handler.handleCommand(key, reader);
        }
        if (connection.isOpen()) {
            offline = false;
            flushOfflineQueue();
        }
    }

    /**
     * Tries the allocation, and on any Throwable collects garbage, waits 20 ms and tries once
     * more. If the second attempt also fails, null is returned; the memory estimate is reduced
     * only when a buffer was made.
     */
    public final byte[] allocateBuffer(int size) {
        byte[] buf = null;
        try {
            try {
                buf = new byte[size];
                reduceMemory(size);
            } catch (Throwable t) {
                System.gc();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                buf = new byte[size];
                reduceMemory(size);
            }
        } catch (Throwable t) {
        }
        return buf;
    }

    public final void handleCommand(int command, DataReader msg) {
        // Each case reads its fields from msg in wire order, so reads must not be reordered or
        // skipped.
        switch (command) {
            case 17:
                // The change is logged at severity 5, so a new level below 5 filters out its own
                // notice.
                logLevel = msg.readByte();
                logErrorWithValue((short) 5, (short) 1, null, logLevel);
                break;
            case 43: {
                short count = msg.readShort();
                for (int i = 0; i < count; ++i) {
                    short descType = msg.readShort();
                    // Descriptor 1 opens an empty screen when there is no controller, and
                    // otherwise shows text 24 and moves the controller to phase 3. Descriptor 2
                    // answers with all resources in a message 54.
                    if (descType == 1) {
                        if (sessionController == null) {
                            scene.openScreen(
                                0, 0, 0, (short) 0, (short) 0, 0
                            );
                        } else {
                            mainPanel.showText(resources.getString(24));
                            sessionController.setPhase(3);
                        }
                    } else if (descType == 2) {
                        DataReader reply = new DataReader(300);
                        writeHeader((byte) 54, reply);
                        Resources.writeTo(reply, resources);
                        connection.send(reply, (byte) 54);
                    } else {
                        errorReporter.logErrorWithValue((short) 3, (short) 116,
                            "", descType);
                    }
                }
                break;
            }
            case 53: {
                long newRequestId = msg.readLong();
                // A nonzero id also flushes the connection's send queue inside setRequestId.
                setRequestId(newRequestId);
                // The first command 53 switches the display to the menu's waiting screen; a later
                // one only refreshes the ids.
                if (!(resumed)) {
                    display.flush();
                    mainPanel.setMenuMode(true);
                    mainPanel
                        .showWaiting(resources.getString(19));
                }
                mainPanel.popIfCurrent(mainPanel.getReconnectingBarId());
                byte fields = msg.readByte();
                // Bit 4 of the field byte means a session id follows; it is also persisted so the
                // next launch can resume with it.
                if (!((fields & 4) == 0)) {
                    sessionId = msg.readLong();
                    resources.put(3, sessionId);
                }
                exitDelay = msg.readShort();
                // From here on a lost connection is retried with backoff and a reopened one skips
                // the hello.
                resumed = true;
                break;
            }
            case 31:
                // The probe answer fixes the working server, type and transport: they are saved,
                // first-run mode ends and the dispatcher is cleared. Once a session exists, a 31
                // is simply echoed back.
                if (firstRun) {
                    if (!"".equals(serverUrl)) {
                        errorReporter.logError((short) 4, (short) 100, serverUrl);
                    }
                    saveState();
                    firstRun = false;
                    dispatcher.clear();
                    break;
                } else {
                    DataReader pong = new DataReader(40);
                    writeHeader((byte) 31, pong);
                    connection.send(pong, (byte) 31);
                    break;
                }
            case 54:
                resources.loadFrom(msg);
                break;
            case 45:
                dispatchMessage(msg.readByte(), msg);
                break;
            // Commands 28 and 40 are registered but have no effect, so dispatchMessage finds a
            // handler for them and logs nothing.
            case 28:
                break;
            case 40:
                break;
            case 20: {
                String downloadUrl = msg.readString();
                short downloadKey = msg.readShort();
                short exitKey = msg.readShort();
                // Passing false stops the connection but keeps services running while the upgrade
                // dialog is up.
                disconnect(false);
                mainPanel.showUpgradeDialog(
                    downloadUrl, downloadKey, exitKey
                );
                break;
            }
            case 12: {
                short count = msg.readShort();
                String[] names = new String[count];
                boolean[] exists = new boolean[count];
                // The reply pairs each queried class name with whether Class.forName finds it.
                for (int i = 0; i < count; ++i) {
                    names[i] = msg.readString();
                    exists[i] = classExists(names[i]);
                }
                sendClassesFound(names, exists);
                break;
            }
            case 13: {
                short keyCount = msg.readShort();
                String[] keyNames = new String[keyCount];
                for (int i = 0; i < keyNames.length; ++i) {
                    keyNames[i] = msg.readString();
                }
                sendSettings(keyNames);
                break;
            }
            case 34: {
                byte linkType = msg.readByte();
                String url = msg.readString();
                boolean external = msg.readBoolean();
                // Bit 1 of the link type sends the URL through openUrl with the external flag; any
                // other link goes to the client without it.
                if ((linkType & 1) == 1) {
                    openUrl(url, external);
                } else {
                    client.openLink(url, this);
                }
                break;
            }
            case 41: {
                int priority = msg.readByte();
                boolean resume = !((priority & 1) == 0);
                long reqId = msg.readLong();
                // The dispatcher resumes only for the current request id with bit 1 set. The id
                // goes back to 0, which does not flush the queue.
                if (reqId == requestId && resume) {
                    setRequestId(0L);
                    dispatcher.resume();
                }
                break;
            }
            case 25:
                runBenchmark(msg);
                break;
            default:
                logError((short) 2, (short) 2, null);
        }
    }

    /**
     * Must list every case that handleCommand acts on, including the ignored ones, or
     * dispatchMessage will log them as unknown.
     */
    public final void registerCommands(IntStack commands) {
        commands.push(12);
        commands.push(13);
        commands.push(17);
        commands.push(31);
        commands.push(25);
        commands.push(53);
        commands.push(41);
        commands.push(28);
        commands.push(40);
        commands.push(34);
        commands.push(20);
        commands.push(43);
        commands.push(45);
        commands.push(54);
    }

    private void openUrl(String url, boolean external) {
        client.openLink(url, external, this);
    }

    /**
     * Save outcome goes into bits 2-3 of the update byte: 4 when external, 8 otherwise. closing is
     * set before closeSession so the exit may wait for exitDelay.
     */
    public final void onSaveResult(
        boolean external, boolean mustExit, Exception error
    ) {
        if (error == null) {
            setUpdate(true, external);
            if (mustExit) {
                closing = true;
                closeSession();
            }
        } else {
            errorReporter
                .reportError((short) 114, null, error);
        }
    }

    /**
     * Returns false only for an opcode it does not know, leaving the caller free to handle it. An
     * exception while handling a known opcode is reported as error 18 and still counts as handled.
     */
    public final boolean handleOpcode(byte opcode, DataReader r) {
        try {
            switch (opcode) {
                case 0x07: {
                    int brightness = r.readInt();
                    mainPanel.setBrightness(brightness);
                    mainPanel.refreshView();
                    break;
                }
                case 0x03: {
                    int menuId = r.readInt();
                    byte field2 = r.readByte();
                    // When the menu cannot show the bar locally, its id is sent to the server as
                    // message 7.
                    if (!mainPanel.requestBar(menuId, field2)) {
                        DataReader msg = new DataReader(40);
                        writeHeader((byte) 7, msg);
                        msg.writeInt(menuId);
                        connection.send(msg, (byte) 7);
                    }
                    break;
                }
                case 0x01:
                    closeSession();
                    break;
                case 0x06: {
                    String url = r.readString();
                    boolean popup = r.readBoolean();
                    openUrl(url, popup);
                    break;
                }
                case 0x0e:
                    connection.restart();
                    break;
                case 0x13: {
                    // The top bar is popped and the one beneath is given the server's id.
                    mainPanel.popBar(true);
                    short ackId = r.readShort();
                    mainPanel.topBar().setId(ackId);
                    break;
                }
                case 0x19:
                    mainPanel.clearAllPending();
                    break;
                case 0x1b: {
                    DataReader info = new DataReader();
                    boolean touchSupported =
                        display.hasPointerEvents();
                    info.writeBoolean(touchSupported);
                    // Reply 46 carries the opcode being answered, followed by the capability
                    // block, which is rewound so it is copied from its start.
                    DataReader msg = new DataReader();
                    writeHeader((byte) 46, msg);
                    msg.writeByte(opcode);
                    info.rewind();
                    msg.append(info);
                    connection.send(msg, (byte) 46);
                    break;
                }
                case 0x10: {
                    int n = r.readInt();
                    int val = mainPanel.getBrightness();
                    Transport front = new Transport();
                    IntStack order = new IntStack();
                    // Sends the current brightness as the one label, with type 0, before going
                    // back to the main menu.
                    front.add(String.valueOf(val));
                    order.push(0);
                    sendCommandList(
                        mainPanel.topCommand(), n, 0, 0, front, order
                    );
                    mainPanel.returnToMain();
                    break;
                }
                case 0x11: {
                    int cmdId = r.readInt();
                    DataReader reply = new DataReader(40);
                    writeHeader((byte) 33, reply);
                    reply.writeInt(cmdId);
                    connection.send(reply, (byte) 33);
                    break;
                }
                default:
                    return false;
            }
        } catch (Exception ex) {
            errorReporter.reportError((short) 18, null, ex);
        }
        return true;
    }

    /**
     * Every message except the hello opens with these 15 bytes: a zero short, the command byte,
     * the current request id and a zero int.
     */
    public final void writeHeader(byte command, DataReader msg) {
        msg.writeShort((short) 0);
        msg.writeByte(command);
        msg.writeLong(getRequestId());
        msg.writeInt(0);
    }

    public final void onOpening() {
        // Applies only to HTTP polling while retries are still allowed.
        if (!(canRetry) || !(connection instanceof HttpPoller))
            return;
        // The third open attempt aborts the connection and shows the retry-failure dialog with a
        // link from buildUrl.
        if (reconnectAttempts >= 3) {
            connection.abort();
            mainPanel.showDialog(
                resources.getString(18), buildUrl(resources.getString(15), false, true)
            );
            canRetry = false;
        }
        // Another attempt after one with no activity also stops retries, but without the dialog.
        if (reconnectAttempts > 0 && activityCount == 0) {
            canRetry = false;
        }
        activityCount = 0;
        ++reconnectAttempts;
    }

    /**
     * The caller's text and the throwable's message are joined and logged at severity 1 under the
     * given code.
     */
    public final void reportError(short code, String text, Throwable error) {
        StringBuffer sb = new StringBuffer();
        sb.append(text);
        sb.append(error.getMessage());
        logError((short) 1, code, sb.toString());
    }

    public final void reportError(short severity, short errorCode) {
        logError(severity, errorCode, null);
    }

    /**
     * A repeat of the last entry (same severity, code and non-null message) only bumps
     * repeatCount. When a different entry arrives, or after 100 repeats, a summary such as "(2
     * times)msg" is sent first, followed by the entry itself. A null message always counts as new.
     */
    public final void logError(short severity, short errorCode, String msg) {
        if ((msg == null || !msg.equals(lastMessage))
            || severity != lastSeverity || errorCode != lastCode
            || repeatCount >= 100) {
            if (!(repeatCount == 0)) {
                logImmediate(
                    lastSeverity, lastCode, new StringBuffer().append("(").append(repeatCount).append(" times)").append(lastMessage).toString()
                );
            }
            logImmediate(severity, errorCode, msg);
            lastSeverity = severity;
            lastCode = errorCode;
            lastMessage = msg;
            repeatCount = 0;
        } else {
            ++repeatCount;
        }
    }

    public final void logErrorWithValue(
        short severity, short errorCode, String msg, long lvalue
    ) {
        // Without a message the value alone is logged; otherwise the text is "msg,value".
        if (msg == null) {
            logError(
                severity, errorCode, Long.toString(lvalue)
            );
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(msg);
        sb.append(",");
        sb.append(Long.toString(lvalue));
        logError(severity, errorCode, sb.toString());
    }

    private static void appendIfTrue(
        StringBuffer url, String param, boolean flag
    ) {
        if (flag) {
            url.append('&');
            url.append(param);
        }
    }

    /**
     * Gives "?key=value" for the first parameter and "&key=value" for later ones.
     */
    private static String buildParam(String key, String value, boolean isFirst) {
        StringBuffer sb = new StringBuffer();
        sb.append(isFirst ? "?" : "&");
        sb.append(key);
        sb.append("=");
        sb.append(value);
        return sb.toString();
    }

    /**
     * Any failure other than ClassNotFoundException is passed on to the caller.
     */
    private static boolean classExists(String name) {
        boolean exists = false;
        try {
            Class.forName(name);
            exists = true;
        } catch (ClassNotFoundException ex) {
            exists = false;
        }
        return exists;
    }

    /**
     * The handler table is built before any connection exists so incoming messages can be
     * dispatched. A first run starts at entry 0 of both server and content-type lists. Later runs
     * reuse the transport, server and type that showMenuIfAllowed restored, and skip the
     * exhaustion check in startConnection.
     */
    public final void run() {
        scene.init();
        registerAllCommands(new CommandHandler[]
            { this, scene, mainPanel });
        if (firstRun) {
            mainPanel.showWaiting(resources.getString(21));
            serverUrl = resources.getStringArray(12)[0];
            contentType = resources.getStringArray(14)[0];
            startConnection();
        } else {
            mainPanel.showWaiting(resources.getString(20));
            if (usesHttp()) {
                connection =
                    new HttpPoller(
                        dispatcher, errorReporter, eventLoopRef, this, this, false, serverUrl, contentType, resources.getString(8), resources.getNumber(9), networkFactory
                    );
            } else {
                connection =
                    new Session(
                        dispatcher, errorReporter, eventLoopRef, this, serverUrl, this, networkFactory, resources
                            .getString(6), resources.getNumber(7)
                    );
            }
            // The connection is not driven here; the registered SessionTask runs it from the
            // dispatcher.
            dispatcher.register(new SessionTask(this));
        }
    }

    public final void onTimeout(int timerId) {
        // The exit timer ends the app. The retry timer restarts the connection through a new
        // SessionTask, unless consumePendingRetry has already taken it.
        if (exitTimerId == timerId) {
            exitTimerId = -1;
            stopServices();
        } else {
            if (retryTimerId == timerId) {
                retryTimerId = -1;
                dispatcher.register(new SessionTask(this));
                retryScheduled = false;
            }
        }
    }

    /**
     * Flag bit 4 means a short length and that many payload bytes follow; bit 8 means two ints
     * follow, the work loops and the render loops. Each part is read in its own try, tagged D1 or
     * D2 on failure, so one bad part still leaves the other usable.
     */
    private void runBenchmark(DataReader msg) {
        short flags = msg.readShort();
        byte[] fields = null;
        Integer loopCount = null;
        Integer renderLoops = null;
        try {
            if ((flags & 4) == 4) {
                short dataLength = msg.readShort();
                if (!(dataLength == 0)) {
                    fields = new byte[dataLength];
                    msg.readFully(fields);
                }
            }
        } catch (Throwable t) {
            errorReporter.reportError((short) 112,
                new StringBuffer().append("D1 ").append(t.toString()).toString(), t);
        }
        try {
            if ((flags & 8) == 8) {
                int loops = msg.readInt();
                loopCount = new Integer(loops);
                int renders = msg.readInt();
                renderLoops = new Integer(renders);
            }
        } catch (Throwable t2) {
            errorReporter.reportError((short) 112,
                new StringBuffer().append("D2 ").append(t2.toString()).toString(), t2);
        }
        runBenchmark(flags, fields, loopCount, renderLoops);
    }

    /**
     * Labels and ids must be the same length. The message 2 layout is: three ints, the category as
     * a short, the count as a short, then a type byte and an encoded label for each entry.
     */
    public final void sendCommandList(
        int topCommand,
        int linkId,
        int value,
        int category,
        Transport labels,
        IntStack ids
    ) {
        if (labels.size() != ids.size()) {
            throw new IllegalArgumentException("list size mismatch");
        }
        DataReader msg = new DataReader(40);
        writeHeader((byte) 2, msg);
        msg.writeInt(topCommand);
        msg.writeInt(linkId);
        msg.writeInt(value);
        msg.writeShort((short) category);
        int total = labels.size();
        msg.writeShort((short) total);
        for (int i = 0; i < total; ++i) {
            int type = ids.get(i);
            msg.writeByte((byte) type);
            msg.writeString(
                DataReader.encodeString((String) labels.get(i))
            );
        }
        connection.send(msg, (byte) 2);
    }

    public final void showMenuIfAllowed() {
        // Runs only once. It restores session id, flags, server and type, grows the heap, shows
        // the root bar and starts the dispatcher thread.
        if (!(initPending)) {
            return;
        }
        initPending = false;
        try {
            Long sessionVal = resources.getLong(3);
            if (!(sessionVal == null)) {
                sessionId = sessionVal.longValue();
            }
            Long flagsVal = resources.getLong(4);
            if (!(flagsVal == null)) {
                stateFlags = flagsVal.longValue();
            }
            if (isHttpOnly()) {
                setUseHttp(true);
            }
            serverUrl = resources.getString(2);
            contentType = resources.getString(1);
            // A saved server and type end first-run probing unless the exhausted bit was saved. In
            // that case the bit is cleared, socket is tried again unless HTTP-only is set, and
            // probing restarts.
            if (serverUrl != null && contentType != null) {
                if ((stateFlags & 131072) == 0) {
                    firstRun = false;
                } else {
                    if (!(isHttpOnly())) {
                        setUseHttp(false);
                    }
                    stateFlags = stateFlags & ~131072;
                }
            }
            String savedInstall = client.getSetting("installId");
            if (!(savedInstall == null)) {
                installId = Long.parseLong(savedInstall);
            }
        } catch (Exception ex) {
            errorReporter.reportError((short) 8, null, ex);
        }
        // Aims for (w*h << 2) * 4 + 950000 bytes, since the shift binds after the multiply. For
        // 240x320: 76800 << 2 = 307200, times 4 = 1228800, plus 950000 = 2178800.
        int targetMem =
            (display.getHeight() * display.getWidth() << 2) * 4 + 950000;
        peakHeapBytes = runtime.totalMemory();
        int shortfall = (int) (targetMem - peakHeapBytes);
        if (shortfall > 0) {
            // Grow the heap by allocating temporary blocks, halving the block size on failure
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            // Chunks start at 128000 bytes and halve after a failed allocation. The loop stops
            // below 16000, after 200 slots, or once the need is met; a failed try still uses up a
            // slot.
            int chunkSize = 128000;
            int needed = (int) runtime.freeMemory() + shortfall;
            byte[][] ballast = new byte[200][];
            int slot = 0;
            while (slot < ballast.length && needed > 0
                && chunkSize >= 128000 / 8) {
                try {
                    ballast[slot] = new byte[chunkSize];
                    // One byte is written in every 4096-byte page so each block is really touched.
                    for (int i = 0; i < chunkSize; i += 4096) {
                        ballast[slot][i] = (byte) i;
                    }
                    needed -= chunkSize;
                } catch (Throwable t) {
                    chunkSize >>= 1;
                }
                slot++;
            }
            // The ballast becomes garbage when the method ends; keeping the enlarged total as the
            // peak lets refreshMemoryEstimate count it as available.
            peakHeapBytes =
            Math.max(peakHeapBytes, runtime.totalMemory());
            System.gc();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        display.flush();
        Bar root = new Bar(
            0, 0, display.getWidth(), display.getHeight(),
            mainPanel
        );
        root.setStyle(1);
        root.setLayer(1);
        mainPanel.pushBar(0, root, MenuScreen.TRANSITION_NONE);
        mainPanel.setMenuMode(true);
        mainPanel.render();
        // The dispatcher thread starts only after the root bar is up, and this session is
        // registered with it last.
        Thread loop = new Thread(dispatcher);
        loop.start();
        dispatcher.register(this);
    }

    private void setUpdate(boolean fullUpdate, boolean force) {
        byte flags = readStateByte();
        // Full updates use bits 2-3 and other updates bits 0-1. Each pair is cleared before one of
        // its two bits is set, so exactly one bit of the pair is left.
        if (fullUpdate) {
            if (force) {
                flags &= ~12;
                flags |= 4;
            } else {
                flags &= ~12;
                flags |= 8;
            }
        } else {
            if (force) {
                flags &= ~3;
                flags |= 1;
            } else {
                flags &= ~3;
                flags |= 2;
            }
        }
        resources.put(5, flags);
    }

    /**
     * Returns the low byte of resource 5, or 0 if it was never stored; the hello packet reports
     * it.
     */
    private byte readStateByte() {
        byte fields = 0;
        Long updates = resources.getLong(5);
        if (!(updates == null)) {
            fields = (byte) (updates.longValue() & 0xFFL);
        }
        return fields;
    }

    private long getRequestId() {
        synchronized (lock) {
            return requestId;
        }
    }

    /**
     * A missing, empty or non-numeric sigid setting gives 0.
     */
    private byte readSigId() {
        byte id = 0;
        String idStr = client.getSetting("sigid");
        if (!(idStr == null) && idStr.length() > 0) {
            try {
                id = Byte.parseByte(idStr);
            } catch (NumberFormatException ex) {
            }
        }
        return id;
    }

    private boolean usesHttp() {
        return (stateFlags & 65536) != 0;
    }

    private boolean isHttpOnly() {
        return (stateFlags & 262144) != 0;
    }

    private void startConnection() {
        // With every server tried, the state is saved with the exhausted bit set and the failure
        // dialog is shown, so no connection is made.
        if (!((stateFlags & 131072) == 0)) {
            saveState();
            mainPanel.showDialog(
                resources.getString(17), buildUrl(resources.getString(15), false, false)
            );
            return;
        }
        if (!(usesHttp())) {
            connection =
                new Session(
                    dispatcher, errorReporter, eventLoopRef, this, serverUrl, this, networkFactory, resources.getString(6), resources
                        .getNumber(7)
                );
        } else {
            connection =
                new HttpPoller(
                    dispatcher, errorReporter, eventLoopRef, this, this, false, serverUrl, contentType, resources.getString(8), resources.getNumber(9), networkFactory
                );
        }
        dispatcher.register(new SessionTask(this));
    }

    /**
     * Message 4 carries severity, code and the text; a null text goes out as a zero short.
     */
    private void sendErrorPacket(
        short severity, short errorCode, String msg
    ) {
        DataReader packet = new DataReader(40);
        writeHeader((byte) 4, packet);
        packet.writeShort(severity);
        packet.writeShort(errorCode);
        if (msg == null) {
            packet.writeShort((short) 0);
        } else {
            packet.writeString(msg);
        }
        connection.send(packet, (byte) 4);
    }

    /**
     * The request id goes back to 0 before the packet is built, so the hello carries 0 in that
     * field. A resumed session also has its scene rebuilt first.
     */
    private void sendHelloPacket() {
        setRequestId(0L);
        mainPanel.clearAllPending();
        if (resumed) {
            scene.clear();
            scene.release();
            scene.init();
            mainPanel
                .showWaiting(resources.getString(22));
        }
        connection.reset();
        // Hello layout: zero short, command 1, int 102, session and install ids, resources 10 and
        // 11, request id, zero int, display size, memory estimate and peak, false, update byte and
        // sig id. Then come the count and ids of the scene's bars, followed by two -1 ints.
        DataReader hello = new DataReader(40 + 10 + 60);
        hello.writeShort((short) 0);
        hello.writeByte((byte) 1);
        hello.writeInt(102);
        hello.writeLong(sessionId);
        hello.writeLong(installId);
        hello.writeInt(resources.getNumber(10).intValue());
        hello.writeShort(resources.getNumber(11).shortValue());
        hello.writeLong(getRequestId());
        hello.writeInt(0);
        hello.writeShort((short) display.getWidth());
        hello.writeShort((short) display.getHeight());
        hello.writeLong(refreshMemoryEstimate());
        hello.writeLong(peakHeapBytes);
        hello.writeBoolean(false);
        hello.writeByte(readStateByte());
        hello.writeByte(readSigId());
        int[] cards = scene.getIds();
        int cardCount = cards.length;
        hello.writeShort((short) cardCount);
        for (int i = 0; i < cardCount; ++i) {
            int cardId = cards[i];
            Bar card = scene.findBar(cardId, false);
            hello.writeInt(card.getId());
        }
        hello.writeInt(-1);
        hello.writeInt(-1);
        connection.send(hello, (byte) 1);
    }

    /**
     * Entries are sent with an " (OFFLINE)" suffix and straight through sendErrorPacket, so
     * logging does not re-queue them.
     */
    private void flushOfflineQueue() {
        for (int i = 0; i < pendingCount; ++i) {
            sendErrorPacket(
                pendingSeverities[i], pendingCodes[i],
                new StringBuffer().append(pendingMessages[i]).append(" (OFFLINE)").toString()
            );
        }
        pendingCount = 0;
    }

    /**
     * Message 5 gives the count, then each encoded class name followed by its availability flag.
     */
    private void sendClassesFound(String[] classNames, boolean[] available) {
        DataReader response = new DataReader(40);
        writeHeader((byte) 5, response);
        response.writeShort((short) classNames.length);
        for (int i = 0; i < classNames.length; ++i) {
            response.writeString(
                DataReader.encodeString(classNames[i])
            );
            response.writeBoolean(available[i]);
        }
        connection.send(response, (byte) 5);
    }

    /**
     * Message 6 gives each encoded key and whether the client has it, followed by the encoded
     * value only when it does.
     */
    private void sendSettings(String[] keys) {
        DataReader response = new DataReader(40);
        writeHeader((byte) 6, response);
        response.writeShort((short) keys.length);
        for (int i = 0; i < keys.length; ++i) {
            String key = keys[i];
            String value = client.getSetting(key);
            response.writeString(DataReader.encodeString(key));
            boolean exists = !(value == null);
            response.writeBoolean(exists);
            if (exists) {
                response.writeString(
                    DataReader.encodeString(value)
                );
            }
        }
        connection.send(response, (byte) 6);
    }

    private void runBenchmark(
        short flags, byte[] data, Integer workLoops, Integer renderLoops
    ) {
        boolean imageDecoded = false;
        long decodeMs = 0;
        long renderMs = 0;
        long workMs = 0;
        long displayMs = 0;
        mainPanel.showText(resources.getString(23));
        mainPanel.render();
        try {
            if ((flags & 4) == 4) {
                // The trailer is the last 19 bytes. With 100 bytes, offset is 82, the short at
                // 82-83 is the draw index, and the width and height ints lie at 84-87 and 88-91.
                if (data != null && data.length > 19 - 1) {
                    // The last 19 bytes hold the image offset and dimensions
                    int offset = data.length - 19 + 1;
                    int drawIndex = DataReader.readShortAt(data, offset);
                    offset += 2;
                    int imageW = DataReader.readIntAt(data, offset);
                    offset += 4;
                    int imageH = DataReader.readIntAt(data, offset);
                    int pixelCount = imageW * imageH;
                    Graphics g = mainPanel.getRenderer();
                    int[] pixels = g.getPixels();
                    // Each decode is run twice and only the second run is timed.
                    decodeFrame(
                        data, 0, 0, 0, 0, 0, 0, false, 0, g
                    );
                    long decodeStart = System.currentTimeMillis();
                    decodeFrame(
                        data, 0, 0, 0, 0, 0, 0, false, 0, g
                    );
                    decodeMs = System.currentTimeMillis() - decodeStart;
                    try {
                        display.decodeImage(
                            data, data.length - 19 - drawIndex + 1,
                            imageW, 0, 0, imageH, pixels
                        );
                        long renderStart = System.currentTimeMillis();
                        imageDecoded =
                            display.decodeImage(
                                data, data.length - 19 - drawIndex + 1,
                                imageW, 0, 0, imageH, pixels
                            );
                        // Each row of imageW pixels is copied to row index 2*i wrapped by the
                        // pixel count, which is part of the timed render.
                        for (int i = 0; i < imageH; ++i) {
                            System.arraycopy(
                                pixels, i * imageW, pixels, i * (imageW * 2) % pixelCount,
                                imageW
                            );
                        }
                        renderMs = System.currentTimeMillis() - renderStart;
                    } catch (Exception ex) {
                        // -1 marks a render that threw or decoded nothing.
                        renderMs = -1;
                    }
                    mainPanel.refreshView();
                    mainPanel.render();
                    if (!imageDecoded) {
                        renderMs = -1;
                    }
                } else {
                    errorReporter.reportError((short) 2, (short) 87);
                }
            }
        } catch (Throwable t) {
            errorReporter.reportError((short) 112, new StringBuffer()
                .append("D3 ").append(t.toString()).toString(), t);
            decodeMs = -1;
            renderMs = -1;
        }
        try {
            // benchmarkValue triples on each of workLoops iterations (v += 2v) and is kept in a
            // field; renderLoops calls to renderOnce are timed separately.
            if ((flags & 8) == 8 && workLoops != null && renderLoops != null) {
                benchmarkValue = 1;
                long computeStart = System.currentTimeMillis();
                int idx = workLoops.intValue();
                while (--idx >= 0) {
                    benchmarkValue += 2 * benchmarkValue;
                }
                workMs = System.currentTimeMillis() - computeStart;
                try {
                    long displayStart = System.currentTimeMillis();
                    int idx2 = renderLoops.intValue();
                    while (idx2 > 0) {
                        display.renderOnce();
                        --idx2;
                    }
                    displayMs = System.currentTimeMillis() - displayStart;
                } catch (Exception ex2) {
                    displayMs = -1;
                    errorReporter.reportError((short) 87, null, ex2);
                }
            }
        } catch (Throwable t2) {
            errorReporter.reportError((short) 112, new StringBuffer()
                .append("D4 ").append(t2.toString()).toString(), t2);
            displayMs = -1;
            workMs = -1;
        }
        // Message 26 echoes the flags, then sends only the groups they select; a failed timing is
        // sent as -1.
        DataReader result = new DataReader(40);
        writeHeader((byte) 26, result);
        result.writeShort(flags);
        if ((flags & 4) == 4) {
            result.writeBoolean(imageDecoded);
            result.writeInt((int) renderMs);
            result.writeInt((int) decodeMs);
        }
        if ((flags & 8) == 8) {
            result.writeLong(workMs);
            result.writeLong(displayMs);
        }
        connection.send(result, (byte) 26);
    }

    private void registerAllCommands(CommandHandler[] targets) {
        // A fresh table is filled from each target's registerCommands and swapped in only when
        // complete.
        HandlerTable combined = new HandlerTable();
        for (int u = 0; u < targets.length; ++u) {
            CommandHandler handler = targets[u];
            IntStack commands = new IntStack();
            handler.registerCommands(commands);
            int count = commands.size();
            for (int i = 0; i < count; ++i) {
                int command = commands.get(i);
                combined.add(command, handler);
            }
        }
        handlers = combined;
    }

    private void logImmediate(
        short severity, short code, String message
    ) {
        // Entries with severity up to logLevel go to the server. While offline or closed they are
        // queued, up to 10, and any more are dropped. Once online, older queued entries are sent
        // first so order is kept.
        if (logLevel >= severity) {
            if (offline || !(connection.isOpen())) {
                // Queue the entry until the connection is open
                if (pendingCount < 10) {
                    pendingMessages[pendingCount] = message;
                    pendingSeverities[pendingCount] = severity;
                    pendingCodes[pendingCount] = code;
                    ++pendingCount;
                }
            } else {
                flushOfflineQueue();
                sendErrorPacket(severity, code, message);
            }
        }
        // Severity 0 or below is also printed to the console, whatever the log level.
        if (0 >= severity) {
            StringBuffer sb = new StringBuffer();
            sb.append(severity);
            sb.append(",");
            sb.append(code);
            sb.append(",");
            sb.append(message);
            System.out.println(sb.toString());
        }
    }

    private void stopServices() {
        dispatcher.pause();
        client.shutdown();
    }

    /**
     * Builds the help link as base?g=<res 11>&c=<res 10>, then flags ca, h, i=installId, wli and
     * wp. Example: HTTP, no session and no install id give base?g=..&c=..&h&i=-1. The cna flag is
     * always false.
     */
    private String buildUrl(
        String baseUrl, boolean onLine, boolean isNavigation
    ) {
        StringBuffer url = new StringBuffer(baseUrl);
        url.append(
            buildParam("g", String
                .valueOf(resources.getNumber(11).intValue()), true)
        );
        url.append(
            buildParam("c", String
                .valueOf(resources.getNumber(10).intValue()), false)
        );
        appendIfTrue(url, "ca", isNavigation);
        appendIfTrue(url, "h", usesHttp());
        url.append(buildParam("i", String.valueOf(installId), false));
        appendIfTrue(url, "wli", resumed);
        appendIfTrue(url, "wp", !(sessionId == -1));
        appendIfTrue(url, "cna", false);
        return url.toString();
    }

    /**
     * After a size change: a new base bar at the display's size replaces the stack, with the
     * waiting screen showing the status text on it; answers the waiting bar, which the
     * caller takes off again.
     */
    public final Bar buildBar(int statusType) {
        // Same base bar as in showMenuIfAllowed: full display size, style 1 and layer 1, pushed at
        // index 0 with no transition.
        Bar base = new Bar(0, 0, display.getWidth(), display.getHeight(), mainPanel);
        base.setStyle(1);
        base.setLayer(1);
        mainPanel.pushBar(0, base, MenuScreen.TRANSITION_NONE);
        mainPanel.showWaiting(getStatusText(statusType));
        return mainPanel.topBar();
    }

    /**
     * Static accessor; the value set here is what consumePendingRetry returns when no retry is
     * waiting.
     */
    static boolean setFlag(GameSession th, boolean ready) {
        return th.ready = ready;
    }

    static Connection getConnection(GameSession th) {
        return th.connection;
    }

    private void setUseHttp(boolean useHttp) {
        if (useHttp) {
            stateFlags |= 65536;
        } else {
            stateFlags &= ~65536;
        }
    }

    /**
     * Stores flags, server and content type under keys 4, 2 and 1, which showMenuIfAllowed reads
     * back on the next launch.
     */
    private void saveState() {
        resources.put(4, stateFlags);
        resources.put(2, serverUrl);
        resources.put(1, contentType);
    }

    private void setRequestId(long id) {
        synchronized (lock) {
            requestId = id;
        }
        // The id is read again after leaving the lock; any nonzero id releases the connection's
        // queued messages.
        if (!(requestId == 0)) {
            connection.flushQueue();
        }
    }

}
