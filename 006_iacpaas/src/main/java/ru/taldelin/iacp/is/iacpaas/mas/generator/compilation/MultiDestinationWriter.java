package ru.taldelin.iacp.is.iacpaas.mas.generator.compilation;

import java.io.IOException;
import java.io.Writer;

import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;

/**
 * Where the agent generator writes the sources it makes: one destination per agent class and per
 * message class.
 */
public interface MultiDestinationWriter {

    Writer getDestinationForAgent(IInforesource agent, String internalName) throws IOException;

    Writer getDestinationForMessage(IInforesource messageInforesource, String internalMessageName) throws IOException;

    void flushAndClose() throws IOException;
}
