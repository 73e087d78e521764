/*
 * Runs as a child process driven line by line over stdin and answers on a UTF-8 stdout, so the
 * Cyrillic status text reaches the parent intact. A daemon watchdog ends the JVM with exit code 2
 * after five minutes, so a hung wait cannot stall the parent. End of stdin ends the JVM with code
 * 0 through the finally block. Any Throwable does the same after it is printed. Each command
 * reopens the receive panel from the 'рецепты' menu, which is opened once at start.
 */
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connection;

/**
 * The receiving phone of BluetoothTest, run in a JVM of its own. For each stdin line it opens
 * 'рецепты' -> 'получить'; "back" closes the panel at once, anything else waits for a recipe and
 * prints the status and its recipe list. Marked lines start with "PEER ".
 */
public class PeerPhone {

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        System.setOut(out);
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(300000);
            } catch (InterruptedException e) {
            }
            System.exit(2);
        });
        watchdog.setDaemon(true);
        watchdog.start();
        try {
            Phone.start();
            Phone.open("рецепты");
            out.println("PEER STARTED");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            // readLine blocks; null means the parent has closed stdin.
            for (String cmd; (cmd = in.readLine()) != null; ) {
                Phone.open("получить");
                if (cmd.equals("back")) {
                    Phone.rightSoft();
                    // Reports recipePanelOpen so the parent can check that the panel closed.
                    out.println("PEER CLOSED " + Phone.field("recipePanelOpen"));
                    continue;
                }
                // Prints the URL a sender needs to reach this phone's service before waiting, so
                // the other side can connect.
                out.println("PEER READY " + serviceUrl());
                // Waits up to 60 s for statusIndex to become 4, 5, 7 or 8, or for connectionError
                // to be set.
                Phone.waitUntil(() -> Arrays.asList(4, 5, 7, 8).contains(Phone.field("statusIndex"))
                        || (Boolean) Phone.field("connectionError"), 60000);
                out.println("PEER RESULT " + Phone.field("statusText") + " " + recipes());
                // Closes the panel so the next command opens it afresh.
                Phone.rightSoft();
            }
        } catch (Throwable e) {
            out.println("PEER ERROR " + e);
        } finally {
            System.exit(0);
        }
    }

    private static String serviceUrl() throws Exception {
        // notifier is a private static of BluetoothManager, so it is read by reflection. Its
        // service record yields a URL with no authentication or encryption.
        Field f = BluetoothManager.class.getDeclaredField("notifier");
        f.setAccessible(true);
        return LocalDevice.getLocalDevice().getRecord((Connection) f.get(null))
                .getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    private static String recipes() {
        StringBuilder s = new StringBuilder();
        for (ByteTable t : ReceiptStore.userReceipts) {
            // Writes each user recipe as its trimmed name, its bytes in brackets and then ';', for
            // example "б[2, 7, 7];".
            s.append(t.name.trim()).append(Arrays.toString(t.data)).append(';');
        }
        return s.toString();
    }
}
