/*
 * Extends the MAS bootstrap by installing an IAS facet on the shared IkbiToolboxImpl once the base
 * bootstrap has run. On the central node it imports the platform inforesources from fixed paths
 * and builds the facet around the imported authority structure. It then imports any extra files
 * named on the command line and can clean running authorities. Other nodes get a facet without
 * that structure.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.util.List;

import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.ias.IasBaseFacetImpl;
import ru.taldelin.iacp.is.iacpaas.ias.IasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

public abstract class IasBootstrapper extends MasBootstrapper {
    public static void bootstrap(String toolname, String[] args) throws StorageException {
        internalBootstrap(new IasOptions(toolname, args));
    }

    protected static void internalBootstrap(IasOptions options) throws StorageException {
        // Must run first, before anything here touches the toolbox or storage.
        MasBootstrapper.internalBootstrap(options);

        IkbiToolboxImpl tb = IkbiToolboxImpl.getImpl();
        if (isCentralNode) {
            List<IInforesource> ias = importInforesources("platform/authority_structure.ir");
            // The file must yield exactly one inforesource, and it must be the one stored under
            // USER_AUTHORITY_STRUCTURE. Both checks run only when assertions are enabled.
            assert ias.size() == 1;
            IInforesource iasAuthorityStructure = ias.get(0);
            assert iasAuthorityStructure.equals(tb.storage().getInforesource(Names.USER_AUTHORITY_STRUCTURE)) :
                "Структура полномочий пользователя называется правильно";
            // Wraps the base IAS facet already in the toolbox, which must be an IasBaseFacetImpl
            // or the cast fails.
            tb.setIasFacet(new IasFacetImpl((IasBaseFacetImpl) tb.ias(), iasAuthorityStructure));
            importInforesources("platform/system_agent.irs");
            importInforesources("platform/code_verifier_agent.irs");
            importInforesources("platform/metastructure.ir");
            // Null when the -z option was not given on the command line.
            if (options.additionalInforesources != null) {
                for (String f : options.additionalInforesources) {
                    InforesourceBundleImporter.importInforesourcesFromFileOrGetExists(f);
                }
            }
            if (options.cleanAuthorities) {
                ((MasFacetImpl) tb.mas()).cleanAllRunningAuthorities();
            }
        } else {
            // No authority structure is passed here, so IasFacetImpl fetches it from storage on
            // first use.
            tb.setIasFacet(new IasFacetImpl((IasBaseFacetImpl) tb.ias()));
        }
    }
}
