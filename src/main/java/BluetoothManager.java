/*
 * Wraps JSR 82 so the game can either host or join a serial-port link. One shared listener
 * instance receives the discovery callbacks and passes results back through static fields and
 * volatile done flags, which worker threads poll every 100 ms. startServer makes the device
 * discoverable, opens a notifier and accepts one connection on a background thread.
 * connectAsClient searches cached devices, then preknown ones, then runs a fresh inquiry, asking
 * each device in turn for the service UUID and connecting to the first record found. Both paths
 * end in notifyConnected, which hands the listener the peer's name and stream, or nulls when
 * nothing was opened.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/*
 * Helper class to use the bluetooth facilities of the JSR 82 (Bluetooth API for
 * Java ME).
 */
public class BluetoothManager implements DiscoveryListener {
    /**
     * Set only by initLocalDevice, so the local device and discovery agent are fetched on the
     * first call from either path and reused afterwards.
     */
    private static boolean initialized = false;
    private static LocalDevice localDevice;
    private static DiscoveryAgent discoveryAgent;
    /**
     * The only listener passed to startInquiry and searchServices; its instance fields carry
     * results from the callbacks back to the polling threads.
     */
    private static BluetoothManager instance = new BluetoothManager();
    // For services discovery
    private ServiceRecord serviceRecord;
    private int transactionId;
    /**
     * Listener from the latest connectAsClient; findService reports interruptions of its wait to
     * it.
     */
    private StreamListener callback;
    
    // Bluetooth devices found on last discovery
    private static Vector foundDevices = new Vector();
    /**
     * Volatile because the discovery callback thread sets these flags while a worker thread polls
     * them.
     */
    private static volatile boolean inquiryDone;
    private static volatile boolean serviceSearchDone;
    /**
     * The only entry of searchUuids; the server URL opens the same UUID string, so clients look
     * for the service that startServer publishes.
     */
    private static final UUID serviceUuid = new UUID("11111111111111111111111111111111",
                                               false);
    // Our listening connection
    private static StreamConnectionNotifier notifier;

    private static UUID[] searchUuids = new UUID[] {serviceUuid};
    private static RemoteDevice[] cachedDevices;
    private static RemoteDevice[] preknownDevices;
    
    /**
     * Calling it again is harmless; if getLocalDevice throws, initialized stays false and the next
     * call retries.
     */
    private static void initLocalDevice() throws BluetoothStateException {
        if (initialized) {
            return;
        }
        
        localDevice = LocalDevice.getLocalDevice();
        discoveryAgent = localDevice.getDiscoveryAgent();
        initialized = true;
    }
    
    public static void startServer(final StreamListener streamListener) throws IOException {
        initLocalDevice();
        // Start a thread to allow non-blocking UI
        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        // The static field keeps the notifier for stopServer, while the thread below holds its own
        // copy, so a later startServer replacing the field does not change what this thread
        // accepts on.
        final StreamConnectionNotifier newNotifier = (StreamConnectionNotifier)
            Connector.open("btspp://localhost:11111111111111111111111111111111");
        notifier = newNotifier;
        new Thread() {
            private final StreamConnectionNotifier notifier;
            private final StreamListener listener;
            {
                notifier = newNotifier;
                listener = streamListener;
            }
            public void run() {
                StreamConnection conn = null;
                RecipeCanvas.canvasInstance.setStatus(-1);
                try {
                    // Blocks until one client connects; the thread then ends, so each startServer
                    // call serves a single connection.
                    conn = notifier.acceptAndOpen();
                } catch (IOException e) {
                    listener.onError("acceptAndOpen:", e);
                }
                // After a failed accept conn is still null, so the listener gets onError and then
                // onConnected with nulls.
                handleConnection(conn, listener);
            }
        }.start();
    }
    /**
     * Notify we have opened a connection, or error if nothing was opened
     */
    private static void notifyConnected(StreamConnection conn, StreamListener listener) {
        // A null stream, as after a failed accept or a record without a URL, is reported as
        // onConnected(null, null).
        if (conn == null) {
            listener.onConnected(null, null);
        } else {
            try {
                RemoteDevice dev = RemoteDevice.getRemoteDevice(conn);
                // The false argument lets the stack return a cached name instead of asking the
                // peer again.
                listener.onConnected(dev.getFriendlyName(false), conn);
            } catch (IOException e) {
                // If the peer lookup fails the stream is closed and only onError is sent; a
                // failure while closing is ignored.
                listener.onError("notifyConnected:", e);
                try {
                    conn.close();
                } catch (IOException e2) {}
            }
        }
    }

    public static void stopServer() throws IOException {
        // Does nothing when no server is open; clearing the field afterwards makes a second call
        // harmless.
        if (notifier != null) {
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            ((Connection)notifier).close();
            notifier = null;
        }
    }
    // -----------------------------------------------------------------
    //                      Bluetooth client code
    // -----------------------------------------------------------------


    /**
     * Start an asynchronous connect to another device offering our service.
     * The listener is notified once a connection was opened or the search failed.
     */
    public static void connectAsClient(final StreamListener streamListener) throws IOException {
        initLocalDevice();
        // Cleared so a record from an earlier attempt cannot be returned by this search.
        instance.serviceRecord = null;
        instance.callback = streamListener;
        // use a separate thread to prevent UI from blocking
        
        new Thread() {
            private final StreamListener listener;
            {
                listener = streamListener;
            }
        public void run() {
            StreamConnection conn = null;
            try {
                RecipeCanvas.canvasInstance.setStatus(12);
                // First, look at devices found by earlier inquiries
                setCachedDevices(
                    getDiscoveryAgent().retrieveDevices(DiscoveryAgent.CACHED));
                // Cached devices come from earlier inquiries, so a hit here skips the slow inquiry
                // stage.
                ServiceRecord sr = findServiceRecord(getCachedDevices());
                if (sr != null) {
                    connectRecord(sr, listener);
                    return;
                }            
                RecipeCanvas.canvasInstance.setStatus(13);
                // Then look at devices known in advance
                setPreknownDevices(getDiscoveryAgent().retrieveDevices(
                                            DiscoveryAgent.PREKNOWN));
                ServiceRecord sr2 = findServiceRecord(getPreknownDevices());
                if (sr2 != null) {
                    connectRecord(sr2, listener);
                    return;
                }            
                // Finally do the device inquiry
                RecipeCanvas.canvasInstance.setStatus(14);
                // Emptied so only devices reported by this inquiry are searched.
                getFoundDevices().removeAllElements();
                // Cleared first: inquiryCompleted may come before startInquiry returns.
                setInquiryDone(false);
                getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC,
                        getInstance());
                // wait for inquiry to complete
                while (!isInquiryDone()) {
                    // sleep a little
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt is reported but the loop keeps waiting until
                        // inquiryCompleted sets the flag.
                        listener.onError("Interrupt:", e);
                    }
                }
                // Copies the Vector into an array because findService takes RemoteDevice[].
                RemoteDevice[] devices =
                    new RemoteDevice[getFoundDevices().size()];
                for (int i = 0; i < devices.length; i++) {
                    devices[i] = (RemoteDevice) getFoundDevices().elementAt(i);
                }
                ServiceRecord record = null;
                try {
                    record = findServiceRecord(devices);
                } catch (BluetoothStateException e) {
                    // A failed search leaves record null, so the failure report below runs as
                    // well.
                    listener.onError("searchService:", e);
                }
                if (record != null) {
                    try {
                        connectRecord(record, listener);
                    } catch (IOException e) {
                        listener.onError("retrievConnection:", e);
                    }
                    return; // connection established
                }
                // Device not available, report the failure
                handleConnection(null, listener);
            } catch (IOException e) {
                // An IOException, including BluetoothStateException, from the cached or preknown
                // stages or from startInquiry lands here, and no onConnected follows.
                listener.onError("connect:", e);
            }
        }
        }.start();
    }

    // Open a connection to the record and notify the listener
    private static void connectToRecord(ServiceRecord record,
        StreamListener listener) throws IOException {
        // Asks for no authentication or encryption and does not require the local side to be
        // master; a null URL leaves conn null and yields onConnected(null, null).
        String url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        StreamConnection conn = null;

        if (url != null) {
            conn = (StreamConnection)Connector.open(url);
        }
        notifyConnected(conn, listener);
    }

    // Search the given devices for our bluetooth service
    private static ServiceRecord findService(RemoteDevice[] devices) throws
        BluetoothStateException {
        // Devices are searched one at a time in array order and the first one whose search yields
        // a record wins; a null or empty array returns null.
        if (devices != null) {
            for (int i = 0; i < devices.length; i++) {
                String name = "";
                try {
                    name = devices[i].getFriendlyName(false);
                } catch (IOException e) {}
                // service search; the flag is cleared first, since the search may complete before
                // searchServices returns
                serviceSearchDone = false;
                // A null attribute set asks only for the default attributes; the shared instance
                // receives the callbacks.
                instance.transactionId =
                    discoveryAgent.searchServices(null, searchUuids, devices[i],
                                                  instance);
                RecipeCanvas.canvasInstance.setDetailText(RecipeCanvas.statusMessages[15] + name);
                // wait for service search completed message
                while (!serviceSearchDone) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        instance.callback.onError("Interrupt:", e);
                    }
                }
                // Set only by servicesDiscovered, so a non-null value here means the device just
                // searched offered the service.
                if (instance.serviceRecord != null) {
                    return instance.serviceRecord;
                }
            }
        }
        return null;
    }

    /*
     * Bluetooth listener callbacks
     */
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        //add the device to foundDevices
        foundDevices.addElement(remoteDevice);
    }

    /**
     * Ends the wait in connectAsClient whatever the discovery type or outcome.
     */
    public void inquiryCompleted(int discType) {
        setInquiryDone(true);
    }

    public void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
        // Keeps only the first record and cancels the rest of the search, since one match is
        // enough to connect.
        serviceRecord = servRecord[0];
        discoveryAgent.cancelServiceSearch(transId);
    }

    public void serviceSearchCompleted(int transId, int respCode) {
        // Called at every end of a search, whether completed, cancelled, failed or empty, so
        // findService can wait on this flag alone without reading the response code.
        serviceSearchDone =  true;
    }

    /**
     * Shared entry to notifyConnected for both the server thread and the client thread.
     */
    public static void handleConnection(StreamConnection conn, StreamListener listener) {
        notifyConnected(conn, listener);
    }

    /**
     * retrieveDevices may return null when it knows no devices, and findService treats null as an
     * empty list.
     */
    public static RemoteDevice[] setCachedDevices(RemoteDevice[] cachedDevices1) {
        cachedDevices = cachedDevices1;
        return cachedDevices1;
    }

    public static DiscoveryAgent getDiscoveryAgent() {
        return discoveryAgent;
    }

    public static RemoteDevice[] getCachedDevices() {
        return cachedDevices;
    }

    public static ServiceRecord findServiceRecord(RemoteDevice[] devices) throws BluetoothStateException {
        return findService(devices);
    }

    public static void connectRecord(ServiceRecord record, StreamListener listener) throws IOException {
        connectToRecord(record, listener);
    }

    public static RemoteDevice[] setPreknownDevices(RemoteDevice[] preknownDevices1) {
        preknownDevices = preknownDevices1;
        return preknownDevices1;
    }

    public static RemoteDevice[] getPreknownDevices() {
        return preknownDevices;
    }

    public static Vector getFoundDevices() {
        return foundDevices;
    }

    public static BluetoothManager getInstance() {
        return instance;
    }

    /**
     * The client thread clears the flag before startInquiry, and inquiryCompleted sets it.
     */
    public static boolean setInquiryDone(boolean inquiryDone1) {
        inquiryDone = inquiryDone1;
        return inquiryDone1;
    }

    public static boolean isInquiryDone() {
        return inquiryDone;
    }
}
