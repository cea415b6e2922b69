package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.direct.IInforesourceDirectGenerator;

/**
 * Entry point into storage: lookups by id, by name, by axiom and by meta-resource, plus generators
 * for new resources. Every method declares StorageException, so callers must handle it even for
 * plain lookups.
 */
public interface StorageFacet extends IacpaasFacet {
    /**
     * Поиск информационного ресурса по идентификатору
     *
     * @param id идентификатор информационного ресурса
     * @return информационный ресурс
     */
    IInforesourceInt getInforesource(long id) throws StorageException;

    /**
     * Метод для поиска контура по имени
     *
     * @param name имя контура
     * @return найденный контур
     */
    IInforesourceInt getInforesource(String name) throws StorageException;

    /**
     * Returns all information resources at once as an array, unlike the single lookups above.
     */
    IInforesourceInt[] getInforesources() throws StorageException;

    /**
     * Создание ресурса через конструктор
     *
     * @param name имя нового контура
     * @return новый контур
     */
    IInforesourceDirectGenerator createInforesourceDirect(String name, IInforesourceInt parent) throws StorageException;

    /**
     * Возвращает информационный ресурс, с которого все начинается
     *
     * @return базовый контур
     */
    IInforesourceInt getInitialInforesource() throws StorageException;

    /**
     * Возвращает информационные ресурсы по метаресурсу
     *
     * @param metaInfouresource метаресурс
     * @return информационные ресурсы
     */
    IInforesource[] getInforesourcesByMetaInfouresource(IInforesource metaInfouresource) throws StorageException;


    /**
     * Поиск понятия по значению, типу и имени внутри контура
     *
     * @param domain      контур
     * @param conceptName имя понятия
     * @param typeName    имя типа
     * @param value       значение
     * @return искомое понятие
     */
    IConcept findConcept(IInforesource domain, String conceptName, String typeName, String value) throws StorageException;

    /**
     * Ищет контур, связанный с понятием-аксиомой.
     *
     * @param axiom понятие-аксиома
     * @return искомый контур
     */
    IInforesourceInt getInforesourceByAxiom(IConcept axiom) throws StorageException;

    /**
     * Пытается сгенерировать новый контур на основании связок метаконцепта.
     *
     * @param conceptName название аксиомы в итоговом контуре (как свойство)
     * @param metaConcept метаконцепт или один из его потомков
     * @return построитель контура
     */
    IInforesourceIntGenerator generateInforesourceFromMetaConcept(String conceptName, IConcept metaConcept) throws StorageException;

    /**
     * Поиск понятия по идентификатору
     *
     * @param id идентификатор понятия
     * @return понятие с указанным идентификатором
     */
    IConceptInt getConcept(long id) throws StorageException;

    /**
     * Возвращает все потенциальные метасвязки для данного концепта в данном контуре
     *
     * @param instance    концепт-инстанция
     * @param domain      контур
     * @param metaConcept концепт-метаинстанция
     * @return потенциальные метасвязки
     */
    IRelation[] getPotentialMetaRelations(IConcept instance, IInforesource domain, IConcept metaConcept) throws StorageException;

    /**
     * The flag selects the collection mode. Like every other method here it can fail with
     * StorageException.
     */
    void collectGarbage(boolean fast) throws StorageException;
}
