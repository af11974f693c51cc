package com.nordato.server;

import com.nordato.model.DrawEvent;
import com.nordato.model.Handshake;
import com.nordato.model.Snapshot;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Thread dedicada a cada cliente conectado.
 *
 * - Reutiliza um único ObjectInputStream durante toda a conexão
 * - Sincroniza o envio para evitar corrupção do stream
 * - Aceita Handshake ou DrawEvent como primeiro objeto
 * - Envia o snapshot antes de registrar o cliente (evita broadcast antes do snapshot)
 */
public class ClientHandler implements Runnable {

    /** Classes aceitas no stream vindo do cliente (modelo do protocolo e seus campos). */
    private static final ObjectInputFilter PROTOCOL_FILTER = ObjectInputFilter.Config.createFilter(
            "com.nordato.model.*;java.awt.Color;java.awt.color.*;java.lang.Enum;!*");

    private final Socket           socket;
    private final WhiteboardServer server;
    private String                 clientId;

    /** Acesso ao ObjectOutputStream deve ser sincronizado para evitar conflito entre threads */
    private volatile ObjectOutputStream out;

    public ClientHandler(Socket socket, WhiteboardServer server, String fallbackId) {
        this.socket   = socket;
        this.server   = server;
        this.clientId = fallbackId;
    }

    public String getClientId() { return clientId; }

    // ── Envio (chamado por outras threads) ───────────────────────────────────

    public synchronized void sendEvent(DrawEvent event) {
        // Shares this object's lock with sendSnapshot, so objects from broadcasting threads never
        // interleave in the stream. Write errors are ignored; the read loop's failure removes the
        // client.
        if (out == null || socket.isClosed()) return;
        try {
            out.writeObject(event);
            // Resetting after each object keeps the back-reference table from growing and resends
            // every object in full.
            out.reset();
            out.flush();
        } catch (IOException ignored) {}
    }

    public void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }

    private void sendSnapshot(Snapshot snapshot) {
        if (snapshot == null) return;
        synchronized (this) {
            if (out == null || socket.isClosed()) return;
            try {
                out.writeObject(snapshot);
                out.reset();
                out.flush();
            } catch (IOException ignored) {}
        }
    }

    // ── Loop principal ────────────────────────────────────────────────────────

    @Override
    public void run() {
        try {
            // The output header is created and flushed before opening the input. The client does
            // the same, so neither side blocks forever in the ObjectInputStream constructor.
            synchronized (this) {
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
            }

            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            in.setObjectInputFilter(PROTOCOL_FILTER);

            // Handshake
            Object first = in.readObject();

            if (first instanceof Handshake h) {
                String received = h.hostname;
                // A blank or missing hostname keeps the fallback id, e.g. PC-03.
                if (received != null && !received.isBlank()) {
                    clientId = received;
                }
                // The snapshot goes out before registration, so this client is not in the
                // broadcast list until it has the full image. Both happen under the server's lock,
                // which broadcast holds too, so no event falls between them.
                synchronized (server) {
                    sendSnapshot(server.getCurrentSnapshot());
                    server.onClientConnected(this);
                }
            } else if (first instanceof DrawEvent firstEvent) {
                synchronized (server) {
                    sendSnapshot(server.getCurrentSnapshot());
                    server.onClientConnected(this);
                }
                // A first object that is a DrawEvent is applied and relayed like any later event.
                server.broadcast(firstEvent, this);
            } else {
                // Any other first object is ignored, and the client is still registered.
                synchronized (server) {
                    sendSnapshot(server.getCurrentSnapshot());
                    server.onClientConnected(this);
                }
            }

            // Loop
            while (true) {
                // Any later non-DrawEvent throws ClassCastException, which ends this connection
                // through the generic catch.
                DrawEvent event = (DrawEvent) in.readObject();
                // Sync requests are answered only to this client and never reach the canvas or
                // other clients. The snapshot is taken and sent under the server's lock, so no
                // relayed event overtakes it.
                if (event.type == DrawEvent.Type.SYNC_REQUEST) {
                    server.log(clientId + " solicitou sincronização.");
                    synchronized (server) { sendSnapshot(server.getCurrentSnapshot()); }
                    continue;
                }
                server.broadcast(event, this);
            }

        } catch (EOFException | SocketException ignored) {
        } catch (SocketTimeoutException e) {
            server.log("Timeout: " + clientId + " removido.");
        } catch (ClassNotFoundException e) {
            server.log("Objeto desconhecido de " + clientId + ": " + e.getMessage());
        } catch (Exception e) {
            // Not logged when stop() already closed the socket.
            if (!socket.isClosed())
                server.log("Erro em " + clientId + ": " + e.getMessage());
        } finally {
            // Always runs, so a failed handshake or read also deregisters the client and closes
            // its socket.
            server.onClientDisconnected(this);
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
}
