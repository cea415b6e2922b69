/*
 * Checks the privacy and lock flags that the fund facet keeps on an inforesource. Each test
 * bootstraps a fund into its own temp directory and takes the first inforesource from storage. It
 * then runs five steps: read the initial false, set true twice, set false twice. After each step
 * it asserts that the getter returns the last value set, so repeated sets must be idempotent.
 * Finally it unbootstraps storage and deletes the directory.
 */
package ru.taldelin.iacp.is.iacpaas.fund;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

import ru.taldelin.iacp.is.iacpaas.bootstrap.FundBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/** 
 * Тесты полей ИР в фонде.
 */
public class IrFieldsTestCase extends TestCase
{
	/** Приватные ИР. */
	public void testPrivateSetAndGet() throws StorageException
	{
		try
		{
			// With a null prefix the directory gets a generated name in the default temp location.
			Path tmpCache = Files.createTempDirectory(null);
			
			FundBootstrapper.bootstrap(
					"FundTest", 
					new String[] { 
							"-d", tmpCache.toString(), 
							"-r", 
							"-t"});
			
			// Both facets come from the singleton toolbox, which is usable only after
			// FundBootstrapper.bootstrap has run.
			StorageFacet storage = IacpaasToolboxImpl.get().
					storage();
			FundFacet fund = IacpaasToolboxImpl.get().
					fund();
			
			// 1. Изначально не приватный
			// 2. Установка приватности
			// 3. Установка приватности еще раз
			// 4. Снятие приватности
			// 5. Снятие приватности еще раз
			
			IInforesource ir = storage.getInforesources()[0];
			
			// A freshly bootstrapped inforesource must start out not private.
			assertFalse(
					fund.getInforesourcePrivacyState(
							ir));			
			fund.setInforesourcePrivacyState(
					ir, true);			
			assertTrue(
					fund.getInforesourcePrivacyState(
							ir));			
			// Setting true a second time must keep the state true and must not toggle it.
			fund.setInforesourcePrivacyState(
					ir, true);			
			assertTrue(
					fund.getInforesourcePrivacyState(
							ir));			
			fund.setInforesourcePrivacyState(
					ir, false);			
			assertFalse(
					fund.getInforesourcePrivacyState(
							ir));			
			// Clearing an already cleared flag must leave it false.
			fund.setInforesourcePrivacyState(
					ir, false);			
			assertFalse(
					fund.getInforesourcePrivacyState(
							ir));
			
			// Storage is torn down before its directory is deleted, so the next test can bootstrap
			// again into a new directory.
			StorageBootstrapper.unBootstrap();			
			FileUtils.deleteDirectory(
					new File(tmpCache.toString()));	
		} 
		catch (IOException ex)
		{
			// Only an IOException lands here, and it is reported as a test failure.
			fail("Не удалось проверить приватность ИР");
		}
	}
	
	/** Блокировка ИР. */
	public void testLockSetAndGet() throws StorageException
	{
		try
		{
			Path tmpCache = Files.createTempDirectory(null);
			
			FundBootstrapper.bootstrap(
					"FundTest", 
					new String[] { 
							"-d", tmpCache.toString(), 
							"-r", 
							"-t"});
			
			StorageFacet storage = IacpaasToolboxImpl.get().
					storage();
			FundFacet fund = IacpaasToolboxImpl.get().
					fund();
			
			// 1. Изначально не заблокирован
			// 2. Блокирование
			// 3. Блокирование еще раз
			// 4. Разблокирование
			// 5. Разблокирование еще раз
			
			IInforesource ir = storage.getInforesources()[0];
			
			// A freshly bootstrapped inforesource must start out unlocked.
			assertFalse(
					fund.getInforesourceLockState(
							ir));			
			fund.setInforesourceLockState(
					ir, true);			
			assertTrue(
					fund.getInforesourceLockState(
							ir));			
			// Locking twice must keep the state locked.
			fund.setInforesourceLockState(
					ir, true);			
			assertTrue(
					fund.getInforesourceLockState(
							ir));			
			fund.setInforesourceLockState(
					ir, false);			
			assertFalse(
					fund.getInforesourceLockState(
							ir));			
			// Unlocking an unlocked inforesource must leave it unlocked.
			fund.setInforesourceLockState(
					ir, false);			
			assertFalse(
					fund.getInforesourceLockState(
							ir));
			
			// The same teardown order as in the privacy test: unbootstrap first, then delete the
			// directory.
			StorageBootstrapper.unBootstrap();			
			FileUtils.deleteDirectory(
					new File(tmpCache.toString()));	
		} 
		catch (IOException ex)
		{
			fail("Не удалось проверить блокировку ИР");
		}
	}
	

}
