/*
 * Keeps the server's own copy of the shared board, so clients that join late or reconnect can
 * receive the full picture. apply draws each broadcast event onto a fixed 1920x1080 RGB image, and
 * the snapshot methods encode that image as PNG. Every public method is synchronized on the
 * instance, so a snapshot never captures a half-drawn event. A dirty flag records whether anything
 * changed since the last encode: toSnapshot uses it to skip work, while forceSnapshot, used for
 * joining clients, always encodes.
 */
package com.nordato.server;

import com.nordato.model.DrawEvent;
import com.nordato.model.Snapshot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Canvas em memória do servidor.
 * Mantém a imagem acumulada de todas as operações de desenho
 * para poder gerar snapshots para clientes que entram depois.
 */
public class ServerCanvas {

    /**
     * The size is fixed. Lines or loaded images that reach beyond 1920x1080 are clipped.
     */
    private static final int DEFAULT_W = 1920;
    private static final int DEFAULT_H = 1080;

    /**
     * The image and its Graphics2D are created once in init. The same graphics context is reused
     * by every apply, reset and snapshot.
     */
    private BufferedImage image;
    private Graphics2D    g2d;
    private boolean       dirty = false;

    public ServerCanvas() {
        init(DEFAULT_W, DEFAULT_H);
    }

    private void init(int w, int h) {
        // New TYPE_INT_RGB pixels start black with no alpha. The white fill below is what gives
        // the board its blank background.
        image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        g2d   = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, w, h);
    }

    public synchronized void apply(DrawEvent ev) {
        switch (ev.type) {
            case LINE -> {
                g2d.setColor(ev.color);
                // A fresh stroke is built for each line because thickness varies per event. Round
                // caps and joins let consecutive short segments look like one smooth stroke.
                g2d.setStroke(new BasicStroke(
                        ev.thickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.drawLine(ev.x1, ev.y1, ev.x2, ev.y2);
            }
            case CLEAR -> {
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
            }
            case LOAD_IMAGE -> {
                if (ev.imageData != null) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(ev.imageData);
                        BufferedImage loaded = ImageIO.read(bais);
                        // ImageIO.read returns null for bytes it cannot decode, so a bad image
                        // leaves the canvas unchanged.
                        if (loaded != null) g2d.drawImage(loaded, 0, 0, null);
                    } catch (IOException ignored) {}
                }
            }
            case UNDO -> {
                if (ev.imageData != null) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(ev.imageData);
                        BufferedImage restored = ImageIO.read(bais);
                        // Clearing to white first means that a restored image smaller than the
                        // canvas does not leave newer strokes visible around it.
                        if (restored != null) {
                            g2d.setColor(Color.WHITE);
                            g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
                            g2d.drawImage(restored, 0, 0, null);
                        }
                    } catch (IOException ignored) {}
                }
            }
            // SYNC_REQUEST lands here and returns early, so it does not mark the canvas dirty.
            default -> { return; }
        }
        // This is set even when the image bytes failed to decode.
        dirty = true;
    }

    public synchronized Snapshot toSnapshot() {
        // The dirty flag is cleared only after a successful encode. If writing fails, an empty
        // snapshot is returned and the canvas stays dirty.
        if (!dirty) return null; // nenhuma mudança desde o último snapshot
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", baos);
            dirty = false;
            return new Snapshot(baos.toByteArray(), image.getWidth(), image.getHeight());
        } catch (IOException e) {
            return Snapshot.empty();
        }
    }

    public synchronized Snapshot forceSnapshot() {
        if (image == null) return Snapshot.empty();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", baos);
            // Clearing dirty here also makes a following toSnapshot return null until the next
            // apply.
            dirty = false;
            return new Snapshot(baos.toByteArray(), image.getWidth(), image.getHeight());
        } catch (IOException e) {
            return Snapshot.empty();
        }
    }

    /**
     * The canvas is wiped in place rather than reallocated, and marked clean because it matches a
     * fresh canvas.
     */
    public synchronized void reset() {
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
        dirty = false;
    }
}
