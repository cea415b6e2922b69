package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Фасет для создания сервисов по их инфоресурсам и поиска сервиса и пользователя по строке вида
 * "&lt;пользователь&gt; | &lt;путь к сервису в фонде&gt;".
 */
public interface MasServiceFacet extends IacpaasFacet {
    IService createService(IInforesource service);
    IService getService(String userAndService) throws StorageException;
    IConcept getUser(String userAndService) throws StorageException;
}
