package com.nordato.model;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Primeiro objeto enviado pelo cliente ao conectar.
 * Identifica o computador com o hostname do SO.
 */
public class Handshake implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Nome do computador (até 20 caracteres). */
    public final String hostname;

    public Handshake(String hostname) {
        this.hostname = hostname;
    }

    /** Cria um Handshake com o hostname da máquina atual. */
    public static Handshake fromThisMachine() {
        // Tried in order: resolved host name, COMPUTERNAME, HOSTNAME, then a fixed default.
        // "localhost" counts as no name.
        String name = null;

        // Tenta InetAddress primeiro
        try {
            name = InetAddress.getLocalHost().getHostName();
        } catch (Exception ignored) {}

        // Fallback Windows
        if (name == null || name.isBlank() || name.equalsIgnoreCase("localhost")) {
            name = System.getenv("COMPUTERNAME");
        }

        // Fallback Linux/macOS
        if (name == null || name.isBlank()) {
            name = System.getenv("HOSTNAME");
        }

        if (name == null || name.isBlank()) {
            name = "PC-desconhecido";
        }

        // Truncated to 20 characters before trimming, so the result may be shorter than 20.
        if (name.length() > 20) name = name.substring(0, 20);
        return new Handshake(name.trim());
    }
}
