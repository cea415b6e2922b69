/*
 * Checks that bootstrapping a fund can be repeated over the same directory. A fresh directory is
 * made under the system temp folder, and FundBootstrapper fills it with a base fund of 3
 * inforesources. WholeSystemBootstrapper then runs twice on that same directory, and each run must
 * leave exactly 110 inforesources. So a second full bootstrap must not add duplicates. Cache.free
 * is called after each stage, before the next bootstrap starts.
 */
package ru.taldelin.iacp.is.iacpaas.fund;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

import ru.taldelin.iacp.is.iacpaas.bootstrap.FundBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Создание фонда <p> 
 * 
 * полная инициализация <br> 
 */ 
public class FundTestCase extends TestCase
{

	/** Проверка бутстрапа. */
	public void testRepeatableBootstrapping() throws StorageException
	{
		try
		{
			// The base folder is java.io.tmpdir plus "iacpaas", for example /tmp/iacpaas on a Unix
			// system.
			String iacpaasDir = 
					System.getProperty("java.io.tmpdir") + 
					File.separator + "iacpaas";
			
			File candidateDirForDir = new File(iacpaasDir);
			// Files.createTempDirectory throws if the parent is missing, so the base folder is
			// created first.
			if (!candidateDirForDir.exists())
			{
				candidateDirForDir.mkdirs();
			}
			
			Path basePath = Paths.get(iacpaasDir);
			// A null prefix lets Files pick a unique name, so each run starts from an empty fund
			// directory.
			Path tmpCache = Files.createTempDirectory(basePath, null);
			
			{				
				// Первая инициализация (базовая)				
				System.out.println(
						"Первая инициализация (базовая) ...");
				
				FundBootstrapper.bootstrap(
						"FundTest", 
						new String[] {
								"-d", tmpCache.toString(), 
								"-r", 
								"-t"
								});
				
				// The storage facet comes from the singleton toolbox that the bootstrap just
				// filled, so it is read only after bootstrapping.
				StorageFacet storage = IacpaasToolboxImpl.get().
						storage();
				assertEquals(3, storage.getInforesources().length);
				Cache.free();
			}
			
			{				
				// Повторная инициализация (полная)
				System.out.println(
						"Повторная инициализация (полная) ...");
				
				// Same directory, without the "-r" and "-t" flags, so this full bootstrap runs
				// over the fund left by the first stage.
				WholeSystemBootstrapper.bootstrap(
						"FundTest", 
						new String[] {  
								"-d", tmpCache.toString()
								});
				
				final int INITIAL_IRS_COUNT = 110;
				assertEquals(INITIAL_IRS_COUNT, IacpaasToolboxImpl.get().
						storage().getInforesources().length);
				Cache.free();
			}
			{				
				// Третья инициализация (полная)
				System.out.println(
						"Третья инициализация (полная) ...");
				
				WholeSystemBootstrapper.bootstrap(
						"FundTest", 
						new String[] { 
								"-d", tmpCache.toString()
								});
				
				// The same 110 as the second stage shows that a repeated full bootstrap adds
				// nothing.
				assertEquals(110, IacpaasToolboxImpl.get().
						storage().getInforesources().length);
				Cache.free();
			}
			
			FileUtils.deleteDirectory(
					new File(tmpCache.toString()));	
		} 
		catch (IOException ex)
		{
			// An IOException from creating or deleting the directory becomes a test failure, while
			// a StorageException leaves through the throws clause.
			fail("Не удалось создать папку для фонда");
		}
	}

}
