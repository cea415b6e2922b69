package ru.taldelin.iacp.is.iacpaas.storage.editor;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ModificationType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Интерфейс редактора отношений в хранилище знаний IACPaaS.
 * Позволяет изменить от редактором некоторые параметры концепта, а также осуществлять просмотр и некоторое
 * редактирование его прямых следствий.
 */
public interface IRelationEditor extends IRelationInt {

    /**
     * Позволяет установить тип спецификатора данному отношению.
     * Сразу же происходит проверка запроса, не нарушит ли согласованность хранилища знаний.
     * Данную команду нужно использовать со следующим вызовом: {@link #setRestrictor(RelationRestrictorType)}.
     * Так же есть установить запрет на отношение, то и тип спецификатора нужно задавать в {@code NONE}.
     * @param relationSpecifierType новый тип сведения
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void setSpecifier(RelationSpecifierType relationSpecifierType) throws StorageException;

    /**
     * Позволяет установить тип связности данному отношению.
     * Сразу же происходит проверка запроса, не нарушит ли согласованность хранилища знаний.
     * @param relationRestrictorType новый тип связности
     * @throws StorageException если для данного отношения имеются отношения, которые законнектятся
     * таким образом, что нарушат правило связности отношений
     */
    void setRestrictor(RelationRestrictorType relationRestrictorType) throws StorageException;

    /**
     * Помогает определить, какие экземпляры мета-следствий нарушат работу хранилища после вызова команды
     * {@link #setSpecifier(RelationSpecifierType)}.
     * Для работы требует, который был выбран принудительно именно тот концепт, что нужно.
     *
     * @param relationSpecifierType типа спецификатора, который будет записан для данного концепта
     * @return массив отношений, которые понарушают целостность графа концептов
     */
    IRelationInt[] getViolatedRelations(RelationSpecifierType relationSpecifierType) throws StorageException;


    /**
     * Позволяет установить описательный комментарий для отношения.
     * Более не сохраняет текущий комментарий отношения.
     * @param comment новое содержимое комментария отношения
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void setComment(String comment) throws StorageException;


    /**
     * Позволяет принудительно переустановить информацию о создателе отношения.
     * Может использоваться для решения проблем с хранилищем.
     *
     * @param creator новый создатель отношения
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void setCreator(IConcept creator) throws StorageException;

    /**
     * Позволяет принудительно переустановить информацию о последнем изменении отношения.
     * Может использоваться для решения проблем с кэшем.
     *
     * @param modifier новый редактор отношения
     * @param modificationType новый типа последней модификации для данного концепта
     * @throws StorageException общая ошибка внутри движка хранилища знаний
     */
    void setModificationInfo(IConcept modifier, ModificationType modificationType) throws StorageException;
}
