package com.nordato.server;

import com.nordato.model.DrawEvent;
import com.nordato.model.Snapshot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class WhiteboardServer {

    public static final int PORT = 5000;
    /** Porta UDP em que o servidor responde à descoberta dos clientes. */
    public static final int DISCOVERY_PORT = 5001;
    /**
     * Caps both registered clients and handler threads.
     */
    public static final int MAX_CLIENTS = 20;

    /**
     * Copy-on-write lists let broadcast and the listener loops iterate while clients connect or
     * disconnect.
     */
    private final List<ClientHandler> clients = new CopyOnWriteArrayList<>();
    private final List<Consumer<String>> logListeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> updateListeners = new CopyOnWriteArrayList<>();

    private ServerSocket serverSocket;
    private DatagramSocket discoverySocket;
    private ExecutorService threadPool;
    private volatile boolean running = false;
    /**
     * Touched only by the accept thread and stop(). Thread names read it when a pool thread is
     * created, so they need not match client ids.
     */
    private int idCounter = 1;
    private final ServerCanvas serverCanvas = new ServerCanvas();

    public void addLogListener(Consumer<String> listener) {
        logListeners.add(listener);
    }

    public void addUpdateListener(Runnable listener) {
        updateListeners.add(listener);
    }

    public int getClientCount() {
        return clients.size();
    }

    public boolean isRunning() {
        return running;
    }

    public Snapshot getCurrentSnapshot() {
        // Always a fresh full encode, so a joining client gets the current image even when nothing
        // changed.
        return serverCanvas.forceSnapshot();
    }

    // ── Ciclo de vida ─────────────────────────────────────────────────────────

    public void start() throws IOException {
        if (running)
            return;

        serverSocket = new ServerSocket();
        // Must be set before bind. It lets a restarted server reuse the port while old connections
        // linger.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(PORT));

        DatagramSocket udp = discoverySocket = new DatagramSocket(DISCOVERY_PORT);
        Thread discoveryThread = new Thread(() -> discoveryLoop(udp), "server-discovery");
        discoveryThread.setDaemon(true);
        discoveryThread.start();

        threadPool = Executors.newFixedThreadPool(MAX_CLIENTS, r -> {
            Thread t = new Thread(r, "client-handler-" + idCounter);
            t.setDaemon(true);
            return t;
        });

        running = true;
        log("Servidor iniciado na porta " + PORT + " (máx. " + MAX_CLIENTS + " clientes)");

        Thread acceptThread = new Thread(this::acceptLoop, "server-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Responde WHITEBOARD_HERE a cada WHITEBOARD_DISCOVER até stop() fechar o socket. */
    private void discoveryLoop(DatagramSocket udp) {
        byte[] buf = new byte[64];
        byte[] reply = "WHITEBOARD_HERE".getBytes();
        while (!udp.isClosed()) {
            try {
                DatagramPacket req = new DatagramPacket(buf, buf.length);
                udp.receive(req);
                if (new String(req.getData(), 0, req.getLength()).startsWith("WHITEBOARD_DISCOVER"))
                    udp.send(new DatagramPacket(reply, reply.length, req.getSocketAddress()));
            } catch (IOException ignored) {}
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();

                // The size counts only clients past the handshake. Refused sockets are closed
                // without any reply.
                if (clients.size() >= MAX_CLIENTS) {
                    log("Conexão recusada: limite de " + MAX_CLIENTS + " atingido.");
                    socket.close();
                    continue;
                }

                socket.setKeepAlive(true);
                // A client silent for 60 s gets a SocketTimeoutException in its handler and is
                // removed.
                socket.setSoTimeout(60_000); // detecta clientes mortos sem FIN

                // Ids look like PC-01, PC-02, and reach PC-100 without error. A handshake hostname
                // replaces them.
                String clientId = "PC-" + String.format("%02d", idCounter++);
                ClientHandler handler = new ClientHandler(socket, this, clientId);
                threadPool.submit(handler);

            } catch (IOException e) {
                // Closing the server socket in stop() ends accept() with an exception, which is
                // not logged once running is false.
                if (running)
                    log("Erro ao aceitar conexão: " + e.getMessage());
            }
        }
    }

    public void stop() {
        if (!running)
            return;
        running = false;

        // The list is cleared before any handler is closed. Their finally blocks then find nothing
        // to remove and log no per-client disconnect.
        List<ClientHandler> closing = List.copyOf(clients);
        clients.clear();
        for (ClientHandler c : closing)
            c.close();

        // Limpa o canvas do servidor ao encerrar
        serverCanvas.reset();

        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException ignored) {
        }
        if (discoverySocket != null)
            discoverySocket.close();

        if (threadPool != null) {
            threadPool.shutdown();
            try {
                // Gives handler threads 3 s to finish before interrupting them.
                if (!threadPool.awaitTermination(3, TimeUnit.SECONDS))
                    threadPool.shutdownNow();
            } catch (InterruptedException e) {
                threadPool.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // The next start numbers clients from PC-01 again.
        idCounter = 1;
        log("Servidor encerrado.");
        notifyUpdate();
    }

    // ── Broadcast ─────────────────────────────────────────────────────────────

    /**
     * Aplica o evento no canvas do servidor e repassa para todos os clientes.
     */
    public synchronized void broadcast(DrawEvent event, ClientHandler sender) {
        // Mantém o canvas do servidor sempre atualizado
        serverCanvas.apply(event);

        // The canvas is updated before relaying. Both happen under the server's lock, so every
        // client receives events in the order the canvas drew them. The sender is skipped because
        // it already drew the event; a null sender sends to everyone.
        for (ClientHandler c : clients) {
            if (c != sender)
                c.sendEvent(event);
        }
    }

    // ── Hooks de ciclo de vida de cliente ─────────────────────────────────────

    void onClientConnected(ClientHandler handler) {
        clients.add(handler);
        log("Conectado: " + handler.getClientId() + " | Total: " + clients.size());
        notifyUpdate();
    }

    void onClientDisconnected(ClientHandler handler) {
        // remove returns false when the client was never registered or already removed, so each
        // disconnect is logged once.
        if (clients.remove(handler)) {
            log("Desconectado: " + handler.getClientId() + " | Total: " + clients.size());
            notifyUpdate();
        }
    }

    // ── Auxiliares ────────────────────────────────────────────────────────────

    public void log(String msg) {
        // Listeners run on the calling thread, which is usually a client handler or the accept
        // thread.
        logListeners.forEach(l -> l.accept(msg));
    }

    private void notifyUpdate() {
        updateListeners.forEach(Runnable::run);
    }

    // ── Programa de console ───────────────────────────────────────────────────

    public static void main(String[] args) throws Exception {
        WhiteboardServer server = new WhiteboardServer();
        server.addLogListener(System.out::println);
        server.start();
        // Ctrl+C encerra pelo stop(), que imprime "Servidor encerrado."
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        // As threads do servidor são daemon: a principal mantém o processo vivo.
        Thread.currentThread().join();
    }
}
