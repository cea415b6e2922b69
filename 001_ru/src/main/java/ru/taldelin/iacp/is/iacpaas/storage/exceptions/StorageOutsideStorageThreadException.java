package ru.taldelin.iacp.is.iacpaas.storage.exceptions;

/**
 * Исключение при работе с хранилищем
 * Попытка работы вне потока хранилища ресурсов
 */
public class StorageOutsideStorageThreadException extends StorageThreadException {

}
