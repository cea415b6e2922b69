/*
 * Runs user authorities, builds agents and messages from storage inforesources and hands each
 * message to the matching production block of its recipient agent. Running authorities are tracked
 * as links from one shared concept generated from the axiom of the all-running-authorities
 * inforesource: runAuthority adds links, the stop and clean methods delete them, and lookups and
 * round-robin iteration read its children. Agent and message objects are created reflectively: the
 * internal name stored in their description or template is mapped through MasUtils to a class
 * path, and a fresh MasClassLoader loads the class. dispatch then picks the production registered
 * for the agent class and message class, creates a ResultCreator and invokes the production.
 * Several structure inforesources are fetched from storage by fixed names on first use when the
 * constructor received null.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.AuthorityException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FailureMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IMetaInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelperBase;
import ru.taldelin.iacp.is.iacpaas.utils.AggregatedIacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * One instance serves as the MAS facet, the launcher facet and the authority facet, and all three
 * views share the running-authority set and the cached structure inforesources held in the fields
 * below.
 */
public class MasFacetImpl extends AggregatedIacpaasToolbox implements MasFacet, MasLauncherFacet, MasAuthorityFacet {
    /**
     * In this class it writes the trace records that bracket each production call in dispatch,
     * including the elapsed time.
     */
    public static final Logger L = LoggerFactory.getLogger(MasFacetImpl.class);

    /**
     * Метаотношение, по которому новое запущенное полномочие добавляется в набор всех запущенных полномочий
     * (первое исходящее отношение аксиомы метаинфоресурса этого набора).
     */
    private final IRelation metaRelationForNewRunningAuthority;

    /**
     * Исх. "Набор всех запущенных полномочий"
     */
    private final IConceptGenerator allRunningAuthorities;

    /**
     * Исх. Полная структура действующих агентов
     */
    private IInforesourceInt agentStructure;

    /**
     * Структура действующего полномочия.
     */
    private final IInforesource runningAuthorityStructure;

    /**
     * Структура начальных сообщений.
     */
    private final IInforesource initMessageStructure;

    /**
     * Структура сообщений, останавливающих платформу.
     */
    private final IInforesource finMessageStructure;

    /**
     * Структура сообщений с описаниями ошибок платформы.
     */
    private final IInforesource failMessageStructure;

    /**
     * Структура лога агентов.
     */
    private IInforesourceInt logStructure;

    /**
     * Структура графического интерфейса платформы.
     */
    private IInforesource uiStructure;

    /**
     * Структура полномочий пользователей.
     */
    private IInforesource authorityStructure;

    /**
     * Инфоресурс самого первого запущенного полномочия в платформе
     */
    private IInforesource rootAuthority;

    /**
     * The all-running-authorities generator may be null, and both fields derived from it then stay
     * null; the agent, log, UI and authority structures may also be null and are then loaded from
     * storage by their getters.
     */
    public MasFacetImpl(IInforesourceGenerator allRunningAuthoritiesInforesource,
            IInforesource runningAuthorityStructure,
            IInforesource initMessageStructure,
            IInforesource finMessageStructure,
            IInforesource failMessageStructure,
            IInforesourceInt agentStructure,
            IInforesourceInt logStructure,
            IInforesource uiStructure,
            IInforesource authorityStructure) throws StorageException {
        // The concept is generated from the axiom once here, and every later link to a running
        // authority hangs off this single concept, so the set itself lives in storage.
        this.allRunningAuthorities = allRunningAuthoritiesInforesource == null ? null : allRunningAuthoritiesInforesource.generateFromAxiom();
        // Uses the first outgoing relation of the meta-inforesource's axiom, so that axiom must
        // have at least one outgoing relation or indexing the empty array throws
        // ArrayIndexOutOfBoundsException.
        this.metaRelationForNewRunningAuthority = allRunningAuthoritiesInforesource == null ? null :
                allRunningAuthoritiesInforesource.getMetaInforesource().getAxiom().getOutcomingRelations()[0];
        // The field is not final, so that getAgentStructure can fill it from storage on first use.
        this.agentStructure = agentStructure; // в автозапуске может быть не сформирована
        this.runningAuthorityStructure = runningAuthorityStructure;
        this.initMessageStructure = initMessageStructure;
        this.finMessageStructure = finMessageStructure;
        this.failMessageStructure = failMessageStructure;
        // logStructure, uiStructure and authorityStructure are likewise non-final and are replaced
        // by their getters when null.
        this.logStructure = logStructure;
        this.uiStructure = uiStructure;
        this.authorityStructure = authorityStructure;
    }

    /**
     * Chooses the launcher from the static bootstrap settings. With separate processes the central
     * node gets a CentralNodeLauncher and any other node gets a WorkNodeLauncher; the threaded
     * standalone mode gets a launcher without an authority.
     */
    @Override
    public INodeSetLauncher createLauncher() throws PlatformException {
        switch (MasBootstrapper.runStyle) {
            case SEPARATE_PROCESSES:
                if (MasBootstrapper.isCentralNode)
                    return new CentralNodeLauncher(this);
                else
                    return new WorkNodeLauncher(this);
            case SEPARATE_PROCESSES_WITH_AUTORUN:
                assert false; // не реализовано
                break;
            case THREADED:
                assert false;
                break;
            // A null authority is passed here, whereas prepareStandaloneNodeSetLauncher passes the
            // one it is given.
            case THREADED_WITHOUT_NATIVE:
                return new ThreadedStandaloneNodeSetLauncher(this, null);
            default:
                assert false;
                return null;
        }
        return null;
    }

    /**
     * A new MasClassLoader wrapping the system class loader is created on every call, and no
     * loader instance is cached between loads.
     */
    private ClassLoader getClassLoader() {
        return new MasClassLoader(ClassLoader.getSystemClassLoader());
    }

    /**
     * Rebuilds an agent from a stored pointer on a work node. The pointer is either the agent
     * description itself, whose meta is the agent structure, or an agent's local data, whose meta
     * is the description. In the second case the description is taken from the meta-inforesource,
     * and the pointer's generator becomes the agent's local data. createInstance is false because
     * any local data already exists.
     */
    private Agent restoreAgent(IInforesource agentPtr, IRunningAuthority runningAuthority) throws MasException {
        try {
            // ссылка может указывать как на описание агента, так и на его локальные данные
            IInforesource agent;
            IInforesource localData;
            if (agentPtr.getMetaInforesource().is(getAgentStructure())) {
                agent = agentPtr;
                localData = null;
            } else {
                agent = agentPtr.getMetaInforesource();
                localData = agentPtr;
            }

            Agent res = createAgentImpl(agent, runningAuthority, false);
            // Local data is attached only on the local-data path, and nothing is attached here for
            // an agent restored from its bare description.
            if (localData != null)
                res.local = ((IInforesourceInt) localData).getGenerator();
            return res;
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    <T extends Message> T restoreMessage(IInforesource message) throws MasException {
        try {
            // The stored message's meta-inforesource is its template, and the template carries the
            // internal name that selects the Java class.
            return restoreMessage(message.getMetaInforesource(), message);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Reads the template's internal name, maps it to a class path through MasUtils, loads that
     * class with a fresh MasClassLoader and calls its public (IInforesource, MasFacet) constructor
     * with the stored message and this facet. The cast to T is unchecked, so a wrong T appears
     * only at the caller as a ClassCastException.
     */
    private <T extends Message> T restoreMessage(IInforesource template, IInforesource message) throws MasException {
        try {
            String messageInforesourceName = (String) (template.gotoByMeta("внутреннее имя").getValue());
            Class<?> messageClass = getClassLoader().loadClass(MasUtils.getMessageClassPath(messageInforesourceName));
            //noinspection unchecked
            return (T) messageClass.getConstructor(IInforesource.class, MasFacet.class).newInstance(message, this);
        } catch (Exception ex) {
            // Storage errors, missing classes or constructors, and constructor failures are all
            // wrapped into a single MasException.
            throw new MasException(ex);
        }
    }

    /**
     * Создает агента во временном полномочии с указанными входными, выходными и собственными
     * инфоресурсами и передает ему сообщение.
     */
    public ResultCreator createAndRunAgentFromSystemAgent(
            String agentName, Message message,
            IInforesource[] inInforesources,
            IInforesourceGenerator[] outInforesources,
            IInforesourceGenerator[] ownInforesources,
            IInforesource logInforesource
    ) throws AuthorityException, MasException, StorageException {

        // The temporary authority carries exactly the supplied inputs, outputs, own inforesources
        // and log, and the agent name is resolved through this authority's correctPath.
        RunAgentTempRunningAuthority ra = new RunAgentTempRunningAuthority(
                inInforesources,
                outInforesources,
                ownInforesources,
                logInforesource);
        // createInstance is true, so local data is created and registered with the temporary
        // authority before the message is dispatched with a null sender.
        return dispatch(createAgentImpl(getAgentInforesource(agentName, ra), ra, true), message, null);
    }

    /**
     * Exposes the private dispatch to debugging callers without any extra checks.
     */
    public ResultCreator _debug_dispatch(final Agent agent, final Message message,
            final AgentPtr sender) throws MasException {
        return dispatch(agent, message, sender);
    }


    /**
     * Передает сообщение агенту и запускает подходящий для класса сообщения блок продукций агента.
     *
     * @param agent   агент-получатель сообщения
     * @param message обрабатываемое сообщение
     * @param sender  ссылка на агента-отправителя сообщения; может быть null
     * @return результат работы блока продукций
     */
    private ResultCreator dispatch(final Agent agent, final Message message, final AgentPtr sender) throws MasException {
        try {
            assert message != null;
            // productionDescriptions is keyed first by the agent's class and then by the message
            // class's toString(), for example "class a.b.SomeMessage", so both exact classes must
            // match.
            Map<String, Agent.ProductionDescription> thisAgentProductions = Agent.productionDescriptions.get(agent.getClass());
            // Only one level up the hierarchy is tried, so productions registered on a grandparent
            // class are not found.
            if (thisAgentProductions == null) {
                // продукции могут быть зарегистрированы для родительского класса агента
                thisAgentProductions = Agent.productionDescriptions.get(agent.getClass().getSuperclass());
            }
            Agent.ProductionDescription pd = null;
            if (thisAgentProductions != null)
                pd = thisAgentProductions.get(message.getClass().toString());
            // The missing-production error is thrown inside its own try, so that a
            // StorageException raised while reading the message's names can also be wrapped. The
            // outer catch does not list MasException, so that exception propagates unchanged.
            if (pd == null) {
                try {
                    throw new MasException("Не могу найти продукцию для сообщения \"" + message.getInforesource().getName() +
                            " /// " + message.getInforesource().getMetaInforesource().getName() + "\" (класс: '" + message.getClass() +
                            "') в классе '" + agent.getClass() + "'");
                } catch (StorageException ex) {
                    throw new MasException(ex);
                }
            }
            // Each dispatch gets a new ResultCreator from the description's factory, bound to this
            // facet and the recipient's running authority. The sender is recorded on it, and the
            // sender may be null.
            ResultCreator rc = pd.resultCreator.newInstance(this, agent.runningAuthority);
            rc.setSender(sender);
            // если класс сообщения загружен другим загрузчиком, чем параметр продукции,
            // сообщение пересоздается загрузчиком продукции
            final Message msg;
            // The production's first parameter type is the message class it expects. Loading that
            // class name through the parameter's loader and rebuilding the message from the same
            // inforesource avoids a type mismatch in Method.invoke. The stored data is shared, and
            // only the Java object is new.
            if (message.getClass().getClassLoader() != pd.production.getParameterTypes()[0].getClassLoader()) {
                Class<?> messageClass = pd.production.getParameterTypes()[0].getClassLoader()
                        .loadClass(message.getClass().getCanonicalName());
                msg = (Message) messageClass.getConstructor(IInforesource.class, MasFacet.class)
                        .newInstance(message.getInforesource(), this);
            } else
                msg = message;

            // сброс буфера интерфейса перед вызовом продукции
            UiBuildHelperBase.resetUiBuffer(getUiStructure());
            // Only the invoke call is timed in wall-clock milliseconds, so ResultCreator creation
            // and message rebuilding are not part of the logged duration.
            final long start = System.currentTimeMillis();
            L.trace("Запускаю блок продукций агента " + agent.getClass().getSimpleName() +
                    " для обработки сообщения " + msg.getClass().getSimpleName());
            // The production receives (agent, msg, rc) and writes its output into rc. The caller
            // gets rc back, and any value returned by the production method is discarded.
            pd.production.invoke(agent, msg, rc);
            final long end = System.currentTimeMillis();
            L.trace("Работа блока продукций агента \"" + agent.getClass().getSimpleName() +
                    "\" " + "с сообщением " + msg.getClass().getSimpleName() +
                    " завершена. Затрачено время: " + (end - start) + " мс.");
            return rc;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException |
                ClassNotFoundException | NoSuchMethodException | StorageException e) {
            // An InvocationTargetException is unwrapped, so the MasException carries the exception
            // thrown by the production itself rather than the reflection wrapper.
            throw new MasException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    /**
     * Creates a central-node running authority for auth under the given parent and links its
     * inforesource into the running set. If the set has no links yet, this authority becomes
     * rootAuthority. The emptiness check must run before generateLink, or the first authority
     * would never be seen as the first one.
     */
    IRunningAuthority runAuthority(final IAuthority auth,
            final IRunningAuthority parentAuthority) throws AuthorityException, MasException {
        try {
            assert auth != null;
            RunningAuthorityCentralNodeImpl runningAuthority =
                    new RunningAuthorityCentralNodeImpl(this, auth, parentAuthority, getRunningAuthorityStructure());
            if (getAllRunningAuthorities().getOutcomingRelations().length == 0)
                rootAuthority = runningAuthority.getInforesource(); // первое полномочие запускается
            getAllRunningAuthorities().generateLink(
                    metaRelationForNewRunningAuthority,
                    runningAuthority.getInforesource()
            );
            return runningAuthority;
        } catch (StorageException ex) {
            throw new AuthorityException(ex);
        }
    }

    /**
     * Scans the running set's children linearly for an inforesource with this storage id. Stopping
     * an authority deletes its link, so a stopped authority yields false.
     */
    boolean getRunningAuthorityStatus(long runningAuthorityId) throws AuthorityException {
        try {
            IConcept[] auths = getAllRunningAuthorities().getChildren();
            for (IConcept auth : auths) {
                if (((IInforesourceInt) auth.getInforesource()).getId() == runningAuthorityId)
                    return true;
            }
            return false;
        } catch (StorageException ex) {
            throw new AuthorityException(ex);
        }
    }

    /**
     * Accepts an agent description, whose meta is the agent structure, or an agent's local data,
     * whose meta's meta is the agent structure. The check runs only when assertions are enabled.
     */
    @Override
    public AgentPtr getAgentPtr(IInforesource agentInforesource) throws MasException {
        try {
            IInforesource as = getAgentStructure();
            assert as != null;
            assert agentInforesource.getMetaInforesource().is(as) ||
                    agentInforesource.getMetaInforesource().getMetaInforesource().is(as);
            return new AgentPtr(agentInforesource);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Template names are built inside the section by prefixing the message name, so section S and
     * name X give Pathes.join(S, "Шаблон X").
     */
    String getTemplateMessageName(String section, String templateMessageName) {
        return Pathes.join(section, "Шаблон " + templateMessageName);
    }

    @Override
    public IInforesource getMessageTemplate(String section, String templateMessageName) throws StorageException {
        return storage().getInforesource(getTemplateMessageName(section, templateMessageName));
    }

    /**
     * Resolves the name within the authority and then creates fresh local data, so the returned
     * pointer addresses that local data and not the description.
     */
    @Override
    public AgentPtr createAgentInstance(String agentName, IRunningAuthority runningAuthority)
            throws MasException, StorageException {
        return createAgentInstance(getAgentInforesource(agentName, runningAuthority));
    }

    /**
     * Unlike createAgentInstance, the pointer refers to the description itself, and no storage is
     * created.
     */
    public AgentPtr getAgentPtr(String agentName, IRunningAuthority runningAuthority) throws AuthorityException, StorageException {
        return new AgentPtr(getAgentInforesource(agentName, runningAuthority));
    }


    /**
     * Throws when the description has no local structure, because the pointer is built only from
     * the newly generated local data.
     */
    private AgentPtr createAgentInstance(IInforesource inforesource) throws MasException, StorageException {
        IInforesource agentLocalData = createAgentLocalData(inforesource);
        if (agentLocalData == null)
            throw new MasException("Попытка создать экземпляр агента для агента, не имеющего локальнык структуру данных");
        return new AgentPtr(agentLocalData);
    }

    /**
     * Generates a new, uniquely named inforesource whose meta-concept is the description's
     * local-structure concept. The assertion checks that its meta-inforesource is the agent
     * description, which is what lets restoreAgent recover the description from local data.
     * Returns null for agents without a local structure.
     */
    IInforesourceGenerator createAgentLocalData(IInforesource agent) throws StorageException {
        IConcept localStructure = agent.gotoByMeta("локальная структура данных");
        if (localStructure != null) {
            IInforesourceGenerator g = storage().
                    generateInforesourceFromMetaConcept(UniqueNameGenerator.generateName(), localStructure);
            assert g.getMetaInforesource().is(agent);
            return g;
        } else
            return null;
    }

    /**
     * Загружает класс агента по внутреннему имени из его описания и создает экземпляр агента.
     *
     * @param agentInforesource Инф. ресурс описателя агента.
     * @param runningAuthority  Запущенное полномочие, в котором работает агент.
     * @param createInstance    true, если нужно создать локальные данные агента
     *                          и зарегистрировать их в полномочии.
     * @return экземпляр агента
     * @throws MasException
     * @throws StorageException если внутреннее имя не задано или класс агента не удалось загрузить
     */
    Agent createAgentImpl(IInforesource agentInforesource, IRunningAuthority runningAuthority,
            boolean createInstance) throws MasException, StorageException {
        assert runningAuthority != null;
        // The internal name is checked before the reflective block, so that the error message can
        // name the description that lacks it.
        final IConcept agentInternalName = agentInforesource.gotoByMeta("внутреннее имя");
        if (agentInternalName == null)
            throw new StorageException("Не удалось загрузить класс агента, так как в его декларативном описании " +
                    "(инфоресурс \"" + FundUtils.getInforesourceFullName(agentInforesource) + "\") не задано " +
                    "внутреннее имя.");
        // MasUtils turns the internal name into a fully qualified implementation class, and that
        // class must have a public (IRunningAuthority, IInforesource) constructor.
        final String agentFullClassName = MasUtils.getAgentImplClassPath((String) agentInternalName.getValue());
        try {
            Class<?> agentClass = getClassLoader().loadClass(agentFullClassName);
            Agent agent = (Agent) agentClass.getConstructor(IRunningAuthority.class, IInforesource.class).
                    newInstance(runningAuthority, agentInforesource);
            // When requested, the same new local-data inforesource is stored in agent.local and
            // registered with the authority. For agents without a local structure, null is
            // registered.
            if (createInstance)
                runningAuthority.registerAgentInstance(agent.local = createAgentLocalData(agentInforesource));
            // The mas field comes from the global toolbox, not from this instance, so it holds
            // whatever facet IacpaasToolboxImpl exposes at that moment.
            agent.mas = IacpaasToolboxImpl.get().mas();
            return agent;
        } catch (Exception e) {
            // Reflective failures and storage failures during local-data creation both come out as
            // a StorageException.
            throw new StorageException(e);
        }
    }

    /**
     * Resolves the name through the authority's correctPath, so unlike getAgentInforesource this
     * overload requires a non-null authority.
     */
    public Agent createAgentImpl(String agentName, IRunningAuthority runningAuthority, boolean createInstance)
            throws PlatformException {
        return createAgentImpl(
                storage().getInforesource(runningAuthority.correctPath(agentName)),
                runningAuthority,
                createInstance);
    }

    /**
     * Work-node entry point: the ProductionBlockInfo supplies the storage ids of the message, the
     * sender pointer, the recipient pointer and the running authority, and each id is resolved
     * from storage.
     */
    public ResultCreator executeSingleBlockProduction(ProductionBlockInfo pbi) throws MasException {
        return executeSingleBlockProduction(pbi.messageId, pbi.senderPtrId,
                pbi.agentPtrId, pbi.runningAuthorityId);
    }

    /**
     * For a recipient already held in memory, only the message and the sender are resolved from
     * storage.
     */
    public ResultCreator executeSingleBlockProduction(ProductionBlockInfo pbi, Agent recepient) throws MasException {
        return executeSingleBlockProduction(pbi.messageId, pbi.senderPtrId, recepient);
    }

    public ResultCreator executeSingleBlockProduction(long messageId, long senderPtrId,
            long agentPtrId, long runningAuthorityId) throws MasException {
        try {
            // On a work node the running authority is represented only by its id inside
            // RunningAuthorityWorkNodeImpl. The recipient pointer may be a description or local
            // data, since restoreAgent handles both.
            Agent recepient = restoreAgent(storage().getInforesource(agentPtrId),
                    new RunningAuthorityWorkNodeImpl(this, runningAuthorityId));
            return executeSingleBlockProduction(messageId, senderPtrId, recepient);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    public ResultCreator executeSingleBlockProduction(long messageId, long senderPtrId,
            Agent recepient) throws MasException {
        try {
            // The message is rebuilt through its template. The sender pointer wraps the stored
            // inforesource without the structure check that getAgentPtr(IInforesource) performs.
            Message message = restoreMessage(storage().getInforesource(messageId));
            final AgentPtr sender = new AgentPtr(storage().getInforesource(senderPtrId));
            return dispatch(recepient, message, sender);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    @Override
    public IInforesource getAgentInforesource(String agentName, IRunningAuthority runningAuthority) throws StorageException {
        // A null authority means the name is already a full path, which is how
        // getSystemAgentInforesource looks up the system agent.
        return storage().getInforesource(runningAuthority == null ? agentName : runningAuthority.correctPath(agentName));
    }

    @Override
    public <T extends Message> T createMessageByTemplate(IInforesource template) throws MasException {
        try {
            // Uses the template as a meta-inforesource to generate a new, uniquely named message
            // inforesource, then wraps it in the Java class named by the same template.
            IMetaInforesourceGenerator generatorByMeta = ((IInforesourceInt) template).getGeneratorByMeta();
            IInforesourceGenerator generator = generatorByMeta.generate(UniqueNameGenerator.generateName());
            return restoreMessage(template, generator);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    @Override
    public IAuthority createAuthority(IConcept authority) {
        return new AuthorityImpl(authority);
    }

    @Override
    public IAuthority getAuthority(String authority) throws StorageException {
        assert authority != null;
        // The authority is looked up by name as a path inside the users-authorities inforesource.
        return createAuthority(storage().getInforesource(Names.USERS_AUTHORITIES_FULL_NAME).goTo(authority));
    }

    @Override
    public IInforesource getAuthorityStructure() throws StorageException {
        // Loaded from storage on first use when the constructor received null, and cached in the
        // field for later calls.
        if (authorityStructure == null)
            authorityStructure = storage().getInforesource(Names.USER_AUTHORITY_STRUCTURE);
        return authorityStructure;
    }

    public IInforesource getInitMessageStructure() {
        return initMessageStructure;
    }

    public IInforesourceInt getLogStructure() throws StorageException {
        // Uses the same lazy loading as the authority structure.
        if (logStructure == null)
            logStructure = storage().getInforesource(Names.LOG_STRUCTURE_FULL_NAME);
        return logStructure;
    }

    public IInforesource getUiStructure() throws StorageException {
        if (uiStructure == null)
            uiStructure = storage().getInforesource(Names.UI_STRUCTURE_FULL_NAME);
        return uiStructure;
    }

    public IInforesource getSystemAgentInforesource() throws AuthorityException, StorageException {
        return getAgentInforesource(Names.SYSTEM_AGENT_NAME, null);
    }

    public boolean isStopMessage(IInforesource message) throws StorageException {
        // A message counts as a stop message exactly when its meta-inforesource is the
        // finishing-message structure.
        return message.getMetaInforesource().is(getFinMessageStructure());
    }

    /**
     * Round-robin over the running set: returns the authority after ra and wraps from the last to
     * the first. For example, with three running authorities and ra at index 2, index 0 is
     * returned. A null or no longer running ra gets the first authority, an empty set gets null,
     * and a lone ra gets itself back.
     */
    public IRunningAuthority getNextRunningAuthority(IRunningAuthority ra)
            throws StorageException {
        final IConcept[] auths = getAllRunningAuthorities().getChildren();
        if (auths.length == 0)
            return null;
        if (ra != null) {
            for (int i = 0; i < auths.length; i++) {
                if (auths[i].getInforesource().is(ra.getInforesource())) {
                    return new RunningAuthorityCentralNodeImpl(this,
                            auths[(i + 1) % auths.length].getInforesource());
                }
            }
        }
        // если не был найден текущий ra
        return new RunningAuthorityCentralNodeImpl(this, auths[0].getInforesource());
    }

    /**
     * Останавливает указанное полномочие.
     *
     * @param ra останавливаемое полномочие
     * @return следующее запущенное полномочие, либо null, если им оказалось само останавливаемое
     * @throws StorageException
     */
    public IRunningAuthority stopRunningAuthority(IRunningAuthority ra) throws StorageException {
        // The successor is computed before the removal, because ra is no longer found in the set
        // afterwards. When ra is the only running authority it is its own successor, and the check
        // below turns that into null.
        IRunningAuthority raNext = getNextRunningAuthority(ra);
        if (raNext.getInforesource().is(ra.getInforesource()))
            raNext = null;
        stopRunningAuthority(ra.getId());
        return raNext;
    }

    /**
     * Matches the running authority by storage id among the set's outgoing links and returns the
     * concept reached by goToULink("полномочие"). An unknown id throws instead of returning null.
     */
    public IConcept getAuthorityConcept(long runningAuthorityId) throws StorageException {
        for (IRelation relToRunningAuth : allRunningAuthorities.getOutcomingRelations()) {
            IInforesource runningAuthorityIr = relToRunningAuth.getEnd().getInforesource();
            if (((IInforesourceInt) runningAuthorityIr).getId() == runningAuthorityId) {
                return runningAuthorityIr.goToULink("полномочие");
            }
        }
        throw new StorageException("Работающее полномочие не найдено среди запущенных");
    }

    /**
     * Deletes the set's link to the authority with this id and returns true, or returns false when
     * no link matches.
     */
    boolean stopRunningAuthority(long runningAuthorityId) throws StorageException {
        for (IRelation relToRunningAuth : allRunningAuthorities.getOutcomingRelations()) {
            IConcept runningAuthC = relToRunningAuth.getEnd();
            if (((IInforesourceInt) runningAuthC.getInforesource()).getId() == runningAuthorityId) {
                ((IRelationInt) relToRunningAuth).delete();
                // Once the set link is gone, the only incoming link that may remain is one from an
                // authority-started message. That message's property link is deleted as well, so
                // that the assertion below, that nothing points at the authority any more, holds.
                IRelation[] inRunningAuthRels = runningAuthC.getIncomingRelations();
                if (inRunningAuthRels.length == 1) {
                    IInforesource messageAuthStarted = inRunningAuthRels[0].getBegin().getInforesource();
                    if (Names.MESSAGE_TEMPLATE_AUTHORITY_HAS_STARTED_FULL_NAME.equals(
                            FundUtils.getInforesourceFullName(messageAuthStarted.getMetaInforesource()))) {
                        // These incoming relations are fetched only so the assertion can check
                        // that there is at most one.
                        IRelation[] inRels = messageAuthStarted.getAxiom().getIncomingRelations();
                        assert (inRels.length <= 1);
                        // удалим связь свойства "запущенное полномочие" сообщения о запуске полномочия
                        ((IRelationInt) messageAuthStarted.getAxiom().next("запущенное полномочие").getOutcomingRelations()[0]).delete();
                    }
                }
                assert (runningAuthC.getIncomingRelations().length == 0);
                return true;
            }
        }
        return false; // не нашел запущенного полномочия
    }

    /**
     * Returns null, not an empty array, for an empty name, for an unknown service inforesource and
     * for no matches.
     */
    public IRunningAuthority[] getRunningAuthorities(String serviceName, int userId) throws AuthorityException, StorageException {
        if (serviceName == null || serviceName.length() == 0)
            return null;
        IInforesourceInt serviceInforesource;
        try {
            serviceInforesource = storage().getInforesource(serviceName);
        } catch (StorageInforesourceNotFoundException ex) {
            return null;
        }
        return getRunningAuthorities(serviceInforesource, userId);
    }

    public IRunningAuthority[] getRunningAuthorities(IInforesource serviceIr, int userId) throws StorageException {
        assert serviceIr != null;
        // result is sized for the case where every running authority matches, and it is trimmed
        // afterwards.
        final IConcept[] ras = getAllRunningAuthorities().getChildren();
        final IRunningAuthority[] result = new IRunningAuthority[ras.length];
        int resultCount = 0;
        for (IConcept ra : ras) {
            RunningAuthorityCentralNodeImpl runningAuthority = new RunningAuthorityCentralNodeImpl(this, ra.getInforesource());
            IAuthority authority = runningAuthority.getAuthority();
            final int authorityUserId = authority.getUserId();
            // An authority matches when its service is serviceIr and either its user id equals
            // userId, or its user id is 1 and its service lies at the fixed administrative-system
            // path built here.
            if (authority.getServiceInfo().getServiceInforesource().is(serviceIr) &&
                    (authorityUserId == userId ||
                            (authorityUserId == 1 &&
                                    Pathes.join("Платформа IACPaaS", "Административная система",
                                            "Сервис Административная система").equals(
                                            FundUtils.getInforesourceFullName(authority.getServiceInfo().getServiceInforesource())
                                    )))
            )
                result[resultCount++] = runningAuthority;
        }
        // subarray keeps the component type of result, so the cast to IRunningAuthority[] holds.
        // For example, five running authorities with two matches give an array of length 2.
        return resultCount == 0 ? null :
                (IRunningAuthority[]) ArrayUtils.subarray(result, 0, resultCount);
    }

    /**
     * rootAuthority is set only by runAuthority when the set was empty, so this call must follow
     * at least one runAuthority on this instance. Cleaning the set does not reset it.
     */
    public IRunningAuthority getRootAuthority() throws StorageException {
        assert rootAuthority != null;
        return new RunningAuthorityCentralNodeImpl(this, rootAuthority);
    }

    /**
     * Deletes every link from the set but leaves the authority inforesources and rootAuthority
     * untouched.
     */
    public void cleanAllRunningAuthorities() throws StorageException {
        for (IRelation ra : getAllRunningAuthorities().getOutcomingRelations())
            ((IRelationInt) ra).delete();
    }

    public AgentPtr _debug_createAgentPtr(String agentName, IRunningAuthority runningAuthority) throws AuthorityException, StorageException {
        return new AgentPtr(getAgentInforesource(agentName, runningAuthority));
    }

    Message _debug_createMessageByTemplate(String section, String templateMessageName) throws MasException {
        try {
            return createMessageByTemplate(getMessageTemplate(section, templateMessageName));
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Создает запущенное полномочие для указанного полномочия без родительского полномочия.
     */
    IRunningAuthority _debug_initAuthority(IAuthority authority) throws PlatformException {
        // The running authority is created but not linked into the running set, so
        // getRunningAuthorities and the round-robin never see it.
        return new RunningAuthorityCentralNodeImpl(this, authority, null, getRunningAuthorityStructure());
    }

    /**
     * Uses a stub authority whose correctPath returns the name unchanged, so agentName must be a
     * full path. registerAgentInstance ignores the local data created because createInstance is
     * true, and several other stub methods throw.
     */
    Agent _debug_createAgentImpl(String agentName) throws PlatformException {
        return createAgentImpl(agentName,
                new IRunningAuthority() {
                    @Override
                    public IInforesource[] getInputs() throws StorageException {
                        throw new StorageException("Не реализовано!");
                    }

                    @Override
                    public IInforesourceGenerator[] getOutputs() throws StorageException {
                        throw new StorageException("Не реализовано!");
                    }

                    @Override
                    public IInforesourceGenerator[] getOwns() throws StorageException {
                        throw new StorageException("Не реализовано!");
                    }

                    @Override
                    public String correctPath(String path) throws StorageException {
                        return path;
                    }

                    @Override
                    public String getDefaultPath() throws StorageException {
                        throw new StorageException("Не реализовано!");
                    }

                    @Override
                    public long getId() {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public IInforesource getInforesource() {
                        return null;
                    }

                    @Override
                    public IAuthority getAuthority() {
                        throw new RuntimeException("Не реализовано!");
                    }

                    @Override
                    public void registerAgentInstance(IInforesource agentInstance) throws StorageException {
                        // NOP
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
                      // NOP
                    }

                    @Override
                    public IInforesourceGenerator getLogInforesource() throws StorageException {
                        return null;
                    }
                },
                true);
    }

    Message _debug_restoreMessage(IInforesource message) throws MasException {
        return restoreMessage(message);
    }

    /**
     * Unlike the threaded mode of createLauncher, the given authority is handed to the launcher.
     */
    public INodeSetLauncher prepareStandaloneNodeSetLauncher(final IAuthority auth)
            throws PlatformException {
        return new ThreadedStandaloneNodeSetLauncher(this, auth);
    }

    /**
     * The failure-message structure is used as the template, so the Java class is whatever its
     * internal name maps to. The cast requires that class to be FailureMessage before the text is
     * set.
     */
    public FailureMessage createFailureMessage(String failureInfo) throws MasException {
        try {
            return ((FailureMessage)
                    this.createMessageByTemplate(getFailMessageStructure()))
                            .setFailureInfo(failureInfo);
        } catch (StorageException ex) {
            throw new MasException(ex);
        }
    }

    /**
     * Loaded by fixed name when the constructor received null, and the assertion requires storage
     * to have it.
     */
    private IInforesource getAgentStructure() throws StorageException {
        if (agentStructure == null) {
            agentStructure = storage().getInforesource(Names.AGENT_STRUCTURE_FULL_NAME);
            assert null != agentStructure;
        }
        return agentStructure;
    }

    /**
     * Each of these private getters asserts that the constructor received the value. With
     * assertions disabled, a null field is returned as is.
     */
    private IConceptGenerator getAllRunningAuthorities() {
        assert allRunningAuthorities != null;
        return allRunningAuthorities;
    }

    private IInforesource getRunningAuthorityStructure() {
        assert runningAuthorityStructure != null;
        return runningAuthorityStructure;
    }

    private IInforesource getFinMessageStructure() {
        assert finMessageStructure != null;
        return finMessageStructure;
    }

    private IInforesource getFailMessageStructure() {
        assert failMessageStructure != null;
        return failMessageStructure;
    }
}
