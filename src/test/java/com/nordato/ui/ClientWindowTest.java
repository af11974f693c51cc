/*
 * Drives the client window end to end: main opens a ClientWindow, helpers find its widgets by type
 * and text, and user actions are replayed as Swing events against a real server and a
 * NetworkClient peer over loopback. All Swing access goes through onEdt, while waiting and network
 * checks run on the test thread. click posts doClick with invokeLater, so the test thread is not
 * stuck while a modal dialog it opens is showing. answer must be started before such a click and
 * responds to those dialogs from its own thread. tearDown closes the window, disconnects the peers
 * and stops the server.
 */
package com.nordato.ui;

import static com.nordato.TestSupport.await;
import static com.nordato.TestSupport.boardPixel;
import static com.nordato.TestSupport.drag;
import static com.nordato.TestSupport.onEdt;
import static com.nordato.TestSupport.pixel;
import static com.nordato.TestSupport.types;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nordato.TestSupport;
import com.nordato.client.NetworkClient;
import com.nordato.model.DrawEvent;
import com.nordato.server.WhiteboardServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trabalhos da janela do cliente (11–21), pela ClientWindow que o main cria, contra o servidor
 * real em 127.0.0.1:5000. Precisa de uma tela (xvfb-run).
 */
class ClientWindowTest {

    /**
     * The hostname a NetworkClient reports for this machine, which the window is expected to use
     * in its title and as the sender of its strokes.
     */
    private static final String NAME = new NetworkClient().getHostname();

    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Everything the peer receives, appended from its network thread.
     */
    private final List<Object> fromPeer = new CopyOnWriteArrayList<>();
    /**
     * Messages of the option panes that yes() answers, in the order they showed.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<NetworkClient> peers = new ArrayList<>();
    private WhiteboardServer server;
    private ClientWindow window;
    /**
     * Found by its initial text Desconectado; the later assertions read its changing text.
     */
    private JLabel status;
    private DrawingCanvas canvas;

    /**
     * JUnit supplies a fresh temporary directory for each test that saves or loads files.
     */
    @TempDir Path dir;

    @AfterEach
    void tearDown() {
        if (window != null) onEdt(() -> {
            // Fecha como o usuário, mas sem encerrar a JVM dos testes.
            window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            // WINDOW_CLOSING runs the window's own close handling; the switch to DISPOSE_ON_CLOSE
            // just above keeps that from ending the test JVM.
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        peers.forEach(NetworkClient::disconnect);
        if (server != null) server.stop();
    }

    // ── Auxiliares ────────────────────────────────────────────────────────────

    private void open() {
        // Frames that existed before main ran are excluded, so a window left over from an earlier
        // test is not picked up.
        List<Frame> before = List.of(Frame.getFrames());
        ClientWindow.main(new String[0]);
        // The frame list is polled until a new, visible ClientWindow appears.
        await(() -> onEdt(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof ClientWindow w && w.isShowing() && !before.contains(f)) window = w;
            return window != null;
        }));
        // Captured while the window is still disconnected, because the label is matched by text
        // that changes later.
        status = find(JLabel.class, l -> "Desconectado".equals(l.getText()));
        canvas = find(DrawingCanvas.class, c -> true);
        // Waits until the canvas has its backing image, which at() reads.
        await(() -> onEdt(() -> canvas.getImage() != null));
    }

    private void startServer() throws Exception {
        server = TestSupport.startServer(log);
    }

    /** Conecta a janela em 127.0.0.1 e um segundo cliente que guarda o que recebe. */
    private void connectWithPeer() throws Exception {
        startServer();
        open();
        // The first text field in the window holds the server address.
        onEdt(() -> { find(JTextField.class, f -> true).setText("127.0.0.1"); return null; });
        click("Conectar");
        // Waits for both sides: the server counts the window, and the window's status reads
        // Conectado.
        await(() -> server.getClientCount() == 1 && onEdt(() -> "Conectado".equals(status.getText())));
        // The peer joins second, so after its snapshot it receives only what the window sends from
        // then on.
        peers.add(TestSupport.peer(fromPeer));
        await(() -> server.getClientCount() == 2);
    }

    /**
     * The search runs on the event thread because it walks live Swing components.
     */
    private <T extends Component> T find(Class<T> type, Predicate<T> match) {
        return onEdt(() -> find(window, type, match));
    }

    /**
     * Depth-first search through the component tree that returns the first match in child order,
     * or null when nothing in the tree matches.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container inner) {
                T found = find(inner, type, match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private JButton button(String text) {
        return find(JButton.class, b -> text.equals(b.getText()));
    }

    private void click(String text) {
        JButton button = button(text);
        // Posted instead of run through onEdt: a button that opens a modal dialog would keep onEdt
        // from returning until the dialog closed.
        SwingUtilities.invokeLater(button::doClick);
    }

    private int at(int x, int y) {
        // Reads the canvas's backing image rather than what paint draws, so screen-only overlays
        // are left out.
        return onEdt(() -> canvas.getImage().getRGB(x, y) & 0xFFFFFF);
    }

    /** Responde, um por vez e na thread de eventos, aos próximos diálogos modais. */
    @SafeVarargs
    private void answer(Consumer<JDialog>... steps) {
        // Each step waits for a dialog to show and then runs on the event thread; the thread must
        // start before the click that opens the first dialog.
        new Thread(() -> {
            JDialog last = null;
            for (Consumer<JDialog> step : steps) {
                JDialog[] next = new JDialog[1];
                // The dialog handled by the previous step is skipped, so each step waits for a new
                // one.
                JDialog previous = last;
                await(() -> onEdt(() -> {
                    for (Window w : Window.getWindows())
                        if (w instanceof JDialog d && d.isShowing() && d != previous) next[0] = d;
                    return next[0] != null;
                }));
                onEdt(() -> { step.accept(next[0]); return null; });
                last = next[0];
            }
        }, "test-dialogs").start();
    }

    /** Anota a mensagem do JOptionPane e responde Sim (ou OK). */
    private Consumer<JDialog> yes() {
        return d -> {
            JOptionPane pane = find(d, JOptionPane.class, p -> true);
            messages.add(String.valueOf(pane.getMessage()));
            // Setting the pane's value closes its dialog with that answer; YES_OPTION and
            // OK_OPTION are both 0, so this also acknowledges plain messages.
            pane.setValue(JOptionPane.YES_OPTION);
        };
    }

    private static Consumer<JDialog> choose(File file) {
        return d -> {
            JFileChooser chooser = find(d, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file);
            // Accepts the file as the approve button would, which closes the chooser.
            chooser.approveSelection();
        };
    }

    private void key(int code, int modifiers) {
        onEdt(() -> {
            // Sent straight to the canvas rather than through keyboard focus, so the canvas's own
            // key handling must catch the shortcut.
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    // ── Trabalhos ────────────────────────────────────────────────────────────

    @Test
    void opensWithTheComputerNameAndDisconnected() {
        open();
        assertEquals("Quadro Branco — " + NAME, window.getTitle());
        assertEquals("Desconectado", onEdt(status::getText));
    }

    @Test
    void connectsAndDisconnectsFromTheTypedAddress() throws Exception {
        open();
        JTextField host = find(JTextField.class, f -> true);
        JButton connect = button("Conectar");
        // A blank address must not start a connection; instead a message pane appears, and yes()
        // records its text.
        onEdt(() -> { host.setText("  "); return null; });
        answer(yes());
        click("Conectar");
        await(() -> messages.contains("Digite o IP do servidor."));

        onEdt(() -> { host.setText("127.0.0.1"); return null; });
        click("Conectar");
        // With no server yet, the attempt fails and the button is enabled again for another try.
        await(() -> onEdt(() -> "Falha na conexão".equals(status.getText()) && connect.isEnabled()));

        startServer();
        // postActionEvent fires the field's action as pressing Enter does, and that must connect
        // too.
        onEdt(() -> { host.postActionEvent(); return null; });   // Enter no campo
        await(() -> server.getClientCount() == 1 && onEdt(() -> "Conectado".equals(status.getText())));
        // The same button switches to Desconectar once connected.
        assertEquals("Desconectar", onEdt(connect::getText));

        click("Desconectar");
        await(() -> server.getClientCount() == 0 && onEdt(() -> "Conectar".equals(connect.getText())));
    }

    @Test
    void discoveryFillsTheServerAddress() throws Exception {
        System.setProperty("whiteboard.discovery", "127.0.0.1");
        startServer();
        open();
        click("Descobrir servidor na rede");
        await(() -> onEdt(() -> "Servidor encontrado: 127.0.0.1".equals(status.getText())));
        // Discovery writes the address it found into the address field.
        assertEquals("127.0.0.1", onEdt(() -> find(JTextField.class, f -> true).getText()));
    }

    @Test
    void strokesReachEveryBoardAndOthersShowTheWritersName() throws Exception {
        connectWithPeer();
        drag(canvas, 50, 150, 100);
        // The drag runs along y=100 from x=50 to x=150, so (100, 100) lies on the stroke on the
        // server's board.
        await(() -> boardPixel(server, 100, 100) != 0xFFFFFF);
        // The peer received at least one event tagged with the window's hostname.
        assertTrue(fromPeer.stream().anyMatch(o -> o instanceof DrawEvent e && NAME.equals(e.senderId)));
        assertNotEquals(0xFFFFFF, at(100, 100));

        // A peer stroke under another name, ending at (350, 300).
        peers.get(0).send(DrawEvent.line(250, 300, 350, 300, Color.BLUE, 4, "PC-TESTE"));
        await(() -> at(300, 300) != 0xFFFFFF);
        BufferedImage shown = onEdt(() -> {
            // Painting into an offscreen image captures what the canvas shows, overlays included.
            BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            canvas.paint(img.getGraphics());
            return img;
        });
        // O crachá com o nome fica logo acima da caneta do outro cliente.
        assertNotEquals(0xFFFFFF, shown.getRGB(350, 265) & 0xFFFFFF);
        // The backing image is still white there, so the badge exists only at paint time and never
        // enters the board.
        assertEquals(0xFFFFFF, at(350, 265));
    }

    @Test
    void paletteChooserAndEraserSetTheInk() {
        open();
        JPanel swatch = onEdt(() -> {
            JLabel label = find(window, JLabel.class, l -> "Cor atual:".equals(l.getText()));
            Container parent = label.getParent();
            // The current-color swatch sits two components after the Cor atual: label in the same
            // container.
            return (JPanel) parent.getComponent(List.of(parent.getComponents()).indexOf(label) + 2);
        });
        // The palette is the first panel with a GridLayout, and its component at index 1 is the
        // one clicked.
        JPanel grid = find(JPanel.class, p -> p.getLayout() instanceof GridLayout);
        onEdt(() -> {
            Component red = grid.getComponent(1);
            red.dispatchEvent(new MouseEvent(red, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(new Color(239, 68, 68), onEdt(swatch::getBackground));
        drag(canvas, 50, 150, 100);
        // The palette color (239, 68, 68) is 0xEF4444, and the next stroke is drawn in exactly
        // that color.
        assertEquals(0xEF4444, at(100, 100));

        Color custom = new Color(10, 200, 30);
        // Queued before the click: once the chooser is set to the custom color, the dialog's
        // default button confirms it.
        answer(d -> {
            find(d, JColorChooser.class, c -> true).setColor(custom);
            d.getRootPane().getDefaultButton().doClick();
        });
        click("+ Cor personalizada");
        await(() -> onEdt(() -> custom.equals(swatch.getBackground())));

        click("Borracha");
        // The eraser makes white the current color, so dragging over the same line turns (100,
        // 100) white.
        await(() -> onEdt(() -> Color.WHITE.equals(swatch.getBackground())));
        drag(canvas, 50, 150, 100);
        assertEquals(0xFFFFFF, at(100, 100));
    }

    @Test
    void sliderSetsTheThicknessOfNewStrokes() {
        open();
        JSlider slider = find(JSlider.class, s -> true);
        onEdt(() -> { slider.setValue(12); return null; });
        assertTrue(find(JLabel.class, l -> "12 px".equals(l.getText())) != null);
        drag(canvas, 50, 150, 100);
        // At 12 px, a stroke centered on y=100 reaches about 6 px to either side, so y=105 is
        // inked.
        assertEquals(0x000000, at(100, 105));
    }

    @Test
    void undoAndRedoRestoreTheBoardEverywhere() throws Exception {
        connectWithPeer();
        JButton undo = button("Desfazer  Ctrl+Z"), redo = button("Refazer  Ctrl+Y");
        // Undo starts disabled because there is nothing to undo yet.
        assertFalse(onEdt(undo::isEnabled));
        drag(canvas, 50, 150, 100);
        // Undo becomes enabled only after the stroke, which shows black on the server.
        await(() -> onEdt(undo::isEnabled) && boardPixel(server, 100, 100) == 0);

        click("Desfazer  Ctrl+Z");
        await(() -> boardPixel(server, 100, 100) == 0xFFFFFF);
        assertEquals(0xFFFFFF, at(100, 100));
        // The undo also reaches the peer as an UNDO event.
        assertTrue(types(fromPeer).contains(DrawEvent.Type.UNDO));
        // After the only stroke is undone, only redo is available.
        await(() -> onEdt(() -> redo.isEnabled() && !undo.isEnabled()));

        // Ctrl+Y redoes, bringing black back on both the server and the window.
        key(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK);
        await(() -> boardPixel(server, 100, 100) == 0 && at(100, 100) == 0);
        key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK);
        await(() -> at(100, 100) == 0xFFFFFF);
        // Ctrl+Shift+Z also redoes.
        key(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        await(() -> at(100, 100) == 0);
    }

    @Test
    void clearAsksThenBlanksEveryBoard() throws Exception {
        connectWithPeer();
        drag(canvas, 50, 150, 100);
        await(() -> boardPixel(server, 100, 100) == 0);

        answer(yes());
        click("Limpar tudo");
        await(() -> boardPixel(server, 100, 100) == 0xFFFFFF);
        // Exactly one confirmation appears, with this question; the clear then reaches the server,
        // the window and the peer.
        assertEquals(List.of("Deseja limpar o quadro para todos?"), messages);
        assertEquals(0xFFFFFF, at(100, 100));
        assertTrue(types(fromPeer).contains(DrawEvent.Type.CLEAR));
    }

    @Test
    void savesTheBoardAddingThePngSuffix() throws Exception {
        open();
        drag(canvas, 50, 150, 100);
        // The chosen name has no extension, and the second step acknowledges the message shown
        // after saving.
        answer(choose(dir.resolve("quadro").toFile()), yes());
        click("Salvar PNG");
        File saved = dir.resolve("quadro.png").toFile();
        // The message marks that the save finished, so the file can be read safely from here on.
        await(() -> messages.size() == 1);
        assertEquals(0x000000, ImageIO.read(saved).getRGB(100, 100) & 0xFFFFFF);
    }

    @Test
    void loadsAnImageScaledToTheBoardForEveryone() throws Exception {
        connectWithPeer();
        // A text file with a .png name, which ImageIO cannot decode; its error message is answered
        // by yes().
        Path broken = Files.writeString(dir.resolve("ruim.png"), "não é imagem");
        answer(choose(broken.toFile()), yes());
        click("Carregar PNG");
        await(() -> messages.equals(List.of("Formato não reconhecido ou arquivo corrompido.")));

        // A solid red 3000×300 image, far wider than the canvas, so loading has to scale it down.
        BufferedImage wide = new BufferedImage(3000, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 3000; x++) for (int y = 0; y < 300; y++) wide.setRGB(x, y, 0xFF0000);
        File photo = dir.resolve("foto.png").toFile();
        ImageIO.write(wide, "PNG", photo);
        answer(choose(photo), yes());
        click("Carregar PNG");
        await(() -> boardPixel(server, 10, 10) == 0xFF0000 && at(10, 10) == 0xFF0000);
        // A load reaches the peer as a CLEAR followed by a LOAD_IMAGE, and the failed attempt sent
        // nothing.
        await(() -> types(fromPeer).equals(List.of(DrawEvent.Type.CLEAR, DrawEvent.Type.LOAD_IMAGE)));

        DrawEvent load = (DrawEvent) fromPeer.get(fromPeer.size() - 1);
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(load.imageData));
        // The image is sent already scaled to the canvas width, with up to 2 px lost to rounding.
        assertTrue(sent.getWidth() <= canvas.getWidth() && sent.getWidth() > canvas.getWidth() - 3);
        assertEquals(0xFF0000, pixel(load.imageData, 10, 10));
    }

    @Test
    void syncFetchesTheServerBoardWhileConnected() throws Exception {
        connectWithPeer();
        JButton sync = button("Sincronizar");
        assertTrue(onEdt(sync::isEnabled));
        // Desabilitado sem conexão e de volta depois da reconexão automática.
        server.stop();
        // The button follows the connection: it is disabled after stop and enabled again once the
        // window reconnects by itself.
        await(() -> !onEdt(sync::isEnabled));
        server.start();
        await(() -> onEdt(sync::isEnabled));

        // Um traço só local, que o servidor não conhece.
        onEdt(() -> { canvas.applyEvent(DrawEvent.line(50, 100, 150, 100, Color.BLACK, 6, NAME)); return null; });
        click("Sincronizar");
        await(() -> log.contains(NAME + " solicitou sincronização."));
        // Sync replaces the local board with the server's, which is white there, so the local-only
        // line disappears.
        await(() -> at(100, 100) == 0xFFFFFF);
    }
}
