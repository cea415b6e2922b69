/*
 * Runs the platform's multi-agent layer on top of the inforesource storage: it resolves agent,
 * message-template and structure inforesources, loads their Java classes through a fresh
 * MasClassLoader and calls the production method that matches a message's class. It also keeps the
 * registry of running services, which are concepts hanging under the all-running-services root,
 * and starts, finds, stops, terminates and resumes them. Structure inforesources are either passed
 * to the constructor or looked up lazily by their full names on first use. Shared state is guarded
 * by the RSlock or systemInforesourcesGuard monitor, taken before the Cache read or write lock and
 * never after it.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.ServiceException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ServiceHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FailureMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.AggregatedIacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * An implementation of the platform.
 *
 */
public class MasFacetImpl extends AggregatedIacpaasToolbox implements MasFacet, MasLauncherFacet, MasServiceFacet {

    /**
     * The logger.
     */
    public static final Logger L = LoggerFactory.getLogger(MasFacetImpl.class);

    // The relation by which all running services hang
    private final IRelation metaRelationForNewRunningService;

    // All running services
    private IConceptGenerator allRunningServices;

    /**
     * Like the fields at 71 to 75, these may be passed as null to the constructor; the matching
     * get...Structure getter then looks the inforesource up by its full name once and keeps it in
     * the field.
     */
    private IInforesourceInt messageTemplateStructure;
    private IInforesourceInt agentStructure;

    // The running service structure
    private IInforesourceInt runningServiceStructure;
    // The message template to write a message for first-started run service
    private final IInforesource initMessageStructure;
    // The message template structure to generate messages that stop services
    private final IInforesource finMessageStructure;
    // The failure message template
    private final IInforesource failureMessageStructure;
    /**
     * Lazily filled the same way as the template and agent structures; uiStructure is held as a
     * plain IInforesource because only getUiStructure reads it.
     */
    private IInforesourceInt logStructure;
    private IInforesource uiStructure;
    private IInforesourceInt serviceStructure;
    private IInforesourceInt solverStructure;
    private IInforesourceInt userStructure;

    /**
     * Monitor for agent restoring and creation, for stopping and for resuming running services;
     * where a Cache lock is also needed it is taken inside this monitor.
     */
    final Object RSlock = new Object();
    /**
     * Monitor used only by runService, so that the access checks, the duplicate scan and the
     * linking of a new running service happen as one step; stopRunningService may take RSlock
     * while it is held.
     */
    final Object systemInforesourcesGuard = new Object();

    // The inforesource of the running service started without a parent service
    private IInforesourceInt rootService;

    /**
     * Takes every structure ready-made so the central node needs no lookups; a null argument
     * defers the lookup to the lazy getters, except for the three final message templates, which
     * have no fallback.
     */
    public MasFacetImpl(IInforesourceGenerator allRunningServicesInforesource,
            IInforesourceInt runningServiceStructure, IInforesourceInt messageTemplateStructure,
            IInforesource initMessageStructure, IInforesource finMessageStructure,
            IInforesource failureMessageStructure, 
            IInforesourceInt agentStructure, IInforesourceInt logStructure, 
            IInforesource uiStructure, IInforesourceInt serviceStructure, IInforesourceInt solverStructure, IInforesourceInt userStructure) throws StorageException {
        // A null generator (a work node) leaves both running-service fields null; getAllRunningServices
        // then looks the inforesource up by its name.
        this.allRunningServices = allRunningServicesInforesource == null ? null : allRunningServicesInforesource.generateFromRoot();
        // The first outgoing relation of the meta-inforesource's root is the meta relation
        // runService passes to generateLink; the meta root needs at least one outgoing relation,
        // otherwise indexing [0] throws ArrayIndexOutOfBoundsException.
        this.metaRelationForNewRunningService = allRunningServicesInforesource == null ? null :
                ((IInforesourceInt)allRunningServicesInforesource.getMetaInforesource()).getRoot().getOutcomingRelations()[0];
        this.agentStructure = agentStructure;
        this.runningServiceStructure = runningServiceStructure;
        this.messageTemplateStructure = messageTemplateStructure;
        this.initMessageStructure = initMessageStructure;
        this.finMessageStructure = finMessageStructure;
        this.failureMessageStructure = failureMessageStructure;
        this.logStructure = logStructure;
        this.uiStructure = uiStructure;
        this.serviceStructure = serviceStructure;
        this.solverStructure = solverStructure;
        this.userStructure = userStructure;
    }
    
    /**
     * Returns an object responsible for infrastructure downloading and launching depending on the run use case.
     *
     * @return an object responsible for infrastructure downloading and launching depending on the run use case
     * @throws ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException if something goes wrong
     */
    public INodeSetLauncher createLauncher() throws PlatformException {
        // The launcher depends on the bootstrap run style and, for separate processes, on whether
        // this process is the central node.
        switch (MasBootstrapper.runStyle) {
            case SEPARATE_PROCESSES:
                if (MasBootstrapper.isCentralNode)
                    return new CentralNodeLauncher(this);
                else
                    return new WorkNodeLauncher(this);
            case SEPARATE_PROCESSES_WITH_AUTORUN:
                // These run styles have no launcher; with assertions off they fall through to the
                // final return of null.
                assert false;
                break;
            case THREADED:
                assert false;
                break;
            case THREADED_WITHOUT_NATIVE:
                // Null service and user are passed here, while prepareStandaloneNodeSetLauncher
                // builds the same launcher with a concrete service and user.
                return new ThreadedStandaloneNodeSetLauncher(this, null, null);
            default:
                assert false;
        }
        // Reached only through the asserted cases above, so callers get null when assertions are
        // disabled.
        return null;
    }

    /**
     * Creates a class loader for the classes described by the given inforesource.
     *
     * @return a class loader
     */
    private ClassLoader getClassLoader(IInforesourceInt classIr) {
        // A new loader is made on each call, parented by the system loader and bound to the given
        // inforesource; dispatch therefore handles a message class and a production parameter
        // class that come from different loaders.
        return new MasClassLoader(ClassLoader.getSystemClassLoader(), classIr);
    }

    /**
     * Восстанавливает агента по указателю на него или на его экземпляр.
     *
     * @param agentPtr       указатель на агента или на экземпляр агента
     * @param runningService запущенный сервис, в котором работает агент
     * @return восстановленный агент
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException
     */
    public Agent restoreAgent(IInforesourceInt agentPtr, IRunningService runningService) throws MasException {
        Agent agent;
        // RSlock is taken before the Cache read lock; createAgentImpl is called with
        // createInstance false, so no write lock is requested while the read lock is held.
        synchronized (RSlock) {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                Agent res;
                try {
                    IInforesourceInt agentIr, localData;
                    // A pointer whose meta is the agent structure is the agent itself; otherwise
                    // the pointer is an agent instance, its meta is the agent, and the pointer
                    // holds the instance's local data.
                    if (agentPtr.getMetaInforesource().is(getAgentStructure())) {
                        // это сам агент
                        agentIr = agentPtr;
                        localData = null;
                    } else {
                        // это экземпляр агента
                        agentIr = (IInforesourceInt) agentPtr.getMetaInforesource();
                        localData = agentPtr;
                    }
                    res = createAgentImpl(agentIr, runningService, false);
                    if (localData != null) {
                        // Only an instance pointer gives the restored agent its local data; for a
                        // bare agent, local stays as the agent constructor left it.
                        res.local = localData.getGenerator();
                    }
                } catch (StorageException ex) {
                    throw new MasException(ex);
                }
                agent = res;
            } finally {
                rl.unlock();
            }
        }
        return agent;
    }

    /**
     * Восстанавливает сообщение.
     *
     * @param <T>
     * @param message указатель на помещённый в хранилище объект сообщения.
     * @return
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException
     */
    <T extends Message> T restoreMessage(IInforesourceInt message) throws MasException {
        // The message's meta-inforesource is its template, which names the message class to load.
        try {
            return restoreMessage((IInforesourceInt) message.getMetaInforesource(), message);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Восстанавливает сообщение по его шаблону.
     *
     * @param <T>
     * @param template
     * @param message
     * @return
     * @throws MasException
     */
    private <T extends Message> T restoreMessage(IInforesourceInt template, IInforesource message) throws MasException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            // If the template has no "внутреннее имя" successor this throws a
            // NullPointerException, which the catch below wraps in a MasException like every other
            // failure.
            String messageInforesourceName = (String) template.getSuccessorByMeta("внутреннее имя").getValue();
            Class<?> messageClass = this.getClassLoader(template)
                    .loadClass(MasUtils.getMessageClassPath(messageInforesourceName));
            // Every message class needs a constructor taking (IInforesource, MasFacet); the cast
            // to T is unchecked, so a wrong T shows up as a ClassCastException at the caller.
            return (T) messageClass.getConstructor(IInforesource.class, MasFacet.class)
                    .newInstance(message, this);
        } catch (Exception ex) {
            throw new MasException(ex);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Creates an agent within a temporary running service built from the given inforesources and dispatches
     * the message to it.
     *
     * @param agentName       the agent we run
     * @param message         the message we give to the agent to process
     * @param inInforesources the inforesources we give to the agent
     * @param tempInforesources the temporary inforesources we give to the agent
     * @param logInforesource one more inforesources we give to the agent
     * @param user            effective user
     * @throws ServiceException if something went wrong in the service
     * @throws MasException     if something went wrong in the platform
     * @throws StorageException if something went wrong in the storage
     */
    public void createAndRunAgentFromSystemAgent(String agentName, Message message, IInforesource[] inInforesources,
            IInforesourceGenerator[] outInforesources, IInforesourceGenerator[] ownInforesources,
            IInforesourceGenerator[] ownReadInforesources, IInforesourceGenerator[] tempInforesources,
            IInforesource logInforesource, IConcept user, RCHolder rch) throws ServiceException, MasException,
            StorageException {
        // The temporary running service only carries the given inforesources, log and user; it is
        // not linked under the running-services root.
        RunAgentTempRunningService ratrs = new RunAgentTempRunningService(inInforesources, outInforesources,
                ownInforesources, ownReadInforesources, tempInforesources, logInforesource, user);
        // The agent path is corrected through the temporary service, an instance is created with
        // createInstance true, and the message is dispatched with no sender; the production's
        // ResultCreator is left in rch.
        dispatch(createAgentImpl(getAgentInforesource(agentName, ratrs), ratrs, true), message, null, rch);
    }

    /**
     * Dispatches the message to the recepient and processes it by the agent's production block.
     *
     * @param agent     the agent-recepient
     * @param message   the message
     * @param sender    the sender of the message
     */
    public void _debug_dispatch(Agent agent, Message message, AgentPtr sender, RCHolder rch) throws MasException {
        // Exposes the private dispatch unchanged for debugging callers.
        dispatch(agent, message, sender, rch);
    }

    private void dispatch(Agent agent, Message message, AgentPtr sender, RCHolder rch) throws MasException {
        try {
            assert message != null;

            // Productions are registered per agent class; when the runtime class has none, the
            // lookup falls back one level to its direct superclass only.
            Map<String, Agent.ProductionDescription> thisAgentProductions = Agent.productionDescriptions.get(agent.getClass());
            if (thisAgentProductions == null) {
                thisAgentProductions = Agent.productionDescriptions.get(agent.getClass().getSuperclass());
            }
            Agent.ProductionDescription pd = null;
            if (thisAgentProductions != null) {
                // The key is Class.toString() of the message, for example "class
                // some.pkg.SomeMessage", so a message class loaded by another loader still finds
                // the same entry.
                pd = thisAgentProductions.get(message.getClass().toString());
            }
            // With no production found, a MasException naming the message, its template and both
            // classes is thrown; reading those names can itself fail, in which case the
            // StorageException is wrapped instead.
            if (pd == null) {
                try {
                    throw new MasException("Не могу найти продукцию для сообщения '"
                            + message.getInforesource().getName() + "' [" + message.getInforesource().getMetaInforesource().getName() + "] "
                            + "(класс: '" + message.getClass() + "') "
                            + "в классе '" + agent.getClass() + "'");
                } catch (StorageException ex) {
                    throw new MasException(ex);
                }
            }

            // A new ResultCreator is built for each dispatch from the production description, with
            // this facet and the agent's running service as arguments.
            ResultCreator rc = (ResultCreator) pd.resultCreator.newInstance(this, agent.runningService);
            // rc is stored in the holder before the production runs, so
            // executeSingleBlockProduction can read it back through rch.getRC() afterwards.
            rch.setRC(rc);
            rc.setSender(sender);

            // для изоляции вызываемого кода
            ClassLoader pbCL = pd.production.getParameterTypes()[0].getClassLoader();
            Message msg;
            // Если класс сообщения загружен другим загрузчиком, пересоздаём сообщение в загрузчике блока продукций
            if (message.getClass().getClassLoader() != pbCL) {
                // Method.invoke would reject a message whose class came from another loader, since
                // it is not an instance of the parameter type; the message is rebuilt from the
                // same inforesource with the class as the production's loader sees it.
                Class newMessageC = pbCL.loadClass(message.getClass().getCanonicalName());
                msg = (Message) newMessageC.getConstructor(IInforesource.class, MasFacet.class)
                        .newInstance(message.getInforesource(), this);
            } else {
                msg = message;
            }

            long start = System.currentTimeMillis();
            L.trace("Запускаю блок продукций агента " + agent.getClass().getSimpleName()
                    + " для обработки сообщения " + msg.getClass().getSimpleName());
            // The production receives the agent as the target and the message and result creator
            // as arguments; the elapsed milliseconds are only logged at trace level.
            pd.production.invoke(agent, msg, rc);
            long end = System.currentTimeMillis();
            L.trace("Работа блока продукций агента " + agent.getClass().getSimpleName()
                    + " с сообщением " + msg.getClass().getSimpleName()
                    + " завершена. Затрачено время: " + (end - start) + " мс.");
        } catch (InstantiationException |
                IllegalAccessException |
                InvocationTargetException |
                ClassNotFoundException |
                NoSuchMethodException e) {
            // For an InvocationTargetException the cause is the exception the production threw, so
            // that cause, not the reflective wrapper, becomes the MasException cause.
            e.printStackTrace();
            throw new MasException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Accepts either an agent or an agent instance: the instance's meta is the agent, so its
     * meta-meta is the agent structure; both checks are assertions only.
     */
    public AgentPtr getAgentPtr(IInforesource agentInforesource) throws MasException {
        try {
            IInforesource agentStructureIr = getAgentStructure();
            assert agentStructureIr != null;
            assert agentInforesource.getMetaInforesource().is(agentStructureIr) || agentInforesource.getMetaInforesource().getMetaInforesource().is(agentStructureIr);
            return new AgentPtr(agentInforesource);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Template inforesources are named "Шаблон " plus the message name inside the folder, for
     * example folder F and name X join F with "Шаблон X".
     */
    String getMessageTemplateName(String folder, String messageTemplateName) {
        return Pathes.join(folder, "Шаблон " + messageTemplateName);
    }

    public IInforesource getMessageTemplate(String folder, String messageTemplateName) throws StorageException {
        String msgTemplateName = getMessageTemplateName(folder, messageTemplateName);
        IInforesourceInt messageTemplateIr = storage().getInforesource(msgTemplateName);
        // The lookup throws if no such inforesource exists; an inforesource found but not built on
        // the message-template structure is rejected with a StorageException.
        if (messageTemplateIr.getMetaInforesource().is(getMessageTemplateStructure())) {
            return messageTemplateIr;
        } else {
            throw new StorageException("Указанный инфоресурс не является шаблоном сообщений: " + msgTemplateName);
        }
    }

    public IInforesource getMessageTemplate(Long templateIrCode) throws StorageException {
        // The caller's code is translated by storage().switchCode before lookup, the same way
        // getAgentInforesource(Long) does it.
        IInforesourceInt messageTemplateIr = storage().getInforesource(
                storage().switchCode(templateIrCode));
        if (messageTemplateIr.getMetaInforesource().is(getMessageTemplateStructure())) {
            return messageTemplateIr;
        } else {
            throw new StorageException("Инфоресурс с указанным кодом не является шаблоном сообщений: " + templateIrCode);
        }
    }

    /**
     * Returns the simple class name from the template's internal name.
     */
    public String getMessageTemplateClassName(IInforesource templateIr) throws StorageException {
        if (templateIr.getMetaInforesource().is(getMessageTemplateStructure())) {
            // присвоение с проверкой
            IConceptInt intName;
            if ((intName = ((IInforesourceInt) templateIr).getSuccessorByMeta("внутреннее имя")) != null) {
                String intNameS = (String) intName.getValue();
                // Keeps the text after the last dot: "a.b.SomeMsg" gives "SomeMsg"; with no dot
                // lastIndexOf returns -1, so the whole string is returned.
                return intNameS.substring(intNameS.lastIndexOf(".") + 1);
            } else {
                throw new StorageException("Указанный инфоресурс шаблона сообщений не имеет внутреннего имени,"
                        + " определяющего имя его класса");
            }
        } else {
            throw new StorageException("Указанный инфоресурс не является шаблоном сообщений");
        }
    }

    /**
     * The name is resolved relative to the running service's service before an instance with fresh
     * local data is made.
     */
    public AgentPtr createAgentInstance(String agentName, IRunningService runningService) throws MasException,
            StorageException {
        return createAgentInstance(getAgentInforesource(agentName, runningService));
    }

    public AgentPtr createAgentInstance(long agentIrCode, IRunningService runningService) throws MasException,
            StorageException {
        return createAgentInstance(getAgentInforesource(agentIrCode));
    }

    public AgentPtr getAgentPtr(String agentName, IRunningService runningService) throws StorageException {
        return new AgentPtr(getAgentInforesource(agentName, runningService));
    }

    /**
     * Создаёт экземпляр агента.
     *
     * @param inforesource выбранный инфоресурс.
     *
     * @return
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException
     * @throws ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException
     */
    private AgentPtr createAgentInstance(IInforesourceInt inforesource) throws MasException, StorageException{
        // createAgentLocalData returns null when the agent declares no local data structure; such
        // an agent cannot have instances.
        IInforesource agentLocalData = createAgentLocalData(inforesource);
        if (agentLocalData == null) {
            throw new MasException("Попытка создать экземпляр агента для "
                    + "агента, не имеющего локальной структуры данных");
        }
        return new AgentPtr(agentLocalData);
    }

    /**
     * Takes the Cache write lock itself, so callers holding only the read lock of a non-upgradable
     * lock must not call it.
     */
    IInforesourceGenerator createAgentLocalData(IInforesource agent) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            IConcept localStructure = ((IInforesourceInt) agent)
                    .getSuccessorByMeta("локальная структура данных");
            // An agent without a "локальная структура данных" successor has no local data, and
            // null is returned.
            if (localStructure == null) {
                return null;
            } else {
                // Генерируем для агента данные - экземпляр описания
                IInforesourceGenerator agentInstanceIr = storage().generateInforesourceFromMetaConcept(
                        UniqueNameGenerator.generateName(), localStructure);
                ((IInforesourceInt) agentInstanceIr).markPersistent();

                ((IInforesourceInt)agentInstanceIr).setSystem(true);
                // The instance is made persistent, marked system and owned by the root of the user
                // entry named "1" under Names.USERS_FOLDER_FULL_NAME, as createMessageByTemplate
                // does for messages.
                IacpaasToolboxImpl.get().fund().setInforesourceOwner(agentInstanceIr,
                        IacpaasToolboxImpl.get().storage().getInforesource(
                                Pathes.join(Names.USERS_FOLDER_FULL_NAME, "1")
                        ).getRoot());
                // The generated inforesource is built from the agent's local structure, so its
                // meta is the agent itself, which restoreAgent relies on to tell instances from
                // agents.
                assert agentInstanceIr.getMetaInforesource().is(agent);
                return agentInstanceIr;
            }
        } finally {
            wl.unlock();
        }
    }

    /**
     * RSlock, then the Cache write lock, is held for the whole creation, including the nested
     * write-lock taking in the private overload and in createAgentLocalData.
     */
    public Agent createAgentImpl(String agentName, IRunningService runningService,
            boolean createInstance) throws PlatformException {
        synchronized (RSlock) {
            Lock wl = Cache.lock.writeLock();
            wl.lock();
            try {
                // With a service, the agent name is resolved relative to it by correctPath;
                // without one the name is used as a full storage path.
                if(null != runningService.getService())
                    return createAgentImpl(storage().getInforesource(
                            ((IServiceInt)runningService.getService()).correctPath(agentName)
                        ), runningService, createInstance);
                return createAgentImpl(storage().getInforesource(agentName), runningService, createInstance);
            } finally {
                wl.unlock();
            }
        }
    }

    /**
     * Loads and constructs the agent class named by the agent's internal name and, on request,
     * gives it a registered instance.
     */
    private Agent createAgentImpl(IInforesourceInt agentInforesource, IRunningService runningService, boolean createInstance) throws StorageException {
        assert runningService != null;
        IConcept agentInternalName = agentInforesource.getSuccessorByMeta("внутреннее имя");
        // The internal name is required because the implementation class path is derived from it.
        if (agentInternalName == null) {
            throw new StorageException("Не удалось загрузить класс агента, так как в его "
                    + "декларативном описании (инфоресурс '" + FundUtils.getInforesourceFullName(agentInforesource) + "') "
                    + "не задано внутреннее имя.");
        }
        String agentFullClassName = MasUtils.getAgentImplClassPath((String) agentInternalName.getValue());
        try {
            // Each agent class needs a constructor taking (IRunningService, IInforesource); the
            // loader is bound to the agent inforesource.
            Class<?> agentClass = this.getClassLoader(agentInforesource).loadClass(agentFullClassName);
            Agent agent = (Agent) agentClass.getConstructor(IRunningService.class, IInforesource.class)
                    .newInstance(runningService, agentInforesource);
            // The write lock is taken again here and once more inside createAgentLocalData while
            // it is already held, so the lock must allow the holding thread to re-enter.
            if (createInstance) {
                Lock wl = Cache.lock.writeLock();
                wl.lock();
                try {
                    L.trace("Попытка зарегистрировать экземпляр? агента " + agentInforesource.getName());
                    agent.local = createAgentLocalData(agentInforesource);
                    // The instance is registered with the running service before resetPersistent
                    // turns it temporary; with no local structure nothing is registered and local
                    // stays null.
                    if (agent.local != null) {
                        ((IRunningServiceInt) runningService).registerAgentInstance(agent.local);
                        L.trace("Зарегистрирован экземпляр агента " + agent.local.getMetaInforesource().getName());
                        ((IInforesourceInt) agent.local).resetPersistent();
                        L.trace("Сделан временным экземпляр агента " + agent.local.getMetaInforesource().getName());
                    }
                } finally {
                    wl.unlock();
                }
            }

            // The agent's mas field is set from the global toolbox, not from this object.
            agent.mas = IacpaasToolboxImpl.get().mas();

            return agent;
        } catch (Exception e) {
            // Every failure, whether class loading, reflection or storage, reaches the caller as a
            // StorageException.
            throw new StorageException(e);
        }
    }

    /**
     * Executes a single block of productions.
     *
     * @param pbi the executed block of productions description
     * @param rch
     * @return the results it created
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException in the case something goes wrong (either in the
     * library, or in the service, or in the platform)
     */
    public ResultCreator executeSingleBlockProduction(ProductionBlockInfo pbi, RCHolder rch)
            throws MasException {
        // Unpacks the stored ids of message, sender, recipient agent and running service.
        return executeSingleBlockProduction(pbi. messageId, pbi. senderPtrId, pbi. agentPtrId, pbi. runningServiceId, rch);
    }

    /**
     * Executes a single block of productions, from the message, from the sender, from the recipient.
     *
     * @param pbi the executed block of productions description
     * @param recepient the recipient (agent)
     * @return the results it created
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException in the case something goes wrong (either in the
     * library, or in the service, or in the platform)
     */
    public ResultCreator executeSingleBlockProduction(ProductionBlockInfo pbi, Agent recepient, RCHolder rch)
            throws MasException {
        // The recipient is already restored, so only the message and sender ids are used.
        return executeSingleBlockProduction(pbi. messageId, pbi. senderPtrId, recepient, rch);
    }

    /**
     * Executes a single block of productions, from the message, from the sender, from the recipient (agent).
     *
     * @param messageId the message ID (in storage) to pass to the productions
     * @param senderPtrId the sender ID (in storage) to pass to the productions
     * @param agentPtrId the recepient ID (in storage) that will be restored and used
     * @param runningServiceId the ID of the running service the recepient works in
     * @return the results it created
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException in the case something goes wrong (either in the
     * library, or in the service, or in the platform)
     */
    public ResultCreator executeSingleBlockProduction(long messageId, long senderPtrId, long agentPtrId,
            long runningServiceId, RCHolder rch)
            throws MasException {
        try {
            // On this path the recipient's running service is a RunningServiceWorkNodeImpl built
            // from its id, not a central-node wrapper.
            Agent recepient = restoreAgent(storage().getInforesource(agentPtrId),
                    new RunningServiceWorkNodeImpl(this, runningServiceId)
            );
            return executeSingleBlockProduction(messageId, senderPtrId, recepient, rch);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Executes a single block of productions, from the message, from the sender, from the recipient.
     *
     * @param messageId the message ID (in storage) to pass to the productions
     * @param senderPtrId the sender ID (in storage) to pass to the productions
     * @param recepient the recipient (agent)
     * @return the results it created
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException in the case something goes wrong (either in the
     * library, or in the service, or in the platform)
     */
    public ResultCreator executeSingleBlockProduction(long messageId, long senderPtrId, Agent recepient, RCHolder rch)
            throws MasException {
        try {
            // The message is restored through its template; the sender is only wrapped as a
            // pointer, with no check that it is an agent.
            Message message = restoreMessage(storage().getInforesource(messageId));
            AgentPtr sender = new AgentPtr(storage().getInforesource(senderPtrId));
            dispatch(recepient, message, sender, rch);
            // Returns the ResultCreator that dispatch stored in rch.
            return rch.getRC();
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Returns the agent inforesource.
     *
     * @param agentName      is the path to the inforesource,
     * @param runningService is the running service to which the agent is bound; can be null
     * @return the agent inforesource
     * @throws StorageException if something goes wrong with the storage (the storage module)
     */
    @Override
    public IInforesourceInt getAgentInforesource(String agentName, IRunningService runningService) throws StorageException {
        // Only a null running service means an unmodified path; a non-null one must return an
        // IServiceInt from getService, or the cast fails.
        IInforesourceInt agentIr = storage().getInforesource(
                runningService == null
                        ? agentName
                        : ((IServiceInt) runningService.getService()).correctPath(agentName)
        );
        // Anything whose meta is not the agent structure, including an agent instance, is
        // rejected.
        if (agentIr.getMetaInforesource().is(getAgentStructure())) {
            return agentIr;
        } else {
            throw new StorageException("Указанный инфоресурс не является агентом: " + agentName);
        }
    }

    @Override
    public IInforesourceInt getAgentInforesource(Long agentIrCode) throws StorageException {
        // Same check as the name-based lookup, but the code first goes through
        // storage().switchCode.
        IInforesourceInt agentIr = storage().getInforesource(
                storage().switchCode(agentIrCode));
        if (agentIr.getMetaInforesource().is(getAgentStructure())) {
            return agentIr;
        } else {
            throw new StorageException("Инфоресурс с указанным кодом не является агентом: " + agentIrCode);
        }
    }

    /**
     * Puts into the storage a message generated by a message template to pass to an agent later.
     *
     * @param template      a message template
     * @return the created message
     * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException if something goes wrong
     */
    public <T extends Message> T createMessageByTemplate(IInforesource template) throws MasException {
        // The new message inforesource is generated persistent from the template's meta generator
        // under a unique name, so each call creates a new stored message.
        try {
            IMetaInforesourceGenerator generatorByMeta = ((IInforesourceInt) template).getGeneratorByMeta();
            IInforesourceGenerator msgIr = generatorByMeta.generatePersistent(UniqueNameGenerator.generateName());

            ((IInforesourceInt)msgIr).setSystem(true);
            // Marked system and owned by the root of the user entry named "1", matching agent
            // instances made by createAgentLocalData.
            IacpaasToolboxImpl.get().fund().setInforesourceOwner(msgIr,
                    IacpaasToolboxImpl.get().storage().getInforesource(
                            Pathes.join(Names.USERS_FOLDER_FULL_NAME, "1")
                    ).getRoot());

            // The message object is instantiated with the template's class, so T must match the
            // class that template names.
            return restoreMessage((IInforesourceInt) template, msgIr);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    @Override
    public IService createService(IInforesource service) {
        // Wraps the inforesource as a ServiceImpl; no check that it really describes a service.
        return new ServiceImpl(service);
    }

    // Строка имеет вид "<пользователь> | <путь к сервису в фонде>"
    @Override
    public IService getService(String userAndService) throws StorageException {
        assert userAndService != null;
        // Takes the text after the first "|": "42 | A / B" gives "A / B"; with no "|" indexOf is
        // -1, so the whole trimmed string is used as the path.
        String servicePathInFund = userAndService
                .substring(userAndService.indexOf("|") + 1)
                .trim();
        return createService(fund()
                .getFundStructureInforesource()
                .getSuccessor(servicePathInFund)
                .getInforesource());
    }

    public IConcept getUser(String userAndService) throws StorageException {
        assert userAndService != null;
        // Takes the text before the first "|": "42 | A / B" gives user "42"; with no "|"
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String userIdStr = userAndService
                .substring(0, userAndService.indexOf("|"))
                .trim();
        // The user is found as a direct successor named by that text under the users folder of the
        // fund structure.
        return fund()
                .getFundStructureInforesource()
                .getRoot()
                .getSuccessor(Names.USERS_FOLDER_FULL_NAME)
                .getDirectSuccessor(userIdStr);
    }

    /**
     * Looked up once by full name and cached; later calls reuse the field.
     */
    public IInforesourceInt getServiceStructure() throws StorageException {
        if (serviceStructure == null) {
            serviceStructure = storage().getInforesource(Names.SERVICE_STRUCTURE_FULL_NAME);
        }
        return serviceStructure;
    }

    public IInforesourceInt getSolverStructure() throws StorageException {
        if (solverStructure == null) {
            solverStructure = storage().getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME);
        }
        return solverStructure;
    }

    /**
     * Set only by the constructor; there is no lazy fallback.
     */
    IInforesource getInitMessageStructure() {
        return this.initMessageStructure;
    }

    public IInforesourceInt getLogStructure() throws StorageException {
        if (logStructure == null) {
            logStructure = storage().getInforesource(Names.LOG_STRUCTURE_FULL_NAME);
        }
        return logStructure;
    }

    public IInforesource getUiStructure() throws StorageException {
        if (uiStructure == null) {
            uiStructure = storage().getInforesource(Names.UI_STRUCTURE_FULL_NAME);
        }
        return uiStructure;
    }

    public IInforesourceInt getUserStructure() throws StorageException {
        if (userStructure == null) {
            userStructure = storage().getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME);
        }
        return userStructure;
    }

    /**
     * A null running service means Names.SYSTEM_AGENT_NAME is used as a full path.
     */
    IInforesource getSystemAgentInforesource() throws StorageException {
        return getAgentInforesource(Names.SYSTEM_AGENT_NAME, null);
    }

    boolean isStopMessage(IInforesource message) throws StorageException {
        // A message is a stop message when its meta is the fin message template passed to the
        // constructor.
        return message.getMetaInforesource().is(getFinMessageStructure());
    }

    /**
     * Checks access, reuses an existing running service of the same service and user or creates
     * and links a new one; a parentless start also becomes the root service.
     */
    IRunningService runService(final IService service, IConcept user, IRunningService parentService) throws ServiceException, MasException {
        assert service != null;
        
        boolean hasRightsToExecute = true;
        String accessError = "";
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        
        RunningServiceCentralNodeImpl runningService;
        // The whole check-then-create sequence runs under this monitor, so two concurrent starts
        // for the same service and user cannot both miss the existing entry and both link new
        // ones.
        synchronized (systemInforesourcesGuard) {
            try {
                // Проверка доступа
                if (!(ff.userHasReadAccessToIr(service.getInforesource(), user))) {
                    hasRightsToExecute = false;
                    accessError = "отсутствует доступ к сервису";
                } else {
                    IInforesourceInt solverIr;
                    // Checks stop at the first failure: read on the service, then on its solver,
                    // then on each input, then write on each output; accessError names the first
                    // missing right.
                    if (!ff.userHasReadAccessToIr(solverIr = ((ISolverInt) service.getSolver()).getSolverInforesource(), user)) {
                        hasRightsToExecute = false;
                        accessError = "отсутствует доступ к решателю '" + solverIr.getName() + "'";
                    } else {
                        for (IInforesource inIr : service.getInputs()) {
                            if (!ff.userHasReadAccessToIr(inIr, user)) {
                                hasRightsToExecute = false;
                                accessError = "отсутствует доступ к входному ЕХ '" + inIr.getName() + "'";
                                break;
                            }
                        }
                        // Outputs are checked only while all previous checks passed, so
                        // accessError keeps the first failure.
                        if (hasRightsToExecute)
                        for (IInforesource outIr : service.getOutputs()) {
                            if (!ff.userHasWriteAccessToIr(outIr, user)) {
                                hasRightsToExecute = false;
                                accessError = "отсутствует полный доступ к выходному ЕХ '" + outIr.getName() + "'";
                                break;
                            }
                        }
                    }
                }
                // null here means no existing running service for this service and user has been
                // found yet.
                runningService = null;
                // Проверка существования запущенного сервиса у того же пользователя
                for (IConceptInt c : ((IConceptInt) getAllRunningServices()).getDirectSuccessors()) {
                    // A match needs the same service root and the same user; a service running for
                    // another user does not count.
                    if (((IServiceInt) service).getRoot()
                            .is(c.getSingleLinkedSuccessorByPath("сервис"))
                            && user.is(c.getSingleLinkedSuccessorByPath("пользователь"))) {
                        L.trace("Сервис уже запущен - оборачиваю его ИР в объект класса RunningServiceCentralNodeImpl");
                        runningService = new RunningServiceCentralNodeImpl(this, c);
                        // An already running service whose user has lost a right is stopped, with
                        // a failure reason recorded, before the exception is thrown.
                        if (!hasRightsToExecute) {
                            L.trace("Нет прав на работу с сервисом - останавливаю");
                            stopRunningService(runningService, new Date(), 
                                    "StorageAccessException", "Сервис остановлен в связи с потерей/изменением прав доступа к его компоненту", "");
                            throw new ServiceException(accessError);
                        }
                        break;
                    }
                }
                // With no existing entry and missing rights, nothing is created and only the
                // exception is thrown.
                if (runningService == null) {
                    L.trace("Сервис ещё не был запущен");
                    if (!hasRightsToExecute) {
                        L.trace("Нет прав на работу с сервисом - не запускаю");
                        throw new ServiceException(accessError);
                    } else {
                        // The new running-service inforesource is built from the running-service
                        // structure and then linked under the all-running-services root by the
                        // constructor's meta relation, which makes it visible to the scans below.
                        L.trace("Запускаю новый сервис");
                        // Создаём ИР для запускаемого сервиса
                        runningService = new RunningServiceCentralNodeImpl(this, service, user, parentService,
                                getRunningServiceStructure());
                        // Привязываем запускаемый сервис к остальным запущенным с помощью метаотношения
                        this.getAllRunningServices().generateLink(
                                metaRelationForNewRunningService, runningService.getInforesource());
                    }
                }
                // Both reused and new running services become the root service when started
                // without a parent, and getRootService depends on this.
                if (parentService == null) {
                    rootService = runningService.getInforesource();
                }
            } catch (StorageException ex) {
                throw new ServiceException(ex);
            }
        }
        return runningService;
    }

    /**
     * A linear scan of the root's direct successors; true if any running-service inforesource has
     * the given id.
     */
    public boolean getRunningServiceStatus(long runningServiceId) throws ServiceException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            for (IConcept runningService : ((IConceptInt) getAllRunningServices()).getDirectSuccessors()) {
                if (runningService.getInforesource().is(runningServiceId)) {
                    return true;
                }
            }
        } catch (StorageException ex) {
            throw new ServiceException(ex);
        } finally {
            rl.unlock();
        }
        return false;
    }

    /**
     * Returns a central-node wrapper for the matching entry, or null when no running service has
     * that id.
     */
    IRunningService getRunningService(long runningServiceId) throws ServiceException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            for (IConceptInt runningService : ((IConceptInt) getAllRunningServices()).getDirectSuccessors()) {
                IInforesource runningServiceIr = runningService.getInforesource();
                if (runningServiceIr.is(runningServiceId)) {
                    return new RunningServiceCentralNodeImpl(this, runningService);
                }
            }
        } catch (StorageException ex) {
            throw new ServiceException(ex);
        } finally {
            rl.unlock();
        }
        return null;
    }

    /*
     * Возвращает запущенный сервис, следующий (по кругу) за указанным, или первый, если указанный не найден
     */
    IRunningServiceInt getNextRunningService(IRunningServiceInt rs)
            throws StorageException {
        // Round-robin choice over the registry; with no running services null is returned.
        IConceptInt[] servs = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();

        if (servs.length == 0) {
            return null;
        }
        if (rs != null) {
            for (int i = 0; i < servs.length; i++) {
                if (servs[i].getInforesource().is(rs.getInforesource())) {
                    // The index wraps: with three running services and rs at index 2, (2 + 1) % 3
                    // gives 0, the first one; if rs is not found the first one is returned.
                    return new RunningServiceCentralNodeImpl(this, servs[(i + 1) % servs.length]);
                }
            }
        }
        return new RunningServiceCentralNodeImpl(this, servs[0]);
    }

    /**
     * Stops at most one running service: the first whose service and user match; it returns false
     * on an empty registry or a null argument.
     */
    public boolean stopRunningServiceIfPresent(IConceptInt serviceIrRoot, IConceptInt user) throws StorageException {
        synchronized (RSlock) {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                IConceptInt[] servs = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
                if (servs.length == 0) {
                    return false;
                }

                // Останавливаем сервис, если он уже запущен у того же пользователя
                if (serviceIrRoot != null && user != null) {
                    for (IConceptInt serv : servs) {
                        IInforesourceInt rsIr =  (IInforesourceInt)serv.getInforesource();
                        if (rsIr.getSingleLinkedSuccessorByPath("сервис").is(serviceIrRoot)
                                && rsIr.getSingleLinkedSuccessorByPath("пользователь").is(user)) {
                            // stopRunningService takes RSlock again; Java monitors are reentrant,
                            // so holding it here does not block.
                            stopRunningService(rsIr.getId());
                            return true;
                        }
                    }
                }
                return false;
            } finally {
                rl.unlock();
            }
        }
    }

    /**
     * Wraps the root of the inforesource with that id as a central-node running service before
     * marking it stopping.
     */
    IRunningService stopRunningService(long rsId) throws StorageException {
        return stopRunningService(
                new RunningServiceCentralNodeImpl(this, 
                IacpaasToolboxImpl.get().storage().getInforesource(rsId).getRoot()
                )
        );
    }

    /**
     * Останавливает работу сервиса.
     *
     * @param rs останавливаемый запущенный сервис
     * @throws ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException
     */
    IRunningServiceInt stopRunningService(IRunningServiceInt rs) throws StorageException {
        // A normal stop: all failure details are null.
        return stopRunningService(rs, null, null, null, null);
    }

    IRunningServiceInt stopRunningService(IRunningServiceInt rs,
                                          Date failureDate, String failureException, String failureMessage, String failureStackTrace)
            throws StorageException {
        // Stopping only sets the stopping state with the failure details; rs must be a
        // RunningServiceCentralNodeImpl or the cast fails, and the same object is returned.
        synchronized (RSlock) {
            ((RunningServiceCentralNodeImpl)rs).
                setStopping(failureDate, failureException, failureMessage, failureStackTrace);
        }

        return rs;
    }

    /**
     * Удаляет запущенный сервис вместе с его временными инфоресурсами и экземплярами агентов.
     */
    void terminateRunningService(long runningServiceId) throws StorageException {
        // Runs under the write lock; the relations into temporary inforesources and non-"Вид"
        // agent instances are deleted, and finally the link from the running-services root to this
        // service is deleted.
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            IConceptInt runningServC = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId).getRoot();
            IConceptInt servC = runningServC.getSingleLinkedSuccessorByPath("сервис");
            if (servC == null) {
                L.trace("Terminating running service '" + runningServC.getName()
                        + "' without service from user " + UserUtils.getUserNameAndEmailAsString(
                        runningServC.getSingleLinkedSuccessorByPath("пользователь")) + " ...");
            } else {
                L.trace("Terminating running service with service '" + servC.getName()
                        + "' from user " + UserUtils.getUserNameAndEmailAsString(
                        runningServC.getSingleLinkedSuccessorByPath("пользователь")) + " ...");
            }
            IInforesourceInt tempIr;
            // Удаляем входящие отношения на понятия временных инфоресурсов
            for (IConceptInt tempIrRoot : runningServC.getDirectSuccessor("временные инфоресурсы").getDirectSuccessors()) {
                tempIr = (IInforesourceInt) tempIrRoot.getInforesource();
                // Every relation coming into any concept of a temporary inforesource is deleted
                // through the Cache, not only the one from the running service.
                for (IConceptInt c : tempIr.getAllConcepts()) {
                    for (IRelationInt r : c.getIncomingRelations(false)) {
                        Cache.getInstance().deleteRelation(1L, r.getId());
                    }
                }
            }
            // Удаляем экземпляры агентов; экземпляр агента Вид только отвязываем
            IConceptInt viewAgentRoot = runningServC.getSingleLinkedSuccessorByPath("экземпляр Вид");
            IInforesource viewAgentIr = null;
            // The instance linked by "экземпляр Вид" may be absent, in which case viewAgentIr
            // stays null.
            if (viewAgentRoot != null)
                viewAgentIr = viewAgentRoot.getInforesource();
            for (IRelationInt relToAgentPtrIrRoot : runningServC.getDirectSuccessor("экземпляры агентов").getOutcomingRelations()) {
                IInforesource agentPtrIr = relToAgentPtrIrRoot.getEnd().getInforesource();
                // Non-"Вид" instances lose every incoming relation into their concepts.
                if (!agentPtrIr.is(viewAgentIr)) {
                    for (IConceptInt c : ((IInforesourceInt) agentPtrIr).getAllConcepts()) {
                        for (IRelationInt r : c.getIncomingRelations(false)) {
                            Cache.getInstance().deleteRelation(1L, r.getId());
                        }
                    }
                } else {
                    // For the "Вид" instance only the relation from this running service is
                    // deleted, so relations from elsewhere into it remain.
                    relToAgentPtrIrRoot.delete();
                }
            }
            ((IConceptInt) allRunningServices).getOutcomingRelation(runningServC).delete();
        } finally {
            wl.unlock();
        }
    }

    /**
     * Decides for one stored running service whether it is stopped or resumed; RSlock then the
     * write lock cover the whole decision.
     */
    void resumeRunningService(long runningServiceId) throws StorageException {
        synchronized (RSlock) {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            IInforesourceInt runningServiceIr = sf.getInforesource(runningServiceId);
            IConceptInt runningServiceRoot = runningServiceIr.getRoot();
            IConceptInt elemsInProcessHead = runningServiceRoot.getDirectSuccessor(
                    "элементы очереди сообщений в обработке");
            IConceptInt msgsQueue = runningServiceRoot.getDirectSuccessor("очередь сообщений");
            IService service = new ServiceImpl(
                    runningServiceRoot.getSingleLinkedSuccessorByPath("сервис").getInforesource()
            );
            IConcept initialService = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot()
                    .getSuccessor(
                            Pathes.join(
                                    "Платформа IACPaaS", "Административная система", "Запуск Административной Системы"
                            )
                    );
            // Finds the running service of the "Запуск Административной Системы" service; if
            // several match the last one wins, and 0 remains if none does.
            long initialRunningServiceId = 0;
            for (IConceptInt rs : sf.getInforesource("Платформа IACPaaS / Ядро платформы / Работающие сервисы").getRoot().getDirectSuccessors()) {
                if (rs.getSingleLinkedSuccessorByPath("сервис").is(initialService)) {
                    initialRunningServiceId = ((IInforesourceInt) rs.getInforesource()).getId();
                }
            }
            // Stopped when it was processing messages, or its queue is non-empty and its solver
            // has an interface controller, but never the initial service: for example, two
            // in-process elements give a stop, while a non-empty queue with no interface
            // controller gives a resume.
            if (
                    // Есть сообщения в обработке
                    (elemsInProcessHead.getOutcomingRelations().length > 0
                    // или очередь не пуста у решателя с интерфейсным контроллером
                    || (msgsQueue.getOutcomingRelations().length > 0
                        && (((ISolverInt) service.getSolver()).getSolverInforesource().getRoot()
                            .getDirectSuccessor("интерфейсный контроллер").getOutcomingRelations().length > 0
                    )))

                    // Кроме начального запущенного сервиса
                    && !runningServiceIr.is(initialRunningServiceId)
            ) {
                L.trace("Terminating old running service '" + service.getName()
                        + "' (" + UserUtils.getUserNameAndEmailAsString(
                        runningServiceRoot.getSingleLinkedSuccessorByPath("пользователь")) + ")");
                (
                        new RunningServiceCentralNodeImpl(this, runningServiceRoot)
                ).cleanInProcessingElems();
                // In-process elements are cleaned before the running service is marked stopping.
                stopRunningService(runningServiceId);
            } else {
                L.trace("Resuming old running service '" + service.getName()
                        + "' (" + UserUtils.getUserNameAndEmailAsString(
                        runningServiceRoot.getSingleLinkedSuccessorByPath("пользователь")) + ")");


                IRunningServiceInt rService = new RunningServiceCentralNodeImpl(this, runningServiceRoot);
                // The running service's UI is cleaned before its queue is touched.
                rService.cleanUi();
                // Удаляем элементы очереди в обработке
                IRelationInt[] relsToElemsInProcess;
                // The relation list is read again after each deletion until it is empty, so the
                // loop never works on an array that deletions have made stale.
                while ((relsToElemsInProcess = elemsInProcessHead.getOutcomingRelations()).length > 0)
                    relsToElemsInProcess[0].delete();

                // Удаляем из очереди старые запросы от агента Вид
                boolean doClean = true;
                // Each deletion breaks out of the for loop and the scan restarts on a fresh
                // relation array; the loop ends after a pass that deletes nothing, which removes
                // every queued message built from the "Шаблон Запрос от агента Вид" template.
                while(doClean) {
                    doClean = false;
                    for(IRelationInt relFromMsgsQueue : msgsQueue.getOutcomingRelations()) {
                        if (((IConceptInt) relFromMsgsQueue.getEnd())
                                .getDirectSuccessorByMeta("Структура шаблона сообщения")
                                .getInforesource().getMetaInforesource().is(
                                    sf.getInforesource(Pathes.join(Names.UI_FOLDER_FULL_NAME,
                                            "Шаблон Запрос от агента Вид"))	)) {
                            doClean = true;
                            relFromMsgsQueue.delete();
                            break;
                        }
                    }
                }
            }
        } finally {
            wl.unlock();
        }
        }
    }

    /**
     * Resolves the solver by its storage path and delegates.
     */
    IRunningServiceInt[] getRunningServices(String solverName, IConcept user)
            throws StorageException {
        // An empty or null name yields null rather than an empty array.
        if (solverName == null || solverName.length() == 0) {
            return null;
        }
        IInforesourceInt solverIr;
        try {
            solverIr = storage().getInforesource(solverName);
        } catch (StorageInforesourceNotFoundException ex) {
            // An unknown solver path also yields null; other storage errors propagate.
            return null;
        }
        return getRunningServices(solverIr, user);
    }

    /**
     * Returns the running services of the solver for the user, as a trimmed copy that is empty,
     * not null, when none match.
     */
    public IRunningServiceInt[] getRunningServices(IInforesource solverIr, IConcept user)
            throws StorageException {
        assert solverIr != null;

        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] arsRoots = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
            IRunningServiceInt[] result = new IRunningServiceInt[arsRoots.length];

            int resultCount = 0;

            RunningServiceCentralNodeImpl runningService;
            IService service;
            IConceptInt runningServiceUser;
            IInforesourceInt rsSolver;

            for (IConceptInt rsRoot : arsRoots) {
                runningService = new RunningServiceCentralNodeImpl(this, rsRoot);

                service = runningService.getService();

                // Берём пользователя из ИР запущенного сервиса, и сравниваем с контролируемым пользователем
                runningServiceUser = rsRoot.getSingleLinkedSuccessorByPath("пользователь");

                // Решатель запущенного сервиса
                rsSolver = null;
                // A NullPointerException while reading the solver leaves rsSolver null, and the
                // entry is compared with that null value.
                try {
                    rsSolver = ((ISolverInt) service.getSolver()).getSolverInforesource();
                } catch (NullPointerException e) {

                }

                // Matches by solver and either the same user or, for the user named "1", the
                // solver whose full name is "Платформа IACPaaS / Административная система /
                // Административная система (решатель)" built by Pathes.join.
                if (solverIr.is(rsSolver)
                        && (
                        (runningServiceUser.is(user))
                        || ("1".equals(runningServiceUser.getName())
                        && Pathes.join(
                        "Платформа IACPaaS",
                        "Административная система",
                        "Административная система (решатель)"
                )
                        .equals(FundUtils.getInforesourceFullName(rsSolver))))) {
                    result[resultCount++] = runningService;
                }
            }

            // result was sized for every running service; only the first resultCount slots are
            // copied out.
            return ArrayUtils.subarray(result, 0, resultCount);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Unlike the solver-based overload, this one returns null when no running service uses the
     * service.
     */
    public IRunningService[] getRunningServices(IInforesource serviceIr)
            throws StorageException {
        assert serviceIr != null;

        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] arsRoots = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
            IRunningService[] result = new IRunningService[arsRoots.length];

            int resultCount = 0;

            RunningServiceCentralNodeImpl runningService;
            IService service;

            for (IConceptInt rsRoot : arsRoots) {
                runningService = new RunningServiceCentralNodeImpl(this, rsRoot);

                service = runningService.getService();

                if (service.getInforesource().is(serviceIr)) {
                    result[resultCount++] = runningService;
                }
            }
            return resultCount == 0
                    ? null
                    : ArrayUtils.subarray(result, 0, resultCount);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Returns all running services of one user; the trimmed array is empty when there are none.
     */
    public IRunningService[] getRunningServices(IConcept user)
            throws StorageException {
        assert user != null;

        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] arsRoots = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
            IRunningService[] result = new IRunningService[arsRoots.length];
            int resultCount = 0;

            RunningServiceCentralNodeImpl runningService;

            IConceptInt runningServiceUser;

            for (IConceptInt rsRoot : arsRoots) {
                runningService = new RunningServiceCentralNodeImpl(this, rsRoot);

                runningServiceUser = rsRoot.getSingleLinkedSuccessorByPath("пользователь");

                if (runningServiceUser.is(user)) {
                    result[resultCount++] = runningService;
                }
            }
            return ArrayUtils.subarray(result, 0, resultCount);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Valid only after runService has started a running service without a parent.
     */
    IRunningServiceInt getRootService() throws StorageException {
        assert rootService != null;
        return new RunningServiceCentralNodeImpl(this, rootService.getRoot());
    }

    public void cleanAllRunningServices() throws StorageException {
        L.info("Terminate all running services...");
        // The relation array is read once before the loop, so the deletions done by
        // terminateRunningService do not disturb the iteration; a garbage collection pass follows.
        for (IRelationInt rs : ((IConceptInt) getAllRunningServices())
                .getOutcomingRelations()) {
            terminateRunningService(((IInforesourceInt) rs.getEnd().getInforesource()).getId());
        }
        storage().collectGarbage(true);
        L.info("... done!");
    }

    /**
     * Each registered running service is resumed or stopped in turn, then a garbage collection
     * pass runs.
     */
    public void resumeAllRunningServices() throws StorageException {
        L.info("Resume all running services...");
        for (IRelationInt rs : ((IConceptInt) getAllRunningServices())
                .getOutcomingRelations()) {
            resumeRunningService(((IInforesourceInt) rs.getEnd().getInforesource()).getId());
        }
        storage().collectGarbage(true);
        L.info("... done!");
    }

    /**
     * Same as getAgentPtr(String, IRunningService), only with ServiceException in its throws
     * clause.
     */
    AgentPtr _debug_createAgentPtr(String agentName, IRunningService runningService) throws ServiceException, StorageException {
        return new AgentPtr(getAgentInforesource(agentName, runningService));
    }

    /**
     * Template lookup failures surface as MasException.
     */
    Message _debug_createMessageByTemplate(String folder, String templateMessageName) throws MasException {
        try {
            return createMessageByTemplate(getMessageTemplate(folder, templateMessageName));
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Grants the needed rights first, then builds a running service with no parent; no link from
     * the running-services root is generated for it.
     */
    IRunningService _debug_initService(IService service, IConcept user) throws PlatformException {
        grantAccessToServiceAndComponents(user, service);
        IRunningService rs = new RunningServiceCentralNodeImpl(this, service, user, null, getRunningServiceStructure());

        return rs;
    }

    Agent _debug_createAgentImpl(String agentName) throws PlatformException {
        // The stub running service supports just what createAgentImpl needs; most other methods
        // throw "Не реализовано!".
        return createAgentImpl(agentName, new IRunningServiceInt() {
            public IInforesourceGenerator[] getTemps() throws StorageException {
                throw new StorageException("Не реализовано!");
            }

            public Map<String, IInforesourceGenerator> getTempsMap() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public Map<String, IInforesource> getProcessedInforesourcesMap() throws StorageException, MasException {
                throw new RuntimeException("Не реализовано!");
            }

            public IInforesourceGenerator getTemp(String paramName) throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public IInforesource getProcessedInforesource(String paramName) throws StorageException, MasException {
                throw new RuntimeException("Не реализовано!");
            }

            public IInforesource getProcessedInforesource(String paramName, Agent agent) throws StorageException, MasException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IConceptInt getUser() {
                throw new RuntimeException("Не реализовано!");
            }

            public long getUserId() {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public long getId() {
                throw new RuntimeException("Не реализовано!");
            }

            public long getRunningServiceInforesourceCode() {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IInforesourceInt getInforesource() {
                // createAgentImpl does not read the running service's inforesource on this path.
                return null;
            }

            @Override
            public IService getService() {
                // getService returns a non-null service, so createAgentImpl(String) calls
                // correctPath, which returns the name unchanged.
                return new IServiceInt() {
                    @Override
                    public IInforesource getInforesource() {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public String correctPath(String path) throws StorageException {
                        return path;
                    }

                    public String getDefaultPath() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public IConcept getRoot() {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public IInforesource[] getInputs() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    public Map<String, IInforesource> getInputsMap() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    public IInforesource getInput(String paramName) throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public IInforesourceGenerator[] getOutputs() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    public Map<String, IInforesourceGenerator> getOutputsMap() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    public IInforesourceGenerator getOutput(String paramName) throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public ISolver getSolver() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public String getName() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    public String getReadyToRunError(IConcept user, boolean prepareToStart) throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }
                };
            }

            // With createInstance true an instance is still created and made temporary, but this
            // no-op leaves it unregistered.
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

            @Override
            public IConceptGenerator getLogRecordsHeadGenerator() throws StorageException {
                return null;
            }

            public IConceptEditor getLogRecordsTotalCounter() throws StorageException {
                return null;
            }

            public void addViewWaiting() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public void decViewWaiting() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public void setUiParamsProcessing(IInforesource ifIr) throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public boolean isViewWaiting() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public boolean isUiParamsProcessing() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public IInforesourceInt getIfIr() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public IInforesourceInt[] getRunningServiceIfIrsNotInProcess() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public void cleanUi() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            public Set<Long> getReadIrIds() {
                throw new RuntimeException("Не реализовано!");
            }

            public Set<Long> getWriteIrIds() {
                throw new RuntimeException("Не реализовано!");
            }
        }, true);
    }

    Message _debug_restoreMessage(IInforesourceInt message) throws MasException {
        return restoreMessage(message);
    }

    /**
     * Returns an object responsible for launching the service in a standalone threaded node set.
     *
     * @param service the service to run
     * @param user    the user who initiated starting the service
     * @return an object responsible for launching the service
     */
    public INodeSetLauncher prepareStandaloneNodeSetLauncher(IService service, IConcept user) throws PlatformException {
        // Binds the threaded standalone launcher to a concrete service and user.
        return new ThreadedStandaloneNodeSetLauncher(this, service, user);
    }

    /**
     * The failure template's internal name must name FailureMessage or a subclass, or the cast
     * fails.
     */
    FailureMessage createFailureMessage(Date failureDate, String failureException, String failureMessage, String failureStackTrace) throws MasException {
        try {
            return ((FailureMessage) createMessageByTemplate(getFailureMessageStructure()))
                    .setFailureInfo(failureDate, failureException, failureMessage, failureStackTrace);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    ServiceHasFinishedMessage createServiceHasFinishedMessage() throws MasException {
        try {
            // The template is looked up by path on every call, unlike the failure template held in
            // a field.
            return ((ServiceHasFinishedMessage) createMessageByTemplate(getServiceHasFinishedMessageStructure()))
                    .setSuccessful();
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Cached after the first lookup; agent checks throughout compare metas against this
     * inforesource.
     */
    public IInforesourceInt getAgentStructure() throws StorageException {

        if(agentStructure == null) {
            agentStructure = storage().getInforesource(Names.AGENT_STRUCTURE_FULL_NAME);
        }
        return agentStructure;
    }

    /**
     * On a work node the constructor leaves this null, and the first call generates from the root
     * of the inforesource found by Names.ALL_RUNNING_SERVICES_FULL_NAME.
     */
    private IConceptGenerator getAllRunningServices() throws StorageException {
        if (allRunningServices == null) {
            allRunningServices = storage().getInforesource(Names.ALL_RUNNING_SERVICES_FULL_NAME).getGenerator().generateFromRoot();
        }
        return allRunningServices;
    }

    /**
     * Cached after the first lookup; runService and _debug_initService build new running services
     * from it.
     */
    public IInforesourceInt getRunningServiceStructure() throws StorageException {
        if (runningServiceStructure == null) {
            runningServiceStructure = storage().getInforesource(Names.RUNNING_SERVICE_STRUCTURE_FULL_NAME);
        }
        return runningServiceStructure;
    }

    /**
     * Required by isStopMessage; only checked by an assertion.
     */
    private IInforesource getFinMessageStructure() {
        assert finMessageStructure != null;
        return finMessageStructure;
    }

    /**
     * Cached after the first lookup; used to validate templates by their meta.
     */
    public IInforesourceInt getMessageTemplateStructure() throws StorageException {
        if(messageTemplateStructure == null) {
            messageTemplateStructure = storage().getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME);
        }
        return messageTemplateStructure;
    }

    /**
     * Reads the bootstrap flag directly on every call.
     */
    public boolean isSecondAdmSys() {
        return MasBootstrapper.isSecondAdmSys;
    }

    private IInforesource getFailureMessageStructure() {
        assert failureMessageStructure != null;
        return failureMessageStructure;
    }

    /**
     * Looked up by its full path each time; no field caches it.
     */
    private IInforesource getServiceHasFinishedMessageStructure() throws StorageException {
        return IacpaasToolboxImpl.get().storage().getInforesource(
                Pathes.join("Платформа IACPaaS", "Ядро платформы",
                        "Шаблон Работа сервиса завершена"));
    }

    /**
     * Если указанному пользователю не предоставлены права доступа к сервису или его компонентам предоставляет их.
     *
     * @param userRoot поддерево инфоресурса пользователя, которому предоставляются доступы
     * @param service  сервис, доступ к которому и компонентам которого предоставляется
     * @throws StorageException если что-то пошло не так на уровне хранилища
     */
    public void grantAccessToServiceAndComponents(IConcept userRoot, IService service) throws StorageException {
        // Grants the same kinds of access that runService checks: read on service, solver and
        // inputs, and write on outputs, adding only what is missing.
        FundFacet ff = IacpaasToolboxImpl.get().fund();

        IInforesource ir = service.getInforesource();
        if (!ff.userHasReadAccessToIr(ir, userRoot))
            ff.addInforesourceReadUser(ir, userRoot);

        ir = ((ISolverInt) service.getSolver()).getSolverInforesource();
        if (!ff.userHasReadAccessToIr(ir, userRoot))
            ff.addInforesourceReadUser(ir, userRoot);

        for (IInforesource inIr : service.getInputs())
            if (!ff.userHasReadAccessToIr(inIr, userRoot))
                ff.addInforesourceReadUser(inIr, userRoot);

        for (IInforesource outIr : service.getOutputs())
            if (!ff.userHasWriteAccessToIr(outIr, userRoot))
                ff.addInforesourceWriteUser(outIr, userRoot);
    }

    /**
     * Deletes, through the editor of the log head, what deleteTerminalDirectSuccessorsStartPack
     * selects among its terminal direct successors.
     */
    public void clearLogStart(IRunningService rs) throws StorageException {
        ((IConceptInt) rs.getLogRecordsHeadGenerator())
                .getEditor()
                .deleteTerminalDirectSuccessorsStartPack();
    }
}
