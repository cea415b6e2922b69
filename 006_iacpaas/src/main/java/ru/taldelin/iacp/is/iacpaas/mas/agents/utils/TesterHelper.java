package ru.taldelin.iacp.is.iacpaas.mas.agents.utils;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IFundInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class TesterHelper {
	/**
	 * Registers the resource in the test folder under its own name. The name matters only as the
	 * last path segment.
	 */
	public static void registerInforesource(IInforesourceInt inforesource) throws StorageException {
		  ((IFundInforesourcesRegistrator)IacpaasToolboxImpl.get().fund()).
	        registerInforesource(Pathes.split(
	                Pathes.join( Names.TEST_FOLDER_FULL_NAME,inforesource.getName())),//неважно, как зовётся тестовый сервис
	          inforesource);
	        
	}
	
}
