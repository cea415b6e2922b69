/*
 * Builds a running service from caller-supplied inforesource arrays rather than from a stored
 * service description. The constructor wraps the inputs, outputs and owns in a
 * RunAgentTempService, turns the user concept's name into a numeric id, and writes a header into
 * the log inforesource: a start time, a "записи" node that later log records hang from, and a
 * record counter starting at zero. Agents reach the log through getLogRecordsHeadGenerator and
 * getLogRecordsTotalCounter. The remaining members return fixed null, 0 or false values or do
 * nothing.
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

	private final IServiceInt service;
	private final IConceptInt user;
	/**
	 * Kept as passed and returned as is by getTemps; the array is not copied.
	 */
	private final IInforesourceGenerator[] tempInforesources;
	/**
	 * Parsed from the user concept's name in the constructor, not read from a separate field.
	 */
	private final long userId;
	private final IConceptGenerator logRecordsHeadGenerator;
	private final IConceptEditor logRecordsTotalCounter;
	/**
	 * Both sets start empty, and the getters hand out these same objects, so ids a caller adds
	 * stay visible to later callers.
	 */
	private final Set<Long> readIrIds = new HashSet<Long>();
	private final Set<Long> writeIrIds = new HashSet<Long>();

	public RunAgentTempRunningService(IInforesource[] inInforesources, IInforesourceGenerator[] outInforesources,
			IInforesourceGenerator[] ownInforesources, IInforesourceGenerator[] ownReadInforesources,
			IInforesourceGenerator[] tempInforesources, IInforesource logInforesource, IConcept user)
			throws StorageException {
		// The service, and through it its solver, is built before anything else. Its getters then
		// return these same arrays to agents.
		service = new RunAgentTempService(inInforesources, outInforesources, ownInforesources, ownReadInforesources);
		this.user = (IConceptInt) user;
		String uId;
		// If the name cannot be read, the stack trace is printed and the literal "-1" is used,
		// giving userId -1.
		try {
			uId = user.getName();
		} catch (StorageException ex) {
			ex.printStackTrace();
			uId = "-1";
		}
		// A name that is not a decimal long makes parseLong throw NumberFormatException, so the
		// constructor fails. For example, the name "42" gives userId 42.
		this.userId = Long.parseLong(uId);
		this.tempInforesources = tempInforesources;
		// Создание дерева-голоса лога
		IInforesourceInt logIfIr = (IInforesourceInt) logInforesource;
		// All three header nodes are generated under the log's root, in this order, once per
		// constructed service.
		IConceptGenerator icg = logIfIr.getGenerator().generateFromRoot();
		icg.generateWithValue("время начала", new Date());
		// This generator is kept rather than the concept, because new log records are generated
		// under it.
		logRecordsHeadGenerator = icg.generateCopy("записи");
		// The counter is created with the long value 0 and kept as an editor, so its value can be
		// changed in place as records are added.
		logRecordsTotalCounter = ((IConceptInt) icg.generateWithValue("общее число записей", 0L)).getEditor();
	}

	public IInforesourceGenerator[] getTemps() throws StorageException {
		return tempInforesources;
	}

	public Map<String, IInforesourceGenerator> getTempsMap() throws StorageException {
		return null;
	}

	public Map<String, IInforesource> getProcessedInforesourcesMap() throws StorageException, MasException {
		return null;
	}

	public IInforesourceGenerator getTemp(String paramName) throws StorageException {
		return null;
	}

	public IInforesource getProcessedInforesource(String paramName) throws StorageException, MasException {
		return null;
	}

	public IInforesource getProcessedInforesource(String paramName, Agent agent)
			throws StorageException, MasException {
		return null;
	}

	@Override
	public long getId() {
		return 0;
	}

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
	public void registerAgentInstance(IInforesource agentInstance) throws StorageException {

	}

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

	public long getUserId() {
		return userId;
	}

	/**
	 * Same generator on every call, so records from every caller land under the one "записи" node.
	 */
	@Override
	public IConceptGenerator getLogRecordsHeadGenerator() {
		return logRecordsHeadGenerator;
	}

	public IConceptEditor getLogRecordsTotalCounter() {
		return logRecordsTotalCounter;
	}

	public boolean isViewWaiting() throws StorageException {
		return false;
	}

	public void addViewWaiting() throws StorageException {

	}

	public void decViewWaiting() throws StorageException {

	}

	public void setUiParamsProcessing(IInforesource ifIr) throws StorageException {

	}

	public boolean isUiParamsProcessing() throws StorageException {
		return false;
	}

	public IInforesourceInt getIfIr() throws StorageException {
		return null;
	}

	public IInforesourceInt[] getRunningServiceIfIrsNotInProcess() throws StorageException {
		return null;
	}

	@Override
	public void cleanUi() throws StorageException {

	}

	/**
	 * Returns the live set built in the constructor, not a copy.
	 */
	public Set<Long> getReadIrIds() {
		return readIrIds;
	}

	public Set<Long> getWriteIrIds() {
		return writeIrIds;
	}
}
