/*
 * Declares the storage facet's operations: fetching information resources by id or name, listing
 * all of them or those built on a given meta resource, finding and fetching concepts, generating a
 * resource from a meta concept, and running garbage collection. Every method except switchCode
 * declares StorageException.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceIntGenerator;

/**
 * Интерфейс фасета хранилища.
 *
 */
public interface StorageFacet extends IacpaasFacet {

  // TODO сделать автоматическое конфигурирование пароля
  long idPasswordForXor = 4640359647888247278L;


  IInforesourceInt getInforesource(long id) throws StorageException;

  IInforesourceInt getInforesource(String name) throws StorageException;

  IInforesourceInt[] getInforesources() throws StorageException;

  IInforesourceInt getInitialInforesource() throws StorageException;

  IInforesourceInt[] getInforesourcesByMetaInfouresource(IInforesource metaInfouresource) throws StorageException;

  IConcept findConcept(IInforesource ir, String name, String value, String type) throws StorageException;

  IInforesourceIntGenerator generateInforesourceFromMetaConcept(String name, IConcept metaConcept) throws StorageException;

  IInforesourceInt[] getGeneratedInforesources(IInforesource ir) throws StorageException;

  IConceptInt getConcept(long id) throws StorageException;

  void collectGarbage(boolean force) throws StorageException;

  long getListElementConceptId() throws StorageException;

  long getAltVariantConceptId() throws StorageException;

  /**
   * The only method here that declares no checked exception. It maps one long code to another, and
   * the mapping is left to the implementation.
   */
  long switchCode(long code);

}
