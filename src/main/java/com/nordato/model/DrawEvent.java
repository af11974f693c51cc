/*
 * Immutable-by-reference serializable message for one whiteboard action, built only through static
 * factories that call the private constructor. LINE events carry a segment, colour and stroke
 * thickness; LOAD_IMAGE and UNDO carry PNG bytes; CLEAR and SYNC_REQUEST carry only the sender.
 * Fields a type does not use are filled with zeros, white and null.
 */
package com.nordato.model;

import java.awt.Color;
import java.io.Serializable;

/**
 * Evento de desenho imutável e serializável (imagens trafegam como PNG, não como BufferedImage).
 *
 * Durante o desenho livre usa apenas 1 tipo de pacote (LINE).
 * Operações estruturais (CLEAR, LOAD_IMAGE, UNDO) usam pacotes separados.
 */
public class DrawEvent implements Serializable {

    /**
     * Deserialization rejects an event whose class declares a different value, so client and
     * server builds must agree on it.
     */
    private static final long serialVersionUID = 5L;

    /**
     * ClientHandler answers SYNC_REQUEST with a snapshot to that client alone, and
     * ServerCanvas.apply ignores it, so it never changes the canvas.
     */
    public enum Type { LINE, CLEAR, LOAD_IMAGE, UNDO, SYNC_REQUEST }

    public final int    x1, y1, x2, y2;   // segmento (LINE)
    public final Color  color;
    public final int    thickness;
    public final Type   type;
    public final String senderId;
    /**
     * For UNDO these bytes are the whole image to restore; for LOAD_IMAGE they are drawn over the
     * existing content.
     */
    public final byte[] imageData;         // PNG serializado (LOAD_IMAGE, UNDO)

    private DrawEvent(int x1, int y1, int x2, int y2,
                      Color color, int thickness,
                      Type type, String senderId, byte[] imageData) {
        this.x1 = x1; this.y1 = y1;
        this.x2 = x2; this.y2 = y2;
        this.color     = color;
        this.thickness = thickness;
        this.type      = type;
        this.senderId  = senderId;
        this.imageData = imageData;
    }

    // ── Fábricas ──────────────────────────────────────────────────────────────

    public static DrawEvent line(int x1, int y1, int x2, int y2,
                                  Color color, int thickness, String senderId) {
        return new DrawEvent(x1, y1, x2, y2, color, thickness, Type.LINE, senderId, null);
    }

    public static DrawEvent clear(String senderId) {
        return new DrawEvent(0, 0, 0, 0, Color.WHITE, 0, Type.CLEAR, senderId, null);
    }

    public static DrawEvent loadImage(byte[] pngBytes, String senderId) {
        return new DrawEvent(0, 0, 0, 0, Color.WHITE, 0, Type.LOAD_IMAGE, senderId, pngBytes);
    }

    public static DrawEvent undo(byte[] snapshotPng, String senderId) {
        return new DrawEvent(0, 0, 0, 0, Color.WHITE, 0, Type.UNDO, senderId, snapshotPng);
    }
    public static DrawEvent syncRequest(String senderId) {
        return new DrawEvent(0, 0, 0, 0, Color.WHITE, 0, Type.SYNC_REQUEST, senderId, null);
    }
}
