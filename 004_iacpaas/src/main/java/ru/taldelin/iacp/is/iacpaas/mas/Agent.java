package ru.taldelin.iacp.is.iacpaas.mas;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public abstract class Agent {
    /**
     * Pairs a result creator's public (MasFacet, IRunningAuthority) constructor with the
     * production method. Throws NoSuchMethodException if the result creator has no such public
     * constructor.
     */
    static class ProductionDescription {
        public ProductionDescription(Class<? extends ResultCreator> resultCreator,
                                     Method production) throws NoSuchMethodException {
            this.resultCreator = resultCreator.getConstructor(MasFacet.class, IRunningAuthority.class);
            this.production = production;
        }

        public Constructor<? extends ResultCreator> resultCreator;
        public Method production;
    }
    // класс агента -> (сообщение -> продукция)
    static final Map<Class<? extends Agent>, Map<String, ProductionDescription>> productionDescriptions = new HashMap<>();
    /**
     * Productions are found only under this exact method name. describeAgentProductionsSimple
     * registers every public method that has it.
     */
    public static final String PRODUCTION_METHOD_NAME = "runProduction";

    protected MasFacet mas;
    final protected IRunningAuthority runningAuthority;
    protected IInforesourceGenerator local;
    private IInforesource agentInforesource;

    public Agent(IRunningAuthority runningAuthority, IInforesource agentInforesource) {
        this.runningAuthority = runningAuthority;
        this.agentInforesource = agentInforesource;
    }

    protected AgentPtr createAgentInstance(String path)
            throws MasException, StorageException {
        return mas.createAgentInstance(path, runningAuthority);
    }

    /**
     * True if ir is one of the running authority's outputs or owned inforesources, or this agent's
     * own instance inforesource. Inputs are not checked, so an input-only inforesource gives
     * false.
     */
    public boolean hasFullAccessToIr(IInforesource ir) throws StorageException {
        for (IInforesource output : runningAuthority.getOutputs()) {
            if (output.is(ir))
                return true;
        }
        for (IInforesource own : runningAuthority.getOwns()) {
            if (own.is(ir))
                return true;
        }
        return local != null && local.is(ir);
    }

    /**
     * Needs the agent to run as an instance, with local set. Each call makes a new AgentPtr, so
     * compare pointers with equals, not ==.
     */
    protected AgentPtr self() {
        assert (local != null);
        return new AgentPtr(local);
    }

    protected AgentPtr getUiView() throws StorageException {
        return new AgentPtr(runningAuthority.getUiView());
    }

    protected IInforesource getAgentInforesource() throws StorageException {
        return agentInforesource;
    }

    protected void critical(String msg) throws StorageException {
        log(msg, "critical");
    }

    protected void error(String msg) throws StorageException {
        log(msg, "error");
    }

    protected void warning(String msg) throws StorageException {
        log(msg, "warning");
    }

    protected void info(String msg) throws StorageException {
        log(msg, "info");
    }

    protected void debug(String msg) throws StorageException {
        log(msg, "debug");
    }

    protected void trace(String msg) throws StorageException {
        log(msg, "trace");
    }

    /**
     * Does nothing when the running authority has no log inforesource. The record name is the
     * upper-cased level, the agent's internal name and the message, e.g. "ERROR name: msg". The
     * level path keeps the lower-case level.
     */
    private void log(String msg, String level) throws StorageException {
        IInforesourceGenerator log = runningAuthority.getLogInforesource();
        if (log != null) {
            IConceptGenerator logRecord = log.generateFromAxiom().generateWithName("запись",
                    level.toUpperCase() + " " + agentInforesource.gotoByMeta("внутреннее имя").getValue() + ": "
                            + msg);
            logRecord.generateWithValue("время", new Date());
            logRecord.generateULink("агент", agentInforesource);
            logRecord.generatePath("уровень/" + level);
        }
    }

    // метод, который будет вызван при обработке сообщения этого класса
    protected static void describeProduction(Class<? extends Message> message,
                                             Class<? extends ResultCreator> resultCreator,
                                             Class<? extends Agent> agent) throws NoSuchMethodException {
        // The key is message.toString(), which for a Class is "class " plus the full name, so
        // lookups must use the same form. Describing the same message again replaces the earlier
        // entry. getMethod matches only a public method with exactly the parameter types (message,
        // resultCreator).
        Map<String, ProductionDescription> agentProductions = productionDescriptions
                .get(agent);
        if (agentProductions == null)
            productionDescriptions.put(agent,
                    agentProductions = new HashMap<String, ProductionDescription>());
        agentProductions.put(
                message.toString(),
                new ProductionDescription(resultCreator, agent.getMethod(
                        PRODUCTION_METHOD_NAME, message, resultCreator)));
    }

    /**
     * Assumes every public runProduction takes the message class first and the result creator
     * class second. With fewer than two parameters paramTypes[1] throws. With more, getMethod
     * fails and the NoSuchMethodException is rethrown unchecked.
     */
    protected static void describeAgentProductionsSimple(Class<? extends Agent> agentClass) {
        try {
            for (Method method : agentClass.getMethods()) {
                if (method.getName().equals(PRODUCTION_METHOD_NAME)) {
                    Class<?>[] paramTypes = method.getParameterTypes();
                    describeProduction((Class<? extends Message>) paramTypes[0],
                            (Class<? extends ResultCreator>) paramTypes[1], agentClass);
                }
            }
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The agent counts as an instance only once local is set.
     */
    protected final boolean isInstance() {
        return local != null;
    }

    /**
     * With local null, the AgentPtr constructor's assertion fails when assertions are enabled.
     */
    public AgentPtr getAgentPtr() {
        return new AgentPtr(local);
    }
}
