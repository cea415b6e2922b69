/*
 * The multi-agent facet of the platform: it builds the node-set launcher for the current run
 * style, loads agent and message classes from their declarative inforesources, and dispatches each
 * message to the matching production block of an agent. It also keeps the registry of running
 * services, a generator concept whose links each point to one running-service inforesource, and it
 * starts, stops, terminates and resumes those services. Structure inforesources are either passed
 * to the constructor or loaded lazily from storage by full name. Storage access runs under the
 * read or write side of Cache.lock. RSlock, or for runService systemInforesourcesGuard, is taken
 * before that lock, never after it.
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
 * Реализация {@link MasFacet}, также являющаяся {@link MasLauncherFacet} и {@link MasServiceFacet}.
 */
public class MasFacetImpl extends AggregatedIacpaasToolbox implements
        MasFacet, MasLauncherFacet, MasServiceFacet {

    /**
     * Logger shared by this class; dispatch and the service lifecycle methods write their trace
     * and info records through it.
     */
    public static final Logger L = LoggerFactory.getLogger(MasFacetImpl.class);

    /**
     * Meta relation used when runService links a new running service under the registry concept;
     * it is the first outgoing relation of the registry's meta-inforesource root.
     */
    private final IRelation metaRelationForNewRunningService;

    /**
     * Root generator of the running-services registry; each running service is a direct successor
     * reached by an outgoing link, and getAllRunningServices asserts that it is set.
     */
    private final IConceptGenerator allRunningServices;

    /**
     * Loaded on first use by getMessageTemplateStructure if the constructor received null.
     */
    private IInforesourceInt messageTemplateStructure;

    /**
     * Agent declaration structure, loaded on first use by getAgentStructure if null; an
     * inforesource counts as an agent when its meta-inforesource is this structure.
     */
    private IInforesourceInt agentStructure;

    /**
     * Structure for new running-service inforesources; it is not loaded lazily, so the constructor
     * must supply it, as the getter's assertion requires.
     */
    private final IInforesourceInt runningServiceStructure;

    /**
     * Structure of the initial message; the getter returns it exactly as the constructor stored
     * it.
     */
    private final IInforesource initMessageStructure;

    /**
     * Structure of stop messages; isStopMessage compares a message's meta-inforesource against it.
     */
    private final IInforesource finMessageStructure;

    /**
     * Template that createFailureMessage instantiates; it must be supplied by the constructor.
     */
    private final IInforesource failureMessageStructure;

    /**
     * Loaded on first use by getLogStructure when the constructor received null.
     */
    private IInforesourceInt logStructure;

    /**
     * Loaded on first use by getUiStructure when the constructor received null.
     */
    private IInforesource uiStructure;

    /**
     * Loaded on first use by getServiceStructure when the constructor received null.
     */
    private IInforesourceInt serviceStructure;

    /**
     * Loaded on first use by getSolverStructure when the constructor received null.
     */
    private IInforesourceInt solverStructure;

    /**
     * Loaded on first use by getUserStructure, which reads the users-and-services structure, when
     * the constructor received null.
     */
    private IInforesourceInt userStructure;

    /**
     * Monitor that serialises agent restoration and creation by name with the stop,
     * stop-if-present and resume paths. Where a method takes it together with Cache.lock, it takes
     * this monitor first.
     */
    final Object RSlock = new Object();

    /**
     * Monitor held for the whole of runService, so the rights check, the registry scan and the
     * registration of a new running service happen as one step per caller.
     */
    final Object systemInforesourcesGuard = new Object();

    /**
     * Running-service inforesource from the most recent runService call without a parent service;
     * getRootService wraps it and asserts it is set.
     */
    private IInforesourceInt rootService;

    /**
     * Создаёт новый экземпляр фасета МАС.
     */
    public MasFacetImpl(
            IInforesourceGenerator allRunningServicesInforesource,
            IInforesourceInt runningServiceStructure,
            IInforesourceInt messageTemplateStructure,
            IInforesource initMessageStructure,
            IInforesource finMessageStructure,
            IInforesource failureMessageStructure,
            IInforesourceInt agentStructure,
            IInforesourceInt logStructure,
            IInforesource uiStructure,
            IInforesourceInt serviceStructure,
            IInforesourceInt solverStructure,
            IInforesourceInt userStructure) throws StorageException {
        // With a null registry inforesource both registry fields stay null; any later registry
        // access then fails the assertion in getAllRunningServices, or fails with a null pointer
        // when assertions are off.
        this.allRunningServices
                = allRunningServicesInforesource == null
                ? null : allRunningServicesInforesource.generateFromRoot();
        // Takes index 0 of the meta root's outgoing relations, so the registry meta-inforesource
        // root must have at least one outgoing relation. That relation is the meta of every link
        // added for a new running service.
        this.metaRelationForNewRunningService
                = allRunningServicesInforesource == null ? null
                : ((IInforesourceInt) allRunningServicesInforesource.getMetaInforesource()).getRoot().
                getOutcomingRelations()[0];
        // The remaining structures are stored as given; a null here is filled later by the
        // matching lazy getter, if that field has one.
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

    // --- работа с запуском платформы -------------------------------------------------------------------------------

    @Override
    public INodeSetLauncher createLauncher() throws PlatformException {
        // The run style is a static setting of the bootstrapper. Only SEPARATE_PROCESSES and
        // THREADED_WITHOUT_NATIVE produce a launcher. Every other style raises an AssertionError
        // when assertions are enabled and otherwise falls through to return null.
        switch (MasBootstrapper.runStyle) {
            case SEPARATE_PROCESSES:
                // In separate processes, the central node gets the central launcher and every
                // other node gets a work-node launcher; both receive this facet.
                if (MasBootstrapper.isCentralNode) {
                    return new CentralNodeLauncher(this);
                } else {
                    return new WorkNodeLauncher(this);
                }
            case SEPARATE_PROCESSES_WITH_AUTORUN:
                assert false;
                break;
            case THREADED:
                assert false;
                break;
            case THREADED_WITHOUT_NATIVE:
                // The threaded launcher is built with a null service and user here;
                // prepareStandaloneNodeSetLauncher builds the same launcher for a given service
                // and user.
                return new ThreadedStandaloneNodeSetLauncher(this, null, null);
            default:
                assert false;
        }
        return null;
    }

    // --- работа с загрузкой классов агентов -------------------------------------------------------------------------

    private ClassLoader getClassLoader(IInforesourceInt classIr) {
        // Each call builds a new loader with the system class loader as parent and the given
        // inforesource as its source, so classes loaded through separate calls are distinct
        // runtime classes even when their names match.
        return new MasClassLoader(ClassLoader.getSystemClassLoader(), classIr);
    }

    // --- работа с запуском (возможно с последующей остановкой) сервисов --------------------------------------------

    /**
     * Восстанавливает агента и загружает для него рабочую структуру, находящуюся во временном инфоресурсе.
     * 
     * @param agentPtr
     *            агент или указатель на локальную структуру данных агента.
     * @param runningService
     *            запущенный сервис, которому будет принадлежать агент
     */
    public Agent restoreAgent(IInforesourceInt agentPtr, IRunningService runningService) throws MasException {
        // The RSlock monitor is taken first and the cache read lock inside it, the same order as
        // createAgentImpl by name, so the two paths cannot wait on each other in reverse order.
        synchronized (RSlock) {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                try {
                    IInforesourceInt agentIr;
                    IInforesourceInt localData;
                    // have agent or agentPtr?
                    if (agentPtr.getMetaInforesource().is(getAgentStructure())) {
                        agentIr = agentPtr;
                        localData = null;
                    }
                    else {
                        agentIr = (IInforesourceInt) agentPtr.getMetaInforesource();
                        localData = agentPtr;
                    }
                    // Passing false means no new local data is generated or registered; the agent
                    // is rebuilt around existing state.
                    Agent res = createAgentImpl(agentIr, runningService, false); // false => don't register instance
                    if (localData != null) {
                        // The restored agent works on the generator of the existing instance
                        // inforesource, so changes go to the same stored data.
                        res.local = localData.getGenerator();
                    }
                    return res;
                } catch (StorageException ex) {
                    // Storage failures, including the meta checks above, are rethrown as
                    // MasException so callers of the MAS layer see one exception type.
                    throw new MasException(ex);
                }
            } finally {
                rl.unlock();
            }
        }
    }

    /**
     * Восстанавливает по целому инфоресурсу сообщения.
     * 
     * @param message
     *            инфоресурс сообщения
     */
    <T extends Message> T restoreMessage(IInforesourceInt message) throws MasException {
        // The message's own meta-inforesource serves as its template, so the template and the
        // instance are read from the one inforesource tree.
        try {
            return restoreMessage((IInforesourceInt) message.getMetaInforesource(), message);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * The template's "внутреннее имя" value is mapped to a class path by MasUtils, loaded through
     * a loader built for the template, and constructed with the message inforesource and this
     * facet. The whole step runs under the cache read lock.
     */
    private <T extends Message> T restoreMessage(IInforesourceInt template, IInforesource message) throws MasException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            String messageInforesourceName;
            // If the template has no internal name, getSuccessorByMeta yields null and the
            // resulting NullPointerException is caught below, like every other failure here.
            messageInforesourceName = (String) template.getSuccessorByMeta("внутреннее имя").getValue();
            Class<?> messageClass = getClassLoader(template).loadClass(MasUtils
                    .getMessageClassPath(messageInforesourceName));
            @SuppressWarnings("unchecked")
            T ret = (T) messageClass.getConstructor(IInforesource.class, MasFacet.class)
                    .newInstance(message, this);
            return ret;
        } catch (Exception ex) {
            // Class-not-found, missing constructor, failed cast and a missing internal name all
            // end as MasException wrapping the original.
            throw new MasException(ex);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Wraps the given inputs, outputs, own, own-read, temporary and log inforesources and the user
     * in a temporary running service. It resolves the agent by name through that service, creates
     * a registered instance, and dispatches the message to it with no sender.
     */
    public void createAndRunAgentFromSystemAgent(String agentName, Message message, IInforesource[] inInforesources,
                                                 IInforesourceGenerator[] outInforesources,
                                                 IInforesourceGenerator[] ownInforesources,
                                                 IInforesourceGenerator[] ownReadInforesources,
                                                 IInforesourceGenerator[] tempInforesources,
                                                 IInforesource logInforesource, IConcept user, RCHolder rch)
            throws ServiceException, MasException, StorageException {
        RunAgentTempRunningService ratrs =
                new RunAgentTempRunningService(inInforesources, outInforesources,
                        ownInforesources, ownReadInforesources,
                        tempInforesources, logInforesource, user);
        dispatch(createAgentImpl(
                        getAgentInforesource(agentName, ratrs),
                        ratrs, true),
                message, null, rch);
    }

    /**
     * Exposes the private dispatch unchanged, so a caller can run one production block on an agent
     * it built itself.
     */
    public void _debug_dispatch(Agent agent, Message message, AgentPtr sender, RCHolder rch) throws MasException {
        dispatch(agent, message, sender, rch);
    }

    /**
     * Finds the production block for the message's runtime class and builds its result creator,
     * which it stores in the holder. It then rebuilds the message in the production's class loader
     * when needed and invokes the block on the agent.
     */
    private void dispatch(Agent agent, Message message, AgentPtr sender, RCHolder rch)
            throws MasException {
        try {
            assert message != null;
            // Production descriptions are keyed by agent class; when the agent's own class has
            // none, only its direct superclass is tried, so a block declared two levels up is not
            // found.
            Map<String, Agent.ProductionDescription> thisAgentProductions = Agent.productionDescriptions.get(agent
                    .getClass());
            if (thisAgentProductions == null) {
                thisAgentProductions = Agent.productionDescriptions.get(agent.getClass().getSuperclass());
            }
            Agent.ProductionDescription pd = null;
            if (thisAgentProductions != null) {
                // The inner key is the message class's toString form, for example "class
                // a.b.SomeMessage", so only the exact runtime class matches, not a superclass of
                // the message.
                pd = thisAgentProductions.get(message.getClass().toString());
            }
            // Building the error text reads inforesource names, which can itself throw
            // StorageException; both paths end in MasException.
            if (pd == null) {
                try {
                    throw new MasException("Не могу найти продукцию для сообщения '"
                            + message.getInforesource().getName() + "' ["
                            + message.getInforesource().getMetaInforesource().getName()
                            + "] (класс: '" + message.getClass() + "') в классе '" + agent.getClass() + "'");
                } catch (StorageException ex) {
                    throw new MasException(ex);
                }
            }
            // The result creator is put into the holder before the block runs, so
            // executeSingleBlockProduction can return it through rch.getRC() afterwards.
            ResultCreator rc = pd.resultCreator.newInstance(this, agent.runningService);
            rch.setRC(rc);
            rc.setSender(sender);
            // in case the same metaInforesource used in different projects but processed by one
            // server
            ClassLoader pbCL = pd.production.getParameterTypes()[0].getClassLoader();
            Message msg;
            // When the message was loaded by another loader, its class is a different runtime type
            // to the production. So the same inforesource is wrapped again in the class of the
            // same canonical name loaded by the production's loader. Only the wrapper object
            // changes; the stored message data stays the same.
            if (message.getClass().getClassLoader() != pbCL) {
                msg =
                        (Message) pbCL.loadClass(message.getClass().getCanonicalName())
                                .getConstructor(IInforesource.class, MasFacet.class)
                                .newInstance(message.getInforesource(), this);
            }
            else {
                msg = message;
            }
            long start, end;
            start = System.currentTimeMillis();
            L.trace("Запускаю блок продукций агента " + agent.getClass().getSimpleName()
                    + " для обработки сообщения " + msg.getClass().getSimpleName());
            // The agent is the receiver and the message and result creator are the two arguments,
            // so every production method must take exactly these two parameters in that order.
            pd.production.invoke(agent, msg, rc);
            end = System.currentTimeMillis();
            L.trace("Работа блока продукций агента " + agent.getClass().getSimpleName()
                    + " с сообщением " + msg.getClass().getSimpleName() + " завершена. Затрачено время: "
                    + (end - start) + " мс.");
        } catch (InstantiationException | IllegalAccessException
                        | InvocationTargetException | ClassNotFoundException
                        | NoSuchMethodException e) {
            // For InvocationTargetException the cause is wrapped instead, so callers see the
            // exception the production itself threw rather than the reflection wrapper.
            e.printStackTrace();
            throw new MasException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    // -------------- Methods from MasFacet --------------

    @Override
    public AgentPtr getAgentPtr(IInforesource agentInforesource) throws MasException {
        // Accepts either an agent declaration or an instance of one, whose meta's meta is the
        // agent structure. These checks are assertions, so with assertions off any inforesource is
        // wrapped.
        try {
            IInforesource agentStructureIr = getAgentStructure();
            assert agentStructureIr != null;
            assert agentInforesource.getMetaInforesource().is(agentStructureIr)
                    || agentInforesource.getMetaInforesource().getMetaInforesource().is(agentStructureIr);
            return new AgentPtr(agentInforesource);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Prefixes the name with "Шаблон " and joins it under the folder; for example, the name
     * "Ошибка" becomes the entry "Шаблон Ошибка" in that folder.
     */
    String getMessageTemplateName(String folder, String messageTemplateName) {
        return Pathes.join(folder, "Шаблон " + messageTemplateName);
    }

    /**
     * Looks the template up by its folder-relative name and returns it only if its meta is the
     * message template structure; any other inforesource at that path raises StorageException.
     */
    @Override
    public IInforesource getMessageTemplate(String folder, String messageTemplateName) throws StorageException {
        String msgTemplateName = getMessageTemplateName(folder, messageTemplateName);
        IInforesourceInt messageTemplateIr = storage().getInforesource(msgTemplateName);
        if (messageTemplateIr.getMetaInforesource().is(getMessageTemplateStructure())) {
            return messageTemplateIr;
        } else {
            throw new StorageException("Указанный инфоресурс не является шаблоном сообщений: "
                    + msgTemplateName);
        }
    }

    @Override
    public IInforesource getMessageTemplate(Long templateIrCode) throws StorageException {
        // The numeric code is passed through the storage's switchCode before lookup, and the
        // result is checked against the template structure like the name-based variant.
        IInforesourceInt messageTemplateIr = storage().getInforesource(storage().switchCode(templateIrCode));
        if (messageTemplateIr.getMetaInforesource().is(getMessageTemplateStructure())) {
            return messageTemplateIr;
        } else {
            throw new StorageException("Инфоресурс с указанным кодом не является шаблоном сообщений: "
                    + templateIrCode);
        }
    }

    @Override
    public String getMessageTemplateClassName(IInforesource templateIr) throws StorageException {
        // Returns the simple class name, the text after the last dot of the internal name:
        // "a.b.Request" yields "Request". A name with no dot gives lastIndexOf -1, so the whole
        // string is returned.
        if (templateIr.getMetaInforesource().is(getMessageTemplateStructure())) {
            IConceptInt intName;
            // The assignment inside the condition both fetches the internal-name concept and tests
            // it; a template without one is reported as a storage error, not a null.
            if ((intName = ((IInforesourceInt) templateIr).getSuccessorByMeta("внутреннее имя")) != null) {
                String intNameS = (String) intName.getValue();
                return intNameS.substring(intNameS.lastIndexOf(".") + 1);
            } else {
                throw new StorageException(
                        "Указанный инфоресурс шаблона сообщений не имеет внутреннего имени, определяющего имя его класса");
            }
        } else {
            throw new StorageException("Указанный инфоресурс не является шаблоном сообщений");
        }
    }

    /**
     * Resolves the agent declaration through the running service's path correction, then creates a
     * new local-data instance for it.
     */
    @Override
    public AgentPtr createAgentInstance(String agentName, IRunningService runningService)
            throws MasException, StorageException {
        // The returned pointer refers to the new instance inforesource, not to the agent
        // declaration.
        return createAgentInstance(getAgentInforesource(agentName, runningService));
    }

    @Override
    public AgentPtr createAgentInstance(long agentIrCode, IRunningService runningService)
            throws MasException, StorageException {
        // The code-based lookup resolves the declaration directly by storage code.
        return createAgentInstance(getAgentInforesource(agentIrCode));
    }

    /**
     * Unlike createAgentInstance, this pointer refers to the agent declaration itself and no
     * instance data is generated.
     */
    public AgentPtr getAgentPtr(String agentName, IRunningService runningService) throws StorageException {
        return new AgentPtr(getAgentInforesource(agentName, runningService));
    }

    private AgentPtr createAgentInstance(IInforesourceInt inforesource)
            throws MasException, StorageException {
        // An agent without a "локальная структура данных" concept cannot have instances, which is
        // reported as a MasException.
        IInforesource agentLocalData = createAgentLocalData(inforesource);
        if (agentLocalData == null) {
            throw new MasException(
                    "Попытка создать экземпляр агента для агента, не имеющего локальной структуры данных");
        }
        return new AgentPtr(agentLocalData);
    }

    /**
     * Generates a new inforesource under a unique name from the agent's local-data meta concept,
     * under the cache write lock. It marks the result persistent and system, and makes the user
     * entry named "1" in the users folder its owner. Returns null when the agent declares no local
     * structure.
     */
    IInforesourceGenerator createAgentLocalData(IInforesource agent)
            throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            IConcept localStructure = ((IInforesourceInt) agent).getSuccessorByMeta("локальная структура данных");
            // Callers differ on null: createAgentInstance turns it into an error, while
            // createAgentImpl registers it and skips the persistence reset.
            if (localStructure == null) {
                return null;
            }
            IInforesourceGenerator agentInstanceIr = storage().generateInforesourceFromMetaConcept(
                    UniqueNameGenerator.generateName(), localStructure);
            ((IInforesourceInt) agentInstanceIr).markPersistent();
            ((IInforesourceInt) agentInstanceIr).setSystem(true);
            IacpaasToolboxImpl
                    .get()
                    .fund()
                    .setInforesourceOwner(
                            agentInstanceIr,
                            IacpaasToolboxImpl.get().storage()
                                    .getInforesource(Pathes.join(Names.USERS_FOLDER_FULL_NAME, "1")).getRoot());
            // The new instance's meta is the agent declaration, which restoreAgent relies on to
            // tell an instance from a declaration.
            assert agentInstanceIr.getMetaInforesource().is(agent);
            return agentInstanceIr;
        } finally {
            wl.unlock();
        }
    }

    /**
     * If the running service has a service, the agent name is passed through that service's
     * correctPath; otherwise the name is taken as a full storage path.
     */
    public Agent createAgentImpl(String agentName, IRunningService runningService, boolean createInstance)
            throws PlatformException {
        // RSlock is taken before the write lock, matching restoreAgent; the private overload then
        // takes the write lock again inside this hold when an instance is requested.
        synchronized (RSlock) {
            Lock wl = Cache.lock.writeLock();
            wl.lock();
            try {
                if (null != runningService.getService()) {
                    return createAgentImpl(
                            storage().getInforesource(
                                    ((IServiceInt) runningService.getService()).correctPath(agentName)),
                            runningService, createInstance);
                } else {
                    return createAgentImpl(storage().getInforesource(agentName), runningService, createInstance);
                }
            } finally {
                wl.unlock();
            }
        }
    }

    /**
     * Загружает класс агента и создаёт его объект.
     *
     * @param agentInforesource
     *            инфоресурс, содержащий класс агента
     * @param runningService
     *            запущенный сервис, которому будет принадлежать агент
     * @param createInstance
     *            - признак, следует ли регистрировать экземпляр создаваемого агента
     * @return объект созданного агента
     */
    private Agent createAgentImpl(IInforesourceInt agentInforesource, IRunningService runningService, boolean createInstance)
            throws StorageException {
        // Reads the agent's internal name, maps it to the implementation class path, and loads
        // that class through a loader built for the agent inforesource. It constructs the agent
        // with the running service and the inforesource, and optionally creates and registers
        // instance data.
        assert runningService != null;
        IConcept agentInternalName = agentInforesource.getSuccessorByMeta("внутреннее имя");
        // This check runs before the try, so a missing internal name raises the StorageException
        // with this message and is not wrapped again.
        if (agentInternalName == null) {
            throw new StorageException("Не удалось загрузить класс агента, так как в его декларативном"
                    + " описании (инфоресурс '" + FundUtils.getInforesourceFullName(agentInforesource)
                    + "') не задано внутреннее имя.");
        }
        String agentFullClassName = MasUtils.getAgentImplClassPath((String) agentInternalName.getValue());
        try {
            Class<?> agentClass = getClassLoader(agentInforesource).loadClass(agentFullClassName);
            // Every agent class needs a public constructor taking IRunningService and
            // IInforesource in that order; otherwise the reflection error ends as a
            // StorageException below.
            Agent agent = (Agent) agentClass.getConstructor(IRunningService.class, IInforesource.class)
                    .newInstance(runningService, agentInforesource);
            if (createInstance) {
                Lock wl = Cache.lock.writeLock();
                wl.lock();
                try {
                    L.trace("Попытка зарегистрировать экземпляр? агента " + agentInforesource.getName());
                    ((IRunningServiceInt) runningService).registerAgentInstance(agent.local = createAgentLocalData(agentInforesource));
                    if (agent.local != null) {
                        L.trace("Зарегистрирован экземпляр агента " + agent.local.getMetaInforesource().getName());
                        ((IInforesourceInt) agent.local).resetPersistent();
                        L.trace("Сделан временным экземпляр агента "
                                + agent.local.getMetaInforesource().getName());
                    }
                } finally {
                    wl.unlock();
                }
            }
            // The agent's MAS reference is the facet from the global toolbox, not necessarily this
            // object.
            agent.mas = IacpaasToolboxImpl.get().mas();
            return agent;
        } catch (Exception e) {
            // Reflection, class loading and storage failures alike reach the caller as
            // StorageException.
            throw new StorageException(e);
        }
    }

    /**
     * Unpacks the message, sender, agent-pointer and running-service ids from the block info and
     * runs the id-based overload.
     */
    public ResultCreator executeSingleBlockProduction(ProductionBlockInfo pbi, RCHolder rch) throws MasException {
        return executeSingleBlockProduction(pbi.messageId, pbi.senderPtrId, pbi.agentPtrId, pbi.runningServiceId, rch);
    }

    public ResultCreator executeSingleBlockProduction(ProductionBlockInfo pbi, Agent recepient, RCHolder rch)
            throws MasException {
        // Uses an already built recipient, so only the message and sender are rebuilt from their
        // ids.
        return executeSingleBlockProduction(pbi.messageId, pbi.senderPtrId, recepient, rch);
    }

    public ResultCreator executeSingleBlockProduction(long messageId, long senderPtrId, long agentPtrId,
                                                      long runningServiceId, RCHolder rch)
            throws MasException {
        try {
            // The recipient is restored from its pointer inforesource without creating new
            // instance data, inside a work-node wrapper of the running service with the given id.
            Agent recepient = restoreAgent(storage().getInforesource(agentPtrId),
                    new RunningServiceWorkNodeImpl(this, runningServiceId));
            return executeSingleBlockProduction(messageId, senderPtrId, recepient, rch);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    public ResultCreator executeSingleBlockProduction(long messageId, long senderPtrId, Agent recepient, RCHolder rch)
            throws MasException {
        try {
            // The message class is found from the message inforesource's own meta template, the
            // sender is wrapped as a pointer, and dispatch fills the holder whose result creator
            // is returned.
            Message message = restoreMessage(storage().getInforesource(messageId));
            AgentPtr sender = new AgentPtr(storage().getInforesource(senderPtrId));
            dispatch(recepient, message, sender, rch);
            return rch.getRC();
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    @Override
    public IInforesourceInt getAgentInforesource(String agentName, IRunningService runningService)
            throws StorageException {
        // With a null running service the name is a full path; otherwise the service's correctPath
        // rewrites it. getSystemAgentInforesource relies on the null case.
        IInforesourceInt agentIr = storage().getInforesource(runningService == null ? agentName
                : ((IServiceInt) runningService.getService()).correctPath(agentName));
        // Only inforesources whose meta is the agent structure are accepted; any other match at
        // the path raises StorageException naming the agent.
        if (agentIr.getMetaInforesource().is(getAgentStructure())) {
            return agentIr;
        } else {
            throw new StorageException("Указанный инфоресурс не является агентом: " + agentName);
        }
    }

    @Override
    public IInforesourceInt getAgentInforesource(Long agentIrCode) throws StorageException {
        // The code is converted by switchCode before lookup and the result must be an agent
        // declaration.
        IInforesourceInt agentIr = storage().getInforesource(storage().switchCode(agentIrCode));
        if (agentIr.getMetaInforesource().is(getAgentStructure())) {
            return agentIr;
        } else {
            throw new StorageException("Инфоресурс с указанным кодом не является агентом: " + agentIrCode);
        }
    }

    @Override
    public <T extends Message> T createMessageByTemplate(IInforesource template) throws MasException {
        try {
            // The template's generator builds a new persistent message inforesource under a unique
            // name. It is marked system and owned by the user entry "1", then wrapped in the class
            // named by the template.
            @SuppressWarnings("unchecked")
            IMetaInforesourceGenerator generatorByMeta =
                    ((IInforesourceInt) template).getGeneratorByMeta();
            IInforesourceGenerator msgIr = generatorByMeta
                    .generatePersistent(UniqueNameGenerator.generateName());
            ((IInforesourceInt) msgIr).setSystem(true);
            IacpaasToolboxImpl
                    .get()
                    .fund()
                    .setInforesourceOwner(
                            msgIr,
                            IacpaasToolboxImpl.get().storage()
                                    .getInforesource(Pathes.join(Names.USERS_FOLDER_FULL_NAME, "1")).getRoot());
            // The template is passed explicitly, so the class comes from the given template rather
            // than a meta lookup on the new inforesource.
            return restoreMessage((IInforesourceInt) template, msgIr);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    @Override
    public IService createService(IInforesource service) {
        // Wraps the inforesource without checking that it has the service structure.
        return new ServiceImpl(service);
    }

    @Override
    public IService getService(String userAndService) throws StorageException {
        assert userAndService != null;
        // The argument has the form "user | path": everything after the first '|' is trimmed and
        // looked up in the fund structure. For "5 | Folder/Svc" the path is "Folder/Svc"; with no
        // '|', indexOf gives -1 and the whole string is used as the path.
        String servicePathInFund = userAndService.substring(userAndService.indexOf("|") + 1).trim();
        return createService(fund().getFundStructureInforesource().getSuccessor(servicePathInFund)
                .getInforesource());
    }

    @Override
    public IConcept getUser(String userAndService) throws StorageException {
        assert userAndService != null;
        // Takes the trimmed text before the first '|' and finds the direct successor with that
        // name under the users folder; for "5 | Folder/Svc" that is "5". Without a '|',
        // substring(0, -1) throws StringIndexOutOfBoundsException.
        String userIdStr = userAndService.substring(0, userAndService.indexOf("|")).trim();
        return fund().getFundStructureInforesource().getRoot()
                .getSuccessor(Names.USERS_FOLDER_FULL_NAME).getDirectSuccessor(userIdStr);
    }

    /**
     * Returns the cached structure and loads it from storage by its full name only when the field
     * is still null.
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
     * Has no lazy fallback, so it returns null if the constructor received null.
     */
    IInforesource getInitMessageStructure() {
        return initMessageStructure;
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
     * @return инфоресурс системного агента.
     */
    IInforesource getSystemAgentInforesource() throws StorageException {
        // Passes a null running service, so the system agent name is resolved as a full path with
        // no service correction.
        return getAgentInforesource(Names.SYSTEM_AGENT_NAME, null);
    }

    /**
     * A message is a stop message exactly when its meta-inforesource is the stop-message
     * structure.
     */
    boolean isStopMessage(IInforesource message) throws StorageException {
        return message.getMetaInforesource().is(getFinMessageStructure());
    }

    /**
     * Checks the user's rights first and only then looks for an existing running service of the
     * same service and user. An existing one is reused, or stopped with failure info when rights
     * are missing; otherwise a new one is created and linked into the registry.
     */
    IRunningService runService(IService service, IConcept user, IRunningService parentService)
            throws ServiceException, MasException {
        assert service != null;
        // Rights start as granted and the checks run in order: read on the service, read on the
        // solver, read on each input, write on each output. The first failure sets the message and
        // skips the rest.
        boolean hasRightsToExecute = true;
        String accessError = "";
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        synchronized(systemInforesourcesGuard) {
            try {
                // проверка возможности запуска на выполнение
                // исходно проверяются права доступа на запуск
                if (!ff.userHasReadAccessToIr(service.getInforesource(), user)) {
                    hasRightsToExecute = false;
                    accessError = "отсутствует доступ к сервису";
                } else {
                    IInforesourceInt solverIr;
                    if (!ff.userHasReadAccessToIr(solverIr = ((ISolverInt) service.getSolver())
                            .getSolverInforesource(), user)) {
                        hasRightsToExecute = false;
                        accessError = "отсутствует доступ к решателю '" + solverIr.getName() + "'";
                    } else {
                        IInforesourceGenerator[] outputs;
                        for (IInforesource inIr : service.getInputs()) {
                            if (!ff.userHasReadAccessToIr(inIr, user)) {
                                hasRightsToExecute = false;
                                accessError = "отсутствует доступ к входному ЕХ '" + inIr.getName() + "'";
                                break;
                            }
                        }
                        if (hasRightsToExecute) {
                            for (IInforesource outIr : (outputs = service.getOutputs()))
                                if (!ff.userHasWriteAccessToIr(outIr, user)) {
                                    hasRightsToExecute = false;
                                    accessError = "отсутствует полный доступ к выходному ЕХ '"
                                            + outIr.getName() + "'";
                                    break;
                                }
                        }
                    }
                }
                // проверка существования запущеного сервиса
                // и, если существует, возврат его ИР
                RunningServiceCentralNodeImpl runningService = null;
                // The scan runs even when rights were refused, because a service already running
                // for this user must then be stopped rather than left running.
                for (final IConceptInt alreadyRunningService : ((IConceptInt) getAllRunningServices())
                        .getDirectSuccessors()) {
                    // A registry entry matches when its "сервис" link points to this service's
                    // root and its "пользователь" link to this user; the first match is used.
                    if (((IServiceInt) service ).getRoot().is(alreadyRunningService.getSingleLinkedSuccessorByPath("сервис")) &&
                            user.is(alreadyRunningService.getSingleLinkedSuccessorByPath("пользователь"))) {
                                    L.trace("Сервис уже запущен - оборачиваю его ИР в объект класса RunningServiceCentralNodeImpl");
                                    runningService = new RunningServiceCentralNodeImpl(this, alreadyRunningService);
                                    if (!hasRightsToExecute) {
                                        L.trace("Нет прав на работу с сервисом - останавливаю");
                                        // The stop records the current date and an access-change
                                        // reason, then the access error is thrown, so the caller
                                        // never receives a running service it may not use.
                                        stopRunningService(runningService, new Date(), "StorageAccessException",
                                                "Сервис остановлен в связи с потерей/изменением прав доступа к его компоненту", "");
                                        throw new ServiceException(accessError);
                                    }
                                    break;
                                }
                }
                // With no existing entry, an access failure means nothing is created; otherwise
                // the new running service is built from the running-service structure and linked
                // from the registry.
                if (runningService == null) {
                    L.trace("Сервис ещё не был запущен");
                    if (!hasRightsToExecute) {
                        L.trace("Нет прав на работу с сервисом - не запускаю");
                        throw new ServiceException(accessError);
                    }
                    L.trace("Запускаю новый сервис");
                    runningService = new RunningServiceCentralNodeImpl(this, service, user, parentService,
                            getRunningServiceStructure());
                    getAllRunningServices().generateLink(metaRelationForNewRunningService,
                            runningService.getInforesource());
                }
                // Only a top-level call records the root service, and a reused running service
                // overwrites it just as a new one does.
                if (parentService == null) {
                    rootService = runningService.getInforesource();
                }

                return runningService;
            } catch (StorageException ex) {
                // Storage errors are rethrown as ServiceException; the ServiceExceptions thrown
                // above for access errors pass through unchanged.
                throw new ServiceException(ex);
            }
        }
    }

    /**
     * Under the read lock, returns true when any registry entry's inforesource has the given id;
     * false otherwise, including for an empty registry.
     */
    public boolean getRunningServiceStatus(long runningServiceId) throws ServiceException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            for (final IConcept rs : ((IConceptInt) getAllRunningServices()).getDirectSuccessors()) {
                if (rs.getInforesource().is(runningServiceId)) {
                    return true;
                }
            }
            return false;
        } catch (final StorageException ex) {
            throw new ServiceException(ex);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Returns a central-node wrapper for the entry with the given id, or null when the registry
     * holds none.
     */
    IRunningService getRunningService(long runningServiceId) throws ServiceException {
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            for (final IConceptInt runningService : ((IConceptInt) getAllRunningServices()).getDirectSuccessors()) {
                IInforesource runningServiceIr = runningService.getInforesource();
                if (runningServiceIr.is(runningServiceId)) {
                    return new RunningServiceCentralNodeImpl(this, runningService);
                }
            }
            return null;
        } catch (final StorageException ex) {
            throw new ServiceException(ex);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Round-robin over the registry without taking any lock. An empty registry gives null and a
     * null argument gives the first entry. Otherwise the entry after the one given is returned,
     * wrapping around: with three entries, index 2 gives (2 + 1) % 3 = 0, the first. An argument
     * missing from the registry also gives the first.
     */
    IRunningServiceInt getNextRunningService(IRunningServiceInt rs) throws StorageException {
        IConceptInt[] servs = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
        if (servs.length == 0) {
            return null;
        } else if (rs == null) {
            return new RunningServiceCentralNodeImpl(this, servs[0]);
        } else {
            for (int i = 0; i < servs.length; i++) {
                if (servs[i].getInforesource().is(rs.getInforesource())) {
                    return new RunningServiceCentralNodeImpl(this, servs[(i + 1) % servs.length]);
                }
            }
            return new RunningServiceCentralNodeImpl(this, servs[0]);
        }
    }

    /**
     * Stops the first registry entry whose service and user links match the given roots and
     * returns true. It returns false for an empty registry, a null argument or no match.
     */
    public boolean stopRunningServiceIfPresent(IConceptInt serviceIrRoot, IConceptInt user)
            throws StorageException {
        synchronized (RSlock) {
            Lock rl = Cache.lock.readLock();
            rl.lock();
            try {
                IConceptInt[] servs = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
                if (servs.length == 0) {
                    return false;
                }
                if ((serviceIrRoot != null) && (user != null)) {
                    for (IConceptInt serv : servs) {
                        IInforesourceInt rsIr = (IInforesourceInt) serv.getInforesource();
                        if (rsIr.getSingleLinkedSuccessorByPath("сервис")
                                .is(serviceIrRoot)
                                && rsIr.getSingleLinkedSuccessorByPath("пользователь").is(
                                user)) {
                            // The stop is entered while this thread holds RSlock and the read
                            // lock; stopRunningService takes RSlock again, which a Java monitor
                            // allows for the thread that already holds it.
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
     * Wraps the root of the running-service inforesource with the given id and stops it with no
     * failure information.
     */
    IRunningService stopRunningService(long rsId) throws StorageException {
        return stopRunningService(new RunningServiceCentralNodeImpl(this,
                IacpaasToolboxImpl.get().storage().getInforesource(rsId).getRoot()));
    }

    IRunningServiceInt stopRunningService(IRunningServiceInt rs) throws StorageException {
        return stopRunningService(rs, null, null, null, null);
    }

    /**
     * Only marks the service as stopping, with optional failure details, under RSlock. The cast
     * means rs must be a RunningServiceCentralNodeImpl, otherwise a ClassCastException is thrown.
     * The same object is returned so calls can be chained.
     */
    IRunningServiceInt stopRunningService(IRunningServiceInt rs, Date failureDate,
                                          String failureException, String failureMessage, String failureStackTrace)
            throws StorageException {
        synchronized (RSlock) {
            ((RunningServiceCentralNodeImpl) rs).setStopping(failureDate, failureException, failureMessage,
                    failureStackTrace);
        }
        return rs;
    }

    /**
     * Under the write lock, deletes the incoming relations of every concept in each of the
     * service's temporary inforesources and in each agent instance except the view agent's. It
     * removes only the link to the view instance, then unlinks the running service from the
     * registry.
     */
    void terminateRunningService(long runningServiceId) throws StorageException {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            IConceptInt runningServC = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId).getRoot();
            IConceptInt servC = runningServC.getSingleLinkedSuccessorByPath("сервис");
            // The trace text differs only in whether the running service still has a service link;
            // both forms name the user.
            if (servC == null) {
                L.trace("Terminating running service '" + runningServC.getName()
                        + "' without service from user "
                        + UserUtils.getUserNameAndEmailAsString(runningServC
                            .getSingleLinkedSuccessorByPath("пользователь")) + " ...");
            } else {
                L.trace("Terminating running service with service '" + servC.getName()
                        + "' from user "
                        + UserUtils.getUserNameAndEmailAsString(runningServC
                            .getSingleLinkedSuccessorByPath("пользователь")) + " ...");
            }
            // Relations pointing into temporary data are deleted through the cache by id, so other
            // inforesources no longer refer to that data once the service is gone.
            for (IConceptInt tempIrRoot : runningServC.getDirectSuccessor("временные инфоресурсы")
                    .getDirectSuccessors()) {
                IInforesourceInt tempIr = (IInforesourceInt) tempIrRoot.getInforesource();
                for (IConceptInt c : tempIr.getAllConcepts()) {
                    for (IRelationInt r : c.getIncomingRelations(false)) {
                        Cache.getInstance().deleteRelation(1L, r.getId());
                    }
                }
            }
            IConceptInt viewAgentRoot = runningServC
                    .getSingleLinkedSuccessorByPath("экземпляр Вид");
            IInforesource viewAgentIr = null;
            if (viewAgentRoot != null) {
                viewAgentIr = viewAgentRoot.getInforesource();
            }
            // The agent instances are reached through the outgoing relations of "экземпляры
            // агентов"; the view instance is compared by inforesource identity, and it is null
            // when the service has no "экземпляр Вид".
            for (IRelationInt relToAgentPtrIrRoot : runningServC.getDirectSuccessor("экземпляры агентов")
                    .getOutcomingRelations()) {
                IInforesource agentPtrIr = relToAgentPtrIrRoot.getEnd().getInforesource();
                if (!agentPtrIr.is(viewAgentIr)) {
                    for (IConceptInt c : ((IInforesourceInt) agentPtrIr).getAllConcepts()) {
                        for (IRelationInt r : c.getIncomingRelations(false)) {
                            Cache.getInstance().deleteRelation(1L, r.getId());
                        }
                    }
                } else {
                    // For the view instance only the link from this running service is deleted;
                    // the instance's own concepts keep their incoming relations.
                    relToAgentPtrIrRoot.delete();
                }
            }
            ((IConceptInt) allRunningServices).getOutcomingRelation(runningServC).delete();
        } finally {
            wl.unlock();
        }
    }

    /**
     * Decides, at start-up, whether a stored running service can continue. It continues if nothing
     * was in processing and either its queue is empty or its solver's interface controller has no
     * outgoing relations; the administration start-up service always continues. A continuing
     * service has its UI, in-process elements and queued view requests cleared; any other is
     * cleaned and stopped.
     */
    void resumeRunningService(long runningServiceId) throws StorageException {
        boolean stop = false;
        synchronized (RSlock) {
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            StorageFacet sf = IacpaasToolboxImpl.get().storage();
            IInforesourceInt runningServiceIr = sf.getInforesource(runningServiceId);
            IConceptInt runningServiceRoot = runningServiceIr.getRoot();
            IConceptInt elemsInProcessHead = runningServiceRoot
                    .getDirectSuccessor("элементы очереди сообщений в обработке");
            IConceptInt msgsQueue = runningServiceRoot.getDirectSuccessor("очередь сообщений");
            IService service = new ServiceImpl(runningServiceRoot.getSingleLinkedSuccessorByPath(
                    "сервис").getInforesource());
            // Locates the fund entry of the administration start-up service so that its running
            // instance can be recognised below.
            IConcept initialService = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot()
                    .getSuccessor(Pathes.join("Платформа IACPaaS", "Административная система",
                            "Запуск Административной Системы"));
            long initialRunningServiceId = 0;
            // When several registry entries run that service, the last one scanned wins; with none
            // the id stays 0.
            for (IConceptInt rs : sf.getInforesource("Платформа IACPaaS / Ядро платформы / Работающие сервисы").getRoot()
                    .getDirectSuccessors()) {
                if (rs.getSingleLinkedSuccessorByPath("сервис").is(initialService)) {
                    initialRunningServiceId = ((IInforesourceInt) rs.getInforesource()).getId();
                }
            }
            // resuming only if there was no messages at processing also
            if ((elemsInProcessHead.getOutcomingRelations().length <= 0)
                    && ((msgsQueue.getOutcomingRelations().length <= 0) || (((ISolverInt) service.getSolver())
                    .getSolverInforesource().getRoot()
                    .getDirectSuccessor("интерфейсный контроллер").getOutcomingRelations().length <= 0))
                    || runningServiceIr.is(initialRunningServiceId)) {
                L.trace("Resuming old running service '"
                        + service.getName()
                        + "' ("
                        + UserUtils.getUserNameAndEmailAsString(runningServiceRoot
                        .getSingleLinkedSuccessorByPath("пользователь")) + ")");
                IRunningServiceInt rService = new RunningServiceCentralNodeImpl(this, runningServiceRoot);
                rService.cleanUi();
                // eliminate running messages
                for (IRelationInt relsToElemsInProcess; ((relsToElemsInProcess = elemsInProcessHead
                        .getOutcomingRelations()).length > 0);) {
                    relsToElemsInProcess[0].delete();
                }
                // eliminate queued requests from agent View
                for (boolean doClean = true; doClean; ) {
                    doClean = false;
                    for (IRelationInt relFromMsgsQueue : msgsQueue.getOutcomingRelations()) {
                        if (((IConceptInt) relFromMsgsQueue.getEnd())
                                .getDirectSuccessorByMeta("Структура шаблона сообщения")
                                .getInforesource()
                                .getMetaInforesource()
                                .is(sf.getInforesource(
                                        Pathes.join(Names.UI_FOLDER_FULL_NAME, "Шаблон Запрос от агента Вид")))) {
                            doClean = true;
                            relFromMsgsQueue.delete();
                            break;
                        }
                    }
                }
            } else {
                L.trace("Terminating old running service '"
                        + service.getName()
                        + "' ("
                        + UserUtils.getUserNameAndEmailAsString(runningServiceRoot
                        .getSingleLinkedSuccessorByPath("пользователь")) + ")");
                // A service that was busy has its in-process elements cleaned here, and the stop
                // is deferred until after the write lock is released.
                new RunningServiceCentralNodeImpl(this, runningServiceRoot).cleanInProcessingElems();
                stop = true;
            }
        } finally {
            wl.unlock();
        }
        // The stop runs outside the write lock but still inside RSlock, which stopRunningService
        // takes again on the same thread.
        if (stop) {
            stopRunningService(runningServiceId);
        }
        }
    }

    IRunningServiceInt[] getRunningServices(String solverName, IConcept user) throws StorageException {
        // Returns null for a null or empty solver name and for a name with no inforesource in
        // storage; other storage errors propagate.
        if ((solverName == null) || (solverName.length() == 0)) {
            return null;
        } else {
            IInforesourceInt solverIr;
            try {
                solverIr = storage().getInforesource(solverName);
            } catch (StorageInforesourceNotFoundException ex) {
                return null;
            }
            return getRunningServices(solverIr, user);
        }
    }

    /**
     * Collects the running services whose solver is the given one and whose user is the given
     * user. An entry of the user named "1" also counts when its solver is the administration
     * system solver. The result array is sized for every entry and trimmed, so no match gives an
     * empty array.
     */
    public IRunningServiceInt[] getRunningServices(IInforesource solverIr, IConcept user) throws StorageException {
        assert (solverIr != null);
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] arsRoots = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
            IRunningServiceInt[] result = new IRunningServiceInt[arsRoots.length];
            int resultCount = 0;
            for (IConceptInt rsRoot : arsRoots) {
                RunningServiceCentralNodeImpl runningService = new RunningServiceCentralNodeImpl(this, rsRoot);
                IService service = runningService.getService();
                IConceptInt runningServiceUser = rsRoot.getSingleLinkedSuccessorByPath("пользователь");
                IInforesourceInt rsSolver = null;
                try {
                    // A null pointer anywhere on the way to the solver leaves rsSolver null, so
                    // the entry is then compared against null and not against a real solver.
                    rsSolver = ((ISolverInt) service.getSolver()).getSolverInforesource();
                } catch (NullPointerException e) {
                    // the running service has no solver
                }
                if (solverIr.is(rsSolver)
                        && (runningServiceUser.is(user) || ("1".equals(runningServiceUser.getName()) && Pathes.join(
                        "Платформа IACPaaS", "Административная система",
                        "Административная система (решатель)").equals(
                        FundUtils.getInforesourceFullName(rsSolver))))) {
                    result[resultCount++] = runningService;
                }
            }
            return ArrayUtils.subarray(result, 0, resultCount);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Collects the running services of the given service inforesource; unlike the solver and user
     * variants, it returns null rather than an empty array when none match.
     */
    public IRunningService[] getRunningServices(IInforesource serviceIr) throws StorageException {
        assert (serviceIr != null);
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] arsRoots = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
            IRunningService[] result = new IRunningService[arsRoots.length];
            int resultCount = 0;
            for (IConceptInt rsRoot : arsRoots) {
                RunningServiceCentralNodeImpl runningService = new RunningServiceCentralNodeImpl(this, rsRoot);
                IService service = runningService.getService();
                if (service.getInforesource().is(serviceIr)) {
                    result[resultCount++] = runningService;
                }
            }
            return resultCount == 0 ? null : ArrayUtils.subarray(result, 0, resultCount);
        } finally {
            rl.unlock();
        }
    }

    /**
     * Collects every running service whose "пользователь" link is the given user, trimming the
     * result to the number found, so none gives an empty array.
     */
    public IRunningService[] getRunningServices(IConcept user) throws StorageException {
        assert (user != null);
        Lock rl = Cache.lock.readLock();
        rl.lock();
        try {
            IConceptInt[] arsRoots = ((IConceptInt) getAllRunningServices()).getDirectSuccessors();
            IRunningService[] result = new IRunningService[arsRoots.length];
            int resultCount = 0;
            for (IConceptInt rsRoot : arsRoots) {
                RunningServiceCentralNodeImpl runningService = new RunningServiceCentralNodeImpl(this, rsRoot);
                IConceptInt runningServiceUser = rsRoot.getSingleLinkedSuccessorByPath("пользователь");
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
     * Valid only after a top-level runService call has recorded the root service; a fresh wrapper
     * is built on each call.
     */
    IRunningServiceInt getRootService() throws StorageException {
        assert rootService != null;
        return new RunningServiceCentralNodeImpl(this, rootService.getRoot());
    }

    /**
     * Terminates every registered service, then runs storage garbage collection once. The relation
     * array is read once before the loop, so unlinking entries during the loop does not affect the
     * iteration.
     */
    public void cleanAllRunningServices() throws StorageException {
        L.info("Terminate all running services...");
        for (IRelationInt rs : ((IConceptInt) getAllRunningServices()).getOutcomingRelations()) {
            terminateRunningService(((IInforesourceInt) rs.getEnd().getInforesource()).getId());
        }
        storage().collectGarbage(true);
        L.info("... done!");
    }

    /**
     * Resumes or stops each registered service in registry order, then collects garbage once; a
     * service stopped here stays in the registry until it is terminated.
     */
    public void resumeAllRunningServices() throws StorageException {
        L.info("Resume all running services...");
        for (IRelationInt rs : ((IConceptInt) getAllRunningServices()).getOutcomingRelations()) {
            resumeRunningService(((IInforesourceInt) rs.getEnd().getInforesource()).getId());
        }
        storage().collectGarbage(true);
        L.info("... done!");
    }

    /**
     * Builds a pointer to the agent declaration resolved through the running service, with no
     * instance data.
     */
    AgentPtr _debug_createAgentPtr(String agentName, IRunningService runningService)
            throws ServiceException, StorageException {
        return new AgentPtr(getAgentInforesource(agentName, runningService));
    }

    /**
     * Builds a message from a template given by folder and name; storage errors surface as
     * MasException.
     */
    Message _debug_createMessageByTemplate(String folder, String templateMessageName)
            throws MasException {
        try {
            return createMessageByTemplate(getMessageTemplate(folder, templateMessageName));
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Grants the user every right that runService checks, then builds a running service with no
     * parent that is not linked into the registry.
     */
    IRunningService _debug_initService(IService service, IConcept user) throws PlatformException {
        grantAccessToServiceAndComponents(user, service);
        return new RunningServiceCentralNodeImpl(this, service, user, null, getRunningServiceStructure());
    }

    /**
     * Creates a registered agent against a stub running service whose service leaves paths
     * unchanged, so the agent name must be a full path. Instance data is generated, but the stub
     * ignores its registration.
     */
    Agent _debug_createAgentImpl(String agentName) throws PlatformException {
        return createAgentImpl(agentName, new IRunningServiceInt() {

            @Override
            public IInforesourceGenerator[] getTemps() throws StorageException {
                // Unlike the other unsupported stub methods, which throw RuntimeException, this
                // one throws the checked StorageException.
                throw new StorageException("Не реализовано!");
            }

            @Override
            public Map<String, IInforesourceGenerator> getTempsMap() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public Map<String, IInforesource> getProcessedInforesourcesMap() throws StorageException,
                    MasException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IInforesourceGenerator getTemp(String paramName) throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IInforesource getProcessedInforesource(String paramName) throws StorageException,
                    MasException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IInforesource getProcessedInforesource(String paramName, Agent agent)
                    throws StorageException, MasException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IConceptInt getUser() {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public long getUserId() {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public long getId() {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public long getRunningServiceInforesourceCode() {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IInforesourceInt getInforesource() {
                // Returns null instead of throwing, so code that only needs an optional
                // running-service inforesource can proceed with the stub.
                return null;
            }

            @Override
            public IService getService() {
                // Only correctPath works in this service stub; it returns the path as given.
                return new IServiceInt() {
                    @Override
                    public IInforesource getInforesource() {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public String correctPath(String path) throws StorageException {
                        return path;
                    }

                    @Override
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

                    @Override
                    public Map<String, IInforesource> getInputsMap() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public IInforesource getInput(String paramName) throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public IInforesourceGenerator[] getOutputs() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public Map<String, IInforesourceGenerator> getOutputsMap() throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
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

                    @Override
                    public String getReadyToRunError(IConcept user, boolean prepareToStart)
                            throws StorageException {
                        throw new RuntimeException("Не реализовано!");
                    }
                };
            }

            // Registration does nothing, so the instance that createAgentImpl generates for the
            // stub is not tracked by any running service.
            @Override
            public void registerAgentInstance(IInforesource agentInstance) throws StorageException {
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
            public void updateActivityTime() throws StorageException {}

            @Override
            public IConceptGenerator getLogRecordsHeadGenerator() throws StorageException {
                return null;
            }

            @Override
            public IConceptEditor getLogRecordsTotalCounter() throws StorageException {
                return null;
            }

            @Override
            public void addViewWaiting() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public void decViewWaiting() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public void setUiParamsProcessing(IInforesource ifIr) throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public boolean isViewWaiting() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public boolean isUiParamsProcessing() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IInforesourceInt getIfIr() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public IInforesourceInt[] getRunningServiceIfIrsNotInProcess() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public void cleanUi() throws StorageException {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public Set<Long> getReadIrIds() {
                throw new RuntimeException("Не реализовано!");
            }

            @Override
            public Set<Long> getWriteIrIds() {
                throw new RuntimeException("Не реализовано!");
            }
        }, true);
    }

    Message _debug_restoreMessage(IInforesourceInt message) throws MasException {
        return restoreMessage(message);
    }

    public INodeSetLauncher prepareStandaloneNodeSetLauncher(IService service, IConcept user)
            throws PlatformException {
        // Builds the threaded launcher for a concrete service and user, where createLauncher
        // passes null for both.
        return new ThreadedStandaloneNodeSetLauncher(this, service, user);
    }

    /**
     * The failure template must resolve to the FailureMessage class, or the cast fails with
     * ClassCastException; the failure details are then written into the new message.
     */
    FailureMessage createFailureMessage(Date failureDate, String failureException,
                                        String failureMessage, String failureStackTrace) throws MasException {
        try {
            return ((FailureMessage) createMessageByTemplate(getFailureMessageStructure()))
                    .setFailureInfo(failureDate, failureException, failureMessage, failureStackTrace);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    ServiceHasFinishedMessage createServiceHasFinishedMessage() throws MasException {
        try {
            // The message is built from the "Работа сервиса завершена" template and marked
            // successful before it is returned.
            return ((ServiceHasFinishedMessage) createMessageByTemplate(getServiceHasFinishedMessageStructure()))
                    .setSuccessful();
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Returns the cached agent structure and loads it from storage by its full name only when the
     * field is still null.
     */
    public IInforesourceInt getAgentStructure() throws StorageException {
        if (agentStructure == null) {
            agentStructure = storage().getInforesource(Names.AGENT_STRUCTURE_FULL_NAME);
        }
        return agentStructure;
    }

    /**
     * Asserts that the constructor received a registry inforesource; callers cast the result to
     * IConceptInt to read its direct successors and outgoing relations.
     */
    private IConceptGenerator getAllRunningServices() {
        assert allRunningServices != null;
        return allRunningServices;
    }

    public IInforesourceInt getRunningServiceStructure() {
        assert (runningServiceStructure != null);
        return runningServiceStructure;
    }

    private IInforesource getFinMessageStructure() {
        assert (finMessageStructure != null);
        return finMessageStructure;
    }

    /**
     * Returns the cached template structure and loads it from storage on first use when the
     * constructor gave none.
     */
    public IInforesourceInt getMessageTemplateStructure() throws StorageException {
        if (messageTemplateStructure == null) {
            messageTemplateStructure = storage().getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME);
        }
        return messageTemplateStructure;
    }

    /**
     * Reads the static flag set by the bootstrapper; this facet holds no state of its own for it.
     */
    public boolean isSecondAdmSys() {
        return MasBootstrapper.isSecondAdmSys;
    }

    private IInforesource getFailureMessageStructure() {
        assert (failureMessageStructure != null);
        return failureMessageStructure;
    }

    /**
     * The template is looked up by its fixed path on every call and not cached in a field.
     */
    private IInforesource getServiceHasFinishedMessageStructure() throws StorageException {
        return IacpaasToolboxImpl
                .get()
                .storage()
                .getInforesource(
                        Pathes.join("Платформа IACPaaS", "Ядро платформы",
                                "Шаблон Работа сервиса завершена"));
    }

    /**
     * Grants read access to the service, its solver and each input, and write access to each
     * output, only where the user lacks it, so the access checks in runService then succeed for
     * this user.
     */
    public void grantAccessToServiceAndComponents(IConcept userRoot, IService service) throws StorageException {
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        IInforesource srvIr = service.getInforesource();
        if (!ff.userHasReadAccessToIr(srvIr, userRoot)) {
            ff.addInforesourceReadUser(srvIr, userRoot);
        }
        IInforesource ir = ((ISolverInt) service.getSolver()).getSolverInforesource();
        if (!ff.userHasReadAccessToIr(ir, userRoot)) {
            ff.addInforesourceReadUser(ir, userRoot);
        }
        for (IInforesource inIr : service.getInputs()) {
            if (!ff.userHasReadAccessToIr(inIr, userRoot)) {
                ff.addInforesourceReadUser(inIr, userRoot);
            }
        }
        for (IInforesource outIr : service.getOutputs()) {
            if (!ff.userHasWriteAccessToIr(outIr, userRoot)) {
                ff.addInforesourceWriteUser(outIr, userRoot);
            }
        }
    }

    /**
     * Deletes a leading pack of terminal direct successors of the running service's log head
     * through its editor, without taking any cache lock here.
     */
    @Override
    public void clearLogStart(IRunningService rs) throws StorageException {
        ((IConceptInt) rs.getLogRecordsHeadGenerator()).getEditor().deleteTerminalDirectSuccessorsStartPack();
    }

}
