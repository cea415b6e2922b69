/*
 * Works as the solver for the temporary service, keeping two arrays of own inforesources,
 * full-access and read-only, and returning them by position through getOwns and getReadOnlyOwns.
 * The name-keyed, locale and platform lookups don't resolve here: they either throw
 * StorageException or return null. Callers therefore have to reach owns through the arrays, not by
 * parameter name.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

class RunAgentTempSolver implements ISolverInt {

	private final IInforesourceGenerator[] ownInforesources;
	/**
	 * Declared as IInforesource[] but filled from the constructor's generator array. Because Java
	 * arrays are covariant, this works since IInforesourceGenerator extends IInforesource, and the
	 * read-only view exposes only IInforesource.
	 */
	private final IInforesource[] ownReadInforesources;

	public RunAgentTempSolver(IInforesourceGenerator[] ownInforesources, IInforesourceGenerator[] ownReadInforesources)
			throws StorageException {
		this.ownInforesources = ownInforesources;
		// Both arrays are stored without copying, so later changes to the caller's arrays show
		// through the getters.
		this.ownReadInforesources = ownReadInforesources;
	}

	@Override
	public IInforesource getRootAgentInforesource() throws StorageException {
		throw new StorageException("Не реализовано");
	}

	@Override
	public IInforesource getUiControllerAgentInforesource() throws StorageException {
		throw new StorageException("Не реализовано");
	}

	public IInforesourceGenerator[] getOwns() throws StorageException {
		// Returns the full-access array in the order the constructor received it.
		return ownInforesources;
	}

	public Map<String, IInforesourceGenerator> getFullAccessOwnsMap() throws StorageException {
		throw new StorageException("Не реализовано");
	}

	public IInforesourceGenerator getFullAccessOwn(String paramName) throws StorageException {
		throw new StorageException("Не реализовано");
	}

	@Override
	public IInforesource[] getReadOnlyOwns() throws StorageException {
		// Same object that was passed as ownReadInforesources, typed as IInforesource[].
		return ownReadInforesources;
	}

	public Map<String, IInforesource> getReadOnlyOwnsMap() throws StorageException {
		return null;
	}

	public IInforesource getReadOnlyOwn(String paramName) throws StorageException {
		return null;
	}

	@Override
	public IInforesourceInt getSolverInforesource() throws StorageException {
		throw new StorageException("Не реализовано");
	}

	public String getRecieverAgentName(String senderName, String inputMessageBlockName, String outputMessageTemplateName,
			String label) throws StorageException {
		throw new StorageException("Не реализовано");
	}

	public Map<String, String> getSolverLocaleStringConstants(Locale locale) throws StorageException {
		throw new StorageException("Не реализовано");
	}

	public Map<String, String> getAgentLocaleStringConstants(Locale locale, Agent agent) throws StorageException {
		throw new StorageException("Не реализовано");
	}

	public String $$(String key, Locale locale) throws StorageException {
		throw new StorageException("Не реализовано");
	}

	public String $$(String key, UiParamsMessage msg) throws StorageException {
		throw new StorageException("Не реализовано");
	}
}
