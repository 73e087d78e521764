/*
 * Tests recipe sending between this JVM, which runs the emulator server and the sending phone, and
 * a child JVM that receives. The child takes one text command per line on its stdin and answers
 * with stdout lines starting "PEER "; a daemon thread queues those answers, and next waits for
 * each one. startPhones must finish first: it picks a port, starts the server, child and sender,
 * makes one user recipe and waits for the child's "STARTED". The tests run in name order and share
 * both phones, so the receiver state each one leaves behind carries into the next.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.emu.EmuServer;

/**
 * Issue 7, recipe exchange over Bluetooth between two emulated devices of BlueCove's emulator:
 * this JVM runs the emulator server and the sending phone, PeerPhone (a child JVM) the receiving one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {

    /**
     * Child JVM running the receiving phone; killed in stopPeer or by the shutdown hook.
     */
    private static Process peer;
    private static Writer toPeer;
    /**
     * Filled by the reader thread and drained by next, so it must be safe across threads.
     */
    private static final BlockingQueue<String> fromPeer = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startPhones() throws Exception {
        int port;
        // Binding to port 0 and closing again yields a free loopback port for the emulator's RMI
        // registry.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        // Each property is set in this JVM for the sender's stack and passed to the child as a -D
        // flag; the split on the first '=' keeps any later '=' in the value.
        for (String p : new String[] {"bluecove.stack=emulator", "bluecove.emu.rmiRegistryPort=" + port,
                "java.rmi.server.hostname=127.0.0.1", "java.awt.headless=true"}) {
            String[] kv = p.split("=", 2);
            System.setProperty(kv[0], kv[1]);
            cmd.add("-D" + p);
        }
        cmd.add("PeerPhone");
        // The server starts before the child so its registry is already listening when the child's
        // stack connects.
        EmuServer.main(new String[] {"--port", "" + port});
        // stderr is merged into stdout, so one reader drains both pipes and the child never blocks
        // on a full one.
        peer = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Kills the child if this JVM exits without reaching stopPeer.
        Runtime.getRuntime().addShutdownHook(new Thread(peer::destroyForcibly));
        toPeer = new OutputStreamWriter(peer.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Only lines with the "PEER " prefix are answers; the five-character prefix is
                    // dropped.
                    if (line.startsWith("PEER ")) {
                        fromPeer.add(line.substring(5));
                    }
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Phone.start();
        saveRecipe();
        // The child's first answer must be "STARTED"; it waits in the queue while saveRecipe runs.
        assertEquals("STARTED", next());
    }

    @AfterClass
    public static void stopPeer() throws Exception {
        if (peer != null) {
            peer.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void backStopsReceiverSoSenderFindsNobody() throws Exception {
        // After "back" the receiver is closed, so the sender reports that no one can take the
        // recipe and closes its panel.
        assertEquals("CLOSED false", peer("back"));
        assertEquals("Некому послать", send());
        assertFalse((Boolean) Phone.field("recipePanelOpen"));
    }

    @Test
    public void exchangeSendsRecipeAndRefusesDuplicate() throws Exception {
        ByteTable mine = ReceiptStore.get(1);
        // Expected echo of the received recipe, e.g. "аб[2, 2];" for the recipe saveRecipe makes.
        String recipe = mine.name.trim() + Arrays.toString(mine.data) + ";";
        // "get" sets the receiver waiting; its answer is "READY " followed by its connection URL.
        assertTrue(peer("get").startsWith("READY "));
        assertEquals("Рецепт передан", send());
        assertEquals("RESULT Рецепт получен " + recipe, next());

        // Sending the same recipe again must be refused as a duplicate.
        assertTrue(peer("get").startsWith("READY "));
        assertEquals("Рецепт передан", send());
        assertEquals("RESULT Такой рецепт уже есть " + recipe, next());
    }

    @Test
    public void receiverRefusesBadLengthBadProductAndLevelRecipeName() throws Exception {
        // 41 steps, or a product number of 13, must give an error result that does not echo the
        // name.
        String tooLong = rawSend("длинный", 41, new int[41]);
        assertTrue(tooLong, tooLong.startsWith("RESULT Неизвестная ошибка") && !tooLong.contains("длинный"));
        String badProduct = rawSend("плохой", 1, 13);
        assertTrue(badProduct, badProduct.startsWith("RESULT Неизвестная ошибка") && !badProduct.contains("плохой"));
        // A name already used by a built-in recipe is refused as a duplicate.
        String level = rawSend("суп", 1, 8);
        assertTrue(level, level.startsWith("RESULT Такой рецепт уже есть") && !level.contains("суп"));
    }

    /** Makes recipe "аб" (product 2 twice) in the editor as a user would and opens it in the list. */
    private static void saveRecipe() throws Exception {
        Phone.open("рецепты");
        Phone.open("новый");
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        Phone.leftSoft();
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.leftSoft();
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        // The left soft key is pressed only once the first command is saveCopyCommand; pressed
        // earlier, it would run whatever command held that slot.
        Object save = Phone.field("saveCopyCommand");
        Phone.waitUntil(() -> ((Object[]) Phone.field("commands"))[0] == save, 5000);
        Phone.leftSoft();
        Phone.open("");
    }

    /** 'передать' on the chosen recipe; waits for the outcome, then presses 'назад'. */
    private static String send() throws Exception {
        Phone.open("передать");
        // Waits up to 60 s for status 3, 6 or 7 or a connection error, whichever comes first.
        Phone.waitUntil(() -> Arrays.asList(3, 6, 7).contains(Phone.field("statusIndex"))
                || (Boolean) Phone.field("connectionError"), 60000);
        // Read before 'назад', which leaves the status panel.
        String status = (String) Phone.field("statusText");
        Phone.rightSoft();
        return status;
    }

    /** A stand-in sender writing the wire format straight to the waiting receiver. */
    private static String rawSend(String name, int count, int... products) throws Exception {
        // Each raw send first asks the receiver for a fresh URL with "get".
        String url = peer("get").substring("READY ".length());
        StreamConnection c = (StreamConnection) Connector.open(url);
        try (DataOutputStream out = c.openDataOutputStream()) {
            out.writeUTF(name);
            // The count byte is written as given, separate from the product bytes that follow.
            out.writeByte(count);
            for (int p : products) {
                out.writeByte(p);
            }
            out.flush();
            // The receiver's answer is read before the connection is closed in finally.
            return next();
        } finally {
            c.close();
        }
    }

    private static String peer(String command) throws Exception {
        toPeer.write(command + "\n");
        // The writer buffers, so without flush the child would never see the command.
        toPeer.flush();
        return next();
    }

    private static String next() throws InterruptedException {
        // Waits up to 90 s; a null from poll fails the test with the message below.
        String line = fromPeer.poll(90, TimeUnit.SECONDS);
        assertNotNull("no answer from the receiving phone", line);
        return line;
    }
}
