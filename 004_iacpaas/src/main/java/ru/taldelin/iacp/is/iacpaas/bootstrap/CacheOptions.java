package ru.taldelin.iacp.is.iacpaas.bootstrap;

import java.io.File;
import java.util.Random;

import org.apache.commons.cli.CommandLine;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/** Отдельно обслуживает параметры запуска для инструментов, использующих кеш.
 * Таким образом, у инструментов, не обращающихся к хранилищу, количество
 * базовых параметров запуска не увеличится.
 */
public class CacheOptions extends BaseOptions {

    /** Имя системного свойства, включающего хранение кеша в памяти. */
    public static final String IS_INMEMORY_CACHE = "mas.inmemory";

    /**
     * Расположение кеша.
     */
    public String place;

    /**
     * Если нужно --recreate-cache параметр.
     */
    public boolean recreateCache;

    /** Для хранения кеша в памяти. */
    public boolean isInmemoryCache;

    /** Конструктор.
     * @param toolname имя инструмента, выводится при печати подсказки.
     * @param args аргументы запуска инструмента.
     */
    public CacheOptions(String toolname, String[] args) {
        super(toolname, args);

        // "--recreate-cache" here matches the entry in BaseBootstrapper.TESTING_OPTIONS.
        options.addOption("d", "place", true, "расположение директории с кэшем");
        options.addOption("r", "recreate-cache", false, "Пересоздать кэш");
    }

    /** Извлекает параметры из задания.
     * @param cmd задание опций.
     */
    @Override
    protected void extractOptions(CommandLine cmd) throws StorageException {
        super.extractOptions(cmd);
        place = cmd.getOptionValue('d');
        // A trailing separator is always added, e.g. "/data/cache" becomes "/data/cache/".
        if (place != null && !place.endsWith(File.separator)) {
            place += File.separator;
        }
        isInmemoryCache = "true".equalsIgnoreCase(System.getProperty(IS_INMEMORY_CACHE));
        recreateCache = cmd.hasOption("recreate-cache");

        // In-memory mode drops place even when -d was given.
        if (isInmemoryCache) {
            place = null;
        } else if (isTesting && place == null) {
            // A fresh directory is made per run, e.g. tmpdir + "/fondcache" + "-4821…" + "/"; the
            // long may be negative, and a doubled separator after tmpdir is tolerated by File.
            place = System.getProperty("java.io.tmpdir") + File.separator + "fondcache" + new Random().nextLong() + File.separator;
        }
    }

}
