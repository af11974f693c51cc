/*
 * Exercises the real WhiteboardServer over loopback, with NetworkClient peers or raw object
 * streams at the other end. Each test starts a fresh server and registers every peer it opens in
 * clients. tearDown then disconnects those peers and stops the server, freeing the fixed port for
 * the next test. Snapshots, events and log lines arrive on network threads into copy-on-write
 * lists, and the tests poll these with await instead of sleeping a fixed time. boardFrom replays
 * what a client received onto a local ServerCanvas so the result can be compared byte for byte
 * with the server's own board.
 */
package com.nordato.server;

import static com.nordato.TestSupport.await;
import static com.nordato.TestSupport.boardPixel;
import static com.nordato.TestSupport.peer;
import static com.nordato.TestSupport.pixel;
import static com.nordato.TestSupport.types;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordato.TestSupport;
import com.nordato.client.NetworkClient;
import com.nordato.model.DrawEvent;
import com.nordato.model.Handshake;
import com.nordato.model.Snapshot;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Trabalhos do servidor (1–10 e 22), pelo WhiteboardServer e NetworkClient reais em 127.0.0.1:5000. */
class WhiteboardServerTest {

    /**
     * Colors as masked RGB: line(...) draws in Color.BLACK, which reads back as INK, and a blank
     * board reads WHITE.
     */
    private static final int INK = 0x000000;
    private static final int WHITE = 0xFFFFFF;

    /**
     * Server threads append while the test thread calls contains and stream, so a copy-on-write
     * list lets both sides work without locking.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Every client a test opens, so tearDown can disconnect it even when an assertion fails
     * partway through.
     */
    private final List<NetworkClient> clients = new ArrayList<>();
    private WhiteboardServer server;

    @AfterEach
    void tearDown() {
        clients.forEach(NetworkClient::disconnect);
        // server stays null in the console test, which runs its server in a separate JVM.
        if (server != null) server.stop();
    }

    private void start() throws Exception {
        server = TestSupport.startServer(log);
    }

    /**
     * Wraps the shared helper so each peer is tracked for tearDown; the helper itself asserts that
     * connect returned true.
     */
    private NetworkClient peer(List<Object> received) {
        NetworkClient client = TestSupport.peer(received);
        clients.add(client);
        return client;
    }

    /**
     * A black horizontal stroke 6 px thick from x=10 to x=200 at height y; pixel (100, y) lies on
     * it, and the tests probe that point.
     */
    private static DrawEvent line(int y, String sender) {
        return DrawEvent.line(10, y, 200, y, Color.BLACK, 6, sender);
    }

    /** Cor do pixel (x, y) no quadro que um cliente recém-chegado recebe. */
    private int joinerPixel(int x, int y) {
        // Connects a new peer and reads the first object it receives, which the join protocol
        // makes the board snapshot; the cast fails if anything else came first.
        List<Object> received = new CopyOnWriteArrayList<>();
        peer(received);
        await(() -> !received.isEmpty());
        return pixel(((Snapshot) received.get(0)).data, x, y);
    }

    /** O quadro que um cliente monta com o que recebeu: o snapshot e os eventos, na ordem. */
    private static byte[] boardFrom(List<Object> received) {
        ServerCanvas board = new ServerCanvas();
        // Each received Snapshot is replayed as an UNDO that carries its image, because UNDO
        // replaces the whole board, while events are applied in arrival order.
        for (Object o : received)
            board.apply(o instanceof Snapshot s ? DrawEvent.undo(s.data, "servidor") : (DrawEvent) o);
        // The encoded bytes of the rebuilt board, which callers compare with the server's current
        // snapshot.
        return board.forceSnapshot().data;
    }

    /** Entra pelo socket cru com o primeiro objeto dado e confere que o quadro chega antes. */
    private static ObjectOutputStream join(Socket raw, Object first) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(raw.getOutputStream());
        // The output stream and its header are flushed before the input stream is built, because
        // the ObjectInputStream constructor blocks until it reads the server's header; if both
        // ends waited on input first, neither would proceed.
        out.flush();
        ObjectInputStream in = new ObjectInputStream(raw.getInputStream());
        // The first object stands in for the handshake: a Handshake names the client, and the last
        // test shows that a DrawEvent is also accepted.
        out.writeObject(first);
        out.flush();
        // The server must send the board before anything else, so the first object read has to be
        // a Snapshot.
        assertInstanceOf(Snapshot.class, in.readObject());
        return out;
    }

    @Test
    void consoleProgramLogsToStandardOutputAndStopsOnTermination() throws Exception {
        // Runs the server's main in its own JVM with the test classpath and UTF-8 output, and
        // merges stderr into stdout so every printed line can be read in order.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                WhiteboardServer.class.getName()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            assertEquals("Servidor iniciado na porta 5000 (máx. 20 clientes)", out.readLine());
            NetworkClient client = peer(new CopyOnWriteArrayList<>());
            // readLine blocks until the connection line is printed; the server logs the client
            // under the name getHostname returns, with a total of 1.
            assertEquals("Conectado: " + client.getHostname() + " | Total: 1", out.readLine());
            // destroy asks for normal termination rather than a forced kill, and the server is
            // expected to print its closing line in response.
            process.toHandle().destroy();
            assertEquals("Servidor encerrado.", out.readLine());
        } finally {
            // The child JVM is killed and waited for in every outcome, so a failed assertion never
            // leaves it holding the port.
            process.destroyForcibly().waitFor();
        }
    }

    @Test
    void joiningClientGetsTheBoardFirstAndIsNamedByItsHandshake() throws Exception {
        start();
        List<Object> received = new CopyOnWriteArrayList<>();
        NetworkClient client = peer(received);
        await(() -> log.contains("Conectado: " + client.getHostname() + " | Total: 1"));
        // Nothing has been sent yet, so whatever arrives first must be the snapshot pushed on
        // join.
        await(() -> !received.isEmpty());
        assertInstanceOf(Snapshot.class, received.get(0));

        // Um nome em branco mantém o id provisório PC-NN.
        try (Socket raw = new Socket("127.0.0.1", WhiteboardServer.PORT)) {
            join(raw, new Handshake("  "));
            // As the second connection, the socket with a blank name is logged as PC-02.
            await(() -> log.contains("Conectado: PC-02 | Total: 2"));
        }
    }

    @Test
    void eventsAreDrawnOnTheServerAndRelayedToEveryOtherClient() throws Exception {
        start();
        List<Object> fromA = new CopyOnWriteArrayList<>(), fromB = new CopyOnWriteArrayList<>();
        NetworkClient a = peer(fromA);
        peer(fromB);
        List<Object> fromC = new CopyOnWriteArrayList<>();
        peer(fromC);
        await(() -> server.getClientCount() == 3);

        // An encoded board image taken from the server itself, reused as the payload of both the
        // LOAD_IMAGE and the UNDO.
        byte[] png = server.getCurrentSnapshot().data;
        a.send(line(50, "A"));
        a.send(DrawEvent.clear("A"));
        a.send(DrawEvent.loadImage(png, "A"));
        a.send(DrawEvent.undo(png, "A"));
        a.send(line(80, "A"));
        List<DrawEvent.Type> expected = List.of(DrawEvent.Type.LINE, DrawEvent.Type.CLEAR,
                DrawEvent.Type.LOAD_IMAGE, DrawEvent.Type.UNDO, DrawEvent.Type.LINE);
        // B and C must each see all five events in send order; list equality also rules out
        // duplicated or extra events.
        await(() -> types(fromB).equals(expected) && types(fromC).equals(expected));
        // The line at y=80 comes after the UNDO that restored the blank image, so black there
        // means the server drew the events in order.
        assertEquals(INK, boardPixel(server, 100, 80));
        // A's list holds only the snapshot it got on joining: a sender never gets its own events
        // back.
        assertEquals(List.of(), types(fromA));
    }

    @Test
    void lateJoinerReceivesTheStrokesAlreadyDrawn() throws Exception {
        start();
        peer(new CopyOnWriteArrayList<>()).send(line(60, "A"));
        await(() -> boardPixel(server, 100, 60) == INK);

        // The newcomer's snapshot already contains the stroke, so earlier drawing reaches clients
        // that join later, not only live ones.
        assertEquals(INK, joinerPixel(100, 60));
    }

    @Test
    void clientJoiningWhileAnotherDrawsMissesNoStroke() throws Exception {
        start();
        NetworkClient a = peer(new CopyOnWriteArrayList<>());
        Thread drawing = new Thread(() -> {
            // A steady stream of 1 px lines across the board, with y stepping by 3 modulo 1000 and
            // a red level taken from y, keeps strokes arriving while B joins.
            for (int y = 0; !Thread.currentThread().isInterrupted(); y = (y + 3) % 1000) {
                a.send(DrawEvent.line(0, y, 1900, y, new Color(y % 256, 0, 0), 1, "A"));
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        });
        drawing.start();
        List<Object> fromB = new CopyOnWriteArrayList<>();
        peer(fromB);
        // B is counted only once the server has registered it, and only then is the writer
        // interrupted and joined, so the join overlaps the drawing.
        await(() -> server.getClientCount() == 2);
        drawing.interrupt();
        drawing.join();
        // A final marker from sender fim at y=1050, outside the writer's 0–999 rows; the test
        // waits until it is the newest object B holds.
        a.send(line(1050, "fim"));
        await(() -> !fromB.isEmpty() && fromB.get(fromB.size() - 1) instanceof DrawEvent e && "fim".equals(e.senderId));

        // B's snapshot plus its relayed events must rebuild the server's board exactly; a stroke
        // that fell between the snapshot and the first relayed event would be missing.
        assertArrayEquals(server.getCurrentSnapshot().data, boardFrom(fromB));
    }

    @Test
    void everyClientReceivesEventsInTheOrderTheServerDrewThem() throws Exception {
        start();
        NetworkClient a = peer(new CopyOnWriteArrayList<>()), b = peer(new CopyOnWriteArrayList<>());
        List<Object> fromC = new CopyOnWriteArrayList<>();
        peer(fromC);
        await(() -> server.getClientCount() == 3);

        // Cada linha de A cruza cada linha de B num pixel só delas: a ordem das duas decide a cor.
        for (int i = 0; i < 100; i++) {
            // A's line i is the vertical at x=5+4i and B's line i the horizontal at y=5+4i; for
            // example A's first line and B's second cross at (5, 9), which is red if A's was drawn
            // last and blue if B's was.
            a.send(DrawEvent.line(5 + 4 * i, 0, 5 + 4 * i, 500, Color.RED, 1, "A"));
            b.send(DrawEvent.line(0, 5 + 4 * i, 500, 5 + 4 * i, Color.BLUE, 1, "B"));
        }
        // C, a bystander, holds its join snapshot plus 100 lines from each sender: 201 objects.
        await(() -> fromC.size() == 201);
        // This match holds only if C received the 200 lines in the same interleaving in which the
        // server drew them.
        assertArrayEquals(server.getCurrentSnapshot().data, boardFrom(fromC));
    }

    @Test
    void syncRequestIsAnsweredToItsSenderAloneAndNeverRelayed() throws Exception {
        start();
        List<Object> fromA = new CopyOnWriteArrayList<>(), fromB = new CopyOnWriteArrayList<>();
        NetworkClient a = peer(fromA);
        peer(fromB);
        await(() -> server.getClientCount() == 2);
        a.send(line(70, "A"));
        a.send(DrawEvent.syncRequest(a.getHostname()));

        // A's own LINE is never echoed back, so a second object means the sync reply has arrived.
        await(() -> fromA.size() == 2);
        // The reply is built after the line was applied, so it already shows the stroke at y=70.
        assertEquals(INK, pixel(((Snapshot) fromA.get(1)).data, 100, 70));
        assertTrue(log.contains(a.getHostname() + " solicitou sincronização."));
        // Absence cannot be awaited, so this pause gives a wrongly relayed request time to reach B
        // before the negative checks.
        Thread.sleep(300);
        assertEquals(List.of(DrawEvent.Type.LINE), types(fromB));
        // B still holds only its join snapshot, so the reply went to A alone.
        assertEquals(1, fromB.stream().filter(Snapshot.class::isInstance).count());
    }

    @Test
    void twentyFirstClientIsRefused() throws Exception {
        start();
        for (int i = 0; i < WhiteboardServer.MAX_CLIENTS; i++) peer(new CopyOnWriteArrayList<>());
        await(() -> server.getClientCount() == 20);

        NetworkClient extra = new NetworkClient();
        // Registered before connecting, so tearDown disconnects it even though the server refuses
        // it.
        clients.add(extra);
        assertFalse(extra.connect("127.0.0.1", WhiteboardServer.PORT));
        assertTrue(log.contains("Conexão recusada: limite de 20 atingido."));
        // The refused connection adds nothing to the count.
        assertEquals(20, server.getClientCount());
    }

    @Test
    void clientThatLeavesIsRemoved() throws Exception {
        start();
        NetworkClient client = peer(new CopyOnWriteArrayList<>());
        await(() -> server.getClientCount() == 1);
        client.disconnect();
        // The server detects the closed socket by itself and logs the departing name with the new
        // total.
        await(() -> log.contains("Desconectado: " + client.getHostname() + " | Total: 0"));
        assertEquals(0, server.getClientCount());
    }

    @Test
    void stopClosesClientsSilentlyAndBlanksTheBoardForTheNextStart() throws Exception {
        start();
        NetworkClient client = peer(new CopyOnWriteArrayList<>());
        // Together with client, this fills all 20 slots, so stop must close a full set of
        // connections.
        for (int i = 1; i < 20; i++) peer(new CopyOnWriteArrayList<>());
        client.send(line(90, "A"));
        // Waiting until all 20 are registered keeps any late join notification out of the update
        // count measured next.
        await(() -> boardPixel(server, 100, 90) == INK && server.getClientCount() == 20);
        AtomicInteger updates = new AtomicInteger();
        server.addUpdateListener(updates::incrementAndGet);

        server.stop();
        // stop fires a single update for the whole shutdown, not one per closed client, and it has
        // fired by the time stop returns.
        assertEquals(1, updates.get());
        // Clients closed by stop produce no Desconectado lines; the log is shown if this check
        // fails.
        assertTrue(log.stream().noneMatch(l -> l.startsWith("Desconectado")), log::toString);
        assertEquals("Servidor encerrado.", log.get(log.size() - 1));
        await(() -> !client.isConnected());
        // Disconnecting before the restart keeps the clients' automatic reconnection from bringing
        // them back to the new server.
        clients.forEach(NetworkClient::disconnect);

        server.start();
        // A newcomer after the restart sees white where the old stroke was, so stop left a blank
        // board.
        assertEquals(WHITE, joinerPixel(100, 90));
    }

    @Test
    void callerSeesUpdatesOnJoinLeaveAndStop() throws Exception {
        // Built by hand rather than through start(), so the listener is attached before the server
        // runs and sees every update.
        server = new WhiteboardServer();
        AtomicInteger updates = new AtomicInteger();
        server.addUpdateListener(updates::incrementAndGet);
        assertFalse(server.isRunning());
        server.start();
        assertTrue(server.isRunning());

        NetworkClient client = peer(new CopyOnWriteArrayList<>());
        await(() -> updates.get() == 1 && server.getClientCount() == 1);
        client.disconnect();
        await(() -> updates.get() == 2 && server.getClientCount() == 0);
        server.stop();
        // stop adds the third update synchronously, so it is counted without waiting.
        assertEquals(3, updates.get());
        assertFalse(server.isRunning());
    }

    @Test
    void discoveryFindsARunningServerOnly() throws Exception {
        // This property steers discovery to loopback for the test.
        System.setProperty("whiteboard.discovery", "127.0.0.1");
        start();
        assertEquals("127.0.0.1", NetworkClient.discoverServer());
        server.stop();
        // With the server stopped, discovery returns null.
        assertNull(NetworkClient.discoverServer());
    }

    @Test
    void clientReconnectsWithBackoffAndDrawsWithTheOthersAgain() throws Exception {
        start();
        List<String> statuses = new CopyOnWriteArrayList<>();
        List<Object> fromB = new CopyOnWriteArrayList<>();
        NetworkClient a = peer(new CopyOnWriteArrayList<>());
        a.setOnStatusChange(statuses::add);
        peer(fromB);
        await(() -> server.getClientCount() == 2);

        server.stop();
        // Stopping the server drops A and starts its retry loop; the wait lasts until the 2 s
        // delay is announced.
        await(() -> statuses.contains("Reconectando em 2s..."));
        // The 1 s delay is announced before the 2 s one, so the wait grows from one attempt to the
        // next.
        assertTrue(statuses.indexOf("Reconectando em 1s...") < statuses.indexOf("Reconectando em 2s..."));
        server.start();
        // The test never reconnects explicitly; both clients find the restarted server by
        // themselves.
        await(() -> a.isConnected() && server.getClientCount() == 2);
        a.send(line(40, "A"));
        await(() -> types(fromB).contains(DrawEvent.Type.LINE));
    }

    @Test
    void listenerOfAReplacedConnectionLeavesTheNewOneAlone() throws Exception {
        start();
        // handling signals that A's listener is inside the event callback, and release lets the
        // callback return, so together they hold the old connection's listener blocked.
        CountDownLatch handling = new CountDownLatch(1), release = new CountDownLatch(1);
        List<String> statuses = new CopyOnWriteArrayList<>();
        NetworkClient a = peer(new CopyOnWriteArrayList<>());
        a.setOnStatusChange(statuses::add);
        a.setOnEventReceived(e -> {
            handling.countDown();
            try { release.await(); } catch (InterruptedException ignored) {}
        });
        NetworkClient b = peer(new CopyOnWriteArrayList<>());
        await(() -> server.getClientCount() == 2);
        b.send(line(20, "B"));
        // Waits until B's line has reached A's blocked callback.
        handling.await();

        // Desconecta e reconecta enquanto o ouvinte antigo ainda trata um evento.
        a.disconnect();
        // Reconnects while the old listener is still blocked; once released, that listener must
        // neither close the new connection nor report a status for it.
        assertTrue(a.connect("127.0.0.1", WhiteboardServer.PORT));
        release.countDown();
        // Gives the released listener time to finish before the checks.
        Thread.sleep(300);
        assertTrue(a.isConnected());
        // The newest status must still be the new connection's, not a disconnect reported by the
        // old listener.
        assertEquals("Conectado a 127.0.0.1:5000", statuses.get(statuses.size() - 1));
    }

    @Test
    void firstObjectMayBeAnEventAndALaterForeignObjectEndsTheConnection() throws Exception {
        start();
        List<Object> fromB = new CopyOnWriteArrayList<>();
        peer(fromB);
        await(() -> server.getClientCount() == 1);
        try (Socket raw = new Socket("127.0.0.1", WhiteboardServer.PORT)) {
            // Joining with a LINE instead of a Handshake: the line is relayed to B, and the socket
            // still counts as a client under a provisional id.
            ObjectOutputStream out = join(raw, line(30, "X"));
            await(() -> types(fromB).equals(List.of(DrawEvent.Type.LINE)));
            assertTrue(log.contains("Conectado: PC-02 | Total: 2"));

            // A second Handshake after joining is not a DrawEvent, and the server ends that
            // connection.
            out.writeObject(new Handshake("de novo"));
            out.flush();
            // Only the raw client leaves, so B remains and the total drops to 1.
            await(() -> log.contains("Desconectado: PC-02 | Total: 1"));
        }
    }
}
