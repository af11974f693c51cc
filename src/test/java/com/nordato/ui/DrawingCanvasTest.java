/*
 * Checks the canvas's undo/redo history and image buffer by making drags through shared test
 * helpers and reading pixels on the event thread. Strokes are recorded asynchronously, so each
 * test waits for the history-change counter or for a state change before it asserts.
 */
package com.nordato.ui;

import static com.nordato.TestSupport.await;
import static com.nordato.TestSupport.drag;
import static com.nordato.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Regras do quadro local: histórico de desfazer/refazer e tamanho do buffer. */
class DrawingCanvasTest {

    /**
     * JUnit 5 creates a new instance for each test method by default, so this counter starts at
     * zero in every test.
     */
    private final AtomicInteger changes = new AtomicInteger();

    private DrawingCanvas canvas() {
        return onEdt(() -> {
            DrawingCanvas canvas = new DrawingCanvas("eu");
            canvas.setOnHistoryChanged(changes::incrementAndGet);
            canvas.setSize(400, 400);
            return canvas;
        });
    }

    private static int at(DrawingCanvas canvas, int x, int y) {
        // Masking with 0xFFFFFF drops the alpha byte, so pixels compare as plain RGB white or
        // black.
        return onEdt(() -> canvas.getImage().getRGB(x, y) & 0xFFFFFF);
    }

    @Test
    void undoGoesBackThirtyStrokesOneStrokeAStep() {
        DrawingCanvas canvas = canvas();
        // Thirty-two horizontal strokes are drawn at y = 10, 20, … 320.
        for (int i = 0; i < 32; i++) drag(canvas, 10, 100, 10 + i * 10);
        await(() -> changes.get() == 32);

        assertNotNull(onEdt(canvas::undo));
        assertEquals(0xFFFFFF, at(canvas, 50, 320));
        assertEquals(0x000000, at(canvas, 50, 310));
        // After the first undo, 29 more succeed, making 30 in all, and the 31st returns null. Of
        // the 32 strokes, only those at y = 10 and 20 remain.
        for (int i = 1; i < 30; i++) assertNotNull(onEdt(canvas::undo));
        assertNull(onEdt(canvas::undo));
        assertEquals(0x000000, at(canvas, 50, 20));
        assertEquals(0xFFFFFF, at(canvas, 50, 30));
    }

    @Test
    void newStrokeDropsTheRedoHistory() {
        DrawingCanvas canvas = canvas();
        drag(canvas, 10, 100, 50);
        await(() -> changes.get() == 1);
        onEdt(canvas::undo);
        assertTrue(onEdt(canvas::canRedo));

        drag(canvas, 10, 100, 80);
        // canRedo turns false only once the new stroke has been recorded, so the test polls for
        // it.
        await(() -> !onEdt(canvas::canRedo));
        assertTrue(onEdt(canvas::canUndo));
    }

    @Test
    void undoRightAfterAStrokeTakesBackThatStrokeAlone() {
        DrawingCanvas canvas = canvas();
        drag(canvas, 10, 100, 50);
        await(() -> changes.get() == 1);
        // O segundo traço e o desfazer na mesma tarefa: a cópia do quadro ainda está sendo gravada.
        assertNotNull(onEdt(() -> { drag(canvas, 10, 100, 80); return canvas.undo(); }));
        // The y = 80 stroke is gone and the y = 50 stroke survives, so undo removed only the
        // newest stroke.
        assertEquals(0xFFFFFF, at(canvas, 50, 80));
        assertEquals(0x000000, at(canvas, 50, 50));
        assertTrue(onEdt(canvas::canRedo));
    }

    @Test
    void bufferGrowsWithThePanelAndNeverShrinks() {
        DrawingCanvas canvas = canvas();
        await(() -> onEdt(() -> canvas.getImage() != null));
        drag(canvas, 300, 390, 390);
        // The canvas shrinks to 100x100 and then grows to 500x300. The buffer ends at 500x400,
        // taking the widest and tallest sizes seen, and the stroke at y = 390 is kept.
        onEdt(() -> { canvas.setSize(100, 100); return null; });
        onEdt(() -> { canvas.setSize(500, 300); return null; });
        await(() -> onEdt(() -> canvas.getImage().getWidth() == 500));
        assertEquals(new Dimension(500, 400),
                onEdt(() -> new Dimension(canvas.getImage().getWidth(), canvas.getImage().getHeight())));
        assertEquals(0x000000, at(canvas, 350, 390));
    }
}
