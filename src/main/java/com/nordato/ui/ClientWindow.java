/*
 * Builds the Swing window of a collaborative whiteboard client and ties one DrawingCanvas to one
 * NetworkClient. The constructor assembles a top status bar, a sidebar of connection, colour,
 * thickness and action controls, and the canvas area, then registers the network callbacks. Local
 * strokes leave through the canvas's onDraw hook to network.send while a connection is up, and
 * incoming snapshots and events come back to the canvas through invokeLater on the Swing event
 * thread. Blocking work such as connecting and server discovery runs on short-lived threads that
 * hand their results back with invokeLater before any widget is touched. Undo, redo, clear and
 * image loading change the canvas locally first and broadcast the result only when connected.
 */
package com.nordato.ui;

import com.nordato.client.NetworkClient;
import com.nordato.model.DrawEvent;
import com.nordato.model.Snapshot;
import com.nordato.server.WhiteboardServer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main frame of the client; every control in it reads or changes either the single network field
 * or the single canvas field, and the status helpers keep the two sides' visible state consistent.
 */
public class ClientWindow extends JFrame {

    // ── Paleta de cores ──────────────────────────────────────────────────────
    private static final Color BG_DARK      = new Color(15, 15, 20);
    private static final Color BG_PANEL     = new Color(22, 22, 30);
    private static final Color BG_SIDEBAR   = new Color(18, 18, 26);
    private static final Color ACCENT       = new Color(99, 102, 241);
    private static final Color ACCENT_HOVER = new Color(129, 132, 255);
    private static final Color SUCCESS      = new Color(34, 197, 94);
    private static final Color DANGER       = new Color(239, 68, 68);
    private static final Color WARNING      = new Color(234, 179, 8);
    private static final Color TEXT_PRIMARY  = new Color(240, 240, 248);
    private static final Color TEXT_MUTED   = new Color(120, 120, 140);
    private static final Color BORDER       = new Color(40, 40, 55);

    // Cores disponíveis na paleta
    private static final Color[] PALETTE = {
        new Color(15, 15, 20),    // preto
        new Color(239, 68, 68),   // vermelho
        new Color(249, 115, 22),  // laranja
        new Color(234, 179, 8),   // amarelo
        new Color(34, 197, 94),   // verde
        new Color(6, 182, 212),   // ciano
        new Color(99, 102, 241),  // índigo
        new Color(168, 85, 247),  // roxo
        new Color(236, 72, 153),  // rosa
        new Color(255, 255, 255), // branco
    };

    // ── Componentes ──────────────────────────────────────────────────────────
    private final NetworkClient network = new NetworkClient();
    /**
     * Field initialisers run top to bottom, so network must stay declared above this line; the id
     * then labels the title bar and is passed to every DrawEvent this window sends.
     */
    private final String clientId = network.getHostname();
    /**
     * Compared with equals by each palette dot; the starting Color.BLACK is not equal to the
     * palette's first dark entry, so no dot shows a ring until a palette colour is picked.
     */
    private Color currentColor = Color.BLACK;

    /**
     * Assigned in buildCanvasArea, which the constructor calls after buildSidebar; the sidebar
     * listeners that use it run only on user input, after construction has finished.
     */
    private DrawingCanvas canvas;
    /**
     * Created in buildTopBar and recoloured only through setStatusConnected, setStatusDisconnected
     * and setStatusInfo.
     */
    private JLabel statusDot;
    private JLabel statusLabel;
    private JTextField hostField;
    private JButton connectBtn;
    private JButton discoverBtn;
    private JPanel colorSelected;
    private JSlider thicknessSlider;
    private JLabel thicknessLabel;
    private JButton undoBtn;
    private JButton redoBtn;
    /**
     * Starts disabled; the connected branches of toggleConnection and the status callback enable
     * it, and setStatusDisconnected turns it off again.
     */
    private JButton syncBtn;

    // ── Construtor ───────────────────────────────────────────────────────────

    public static void main(String[] args) {
        // Building the frame inside invokeLater keeps all component creation, including
        // setVisible, on the event dispatch thread.
        SwingUtilities.invokeLater(ClientWindow::new);
    }

    public ClientWindow() {
        setTitle("Quadro Branco — " + clientId);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1100, 700));
        setSize(1280, 800);
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG_DARK);
        setLayout(new BorderLayout(0, 0));

        // The canvas goes in CENTER, so it receives whatever space is left after the 52 px top bar
        // and the 220 px sidebar.
        add(buildTopBar(),   BorderLayout.NORTH);
        add(buildSidebar(),  BorderLayout.WEST);
        add(buildCanvasArea(), BorderLayout.CENTER);

        // Callbacks are registered before the window is shown, and a connection can only start
        // from user input afterwards, so no status, event or snapshot arrives without a handler.
        setupNetwork();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Window listeners run before the EXIT_ON_CLOSE default operation ends the JVM, so
                // the client gets to disconnect first.
                network.disconnect();
            }
        });

        setVisible(true);
    }

    // ── Barra superior ───────────────────────────────────────────────────────

    private JPanel buildTopBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(BG_PANEL);
        bar.setBorder(new MatteBorder(0, 0, 1, 0, BORDER));
        // Only the 52 px height matters here; BorderLayout stretches a NORTH component to the
        // frame's full width.
        bar.setPreferredSize(new Dimension(0, 52));

        // Esquerda: logo + título
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 16, 0));
        left.setOpaque(false);

        JLabel logo = new JLabel("◈");
        logo.setFont(new Font("Segoe UI Symbol", Font.PLAIN, 22));
        logo.setForeground(ACCENT);

        JLabel title = new JLabel("Quadro Branco Colaborativo");
        title.setFont(new Font("Segoe UI", Font.BOLD, 15));
        title.setForeground(TEXT_PRIMARY);

        JLabel id = new JLabel(clientId);
        id.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        id.setForeground(TEXT_MUTED);

        left.add(logo);
        left.add(title);
        left.add(id);

        // Direita: status de conexão
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 14, 0));
        right.setOpaque(false);

        // Starts in the same red dot and muted "Desconectado" look that setStatusDisconnected
        // produces.
        statusDot = new JLabel("●");
        statusDot.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        statusDot.setForeground(DANGER);

        statusLabel = new JLabel("Desconectado");
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        statusLabel.setForeground(TEXT_MUTED);

        right.add(statusDot);
        right.add(statusLabel);

        bar.add(left,  BorderLayout.WEST);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    // ── Sidebar ───────────────────────────────────────────────────────────────

    private JPanel buildSidebar() {
        JPanel sidebar = new JPanel();
        sidebar.setBackground(BG_SIDEBAR);
        sidebar.setBorder(new MatteBorder(0, 0, 0, 1, BORDER));
        sidebar.setPreferredSize(new Dimension(220, 0));
        // Vertical BoxLayout stacks the sections in order; the 220 px preferred width is the width
        // the WEST slot gives the sidebar.
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));

        sidebar.add(Box.createVerticalStrut(20));
        sidebar.add(buildSection("CONEXÃO", buildConnectionPanel()));
        sidebar.add(buildDivider());
        sidebar.add(buildSection("CORES", buildColorPalette()));
        sidebar.add(buildDivider());
        sidebar.add(buildSection("ESPESSURA", buildThicknessPanel()));
        sidebar.add(buildDivider());
        sidebar.add(buildSection("AÇÕES", buildActionsPanel()));
        // Glue takes up the leftover height so the sections stay packed at the top when the window
        // is tall.
        sidebar.add(Box.createVerticalGlue());

        return sidebar;
    }

    private JPanel buildSection(String title, JComponent content) {
        JPanel section = new JPanel();
        section.setOpaque(false);
        section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
        section.setBorder(new EmptyBorder(0, 14, 12, 14));
        // The maximum size stops the vertical BoxLayout from stretching a section to share out
        // spare height.
        section.setMaximumSize(new Dimension(220, 600));

        JLabel lbl = new JLabel(title);
        lbl.setFont(new Font("Segoe UI", Font.BOLD, 10));
        lbl.setForeground(TEXT_MUTED);
        lbl.setAlignmentX(Component.LEFT_ALIGNMENT);
        lbl.setBorder(new EmptyBorder(0, 0, 8, 0));

        // BoxLayout lines children up by their alignmentX, so the title and content both need
        // LEFT_ALIGNMENT or one would be offset from the other.
        content.setAlignmentX(Component.LEFT_ALIGNMENT);

        section.add(lbl);
        section.add(content);
        return section;
    }

    private JSeparator buildDivider() {
        JSeparator sep = new JSeparator();
        sep.setForeground(BORDER);
        sep.setBackground(BORDER);
        // A 1 px maximum height keeps the vertical BoxLayout from giving the separator extra
        // space.
        sep.setMaximumSize(new Dimension(220, 1));
        return sep;
    }

    // ── Painel de conexão ─────────────────────────────────────────────────────

    private JPanel buildConnectionPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        JLabel hostLbl = new JLabel("IP do servidor");
        hostLbl.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        hostLbl.setForeground(TEXT_MUTED);
        hostLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Pre-filled with a default server address, which runDiscovery overwrites when a server
        // answers.
        hostField = new JTextField("192.168.1.100");
        hostField.setFont(new Font("Segoe UI Mono", Font.PLAIN, 12));
        hostField.setBackground(new Color(30, 30, 42));
        hostField.setForeground(TEXT_PRIMARY);
        hostField.setCaretColor(ACCENT);
        hostField.setBorder(new CompoundBorder(
            new LineBorder(BORDER, 1, true),
            new EmptyBorder(6, 8, 6, 8)
        ));
        hostField.setMaximumSize(new Dimension(192, 34));
        hostField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Enter runs the same toggle as the button; since the field is disabled while connected,
        // pressing Enter here can only start a connection.
        hostField.addActionListener(e -> toggleConnection());

        connectBtn = createStyledButton("Conectar", ACCENT);
        connectBtn.addActionListener(e -> toggleConnection());

        discoverBtn = createSmallButton("Descobrir servidor na rede");
        discoverBtn.addActionListener(e -> runDiscovery());

        p.add(hostLbl);
        p.add(Box.createVerticalStrut(5));
        p.add(hostField);
        p.add(Box.createVerticalStrut(8));
        p.add(connectBtn);
        p.add(Box.createVerticalStrut(6));
        p.add(discoverBtn);
        return p;
    }

    /**
     * Runs the blocking lookup on its own thread and keeps the button disabled until the answer is
     * shown, so this button starts at most one search at a time.
     */
    private void runDiscovery() {
        discoverBtn.setText("Procurando...");
        discoverBtn.setEnabled(false);
        setStatusInfo("Buscando servidor na rede...");

        new Thread(() -> {
            // Returns an address string or null when no server answers; a found address only fills
            // the field and does not connect.
            String ip = NetworkClient.discoverServer();
            SwingUtilities.invokeLater(() -> {
                discoverBtn.setEnabled(true);
                discoverBtn.setText("Descobrir servidor na rede");
                if (ip != null) {
                    hostField.setText(ip);
                    setStatusInfo("Servidor encontrado: " + ip);
                } else if (network.isConnected()) {
                    // A live connection stays shown as such, with Sync still enabled.
                    setStatusInfo("Nenhum servidor encontrado.");
                } else {
                    setStatusDisconnected("Nenhum servidor encontrado.");
                }
            });
        }, "discovery-client").start();
    }

    // ── Paleta de cores ───────────────────────────────────────────────────────

    private JPanel buildColorPalette() {
        JPanel outer = new JPanel();
        outer.setOpaque(false);
        outer.setLayout(new BoxLayout(outer, BoxLayout.Y_AXIS));

        // Grade de bolinhas de cor
        JPanel grid = new JPanel(new GridLayout(2, 5, 6, 6));
        grid.setOpaque(false);
        // Two rows of five cells hold the ten PALETTE colours exactly; the 192 px maximum width
        // matches the other sidebar controls.
        grid.setMaximumSize(new Dimension(192, 80));
        grid.setAlignmentX(Component.LEFT_ALIGNMENT);

        for (Color c : PALETTE) {
            // Each dot captures its own c from the enhanced-for variable, so clicks and painting
            // use that dot's colour.
            JPanel dot = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g;
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(c);
                    g2.fillOval(0, 0, getWidth(), getHeight());
                    // The ring is inset by 1 px with width minus 3 so a 2 px stroke stays inside
                    // the component, for example an oval from 1 to 26 on a 28 px dot.
                    if (currentColor.equals(c)) {
                        g2.setColor(ACCENT);
                        g2.setStroke(new BasicStroke(2));
                        g2.drawOval(1, 1, getWidth()-3, getHeight()-3);
                    }
                }
            };
            // Non-opaque, so the corners outside the filled oval show the sidebar background.
            dot.setOpaque(false);
            dot.setPreferredSize(new Dimension(28, 28));
            dot.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            dot.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    selectColor(c);
                    grid.repaint();
                }
            });
            grid.add(dot);
        }

        // Botão de cor personalizada
        JButton custom = createSmallButton("+ Cor personalizada");
        custom.addActionListener(e -> {
            // showDialog returns null on cancel, which leaves the colour unchanged; a custom
            // colour rings a dot only if it equals that dot's colour exactly.
            Color chosen = JColorChooser.showDialog(this, "Escolha uma cor", currentColor);
            if (chosen != null) selectColor(chosen);
        });

        // Indicador de cor selecionada
        JLabel selLbl = new JLabel("Cor atual:");
        selLbl.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        selLbl.setForeground(TEXT_MUTED);
        selLbl.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Swatch showing the current colour; its parent is the outer panel that selectColor
        // repaints, which also repaints the dot grid inside it.
        colorSelected = new JPanel();
        colorSelected.setBackground(currentColor);
        colorSelected.setMaximumSize(new Dimension(192, 24));
        colorSelected.setPreferredSize(new Dimension(192, 24));
        colorSelected.setBorder(new LineBorder(BORDER, 1, true));
        colorSelected.setAlignmentX(Component.LEFT_ALIGNMENT);

        outer.add(grid);
        outer.add(Box.createVerticalStrut(8));
        outer.add(selLbl);
        outer.add(Box.createVerticalStrut(4));
        outer.add(colorSelected);
        outer.add(Box.createVerticalStrut(6));
        outer.add(custom);
        return outer;
    }

    /**
     * Single path for every colour change, used by the dots, the custom picker and the eraser, so
     * the field, the canvas and the swatch never disagree.
     */
    private void selectColor(Color c) {
        currentColor = c;
        canvas.setCurrentColor(c);
        colorSelected.setBackground(c);
        // The whole palette is repainted, so the dots' ring follows the eraser and the custom
        // colour too.
        colorSelected.getParent().repaint();
    }

    // ── Painel de espessura ───────────────────────────────────────────────────

    private JPanel buildThicknessPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        // The text matches the slider's starting value of 4, because the change listener below
        // runs only when the value changes.
        thicknessLabel = new JLabel("4 px");
        thicknessLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        thicknessLabel.setForeground(TEXT_PRIMARY);
        thicknessLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Thickness range is 1 to 40 px, starting at 4.
        thicknessSlider = new JSlider(1, 40, 4);
        thicknessSlider.setOpaque(false);
        thicknessSlider.setForeground(ACCENT);
        thicknessSlider.setMaximumSize(new Dimension(192, 30));
        thicknessSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Preview de espessura
        JPanel preview = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // Draws a horizontal line at the slider's current width; round caps extend half
                // that width beyond each end point.
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(TEXT_PRIMARY);
                g2.setStroke(new BasicStroke(thicknessSlider.getValue(),
                        BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2.drawLine(10, getHeight()/2, getWidth()-10, getHeight()/2);
            }
        };
        preview.setBackground(new Color(30, 30, 42));
        preview.setBorder(new LineBorder(BORDER, 1, true));
        preview.setMaximumSize(new Dimension(192, 40));
        preview.setPreferredSize(new Dimension(192, 40));
        preview.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Fires repeatedly while the knob is dragged, pushing each value to the canvas, the label
        // text and the preview.
        thicknessSlider.addChangeListener(e -> {
            int v = thicknessSlider.getValue();
            canvas.setThickness(v);
            thicknessLabel.setText(v + " px");
            preview.repaint();
        });

        p.add(thicknessLabel);
        p.add(Box.createVerticalStrut(6));
        p.add(thicknessSlider);
        p.add(Box.createVerticalStrut(6));
        p.add(preview);
        return p;
    }

    // ── Painel de ações + Undo/Redo ──────────────────────────────────────────

    private JPanel buildActionsPanel() {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        syncBtn = createStyledButton("Sincronizar", new Color(40, 70, 100));
        syncBtn.setEnabled(false);
        syncBtn.addActionListener(e -> performSync());

        undoBtn = createStyledButton("Desfazer  Ctrl+Z", new Color(50, 50, 70));
        // Undo and redo start disabled; updateUndoRedoButtons enables them from the canvas's
        // history hook.
        undoBtn.setEnabled(false);
        undoBtn.addActionListener(e -> performUndo());

        redoBtn = createStyledButton("Refazer  Ctrl+Y", new Color(40, 55, 70));
        redoBtn.setEnabled(false);
        redoBtn.addActionListener(e -> performRedo());

        JButton eraserBtn = createStyledButton("Borracha", new Color(55, 55, 70));
        // The eraser just paints in Color.WHITE, which equals the palette's white entry, so that
        // dot is ringed while erasing.
        eraserBtn.addActionListener(e -> selectColor(Color.WHITE));

        JButton clearBtn = createStyledButton("Limpar tudo", new Color(120, 30, 30));
        // The local canvas is cleared whenever the user confirms, but the clear event is sent only
        // while connected, so an offline clear affects this window alone.
        clearBtn.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(this,
                "Deseja limpar o quadro para todos?",
                "Confirmar", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                canvas.clear();
                if (network.isConnected()) network.send(DrawEvent.clear(clientId));
            }
        });

        JButton saveBtn = createStyledButton("Salvar PNG", new Color(30, 80, 50));
        saveBtn.addActionListener(e -> savePng());

        JButton loadBtn = createStyledButton("Carregar PNG", new Color(30, 55, 90));
        loadBtn.addActionListener(e -> loadPng());

        p.add(syncBtn);
        p.add(Box.createVerticalStrut(8));
        p.add(undoBtn);
        p.add(Box.createVerticalStrut(4));
        p.add(redoBtn);
        p.add(Box.createVerticalStrut(8));
        p.add(eraserBtn);
        p.add(Box.createVerticalStrut(8));
        p.add(clearBtn);
        p.add(Box.createVerticalStrut(8));
        p.add(saveBtn);
        p.add(Box.createVerticalStrut(8));
        p.add(loadBtn);
        return p;
    }

    /**
     * Sends one sync request and locks the button for two seconds; the request is skipped entirely
     * when not connected.
     */
    private void performSync() {
        if (!network.isConnected()) return;
        syncBtn.setText("Sincronizando...");
        syncBtn.setEnabled(false);
        network.send(DrawEvent.syncRequest(clientId));
        // A Swing Timer fires on the event thread; stopping itself inside the handler makes it run
        // once, and the button comes back only if the link is still up at that moment.
        new Timer(2000, e -> {
            syncBtn.setText("Sincronizar");
            syncBtn.setEnabled(network.isConnected());
            ((Timer) e.getSource()).stop();
        }).start();
    }

    private void performUndo() {
        // canvas.undo returns the encoded image of the restored state, or null when there is
        // nothing to undo; the whole image, not a stroke list, is what gets sent.
        byte[] snapshot = canvas.undo();
        if (snapshot != null && network.isConnected())
            network.send(DrawEvent.undo(snapshot, clientId));
    }

    private void performRedo() {
        // The restored snapshot after a redo is sent with DrawEvent.undo too, so peers receive the
        // same kind of event for either direction.
        byte[] snapshot = canvas.redo();
        if (snapshot != null && network.isConnected())
            network.send(DrawEvent.undo(snapshot, clientId));
    }

    /**
     * Reached through the canvas history hook via invokeLater, so the button states are changed on
     * the event thread.
     */
    private void updateUndoRedoButtons() {
        undoBtn.setEnabled(canvas.canUndo());
        redoBtn.setEnabled(canvas.canRedo());
    }

    // ── Salvar / Carregar PNG ────────────────────────────────────────────────

    /** Salva a lousa como PNG no computador. Não envia nada à rede. */
    private void savePng() {
        // A null image is taken to mean an empty board; nothing is written and the user is told
        // so.
        BufferedImage img = canvas.getImage();
        if (img == null) {
            JOptionPane.showMessageDialog(this,
                "A lousa está vazia. Desenhe algo antes de salvar.",
                "Nada para salvar", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Salvar lousa como PNG");
        fc.setFileFilter(new FileNameExtensionFilter("Imagem PNG (*.png)", "png"));
        // The suggested name carries a year-to-seconds stamp from timestamp(), so repeated saves
        // get distinct default names.
        fc.setSelectedFile(new File("lousa-" + timestamp() + ".png"));

        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File file = fc.getSelectedFile();
        // The check ignores case, so "Board.PNG" is kept as typed while "board" becomes
        // "board.png".
        if (!file.getName().toLowerCase().endsWith(".png"))
            file = new File(file.getAbsolutePath() + ".png");

        // Fundo branco garantido na imagem exportada
        BufferedImage exportImg = new BufferedImage(
            img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha channel; filling with white before drawing makes every pixel
        // not covered by opaque paint come out white.
        Graphics2D eg = exportImg.createGraphics();
        eg.setColor(Color.WHITE);
        eg.fillRect(0, 0, exportImg.getWidth(), exportImg.getHeight());
        eg.drawImage(img, 0, 0, null);
        eg.dispose();

        try {
            // ImageIO.write reports a missing writer by returning false, which is not checked
            // here; only an IOException leads to the error dialog.
            ImageIO.write(exportImg, "PNG", file);
            JOptionPane.showMessageDialog(this,
                "Salvo em:\n" + file.getAbsolutePath(),
                "Salvo com sucesso", JOptionPane.INFORMATION_MESSAGE);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                "Erro ao salvar: " + ex.getMessage(),
                "Erro", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Carrega uma imagem do computador e distribui para todos os clientes. */
    private void loadPng() {
        // Reads a picture file, scales and flattens it, encodes it once as PNG, and uses the same
        // bytes for the broadcast and the local canvas.
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Carregar imagem para a lousa");
        fc.setFileFilter(new FileNameExtensionFilter(
            "Imagens (*.png, *.jpg, *.jpeg, *.bmp)", "png", "jpg", "jpeg", "bmp"));

        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

        File file = fc.getSelectedFile();

        // Lê a imagem do arquivo
        BufferedImage loaded;
        try {
            // ImageIO.read returns null instead of throwing when no reader recognises the file,
            // which the null check below handles separately.
            loaded = ImageIO.read(file);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                "Erro ao ler o arquivo: " + ex.getMessage(),
                "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (loaded == null) {
            JOptionPane.showMessageDialog(this,
                "Formato não reconhecido ou arquivo corrompido.",
                "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Confirmation comes only after a successful read, so an unreadable file never asks the
        // user to replace the board.
        int confirm = JOptionPane.showConfirmDialog(this,
            "Isso substituirá o conteúdo atual da lousa para todos.\nContinuar?",
            "Confirmar carregamento", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;

        // Redimensiona para o tamanho real do canvas (mantém aspecto)
        BufferedImage scaled = scaleToCanvas(loaded);
        // scaleToCanvas already returns TYPE_INT_RGB when it scales, so toRGB only does work when
        // the image fit unscaled and had another type, such as a PNG with alpha.
        BufferedImage rgb = toRGB(scaled);

        // Converte para PNG bytes e distribui
        byte[] pngBytes;
        try {
            pngBytes = imageToBytes(rgb);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                "Erro ao processar imagem: " + ex.getMessage(),
                "Erro", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Envia via rede para todos os clientes
        if (network.isConnected()) {
            // Clear is sent before the image, so peers receive the wipe ahead of the new content.
            network.send(DrawEvent.clear(clientId));          // limpa primeiro
            network.send(DrawEvent.loadImage(pngBytes, clientId)); // depois carrega
        }

        // Aplica localmente
        SwingUtilities.invokeLater(() -> {
            // Deferred with invokeLater, so the local clear and snapshot run after the current
            // event handler finishes, using the dimensions of the flattened image.
            canvas.clear();
            canvas.applySnapshot(new Snapshot(pngBytes, rgb.getWidth(), rgb.getHeight()));
        });
    }

    /** Escala a imagem para caber no canvas mantendo a proporção. */
    private BufferedImage scaleToCanvas(BufferedImage src) {
        // Before the canvas is laid out its size is 0, so the preferred size is used instead; if
        // that is also 0 the image is returned unscaled.
        int cw = canvas.getWidth()  > 0 ? canvas.getWidth()  : canvas.getPreferredSize().width;
        int ch = canvas.getHeight() > 0 ? canvas.getHeight() : canvas.getPreferredSize().height;
        if (cw <= 0 || ch <= 0) return src;

        // Se a imagem já cabe, não escala
        if (src.getWidth() <= cw && src.getHeight() <= ch) return src;

        // The smaller of the two ratios fits both sides: a 2000x800 image on a 1000x600 canvas
        // gives min(0.5, 0.75) = 0.5, so it becomes 1000x400.
        double ratio = Math.min((double) cw / src.getWidth(), (double) ch / src.getHeight());
        // Math.max(1, …) stops truncation to 0 for very thin images; a 5000x1 image at ratio 0.2
        // would otherwise get height 0.
        int nw = Math.max(1, (int)(src.getWidth()  * ratio));
        int nh = Math.max(1, (int)(src.getHeight() * ratio));

        BufferedImage scaled = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D sg = scaled.createGraphics();
        sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        sg.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The white fill means any transparent parts of the source end up white in the scaled RGB
        // result.
        sg.setColor(Color.WHITE);
        sg.fillRect(0, 0, nw, nh);
        sg.drawImage(src, 0, 0, nw, nh, null);
        sg.dispose();
        return scaled;
    }

    private BufferedImage toRGB(BufferedImage src) {
        // Returns the same object when it is already TYPE_INT_RGB; otherwise it draws onto a white
        // RGB copy, turning transparency into white.
        if (src.getType() == BufferedImage.TYPE_INT_RGB) return src;
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, src.getWidth(), src.getHeight());
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return rgb;
    }

    private byte[] imageToBytes(BufferedImage img) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean ok = ImageIO.write(img, "PNG", baos);
        // ImageIO.write returns false when no PNG writer accepts the image; turning that into an
        // IOException lets loadPng report it through its existing catch.
        if (!ok) throw new IOException("Nenhum writer PNG encontrado para esta imagem.");
        return baos.toByteArray();
    }

    private String timestamp() {
        // A new SimpleDateFormat per call, since that class keeps internal state between format
        // calls; the stamp uses the local time zone.
        return new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
    }

    // ── Área do canvas ────────────────────────────────────────────────────────

    private JPanel buildCanvasArea() {
        JPanel wrapper = new JPanel(new BorderLayout(0, 0));
        wrapper.setBackground(BG_DARK);
        // 12 px margins on three sides; the bottom has none because the signature bar sits flush
        // under the canvas.
        wrapper.setBorder(new EmptyBorder(12, 12, 0, 12));

        canvas = new DrawingCanvas(clientId);
        canvas.setBorder(new LineBorder(BORDER, 1, true));
        canvas.setBackground(Color.WHITE);

        // Each local drawing event is sent only while connected; events drawn offline are not
        // queued here.
        canvas.setOnDraw(event -> {
            if (network.isConnected()) {
                network.send(event);
            }
        });

        // Wrapped in invokeLater so the buttons are updated on the event thread whichever thread
        // the canvas fires the hook from.
        canvas.setOnHistoryChanged(() -> SwingUtilities.invokeLater(this::updateUndoRedoButtons));

        // WHEN_IN_FOCUSED_WINDOW makes the shortcuts work while any component of the window has
        // focus, unless that component handles the key itself.
        InputMap im = canvas.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = canvas.getActionMap();
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "undo");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "redo");
        // Ctrl+Shift+Z is a second redo shortcut beside Ctrl+Y, both mapped to the same action
        // name.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "redo");
        am.put("undo", new AbstractAction() { public void actionPerformed(ActionEvent e) { performUndo(); } });
        am.put("redo", new AbstractAction() { public void actionPerformed(ActionEvent e) { performRedo(); } });

        wrapper.add(canvas, BorderLayout.CENTER);
        wrapper.add(buildSignatureBar(), BorderLayout.SOUTH);
        return wrapper;
    }

    private JPanel buildSignatureBar() {
        // Fixed, centred credit label under the canvas, with a top rule separating it from the
        // board.
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(BG_PANEL);
        bar.setBorder(new CompoundBorder(
            new MatteBorder(1, 0, 0, 0, BORDER),
            new EmptyBorder(8, 0, 8, 0)
        ));
        JLabel sig = new JLabel("criado por Marina Costa", SwingConstants.CENTER);
        sig.setFont(new Font("Segoe UI", Font.BOLD | Font.ITALIC, 12));
        sig.setForeground(new Color(160, 163, 255));
        bar.add(sig, BorderLayout.CENTER);
        return bar;
    }

    // ── Rede ──────────────────────────────────────────────────────────────────

    private void setupNetwork() {
        // Each callback is wrapped in invokeLater, so the canvas is only changed on the event
        // thread whichever thread the client delivers from.
        network.setOnSnapshotReceived(snapshot ->
            SwingUtilities.invokeLater(() -> canvas.applySnapshot(snapshot))
        );
        network.setOnEventReceived(event ->
            SwingUtilities.invokeLater(() -> canvas.applyEvent(event))
        );
        network.setOnStatusChange(msg ->
            SwingUtilities.invokeLater(() -> {
                // When a status message arrives and the link is down, for example after the server
                // drops it, the connect controls are reset here as well as in toggleConnection. An
                // automatic reconnect sets them back to the connected state.
                if (network.isConnected()) {
                    setStatusInfo(msg);
                    connectBtn.setText("Desconectar");
                    connectBtn.setBackground(new Color(100, 30, 30));
                    hostField.setEnabled(false);
                    syncBtn.setEnabled(true);
                } else {
                    setStatusDisconnected(msg);
                    connectBtn.setText("Conectar");
                    connectBtn.setBackground(ACCENT);
                    hostField.setEnabled(true);
                    connectBtn.setEnabled(true);
                }
            })
        );
    }

    // ── Conexão ───────────────────────────────────────────────────────────────

    private void toggleConnection() {
        if (network.isConnected()) {
            network.disconnect();
            setStatusDisconnected("Desconectado");
            connectBtn.setText("Conectar");
            connectBtn.setBackground(ACCENT);
            hostField.setEnabled(true);
        } else {
            String host = hostField.getText().trim();
            // An empty or blank address shows a warning and leaves every control as it was.
            if (host.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Digite o IP do servidor.",
                    "Aviso", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // Both buttons stay disabled during the attempt, so a second click cannot start a
            // parallel connect and discovery cannot overwrite the field mid-attempt.
            connectBtn.setText("Conectando...");
            connectBtn.setEnabled(false);
            discoverBtn.setEnabled(false);
            new Thread(() -> {
                // connect blocks until it succeeds or fails, which is why it runs on its own
                // thread; the port comes from the shared server constant.
                boolean ok = network.connect(host, WhiteboardServer.PORT);
                SwingUtilities.invokeLater(() -> {
                    discoverBtn.setEnabled(true);
                    if (ok) {
                        setStatusConnected();
                        connectBtn.setText("Desconectar");
                        connectBtn.setBackground(new Color(100, 30, 30));
                        hostField.setEnabled(false);
                    } else {
                        setStatusDisconnected("Falha na conexão");
                        connectBtn.setText("Conectar");
                        connectBtn.setBackground(ACCENT);
                    }
                    // Re-enabled after either outcome, so the button is usable again both as
                    // Disconnect and as a retry.
                    connectBtn.setEnabled(true);
                });
            }, "connect-thread").start();
        }
    }

    // ── Helpers de status ─────────────────────────────────────────────────────

    private void setStatusConnected() {
        // Besides the green look, it enables the sync button, the only control that needs a live
        // link.
        statusDot.setForeground(SUCCESS);
        statusLabel.setForeground(SUCCESS);
        statusLabel.setText("Conectado");
        syncBtn.setEnabled(true);
    }

    private void setStatusDisconnected(String msg) {
        statusDot.setForeground(DANGER);
        statusLabel.setForeground(TEXT_MUTED);
        statusLabel.setText(msg);
        // Disabling sync and resetting its text also covers a sync that is still counting down,
        // since its timer re-enables only while connected.
        syncBtn.setEnabled(false);
        syncBtn.setText("Sincronizar");
    }

    private void setStatusInfo(String msg) {
        // Yellow informational state; it leaves the sync and connect buttons exactly as they were.
        statusDot.setForeground(WARNING);
        statusLabel.setForeground(WARNING);
        statusLabel.setText(msg);
    }

    // ── Botões estilizados ────────────────────────────────────────────────────

    private JButton createStyledButton(String text, Color bg) {
        // Paints its own rounded background, since content-area filling is turned off, and lets
        // the superclass draw only the text and icon on top.
        JButton btn = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Only rollover changes the fill, brightening it; a disabled button keeps its
                // normal background colour.
                g2.setColor(getModel().isRollover() ? getBackground().brighter() : getBackground());
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                super.paintComponent(g);
            }
        };
        btn.setFont(new Font("Segoe UI", Font.BOLD, 12));
        btn.setForeground(Color.WHITE);
        btn.setBackground(bg);
        btn.setOpaque(false);
        btn.setContentAreaFilled(false);
        btn.setBorderPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setMaximumSize(new Dimension(192, 36));
        btn.setPreferredSize(new Dimension(192, 36));
        btn.setAlignmentX(Component.LEFT_ALIGNMENT);
        btn.setBorder(new EmptyBorder(0, 12, 0, 12));
        return btn;
    }

    private JButton createSmallButton(String text) {
        // Plain opaque button with a rounded line border, used for the discovery and custom colour
        // links.
        JButton btn = new JButton(text);
        btn.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        btn.setForeground(ACCENT_HOVER);
        btn.setBackground(new Color(30, 30, 50));
        btn.setOpaque(true);
        btn.setBorder(new CompoundBorder(
            new LineBorder(BORDER, 1, true),
            new EmptyBorder(4, 8, 4, 8)
        ));
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setMaximumSize(new Dimension(192, 28));
        btn.setAlignmentX(Component.LEFT_ALIGNMENT);
        return btn;
    }
}
