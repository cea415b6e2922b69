package ru.taldelin.iacp.is.iacpaas.mas;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.ServiceException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Запущенный сервис на центральном узле: владеет очередью сообщений сервиса и признаком его
 * остановки.
 */
public class RunningServiceCentralNodeImpl extends RunningServiceImpl {
    private MsgQueue queue = null;

    /*package-private*/ RunningServiceCentralNodeImpl(MasFacetImpl mas, IService service, IConcept user,
            IRunningService parentService, IInforesource runningServiceStructure)
            throws ServiceException, MasException, StorageException {
        // Запущенный сервис называется по идентификатору корня сервиса, имени сервиса и имени
        // пользователя, например "42 Анализ 2": у пользователя сервис запущен не более одного раза.
        super(mas, service, user, platformIr(((IInforesourceInt) runningServiceStructure).getGeneratorByMeta()
                .generate(((IConceptInt) ((IServiceInt) service).getRoot()).getId() + " " + service.getName()
                        + " " + user.getName())));

        IConceptGenerator rsg = runningServiceInforesource.getGenerator().generateFromRoot();
        rsg.generateULink("сервис", ((IServiceInt) service).getRoot());
        rsg.generateULink("пользователь", user);
        if (parentService != null) {
            IInforesource ps = ((IRunningServiceInt) parentService).getInforesource();
            if (ps != null)
                rsg.generateULink("запустивший сервис", ps);
        }
        rsg.generateWithValue("останавливается", false);

        // Очередь хранится в двух понятиях запущенного сервиса; getQueue() находит их по этим же
        // именам, поэтому менять их нужно в обоих местах.
        queue = new MsgQueue(
                rsg.generateCopy("очередь сообщений"),
                rsg.generateCopy("элементы очереди сообщений в обработке"));
        // Список экземпляров агентов создаётся сразу: остановка сервиса и разбор результатов
        // обращаются к нему, даже если ни один экземпляр ещё не зарегистрирован.
        rsg.generateCopy("экземпляры агентов");

        // Для каждого временного инфоресурса решателя создаётся свой инфоресурс по его метаинформации;
        // параметр клонирует имя параметра решателя.
        IInforesourceInt solverIr = ((ISolverInt) service.getSolver()).getSolverInforesource();
        IConceptInt solverRoot = solverIr.getRoot();
        IConceptGenerator temps = rsg.generateCopy("временные инфоресурсы");
        IConceptInt solverTemps = solverRoot.getDirectSuccessor("временные инфоресурсы");
        if (solverTemps != null) {
            for (IConceptInt solverParam : solverTemps.getDirectSuccessors()) {
                IInforesourceGenerator tempIr = platformIr(((IInforesourceInt) solverParam.getSingleDirectSuccessor()
                        .getInforesource()).getGeneratorByMeta().generate(UniqueNameGenerator.generateName()));
                temps.generateWithClonedName("имя параметра", solverParam).generateLink("Язык ИРУО", tempIr);
            }
        }

        IInforesource rootAgent;
        try {
            rootAgent = service.getSolver().getRootAgentInforesource();
        } catch (Exception e) {
            throw new ServiceException("Не удалось запустить сервис, так как в декларативном описании решателя \""
                    + FundUtils.getInforesourceFullName(solverIr) + "\" не указан корневой агент.");
        }
        // Сначала считается, что контроллера нет; если его поиск завершится исключением, так и останется.
        boolean ifControllerAbsent = true;
        try {
            ifControllerAbsent = service.getSolver().getUiControllerAgentInforesource() == null;
        } catch (Exception e) {}
        String startPage = "";
        try {
            startPage = (String) solverRoot.getDirectSuccessorByMeta("стартовая страница").getValue();
        } catch (Exception e) {}
        // Интерфейсный контроллер и стартовая страница задаются либо оба, либо ни один из них.
        if (ifControllerAbsent != "".equals(startPage))
            throw new ServiceException("Не удалось запустить сервис, так как в декларативном описании решателя \""
                    + FundUtils.getInforesourceFullName(solverIr) + "\" не указан"
                    + (ifControllerAbsent ? " интерфейсный контроллер" : "а стартовая страница"));

        // Первое сообщение в очереди - инициализирующее; оно адресовано корневому агенту от
        // системного агента.
        Message initMessage = mas.createMessageByTemplate(mas.getInitMessageStructure());
        queue.addToQueue(initMessage.getInforesource(), new AgentPtr(rootAgent),
                new AgentPtr(mas.getSystemAgentInforesource()));
        ((IInforesourceInt) initMessage.getInforesource()).resetPersistent();

        // Лог ведётся, только если у решателя задано "вести лог"; его значение - Boolean.
        IConceptInt doLog = solverRoot.getDirectSuccessorByMeta("вести лог");
        if (doLog != null && (Boolean) doLog.getValue()) {
            Date date = new Date();
            String userFIOstr = "";
            IConceptInt userFIO = ((IConceptInt) user).getDirectSuccessorByMeta("ФИО");
            if (userFIO != null)
                userFIOstr = (String) userFIO.getValue();
            if (userFIOstr.length() == 0) userFIOstr = "userId_" + user.getName();
            IConceptGenerator log = platformIr(mas.getLogStructure().getGeneratorByMeta()
                    .generate("Лог " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + " - "
                            + userFIOstr + " - " + service.getName()))
                    .generateFromRoot();
            log.generateULink("пользователь", user);
            log.generateULink("сервис", ((IServiceInt) service).getRoot());
            log.generateWithValue("время начала", date);
            log.generateCopy("записи");
            log.generateWithValue("общее число записей", 0L);
            rsg.generateULink("лог", log);

            // У решателя хранятся ссылки на последние логи: при MAX_LOGS_COUNT и более ссылках
            // удаляется первая (самая старая) перед добавлением новой.
            IConceptInt logs = solverRoot.getDirectSuccessorByMeta("логи");
            IConceptGenerator logsGen;
            if (logs == null) {
                logsGen = solverIr.getGenerator().generateFromRoot().generateCopy("логи");
            } else {
                IRelationInt[] logRels = logs.getOutcomingRelations();
                if (logRels.length >= MAX_LOGS_COUNT)
                    logRels[0].delete();
                logsGen = logs.getGenerator();
            }
            logsGen.generateLink(mas.getLogStructure().getRoot(), log);
        }
    }

    /*package-private*/ RunningServiceCentralNodeImpl(MasFacetImpl mas, IConceptInt runningServiceRoot) throws StorageException {
        super(mas, mas.createService(runningServiceRoot.getSingleLinkedSuccessorByPath("сервис").getInforesource()),
                runningServiceRoot.getSingleLinkedSuccessorByPath("пользователь"), runningServiceRoot.getInforesource());
    }

    /**
     * Служебные инфоресурсы запущенного сервиса помечаются как системные, их владелец -
     * пользователь "1" (как у сообщений и экземпляров агентов).
     */
    private static IInforesourceGenerator platformIr(IInforesourceGenerator ir) throws StorageException {
        ((IInforesourceInt) ir).setSystem(true);
        IacpaasToolboxImpl.get().fund().setInforesourceOwner(ir,
                IacpaasToolboxImpl.get().storage().getInforesource(
                        Pathes.join(Names.USERS_FOLDER_FULL_NAME, "1")).getRoot());
        return ir;
    }

    public void pushToQueue(Message message, AgentPtr recepient, AgentPtr sender) throws StorageException {
        getQueue().addToQueue(message.getInforesource(), recepient, sender);
    }

    public void pushToQueue(IInforesource message, AgentPtr recepient, AgentPtr sender) throws StorageException {
        getQueue().addToQueue(message, recepient, sender);
    }

    public int getQueueSize() throws StorageException {
        return getQueue().getSize();
    }

    /**
     * Запросы от агента Вид обрабатываются по одному: взятый из очереди запрос помечает сервис
     * как обрабатывающий UiParams (со ссылкой на его интерфейсный инфоресурс), пока агент Вид не
     * снимет пометку; до этого следующие такие запросы пропускаются. Запрос, которого агент Вид
     * уже не ждёт (истекло время ожидания), пометки не ставит: снять её было бы некому, а ждущий
     * агент Вид ждёт другой запрос.
     */
    public MsgQueue.Element getNextMessage() throws StorageException {
        MsgQueue.Element el = getQueue().next(isUiParamsProcessing(), getInforesource());
        if (el != null && el.isUiParams()) {
            IInforesourceInt ifIr = (IInforesourceInt) el.message.getRoot().getDirectSuccessorByMeta("Структура интерфейса").getInforesource();
            UiFacet ui = IacpaasToolboxImpl.get().ui();
            if (ui != null && isAwaited(ui, ifIr.getId()))
                setUiParamsProcessing(ifIr);
        }
        return el;
    }

    private static boolean isAwaited(UiFacet ui, long ifIrId) {
        synchronized (ui.getSyncUiTockensLock()) {
            return ui.getResultsSyncStorage().containsKey(ifIrId);
        }
    }

    public void deleteMessage(IConcept el) throws StorageException {
        getQueue().delete((IConceptInt) el);
    }

    /**
     * Все операции с очередью идут через этот метод, поэтому очередь доступна и объектам,
     * созданным восстанавливающим конструктором.
     */
    private MsgQueue getQueue() throws StorageException {
        if (queue == null) {
            IConceptInt root = runningServiceInforesource.getRoot();
            queue = new MsgQueue(root.getDirectSuccessor("очередь сообщений").getGenerator(),
                    root.getDirectSuccessor("элементы очереди сообщений в обработке").getGenerator());
        }
        return queue;
    }

    public IRunningService getParentService() throws StorageException {
        IInforesourceInt parentRunningService = getParentRunningService();
        if (parentRunningService == null) {
            return null;
        } else {
            // Каждый вызов создаёт новую обёртку над хранимым инфоресурсом родителя.
            return new RunningServiceCentralNodeImpl(mas, parentRunningService.getRoot());
        }
    }

    boolean isStopping() throws StorageException {
        return (Boolean) runningServiceInforesource.getRoot().getDirectSuccessorByMeta("останавливается").getValue();
    }

    /**
     * Помечает сервис как останавливающийся. Если остановка вызвана сбоем (failureDate задана),
     * сведения о сбое сохраняются в понятии "сбой".
     */
    void setStopping(Date failureDate, String failureException, String failureMessage, String failureStackTrace)
            throws StorageException {
        IConceptInt root = runningServiceInforesource.getRoot();
        root.getDirectSuccessorByMeta("останавливается").getEditor().setValue(true);
        if (failureDate != null) {
            IConceptGenerator failure = root.getGenerator().generateCopy("сбой");
            failure.generateWithValue("момент сбоя", failureDate);
            failure.generateWithValue("название исключения", failureException);
            failure.generateWithValue("сообщение о сбое", failureMessage);
            failure.generateWithValue("стек вызовов", failureStackTrace);
        }
    }

    /**
     * Сервис можно удалить, когда он помечен как останавливающийся и ни одно его сообщение не
     * находится в обработке.
     */
    boolean canBeStopped() throws StorageException {
        return isStopping() && getQueue().getProcessedElems().isEmpty();
    }

    /**
     * Удаляет элементы очереди, взятые в обработку, но не обработанные (например, до перезапуска
     * платформы).
     */
    void cleanInProcessingElems() throws StorageException {
        for (MsgQueue.Element el : getQueue().getProcessedElems())
            getQueue().delete(el.elem);
    }
}
