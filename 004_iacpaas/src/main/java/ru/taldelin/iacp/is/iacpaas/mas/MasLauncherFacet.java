/*
 * Adds node-set launcher creation, possibly failing with PlatformException, to the MAS facet.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;

public interface MasLauncherFacet extends MasFacet {
    INodeSetLauncher createLauncher() throws PlatformException;
}
