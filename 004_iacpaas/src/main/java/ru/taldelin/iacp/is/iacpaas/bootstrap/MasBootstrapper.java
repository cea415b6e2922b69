/*
 * Completes MAS startup on top of the fund bootstrap. On the central node it imports the platform
 * inforesource files in a fixed order and keeps selected items from those bundles as the
 * structures the MAS facet needs. On other nodes nothing is imported, so every structure reaches
 * MasFacetImpl as null. The finished facet is stored in the toolbox, and the run style and
 * authority names are then copied from the options into static fields.
 */
package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.util.List;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.RunStyle;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/** Строит необходимые для запуска MAS-а экземпляры, оставшиеся
 * от платформы (включая получение необходимых для этого данных
 * из настроек или командной строки).
 */
public class MasBootstrapper extends FundBootstrapper {

    /** Стиль запуска. */
    public static RunStyle runStyle;
    /** Начальное полномочие для запуска. */
    public static String initialAuthority;
    /** Дополнительные полномочия. */
    public static String[] subAuthorities;


    /** Выполняет базовый запуск MAS-а.
     * Он включает в себя в том числе разбор опций.
     * В случае если что-либо в опциях не так, завершает работу.
     * @param toolname имя инструмента запуска, используется для вывода сообщений о его запуске.
     * @param args опции, переданные внешней программой.
     */
    public static void bootstrap(String toolname, String[] args) throws StorageException {
        // Static methods are chosen by argument type, so passing MasOptions selects the MAS
        // version of internalBootstrap rather than the fund version.
        internalBootstrap(new MasOptions(toolname, args));
    }

    /** Выполняет запуск MAS-а, с учётом уже настроенных параметров команной строки.
     * @param options настроенные и разобранные параметры запуска.
     */
    protected static void internalBootstrap(final MasOptions options) throws StorageException {
        // запуск фонда
        FundBootstrapper.internalBootstrap(options);

        // By this point the fund step has put the storage and fund facet into this toolbox.
        IacpaasToolboxImpl tb = IacpaasToolboxImpl.getImpl();

        // These stay null unless the central-node branch assigns them, and the facet constructor
        // receives them in that state.
        IInforesourceInt agentStructure = null;
        IInforesource runningAuthorityStructure = null, initMessageStructure = null, finMessageStructure = null, failureMessageStructure = null;
        IInforesource allRunningAuthorities = null;
        IInforesourceInt logStructrue = null;
        IInforesource uiStructrue = null, authorityStructure = null;

        // The flag was set during base bootstrap: it is true when the run role is null or
        // CENTRAL_NODE.
        if (isCentralNode) {
            {
                // создание инфоресурсов платформы
                importInforesources("platform/message_template_structure.ir");

                // Index 0 is the first inforesource the file produced; the assert compares it with
                // the storage lookup by full name and runs only with assertions enabled.
                agentStructure = (IInforesourceInt)importInforesources("platform/agent_structure.ir").get(0);
                assert agentStructure.equals(tb.storage().getInforesource(Names.AGENT_STRUCTURE_FULL_NAME)):
                        "Структура агентов называется правильно";

                // In this bundle the UI structure is the second item (index 1), not the first.
                uiStructrue = importInforesources("platform/ui.irs").get(1);

                assert uiStructrue.equals(tb.storage().getInforesource(Names.UI_STRUCTURE_FULL_NAME)):
                       "Структура интерфейса называется правильно";


                // логи
                importInforesources("platform/log_structure_base.ir");

                // сервисные агенты
                importInforesources("platform/service_structure.ir");

                // Imported only so that it exists in storage; the returned list is not kept.
                importInforesources("platform/table_structure.irs");


                // структуры инициализирующего и финализирующего сообщений

                initMessageStructure = importInforesources("platform/init_message_structure.ir").get(0);
                assert initMessageStructure.equals(tb.storage().getInforesource(Names.INIT_MESSAGE_STRUCTURE_FULL_NAME)):
                        "Структура инициализирующего сообщения называется правильно";

                finMessageStructure = importInforesources("platform/fin_message_structure.ir").get(0);
                assert finMessageStructure.equals(tb.storage().getInforesource(Names.FIN_MESSAGE_STRUCTURE_FULL_NAME)):
                        "Структура финализирующего сообщения называется правильно";
            }
            {
                // The assert below requires this file to yield exactly two inforesources; the user
                // authority structure is the first.
                List<IInforesource> authorites = importInforesources("platform/authority_structure.ir");
                assert authorites.size() == 2;

                authorityStructure = authorites.get(0);
                assert authorityStructure.equals(tb.storage().getInforesource(Names.USER_AUTHORITY_STRUCTURE)):
                        "Структура полномочий пользователя называется правильно";

                // Here the needed structure is also the second item of its bundle.
                runningAuthorityStructure = importInforesources("platform/running_authority_structure.ir").get(1);
                assert runningAuthorityStructure.equals(tb.storage().getInforesource(Names.RUNNING_AUTHORITY_STRUCTURE_FULL_NAME)):
                        "Структура работающих полномочий называется правильно";

                // Its generator becomes the first argument of the MAS facet.
                allRunningAuthorities = importInforesources("platform/running_authorities.ir").get(1);
                assert allRunningAuthorities.equals(tb.storage().getInforesource(Names.ALL_RUNNING_AUTHORITIES_FULL_NAME)):
                        "Структура всех запущенных полномочий называется правильно";
            }

            {
                logStructrue = (IInforesourceInt)importInforesources("platform/log_structure.ir").get(0);
                assert logStructrue.equals(tb.storage().getInforesource(Names.LOG_STRUCTURE_FULL_NAME)):
                        "Структура логов называется правильно";
                
                // Walks from the axiom through the "пользователь" step to its outgoing "Язык ИРУО"
                // relation.
                IRelation linkToIruo = logStructrue.getAxiom().
                        next("пользователь").
                        getOutRelation("Язык ИРУО");

                // If no such relation exists there is nothing to delete; otherwise it is removed
                // from the log structure.
                if (linkToIruo != null) {
                    ((IRelationInt)linkToIruo).delete();
                }
            }

            {
                failureMessageStructure = importInforesources("platform/failure_message_structure.ir").get(0);
                assert failureMessageStructure.equals(tb.storage().getInforesource(Names.FAILURE_MESSAGE_STRUCTURE_FULL_NAME)):
                        "Структура сообщения об ошибке называется правильно";
            }

            // часть платформы, описывающая себя
            importInforesources("platform/metastructure.ir");

            // агент проверки кода
            importInforesources("platform/code_verifier_agent.irs");

            // системный агент
            importInforesources("platform/system_agent.irs");

        }

        // теперь всё есть
        MasFacetImpl mas = new MasFacetImpl(allRunningAuthorities == null ? null : ((IInforesourceInt)allRunningAuthorities).getGenerator(),
                runningAuthorityStructure, initMessageStructure, finMessageStructure, failureMessageStructure, agentStructure, logStructrue, uiStructrue, authorityStructure);
        // Later code gets this facet through the toolbox's mas() accessor, and TesterStarter casts
        // it back to MasFacetImpl.
        tb.setMasFacet(mas);

        // These fields are set only after the facet is installed, so they are never assigned if an
        // earlier step throws.
        runStyle = options.runStyle;
        initialAuthority = options.initialAuthority;
        subAuthorities = options.subAuthorities;
    }

}
