package com.nordato.client;

import com.nordato.model.DrawEvent;
import com.nordato.model.Handshake;
import com.nordato.model.Snapshot;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Cliente de rede com reconexão automática.
 * O loop de envio roda em outra thread.
 */
public class NetworkClient {

    /**
     * The client gives up on a silent server after 70 s. The listener then ends and, if a
     * connection is still wanted, schedules a reconnect.
     */
    private static final int    CONNECT_TIMEOUT_MS  = 5_000;   // 5s para conectar
    private static final int    READ_TIMEOUT_MS     = 70_000;  // 70s de timeout de leitura
    /**
     * Upper bound for the reconnect backoff: the waits run 1, 2, 4, 8, 16, 16… seconds.
     */
    private static final int    MAX_RETRY_DELAY_S   = 16;      // intervalo máximo entre tentativas
    private static final int    DISCOVERY_PORT      = 5001;

    /** Classes aceitas no stream vindo do servidor (modelo do protocolo e seus campos). */
    private static final ObjectInputFilter PROTOCOL_FILTER = ObjectInputFilter.Config.createFilter(
            "com.nordato.model.*;java.awt.Color;java.awt.color.*;java.lang.Enum;!*");

    private final Handshake       handshake = Handshake.fromThisMachine();
    private volatile Socket   socket;
    private ObjectOutputStream out;
    private volatile boolean  connected  = false;
    private volatile boolean  wantConnect = false; // quer estar conectado?

    private String lastHost;
    private int    lastPort;

    // Fila para desacoplar o callback de desenho do envio na rede
    private final BlockingQueue<DrawEvent> sendQueue =
            new LinkedBlockingQueue<>(256);
    private Thread senderThread;

    private Consumer<DrawEvent> onEventReceived;
    private Consumer<String>    onStatusChange;
    private Consumer<Snapshot>  onSnapshotReceived;

    // ── Setters de callback ───────────────────────────────────────────────────

    public void setOnEventReceived(Consumer<DrawEvent> h)   { this.onEventReceived = h; }
    public void setOnStatusChange(Consumer<String> h)       { this.onStatusChange = h; }
    public void setOnSnapshotReceived(Consumer<Snapshot> h) { this.onSnapshotReceived = h; }
    public boolean isConnected()  { return connected; }
    public String getHostname()   { return handshake.hostname; }

    // ── Conexão ───────────────────────────────────────────────────────────────

    /**
     * Conecta ao servidor. Registra IP/porta para reconexão automática.
     * Bloqueia até estabelecer ou falhar o handshake inicial.
     */
    public boolean connect(String host, int port) {
        // Host and port are remembered so scheduleReconnect can retry them. wantConnect stays true
        // until disconnect() clears it.
        this.lastHost     = host;
        this.lastPort     = port;
        this.wantConnect  = true;
        return doConnect(host, port);
    }

    private boolean doConnect(String host, int port) {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setKeepAlive(true);
            s.setSoTimeout(READ_TIMEOUT_MS);

            // The output stream is created and flushed before the input stream. The
            // ObjectInputStream constructor blocks until it reads the peer's stream header, and
            // the server uses the same order, so neither side waits on the other.
            ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
            oos.flush();
            ObjectInputStream ois  = new ObjectInputStream(s.getInputStream());
            // The filter is installed before the first readObject, so every object from the server
            // is checked.
            ois.setObjectInputFilter(PROTOCOL_FILTER);

            // Handshake
            oos.writeObject(handshake);
            // This flush sends the handshake right away. The server treats the first object as the
            // handshake and takes the client id from its hostname.
            oos.flush();

            // socket, out and connected are published together under the lock the sender uses. The
            // sender then never sees connected without a stream.
            synchronized (this) {
                socket    = s;
                out       = oos;
                connected = true;
            }

            notifyStatus("Conectado a " + host + ":" + port);

            // Every successful doConnect, including each reconnect, starts its own sender and
            // listener.
            startSenderThread();
            startListenerThread(ois);
            return true;

        } catch (IOException e) {
            // The failed attempt's socket is closed, so retries leave none open.
            try { s.close(); } catch (IOException ignored) {}
            notifyStatus("Falha ao conectar: " + e.getMessage());
            return false;
        }
    }

    // ── Threads ───────────────────────────────────────────────────────────────

    private void startSenderThread() {
        senderThread = new Thread(() -> {
            // Ends once connected turns false. The 1 s poll means the flag is rechecked at least
            // once per second while the queue is empty.
            while (connected) {
                try {
                    DrawEvent event = sendQueue.poll(1, TimeUnit.SECONDS);
                    if (event == null) continue;
                    synchronized (this) {
                        if (!connected || out == null) break;
                        out.writeObject(event);
                        // reset clears the stream's back-reference table, so each event is written
                        // in full and the table does not grow for the life of the connection.
                        out.reset();
                        out.flush();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (IOException e) {
                    // Only a failure seen while still connected reports and reconnects. If the
                    // listener already cleared the flag, it handles the reconnect.
                    if (connected) {
                        connected = false;
                        // Closing the broken socket ends its listener now instead of leaving it
                        // blocked on the old link.
                        try { socket.close(); } catch (IOException ignored) {}
                        notifyStatus("Erro ao enviar dados.");
                        scheduleReconnect();
                    }
                    break;
                }
            }
        }, "network-sender");
        senderThread.setDaemon(true);
        senderThread.start();
    }

    private void startListenerThread(ObjectInputStream in) {
        // The socket doConnect just published. A listener outlived by a reconnect compares it with
        // the current one and leaves the new connection alone.
        Socket own = socket;
        Thread t = new Thread(() -> {
            try {
                // Primeiro objeto: snapshot do estado atual
                Object first = in.readObject();
                // The first object gets its own step. Anything that is neither a Snapshot nor a
                // DrawEvent is dropped.
                if (first instanceof Snapshot && onSnapshotReceived != null)
                    onSnapshotReceived.accept((Snapshot) first);
                else if (first instanceof DrawEvent && onEventReceived != null)
                    onEventReceived.accept((DrawEvent) first);

                // Loop principal
                while (connected) {
                    // disconnect() closes the socket, which ends this blocking read with a
                    // SocketException.
                    Object obj = in.readObject();
                    if (obj instanceof Snapshot) {
                        if (onSnapshotReceived != null) onSnapshotReceived.accept((Snapshot) obj);
                    } else if (obj instanceof DrawEvent) {
                        if (onEventReceived != null) onEventReceived.accept((DrawEvent) obj);
                    }
                }
            } catch (SocketTimeoutException e) {
                // Suppressed after a deliberate disconnect, which clears connected first.
                if (connected) notifyStatus("Timeout — servidor não respondeu.");
            } catch (EOFException | SocketException e) {
                // conexão caiu normalmente
            } catch (Exception e) {
                if (connected) notifyStatus("Conexão perdida: " + e.getMessage());
            } finally {
                // The listener's own socket is always closed, so an ended link does not linger.
                try { own.close(); } catch (IOException ignored) {}
                // The flag is captured before clearing it. A reconnect is scheduled only when the
                // loss was unexpected and a connection is still wanted.
                if (own == socket) {
                    boolean wasConnected = connected;
                    connected = false;
                    notifyStatus("Desconectado do servidor.");
                    if (wasConnected && wantConnect) scheduleReconnect();
                }
            }
        }, "network-listener");
        t.setDaemon(true);
        t.start();
    }

    // ── Reconexão automática ──────────────────────────────────────────────────

    private void scheduleReconnect() {
        Thread t = new Thread(() -> {
            // Backoff starts at 1 s and doubles after each failed attempt, capped at
            // MAX_RETRY_DELAY_S. Stops once connected or when disconnect() clears wantConnect.
            int delayS = 1;
            while (wantConnect && !connected) {
                notifyStatus("Reconectando em " + delayS + "s...");
                try { Thread.sleep(delayS * 1000L); }
                catch (InterruptedException e) { break; }

                // Rechecked after sleeping, because disconnect() may have run during the wait.
                if (!wantConnect) break;
                notifyStatus("Tentando reconectar...");
                // A successful doConnect has already started new threads, so this thread just
                // ends.
                if (doConnect(lastHost, lastPort)) break;

                // Backoff exponencial
                delayS = Math.min(delayS * 2, MAX_RETRY_DELAY_S);
            }
        }, "reconnect");
        t.setDaemon(true);
        t.start();
    }

    // ── Envio ─────────────────────────────────────────────────────────────────

    /**
     * Enfileira o evento para envio assíncrono.
     * Thread-safe.
     */
    public void send(DrawEvent event) {
        // Events produced while offline are discarded, not queued.
        if (!connected) return;
        // With all 256 slots full, the oldest event is dropped so the newest ones are kept.
        if (!sendQueue.offer(event)) {
            // Fila cheia = rede lenta; descarta o mais antigo
            sendQueue.poll();
            sendQueue.offer(event);
        }
    }

    public synchronized void disconnect() {
        // wantConnect is cleared first so neither the listener's finally block nor a running
        // reconnect loop connects again.
        wantConnect = false;
        connected   = false;
        sendQueue.clear();
        // Interrupting wakes the sender from its poll. Closing the socket unblocks the listener's
        // read.
        if (senderThread != null) senderThread.interrupt();
        try { if (socket != null) socket.close(); }
        catch (IOException ignored) {}
    }

    // ── Auto-discovery ────────────────────────────────────────────────────────

    /**
     * Tenta descobrir o servidor na rede local via UDP broadcast. O endereço de destino vem da
     * propriedade whiteboard.discovery (padrão 255.255.255.255).
     */
    public static String discoverServer() {
        // Sends one broadcast to DISCOVERY_PORT and waits up to 3 s for a single reply. Returns
        // null on timeout, I/O error or an unexpected reply.
        try (DatagramSocket udp = new DatagramSocket()) {
            udp.setBroadcast(true);
            udp.setSoTimeout(3_000);
            byte[] msg  = "WHITEBOARD_DISCOVER".getBytes();
            InetAddress target =
                    InetAddress.getByName(System.getProperty("whiteboard.discovery", "255.255.255.255"));
            DatagramPacket req = new DatagramPacket(msg, msg.length, target, DISCOVERY_PORT);
            udp.send(req);

            // Replies longer than 64 bytes are truncated; only the prefix is checked.
            byte[] buf = new byte[64];
            DatagramPacket resp = new DatagramPacket(buf, buf.length);
            udp.receive(resp);
            String reply = new String(resp.getData(), 0, resp.getLength());
            // The server address is taken from the reply packet's source, not from its payload.
            if (reply.startsWith("WHITEBOARD_HERE"))
                return resp.getAddress().getHostAddress();
        } catch (SocketTimeoutException ignored) {
        } catch (IOException ignored) {}
        return null;
    }

    // ── Auxiliar ──────────────────────────────────────────────────────────────

    private void notifyStatus(String msg) {
        // Callbacks run on the calling network thread (sender, listener or reconnect), not on a UI
        // thread.
        if (onStatusChange != null) onStatusChange.accept(msg);
    }
}
