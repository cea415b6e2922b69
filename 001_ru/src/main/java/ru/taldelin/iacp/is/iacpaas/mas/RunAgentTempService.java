/*
 * Exposes fixed arrays of input and output inforesources to the agent runtime through IServiceInt,
 * together with a solver built from the agent's own inforesources. The constructor stores the
 * input and output arrays and passes the two own arrays to a new RunAgentTempSolver, which
 * getSolver returns. Callers reach those own arrays only through that solver. All arrays are kept
 * by reference, so the creator and callers see the same contents. Lookups by parameter name, name,
 * root and default path return null here.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

class RunAgentTempService implements IServiceInt {
    /**
     * Positional input array that getInputs returns unchanged; no name-keyed view is built from
     * it.
     */
    private final IInforesource[] inInforesources;
    private final IInforesourceGenerator[] outInforesources;
    private final ISolver solver;

    public RunAgentTempService(IInforesource[] inInforesources,
                               IInforesourceGenerator[] outInforesources,
                               IInforesourceGenerator[] ownInforesources,
                               IInforesourceGenerator[] ownReadInforesources) throws StorageException {
        this.inInforesources = inInforesources;
        this.outInforesources = outInforesources;

        // The solver is built once here, so getSolver returns the same instance for the life of
        // the service; the own arrays are not stored on the service itself.
        this.solver = new RunAgentTempSolver(ownInforesources, ownReadInforesources);
    }

    @Override
    public IInforesource getInforesource() {
        return null;
    }

    @Override
    public IInforesource[] getInputs() throws StorageException {
        return inInforesources;
    }

    @Override
    public Map<String, IInforesource> getInputsMap() throws StorageException {
        return null;
    }

    @Override
    public IInforesource getInput(String paramName) throws StorageException {
        return null;
    }

    @Override
    public IInforesourceGenerator[] getOutputs() throws StorageException {
        return outInforesources;
    }

    @Override
    public Map<String, IInforesourceGenerator> getOutputsMap() throws StorageException {
        return null;
    }

    @Override
    public IInforesourceGenerator getOutput(String paramName) throws StorageException {
        return null;
    }

    @Override
    public String correctPath(String path) throws StorageException {
        // Complex paths pass through unchanged. Any other path is joined onto getDefaultPath(),
        // which returns null here, so the result for a simple path depends on how Pathes.join
        // treats a null base.
        if (Pathes.isComplex(path)) {
            return path;
        }
        return Pathes.join(this.getDefaultPath(), path);
    }

    @Override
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
    
    @Override
    public String getReadyToRunError(IConcept user, boolean prepareToStart) throws StorageException {
        return null;
    }
}
