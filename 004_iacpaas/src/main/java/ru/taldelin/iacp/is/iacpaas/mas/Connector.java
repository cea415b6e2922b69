/*
 * Base for native connectors, holding the native handle as internalId, which is 0 until a subclass
 * sets it.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

public abstract class Connector {
    public static void testLinking() {
    }

    protected native void internalFree(long diNativePtr);
    protected long internalId = 0;
}
