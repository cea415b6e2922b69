/*
 * Holds the platform's fixed names: Russian short names of sections, folders, structures and
 * solvers, full names built from them with Pathes.join (some also kept as segment arrays from
 * Pathes.splitted), per-language folder name maps, and a few numeric limits. Fields are set in
 * declaration order when the interface is initialized, so a derived name must be declared below
 * every name it uses. Plain string literals are compile-time constants that the compiler copies
 * into the classes that use them, while the Pathes-derived values are computed at run time.
 */
package ru.taldelin.iacp.is.iacpaas.common;

import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Every field here is implicitly public, static and final, so a class that implements the
 * interface can use these names without qualification.
 */
public interface Names {

    /**
     * Because this literal is a compile-time constant, changing it only takes effect in classes
     * that are recompiled against the new value.
     */
    String INITIAL_INFORESOURCE_NAME = "Язык ИРУО";
    String DESCRIBE_LIST = "описать элемент списка";
    String DESCRIBE_ALT = "описать вариант альтернативы";
    String LINK_TO_ANY_INFORESOURCE = "инфоресурс";
    String PARAM_NAME = "имя параметра";


    String INDEPENDENT_DOMAIN_SECTION_NAME = "Проблемно-независимая предметная область";
    String IACPAAS_PLATFORM_SECTION_NAME = "Платформа IACPaaS";

    String CORE_FOLDER_NAME ="Ядро платформы";

    /**
     * Three segments are passed in order: platform section, core folder, short name. Most other
     * core-folder full names below follow the same pattern.
     */
    String INITIAL_INFORESOURCE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, INITIAL_INFORESOURCE_NAME);

    String FUND_STRUCTURE_SHORT_NAME = "Структура фонда";
    String MY_FUND = "Мой Фонд";
    String DOWNLOADS = "Загрузки";
    String TRASH = "Корзина";
    String FUND_METASTRUCTURE_SHORT_NAME = "Метаструктура фонда";
    String EDIT_VIEW_FOLDER_NAME = "Редакторы и просмотрщики";
    String SOFTWARE_EDITORS_FOLDER_NAME = "Разработка программных ЕХ";
    String IWE_SOLVER = "Редактор инфоресурсов";
    String IWV_SOLVER = "Просмотрщик инфоресурсов";
    String IWE_JS_SOLVER = "Расширяемый редактор инфоресурсов JavaScript";
    String IWV_JS_SOLVER = "Расширяемый просмотрщик инфоресурсов JavaScript";
    String UI_FOLDER_NAME = "Интерфейс";

    /**
     * The segment array is kept alongside the joined string built from it on the next line, so
     * both forms always name the same location.
     */
    String[] FUND_META_STRUCTURE_FULL_NAME_SPLITTED = Pathes.splitted(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, FUND_METASTRUCTURE_SHORT_NAME);
    String FUND_META_STRUCTURE_FULL_NAME = Pathes.join(FUND_META_STRUCTURE_FULL_NAME_SPLITTED);

    String[] FUND_STRUCTURE_FULL_NAME_SPLITTED = Pathes.splitted(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, FUND_STRUCTURE_SHORT_NAME);
    String FUND_STRUCTURE_FULL_NAME = Pathes.join(FUND_STRUCTURE_FULL_NAME_SPLITTED);

    /**
     * Reused as a prefix by several later full names, so those names follow any change to the
     * section or core folder.
     */
    String CORE_FOLDER_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME);

    String EDIT_VIEW_FOLDER_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, EDIT_VIEW_FOLDER_NAME);
    String SOFTWARE_EDITORS_FOLDER_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, SOFTWARE_EDITORS_FOLDER_NAME);
    String UI_FOLDER_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, UI_FOLDER_NAME);
    String UI_STRUCTURE_SHORT_NAME = "Структура интерфейса";
    String UI_STRUCTURE_FULL_NAME = Pathes.join(UI_FOLDER_FULL_NAME, UI_STRUCTURE_SHORT_NAME);

    String USERS_SERVICES_STRUCTURE = "Структура пользователей и сервисов";
    /**
     * Like the fund names above, this keeps both the segment array and the joined form derived
     * from that same array.
     */
    String[] USERS_SERVICES_STRUCTURE_SPLITTED = Pathes.splitted(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, USERS_SERVICES_STRUCTURE);
    String USERS_SERVICES_STRUCTURE_FULL_NAME = Pathes.join(USERS_SERVICES_STRUCTURE_SPLITTED);

    String USERS_FOLDER_NAME = "Пользователи";
    /**
     * Only two segments, because the users folder sits directly under the platform section and not
     * inside the core folder.
     */
    String[] USERS_FOLDER_SPLITTED = Pathes.splitted(IACPAAS_PLATFORM_SECTION_NAME, USERS_FOLDER_NAME);
    String USERS_FOLDER_FULL_NAME = Pathes.join(USERS_FOLDER_SPLITTED);

    String RUNNING_SERVICE_STRUCTURE_SHORT_NAME = "Структура работающего сервиса";
    String RUNNING_SERVICE_STRUCTURE_FULL_NAME = Pathes.join(CORE_FOLDER_FULL_NAME, RUNNING_SERVICE_STRUCTURE_SHORT_NAME);

    String TEST_DOMAIN_SECTION_NAME = "Тестовая предметная область";
    String TEST_FOLDER_NAME = "Тестовая папка";
    /**
     * The test names are joined under their own domain section, not under the platform section.
     */
    String TEST_FOLDER_FULL_NAME = Pathes.join(TEST_DOMAIN_SECTION_NAME, TEST_FOLDER_NAME);
    String TEST_SECTION_NAME = "Тестовый раздел";
    String TEST_SECTION_FULL_NAME = Pathes.join(TEST_DOMAIN_SECTION_NAME, TEST_SECTION_NAME);

    /**
     * There is no separate short-name constant here; the last segment is written inline.
     */
    String SYSTEM_AGENT_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, "Системный Агент");
    String TECHNOLOGY_STRUCTURE_SHORT_NAME = "Технология разработки сервиса";
    /**
     * The folder literal "Технологии" is repeated inline in the work-structure name two lines
     * down, so renaming it means editing both.
     */
    String TECHNOLOGY_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, "Технологии", TECHNOLOGY_STRUCTURE_SHORT_NAME);
    String WORK_STRUCTURE_SHORT_NAME = "Структура работы";
    String WORK_STRUCTURE_FULL_NAME =  Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, "Технологии", WORK_STRUCTURE_SHORT_NAME);
    String SERVICE_STRUCTURE_SHORT_NAME = "Структура сервиса";
    String SERVICE_STRUCTURE_FULL_NAME = Pathes.join(CORE_FOLDER_FULL_NAME, SERVICE_STRUCTURE_SHORT_NAME);
    String SOLVER_STRUCTURE_SHORT_NAME = "Структура решателя задач";
    String SOLVER_STRUCTURE_FULL_NAME = Pathes.join(CORE_FOLDER_FULL_NAME, SOLVER_STRUCTURE_SHORT_NAME);
    String AGENT_STRUCTURE_SHORT_NAME = "Структура агента";
    String AGENT_STRUCTURE_FULL_NAME = Pathes.join(CORE_FOLDER_FULL_NAME, AGENT_STRUCTURE_SHORT_NAME);
    String MESSAGE_TEMPLATE_STRUCTURE_SHORT_NAME = "Структура шаблона сообщения";
    String MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME = Pathes.join(CORE_FOLDER_FULL_NAME, MESSAGE_TEMPLATE_STRUCTURE_SHORT_NAME);
    String LOOKUP_TABLE_STRUCTURE_SHORT_NAME = "Структура таблицы соответствий";
    /**
     * Unlike most structures, this one is placed under the editors-and-viewers folder, not the
     * core folder.
     */
    String LOOKUP_TABLE_STRUCTURE_FULL_NAME = Pathes.join(EDIT_VIEW_FOLDER_FULL_NAME, LOOKUP_TABLE_STRUCTURE_SHORT_NAME);
    String LOG_STRUCTURE_SHORT_NAME = "Структура лога";
    /**
     * Spells out the section and the core folder again instead of reusing CORE_FOLDER_FULL_NAME.
     */
    String LOG_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, LOG_STRUCTURE_SHORT_NAME);

    String INIT_MESSAGE_STRUCTURE_SHORT_NAME = "Шаблон Инициализирующее сообщение";
    String INIT_MESSAGE_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, INIT_MESSAGE_STRUCTURE_SHORT_NAME);
    String FIN_MESSAGE_STRUCTURE_SHORT_NAME = "Шаблон Финализирующее сообщение";
    String FIN_MESSAGE_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, FIN_MESSAGE_STRUCTURE_SHORT_NAME);
    String FAILURE_MESSAGE_STRUCTURE_SHORT_NAME = "Шаблон Сообщение о сбое";
    String FAILURE_MESSAGE_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, FAILURE_MESSAGE_STRUCTURE_SHORT_NAME);

    String ALL_RUNNING_SERVICES_SHORT_NAME = "Работающие сервисы";
    String ALL_RUNNING_SERVICES_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, ALL_RUNNING_SERVICES_SHORT_NAME);

    String CONTEXT_CONDITIONS_STRUCTURE_SHORT_NAME = "Язык описания контекстных условий";
    String CONTEXT_CONDITIONS_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, CONTEXT_CONDITIONS_STRUCTURE_SHORT_NAME);
    String QUERIES_STRUCTURE_SHORT_NAME = "Язык описания запросов";
    String QUERIES_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, QUERIES_STRUCTURE_SHORT_NAME);

    String LIB_OPER_STRUCTURE_SHORT_NAME = "Структура библиотеки операций доступа к информации";
    String LIB_OPER_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, LIB_OPER_STRUCTURE_SHORT_NAME);

    /**
     * This is the only short name in English; lookups must use it exactly as written.
     */
    String LANGUAGE_RESOURCES_STRUCTURE_SHORT_NAME = "Language resources structure";
    String LANGUAGE_RESOURCES_STRUCTURE_FULL_NAME = Pathes.join(IACPAAS_PLATFORM_SECTION_NAME, CORE_FOLDER_NAME, LANGUAGE_RESOURCES_STRUCTURE_SHORT_NAME);

    /**
     * The keys are three-letter language codes. Map.of builds an unmodifiable map, and it fails at
     * interface initialization if a key is repeated or a value is null. get returns null for any
     * language not listed, so callers need their own fallback; the "rus" entry reuses MY_FUND, so
     * the two stay equal.
     */
    Map<String, String> myFundNames = Map.of(
            "rus", MY_FUND,
            "eng", "My Fund",
            "zho", "我的基金",
            "jpn", "私の資金",
            "kor", "내 기금"
    );

    /**
     * Same key set as myFundNames; the "rus" entry reuses DOWNLOADS.
     */
    Map<String, String> downloadsFolderNames = Map.of(
            "rus", DOWNLOADS,
            "eng", "Downloads",
            "zho", "资料下载",
            "jpn", "ダウンロード",
            "kor", "다운로드"
    );

    /**
     * Same key set again; the "rus" entry reuses TRASH.
     */
    Map<String, String> trashFolderNames = Map.of(
            "rus", TRASH,
            "eng", "Recycle bin",
            "zho", "回收站",
            "jpn", "ごみ箱",
            "kor", "쓰레기통"
    );

    /**
     * Plain long values with no units stated here; 25_000_000L is twenty-five million.
     */
    long MAX_CONC_PER_IR = 100000L;
    long MAX_RELS_PER_IR = 100000L;
    long MAX_SIZE_PER_IR = 25_000_000L;

    /**
     * Like the other literals, this text is inlined into the classes that read it.
     */
    String CONF_DEF_MSG = "Вы уверены?";
}
