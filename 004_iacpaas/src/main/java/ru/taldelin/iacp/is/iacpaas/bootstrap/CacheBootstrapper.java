package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.File;

import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/** Строит необходимые для запуска инструмента экземпляры, в сотавшиеся от платформы
 * (включая получение необходимых для этого данных из настроек или командной строки).
 */
public abstract class CacheBootstrapper extends BaseBootstrapper {

    /** Расположение кеша, сохранено здесь для удаления после тестирования. */
    private static String place;

    /** Выполняет базовый запуск инструмента.
     * Он включает в себя в том числе разбор опций.
     * В случае если что-либо в опциях не так, завершает работу.
     * @param toolname имя инструмента запуска, используется для вывода сообщений о его запуске.
     * @param args опции, переданные внешней программой.
     */
    public static void bootstrap(String toolname, String[] args) throws StorageException {
        // CacheOptions adds -d and -r on top of the base options.
        internalBootstrap(new CacheOptions(toolname, args));
    }

    /** Выполняет запуск инструмента, использующего настроенный разборщик параметров запуска.
     * В том числе выполняет запуск базовых компонент платформы, нужных любым инструментам.
     * В частности, создаёт кеш.
     * @param options настроенные и разобранные параметры запуска.
     */
    protected static void internalBootstrap(final CacheOptions options) throws StorageException {
        // базовый запуск
        BaseBootstrapper.internalBootstrap(options);

        // кеш создаётся только один раз
        if (!Cache.alreadyCreated()) {
            // запуск кеша (включая создание папки, если это тестирование)
            place = options.place;
            // Both an in-memory run (where CacheOptions clears place) and a non-testing run
            // without -d reach this point with a null place.
            if (place == null || "".equals(place)) {                
                throw new CacheException("Не задано расположение кеша");
            }
            File cacheDir = new File(place);
            // mkdir creates only the last directory level; the random test directory sits directly
            // under java.io.tmpdir.
            if (options.isTesting && !Cache.alreadyCreated()) {
                new File(place).mkdir();
            }
            // In testing mode with -r, the directory created just above is deleted again, so
            // Cache.getInstance receives a path that no longer exists.
            if (options.recreateCache && cacheDir.exists()) {
                if (!deleteDirectory(cacheDir)) {
                    throw new CacheException("Не удалось удалить старый кеш!");
                }
            }
            // The cache is created only once per process; on later calls this block is skipped,
            // and place keeps its value from the first call.
            Cache.getInstance(place);
        }
    }

    /** выполнить корректное завершение работы. */
    public static void unBootstrap() throws StorageException {
        // освободить кеш
        Cache.getInstance().free();
        
        // удаление временной папки кеша в случае тестирования
        if (options.isTesting) {
            // In testing mode the cache directory is deleted even when it was given explicitly
            // with -d.
            deleteDirectory(new File(place));
        }
        // The base teardown runs last, after the cache has been freed.
        BaseBootstrapper.unBootstrap();
    }

    /** Вывод содержимого кеша; не реализован. */
    protected static void printCacheContents() throws CacheException {
        // The assert fires only when the JVM runs with -ea; otherwise the method does nothing.
        assert false: "Переделать именование инфоресурсов";
    }

    /** Удает дерево рекурсивно.
     * @param path путь к удаляемому дереву, сам он тоже будет удалён.
     * @return true если папка удалена полностью.
     */
    private static boolean deleteDirectory(File path) {
        // Subdirectories are emptied first, because File.delete cannot remove a non-empty
        // directory.
        if( path.exists() ) {
            for (File file : path.listFiles()) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // Only the root's deletion is reported; a failed child delete leaves the root non-empty,
        // so this returns false. A path that does not exist also returns false.
        return( path.delete() );
    }

}
