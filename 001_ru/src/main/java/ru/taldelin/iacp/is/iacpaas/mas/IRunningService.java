/*
 * Public view of a running service instance. It exposes the service, the inforesources it
 * processes, the UI controller and view, the log-record head generator and total counter, and a
 * numeric code for its inforesource. The name-only lookups of temporaries and processed
 * inforesources are deprecated, and getProcessedInforesource with an Agent is the form still
 * current.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public interface IRunningService {

	@Deprecated
	IInforesourceGenerator[] getTemps() throws StorageException;

	@Deprecated
	Map<String, IInforesourceGenerator> getTempsMap() throws StorageException;

	@Deprecated
	Map<String, IInforesource> getProcessedInforesourcesMap() throws StorageException, MasException;

	@Deprecated
	IInforesourceGenerator getTemp(String name) throws StorageException;

	@Deprecated
	IInforesource getProcessedInforesource(String name) throws StorageException, MasException;

	/**
	 * Resolves a processed inforesource by name in the context of the given agent.
	 */
	IInforesource getProcessedInforesource(String name, Agent agent) throws StorageException, MasException;

	IService getService();
	
	IInforesource getUiController() throws StorageException;

	IInforesource getUiView() throws StorageException;
	
	IConceptGenerator getLogRecordsHeadGenerator() throws StorageException;

	IConceptEditor getLogRecordsTotalCounter() throws StorageException;

	long getRunningServiceInforesourceCode();

}
