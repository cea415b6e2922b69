/*
 * Serves as the service behind RunAgentTempRunningService, holding the input and output arrays it
 * is given. The constructor builds one RunAgentTempSolver from the full-access and read-only own
 * arrays. getInputs, getOutputs and getSolver return those objects, and correctPath turns a simple
 * path into a joined one.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

class RunAgentTempService implements IServiceInt {

	private final IInforesource[] inInforesources;
	private final IInforesourceGenerator[] outInforesources;
	private final ISolver solver;

	public RunAgentTempService(IInforesource[] inInforesources, IInforesourceGenerator[] outInforesources,
			IInforesourceGenerator[] ownInforesources, IInforesourceGenerator[] ownReadInforesources)
			throws StorageException {
		this.inInforesources = inInforesources;
		this.outInforesources = outInforesources;
		// Created once here, so every getSolver call returns the same solver and the same own
		// arrays.
		this.solver = new RunAgentTempSolver(ownInforesources, ownReadInforesources);
	}

	@Override
	public IInforesource getInforesource() {
		return null;
	}

	@Override
	public IInforesource[] getInputs() throws StorageException {
		// Returns the caller's array itself, in the order it was passed.
		return inInforesources;
	}

	public Map<String, IInforesource> getInputsMap() throws StorageException {
		return null;
	}

	public IInforesource getInput(String paramName) throws StorageException {
		return null;
	}

	@Override
	public IInforesourceGenerator[] getOutputs() throws StorageException {
		return outInforesources;
	}

	public Map<String, IInforesourceGenerator> getOutputsMap() throws StorageException {
		return null;
	}

	public IInforesourceGenerator getOutput(String paramName) throws StorageException {
		return null;
	}

	@Override
	public String correctPath(String path) throws StorageException {
		// A complex path is returned unchanged. Any other path is joined to whatever
		// getDefaultPath returns, which in this class is null.
		if (Pathes.isComplex(path))
			return path;
		return Pathes.join(getDefaultPath(), path);
	}

	public String getDefaultPath() throws StorageException {
		return null;
	}

	@Override
	public IConcept getRoot() {
		return null;
	}

	@Override
	public ISolver getSolver() {
		return solver;
	}

	@Override
	public String getName() throws StorageException {
		return null;
	}

	public String getReadyToRunError(IConcept user, boolean prepareToStart) throws StorageException {
		return null;
	}
}
