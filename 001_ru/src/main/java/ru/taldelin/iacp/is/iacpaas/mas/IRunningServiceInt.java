/*
 * Internal extension of a running service. It adds the service's id and backing inforesource, its
 * user, agent registration, activity-time updates, a waiting-view count, UI parameter processing
 * state, and the sets of inforesource ids read and written.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Set;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public interface IRunningServiceInt extends IRunningService {

	long getId();

	IInforesourceInt getInforesource();


	void registerAgentInstance(IInforesource agentInformationResource) throws StorageException;



	void updateActivityTime() throws StorageException;

	IConceptInt getUser();

	long getUserId();

	/**
	 * addViewWaiting and decViewWaiting adjust a waiting count that isViewWaiting reports on.
	 */
	boolean isViewWaiting() throws StorageException;

	void addViewWaiting() throws StorageException;

	void decViewWaiting() throws StorageException;

	void setUiParamsProcessing(IInforesource paramsDescr) throws StorageException;

	boolean isUiParamsProcessing() throws StorageException;


	IInforesourceInt getIfIr() throws StorageException;

	IInforesourceInt[] getRunningServiceIfIrsNotInProcess() throws StorageException;

	void cleanUi() throws StorageException;

	Set<Long> getReadIrIds();

	Set<Long> getWriteIrIds();

}
