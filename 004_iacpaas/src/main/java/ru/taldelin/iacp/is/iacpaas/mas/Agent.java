package ru.taldelin.iacp.is.iacpaas.mas;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public abstract class Agent {
    /**
     * Связывает публичный конструктор (MasFacet, IRunningService) создателя результата с методом
     * продукции. Если такого конструктора нет, выбрасывается NoSuchMethodException.
     */
    static class ProductionDescription {
        public ProductionDescription(Class<? extends ResultCreator> resultCreator,
                                     Method production) throws NoSuchMethodException {
            this.resultCreator = resultCreator.getConstructor(MasFacet.class, IRunningService.class);
            this.production = production;
        }

        public Constructor<? extends ResultCreator> resultCreator;
        public Method production;
    }
    // класс агента -> (сообщение -> продукция)
    static final Map<Class<? extends Agent>, Map<String, ProductionDescription>> productionDescriptions = new HashMap<>();
    /**
     * Продукции ищутся только по этому имени метода; describeAgentProductionsSimple регистрирует
     * каждый публичный метод с таким именем.
     */
    public static final String PRODUCTION_METHOD_NAME = "runProduction";

    protected MasFacet mas;
    final protected IRunningService runningService;
    protected IInforesourceGenerator local;
    protected final IInforesource agentInforesource;

    public Agent(IRunningService runningService, IInforesource agentInforesource) {
        this.runningService = runningService;
        this.agentInforesource = agentInforesource;
    }

    protected AgentPtr createAgentInstance(String path)
            throws MasException, StorageException {
        return mas.createAgentInstance(path, runningService);
    }

    protected AgentPtr createAgentInstance(long agentIrCode)
            throws MasException, StorageException {
        return mas.createAgentInstance(agentIrCode, runningService);
    }

    /**
     * Требует, чтобы агент работал как экземпляр (local задан). Каждый вызов создаёт новый
     * AgentPtr, поэтому указатели сравниваются через equals.
     */
    protected AgentPtr self() {
        assert (local != null);
        return new AgentPtr(local);
    }

    protected AgentPtr getUiView() throws StorageException {
        return new AgentPtr(runningService.getUiView());
    }

    public IRunningService getRunningService() {
        return runningService;
    }

    public IInforesource getAgentInforesource() throws StorageException {
        return agentInforesource;
    }

    /**
     * Строковая константа на указанном языке: сначала из языковых ресурсов агента, затем из
     * языковых ресурсов решателя; если перевода нет нигде - сам ключ.
     */
    protected String $$(String key, Locale locale) throws StorageException {
        ISolver solver = runningService.getService().getSolver();
        String value = solver.getAgentLocaleStringConstants(locale, this).get(key);
        if (value == null)
            value = solver.$$(key, locale);
        return value == null ? key : value;
    }

    /**
     * Выполняет запрос, заданный вершиной 'выполнение', в инфоресурсе этой вершины и возвращает
     * вершину результата.
     */
    protected IConcept executeQuery(IConcept queryExecutionHead, Object caller) throws StorageException {
        return queryExecutionHead.getInforesource().executeQuery(queryExecutionHead, caller);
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
     * Ничего не делает, если у запущенного сервиса нет лога. Запись имеет вид
     * "время УРОВЕНЬ внутреннее_имя_агента: сообщение"; счётчик записей лога увеличивается.
     */
    private void log(String msg, String level) throws StorageException {
        IConceptGenerator log = runningService.getLogRecordsHeadGenerator();
        if (log != null) {
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
            log.generateWithValue("запись", dateStr + " " + level.toUpperCase() + " "
                    + ((IInforesourceInt) agentInforesource).getSuccessorByMeta("внутреннее имя").getValue() + ": " + msg);
            IConceptEditor total = runningService.getLogRecordsTotalCounter();
            if (total != null)
                total.increaseAndGet(1L);
        }
    }

    // метод, который будет вызван при обработке сообщения этого класса
    protected static void describeProduction(Class<? extends Message> message,
                                             Class<? extends ResultCreator> resultCreator,
                                             Class<? extends Agent> agent) throws NoSuchMethodException {
        // Ключ - message.toString(), т.е. "class " и полное имя; поиск должен использовать ту же
        // форму. Повторное описание того же сообщения заменяет прежнее.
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
     * Каждый публичный runProduction должен принимать класс сообщения первым параметром и класс
     * создателя результата вторым.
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
     * Агент считается экземпляром, только когда задан local.
     */
    public final boolean isInstance() {
        return local != null;
    }

    /**
     * При local == null срабатывает утверждение в конструкторе AgentPtr (если утверждения включены).
     */
    public AgentPtr getAgentPtr() {
        return new AgentPtr(local);
    }
}
