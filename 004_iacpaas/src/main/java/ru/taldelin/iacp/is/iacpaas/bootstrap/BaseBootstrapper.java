package ru.taldelin.iacp.is.iacpaas.bootstrap;

import org.apache.commons.cli.ParseException;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/** Содержит операции по запуску любого приложения платформы, независимо от его ролей.
 */
public abstract class BaseBootstrapper {

    /** Возможные опции тестирования, по которым по умолчанию создаётся
     * кеш в tmp-папке и удаляется по завершении работы. */
    public static final String[] TESTING_OPTIONS = {
        "--testing",
        "--recreate-cache",
    };

    /** Запущен ли на текущем узле центральный узел. */
    public static boolean isCentralNode;

    /** Разборщик параметров запуска программы. */
    public static BaseOptions options;

    /** Выполняет базовый запуск инструмента.
     * Он включает в себя в том числе разбор опций.
     * В случае если что-либо в опциях не так, завершает работу.
     * @param toolname имя инструмента запуска, используется для вывода сообщений о его запуске.
     * @param args опции, переданные внешней программой.
     */
    public static void bootstrap(String toolname, String[] args) throws StorageException, ParseException {
        // Static methods are hidden, not overridden: the subclasses' bootstrap methods build their
        // own options types, and the class named in the call decides which one runs.
        internalBootstrap(new BaseOptions(toolname, args));
    }

    /** выполнить корректное завершение работы. */
    public static void unBootstrap() throws StorageException {
    }

    /** Выполняет базовый запуск инструмента, используя уже настроенный разборщик параметров запуска.
     * Выполняет запуск базовых компонент платформы, нужных любым инструментам.
     * @param options настроенные и разобранные параметры запуска.
     */
    public static void internalBootstrap(final BaseOptions options) throws StorageException {
        try {
            // The options are stored before parsing, so the static field is set even if parse
            // throws; CacheBootstrapper.unBootstrap later reads isTesting from it.
            BaseBootstrapper.options = options;
            // parse can end the process with System.exit for --help or a missing required option.
            options.parse();
            // A null role counts as the central node, which matches the CENTRAL_NODE default set
            // in BaseOptions.extractOptions.
            isCentralNode = (options.runRole == null || 
                    options.runRole.equals(BaseOptions.RunRole.CENTRAL_NODE));
            // The toolbox is created only after parsing, so isCentralNode is already known to
            // everything bootstrapped after it.
            IacpaasToolboxImpl.create();

        } catch (ParseException ex) {
            // ParseException is wrapped so callers handle a single checked exception type.
            throw new StorageException(ex);
        }
    }

}
