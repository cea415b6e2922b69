/*
 * Holds an agent's own inforesources for RunAgentTempService: the full-access ones as generators
 * and the read-only ones as plain inforesources. The constructor sets both arrays once, and
 * getOwns and getReadOnlyOwns hand them back unchanged. Those two getters are the only members
 * that return stored state. The name-keyed read-only lookups return null, so here the own
 * inforesources can be reached only by position in the arrays.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

class RunAgentTempSolver implements ISolverInt{
    /**
     * Full-access own inforesources; getOwns returns the same array the service passed in, not a
     * copy.
     */
    private final IInforesourceGenerator[] ownInforesources;
    /**
     * Typed as IInforesource[] although the constructor receives generators. The assignment
     * compiles because Java arrays are covariant, but the runtime array type stays
     * IInforesourceGenerator[], so storing a plain IInforesource into it would throw
     * ArrayStoreException.
     */
    private final IInforesource[] ownReadInforesources;

    /**
     * Takes no copies and checks nothing: a null array is stored as null and is returned as null
     * by the matching getter.
     */
    public RunAgentTempSolver(IInforesourceGenerator[] ownInforesources,
                              IInforesourceGenerator[] ownReadInforesources) throws StorageException {
        this.ownInforesources = ownInforesources;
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

    @Override
    public IInforesourceGenerator[] getOwns() throws StorageException {
        return ownInforesources;
    }

    @Override
    public Map<String, IInforesourceGenerator> getFullAccessOwnsMap() throws StorageException {
        throw new StorageException("Не реализовано");
    }

    @Override
    public IInforesourceGenerator getFullAccessOwn(String paramName) throws StorageException {
        throw new StorageException("Не реализовано");
    }

    @Override
    public IInforesource[] getReadOnlyOwns() throws StorageException {
        // Returns the array given to the constructor, seen as IInforesource[] although its runtime
        // type is the generator array.
        return ownReadInforesources;
    }

    @Override
    public Map<String, IInforesource> getReadOnlyOwnsMap() throws StorageException {
        return null;
    }

    @Override
    public IInforesource getReadOnlyOwn(String paramName) throws StorageException {
        return null;
    }

    @Override
    public IInforesourceInt getSolverInforesource() throws StorageException {
        throw new StorageException("Не реализовано");
    }

    @Override
    public String getRecieverAgentName(String senderName, String inputMessageBlockName,
                                       String outputMessageTemplateName, String label) throws StorageException {
        throw new StorageException("Не реализовано");
    }

    @Override
    public Map<String, String> getSolverLocaleStringConstants(Locale locale) throws StorageException {
        throw new StorageException("Не реализовано");
    }

    @Override
    public Map<String, String> getAgentLocaleStringConstants(Locale locale, Agent agent) throws StorageException {
        throw new StorageException("Не реализовано");
    }

    @Override
    public String $$(String key, Locale locale) throws StorageException {
        throw new StorageException("Не реализовано");
    }

    @Override
    public String $$(String key, UiParamsMessage msg) throws StorageException {
        throw new StorageException("Не реализовано");
    }
}
