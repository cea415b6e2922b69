/*
 * Adds the information-system layer on top of the storage bootstrap. After storage start-up it
 * builds an IasBaseFacetImpl, puts it in the toolbox as the IAS facet, and installs it in the
 * storage as its inforesource registrator. On the central node the facet is built from the
 * imported base metastructure, and the storage's initial inforesource is then registered in the
 * fund. Other nodes get a facet built on the storage alone, which expects the fund structure to
 * exist already.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.File;
import java.util.List;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.ias.IasBaseFacetImpl;
import ru.taldelin.iacp.is.iacpaas.ias.exceptions.StorageIasInforesourceAlreadyExists;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.StorageFacetImpl;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

public abstract class IasBaseBootstrapper extends StorageBootstrapper {
  public static void bootstrap(String toolname, String[] args) throws StorageException {
    internalBootstrap(new IasBaseOptions(toolname, args));
  }
  
  protected static void internalBootstrap(IasBaseOptions opt) throws StorageException {
    // Runs the storage bootstrap first, because the steps below read the toolbox storage and the
    // inherited isCentralNode flag.
    StorageBootstrapper.internalBootstrap(opt);
    IkbiToolboxImpl tb = IkbiToolboxImpl.getImpl();
    if (isCentralNode) {
      List<IInforesource> ias = importInforesources("platform/metastructure_base.ir");
      // The bundle must hold exactly one inforesource; with assertions off, only the first one is
      // used.
      assert ias.size() == 1;
      IInforesource iasMetaStructure = ias.get(0);
      IasBaseFacetImpl iasFacet;
      tb.setIasFacet(iasFacet = new IasBaseFacetImpl(tb.storage(), iasMetaStructure));
      ((StorageFacetImpl)tb.storage()).setIasInforesourceRegistrator(iasFacet);
      try {
        // The initial inforesource may already be registered from an earlier run, so the duplicate
        // error is swallowed.
        iasFacet.registerInforesource(Pathes.split(Names.INITIAL_INFORESOURCE_FULL_NAME), tb.storage().getInitialInforesource());
      }
      catch (StorageIasInforesourceAlreadyExists ex) {}
    }
    else {
      IasBaseFacetImpl iasFacet;
      tb.setIasFacet(iasFacet = new IasBaseFacetImpl(tb.storage()));
      ((StorageFacetImpl)tb.storage()).setIasInforesourceRegistrator(iasFacet);
    }
  }

  /**
   * Resolves the path against the mas.initialinforesources.path property, or etc/inforesources by
   * default, so "platform/metastructure_base.ir" becomes
   * "etc/inforesources/platform/metastructure_base.ir" on a "/" separator system.
   */
  protected static List<IInforesource> importInforesources(String path) throws StorageException {
    return InforesourceBundleImporter.importInforesourcesFromFileOrGetExists(
      System.getProperty("mas.initialinforesources.path", "etc/inforesources") + File.separator + path
    );
  } 
}
