package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.List;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

/**
 * Поддержка тестов МАС.
 *  
 */ 
public abstract class MasTestCaseUtils extends IacpaasTestHelper
{
	/**
	 * Загрузить ресурсы из ИФ. 
	 * 
	 * @param name		tag
	 * @return
	 * @throws StorageException 
	 */
	protected StartObjects loadTestInforcesourcesEx(String name) throws StorageException
	{
		StartObjects so = new StartObjects();
		
		// The file is looked up relative to the subclass's package. For example, "case1" reads
		// "case1.irs".
		so.inforesources = InforesourceBundleImporter.importInforesources(getClass().getResourceAsStream(name + ".irs"), true);
		
		return so;
	}

	/**
	 * Загрузить сервис из ИФ. 
	 * 
	 * @param resourceName	tag
	 * @param serviceName	имя сервиса
	 * @return
	 * @throws StorageException 
	 */
	protected StartObjects loadTestCaseEx(String resourceName, String serviceName) throws StorageException
	{
		StartObjects so = loadTestInforcesourcesEx(resourceName);

		// Service and user are both looked up by serviceName, after the resources are imported.
		so.service = service().getService(serviceName);
		so.user = service().getUser(serviceName);

		return so;
	}

	/**
	 * Создать платформу из ИФ. 
	 * 
	 * @param resourceName	tag
	 * @param serviceName	имя сервиса
	 * @throws PlatformException 
	 */
	protected StartObjects createLauncherEx(String resourceName, String serviceName) throws PlatformException
	{
		// The resources must be imported before the launcher is prepared, since the service is
		// read from them.
		StartObjects so = loadTestCaseEx(resourceName, serviceName);
		return restartService(so);
	}

	/**
	 * Пересоздать платформу из статов. 
	 * 
	 * @param so	объекты запуска тестового сервиса
	 * @throws PlatformException 
	 */
	protected StartObjects restartService(StartObjects so) throws PlatformException
	{
		// This replaces only so.launcher and reuses the loaded service and user. Any launcher type
		// other than the threaded one causes a ClassCastException.
		so.launcher = (ThreadedStandaloneNodeSetLauncher)mas()
				.prepareStandaloneNodeSetLauncher(so.service, so.user);
		
		return so;
	}

	/** Типовой набор. */
	protected static class StartObjects 
	{
		/** Сервис. */
		public IService service;

		/** Пользователь запуска. */
		public IConcept user;

		/** 
		 * Запускальщик.
		 */
		public ThreadedStandaloneNodeSetLauncher launcher;

		/** 
		 * Читанные ресурсы.
		 */
		public List<IInforesourceInt> inforesources;
	}

	/**
	 * The global toolbox is fetched on every call, so the helpers always use the current
	 * bootstrap.
	 */
	protected IacpaasToolbox toolbox()
	{
		return IacpaasToolboxImpl.get();
	}

	protected MasServiceFacet service()
	{
		return toolbox().service();
	}

	protected FundFacet fund()
	{
		return toolbox().fund();
	}

	protected MasFacetImpl mas()
	{
		return (MasFacetImpl)toolbox().mas();
	}
}
