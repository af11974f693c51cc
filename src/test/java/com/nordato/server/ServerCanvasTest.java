/*
 * Checks that a ServerCanvas changes its board the way each DrawEvent type requires, reading
 * pixels back from the image bytes that forceSnapshot returns. One canvas gets a red line, then an
 * image load, a sync request, an undo and a clear, in that order. Each assertion therefore depends
 * on the board that the earlier steps left behind.
 */
package com.nordato.server;

import static com.nordato.TestSupport.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nordato.model.DrawEvent;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ServerCanvasTest {

    /**
     * Encodes a fresh snapshot and decodes one pixel from it, so each call sees every event
     * applied so far.
     */
    private static int at(ServerCanvas canvas, int x, int y) {
        return pixel(canvas.forceSnapshot().data, x, y);
    }

    @Test
    void eachEventTypeChangesTheBoardAsItsTypeSays() throws Exception {
        BufferedImage blue = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) blue.setRGB(x, y, 0x0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(blue, "PNG", png);

        ServerCanvas canvas = new ServerCanvas();
        canvas.apply(DrawEvent.line(10, 20, 100, 20, Color.RED, 5, "A"));
        assertEquals(0xFF0000, at(canvas, 50, 20));

        // LOAD_IMAGE desenha na origem por cima do que já existe.
        canvas.apply(DrawEvent.loadImage(png.toByteArray(), "A"));
        assertEquals(0x0000FF, at(canvas, 5, 5));
        assertEquals(0xFF0000, at(canvas, 50, 20));

        // SYNC_REQUEST não desenha nada.
        canvas.apply(DrawEvent.syncRequest("A"));
        assertEquals(0xFF0000, at(canvas, 50, 20));

        // UNDO troca o quadro inteiro pela imagem recebida.
        canvas.apply(DrawEvent.undo(png.toByteArray(), "A"));
        assertEquals(0x0000FF, at(canvas, 5, 5));
        // The 10×10 undo image replaces the whole board, so the red line outside it at (50, 20)
        // now reads white.
        assertEquals(0xFFFFFF, at(canvas, 50, 20));

        canvas.apply(DrawEvent.clear("A"));
        assertEquals(0xFFFFFF, at(canvas, 5, 5));
    }
}
