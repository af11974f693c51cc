package com.nordato;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.nordato.client.NetworkClient;
import com.nordato.model.DrawEvent;
import com.nordato.server.WhiteboardServer;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** Apoio dos testes: servidor real na porta 5000, clientes em 127.0.0.1 e espera por condições. */
public final class TestSupport {

    private TestSupport() {}

    /** Espera até 15 s que a condição se cumpra. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Condição não atingida a tempo.");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Inicia um servidor que guarda suas linhas de log na lista. */
    public static WhiteboardServer startServer(List<String> log) throws IOException {
        WhiteboardServer server = new WhiteboardServer();
        server.addLogListener(log::add);
        server.start();
        return server;
    }

    /** Conecta um cliente de rede em 127.0.0.1 que guarda snapshots e eventos recebidos. */
    public static NetworkClient peer(List<Object> received) {
        NetworkClient client = new NetworkClient();
        client.setOnSnapshotReceived(received::add);
        client.setOnEventReceived(received::add);
        assertTrue(client.connect("127.0.0.1", WhiteboardServer.PORT));
        return client;
    }

    /** Tipos dos eventos recebidos, na ordem de chegada. */
    public static List<DrawEvent.Type> types(List<Object> received) {
        return received.stream().filter(DrawEvent.class::isInstance)
                .map(o -> ((DrawEvent) o).type).toList();
    }

    /** Cor RGB do pixel (x, y) de uma imagem PNG. */
    public static int pixel(byte[] png, int x, int y) {
        try {
            return ImageIO.read(new ByteArrayInputStream(png)).getRGB(x, y) & 0xFFFFFF;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Cor RGB do pixel (x, y) do quadro do servidor. */
    public static int boardPixel(WhiteboardServer server, int x, int y) {
        return pixel(server.getCurrentSnapshot().data, x, y);
    }

    /** Roda na thread de eventos e devolve o resultado. */
    public static <T> T onEdt(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        try {
            if (SwingUtilities.isEventDispatchThread()) future.run();
            else SwingUtilities.invokeAndWait(future);
            return future.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arrasta o mouse com o botão esquerdo de (x1, y) até (x2, y), em passos de 10 px. */
    public static void drag(Component target, int x1, int x2, int y) {
        onEdt(() -> {
            long now = System.currentTimeMillis();
            int down = InputEvent.BUTTON1_DOWN_MASK;
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, now, down,
                    x1, y, 1, false, MouseEvent.BUTTON1));
            for (int x = x1 + 10; x <= x2; x += 10)
                target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_DRAGGED, now, down,
                        x, y, 0, false, MouseEvent.NOBUTTON));
            target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, now, 0,
                    x2, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }
}
