package ru.taldelin.iacp.is.iacpaas.transaction;

import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageOutsideStorageThreadException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageThreadException;

/**
 * Указатель на данные, которые будут использоваться объектом-пользователем.
 *
 * @param <DATA> Класс данных
 */
public interface DataPtr<DATA extends Data> {
    /**
     * Получить данные.
     */
    DATA getData() throws StorageThreadException;

    /**
     * Добавить данные поверх текущих.
     *
     * @throws AssertionError если уровень новых данных меньше уровня данных, уже
     * находящихся в пределах транзакции.
     */
    void pushData(DATA data) throws StorageThreadException;

    /**
     * Снять верхний слой данных.
     *
     * @return true, если данных больше нет, false - в остальных случаях.
     */
    boolean pop() throws StorageThreadException;

    /**
     * Подтвердить изменение данных при фиксации транзакции.
     */
    void commitModification() throws StorageOutsideStorageThreadException;
}
