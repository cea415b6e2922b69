package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.File;
import java.util.List;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacetImpl;
import ru.taldelin.iacp.is.iacpaas.fund.exceptions.FundInforesourceAlreadyExists;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.StorageFacetImpl;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

/**
 * Программа загрузки инфраструктуры фонда
 */
public abstract class FundBootstrapper extends StorageBootstrapper {

  public static void bootstrap(String toolname, String[] args) throws StorageException{
    internalBootstrap(new FundOptions(toolname, args));
  }

	/**
	 * Создаем и регистрируем (если не существуют) инфраструктуру фонда
	 */
    protected static void internalBootstrap(FundOptions options)
      throws StorageException{
      
	    // The storage layer is bootstrapped first because everything below works through
	    // tb.storage().
	    StorageBootstrapper.internalBootstrap(options);
      
	    // получение текущей конфигурации системы
      IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();

	    // Only the central node imports the fund metastructure and registers the initial resource.
	    // Other nodes build a facet without a metastructure.
	    if(isCentralNode){
	      // Создаем и регистрируем (если не существуют) начальные ресурсы фонда
            List<IInforesourceInt> fundMetaStructureBaseList = importInforesources("platform/metastructure_base.ir");
            // This check runs only when assertions are enabled. Otherwise the first imported
            // resource is used whatever the bundle size.
            assert fundMetaStructureBaseList.size()==1;
            IInforesource fundMetaStructure = fundMetaStructureBaseList.get(0);

            // Создаем фасет фонда и сохраняем в инструментарий
            FundFacetImpl fundFacet = new FundFacetImpl(tb.storage(), fundMetaStructure);
            // The facet is stored in the toolbox before it becomes the storage's registrator.
            tb.setFundFacet(fundFacet);

            // Фонд теперь может регистрировать ресурсы в хранилище
            ((StorageFacetImpl)tb.storage()).setFundInforesourceRegistrator(fundFacet);

            // Регистрируем (если не существует) начальный ресурс фонда
            try {
                // If the initial resource is already registered, for example on a repeated start
                // over an existing store, the exception is ignored and bootstrap continues.
                fundFacet.registerInforesource(
                    Pathes.split(Names.INITIAL_INFORESOURCE_FULL_NAME),
                    tb.storage().getInitialInforesource()
                );
            } catch (FundInforesourceAlreadyExists ex) {
                // Ok, продолжаем работу
            }

        }else{
            // Создаем фасет фонда и сохраняем в инструментарий
            FundFacetImpl fundFacet = new FundFacetImpl(tb.storage());
            tb.setFundFacet(fundFacet);

            // Фонд теперь может регистрировать ресурсы в хранилище
            ((StorageFacetImpl)tb.storage()).setFundInforesourceRegistrator(fundFacet);
	    }

    }

    /**
     * The base directory comes from the mas.initialinforesources.path property and defaults to
     * etc/inforesources. For example, "platform/users.irs" resolves to
     * etc/inforesources/platform/users.irs on Unix.
     */
    static List<IInforesourceInt> importInforesources(String path) throws StorageException {
        return InforesourceBundleImporter.importInforesourcesFromFileOrGetExists(
          System.getProperty("mas.initialinforesources.path", "etc/inforesources") +
          File.separator + path);
    }

}
