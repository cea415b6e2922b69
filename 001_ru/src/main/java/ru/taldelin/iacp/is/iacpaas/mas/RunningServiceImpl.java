/*
 * Tracks one running service instance through its inforesource, a concept graph whose root holds
 * temporary inforesources, agent instances, controller and view links, an activity time, a
 * UI-parameters flag, a view-wait counter, a log and a message queue. Read methods walk named
 * paths under that root to resolve processed inforesources by parameter name and to report UI
 * state. Mutating methods synchronize on a monitor taken from the owning MasFacetImpl, and some
 * also hold the Cache write lock inside it. Log vertices are looked up lazily on first access and
 * then cached in fields.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Subclasses inherit all state handling; every persistent value lives in
 * runningServiceInforesource, so two objects built over the same inforesource see the same flags,
 * counters and links.
 */
abstract class RunningServiceImpl implements IRunningService,IRunningServiceInt{
	protected final MasFacetImpl mas;
	private final IService service;
	private final IConceptInt user;
	private final long userId;
	protected final IInforesourceInt runningServiceInforesource;
	
	
	final byte MAX_LOGS_COUNT = 10;
	/**
	 * Set together with logRecordsTotalCounter by setLogVertices; both stay null when the root has
	 * no "лог" successor.
	 */
	private IConceptGenerator logRecordsHeadGenerator = null;
	private IConceptEditor logRecordsTotalCounter = null;
	/**
	 * Set to true before the lookup runs, so the lookup is attempted at most once per object, even
	 * if it throws or finds nothing.
	 */
	private boolean logVerticesSet = false; 
	/**
	 * Meta names of the root successors holding the UI-parameters flag (uipp) and the view-wait
	 * counter (avwc); cleanUi resets both.
	 */
	private static final String uipp = "UiParams в обработке";
	private static final String avwc = "счетчик ожиданий ответа агенту ВИД";
	/**
	 * Both sets are returned by their getters as the live objects, so callers add to and read from
	 * this exact instance.
	 */
	private final Set<Long> readIrIds = new HashSet<>();
	private final Set<Long> writeIrIds = new HashSet<>();

	/**
	 * Copied from mas.RSlock, so running services created with the same MasFacetImpl synchronize
	 * on one shared monitor.
	 */
	private final Object RSlock;


	RunningServiceImpl(MasFacetImpl mas, IService service, IConcept user, IInforesource runningServiceInforesource) throws StorageException{
		this.service = service;
		this.mas = mas;
		this.runningServiceInforesource = (IInforesourceInt) runningServiceInforesource;
		this.user = (IConceptInt) user;
		String uId;
		try {
			uId = user.getName();
		} catch (StorageException e) {
			e.printStackTrace();
			throw e;
		}
		// The user concept's name must be numeric or this throws NumberFormatException. If reading
		// the name fails, the constructor rethrows it.
		userId = Long.parseLong(uId);
		// Taking the facet's monitor rather than a private one serializes UI-state changes across
		// all services of that facet.
		RSlock = mas.RSlock;
	}
	
	
	/**
	 * Resolves the inforesources attached under "временные инфоресурсы" of this running service
	 * and turns each into a generator.
	 */
	@Override
	public IInforesourceGenerator[] getTemps() throws StorageException {
		return FundUtils.convertToGenerators(
			new InforesourcePathes().getAttachedInforesources(
				runningServiceInforesource,
				"временные инфоресурсы")
		);	
	}
	
	@Override
	public Map<String, IInforesourceGenerator> getTempsMap() throws StorageException {
		return FundUtils.convertToGeneratorsMap(
			new InforesourcePathes().getAttachedInforesourcesMap(
				runningServiceInforesource,
				"временные инфоресурсы")
		);
			

	}
	
	/**
	 * Starts from the temporary inforesources, then merges the service outputs, service inputs,
	 * solver own and solver read-only sets in that order, keyed by parameter name; adderToMap
	 * aborts the whole call on the first name shared by two sets.
	 */
	@Override
	public Map<String, IInforesource> getProcessedInforesourcesMap() throws StorageException, MasException {
		Map<String, IInforesource> collectedIrs = new InforesourcePathes().getAttachedInforesourcesMap(
			runningServiceInforesource,
			"временные инфоресурсы"
		);
		adderToMap(collectedIrs, service.getInforesource(), "выходные инфоресурсы");
		adderToMap(collectedIrs, service.getInforesource(), "входные инфоресурсы");
		adderToMap(collectedIrs, ((ISolverInt)(service.getSolver())).getSolverInforesource(), "собственные инфоресурсы");
		adderToMap(collectedIrs, ((ISolverInt)(service.getSolver())).getSolverInforesource(), "собственные инфоресурсы на чтение");
		return collectedIrs;
	}

	/**
	 * Computes the intersection of the already collected keys and the new keys before adding
	 * anything. Example: collected {"a","b"}, added {"b","c"} gives {"b"}, so a MasException
	 * naming "b" is thrown and "c" is not added; only one clashing name is reported.
	 */
	private void adderToMap(Map<String, IInforesource> collectedIrs, IInforesource softwareIr, String irsSetName) throws StorageException, MasException {
		Set<String> collectedKeys = collectedIrs.keySet();
		Map<String, IInforesource> addedIrs = new InforesourcePathes().getAttachedInforesourcesMap(
			softwareIr,
			irsSetName
		);
		Set<String> repeatedNames;
		if (!(repeatedNames = collectedKeys.stream().filter(addedIrs.keySet()::contains).collect(Collectors.toSet())).isEmpty()){
			throw new MasException("Присутствует совпадающее имя у нескольких параметров инфоресурсов: "+repeatedNames.iterator().next());
		}
		collectedIrs.putAll(addedIrs);
	}
	
	@Override
	public IInforesourceGenerator getTemp(String paramName) throws StorageException {
		IInforesource tempIr = new InforesourcePathes().getAttachedInforesourceByParamName(
			runningServiceInforesource,
			"временные инфоресурсы",
			paramName
		);
		return ((IInforesourceInt)tempIr).getGenerator();
	}
	
	/**
	 * Builds the full merged map on every call, so a name clash anywhere throws even when
	 * paramName itself is unique.
	 */
	@Override
	public IInforesource getProcessedInforesource(String paramName) throws StorageException, MasException{
		return getProcessedInforesourcesMap().get(paramName);
	}

	/**
	 * Works in two phases: first finds the concept declaring paramName in the agent's parameter
	 * description, then searches the running service's temporary, service input and output, and
	 * solver own and read-only parameters for one derived from that concept. Returns null for a
	 * blank name, a missing description, an undeclared name or no match.
	 */
	@Override
	public IInforesource getProcessedInforesource(String paramName, Agent agent) throws StorageException, MasException {
		IInforesource ir = null;
		
		IConceptInt currParamInAgent = null;
		if (paramName == null || "".equals(paramName.trim())){
			return ir;
		}
		
		// Trimming makes " doc " match a declared parameter named "doc".
		paramName = paramName.trim();
		IConceptInt irParamsDescrC = ((IInforesourceInt)agent.getAgentInforesource()).getRoot().getDirectSuccessor("описание параметров для обрабатываемых инфоресурсов");
		if (irParamsDescrC != null){
			IConceptInt subsetC = irParamsDescrC.getDirectSuccessor("только чтение");
			if (subsetC != null){
				for (IConceptInt irParamName: subsetC.getDirectSuccessors()){
					if (irParamName.getName().equals(paramName)) {
						// Each subset loop breaks at its first match, so this check only fires
						// when the name appears in more than one of the three subsets, such as
						// both "только чтение" and "полный доступ".
						if (currParamInAgent != null){
							throw new MasException("В инфоресурсе агента обнаружен повтор имени параметра '"+paramName+"' - все параметры должны именоваться по-разному");
						}
						currParamInAgent = irParamName;
						break;
					}
				}
			}

			subsetC = irParamsDescrC.getDirectSuccessor("полный доступ");
			if (subsetC != null){
				for (IConceptInt irParamName: subsetC.getDirectSuccessors()){
					if (irParamName.getName().equals(paramName)){
						if (currParamInAgent != null){
							throw new MasException("В инфоресурсе агента обнаружен повтор имени параметра '"+paramName+"' - все параметры должны именоваться по-разному");
						}
						currParamInAgent = irParamName;
						break;
					}
				}
			}

			subsetC = irParamsDescrC.getDirectSuccessor("временные");
			if (subsetC != null){
				for (IConceptInt irParamName: subsetC.getDirectSuccessors()){
					if (irParamName.getName().equals(paramName)){
						if (currParamInAgent != null){
							throw new MasException("В инфоресурсе агента обнаружен повтор имени параметра '"+paramName+"' - все параметры должны именоваться по-разному");
						}
						currParamInAgent = irParamName;
						break;
					}
				}
			}

			if (currParamInAgent != null){
				IConceptInt currentProcIrHead = runningServiceInforesource.getRoot();
				//начало поиска во временных ИР
				for (IConceptInt tempParam : currentProcIrHead.getDirectSuccessor("временные инфоресурсы").getDirectSuccessors()){
					// A temporary parameter matches when the concept two original-concept steps
					// above it is the agent's parameter.
					if (tempParam.getOriginalConcept().getOriginalConcept().is(currParamInAgent)){
						return tempParam.getSingleDirectSuccessor().getInforesource();
					}
				}
				//конец поиска во временных ИР
				//начало поиска во входных и выходных ИР Сервиса
				currentProcIrHead = currentProcIrHead.getSingleLinkedSuccessorByPath("сервис");
				for (IConceptInt servParam : currentProcIrHead.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors()){
					// A service parameter points at its solver parameter, which in turn points at
					// the agent parameter; a null second step marks an aggregate solver parameter
					// whose children are compared instead.
					IConcept paramInSolver = servParam.getOriginalConcept();
					IConcept paramInAgent = paramInSolver.getOriginalConcept();
					if (paramInAgent != null){
						if (paramInAgent.is(currParamInAgent)){
							return servParam.getSingleDirectSuccessor().getInforesource();
						}
					}else{
						for (IConcept agregatParamChild : ((IConceptInt)paramInSolver).getDirectSuccessors()){
							if (agregatParamChild.is(currParamInAgent)){
								return servParam.getSingleDirectSuccessor().getInforesource();
							}
						}					
					}
				}
				// Same matching as for inputs; inputs are searched first, so a parameter reachable
				// from both returns the input inforesource.
				for (IConceptInt servParam : currentProcIrHead.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors()){
					IConcept paramInSolver = servParam.getOriginalConcept();
					IConcept paramInAgent = paramInSolver.getOriginalConcept();
					if (paramInAgent != null){
						if (paramInAgent.is(currParamInAgent)){
							return servParam.getSingleDirectSuccessor().getInforesource();
						}
					}else{
						for (IConcept agregatParamChild : ((IConceptInt)paramInSolver).getDirectSuccessors()){
							if (agregatParamChild.is(currParamInAgent)){
								return servParam.getSingleDirectSuccessor().getInforesource();
							}
						}					
					}
				}
				//конец поиска во входных и выходных ИР Сервиса
				//начало поиска в собственных ИР Решателя и собственных ИР Решателя на чтение
				currentProcIrHead = currentProcIrHead.getSingleLinkedSuccessorByPath("решатель");
				for (IConceptInt solvParam : currentProcIrHead.getDirectSuccessor("собственные инфоресурсы").getDirectSuccessors()){
					// Solver parameters sit one step from the agent, so only a single
					// original-concept hop is compared here.
					IConcept paramInAgent = solvParam.getOriginalConcept();
					
					if (paramInAgent != null){
						if (paramInAgent.is(currParamInAgent)){
							return solvParam.getSingleDirectSuccessor().getInforesource();
						}
					}else{
						// For aggregate solver parameters, children with meta "имя параметра" are
						// compared and the result comes from the "Язык ИРУО" successor rather than
						// the single direct successor.
						for (IConcept agregatParamChild : solvParam.getDirectSuccessorsByMeta("имя параметра")){
							if (agregatParamChild.is(currParamInAgent)){
								return solvParam.getDirectSuccessorByMeta("Язык ИРУО").getInforesource();
							}
						}
					}
				}
				for (IConceptInt solvParam : currentProcIrHead.getDirectSuccessor("собственные инфоресурсы на чтение").getDirectSuccessors()){
					IConcept paramInAgent = solvParam.getOriginalConcept();
					
					if (paramInAgent != null){
						if (paramInAgent.is(currParamInAgent)){
							return solvParam.getSingleDirectSuccessor().getInforesource();
						}
					}else{
						for (IConcept agregatParamChild : solvParam.getDirectSuccessorsByMeta("имя параметра")){
							if (agregatParamChild.is(currParamInAgent)){
								return solvParam.getDirectSuccessorByMeta("Язык ИРУО").getInforesource();
							}
						}
					}
				}
				
				//конец поиска в собственных ИР Решателя
			}
		}
		return ir;
	}
	
	@Override
	public long getId(){
		return runningServiceInforesource.getId();
	}
	

	@Override
	public long getRunningServiceInforesourceCode() {
		return runningServiceInforesource.getCode();
	}

	@Override
	public IInforesourceInt getInforesource(){
		return runningServiceInforesource;
	}
	
	@Override
	public final IService getService(){
		return service;
	}

	/**
	 * Lock order is RSlock first, then the Cache write lock; getUiController calls this while
	 * already holding RSlock, which is fine because Java monitors are reentrant.
	 */
	@Override
	public void registerAgentInstance(IInforesource agentInstance) throws StorageException {
		synchronized (RSlock){
			Lock wl = Cache.lock.writeLock();
			wl.lock();
			try{
				IConceptGenerator rsGen = runningServiceInforesource.getGenerator().generateFromRoot();
				IConceptInt aiC = ((IConceptInt)rsGen).getSuccessorByMeta("экземпляры агентов");
				IConceptGenerator aiG;
				// The "экземпляры агентов" container is created on the first registration and
				// reused afterwards.
				if (aiC == null){
					aiG = rsGen.generateCopy("экземпляры агентов");
				} else {
					aiG = aiC.getGenerator();
				}
				// Links through the first outgoing relation of the container's meta concept.
				aiG.generateLink(((IConceptInt)aiG.getMetaConcept()).getOutcomingRelations()[0], agentInstance);
			}finally{
				wl.unlock();
			}
		}
		
	}

	/**
	 * Creates the controller agent instance lazily on first request, registers it, marks it
	 * non-persistent and links it under "экземпляр Контроллер"; later calls return the linked
	 * inforesource.
	 */
	@Override
	public IInforesource getUiController() throws StorageException{
		synchronized (RSlock){
			IConceptGenerator rsGen = runningServiceInforesource.getGenerator().generateFromRoot();
			IConceptInt uici = ((IConceptInt)rsGen).getDirectSuccessor("экземпляр Контроллер");
			if (uici == null){
				IInforesource ucai = service.getSolver().getUiControllerAgentInforesource();
				IInforesourceGenerator agentInstance = mas.createAgentLocalData(ucai);
				// When no local data is created, the solver's controller inforesource is returned
				// and nothing is recorded, so the next call tries again.
				if (agentInstance == null) return ucai;
				registerAgentInstance(agentInstance);
				((IInforesourceInt)agentInstance).resetPersistent();
				rsGen.generateULink("экземпляр Контроллер", agentInstance);
				return agentInstance;
			} else {
				return uici.getDirectSuccessors()[0].getInforesource();
			}
		}
	}
	
	
	/**
	 * Records only the first view; once "экземпляр Вид" exists, later calls change nothing.
	 */
	public void setUiView(AgentPtr agentView) throws StorageException {
		synchronized (RSlock){
			IConceptGenerator cg = runningServiceInforesource.getGenerator().generateFromRoot();
			if (((IConceptInt)cg).getDirectSuccessor("экземпляр Вид") == null){
				cg.generateULink("экземпляр Вид", agentView.getAgentInforesource());
			}
		}
	}
	

	@Override
	public IInforesource getUiView() throws StorageException {
		// Reads without RSlock; returns null until setUiView has run.
		IConcept viewAgentRoot = runningServiceInforesource.getRoot().getSingleLinkedSuccessorByPath("экземпляр Вид");
		if (viewAgentRoot != null){
			return viewAgentRoot.getInforesource();
		}else{
			return null;
		}
	}

	/**
	 * Creates the timestamp concept on first call and overwrites its value on later calls.
	 */
	@Override
	public void updateActivityTime() throws StorageException {
		synchronized (RSlock){
			IConceptGenerator cg = runningServiceInforesource.getGenerator().generateFromRoot();
			IConceptInt updateTime = ((IConceptInt)cg).getDirectSuccessorByMeta("время последней активности");
			if (updateTime == null){
				cg.generateWithValue("время последней активности", new Date());
			}else{
				updateTime.getEditor().setValue(new Date());
			}
		}
	}

	@Override
	public IConceptInt getUser() {
		return user;
	}

	@Override
	public long getUserId() {
		return userId;
	}
	
	/**
	 * Reports true only when the counter exists and is above zero.
	 */
	@Override
	public boolean isViewWaiting() throws StorageException {
		synchronized (RSlock){
			IConceptInt isViewWaitingC = getInforesource().getRoot().getDirectSuccessorByMeta(avwc);
			if (null != isViewWaitingC){
				return ((Long)isViewWaitingC.getValue()) > 0;
			}else{
				return false;
			}
		}
	}

	/**
	 * The counter starts at 1 when first created; each later call adds one, for example absent to
	 * 1, then 2.
	 */
	@Override
	public void addViewWaiting() throws StorageException {
		synchronized (RSlock){
			IConceptInt rsRoot = runningServiceInforesource.getRoot();
			IConceptInt viewWaitingC = rsRoot.getDirectSuccessorByMeta(avwc);
			if (null != viewWaitingC){
				viewWaitingC.getEditor().setValue(((Long)viewWaitingC.getValue())+1);
			}else{
				rsRoot.getGenerator().generateWithValue(avwc, 1);
			}
		}
	}

	/**
	 * Fails when the counter was never created; otherwise subtracts one without a lower bound, so
	 * 0 becomes -1, which isViewWaiting reports as false.
	 */
	@Override
	public void decViewWaiting() throws StorageException {
		synchronized (RSlock){
			IConceptInt rsRoot = runningServiceInforesource.getRoot();
			IConceptInt viewWaitingC = rsRoot.getDirectSuccessorByMeta(avwc);
			if (null == viewWaitingC){
				throw new StorageException("Попытка уменьшить число ожиданий ответа агентом ВИД при отсутствии созданного счётчика");
			}
			viewWaitingC.getEditor().setValue(((Long)viewWaitingC.getValue())-1);
		}
	}

	@Override
	public void setUiParamsProcessing(IInforesource ifIr) throws StorageException {

		synchronized (RSlock){
			// A null argument clears the flag and unlinks the interface structure; a non-null one
			// sets the flag and links the given inforesource.
			boolean isUiProcessing = (ifIr != null);
			IConceptInt isUiParamsProcessedC = getInforesource().getRoot().getDirectSuccessorByMeta(uipp);
			if (null != isUiParamsProcessedC){
				isUiParamsProcessedC.getEditor().setValue(isUiProcessing);
			}else{
				getInforesource().getRoot().getGenerator().generateWithValue(uipp, isUiProcessing);
			}
				IRelationInt[] relsToIfIr = runningServiceInforesource.getRoot().getOutcomingRelationsByMeta("Структура интерфейса");
				// The existing link is removed only when exactly one is present, before the new
				// one is added.
				if (relsToIfIr.length == 1){
					relsToIfIr[0].delete();
				}
				if (isUiProcessing) {
					runningServiceInforesource.getGenerator().generateFromRoot().generateLink("Структура интерфейса", ifIr);
				}
		}
	}
	

	/**
	 * Returns false until setUiParamsProcessing has created the flag.
	 */
	@Override
	public boolean isUiParamsProcessing() throws StorageException {
		synchronized (RSlock){
			IConceptInt isUiParamsProcessedC = getInforesource().getRoot().getDirectSuccessorByMeta(uipp);
			if (null != isUiParamsProcessedC){
				return (Boolean) isUiParamsProcessedC.getValue();
			}
			return false;
		}
	}

	@Override
	public IInforesourceInt getIfIr() throws StorageException {
		synchronized (RSlock){
			IConceptInt ifRoot = runningServiceInforesource.getRoot().getDirectSuccessorByMeta("Структура интерфейса");
			if (ifRoot != null) {
				return (IInforesourceInt) ifRoot.getInforesource();
			}
			return null;
		}
	}
	
	/**
	 * Triggers the one-time lookup; returns null when the running service has no log.
	 */
	@Override
	public IConceptGenerator getLogRecordsHeadGenerator() throws StorageException {
		if (!logVerticesSet) {
			setLogVertices();
		}
		return logRecordsHeadGenerator;
	}
	
	@Override
	public IConceptEditor getLogRecordsTotalCounter() throws StorageException {
		if (!logVerticesSet) {
			setLogVertices();
		}
		return logRecordsTotalCounter;
	}

	/**
	 * Follows "лог" to the log structure inforesource, then takes a generator on its "записи"
	 * vertex and an editor on its record counter.
	 */
	private void setLogVertices() throws StorageException {
		logVerticesSet = true;
		IConceptInt log = runningServiceInforesource.getRoot().getDirectSuccessor("лог");
		if (log != null){
			IConceptInt logRoot = ((IInforesourceInt)log.getDirectSuccessorByMeta("Структура лога").getInforesource()).getRoot(); 
			logRecordsHeadGenerator = logRoot.getDirectSuccessor("записи").getGenerator();
			logRecordsTotalCounter = logRoot.getDirectSuccessorByMeta("общее число записей").getEditor(); 
		}
	}
	
	/**
	 * Returns null when the root has no "запустивший сервис" link, i.e. for a running service
	 * without a parent.
	 */
	IInforesourceInt getParentRunningService() throws StorageException{
		IConceptInt c = runningServiceInforesource.getRoot().getSingleLinkedSuccessorByMetaPath("запустивший сервис");
		return (c != null)?(IInforesourceInt)c.getInforesource():null;
	}

	/**
	 * Holds the Cache read lock while scanning the message queue, collecting the interface
	 * structure of each message built from the "Шаблон Запрос от агента Вид" template found in the
	 * UI folder.
	 */
	@Override
	public IInforesourceInt[] getRunningServiceIfIrsNotInProcess() throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try{
			IConceptInt rsIrRoot = getInforesource().getRoot();
			List<IInforesourceInt> ifIrs = new ArrayList<IInforesourceInt>();
			IInforesource uiParamsTemplate = IacpaasToolboxImpl.get().storage().getInforesource(Pathes.join(Names.UI_FOLDER_FULL_NAME, "Шаблон Запрос от агента Вид"));
			for ( IConceptInt msgRoot : rsIrRoot.getDirectSuccessor("очередь сообщений").getDirectSuccessors() ){
				IInforesourceInt msgIr = (IInforesourceInt) msgRoot.getInforesource();
				if (msgIr.getMetaInforesource().is(uiParamsTemplate)){
					ifIrs.add((IInforesourceInt) msgRoot.getDirectSuccessorByMeta("Структура интерфейса").getInforesource());
				}
			}
			return ifIrs.toArray(new IInforesourceInt[]{});
		}finally{
			rl.unlock();
		}
		
	}
	
	/**
	 * Takes RSlock, then the Cache write lock, matching the order in registerAgentInstance.
	 */
	@Override
	public void cleanUi() throws StorageException {
		synchronized (RSlock){
		Lock wl = Cache.lock.writeLock();
		wl.lock();
		try{
			final IConceptInt runningServC = runningServiceInforesource.getRoot();
			IRelationInt[] relsToIf;
			// Re-queries the relations after each deletion, because deleting changes the list, and
			// loops until none remain.
			while ((relsToIf = runningServC.getOutcomingRelationsByMeta("Структура интерфейса")).length > 0){
				relsToIf[0].delete();
			}

			// Resets the flag and counter only if they exist; cleanUi never creates them.
			IConceptInt uiInProcess = runningServC.getDirectSuccessorByMeta(uipp);
			if (uiInProcess != null){
				uiInProcess.getEditor().setValue(false);
			}

			IConceptInt viewWaitCounter = runningServC.getDirectSuccessorByMeta(avwc);
			if (viewWaitCounter != null){
				viewWaitCounter.getEditor().setValue(0);
			}
		}finally{
			wl.unlock();
		}
		}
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
