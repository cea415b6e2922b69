/*
 * Agent of the administrative system service that reacts to three message kinds through its
 * runProduction overloads. On InitMessage it makes a maintenance pass over storage: it grants
 * users basic solvers and default limits, logs per-category inforesource counts, cleans old
 * persistent data, reports inforesources without a fund path, and applies further user and fund
 * fixes. On FailureMessage it logs the failure trace, and on ServiceHasFinishedMessage it logs a
 * child service's name and result. Each production is paired with one nested ResultCreator. The
 * counting and the path scan share the global Cache read/write lock with the rest of storage.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.RootAgentHelper;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ServiceHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnJsonMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.admsys.ShowFailureMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FailureMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;

public final class AdmSysRootAgentImpl extends Agent {
    public static final Logger L = LoggerFactory.getLogger(AdmSysRootAgentImpl.class);

    // ============================================================
    // контракты (сообщения соответствующие им)
    // ============================================================
    static {
        // Runs once when the class loads, before any instance can receive a message.
        describeAgentProductionsSimple(AdmSysRootAgentImpl.class);
    }

    public AdmSysRootAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Result creator for InitMessage; it builds no message creators, so the init production has
     * nothing to send back.
     */
    public static final class InitMessageResultCreator extends ResultCreator {
        public InitMessageResultCreator(MasFacet mas, IRunningService runningService) {
            super(mas, runningService);
        }
    }

    public static final class FailureMessageResultCreator extends ResultCreator {
        /**
         * Creator of ShowFailureMessage bound to this result creator, built in the constructor so
         * it exists before the production runs.
         */
        public final ShowFailureMessage.Creator showFailureResultMessage;

        public FailureMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
            showFailureResultMessage = new ShowFailureMessage.Creator(this);
        }
    }

    public static final class ServiceHasFinishedMessageResultCreator extends ResultCreator {
        /**
         * Creator of UiReturnJsonMessage bound to this result creator; its constructor may throw
         * MasException, which the enclosing constructor passes on.
         */
        public final UiReturnJsonMessage.Creator uiReturnJsonMessage;

        public ServiceHasFinishedMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
            uiReturnJsonMessage = new UiReturnJsonMessage.Creator(this);
        }
    }

    // ============================================================

    /**
     * Начальная обработка: статистика хранилища и служебные проверки и исправления.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public void runProduction(InitMessage msg, InitMessageResultCreator rc) throws PlatformException {
        // The steps run in a fixed order: first what the admin requests, served beside this block,
        // read (the users' solver access and limits), then counting under the read lock, cleanup, a
        // path scan under the write lock, then the other user fixes. A failing step throws
        // PlatformException and skips every later step.
        L.info("Сервис 'Административная система' запущен..." + ((IRunningServiceInt) this.runningService).getInforesource());

        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        Cache.getInstance();
        FundFacet ff = IacpaasToolboxImpl.getImpl().fund();
        MasFacetImpl masi = (MasFacetImpl) IacpaasToolboxImpl.get().mas();

        // Users are the direct successors of the users folder in the fund structure whose meta is
        // "Язык ИРУО". Only a missing limit is created, so values already set by an administrator
        // are kept. A new user gets 100 inforesources, 1_000_000_000 storage and 50 running
        // services.
        for (IConceptInt userRoot : ff.getFundStructureInforesource().getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME).getDirectSuccessorsByMeta("Язык ИРУО")) {
            // выдача доступа к базовым решателям
            AdmSysHelper.grantAccessToBasicSolvers(userRoot);

            // недостающие лимиты пользователя получают значения по умолчанию
            if (userRoot.getDirectSuccessorByMeta("лимит ИР") == null) {
                userRoot.getGenerator().generateWithValue("лимит ИР", 100);
            }
            if (userRoot.getDirectSuccessorByMeta("лимит хранилища") == null) {
                // The long literal keeps the storage limit a long value instead of an int.
                userRoot.getGenerator().generateWithValue("лимит хранилища", 1_000_000_000L);
            }
            if (userRoot.getDirectSuccessorByMeta("лимит работающих сервисов") == null) {
                userRoot.getGenerator().generateWithValue("лимит работающих сервисов", 50);
            }
        }

        // Both locks come from the same Cache.lock: the read lock guards the counting pass and the
        // write lock the path scan, so storage cannot change under either loop.
        Lock rl = Cache.lock.readLock();
        Lock wl = Cache.lock.writeLock();
        // One counter per category; each inforesource adds to exactly one of the fifteen counters,
        // so together they sum to irs.length.
        int otherIrCount = 0;

        IInforesource logStruc = masi.getLogStructure();
        int logCount = 0;
        IInforesourceInt rsStruc = masi.getRunningServiceStructure();
        int rsCount = 0;
        IInforesourceInt solStruc = sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME);
        int solverCount = 0;
        IInforesourceInt servStruc = masi.getServiceStructure();
        int serviceCount = 0;
        IInforesource mtStruc = masi.getMessageTemplateStructure();
        int mtCount = 0;
        int mCount = 0;
        IInforesource agentStructure = masi.getAgentStructure();
        int agentCount = 0;
        int lsdCount = 0;
        IInforesourceInt userStruc = sf.getInforesource(Names.USERS_SERVICES_STRUCTURE_FULL_NAME);
        int userCount = 0;
        IInforesourceInt iruo = sf.getInitialInforesource();
        int ontoCount = 0;
        IInforesourceInt uiElem = sf.getInforesource("Атрибуты интерфейсного элемента");
        int uiElCount = 0;
        IInforesourceInt uiStruc = sf.getInforesource(Names.UI_STRUCTURE_FULL_NAME);
        int uiCount = 0;
        IInforesourceInt transStruc = sf.getInforesource(Names.LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME);
        int transCount = 0;

        IInforesourceInt ltStruc = sf.getInforesource(Names.LOOKUP_TABLE_STRUCTURE_FULL_NAME);
        int ltCount = 0;

        //==============подсчет Ир'ов по различным типовым категориям онтологий
        rl.lock();
        // Checks run in a fixed order and continue on the first match. An inforesource whose meta
        // is the initial inforesource counts as an ontology even if its meta-meta is the agent
        // structure. The meta-meta checks (agent instances, messages) are tried only after all
        // earlier direct-meta checks fail, and anything matching nothing counts as other.
        try {
            IInforesourceInt[] irs = sf.getInforesources();
            for (IInforesourceInt ir : irs) {
                IInforesource metaIr = ir.getMetaInforesource();
                // Computed for every inforesource but read only by the two meta-meta checks below.
                IInforesource mmetaIr = metaIr.getMetaInforesource();
                if (metaIr.is(iruo)) {
                    ontoCount++;
                    continue;
                }
                if (metaIr.is(logStruc)) {
                    logCount++;
                    continue;
                }
                if (metaIr.is(rsStruc)) {
                    rsCount++;
                    continue;
                }
                if (metaIr.is(solStruc)) {
                    solverCount++;
                    continue;
                }
                if (metaIr.is(servStruc)) {
                    serviceCount++;
                    continue;
                }
                if (metaIr.is(mtStruc)) {
                    mtCount++;
                    continue;
                }
                if (metaIr.is(agentStructure)) {
                    agentCount++;
                    continue;
                }
                if (metaIr.is(userStruc)) {
                    userCount++;
                    continue;
                }
                if (metaIr.is(uiElem)) {
                    uiElCount++;
                    continue;
                }
                if (metaIr.is(uiStruc)) {
                    uiCount++;
                    continue;
                }
                if (metaIr.is(transStruc)) {
                    transCount++;
                    continue;
                }
                if (mmetaIr.is(agentStructure)) {
                    lsdCount++;
                    continue;
                }
                if (mmetaIr.is(mtStruc)) {
                    mCount++;
                    continue;
                }
                if (metaIr.is(ltStruc)) {
                    ltCount++;
                    continue;
                }
                otherIrCount++;
            }

            L.info("================ СТАТИСТИКА ==========================");
            // The figures in parentheses are fixed text in the log lines; only the value after the
            // colon is computed.
            L.info("Число информационных ресурсов в хранилище (230): " + irs.length);
            L.info("Число пользователей: " + userCount);
            L.info("Число работающих сервисов (1): " + rsCount);
            L.info("Число сервисов (2): " + serviceCount);
            L.info("Число решателей задач (14): " + solverCount);
            L.info("Число ТС (?): " + ltCount);
            L.info("Число логов (0): " + logCount);
            L.info("Число агентов (32): " + agentCount);
            L.info("Число экземпляров агентов (1): " + lsdCount);
            L.info("Число Шаблонов сообщений (89): " + mtCount);
            L.info("Число сообщений (1): " + mCount);
            L.info("Число УИ (0): " + uiCount);
            L.info("Число УИ элементов (28): " + uiElCount);
            L.info("Число Переводов (7): " + transCount);
            L.info("Число онтологий (34): " + ontoCount);
            L.info("ПРОЧИХ ИР (10): " + otherIrCount);
            L.info("======================================================");
        } finally {
            // Released in finally so an exception while counting cannot leave the read lock held
            // and block the write lock taken below.
            rl.unlock();
        }
        //==============подсчет Ир'ов по различным типовым категориям онтологий

        RootAgentHelper.cleanOldPersistentMsgsAndPtrsAndIfs(masi);


        L.trace("\n\n\n");

        // поиск ИР, у которых нет пути в Фонде или Моем Фонде
        wl.lock();
        try {
            for (IInforesourceInt ir : sf.getInforesources()) {
                IInforesource mIr = ir.getMetaInforesource();
                mIr.getMetaInforesource();
                if (!mIr.is(logStruc) && !mIr.is(rsStruc)) {
                    try {
                        FundUtils.getInforesourceFullName(ir);
                    } catch (StorageException e) {
                        L.trace("найден ИР без пути в Ф или МФ");
                        L.trace("___имя ИР " + ir.getName());
                        L.trace("___имя меты ИР " + mIr.getName());
                        L.trace("___владелец ИР " + ff.getInforesourceOwner(ir));
                        L.trace("___в персональном? " + ff.isInforesourceInPersonalFund(ir));
                        L.trace("___постоянный? " + ir.isPersistent());
                        // Incoming relations into the root from other inforesources show which
                        // inforesources still refer to this one.
                        IRelationInt[] inFRs = ir.getRoot().getIncomingRelations(false);
                        L.trace("___входящих в корень извне: " + inFRs.length);
                        IInforesourceInt userIr = null;
                        for (IRelationInt fr : inFRs) {
                            IInforesourceInt fIr = fr.getInforesource();
                            IConceptInt fOwner = ff.getInforesourceOwner(fIr);
                            // A referring inforesource without an owner prints "null"; otherwise
                            // the owner's "ФИО" value is read and cast to String.
                            L.trace("_____________это : " + fIr.getName() + ", id: " + fIr.getId() + ", мета: " + fIr.getMetaInforesource().getName() + ", владелец: " +
                                    (fOwner == null ? "null" : (String) fOwner.getDirectSuccessorByMeta("ФИО").getValue()));
                            if (fIr.getMetaInforesource().is(userStruc)) {
                                userIr = fIr;
                            }
                        }
                        L.trace("\n");
                    }
                }
            }
        } finally {
            wl.unlock();
        }

        // Runs after the write lock is released, so it does not hold the scan's lock.
        RootAgentHelper.checkInternalNames();

        // постоянный ИР "Структура таблицы соответствий" переносится в персональный фонд и перестает быть постоянным
        for (IInforesourceInt ir : sf.getInforesources()) {
            // Exact name match on persistent inforesources only. After resetPersistent a later run
            // no longer matches the same inforesource, so it moves to the personal fund once.
            if (ir.isPersistent() && ir.getName().equals("Структура таблицы соответствий")) {
                ff.setInforesourceIsInPersonalFund(ir, true);
                ir.resetPersistent();
                L.trace("stc - unpersisted");
            }
        }

        // очистка теневых сервисов
        RootAgentHelper.cleanShadowServices();

        // проверка повторных вхождений ИР в Мой Фонд пользователя
        for (IConceptInt userRoot : ff.getFundStructureInforesource().getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME).getDirectSuccessorsByMeta("Язык ИРУО")) {
            // Breadth-first walk from the user's "Мой Фонд" through nested "папка" folders,
            // collecting inforesource ids. Set.add returns false on a repeated id. If the same
            // inforesource id is reached from two folders, the second visit is traced. Repeats are
            // only logged, never removed.
            L.trace(userRoot.getName() + " пользователь");
            Set<Long> set = new HashSet<>();
            Queue<IConceptInt> foldersToCheck = new ArrayDeque<>();

            IConceptInt userFund = userRoot.getDirectSuccessorByMeta("Мой Фонд");
            // A user without "Мой Фонд" is traced and skipped; the queue stays empty.
            if (userFund == null) {
                L.trace("Пользователь без МФ");
            } else {
                foldersToCheck.add(userFund);
                while (foldersToCheck.size() > 0) {
                    IConceptInt currentFolder = foldersToCheck.remove();
                    for (IConceptInt irRoot : currentFolder.getDirectSuccessorsByMeta("Язык ИРУО")) {
                        if (!set.add(((IInforesourceInt) irRoot.getInforesource()).getId())) {
                            L.trace(irRoot.getName() + " встретился второй раз");
                        }
                    }
                    // Subfolders are appended after the current folder's inforesources, so folders
                    // are handled level by level.
                    foldersToCheck.addAll(Arrays.asList(currentFolder.getDirectSuccessorsByMeta("папка")));
                }
            }
        }

        // ИР пользователей помечаются системными
        for (IConceptInt userRoot : ff.getFundStructureInforesource().getRoot().getSuccessor(Names.USERS_FOLDER_FULL_NAME).getDirectSuccessorsByMeta("Язык ИРУО")) {
            ((IInforesourceInt) userRoot.getInforesource()).setSystem(true);
        }

        L.info("AdmSysRootAgent finished tasks");
    }

    @SuppressWarnings("unused")
    public void runProduction(FailureMessage msg, FailureMessageResultCreator rc) throws PlatformException {
        // Only logs the failure's stack trace; no message is sent back and the agent keeps
        // running.
        L.warn("Сбой при работе сервиса! Сообщение: {}", msg.getFailureStackTrace());
    }

    @SuppressWarnings("unused")
    public void runProduction(ServiceHasFinishedMessage msg, ServiceHasFinishedMessageResultCreator rc) throws PlatformException {
        // Logs the finished child service's name and whether it succeeded; nothing else is done
        // with the result.
        IConcept finishedService = msg.getServiceRoot();
        String message = "Получено сообщение о завершении работы дочернего сервиса " +
                finishedService.getName() + " с результатом - " + (msg.isSuccessful() ? "успех" : "НЕУДАЧА!");
        L.info(message);

    }
}
