/*
 * Implements a running service assembled from the inforesources passed to its constructor. The
 * constructor wraps the in, out, own and own-read inforesources in a RunAgentTempService and takes
 * the user id from the user concept's name. It also writes a start time, a records head and a zero
 * total counter into the log inforesource, which getLogRecordsHeadGenerator and
 * getLogRecordsTotalCounter then hand out. The temporaries, the user and two id sets are returned
 * as held; most other methods return null, 0 or false, or do nothing.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

class RunAgentTempRunningService implements IRunningServiceInt {

    /**
     * getTemps returns this very array, as passed to the constructor.
     */
    private final IInforesourceGenerator[] tempInforesources;
    private final IServiceInt service;
    private final IConceptInt user;
    private final long userId;
    private final IConceptGenerator logRecordsHeadGenerator;
    private final IConceptEditor logRecordsTotalCounter;
    /**
     * Both sets start empty and are handed out by reference from getReadIrIds and getWriteIrIds,
     * so whatever callers add stays in this object.
     */
    private final Set<Long> readIrIds = new HashSet<>();
    private final Set<Long> writeIrIds = new HashSet<>();

    public RunAgentTempRunningService(IInforesource[] inInforesources, IInforesourceGenerator[] outInforesources, IInforesourceGenerator[] ownInforesources, IInforesourceGenerator[] ownReadInforesources, IInforesourceGenerator[] tempInforesources, IInforesource logInforesource, IConcept user) throws StorageException {
        this.service = new RunAgentTempService(inInforesources, outInforesources, ownInforesources, ownReadInforesources);
        this.user = (IConceptInt) user;
        // The user name is parsed as the user id. If getName() throws, the constructor rethrows it, and a
        // name that is not a number makes the constructor throw NumberFormatException.
        String uId;
        try {
            uId = user.getName();
        } catch (StorageException ex) {
            // The failure is printed to standard error and then rethrown unchanged.
            ex.printStackTrace();
            throw ex;
        }
        this.userId = Long.parseLong(uId);
        this.tempInforesources = tempInforesources;
        // Through the generator for the log inforesource's root, three children are made: the
        // start time 'время начала', the 'записи' head and the 'общее число записей' counter
        // starting at a long 0.
        final IInforesourceGenerator irGen = ((IInforesourceInt) logInforesource).getGenerator();
        IConceptGenerator icg = irGen.generateFromRoot();
        icg.generateWithValue("время начала", new Date());

        // getLogRecordsHeadGenerator hands out this head, and getLogRecordsTotalCounter hands out
        // the editor of the counter generated next to it.
        logRecordsHeadGenerator = icg.generateCopy("записи");
        logRecordsTotalCounter = ((IConceptInt)icg.generateWithValue("общее число записей", 0L)).getEditor();
    }

    @Override
    public IInforesourceGenerator[] getTemps() throws StorageException {
        return tempInforesources;
    }

    /**
     * getTempsMap and getTemp return null whatever tempInforesources holds, so temporaries can be
     * reached only as the array from getTemps.
     */
    @Override
    public Map<String, IInforesourceGenerator> getTempsMap() throws StorageException {
        return null;
    }

    @Override
    public Map<String, IInforesource> getProcessedInforesourcesMap() throws StorageException, MasException {
        return null;
    }

    @Override
    public IInforesourceGenerator getTemp(String name) throws StorageException {
        return null;
    }

    @Override
    public IInforesource getProcessedInforesource(String mainRole) throws StorageException, MasException {
        return null;
    }

    @Override
    public IInforesource getProcessedInforesource(String mainRole, Agent agent) throws StorageException, MasException {
        return null;
    }

    /**
     * Both ids are 0, and getInforesource returns null, as this object holds no running-service
     * inforesource.
     */
    @Override
    public long getId() {
        return 0;
    }

    @Override
    public long getRunningServiceInforesourceCode() {
        return 0;
    }

    @Override
    public IInforesourceInt getInforesource() {
        return null;
    }

    @Override
    public IService getService() {
        return service;
    }

    @Override
    public IConceptInt getUser() {
        return user;
    }

    @Override
    public void registerAgentInstance(IInforesource agentIr) throws StorageException {

    }

    @Override
    public IInforesource getUiController() throws StorageException {
        return null;
    }

    @Override
    public IInforesource getUiView() throws StorageException {
        return null;
    }

    @Override
    public void updateActivityTime() throws StorageException {

    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    public IConceptGenerator getLogRecordsHeadGenerator() {
        return logRecordsHeadGenerator;
    }

    @Override
    public IConceptEditor getLogRecordsTotalCounter() {
        return logRecordsTotalCounter;
    }

    /**
     * View waiting always reads false, and addViewWaiting and decViewWaiting change nothing, so no
     * count is kept.
     */
    @Override
    public boolean isViewWaiting() throws StorageException {
        return false;
    }

    @Override
    public void addViewWaiting() throws StorageException {

    }

    @Override
    public void decViewWaiting() throws StorageException {

    }

    @Override
    public void setUiParamsProcessing(IInforesource uiParams) throws StorageException {

    }

    /**
     * setUiParamsProcessing ignores its argument, so this always returns false.
     */
    @Override
    public boolean isUiParamsProcessing() throws StorageException {
        return false;
    }

    @Override
    public IInforesourceInt getIfIr() throws StorageException {
        return null;
    }

    /**
     * Returns null rather than an empty array, as getIfIr does.
     */
    @Override
    public IInforesourceInt[] getRunningServiceIfIrsNotInProcess() throws StorageException {
        return null;
    }

    @Override
    public void cleanUi() throws StorageException {

    }

    @Override
    public Set<Long> getReadIrIds() {
        return readIrIds;
    }

    @Override
    public Set<Long> getWriteIrIds() {
        return writeIrIds;
    }
}
