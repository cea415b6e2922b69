package ru.taldelin.iacp.is.iacpaas.mas.agents;

/**
 * The editor's fixed interface texts: each text is shown as it is written.
 */
public class Strings {
    public static String text(String text) {
        return text;
    }
}
