/*
 * Abstract base for the sub-controllers of the administration system agent. Before a subclass runs
 * an action in runProduction, prepareContext fills the shared protected fields from the request
 * message and from the service's two own inforesources: the fund structure (owns index 0) and the
 * requests (owns index 1). It then resolves the project admin and project manager records and, on
 * request, the current section with its admin and the current wiki user. Each prepare method
 * returns null on success or a user-facing error string, and stops at the first failure, so fields
 * not yet reached keep their earlier values. prepareWikiUserInfo reads usersAndServicesFolder, so
 * prepareContext has to run before it.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.LocaledStringsManager;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils.AdmSysHelper;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsIntMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public abstract class AdmSysSubController extends Agent {

    /**
     * Action names this sub-controller answers to; hasAction is a plain lookup here, so it returns
     * false for every name until entries are added.
     */
    protected Set<String> actions = new HashSet<>();

    protected IConceptInt fundStructureIrRoot;
    protected IConceptInt requestsIrRoot;

    /**
     * Each generator is the same object as the matching IConceptInt field: prepareContext casts
     * the generator into that field, giving read access and generation through two interfaces.
     */
    protected IConceptGenerator fundStructureIrRootGen, requestsIrRootGen;

    protected IConceptInt usersAndServicesFolder;

    /**
     * Value of the "action" parameter from the last prepareContext call.
     */
    protected String action;

    protected String sectionName;
    protected IConceptInt projectAdmin;
    protected IConceptInt projectManager;
    protected IConceptInt sectionAdmin;
    protected IConceptInt wikiUser;
    protected IConceptInt section;
    protected IConceptGenerator projectAdminGen;
    protected IConceptGenerator projectManagerGen;
    protected IConceptGenerator sectionAdminGen;
    protected IConceptGenerator wikiUserGen;
    protected IConceptGenerator sectionGen;

    IConcept resultMessage;
    /**
     * Localised strings manager, created anew in each prepareContext call for the language of that
     * message.
     */
    LocaledStringsManager $$;

    protected AdmSysSubController(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    public final boolean hasAction(String action) {
        return actions.contains(action);
    }

    /**
     * Implemented by each subclass to carry out the requested action and report through
     * resultCreator; it can rely on the fields set by prepareContext.
     */
    public abstract void runProduction(UiParamsMessage message, AdmSysControllerAgentImpl.UiParamsMessageResultCreator resultCreator) throws PlatformException;

    /**
     * Throws a StorageException naming the object if the value is empty, or naming the first
     * prohibited symbol met. HashSet iteration order is unspecified, so when a value holds several
     * prohibited symbols, which one gets reported is not fixed. Example: "a/b" fails on "/"; "a-b
     * (c)" passes.
     */
    final void askAboutProhibitedSymbol(final String object, final String value) throws StorageException {
		final Set<String> prohibitedSymbols = new HashSet<String>(Arrays.asList(new String[] {"/", "[", "]", "{", "}", "~", ">", "<", "\"", ";", "$", "\\"}));
		if ("".equals(value))
			throw new StorageException("Задано пустое '" + object + "'");
		for (String prohibitedSymbol : prohibitedSymbols)
			if (value.contains(prohibitedSymbol))
				throw new StorageException(object + " содержит недопустимый символ '" + prohibitedSymbol + "' (введенное значение: '" + value + "'); разрешено использовать: буквы, цифры, пробел, дефис, круглые скобки, точку, запятую");
	}

    /**
     * Callers pass flags saying whether section and wiki-user data are needed. A null result means
     * every required field is set; any other result is the message for the first missing piece.
     */
    public final String prepareContext(UiParamsMessage message, boolean requireSection, boolean requireWikiUser) throws StorageException {
        final UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);
        $$ = new LocaledStringsManager(this, msg.getLanguage());
        // получаем корень ИР "Структура фонда" с сервиса администратора
        fundStructureIrRootGen = runningService.getService().getSolver().getOwns()[0].generateFromRoot();
        if (fundStructureIrRootGen == null)
            return "Не удалось получить собственный ИР 'Структура фонда'";
        fundStructureIrRoot = (IConceptInt) fundStructureIrRootGen;
        // получаем папку со всеми пользователями/сервисами
        usersAndServicesFolder = fundStructureIrRoot.getSuccessor(Names.USERS_FOLDER_FULL_NAME);
        if (usersAndServicesFolder == null)
            return "Не удалось получить папку 'Пользователи'";
        // получаем корень ИР "Заявки" с сервиса администратора
        requestsIrRootGen = runningService.getService().getSolver().getOwns()[1].generateFromRoot();
        if (requestsIrRootGen == null)
            return "Не удалось получить собственный ИР 'Заявки'";
        requestsIrRoot = (IConceptInt) requestsIrRootGen;
        action = msg.getParam("action");
        if (action == null)
            return "Не найден параметр 'action' (действие)";
        // получаем инфу об администраторе проекта
        projectAdminGen = fundStructureIrRoot
                .getDirectSuccessor("администратор проекта")
                .getDirectSuccessorByMeta("Структура пользователей и сервисов").getGenerator();
        if (projectAdminGen == null)
            return "Ошибка при получении информации об Администраторе проекта";
        projectAdmin = (IConceptInt) projectAdminGen;
        // получаем инфу об управляющем проектом
        projectManagerGen = fundStructureIrRoot
                .getDirectSuccessor("управляющий проектом")
                .getDirectSuccessorByMeta("Структура пользователей и сервисов").getGenerator();
        if (projectManagerGen == null)
            return "Ошибка при получении информации об Управляющем проектом";
        projectManager = (IConceptInt) projectManagerGen;
        // если требуется, получаем имя текущего раздела, получаем инфу об администраторе раздела
        if (requireSection) {
            String result;
            if ((result = prepareSectionInfo(msg)) != null)
                return result;
        }
        // если требуется, получаем инфу о текущем пользователе wiki
        if (requireWikiUser) {
            String result;
            if ((result = prepareWikiUserInfo(msg)) != null)
                return result;
        }
        return null;
    }

    /**
     * Reads "section_name" and looks for a direct successor of the fund structure root with
     * exactly that name. It then resolves the section admin by the same two-step path used for the
     * project admin. Requires fundStructureIrRoot to be set already.
     */
    final String prepareSectionInfo(UiParamsMessage message) throws StorageException {
        final UiParamsIntMessage msg = new UiParamsIntMessage(message.getInforesource(), mas);
        sectionName = msg.getParam("section_name");
        if (sectionName == null)
            return "Не найден параметр 'section_name' (имя текущего раздела)";
        sectionGen = (IConceptGenerator) fundStructureIrRoot
                .getDirectSuccessor(sectionName);
        if (sectionGen == null)
            return "Ошибка при получении информации о разделе";
        section = (IConceptInt) sectionGen;
        sectionAdminGen = section
                .getDirectSuccessor("администратор раздела")
                .getDirectSuccessorByMeta("Структура пользователей и сервисов").getGenerator();
        if (sectionAdminGen == null)
            return "Ошибка при получении информации об Администраторе раздела";
        sectionAdmin = (IConceptInt) sectionAdminGen;
        return null;
    }

    /**
     * Public entry that always does the full work: it syncs an existing user, or creates a missing
     * one, and then ensures the service folders.
     */
    public final String prepareWikiUserInfo(UiParamsMessage msg) throws StorageException {
        return prepareWikiUserInfo(new UiParamsIntMessage(msg.getInforesource(), mas), false);
    }

    /**
     * With justUser true, it only looks up an existing user and returns before any sync, creation
     * or prepareUserItems call. With false, the fund record ends up matching the wiki profile.
     */
    final String prepareWikiUserInfo(UiParamsIntMessage msg, boolean justUser) throws StorageException {
        if (msg.isAnonimous())
            return "Пользователь не авторизован";
        String wikiUserId = Long.toString(msg.getUserId());
        // A user id of 0 counts as the parameter being absent: getUserId() returning 0 gives "0"
        // here.
        if ("0".equals(wikiUserId))
            return "Не найден параметр 'wikiUserId' (идентификатор текущего пользователя)";
        // The folder entry is a link; the user's data lives at the root of the inforesource that
        // contains the linked concept.
        final IConcept linkedUser = usersAndServicesFolder.getDirectSuccessor(wikiUserId);
        if (justUser) {
            if (linkedUser != null) {
                wikiUserGen = ((IInforesourceInt)linkedUser.getInforesource()).getRoot().getGenerator();
                wikiUser = (IConceptInt) wikiUserGen;
                return null;
            } else
                return "Пользователь не найден";
        }
        if (linkedUser != null) {
            // Если пользователь уже прилинкован, то получить ФИО и e-mail и сверить с данными в ФПУиС
            wikiUserGen = ((IInforesourceInt)linkedUser.getInforesource()).getRoot().getGenerator();
            wikiUser = (IConceptInt) wikiUserGen;
            final String wikiFIO = msg.getUserRealName();
            final IConceptInt fundFIO = wikiUser.getDirectSuccessorByMeta("ФИО");
            // A missing FIO is created from the wiki value, a differing one is overwritten, and an
            // error is returned only when both match and are empty. So wiki "" against fund
            // "Ivanov" sets the fund value to "" with no error.
            if (fundFIO == null)
                wikiUserGen.generateWithValue("ФИО", wikiFIO);
            else {
                if (!wikiFIO.equals(fundFIO.getValue()))
                    fundFIO.getEditor().setValue(wikiFIO);
                else if ("".equals(fundFIO.getValue()))
                    return "Недостаточно сведений о пользователе - заполните ФИО в профиле";
            }
            final String wikiEmail = msg.getUserEmail();
            final IConceptInt fundEmail = wikiUser.getDirectSuccessorByMeta("e-mail");
            // Same rule as FIO, applied to e-mail.
            if (fundEmail == null)
                wikiUserGen.generateWithValue("e-mail", wikiEmail);
            else {
                if (!wikiEmail.equals(fundEmail.getValue()))
                    fundEmail.getEditor().setValue(wikiEmail);
                else if ("".equals(fundEmail.getValue()))
                    return "Недостаточно сведений о пользователе - заполните e-mail в профиле";
            }
            final boolean wikiEmailNoNotify = msg.getUserEmailNoNotify();
            final IConcept fundEmailNoNotifyC = wikiUser.getDirectSuccessor("не присылать уведомления");
            // The presence of the "не присылать уведомления" concept mirrors the wiki flag: it is
            // deleted when the flag is false and copied in when the flag is true.
            if ((fundEmailNoNotifyC != null) && !wikiEmailNoNotify) {
                fundEmailNoNotifyC.delete(this);
            } else if ((fundEmailNoNotifyC == null) && wikiEmailNoNotify) {
                wikiUserGen.generateCopy("не присылать уведомления");
            }
            final Locale wikiLang = msg.getLanguage();
            final IConceptInt fundLangC = wikiUser.getDirectSuccessor("Language");
            if (fundLangC == null)
                wikiUserGen.generatePath("Language/" + wikiLang.getISO3Language());
            else {
                // проверим, не изменился ли язык
                final IConceptInt fundLangValueC = (IConceptInt) fundLangC.getDirectSuccessors()[0];
                final Locale fundLang = new Locale((String)fundLangValueC.getValue());
                // On a mismatch the stored value is replaced with the wiki language's ISO 639-2
                // three-letter code, the same form used when the entry is first created.
                if (!wikiLang.equals(fundLang)) {
                    fundLangValueC.delete();
                    fundLangC.getGenerator().generateCopy(wikiLang.getISO3Language());
                }
            }
        } else {
            // First visit of this wiki user: a new persistent inforesource named by the user id is
            // generated from the core user-and-service structure.
            final StorageFacet sf = IacpaasToolboxImpl.get().storage();
            // если такого пользователя на фонде ещё нет, то создать его под ключом wikiUserId
            // получаем ИР со структурой, пользователя генерируем под кодом с wikiUserId
            final IInforesourceInt wikiUserIr = (IInforesourceInt) sf.getInforesource(Pathes.join(Names.CORE_FOLDER_FULL_NAME, "Структура пользователей и сервисов"))
                    .getGeneratorByMeta().generatePersistent(wikiUserId);
            wikiUserIr.setSystem(true);
            wikiUserGen = wikiUserIr.getRoot().getGenerator();
            wikiUser = (IConceptInt) wikiUserGen;
            // прилинковываем пользователя в папку Users
            usersAndServicesFolder.getGenerator().generateLink("Язык ИРУО", wikiUser);
            // публикуем ИР-контейнер по ключу wikiUserId
            wikiUserIr.resetPersistent();
            // владельцем структуры пользователя ставим пользователя "1" из папки Users
            final FundFacet ff = IacpaasToolboxImpl.get().fund();
            // Ownership goes to the record at Users/1, and the inforesource is marked private.
            ff.setInforesourceOwner(wikiUserIr, sf.getInforesource(Pathes.join(Names.USERS_FOLDER_FULL_NAME, "1")).getRoot());
            ff.setInforesourcePrivacyState(wikiUserIr, true);
            // заполняем список реквизитов
            wikiUserGen.generateWithValue("ФИО", msg.getUserRealName());
            wikiUserGen.generateWithValue("e-mail", msg.getUserEmail());
            wikiUserGen.generatePath("Language/" + msg.getLanguage().getISO3Language());
            if (msg.getUserEmailNoNotify()) // присылать ли уведомления
                wikiUserGen.generateCopy("не присылать уведомления");
            // ставим дефолтные параметры - лимит ИР, лимит хранилища, лимит работающих сервисов
            wikiUserGen.generateWithValue("лимит ИР", Integer.valueOf(100));
            wikiUserGen.generateWithValue("лимит хранилища", Long.valueOf(1000000000));
            wikiUserGen.generateWithValue("лимит работающих сервисов", Integer.valueOf(50));
            // доставляем набор дефолтных решателей
            AdmSysHelper.grantAccessToBasicSolvers(wikiUser);
        }

        // проверяем наличие служебных папок пользователя
        prepareUserItems(wikiUserGen);

        return null;
    }

    /**
     * Creates only the items that are missing, so repeated calls add nothing new. The new-message
     * counter starts at 0. Folders created in one call share one creation date.
     */
    final void prepareUserItems(IConceptGenerator wikiUser) throws StorageException {
        // проверяем наличие личных сообщений
        IConceptGenerator messages = (IConceptGenerator) ((IConceptInt) wikiUser).getDirectSuccessor("личные сообщения");
        if (messages == null)
            messages = wikiUser.generateCopy("личные сообщения");
        if (((IConceptInt) messages).getDirectSuccessorByMeta("количество новых сообщений") == null)
            messages.generateWithValue("количество новых сообщений", Integer.valueOf(0));

        // проверяем наличие папки моего фонда
        Date date = new Date();
        IConceptInt headFolder = ((IConceptInt) wikiUser).getDirectSuccessor("Мой Фонд");
        if (headFolder == null)
            (headFolder = (IConceptInt) wikiUser.generateCopy("Мой Фонд")).getGenerator().generateWithValue("дата создания", date);
        // в папке моего фонда проверяем наличие корзины и папки с загрузками
        if (headFolder.getDirectSuccessor("Корзина") == null)
            headFolder.getGenerator().generateWithName("папка", "Корзина").generateWithValue("дата создания", date);
        if (headFolder.getDirectSuccessor("Загрузки") == null)
            headFolder.getGenerator().generateWithName("папка", "Загрузки").generateWithValue("дата создания", date);

        // проверяем наличие папки сервисов
        if (((IConceptInt) wikiUser).getDirectSuccessor("сервисы") == null)
            wikiUser.generateCopy("сервисы");

        // проверяем наличие папки заявок
        if (((IConceptInt) wikiUser).getDirectSuccessor("заявки") == null)
            wikiUser.generateCopy("заявки");
    }

    /**
     * Prefix for the names of per-section service entries; the section name is expected to follow
     * it.
     */
    protected final String SERV_IN_DOMAIN_PREFIX = "сервисы в разделе ";

    /**
     * Kinds of requests handled by the administration system: publishing to the fund, creating a
     * section, and access to or copying of private items.
     */
    public enum RequestType {
        PUBLISH_TO_FUND,
        SECTION_CREATION,
        ACCESS_PRIVATE,
        COPY_PRIVATE
    }
}
