package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.File;
import java.util.List;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacetImpl;
import ru.taldelin.iacp.is.iacpaas.fund.exceptions.FundInforesourceAlreadyExists;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.impl.StorageFacetImpl;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

/**
 * Строит необходимые для запуска инструмента экземпляры, в сотавшиеся от платформы (включая получение необходимых для
 * этого данных из настроек или командной строки).
 */
public abstract class FundBootstrapper extends StorageBootstrapper
{


    /**
     * Выполняет базовый запуск инструмента. Он включает в себя в том числе разбор опций. В случае если что-либо в
     * опциях не так, завершает работу.
     *
     * @param toolname имя инструмента запуска, используется для вывода сообщений о его запуске.
     * @param args     опции, переданные внешней программой.
     */
    public static void bootstrap(String toolname, String[] args)
        throws StorageException
    {
        internalBootstrap(new FundOptions(toolname, args));
    }


    /**
     * Выполняет запуск инструмента, использующего настроенный разборщик параметров запуска. В том числе выполняет запуск
     * базовых компонент платформы, нужных любым инструментам. В частности, создаёт фасет фонда.
     *
     * @param options настроенные и разобранные параметры запуска.
     */
    protected static void internalBootstrap(final FundOptions options)
        throws StorageException
    {
        // Storage is bootstrapped first because tb.storage() is used below.
        StorageBootstrapper.internalBootstrap(options);

        IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();

        // Only the central node imports the fund metastructure and registers the initial
        // inforesource; other nodes build a facet without a metastructure.
        if (isCentralNode)
        {
            List<IInforesource> fundStructrue = importInforesources("platform/metastructure_base.ir");
            // The size check runs only with -ea; without it an empty list fails at get(0) with
            // IndexOutOfBoundsException.
            assert fundStructrue.size() == 1;
            IInforesource fundMetaStructure = fundStructrue.get(0);
            FundFacetImpl fundFacet;
            // The facet is put into the toolbox first and then registered with storage as the fund
            // registrator.
            tb.setFundFacet(fundFacet = new FundFacetImpl(tb.storage(), fundMetaStructure));
            ((StorageFacetImpl)tb.storage()).setFundInforesourceRegistrator(fundFacet);

            // регистрация начального инфоресурса в фонде
            try
            {
                // On a restart over an existing cache the initial inforesource is already
                // registered; the exception is swallowed so that repeated starts succeed.
                fundFacet.registerInforesource(Pathes.split(Names.INITIAL_INFORESOURCE_FULL_NAME),
                                               tb.storage().getInitialInforesource());
            }
            catch (FundInforesourceAlreadyExists ex)
            {
                // уже зарегистрирован
            }
        }
        else
        {
            // Non-central nodes still need a fund facet registered with storage, but they skip any
            // import.
            FundFacetImpl fundFacet;
            tb.setFundFacet(fundFacet = new FundFacetImpl(tb.storage()));
            ((StorageFacetImpl)tb.storage()).setFundInforesourceRegistrator(fundFacet);
        }
    }


    /**
     * Вспомогательный метод, обеспечивает возможность настройки пути к корню инфоресурсов на этапе запуска
     *
     * @param path путь к файлу относительно корня инфоресурсов
     *
     * @return набор созданных ресурсов
     */
    protected static List<IInforesource> importInforesources(String path)
        throws StorageException
    {
        // The root comes from the mas.initialinforesources.path property, defaulting to
        // "etc/inforesources" relative to the working directory, e.g.
        // "etc/inforesources/platform/ui.irs".
        return InforesourceBundleImporter.importInforesourcesFromFileOrGetExists(
            System.getProperty("mas.initialinforesources.path", "etc/inforesources") + File.separator + path);
    }

}
