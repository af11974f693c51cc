package com.nordato.model;

import java.io.Serializable;

/**
 * Imagem completa da tela compartilhada.
 * Usado para sincronizar clientes que entram depois ou reconectam.
 */
public class Snapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    public final byte[] data;
    public final int    width;
    public final int    height;

    public Snapshot(byte[] data, int width, int height) {
        this.data   = data;
        this.width  = width;
        this.height = height;
    }

    /**
     * Empty means null data and 0×0 size.
     */
    public static Snapshot empty() {
        return new Snapshot(null, 0, 0);
    }

    /**
     * Only data decides emptiness; width and height are not checked.
     */
    public boolean isEmpty() {
        return data == null || data.length == 0;
    }
}
