/*
 * Serves one user-interface request at a time and, as an agent, receives the replies to it.
 * process answers a few actions directly: the backup-window check, an interface page, the tab list
 * and stopping the system. For any other action it picks a running service and tab, packs params,
 * session and files into a request message with a freshly generated UI-model inforesource, and
 * sends it to that service's UI controller. It then waits up to 30 seconds for a reply. The
 * runProduction overloads turn each kind of reply into a result object, put it in the UiFacet
 * result map under the UI-model id and notify the waiting thread.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import mjson.Json;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.ISolverInt;
import ru.taldelin.iacp.is.iacpaas.mas.IoAgent;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.RunningServiceCentralNodeImpl;
import ru.taldelin.iacp.is.iacpaas.mas.UniqueNameGenerator;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnInforesourceIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnInforesourceMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnJsonIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnJsonMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnStringIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiReturnStringMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FinalizeMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.StorageOverQuotaException;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.HtmlRender;
import ru.taldelin.iacp.is.iacpaas.ui.HtmlRenderJSON;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterJSON;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter.InforesourceExporterTPIR;

/**
 * Агент ВИД - взаимодействие с пользователем через UI
 *
 */
public class UiAgentImpl extends IoAgent {
    /**
     * Class-wide logger; the waiting loop in process and every reply handler log through it at
     * trace level.
     */
    public static final Logger L = LoggerFactory.getLogger(UiAgentImpl.class);

	static {
		// Runs once at class load, before any instance exists, passing this class to
		// describeAgentProductionsSimple.
		describeAgentProductionsSimple(UiAgentImpl.class);
	}

	/**
	 * Plain-text result of process or of a UiReturnStringMessage reply; res holds the text as is.
	 */
	static public class StringResult {
		public String res;
	}
	/**
	 * Result whose res holds a JSON document as a string, built in process or taken from a
	 * UiReturnJsonMessage reply.
	 */
	static public class JsonResult {
		public String res;
	}
    /**
     * Result carrying an interface page decoded from a stored blob; only the
     * getSolverInterfacePage action produces it.
     */
    static public class PageResult {
        public String res;
    }

	/**
	 * Result of exporting an inforesource; isJSON is true when res holds one of the JSON exports
	 * and false when it holds the TPIR export.
	 */
	static public class InforesourceResult {
		public String res;
		/**
		 * Set by the UiReturnInforesourceMessage handler; the caller of process has no other way
		 * to tell which export format res holds.
		 */
		public boolean isJSON;
	}

    /**
     * UI facet supplying the lock and the two maps (waiting tokens, and results keyed by token)
     * that process shares with the reply handlers.
     */
    private UiFacet uif;

    public UiAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        // The facet is fetched once per agent instance and used for all synchronisation between
        // the request thread and the reply handlers.
        uif = IacpaasToolboxImpl.get().ui();
    }

	/**
	 * взаимодействие с пользователем через UI
	 */
	public Object process(
            Map<String,String> params,
            Map<String,String> sessionParams,
            UiParamsMessage.File[] files
    ) throws PlatformException {

        // The MediaWiki-style "title" parameter is checked before anything else, so a
        // Special:RunJobs request gets an empty string without touching storage.
        String wikiTitleParam = params.get("title");
        if ("Special:RunJobs".equals(wikiTitleParam)) {
            L.trace("Слём wiki отказ в ответ на спец запрос Special:RunJobs");
            return "";
        }

        // Selects the branch below; a null or unknown action falls through to the general path
        // that forwards the request to the UI controller.
        final String action = params.get("action");

        // The storage facet is needed both by the special actions and by the id conversion done
        // with switchCode.
        final StorageFacet sf = IacpaasToolboxImpl.get().storage();

        {
            // Inside the fixed window from 07:00:50 to 07:03:00, every request is answered at
            // once: checkMas gets MAS_OK and everything else gets BACKUP_TIME_IN_PROGRESS.
            final LocalTime nowTime = LocalTime.now();
            // Both bounds are exclusive, so a request at exactly 07:00:50 or 07:03:00 is processed
            // normally.
            if (nowTime.isAfter(LocalTime.parse("07:00:50")) && nowTime.isBefore(LocalTime.parse("07:03:00"))) {
                if ("checkMas".equals(action)) {
                    StringResult r = new StringResult();
                    r.res = "MAS_OK";
                    return r;
                }
                StringResult r = new StringResult();
                r.res = "BACKUP_TIME_IN_PROGRESS";
                return r;
            }
        }

        // Returns one named page stored under the solver of the session's running service, found
        // through the path сервис then решатель.
        if ("getSolverInterfacePage".equals(action)) {
            try {
                // The session holds the running-service id in the form switchCode accepts as
                // input; the converted value is the one passed to getInforesource.
                final long rsId = sf.switchCode(Long.parseLong(sessionParams.get("$running-service-id")));
                final IConceptInt solverRoot = IacpaasToolboxImpl.get().storage().getInforesource(rsId).getRoot()
                        .getSingleLinkedSuccessorByPath("сервис")
                        .getSingleLinkedSuccessorByPath("решатель");

                // The page name comes from the "page" parameter; a missing page entry or an entry
                // without contents both give NO_INTERFACE_PAGE.
                final IConceptInt webPageHead = solverRoot.getSuccessor("web-страницы / " + params.get("page"));
                if (null != webPageHead) {
                    final IConcept webPageContents = webPageHead.getSingleDirectSuccessor();
                    if (null != webPageContents) {
                        PageResult r = new PageResult();
                        // The blob is decoded as UTF-8. The first replaceAll removes every
                        // solver="..." attribute, matching the name in any letter case. The second
                        // adds solver="<this solver's name>" to every <ui tag, so each tag carries
                        // exactly one solver attribute.
                        r.res = new String(((Blob) webPageContents.getValue()).getBytes(), StandardCharsets.UTF_8)
                                .replaceAll("\\s*[sS][oO][lL][vV][eE][rR]\\s*=\\s*\"[.\\w\\s/@]*\"", "")
                                .replaceAll("<ui", "<ui solver=\"" + FundUtils.getInforesourceFullOrShortName(solverRoot.getInforesource()) + "\"");
                        // Only this branch returns a PageResult; the others return StringResult
                        // or, on a storage error, JsonResult.
                        return r;
                    } else {
                        StringResult r = new StringResult();
                        r.res = "NO_INTERFACE_PAGE";
                        return r;
                    }
                } else {
                    StringResult r = new StringResult();
                    r.res = "NO_INTERFACE_PAGE";
                    return r;
                }
            } catch (StorageException ex) {
                // Storage failures are reported as {"success":false,"error":...} rather than
                // thrown to the caller.
                JsonResult r = new JsonResult();
                r.res = Json.object().set("success", false).set("error", ex.toString()).toString();
                return r;
            }
        }

        // Returns the tab list of the user's running services of the same solver as JSON, built by
        // getTabsJSON.
        if ("getSolverRSTabs".equals(action)) {
            try {
                // Converted with switchCode so it can be compared with getId() of the running
                // services below.
                final long runningServiceId = sf.switchCode(Long.parseLong(sessionParams.get("$running-service-id")));
                final IInforesourceInt RSir = IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId);

                final IConceptInt solverRoot = RSir.getRoot()
                        .getSingleLinkedSuccessorByPath("сервис")
                        .getSingleLinkedSuccessorByPath("решатель");
                final IInforesource solverIr = solverRoot.getInforesource();

                // Sent to the client as the "solver" field of the tab list.
                final String pathToSolver = FundUtils.getInforesourceFullOrShortName(solverIr);

                // The user concept is looked up under the users folder by the decimal form of the
                // session's $user_id.
                final int userId = Integer.parseInt(sessionParams.get("$user_id"));
                final IConcept user = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot()
                        .getSuccessor(Names.USERS_FOLDER_FULL_NAME)
                        .getDirectSuccessor(String.valueOf(userId));

                // ---- set current tab ----
                IRunningServiceInt[] allRunningServices;
                IRunningServiceInt currentRunningService = null;
                // The current service's position is searched only to prove it is still running;
                // tab itself is not passed on.
                allRunningServices = getRunningServices(solverIr, user);
                int servTab = 0;
                int tab = -1;
                for (IRunningServiceInt service : allRunningServices) {
                    if (service.getId() == runningServiceId) {
                        tab = servTab;
                        currentRunningService = service;
                        break;
                    }
                    servTab++;
                }
                if (tab == -1) {
                    // A plain String, not a result object, is returned when the session's service
                    // is no longer among the user's running services.
                    return "Данный сервис перестал работать";
                }
                // -------------------------

                JsonResult r = new JsonResult();
                // tabRedraw is false here, so tabs are listed unless the solver is the
                // administrative system.
                r.res = getTabsJSON(allRunningServices, false, currentRunningService, pathToSolver).toString();
                return r;
            } catch (StorageException ex) {
                JsonResult r = new JsonResult();
                r.res = Json.object().set("success", false).set("error", ex.toString()).toString();
                return r;
            }
        }

        // Shuts down the whole process, allowed only when the session's $user_id is exactly "1";
        // any other user gets NOT_WIKI_ADMIN.
        if ("stopMas".equals(action)) {
            if (!"1".equals(sessionParams.get("$user_id"))) {
                StringResult r = new StringResult();
                r.res = "NOT_WIKI_ADMIN";
                return r;
            }
            L.trace("Stopping MAS...");
            // The write side of Cache.lock is held during teardown, so no other holder of that
            // lock runs while the system is unbootstrapped.
            Lock wl = Cache.lock.writeLock();
            wl.lock();
            try {
                L.trace("Cache.lock acquired");
                try {
                    // Short pauses before and after unBootstrap; an interrupt only cuts a pause
                    // short and does not stop the shutdown.
                    Thread.sleep(100);
                } catch (InterruptedException ex1) {}

                WholeSystemBootstrapper.unBootstrap();
                L.trace("System unbootstrapped");

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex1) {}

                L.trace("Exit with flushing logs");
                // Shuts down log4j so pending log output is flushed before the JVM exits.
                LogManager.shutdown();

                // On normal exit nothing after this runs; the finally block releases the lock only
                // if an exception is thrown before exit.
                System.exit(0);
            } finally {
                wl.unlock();
            }
        }

		// ---- взять потрохи из сессии ----

		final boolean isTabRedraw = "true".equalsIgnoreCase(sessionParams.get("$is-tab-redraw"));

		// The user concept is resolved the same way as in the tabs action and is used to list this
		// user's running services.
		final int userId = Integer.parseInt(sessionParams.get("$user_id"));
		final IConcept user = IacpaasToolboxImpl.get().fund().getFundStructureInforesource().getRoot()
				.getSuccessor(Names.USERS_FOLDER_FULL_NAME)
				.getDirectSuccessor(String.valueOf(userId));

		// ---- Solver ----
		String solver = sessionParams.get("solver");
        // The solver name from the session is trimmed, so a value made only of whitespace counts
        // as empty.
        if (null != solver) {
            solver = solver.trim();
        }
		IRunningServiceInt[] allRunningServices;
        // With no solver named, the solver of the service this agent runs in is used. Otherwise
        // the solver is looked up by name.
        if (null == solver || solver.isEmpty()) {
            allRunningServices = getRunningServices(((ISolverInt) runningService.getService().getSolver()).getSolverInforesource(), user);
        } else {
            allRunningServices = getRunningServices(solver, user);
        }

        final IRunningServiceInt currentRunningService;
        int tab = -1;

        // A null array means the named solver was not found. The root service is used instead, the
        // solver is dropped from the session and the name is passed to the UI as
        // "no-solver-found".
        if (null == allRunningServices) {
            // решателя нет
            currentRunningService = getRootService();
            sessionParams.remove("solver");
            //Here should be sent a message to user - TODO
            params.put("no-solver-found", solver);
        } else if (0 == allRunningServices.length) {
            // The solver exists but the user has no running services of it. The root service is
            // used and the UI gets "no-running-services-with-this-solver".
            currentRunningService = getRootService();
            sessionParams.remove("solver");
            params.put("no-running-services-with-this-solver", solver);
        } else {

            // ---- current service ----
            if (sessionParams.containsKey("$running-service-id")) {
                // A malformed or unconvertible $running-service-id ends the request with a plain
                // text message instead of an exception.
                long runningServiceId = 0;
                try {
                    runningServiceId = sf.switchCode(Long.parseLong(sessionParams.get("$running-service-id")));
                } catch (Exception ex) {
                    L.error("Ошибка при получении значения параметра $running-service-id ", ex);
                    return "Не может быть выполнен поиск работающего сервиса по идентификатору = " + sessionParams.get("$running-service-id");
                }
                int servTab = 0;
                for (IRunningServiceInt service : allRunningServices) {
                    if (service.getId() == runningServiceId) {
                        tab = servTab;
                        break;
                    }
                    servTab++;
                }
                // A plain String is returned when the session's service is no longer among the
                // user's running services of this solver.
                if (tab == -1) {
                    return "Данный сервис перестал работать";
                }
            } else {
                // Without a service id, $current-tab selects the tab; without either, the newest
                // service (the last index) is used.
                tab = sessionParams.containsKey("$current-tab")
                        ? Integer.parseInt(sessionParams.get("$current-tab"))
                        : allRunningServices.length - 1;
            }
            // Clamps the index into range. With 3 services, a stored tab of 5 becomes 2 and a tab
            // of -1 becomes 0.
            if (tab >= allRunningServices.length) {
                tab = allRunningServices.length - 1;
            } else if (tab < 0) {
                tab = 0;
            }
            // -------------------------

            currentRunningService = allRunningServices[tab];

            // проверка, не завершается ли сервис
            if ((Boolean) currentRunningService.getInforesource().getRoot().getDirectSuccessorByMeta("останавливается").getValue()) {
                // A service whose "останавливается" flag is set gets no new requests; the user
                // sees a text reply.
                return "Сервис останавливается...";
            }

            ((RunningServiceCentralNodeImpl) currentRunningService).setUiView(getAgentPtr());
        }

        // проверка, не требуется ли остановить сервис
        if ("остановить".equals(action)) {
            // The "остановить" action sends a finalize message, built from the core template, to
            // the current service's UI controller. It returns at once without waiting for any
            // reply.
            FinalizeMessage fm = (FinalizeMessage) createMessageByTemplate(
                    Names.CORE_FOLDER_FULL_NAME,
                    "Финализирующее сообщение");
            sendMessage(currentRunningService, masi().getAgentPtr(currentRunningService.getUiController()), fm);
            return "Сервис останавливается...";
        }

		// ---- params ----

		final UiParamsIntMessage paramsMsg = new UiParamsIntMessage(
				createMessageByTemplate(Names.UI_FOLDER_FULL_NAME, "Запрос от агента Вид").getInforesource(),
				mas);
		// init runs before any setter below.
		paramsMsg.init();

        // set session
        try {
            // Session data that cannot be stored in the message is answered with an error text
            // that is also logged.
            paramsMsg.setSession(sessionParams);
        } catch (Exception ex) {
            final String sessionError = "ПОЛУЧЕНЫ ПЛОХИЕ ДАННЫЕ СЕССИИ: " + ex.getMessage();
            L.error(sessionError);
            return sessionError;
        }

		// set ui abstract model
		final IInforesourceInt uiIr = (IInforesourceInt) ((IInforesourceInt) ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).getUiStructure())
				.getGeneratorByMeta()
				.generatePersistent(UniqueNameGenerator.generateName());
		// The model is attached to the message before resetPersistent is called on it.
		paramsMsg.setUIAbstractModel(uiIr);
		uiIr.resetPersistent();

		// add params & files
        {
            // check quota
            long stringsTotalLength = 0;
            // These sums are kept only for the log line written when the storage quota is
            // exceeded, and they hold only the amounts reached before the failure.
            long filesTotalSize = 0;
            try {
                for (Map.Entry<String, String> pv : params.entrySet()) {
                    final String value = pv.getValue();
                    // Null and empty parameter values are skipped, neither stored nor counted.
                    if (value != null && value.length() > 0) {
                        stringsTotalLength += value.length();
                        paramsMsg.addParam(pv.getKey(), value);
                    }
                }
                // files may be null when nothing was uploaded; each file's data size is added
                // before the file is stored.
                if (null != files) {
                    for (UiParamsMessage.File file : files) {
                        filesTotalSize += file.data.getSize();
                        paramsMsg.addFile(file);
                    }
                }
            } catch (StorageOverQuotaException ex) {
                // Exceeding the quota at any parameter or file ends the request with this text;
                // parts already added stay in the message.
                final String dataError = "ПОЛУЧЕНЫ СЛИШКОМ ОБЪЁМНЫЕ ДАННЫЕ - уменьшите их количество или размер";
                L.error(dataError
                        + " StringCount = " + params.size()
                        + ", StringsLength = " + stringsTotalLength
                        + ", FilesCount = " + (null == files ? 0 : files.length)
                        + ", FilesSize = " + filesTotalSize
                );
                return dataError;
            }
        }

		// send message to ui
		final IInforesource uiController;
		try {
			// A service whose solver declares no UI controller fails here; the StorageException
			// names that solver.
			uiController = currentRunningService.getUiController();
		} catch (Exception e) {
			throw new StorageException("Не удалось запустить сервис, так как в декларативном описании решателя '" + FundUtils.getInforesourceFullName(((ISolverInt) currentRunningService.getService().getSolver()).getSolverInforesource()) + "' не указан агент Интерфейсный контроллер.");
		}

		// синхронизация потоков (до отправки запроса: по ней очередь узнаёт, что его ждут)
        final Long uiSyncToken;
        // The token must be registered before the message is sent. Otherwise a fast reply would
        // find no entry and its handler would only log that nothing was waiting.
        synchronized (uif.getSyncUiTockensLock()) {
            uiSyncToken = ((IInforesourceInt) paramsMsg.getUIAbstractModel()).getId();
            // The token is stored as its own value, so handlers read back this very Long instance
            // and notify the object this thread waits on.
            uif.getResultsSyncStorage().put(uiSyncToken, uiSyncToken);
            // A null entry means "registered, no result yet"; hasUiResult treats only non-null
            // entries as an answer.
            uif.getResultMessages().put(uiSyncToken, null);
        }

        // The waiting counter is raised before sending and lowered after the wait ends, whether or
        // not a reply came.
        currentRunningService.addViewWaiting();
        sendMessage(currentRunningService, masi().getAgentPtr(uiController), paramsMsg);

		// ---- wait for answer from ui ----
		L.trace("Дождаться прихода нотификации о готовности результата с интерфейсом...");

        final long startTime = System.currentTimeMillis();
        Object localResult;
        try {
            synchronized (uiSyncToken) {
                // A 30-second budget spread over all waits. If a wakeup comes after 12,000 ms
                // without a result, the next wait lasts 18,000 ms, so early wakeups do not restart
                // the timeout.
                long remaining = 30_000;
                // The result is checked while holding the token's monitor, and handlers notify
                // under that same monitor. A result stored before the first wait is therefore seen
                // and not missed.
                while (remaining > 0 && !hasUiResult(uiSyncToken)) {
                    uiSyncToken.wait(remaining);
                    remaining = 30_000 - (System.currentTimeMillis() - startTime);
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is rethrown as a StorageException, but the finally block still
            // unregisters the token.
            throw new StorageException(e);
        } finally {
            L.trace("Время ожидания ответа агентом ВИД составило {} мс.", System.currentTimeMillis() - startTime);

            // Removing both entries under the facet lock tells later handlers that nobody is
            // waiting; localResult is null on timeout.
            synchronized (uif.getSyncUiTockensLock()) {
                uif.getResultsSyncStorage().remove(uiSyncToken);
                localResult = uif.getResultMessages().remove(uiSyncToken);
            }
        }

        try {
            // Errors while clearing the parameters in process and lowering the waiting counter are
            // ignored so the reply still reaches the caller.
            currentRunningService.setUiParamsProcessing(null);
        } catch (StorageException ex) {}
        try {
            currentRunningService.decViewWaiting();
        } catch (StorageException ex) {}

        // The value handed back is the result object stored by a reply handler, or the timeout
        // text.
        return postProcessResultMessage(allRunningServices, tab, isTabRedraw, currentRunningService, localResult);
	}

    /**
     * Reads the result map under the facet lock because the reply handlers write it from other
     * threads.
     */
    private boolean hasUiResult(Long uiSyncToken) {
        synchronized (uif.getSyncUiTockensLock()) {
            return null != uif.getResultMessages().get(uiSyncToken);
        }
    }

    /**
     * Turns a missing result (null after the 30-second wait) into a timeout text and returns any
     * other result unchanged.
     */
    private Object postProcessResultMessage(IRunningService[] alsoRunningServices, int tabIdx, boolean tabRedraw, IRunningService currentRunningService, Object localResultMessage) throws StorageException {
        if (localResultMessage == null) {
            // ответ не получен за время ожидания
            localResultMessage = "Превышено время ожидания ответа от решателя (интерфейс не был получен в течение 30 секунд).";
        }
        return localResultMessage;
    }

	/**
	 * Result-creator type used as the second parameter of every runProduction overload here; it
	 * adds nothing to ResultCreator.
	 */
	static public class VoidMessageResultCreator extends ResultCreator {
		public VoidMessageResultCreator(MasFacet mas, IRunningService runningService) {
			super(mas, runningService);
		}
	}

    /**
     * Handles a window-showing reply: renders its interface to HTML and delivers it to the request
     * waiting on the message's UI-model id.
     */
    public void runProduction(UiShowWindowMessage message,
                              VoidMessageResultCreator rc
    ) throws PlatformException {

        final UiShowWindowIntMessage msg = new UiShowWindowIntMessage(message.getInforesource(), mas);

        Long storedLock;
        synchronized (uif.getSyncUiTockensLock()) {
            final long ifIrId = ((IInforesourceInt) msg.getUIAbstractModel()).getId();
            // Checked before rendering, so no rendering work is done when no request is waiting,
            // for example after a timeout.
            storedLock = (Long) uif.getResultsSyncStorage().get(ifIrId);
        }
        if (null != storedLock) {

            Object r;
            try {
                final IRelation relToIf = msg.getInterfaceRel();
                final IConcept metaIe = ((IRelationInt) msg.getInterfaceRel()).getMetaRelation().getEnd();
                // The renderer is chosen by the name of the relation's meta end. "IfEl" renders
                // the interface concept tree, while "json" parses the end's string value as JSON
                // and renders that.
                if ("IfEl".equals(metaIe.getName())) {
                    r = HtmlRender.render((IConceptInt) relToIf.getEnd());
                } else if ("json".equals(metaIe.getName())) {
                    r = HtmlRenderJSON.render(Json.read((String) relToIf.getEnd().getValue()));
                } else {
                    r = "Получен интерфейс неизвестного типа";
                }
            } catch (Throwable t) {
                Writer result = new StringWriter();
                PrintWriter printWriter = new PrintWriter(result);
                t.printStackTrace(printWriter);
                r = "Ошибка при генерации интерфейса<br/><pre>" + result.toString() + "</pre>";
            }

            synchronized (uif.getSyncUiTockensLock()) {
                final long ifIrId = ((IInforesourceInt) msg.getUIAbstractModel()).getId();
                // Read again after rendering because the waiting request may have timed out and
                // removed its token in the meantime.
                storedLock = (Long) uif.getResultsSyncStorage().get(ifIrId);
                uif.getResultMessages().put(storedLock, r);
            }
            if (null != storedLock) {
                // Notify on the stored Long instance, which is the object process waits on.
                synchronized (storedLock) {
                    // notify ui agent
                    storedLock.notifyAll();
                }
            } else {
                L.trace("__ не найден замочек интерфейсный для нотификации (после render) в UiShowWindowMessage");
            }

        } else {
            L.trace("__ не найден замочек интерфейсный для нотификации (до render) в UiShowWindowMessage");
        }
    }

    /**
     * Handles a plain-string reply: wraps the text in a StringResult and wakes the waiting
     * request.
     */
    public void runProduction(UiReturnStringMessage message,
                              VoidMessageResultCreator rc
    ) throws StorageException {

        final StringResult r = new StringResult();
        final UiReturnStringIntMessage msg = new UiReturnStringIntMessage(message.getInforesource(), mas);

        r.res = msg.getResult();

        final Long storedLock;
        synchronized (uif.getSyncUiTockensLock()) {
            // The lookup and the store happen under one hold of the facet lock, so the token
            // cannot be removed between them.
            storedLock = (Long) uif.getResultsSyncStorage().get(((IInforesourceInt) msg.getUIAbstractModel()).getId());
            uif.getResultMessages().put(storedLock, r);
        }
        if (null != storedLock) {
            synchronized (storedLock) {
                // notify ui agent
                storedLock.notifyAll();
            }
        } else {
            L.trace("__ не найден замочек интерфейсный для нотификации в UiReturnStringMessage");
        }

    }

    /**
     * Same flow as the string reply, but the text is delivered as a JsonResult.
     */
    public void runProduction(UiReturnJsonMessage message,
                              VoidMessageResultCreator rc
    ) throws StorageException {

        final JsonResult r = new JsonResult();
        final UiReturnJsonIntMessage msg = new UiReturnJsonIntMessage(message.getInforesource(), mas);

        r.res = msg.getResult();

        final Long storedLock;
        synchronized (uif.getSyncUiTockensLock()) {
            storedLock = (Long) uif.getResultsSyncStorage().get(((IInforesourceInt) msg.getUIAbstractModel()).getId());
            uif.getResultMessages().put(storedLock, r);
        }
        if (null != storedLock) {
            synchronized (storedLock) {
                // notify ui agent
                storedLock.notifyAll();
            }
        } else {
                L.trace("__ не найден замочек интерфейсный для нотификации в UiReturnJsonMessage");
        }

    }

    /**
     * Handles a reply carrying an inforesource: exports it in the requested format and delivers it
     * as an InforesourceResult.
     */
    public void runProduction(UiReturnInforesourceMessage message,
                              VoidMessageResultCreator rc
    ) throws StorageException {

        final UiReturnInforesourceIntMessage msg = new UiReturnInforesourceIntMessage(message.getInforesource(), mas);

        Long storedLock;
        synchronized (uif.getSyncUiTockensLock()) {
            final long ifIrId = ((IInforesourceInt) msg.getUIAbstractModel()).getId();
            storedLock = (Long) uif.getResultsSyncStorage().get(ifIrId);
        }

        if (null != storedLock) {

            final InforesourceResult r = new InforesourceResult();
            String format = msg.getFormat();
            // Only these three format names use the JSON exporter; any other value, including
            // null, gives the TPIR export.
            if (ParamChecker.equalsToSome(format, new String[]{"json_universal", "json_meta", "json_simple"})) {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                // substring(5) drops the "json_" prefix, so "json_meta" becomes "meta" before
                // conversion with getJSONFormatByString.
                new InforesourceExporterJSON().exportInforesource(os, (IInforesourceInt) msg.getResult(), JSONFormat.getJSONFormatByString(format.substring(5)), null);
                // The exporter writes bytes, which are decoded here as UTF-8.
                r.res = os.toString(StandardCharsets.UTF_8);
                r.isJSON = true;
            } else {
                r.res = new InforesourceExporterTPIR().exportInforesource(msg.getResult());
                r.isJSON = false;
            }

            synchronized (uif.getSyncUiTockensLock()) {
                // Looked up again because the export may take long enough for the waiting request
                // to time out.
                storedLock = (Long) uif.getResultsSyncStorage().get(((IInforesourceInt) msg.getUIAbstractModel()).getId());
                uif.getResultMessages().put(storedLock, r);
            }
            if (null != storedLock) {
                synchronized (storedLock) {
                    // notify ui agent
                    storedLock.notifyAll();
                }
            } else {
                L.trace("__ не найден замочек интерфейсный для нотификации (после export) в UiReturnInforesourceMessage");
            }

        } else {
            L.trace("__ не найден замочек интерфейсный для нотификации (до export) в UiReturnInforesourceMessage");
        }

    }

    /**
     * Wraps a result in tab markup, one tab per running service, with the result placed only in
     * the panel at tabIdx and only when insertTabContents is set. It returns the result unchanged
     * on a redraw, when there is no service list, or when the current solver is the administrative
     * system.
     */
    private Object getTabs(IRunningService[] alsoRunningServices, int tabIdx, boolean tabRedraw, IRunningService currentRunningService, Object localResultMessage, boolean insertTabContents) throws StorageException {
        final StorageFacet sf = IacpaasToolboxImpl.get().storage();

        // не выводим вкладки, если решатель - административная система
        IInforesource admsysSolver = sf.getInforesource(Pathes.join("Платформа IACPaaS", "Административная система", "Административная система (решатель)"));
        if (!tabRedraw && null != alsoRunningServices && !((ISolverInt) currentRunningService.getService().getSolver()).getSolverInforesource().is(admsysSolver)) {

            // The initial capacity is only an estimate: about 100 characters per service plus 100,
            // plus the result length. localResultMessage must be a String here.
            StringBuilder tabs = new StringBuilder(
                    alsoRunningServices.length * 100
                            +100
                            + ((String) localResultMessage).length());
            // activate-tab carries the zero-based index, while tab anchors are numbered from 1, so
            // index 0 maps to "#iacpaas-tab-1".
            tabs.append("<div id=\"iacpaas-tabs\" activate-tab=\"").append(tabIdx).append("\">");
            tabs.append("<ul>");
            for (int i = 0; i < alsoRunningServices.length ; i++) {
                // Each tab header carries the service name and a close icon holding the
                // switchCode-converted running-service id.
                tabs.append("<li><a href=\"#iacpaas-tab-").append(i+1).append("\">")
                    .append(alsoRunningServices[i].getService().getName())
                    .append("</a><span class=\"ui-icon ui-icon-close\" role=\"presentation\" title=\"Остановить сервис и закрыть вкладку\" running-service-id=\"").append(sf.switchCode(((IRunningServiceInt) alsoRunningServices[i]).getId())).append("\"></span></li>"
                    );
            }
            tabs.append("</ul>");
            for (int i = 0; i < alsoRunningServices.length; i++) {
                // Each panel carries the same converted id as its header's close icon, so header
                // and panel refer to the same service.
                tabs.append("<div id=\"iacpaas-tab-").append(i+1).append("\" running-service-id=\"").append(sf.switchCode(((IRunningServiceInt) alsoRunningServices[i]).getId())).append("\">");
                if (i == tabIdx && insertTabContents) {
                    tabs.append(localResultMessage);
                }
                tabs.append("</div>");
            }
            tabs.append("</div>");
            localResultMessage = tabs.toString();
        }

        return localResultMessage;
    }

    /**
     * Builds the JSON reply for getSolverRSTabs: success, a tabs array and the solver name.
     */
    private Json getTabsJSON(
            IRunningService[] alsoRunningServices,
            boolean tabRedraw,
            IRunningService currentRunningService,
            String pathToSolver
    ) throws StorageException {
        final Json tabsReply = Json.object();
        final Json tabsArray = Json.array();
        final StorageFacet sf = IacpaasToolboxImpl.get().storage();

        // не выводим вкладки, если решатель - административная система
        final IInforesource admsysSolver = sf.getInforesource(Pathes.join("Платформа IACPaaS", "Административная система", "Административная система (решатель)"));
        // Under the same conditions as getTabs the array is left empty, but the reply still
        // carries success and solver.
        if (!tabRedraw && null != alsoRunningServices && !((ISolverInt) currentRunningService.getService().getSolver()).getSolverInforesource().is(admsysSolver)) {

            for (int i = 0; i < alsoRunningServices.length; ++i) {
                final Json tabInfo = Json.object();
                // Tab ids follow the HTML anchors of getTabs, numbered from 1.
                tabInfo.set("id", "#iacpaas-tab-" + (i + 1));
                tabInfo.set("name", alsoRunningServices[i].getService().getName());
                // rsid is the switchCode-converted id, the same form the client later sends back
                // as $running-service-id.
                tabInfo.set("rsid", sf.switchCode(((IRunningServiceInt) alsoRunningServices[i]).getId()));
                tabsArray.add(tabInfo);
            }
        }
        // success is set as the string "true", not a boolean, unlike the error replies, which use
        // boolean false.
        tabsReply.set("success", "true");
        tabsReply.set("tabs", tabsArray);
        tabsReply.set("solver", pathToSolver);
        return tabsReply;
    }

    /**
     * Casts the agent's MAS facet to its implementation for getAgentPtr, which is used to address
     * the UI controller.
     */
    private MasFacetImpl masi() {
        return (MasFacetImpl) mas;
    }
}
