/*
 * Keeps a whiteboard as an off-screen RGB buffer and paints it in a Swing panel. Mouse drags
 * become line DrawEvents that are drawn on the buffer and then passed to the onDraw handler, while
 * events from elsewhere arrive through applyEvent; lines from other senders also move that
 * sender's fading name badge, painted over the buffer. Each mouse press queues a snapshot that one
 * background thread PNG-encodes and that later lands on the undo stack, and undo or redo first
 * waits for pending encodes. The buffer only grows, and a 50 ms timer repaints so badges fade even
 * when no events arrive.
 */
package com.nordato.ui;

import com.nordato.model.DrawEvent;
import com.nordato.model.Snapshot;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class DrawingCanvas extends JPanel {

    /**
     * A badge is drawn only while its writer's last line event is younger than this many
     * milliseconds.
     */
    private static final int BADGE_FADE_MS    = 1_500;
    /**
     * Padding between the badge text and its border. For example, text 40 px wide with a 12 px
     * ascent gives a 54 by 20 badge.
     */
    private static final int BADGE_PAD_H      = 7;
    private static final int BADGE_PAD_V      = 4;
    private static final int BADGE_RADIUS     = 8;
    /**
     * Gap between the pen position and the tip of the badge's arrow.
     */
    private static final int BADGE_OFFSET_Y   = 20;
    private static final Font  BADGE_FONT     = new Font("Segoe UI", Font.BOLD, 12);
    private static final Color BADGE_BG       = new Color(30, 30, 40, 220);
    private static final Color BADGE_BORDER   = new Color(99, 102, 241, 180);
    private static final Color BADGE_TEXT     = new Color(240, 240, 255);

    /**
     * When a push takes the undo stack past this count, the oldest snapshot is dropped. The redo
     * stack has no cap here.
     */
    private static final int MAX_UNDO = 30;
    /**
     * Both stacks hold PNG-encoded copies of the whole buffer, with the newest at the head.
     */
    private final ArrayDeque<byte[]> undoStack = new ArrayDeque<>();
    private final ArrayDeque<byte[]> redoStack = new ArrayDeque<>();
    /**
     * With a single worker, encodes finish in submission order, so snapshots land in the order
     * their strokes began. The daemon thread does not keep the JVM running.
     */
    private final ExecutorService undoExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "undo-compress");
        t.setDaemon(true);
        return t;
    });
    /** Snapshots already encoded, in stroke order, waiting to land on the undo stack on the EDT. */
    private final Queue<byte[]> encodedUndo = new ConcurrentLinkedQueue<>();
    /**
     * Run after each change to either stack, so callers can re-read canUndo and canRedo.
     */
    private Runnable onHistoryChanged;

    public void setOnHistoryChanged(Runnable r) { this.onHistoryChanged = r; }
    public boolean canUndo() { return !undoStack.isEmpty(); }
    public boolean canRedo() { return !redoStack.isEmpty(); }

    // Copies the pixels on the caller's thread, PNG-encodes them in the background,
    // then pushes the result onto the undo stack on the EDT (or earlier, when undo or redo waits
    // for it).
    private void pushUndo() {
        // A press before any buffer exists records no snapshot.
        if (image == null) return;
        int w = image.getWidth(), h = image.getHeight();
        // The pixels are read before the drag draws anything, so the snapshot shows the board as
        // it was at the press, even though encoding finishes later.
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        undoExecutor.submit(() -> {
            try {
                BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                copy.setRGB(0, 0, w, h, pixels, 0, w);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(copy, "PNG", baos);
                // An encode that throws is dropped, so that stroke gets no undo entry.
                encodedUndo.add(baos.toByteArray());
                // Each landing call drains everything queued so far, so a later call may find the
                // queue empty and only notify.
                SwingUtilities.invokeLater(this::landEncodedUndo);
            } catch (IOException ignored) {}
        });
    }

    private void landEncodedUndo() {
        // Every landed snapshot clears redo, because a new stroke starts a new line of history.
        for (byte[] snap; (snap = encodedUndo.poll()) != null; ) {
            undoStack.push(snap);
            // For example, the 31st snapshot pushes the oldest one off the tail.
            if (undoStack.size() > MAX_UNDO) undoStack.removeLast();
            redoStack.clear();
        }
        notifyHistoryChanged();
    }

    // A stroke begun just before undo or redo may still be encoding; its snapshot lands first.
    private void awaitEncodedUndo() {
        // The empty task finishes only after every earlier encode on the single thread, so all
        // their bytes are queued by now. The caller blocks while it waits.
        try { undoExecutor.submit(() -> {}).get(); }
        catch (InterruptedException | ExecutionException ignored) {}
        // Lands the bytes directly; the invokeLater calls still pending will find the queue empty.
        landEncodedUndo();
    }

    /**
     * Returns the PNG bytes now shown, or null when nothing can be undone, there is no buffer, or
     * encoding the current board fails.
     */
    public byte[] undo() {
        awaitEncodedUndo();
        if (undoStack.isEmpty() || image == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The current board is encoded synchronously so that redo can return to it.
            ImageIO.write(image, "PNG", baos);
            redoStack.push(baos.toByteArray());
            byte[] prev = undoStack.pop();
            restoreFromBytes(prev);
            notifyHistoryChanged();
            return prev;
        } catch (IOException e) { return null; }
    }

    /**
     * Mirrors undo: the current board goes onto the undo stack and the newest redo entry is
     * restored.
     */
    public byte[] redo() {
        awaitEncodedUndo();
        if (redoStack.isEmpty() || image == null) return null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", baos);
            undoStack.push(baos.toByteArray());
            byte[] next = redoStack.pop();
            restoreFromBytes(next);
            notifyHistoryChanged();
            return next;
        } catch (IOException e) { return null; }
    }

    private void restoreFromBytes(byte[] pngBytes) {
        try {
            BufferedImage restored = ImageIO.read(new ByteArrayInputStream(pngBytes));
            if (restored == null) return;
            // An existing buffer is not resized here, so a larger restored image is clipped, and a
            // smaller one leaves white beyond its edges.
            if (image == null) resizeImage(restored.getWidth(), restored.getHeight());
            // The white fill keeps strokes outside the restored image from surviving the restore.
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
            g2d.drawImage(restored, 0, 0, null);
            repaint();
        } catch (IOException ignored) {}
    }

    private void notifyHistoryChanged() {
        if (onHistoryChanged != null) onHistoryChanged.run();
    }

    private BufferedImage image;
    private Graphics2D    g2d;
    private int lastX, lastY;

    private Color currentColor = Color.BLACK;
    private int   thickness    = 4;

    private Consumer<DrawEvent> onDraw;
    private final String clientId;

    // Last known pen position of a remote writer, used to draw its name badge.
    private static final class WriterState {
        int x, y;
        long lastEventMs;
        Color color;

        WriterState(int x, int y, Color color) {
            this.x = x; this.y = y;
            this.color = color;
            this.lastEventMs = System.currentTimeMillis();
        }

        void update(int nx, int ny, Color c) {
            x = nx; y = ny; color = c;
            lastEventMs = System.currentTimeMillis();
        }

        /**
         * For example, a last event 1,600 ms ago is inactive, and its badge is skipped.
         */
        boolean isActive() {
            return System.currentTimeMillis() - lastEventMs < BADGE_FADE_MS;
        }
    }

    /**
     * Keyed by sender id. Inactive entries stay in the map until CLEAR, LOAD_IMAGE or clear()
     * empties it.
     */
    private final Map<String, WriterState> writers = new ConcurrentHashMap<>();

    private final Timer repaintTimer;

    public DrawingCanvas(String clientId) {
        this.clientId = clientId;
        setBackground(Color.WHITE);
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

        addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Every press queues a snapshot, even one with no drag after it.
                pushUndo();
                lastX = e.getX(); lastY = e.getY();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override public void mouseDragged(MouseEvent e) {
                int x = e.getX(), y = e.getY();
                // Each segment runs from the previous point to the current one and carries this
                // client's id, so local lines never create a badge.
                DrawEvent ev = DrawEvent.line(lastX, lastY, x, y, currentColor, thickness, clientId);
                // The line is drawn locally first and only then handed to onDraw.
                applyEvent(ev);
                if (onDraw != null) onDraw.accept(ev);
                lastX = x; lastY = y;
            }
        });

        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                int w = getWidth(), h = getHeight();
                // A shrinking panel keeps the larger buffer, so content outside the visible area
                // survives.
                if (w > 0 && h > 0 && (image == null || w > image.getWidth() || h > image.getHeight())) {
                    resizeImage(w, h);
                }
            }
        });

        repaintTimer = new Timer(50, e -> repaint());
        repaintTimer.start();
    }

    private void resizeImage(int w, int h) {
        // Neither side gets smaller than the current buffer, so growing one side keeps the other.
        if (image != null) { w = Math.max(w, image.getWidth()); h = Math.max(h, image.getHeight()); }
        // Already that size: the buffer is kept as it is instead of being copied into a new one.
        if (image != null && w == image.getWidth() && h == image.getHeight()) return;
        // TYPE_INT_RGB has no alpha. The new buffer is filled white, and the old content is copied
        // in at the origin.
        BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D newG = newImage.createGraphics();
        applyRenderingHints(newG);
        newG.setColor(Color.WHITE);
        newG.fillRect(0, 0, w, h);
        if (image != null) {
            newG.drawImage(image, 0, 0, null);
            // The old Graphics is disposed only after the copy, because g2d is replaced next.
            g2d.dispose();
        }
        image = newImage;
        g2d   = newG;
    }

    private void applyRenderingHints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,      RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,    RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,         RenderingHints.VALUE_RENDER_QUALITY);
    }

    public void applyEvent(DrawEvent ev) {
        // An event that arrives before layout gets a buffer of at least 100 by 100.
        if (image == null) resizeImage(Math.max(getWidth(), 100), Math.max(getHeight(), 100));
        switch (ev.type) {
            case LINE -> {
                g2d.setColor(ev.color);
                // Round caps and joins let consecutive drag segments meet without gaps.
                g2d.setStroke(new BasicStroke(ev.thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.drawLine(ev.x1, ev.y1, ev.x2, ev.y2);

                // Lines without a sender, or from this client, are drawn but move no badge.
                if (ev.senderId != null && !ev.senderId.equals(clientId)) {
                    writers.compute(ev.senderId, (id, state) -> {
                        // compute creates or updates the state in one step for each sender key.
                        if (state == null) return new WriterState(ev.x2, ev.y2, ev.color);
                        state.update(ev.x2, ev.y2, ev.color);
                        return state;
                    });
                }
            }
            case CLEAR -> {
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
                // Unlike clear(), a CLEAR event leaves the undo and redo stacks untouched.
                writers.clear();
            }
            case LOAD_IMAGE -> {
                if (ev.imageData != null) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(ev.imageData);
                        BufferedImage loaded = ImageIO.read(bais);
                        // The image is drawn over the existing content with no white fill first. A
                        // failed decode leaves the board unchanged.
                        if (loaded != null) g2d.drawImage(loaded, 0, 0, null);
                    } catch (IOException ignored) { }
                }
                writers.clear();
            }
            case UNDO -> {
                // The full image replaces the board, but this canvas's own undo stacks do not
                // change.
                if (ev.imageData != null) restoreFromBytes(ev.imageData);
            }
            // Other event types return before the repaint.
            default -> { return; }
        }
        repaint();
    }

    /**
     * A local clear also wipes both history stacks and sends no event to onDraw.
     */
    public void clear() {
        if (image == null) return;
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
        writers.clear();
        undoStack.clear();
        redoStack.clear();
        notifyHistoryChanged();
        repaint();
    }

    public Snapshot toSnapshot() {
        // Returns Snapshot.empty when there is no buffer or encoding fails.
        if (image == null) return Snapshot.empty();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", baos);
            return new Snapshot(baos.toByteArray(), image.getWidth(), image.getHeight());
        } catch (IOException e) {
            return Snapshot.empty();
        }
    }

    public void applySnapshot(Snapshot snapshot) {
        if (snapshot == null || snapshot.isEmpty()) return;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(snapshot.data);
            BufferedImage received = ImageIO.read(bais);
            if (received == null) return;
            // The buffer grows to hold both the panel and the received board, so none of it is
            // cut off.
            resizeImage(Math.max(getWidth(), received.getWidth()), Math.max(getHeight(), received.getHeight()));
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
            g2d.drawImage(received, 0, 0, null);
            // History is reset, because the old snapshots came from the board this one replaces.
            undoStack.clear();
            redoStack.clear();
            notifyHistoryChanged();
            repaint();
        } catch (IOException ignored) { }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The super call paints the white background, and the buffer is drawn at the origin.
        super.paintComponent(g);

        if (image != null) {
            g.drawImage(image, 0, 0, null);
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        for (Map.Entry<String, WriterState> entry : writers.entrySet()) {
            WriterState ws = entry.getValue();
            // Inactive writers are skipped but kept in the map.
            if (!ws.isActive()) continue;
            drawBadge(g2, entry.getKey(), ws);
        }
    }

    private void drawBadge(Graphics2D g2, String name, WriterState ws) {
        FontMetrics fm = g2.getFontMetrics(BADGE_FONT);
        int textW = fm.stringWidth(name);
        int textH = fm.getAscent();
        int bW = textW + BADGE_PAD_H * 2;
        int bH = textH + BADGE_PAD_V * 2;

        int arrowSize = 5;

        // The badge is centred on the pen and raised by the offset, its own height and the arrow.
        int bX = ws.x - bW / 2;
        int bY = ws.y - BADGE_OFFSET_Y - bH - arrowSize;
        // Clamping keeps the badge 2 px inside the panel, while the arrow stays at the pen's x.
        bX = Math.max(2, Math.min(bX, getWidth() - bW - 2));
        bY = Math.max(2, Math.min(bY, getHeight() - bH - arrowSize - 2));

        // Fully opaque for the first half of the fade window, then fades out linearly.
        long elapsed = System.currentTimeMillis() - ws.lastEventMs;
        // Worked example: fadeStart is 750, so at elapsed 1,125 alpha is 1 - 375/750 = 0.5.
        float fadeStart = BADGE_FADE_MS * 0.5f;
        float alpha = (elapsed < fadeStart) ? 1f
                : 1f - (elapsed - fadeStart) / (BADGE_FADE_MS - fadeStart);
        // The clamp also covers time passing between the isActive check and this read.
        alpha = Math.max(0f, Math.min(1f, alpha));

        Composite oldComposite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        g2.setColor(BADGE_BG);
        g2.fillRoundRect(bX, bY, bW, bH, BADGE_RADIUS, BADGE_RADIUS);

        // A white pen colour would not show, so the default border colour is used instead.
        Color borderColor = ws.color.equals(Color.WHITE) ? BADGE_BORDER : ws.color;
        g2.setColor(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 200));
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawRoundRect(bX, bY, bW, bH, BADGE_RADIUS, BADGE_RADIUS);

        int arrowX = ws.x;
        int arrowTop = bY + bH;
        int arrowTip = arrowTop + arrowSize;
        int[] xs = { arrowX - arrowSize, arrowX + arrowSize, arrowX };
        int[] ys = { arrowTop, arrowTop, arrowTip };
        g2.setColor(BADGE_BG);
        g2.fillPolygon(xs, ys, 3);
        g2.setColor(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 200));
        g2.setStroke(new BasicStroke(1.2f));
        g2.drawLine(arrowX - arrowSize, arrowTop, arrowX, arrowTip);
        g2.drawLine(arrowX + arrowSize, arrowTop, arrowX, arrowTip);

        g2.setFont(BADGE_FONT);
        g2.setColor(BADGE_TEXT);
        // The baseline sits at the top padding plus the ascent, minus one pixel.
        g2.drawString(name, bX + BADGE_PAD_H, bY + BADGE_PAD_V + textH - 1);

        g2.setColor(new Color(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue(), 180));
        // The dot marks the writer's last pen position.
        g2.fillOval(ws.x - 4, ws.y - 4, 8, 8);

        // Restoring the composite keeps later painting from fading with the badge.
        g2.setComposite(oldComposite);
    }

    /**
     * Returns the live buffer itself, which later drawing keeps changing.
     */
    public BufferedImage getImage()             { return image; }
    public void setCurrentColor(Color c)        { this.currentColor = c; }
    public void setThickness(int t)             { this.thickness    = t; }
    public void setOnDraw(Consumer<DrawEvent> h){ this.onDraw       = h; }
}
