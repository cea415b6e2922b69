/*
 * Keeps the stored record of one running service in its inforesource and answers what that service
 * and its agents may work on. The map and lookup methods gather inforesources from three places:
 * the running service's temporary parameters, the launching service's input and output parameters,
 * and the solver's own parameters. The other methods read and change concepts under the record's
 * root: agent instances, the controller and view links, the last-activity time, the view-waiting
 * counter, the UI-params flag and the interface link. Methods that change the record, and several
 * that read it, synchronize on RSlock, which comes from the MAS facet. Some of them also take the
 * Cache read or write lock.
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
 * Subclasses get the facet and the running-service inforesource through the protected fields. All
 * other state is reached through the getters below.
 */
abstract class RunningServiceImpl implements IRunningService, IRunningServiceInt
{

  protected final MasFacetImpl mas;
  private final IService service;
  private final IConceptInt user;
  /**
   * Parsed from the user concept's name. Fixed at construction.
   */
  private final long userId;
  protected final IInforesourceInt runningServiceInforesource;

  final byte MAX_LOGS_COUNT = 10;

  /**
   * Both log fields stay null until setLogVertices runs. They also stay null if the record has no
   * "лог" successor.
   */
  private IConceptGenerator logRecordsHeadGenerator = null;
  private IConceptEditor logRecordsTotalCounter = null;
  /**
   * Set to true before the lookup in setLogVertices, so the lookup runs at most once per object,
   * even if it throws partway.
   */
  private boolean logVerticesSet = false;

  /**
   * Meta name of the boolean flag concept under the record's root, used by setUiParamsProcessing,
   * isUiParamsProcessing and cleanUi.
   */
  private final static String uipp = "UiParams в обработке";
  /**
   * Meta name of the counter concept under the record's root, used by isViewWaiting,
   * addViewWaiting, decViewWaiting and cleanUi.
   */
  private final static String avwc = "счетчик ожиданий ответа агенту ВИД";

  private final Set<Long> readIrIds = new HashSet<>();
  private final Set<Long> writeIrIds = new HashSet<>();

  RunningServiceImpl(MasFacetImpl masFacet, IService service, IConcept user, IInforesource runningServiceInforesource)
  {
    this.service = service;
    this.mas = masFacet;
    this.runningServiceInforesource = (IInforesourceInt) runningServiceInforesource;
    this.user = (IConceptInt) user;
    String uId;
    try
    {
      // If reading the name fails, the fallback "-1" gives a userId of -1. A name that is not a
      // number makes Long.parseLong throw NumberFormatException out of the constructor.
      uId = user.getName();
    }
    catch (StorageException ex)
    {
      ex.printStackTrace();
      uId = "-1";
    }
    this.userId = Long.parseLong(uId);
    // The monitor is the facet's, so every running service built on the same facet synchronizes on
    // one object.
    this.RSlock = masFacet.RSlock;
  }

  public IInforesourceGenerator[] getTemps() throws StorageException
  {
    // Each call reads the attached temporary inforesources again and wraps them as generators, so
    // callers can write to them.
    return FundUtils.convertToGenerators(
        new InforesourcePathes().getAttachedInforesources(runningServiceInforesource, "временные инфоресурсы"));
  }

  public Map<String, IInforesourceGenerator> getTempsMap() throws StorageException
  {
    return FundUtils.convertToGeneratorsMap(
        new InforesourcePathes().getAttachedInforesourcesMap(runningServiceInforesource, "временные инфоресурсы"));
  }

  // Собираются:
  // 1. Собственные ИРы
  // 2. Временные ИРы, переданные ему
  // 4. Входные и выходные ИРы сервиса, запустившего этого агента

  public Map<String, IInforesource> getProcessedInforesourcesMap() throws StorageException, MasException
  {
    // Starts from the temporary parameters. Each adderToMap call then merges one more parameter
    // set and rejects any name already present. Example: a temporary "A" plus a service input "A"
    // throws MasException naming "A".
    Map<String, IInforesource> collectedIrs = new InforesourcePathes().getAttachedInforesourcesMap(runningServiceInforesource,
        "временные инфоресурсы");

    adderToMap(collectedIrs, this.service.getInforesource(), "выходные инфоресурсы");
    adderToMap(collectedIrs, this.service.getInforesource(), "входные инфоресурсы");

    // The solver's own and read-only parameters come from the solver inforesource, not from the
    // running service.
    adderToMap(collectedIrs, ((ISolverInt) this.service.getSolver()).getSolverInforesource(), "собственные инфоресурсы");
    adderToMap(collectedIrs, ((ISolverInt) this.service.getSolver()).getSolverInforesource(), "собственные инфоресурсы на чтение");

    return collectedIrs;
  }

  private void adderToMap(Map<String, IInforesource> collectedIrs, IInforesource softwareIr, String irsSetName)
      throws StorageException, MasException
  {
    // keySet is a live view of collectedIrs. The overlap is checked before putAll, so on a clash
    // nothing from this set is added.
    Set<String> collectedKeys = collectedIrs.keySet();
    Map<String, IInforesource> addedIrs = new InforesourcePathes()
        .getAttachedInforesourcesMap(softwareIr, irsSetName);
    Set<String> repeatedNames;
    // Only one of the clashing names goes into the message, even when several clash.
    if (!(repeatedNames = collectedKeys.stream().filter(addedIrs.keySet()::contains).collect(Collectors.toSet())).isEmpty())
      throw new MasException( "Присутствует совпадающее имя у нескольких параметров инфоресурсов: " + repeatedNames.iterator().next());

    collectedIrs.putAll(addedIrs);
  }

  public IInforesourceGenerator getTemp(String paramName) throws StorageException
  {
    // Looks only among the temporary parameters. Inputs, outputs and solver parameters are not
    // searched here.
    IInforesource tempIr = new InforesourcePathes()
        .getAttachedInforesourceByParamName(runningServiceInforesource, "временные инфоресурсы", paramName);

    return ((IInforesourceInt) tempIr).getGenerator();
  }

  public IInforesource getProcessedInforesource(String paramName) throws StorageException, MasException
  {
    // Rebuilds the whole map on every call, so a duplicate-name MasException can come from any
    // parameter set, even when it involves a different name.
    return getProcessedInforesourcesMap().get(paramName);
  }

  /**
   * Resolves a parameter name as the given agent declares it. It first finds the matching concept
   * in the agent's parameter description. It then walks from the running service to the service
   * and then the solver. It returns the first inforesource whose parameter derives from that
   * concept, or null if there is none.
   */
  public IInforesource getProcessedInforesource(String paramName, Agent agent) throws StorageException, MasException{
    IInforesource ir = null;
    IConceptInt currParamInAgent = null;
    // A null or blank name returns null without reading the agent.
    if (paramName==null || "".equals(paramName.trim())){
      return ir;
    }
    paramName = paramName.trim();
    IConceptInt irParamsDescrC = ((IInforesourceInt)agent.getAgentInforesource()).getRoot().getDirectSuccessor("описание параметров для обрабатываемых инфоресурсов");
    if (irParamsDescrC!=null){
    //Смотрим только на чтение
      IConceptInt subsetC = irParamsDescrC.getDirectSuccessor("только чтение");
      // Within one subset the loop stops at the first match. A repeat is detected only when the
      // name appears in more than one of the three subsets.
      if (subsetC!=null){
        for (IConceptInt irParamName : subsetC.getDirectSuccessors()){
          if (irParamName.getName().equals(paramName)){
            if (currParamInAgent!=null){
              throw new MasException("В инфоресурсе агента обнаружен повтор имени параметра '"+ paramName + "' - все параметры должны именоваться по-разному");
            }
            currParamInAgent = irParamName;
            break;
          }
        }
      }
      subsetC = irParamsDescrC.getDirectSuccessor("полный доступ");
      if (subsetC!=null){
        for (IConceptInt irParamName : subsetC.getDirectSuccessors()){
          if (irParamName.getName().equals(paramName)){
            if (currParamInAgent!=null){
              throw new MasException("В инфоресурсе агента обнаружен повтор имени параметра '"+ paramName + "' - все параметры должны именоваться по-разному");
            }
            currParamInAgent = irParamName;
            break;
          }
        }
      }
      subsetC = irParamsDescrC.getDirectSuccessor("временные");
      if (subsetC!=null){
        for (IConceptInt irParamName : subsetC.getDirectSuccessors()){
          if (irParamName.getName().equals(paramName)){
            if (currParamInAgent!=null){
              throw new MasException("В инфоресурсе агента обнаружен повтор имени параметра '"+ paramName + "' - все параметры должны именоваться по-разному");
            }
            currParamInAgent = irParamName;
            break;
          }
        }
      }
      // With no matching declaration the lookup is skipped and null is returned.
      if (currParamInAgent!=null){
        //Смотрим в Запущенном сервисе
        IConceptInt currentProcIrHead = this.runningServiceInforesource.getRoot();
        // сначала среди временных ИРов
        for (IConceptInt tempParam : currentProcIrHead.getDirectSuccessor("временные инфоресурсы").getDirectSuccessors()){
          // A temporary parameter reaches the agent's parameter through two levels of original
          // concept: running-service parameter, then solver parameter, then agent parameter.
          if (tempParam.getOriginalConcept().getOriginalConcept().is(currParamInAgent)){
            return tempParam.getSingleDirectSuccessor().getInforesource();
          }
        }
        // затем в Сервисе
        currentProcIrHead = currentProcIrHead.getSingleLinkedSuccessorByPath("сервис");

        // Inputs are searched before outputs, so a name matching both resolves to the input.
        for (IConceptInt servParam : currentProcIrHead.getDirectSuccessor("входные инфоресурсы").getDirectSuccessors()){
          IConcept paramInSolver = servParam.getOriginalConcept();
          IConcept paramInAgent = paramInSolver.getOriginalConcept();
          if (paramInAgent!=null){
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
        for (IConceptInt servParam : currentProcIrHead.getDirectSuccessor("выходные инфоресурсы").getDirectSuccessors()){
          IConcept paramInSolver = servParam.getOriginalConcept();
          IConcept paramInAgent = paramInSolver.getOriginalConcept();
          if (paramInAgent!=null){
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

        //Затем в Решателе
        currentProcIrHead = currentProcIrHead.getSingleLinkedSuccessorByPath("решатель");

        for (IConceptInt solvParam : currentProcIrHead.getDirectSuccessor("собственные инфоресурсы").getDirectSuccessors()){
          IConcept paramInAgent = solvParam.getOriginalConcept();
          if (paramInAgent!=null){
            if (paramInAgent.is(currParamInAgent)){
              return solvParam.getSingleDirectSuccessor().getInforesource();
            }
          }else{
            // Aggregate solver parameters list their agent parameters under the "имя параметра"
            // meta. The bound inforesource is found under "Язык ИРУО", not as the single
            // successor.
            for (IConcept agregatParamChild : solvParam.getDirectSuccessorsByMeta("имя параметра")){
              if (agregatParamChild.is(currParamInAgent)){
                return solvParam.getDirectSuccessorByMeta("Язык ИРУО").getInforesource();
              }
            }
          }
        }

        for (IConceptInt solvParam : currentProcIrHead.getDirectSuccessor("собственные инфоресурсы на чтение").getDirectSuccessors()){
          IConcept paramInAgent = solvParam.getOriginalConcept();
          if (paramInAgent!=null){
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
      }
    }
    // Reached only when no declaration matched or no bound inforesource derived from it.
    return ir;
  }

  @Override
  public long getId()
  {
    return this.runningServiceInforesource.getId();
  }

  public long getRunningServiceInforesourceCode()
  {
    return this.runningServiceInforesource.getCode();
  }

  @Override
  public IInforesourceInt getInforesource()
  {
    return this.runningServiceInforesource;
  }

  @Override
  public final IService getService()
  {
    return this.service;
  }

  @Override
  public void registerAgentInstance(IInforesource agentInstance) throws StorageException
  {
    // Takes RSlock first and then the Cache write lock. getUiController calls this while already
    // holding RSlock, which works because Java monitors are reentrant.
    synchronized(this.RSlock)
    {
      Lock wl = Cache.lock.writeLock();
      wl.lock();
      try
      {
        IConceptGenerator rsGen = this.runningServiceInforesource.getGenerator().generateFromRoot();
        IConceptGenerator aiG;
        IConceptInt aiC = ((IConceptInt) rsGen).getSuccessorByMeta("экземпляры агентов");
        // Creates the "экземпляры агентов" container the first time an instance is registered.
        if (aiC == null)
          aiG = rsGen.generateCopy("экземпляры агентов");
        else
          aiG = aiC.getGenerator();
        // Links with the first outgoing relation of the container's meta concept. Each
        // registration adds one more link.
        aiG.generateLink(((IConceptInt)aiG.getMetaConcept()).getOutcomingRelations()[0], agentInstance);
      }
      finally
      {
        wl.unlock();
      }
    }
  }

  /**
   * Creates the controller agent instance lazily on first use and records it under "экземпляр
   * Контроллер". Later calls return the recorded instance.
   */
  public IInforesource getUiController() throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptGenerator rsGen = this.runningServiceInforesource.getGenerator().generateFromRoot();
      IConceptInt uici = ((IConceptInt) rsGen).getDirectSuccessor("экземпляр Контроллер");
      if (uici == null)
      {
        IInforesource ucai = this.service.getSolver().getUiControllerAgentInforesource();
        IInforesourceGenerator agentInstance = mas.createAgentLocalData(ucai);
        // When no local data is created, the controller's own inforesource is returned and nothing
        // is recorded. The next call therefore tries again.
        if (agentInstance == null)
          return ucai;
        this.registerAgentInstance(agentInstance);
        ((IInforesourceInt) agentInstance).resetPersistent();
        rsGen.generateULink("экземпляр Контроллер", agentInstance);
        return agentInstance;
      } else
        return uici.getDirectSuccessors()[0].getInforesource();
    }
  }

  /**
   * Only the first view is recorded. Later calls leave the existing link unchanged.
   */
  public void setUiView(AgentPtr agentView) throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptGenerator cg = this.runningServiceInforesource.getGenerator().generateFromRoot();
      if (((IConceptInt) cg).getDirectSuccessor("экземпляр Вид") == null)
      {
        cg.generateULink("экземпляр Вид", agentView.getAgentInforesource());
      }
    }

  }

  @Override
  public IInforesource getUiView() throws StorageException
  {
    // Reads without RSlock, unlike setUiView.
    IConcept viewAgentRoot = this.runningServiceInforesource.getRoot()
      .getSingleLinkedSuccessorByPath("экземпляр Вид");
    if (viewAgentRoot != null)
    {
      return viewAgentRoot.getInforesource();
    }
    return null;
  }

  @Override
  public void updateActivityTime() throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptGenerator cg = this.runningServiceInforesource.getGenerator().generateFromRoot();
      IConceptInt updateTime = ((IConceptInt) cg).getDirectSuccessorByMeta("время последней активности");
      if (updateTime == null)
      {
        cg.generateWithValue("время последней активности", new Date());
      } else
      {
        updateTime.getEditor().setValue(new Date());
      }
    }
  }

  @Override
  public IConceptInt getUser()
  {
    return this.user;
  }

  public long getUserId()
  {
    return this.userId;
  }

  public boolean isViewWaiting() throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptInt isViewWaitingC = this.getInforesource().getRoot().getDirectSuccessorByMeta(avwc);
      if (null != isViewWaitingC)
      {
        // The view counts as waiting only while the counter is above zero. A missing counter means
        // not waiting.
        return (Long) isViewWaitingC.getValue() > 0;
      } else
        return false;
    }
  }

  public void addViewWaiting() throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptInt rsRoot = this.runningServiceInforesource.getRoot();
      IConceptInt viewWaitingC = rsRoot.getDirectSuccessorByMeta(avwc);
      if (null != viewWaitingC)
      {
        // Increments under RSlock, so concurrent add and dec calls on services of one facet do not
        // interleave.
        viewWaitingC.getEditor().setValue((Long) viewWaitingC.getValue() + 1);
      } else
      {
        rsRoot.getGenerator().generateWithValue(avwc, 1);
      }
    }
  }

  public void decViewWaiting() throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptInt rsRoot = this.runningServiceInforesource.getRoot();
      IConceptInt viewWaitingC = rsRoot.getDirectSuccessorByMeta(avwc);
      if (null != viewWaitingC)
      {
        // There is no lower bound. Extra dec calls drive the counter below zero, and isViewWaiting
        // then reports false until enough add calls bring it above zero again.
        viewWaitingC.getEditor().setValue((Long) viewWaitingC.getValue() - 1);
      } else
      {
        // The counter must have been created by addViewWaiting first.
        throw new StorageException("Попытка уменьшить число ожиданий ответа агентом ВИД при отсутствии созданного счётчика");
      }
    }
  }

  public void setUiParamsProcessing(IInforesource ifIr) throws StorageException
  {
    synchronized(this.RSlock)
    {

      // A non-null ifIr sets the flag and links it as the interface structure. A null ifIr clears
      // the flag and drops the link.
      boolean isUiProcessing = ifIr != null;

      IConceptInt isUiParamsProcessedC = this.getInforesource().getRoot().getDirectSuccessorByMeta(uipp);
      if (null != isUiParamsProcessedC)
      {
        isUiParamsProcessedC.getEditor().setValue(isUiProcessing);
      } else
      {
        this.getInforesource().getRoot().getGenerator().generateWithValue(uipp, isUiProcessing);
      }

      IRelationInt[] relsToIfIr = this.runningServiceInforesource.getRoot()
          .getOutcomingRelationsByMeta("Структура интерфейса");

      // The old link is removed only when exactly one exists. With several, all stay, and a new
      // one is added after them. cleanUi removes them all.
      if (relsToIfIr.length == 1)
      {
        relsToIfIr[0].delete();
      }

      if (isUiProcessing)
        this.runningServiceInforesource.getGenerator().generateFromRoot()
            .generateLink("Структура интерфейса", ifIr);

    }
  }

  public boolean isUiParamsProcessing() throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptInt isUiParamsProcessedC = this.getInforesource().getRoot().getDirectSuccessorByMeta(uipp);
      if (null != isUiParamsProcessedC)
      {
        // The flag is stored as a Boolean by setUiParamsProcessing and cleanUi.
        return (Boolean) isUiParamsProcessedC.getValue();
      }
    }

    // An absent flag means no UI parameters are being processed.
    return false;
  }

  public IInforesourceInt getIfIr() throws StorageException
  {
    synchronized(this.RSlock)
    {
      IConceptInt ifRoot = this.runningServiceInforesource.getRoot()
        .getDirectSuccessorByMeta("Структура интерфейса");
      if (ifRoot != null)
      {
        return (IInforesourceInt) ifRoot.getInforesource();
      }
      return null;
    }
  }

  @Override
  public IConceptGenerator getLogRecordsHeadGenerator() throws StorageException
  {
    // Synchronizes on this object, not on RSlock, so log setup does not contend with the
    // running-service monitor.
    synchronized(this)
    {
      if (!logVerticesSet)
      {
        setLogVertices();
      }
      return logRecordsHeadGenerator;
    }
  }

  public IConceptEditor getLogRecordsTotalCounter() throws StorageException
  {
    synchronized(this)
    {
      if (!logVerticesSet)
      {
        setLogVertices();
      }
      return logRecordsTotalCounter;
    }
  }

  /**
   * Follows "лог" to the log structure inforesource. It then keeps a generator for its "записи"
   * head and an editor for its total-records counter.
   */
  private void setLogVertices() throws  StorageException{
    logVerticesSet = true;
    IConceptInt log = this.runningServiceInforesource.getRoot().getDirectSuccessor("лог");
    if (log != null)
    {
      IConceptInt logRoot = ((IInforesourceInt) log.getDirectSuccessorByMeta("Структура лога").getInforesource()).getRoot();
      logRecordsHeadGenerator = logRoot.getDirectSuccessor("записи").getGenerator();
      logRecordsTotalCounter = logRoot.getDirectSuccessorByMeta("общее число записей").getEditor();
    }
  }

  IInforesourceInt getParentRunningService() throws StorageException
  {
    // Follows the meta path "запустивший сервис". It returns null for a service with no launching
    // service.
    IConceptInt c = this.runningServiceInforesource.getRoot().getSingleLinkedSuccessorByMetaPath(
        "запустивший сервис");
    return c != null ? (IInforesourceInt) c.getInforesource() : null;
  }

  /**
   * Under the Cache read lock, collects the interface inforesources that are attached to queued
   * messages. Only messages built from the view agent's request template are included.
   */
  public IInforesourceInt[] getRunningServiceIfIrsNotInProcess() throws StorageException
  {
    Lock rl = Cache.lock.readLock();
    rl.lock();
    try
    {
      IConceptInt rsIrRoot = this.getInforesource().getRoot();
      List<IInforesourceInt> ifIrs = new ArrayList<>();
      // The template is looked up in storage on each call, under the UI folder.
      IInforesource uiParamsTemplate =
          IacpaasToolboxImpl.get().storage().getInforesource(Pathes.join(new String[]{Names.UI_FOLDER_FULL_NAME, "Шаблон Запрос от агента Вид"}));
      for (IConceptInt msgRoot : rsIrRoot.getDirectSuccessor("очередь сообщений").getDirectSuccessors())
      {
        IInforesourceInt msgIr = (IInforesourceInt) msgRoot.getInforesource();
        // The message is matched by its meta-inforesource, so only messages generated from the
        // template count.
        if (msgIr.getMetaInforesource().is(uiParamsTemplate))
        {
          ifIrs.add((IInforesourceInt) msgRoot.getDirectSuccessorByMeta("Структура интерфейса")
              .getInforesource());
        }
      }
      return ifIrs.toArray(new IInforesourceInt[0]);
    }
    finally
    {
      rl.unlock();
    }
  }

  @Override
  public void cleanUi() throws StorageException
  {
    // Takes only the Cache write lock, not RSlock.
    Lock wl = Cache.lock.writeLock();
    wl.lock();
    try
    {
      IConceptInt runningServC = this.runningServiceInforesource.getRoot();
      IRelationInt[] relsToIf;
      // The relation list is fetched again after each delete until none is left, so every
      // interface link is removed.
      while ((relsToIf = runningServC.getOutcomingRelationsByMeta("Структура интерфейса")).length > 0)
      {
        relsToIf[0].delete();
      }
      IConceptInt uiInProcess = runningServC.getDirectSuccessorByMeta(uipp);
      if (uiInProcess != null)
      {
        // Resets the flag and counter only if they exist. Missing ones are not created.
        uiInProcess.getEditor().setValue(false);
      }
      IConceptInt viewWaitCounter = runningServC.getDirectSuccessorByMeta(avwc);
      if (viewWaitCounter != null)
      {
        viewWaitCounter.getEditor().setValue(0);
      }
    }
    finally
    {
      wl.unlock();
    }
  }

  /**
   * Assigned once in the constructor from the facet. It guards the record-level reads and writes
   * above.
   */
  private final Object RSlock;

  public Set<Long> getReadIrIds()
  {
    // Returns the field itself, so changes made by callers are kept in this object. The same holds
    // for getWriteIrIds.
    return readIrIds;
  }

  public Set<Long> getWriteIrIds()
  {
    return writeIrIds;
  }
}
