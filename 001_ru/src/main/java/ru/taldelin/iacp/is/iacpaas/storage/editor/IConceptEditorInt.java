package ru.taldelin.iacp.is.iacpaas.storage.editor;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * This is the internal extension of IConceptEditor used by the cache and the Inforesource Editor.
 * Its setters overwrite the name, creator and modification info directly.
 * deleteTerminalDirectSuccessorsStartPack removes all terminal direct successors in one call. Per
 * the Javadoc, these methods are meant for cache needs and repairs, and the delete must be used
 * deliberately.
 */
public interface IConceptEditorInt extends IConceptEditor {

    /**
     * Принудительно переопределяет наименование данного концепта.
     * Используется внутри кэша для внутренних нужд. Может быть
     * использовано для решения проблем с кэшем.
     *
     * @param rootName новое имя концепта
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void setRootName(String rootName) throws StorageException;

    /**
     * Принудительно переопределяет создателя данного концепта.
     * Используется внутри кэша для внутренних нужд. Может быть
     * использовано для решения проблем с кэшем.
     *
     * @param creator новый создатель концепта
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void setCreator(IConcept creator) throws StorageException;

    /**
     * Принудительно переопределяет сведения о последней модификации данного концепта.
     * Используется внутри кэша для внутренних нужд. Может быть
     * использовано для решения проблем с кэшем.
     *
     * @param actor пользователь-редактор, внёсший изменения
     * @param type тип внесённых изменений
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void setModificationInfo(IConcept actor, ModificationType type) throws StorageException;

    /**
     * Удаляет все терминальные концепты, определённые как прямые следователи данного концепта.
     * Используется в Редакторе Инфоресурса при фактическом удалении терминальных концептов для ускорения.
     * Является опасным, если не использовать аккуратно и специально.
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void deleteTerminalDirectSuccessorsStartPack() throws StorageException;
}
