/*
 * Builds a running service from the inforesource with the given id: the service is read from that
 * inforesource's "сервис" link and the user from its "пользователь" link. Both go, together with
 * the inforesource itself, to the parent constructor.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class RunningServiceWorkNodeImpl extends RunningServiceImpl {

  public RunningServiceWorkNodeImpl(MasFacetImpl mas, long runningServiceId) throws StorageException {
    // Each argument fetches the inforesource by id again. Arguments to super can only use static
    // helpers, because no instance exists yet.
    super(mas, getService(mas, runningServiceId), getUser(mas, runningServiceId),
      mas.storage().getInforesource(runningServiceId));
  }

  private static IService getService(MasFacetImpl mas, long runningServiceId)
    throws StorageException {
    IInforesource servIr = mas.storage().getInforesource(runningServiceId);
    // The service is built from the inforesource that the "сервис" link points to, not from the
    // running-service inforesource.
    servIr = ((IInforesourceInt) servIr).getSingleLinkedSuccessorByPath("сервис").getInforesource();
    return mas.service().createService(servIr);
  }

  private static IConcept getUser(MasFacetImpl mas, long runningServiceId)
    throws StorageException {
    return mas.storage().getInforesource(runningServiceId).
      getSingleLinkedSuccessorByPath("пользователь");
  }
}
