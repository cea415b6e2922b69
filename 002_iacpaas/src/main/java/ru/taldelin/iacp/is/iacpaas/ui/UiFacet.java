package ru.taldelin.iacp.is.iacpaas.ui;

import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;

/**
 * Фасад интерфейса: общее состояние обработки запросов от web-системы.
 */
public interface UiFacet {

	/**
	 * Результаты, пришедшие от интерфейсных контроллеров, по токену запроса.
	 */
	Map<Long, Object> getResultMessages();

	/**
	 * Объект синхронизации доступа к токенам запросов.
	 */
	Object getSyncUiTockensLock();

	/**
	 * Токены ожидающих ответа запросов.
	 */
	Map<Long, Long> getResultsSyncStorage();

	/**
	 * Собирает отсортированные хранилища из папок пользователя в группы опций.
	 */
	IConcept[] getStorageUnitsInFolders(IRunningService runningService, UiBuildHelper ui, IInforesource metaInforesource,
			IInforesource savedStorageUnit, boolean fullAccess, boolean onlyTargetIrs) throws StorageException, UiException;
}
