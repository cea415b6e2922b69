package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.Vector;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.data.RelationData;

/**
 * ИРУО-хранилище основанное на кеше.
 * Данный клас используется как невозможный для наследования.
 */
public final class Cache {
    /**
     * Флаг типа объекта инфоресурса.
     */
    public static final byte OBJECT_TYPE_INFORESOURCE = 3;
    /**
     * Флаг типа объекта понятия.
     */
    public static final byte OBJECT_TYPE_CONCEPT = 4;
    /**
     * Флаг типа объекта отношения.
     */
    public static final byte OBJECT_TYPE_RELATION = 5;

    /**
     * Тип понятия - аксиома.
     */
    public static final byte CONCEPT_TYPE_AXIOM = 0;
    /**
     * Тип понятия - нетерминальное понятие.
     */
    public static final byte CONCEPT_TYPE_NONTERMINAL = 1;
    /**
     * Тип понятия - терминальное понятие-сорт.
     */
    public static final byte CONCEPT_TYPE_TERMINAL_SORT = 2;
    /**
     * Тип понятия - терминальное понятие-значение.
     */
    public static final byte CONCEPT_TYPE_TERMINAL_VALUE = 3;

    /**
     * Специальность связи - копирование.
     */
    public static final byte RELATION_SP_TYPE_COPY = 0;
    /**
     * Специальность связи - копирование (MM).
     */
    public static final byte RELATION_SP_TYPE_COPY_MM = 1;
    /**
     * Специальность связи - ровно один.
     */
    public static final byte RELATION_SP_TYPE_EXACTLY_ONE = 2;
    /**
     * Специальность связи - ровно один (MM).
     */
    public static final byte RELATION_SP_TYPE_EXACTLY_ONE_MM = 3;
    /**
     * Специальность связи - непустой кортеж.
     */
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_TUPLE = 4;
    /**
     * Специальность связи - непустой кортеж (MM).
     */
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_TUPLE_MM = 5;
    /**
     * Специальность связи - прокси.
     */
    public static final byte RELATION_SP_TYPE_PROXY = 6;
    /**
     * Специальность связи - непустое множество альтернатив.
     */
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SET_ALTERNATIVES = 7;
    /**
     * Специальность связи - непустая последовательность.
     */
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SEQ = 8;
    /**
     * Специальность связи - непустая последовательность (MM).
     */
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SEQ_MM = 9;
    /**
     * Специальность связи - непустое множество.
     */
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SET = 10;
    /**
     * Специальность связи - непустое множество (MM).
     */
    public static final byte RELATION_SP_TYPE_NOT_EMPTY_SET_MM = 11;

    /**
     * Идентификатор начального инфоресрса.
     */
    private long initialInforesourceId = 0;
    /**
     * Идентификатор аксиомы начального инфоресрса.
     */
    private long initialInforesourceAxiomId = 0;
    /**
     * Текущий экзепляр кеша (паттерн singleton).
     */
    private static Cache instance = null;

    static {
        // Loads the native library behind every native method of this class. It runs once, when
        // the class is initialised, before any instance exists. An error that escapes a static
        // initializer leaves the class unusable, and later uses throw NoClassDefFoundError.
        try {
            // System.loadLibrary adds the platform prefix and suffix to the name, so this looks
            // for a file such as libmas.so or mas.dll in java.library.path.
            System.loadLibrary("mas");
        } catch (UnsatisfiedLinkError e) {
            // Only a not-found message from the JVM leads to the second try. Any other link error
            // is rethrown unchanged, such as a file that is found but cannot be linked. The
            // fallback name "libmas" is mapped the same way, so it matches a file whose base name
            // already starts with lib, for example libmas.dll. If this second load fails too, its
            // own UnsatisfiedLinkError propagates.
            if (e.getMessage().contains("no mas in java.library.path"))
                System.loadLibrary("libmas");
            else
                throw e;
        }
    }

    /**
     * Запуск транзакции.
     *
     * @return идентификатор транзакции.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native long startTransaction() throws CacheException;

    /**
     * Фиксация транзакции.
     *
     * @param trid идентификатор транзакции.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native void commitTransaction(long trid) throws CacheException;

    /**
     * Откат транзакции.
     *
     * @param trid идентификатор транзакции.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native void rollbackTransaction(long trid) throws CacheException;

    /**
     * Удаление объекта из кеша.
     * @param trid идентификатор транзакции.
     * @param objectId идентификатор объекта.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native void deleteObject(long trid, long objectId) throws CacheException;

    /**
     * Проверка типа объекта.
     * @param trid идентификатор транзакции.
     * @param objectId идентификатор объекта.
     * @param objectType ожидаемый тип объекта.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native void checkType(long trid, long objectId, byte objectType) throws CacheException;

    /**
     * Сборка мусора.
     * @param trid идентификатор транзакции.
     * @param collectOnlyInforesources собрать только инфо-ресурсы.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native void collectGarbage(long trid, boolean collectOnlyInforesources) throws CacheException;

    /**
     * Создать инфоресрс.
     * @param trid идентификатор транзакции.
     * @param metaInforesourceId идентификатор метаинфоресрса.
     * @param axiomId идентификатор аксиомы.
     * @return идентификатор созданного инфоресурса.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native long createInforesource(long trid, long metaInforesourceId, long axiomId) throws CacheException;

    /**
     * Получить идентификаторы всех имеющихся инфоресрсов в кеше.
     * @param trid идентификатор транзакции.
     * @return массив идентификаторов.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public final native long[] getInforesourcesIds(long trid) throws CacheException;

    /**
     * Получить идентификатор метаинфорсрса.
     * @param trid идентификатор транзакции.
     * @param inforesourceId идентификатор объекта.
     * @return идентификатор метаинфоресрса.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native long getMetaInforesourceId(long trid, long inforesourceId) throws CacheException;

    /**
     * Закрепить объект в кеше.
     * @param trid идентификатор транзакции.
     * @param resourceOrConceptId идентификатор ресурса или понятия.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native void markPersistent(long trid, long resourceOrConceptId) throws CacheException;

    /**
     * Создание понятия.
     * @param trid идентификатор транзакции.
     * @param inforesourceId идентификатор инфоресурса.
     * @param conceptType тип понятия.
     * @return идентификатор понятия.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native long createConcept(long trid, long inforesourceId, byte conceptType) throws CacheException;

    /**
     * Получение идентификаторов понятий инфоресурса.
     * @param trid идентификатор транзакции.
     * @param inforesourceId идентификатор инфоресурса.
     * @return массив идентификаторов.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native long[] getConceptsIds(long trid, long inforesourceId) throws CacheException;

    /**
     * Получение типа понятия.
     * @param trid идентификатор транзакции.
     * @param objectId идентификатор понятия.
     * @return тип понятия.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public native byte getConceptType(long trid, long objectId) throws CacheException;

    /**
     * Получение аксиомы инфоресурса.
     * @param trid идентификатор транзакции.
     * @param inforesourceId идентификатор инфоресрса.
     * @return идентификатор аксиомы.
     */
    public native long getAxiomId(long trid, long inforesourceId) throws CacheException;

    /**
     * Получение метапонятия.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return идентификатор метапонятия.
     */
    public native long getMetaAxiomId(long trid, long conceptId) throws CacheException;

    /**
     * Установка метапонятия.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @param metaAxiomId идентификатор метапонятия.
     */
    public native void setMetaAxiomId(long trid, long conceptId, long metaAxiomId) throws CacheException;

    /**
     * Получение массива исходящих связей понятия.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return массив идентификаторов связей.
     */
    public native long[] getOutcomingRelationsIds(long trid, long conceptId) throws CacheException;

    /**
     * Получение массива входящих связей в понятие.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return массив идентификаторов связей.
     */
    public native long[] getIncomingRelationsIds(long trid, long conceptId) throws CacheException;

    /**
     * Получение идентификатора инфоресрса, которому понятие принадлежит.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return идентификатор инфоресурса.
     */
    public native long getInforesourceId(long trid, long conceptId) throws CacheException;

    /**
     * Установка комментария к понятию.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @param comment комметарий.
     */
    public native void setConceptComment(long trid, long conceptId, String comment) throws CacheException;

    /**
     * Полчение комментариях к понятию.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return комментарий к понятию.
     */
    public native String getConceptComment(long trid, long conceptId) throws CacheException;

    /**
     * Установка имени понятию.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @param name имя понятия.
     */
    public native void setConceptName(long trid, long conceptId, String name) throws CacheException;

    /**
     * Получение имени понятия.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return имя понятия.
     */
    public native String getConceptName(long trid, long conceptId) throws CacheException;

    /**
     * Установка типа терминального понятия-сорта.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @param sortType тип сорта.
     */
    public native void setConceptTerminalSortType(long trid, long conceptId, byte sortType) throws CacheException;

    /**
     * Получение типа терминального понятия-сорта.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return тип сорта.
     */
    public native byte getConceptTerminalSortType(long trid, long conceptId) throws CacheException;

    /**
     * Получение значения терминального понятия.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return значение понятия.
     */
    public native Object getConceptTerminalValueValue(long trid, long conceptId) throws CacheException;

    /**
     * Установка значения терминального понятия.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @param value значение понятия.
     */
    public native void setConceptTerminalValueValue(long trid, long conceptId, Object value) throws CacheException;

    /**
     * Получение типа значения терминального понятия.
     * @param trid идентификатор транзакции.
     * @param conceptId идентификатор понятия.
     * @return тип значения.
     */
    public native byte getConceptTerminalValueType(long trid, long conceptId);

    /**
     * Создание связи.
     * @param trid идентификатор транзакции.
     * @param inforesourceId идентификатор инфоресрса.
     * @param beginId идентификатор начала.
     * @param endId идентификатор конца.
     * @param protoRelationId идентификатор прототипа связи.
     * @param endSp спецфиность конца.
     * @return идентификатор связи.
     */
    public native long createRelation(long trid, long inforesourceId, long beginId, long endId, long protoRelationId, byte endSp) throws CacheException;

    /**
     * Получение идентификаторов связей, принадлжещих инфорсрсу.
     * @param trid идентификатор транзакции.
     * @param inforesourceId идентификатор инфоресрса.
     * @return массив идентификаторов.
     */
    public native long[] getInforesourceRelationsIds(long trid, long inforesourceId) throws CacheException;

    /**
     * Получение информации о связи.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     * @return информация о связи.
     */
    public native RelationData getRelationData(long trid, long relationId) throws CacheException;

    /**
     * Получение спецфиность конца отношения.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     * @return спецификность.
     */
    public native byte getRelationEndSp(long trid, long relationId) throws CacheException;

    /**
     * Получение идентификатора конца отношения.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     * @return идентификатор.
     */
    public native long getRelationEndId(long trid, long relationId) throws CacheException;

    /**
     * Получение идентификатора начала отношения.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     * @return идентификатор.
     */
    public native long getRelationBeginId(long trid, long relationId) throws CacheException;

    /**
     * Получение идентификатора прототипа связи.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     * @return идентификатор.
     */
    public native long getProtoRelationId(long trid, long relationId) throws CacheException;

    /**
     * Задаёт флаг создания связи при генерации.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     */
    public native void markCreateLinkWhenGenerate(long trid, long relationId) throws CacheException;

    /**
     * Снимает флаг создания связи при генерации.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     */
    public native void removeMarkCreateLinkWhenGenerate(long trid, long relationId) throws CacheException;

    /**
     * Проверка флага создания связи при генерации.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     */
    public native boolean isMarkedCreateLinkWhenGenerate(long trid, long relationId) throws CacheException;

    /**
     * Установка спецификнонсни конца связи.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     * @param endSp специфичнность конца.
     */
    public native void setRelationEndSp(long trid, long relationId, byte endSp) throws CacheException;

    /**
     * Установка идентификатор прототипа связи.
     * @param trid идентификатор транзакции.
     * @param relationId идентификатор связи.
     * @param protoRelationId идентификатор прототипа связи.
     */
    public native void setProtoRelationId(long trid, long relationId, long protoRelationId) throws CacheException;

    /**
     * Инициализация кеша и начального инфоресурса.
     * @param filename имя файла кеша.
     * @param protoInforesourceName имя прото-инфорсрса.
     */
    private native long init(String filename, String protoInforesourceName) throws CacheException;

    /**
     * Идентификатор начального инфоресурс.
     */
    public long getInitialInforesourceId() { return initialInforesourceId; }

    /**
     * Идентификатор аксиомы начального инфоресурса.
     */
    public long getInitialInforesourceAxiomId() { return initialInforesourceAxiomId; }

    /**
     * Создание инфоресурса фундаментальных структур.
     */
    public native void createFundStructureInforesource(long trid, long inforesourceId);

    /**
     * Получение идентификатора инфорсрса фундаментальных структур.
     */
    public native long getFundStructureInforesourceId(long trid);

    /**
     * Возвращает идентификаторы инфоресурсов, которые были созданы как реализация метаинфоресурса.
     * @param trid идентификатор транзакции.
     * @param metaInforesourceId идентификатор метаинфоресурса.
     * @return идентификаторы инфоресурсов.
     * @throws ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException операция завершилась с ошибкой.
     */
    public long[] getGeneratedInforesourcesIds(long trid, long metaInforesourceId) throws CacheException {
        // The filtering is done in Java. It fetches every inforesource id, then asks for each
        // one's meta-inforesource. That costs one native call per inforesource, all inside the
        // caller's transaction trid.
        long[] allInforesources = getInforesourcesIds(trid);
        // Sized for the case where every inforesource matches, so adding never grows the vector.
        Vector<Long> ths = new Vector<Long>(allInforesources.length);

        // Result order follows getInforesourcesIds. Example: ids 7, 9, 12 with meta-inforesources
        // 3, 5, 3 and metaInforesourceId 3 give 7, 12. A CacheException from any call ends the
        // method, and no partial result is returned.
        for (long thid : allInforesources) {
            if (getMetaInforesourceId(trid, thid) == metaInforesourceId)
                ths.add(thid);
        }

        // Unboxes into a primitive array. When nothing matches, or there are no inforesources at
        // all, the result is an empty array, never null.
        long[] result = new long[ths.size()];
        for (int i = 0; i < ths.size(); ++i)
            result[i] = ths.get(i);

        return result;
    }

    /**
     * Отладочная функция: идентификатор инфоресурса по идентификатору объекта.
     */
    public native long _debug_getInforesourceIdByObjectId(long objectId);

    /**
     * Завершаем работу кеша.
     */
    private native void close() throws CacheException;

    /**
     * Конструктор.
     * @param cacheFilename имя файла кеша.
     */
    private Cache(String cacheFilename) throws CacheException {
        // init must come first: it sets up the cache from the file and returns the id of the
        // initial inforesource, named by the second argument. The axiom lookup and the transaction
        // below work on the cache it sets up. A CacheException from init or the axiom lookup
        // leaves the constructor, so getInstance stores no instance.
        initialInforesourceId = this.init(cacheFilename, "Язык ИРУО");
        initialInforesourceAxiomId = this.getInitialInforesourceAxiom();
        // Задание имени аксиоме начального инфоресурса.
        long trid = startTransaction();
        // The axiom name is set in its own transaction, so it is either committed whole or rolled
        // back. A CacheException from naming or from commit is rolled back and not rethrown, so
        // construction still completes. Only an exception from startTransaction or
        // rollbackTransaction escapes.
        try {
            setConceptName(trid, initialInforesourceAxiomId, "Язык ИРУО");
            // Commit comes after the name is set. If commit itself throws, the catch rolls the
            // same trid back.
            commitTransaction(trid);
        } catch(CacheException ex) {
            // If this rollback throws, that exception leaves the constructor and instance stays
            // null.
            rollbackTransaction(trid);
        }
    }

    /**
     * Получение идентификатора аксиомы начального инфоресурса.
     */
    private native long getInitialInforesourceAxiom() throws CacheException;

    /**
     * Получение текущего экземпляра кэша.
     */
    public static Cache getInstance(String cacheFilename) throws CacheException {
        // The filename is used only on the first successful call. Later calls return the existing
        // instance and ignore the argument, even when it names a different file. If construction
        // throws, instance stays null and the next call tries again with its own filename.
        if (instance == null)
            instance = new Cache(cacheFilename);
        return instance;
    }

    /**
     * Получение текущего экземпляра кэша.
     */
    public static Cache getInstance() {
        // Valid only after getInstance(String) has succeeded and before free. The assert runs only
        // when assertions are enabled. Without them a missing instance is returned as null.
        assert instance != null;
        return instance;
    }

    /**
     * Проверяет, был ли создан экземпляр кеша.
     * @return {@code true} инициализирован ли;<br/>{@code false} не инициализирован.
     */
    public static boolean alreadyCreated() { return instance != null; }

    /**
     * Завершение работы с кешом.
     */
    public void free() throws CacheException {
        // close runs before the reference is cleared. If close throws, instance still points to
        // this object, and alreadyCreated and getInstance() keep returning it.
        close();
        // This clears only the static reference, and other holders of this object keep it. The
        // next getInstance(String) builds a new instance, which runs init again with the filename
        // it is given.
        instance = null;
    }
}
