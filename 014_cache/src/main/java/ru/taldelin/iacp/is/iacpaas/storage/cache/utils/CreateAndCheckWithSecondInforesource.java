/*
 * Extends CreateAndCheck with a second inforesource that gets its own root and nonterminal
 * concepts joined by a relation, created once per run.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache.utils;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;

public abstract class CreateAndCheckWithSecondInforesource extends CreateAndCheck {

  /**
   * Hides the inherited irid2, so the inherited requireSecondInforesource(boolean) sets a separate
   * identifier.
   */
  protected long irid2;
  protected long rtid2;
  protected long cid2;

  protected void requireSecondInforesource() throws CacheException {
    if( irid2 == 0 ) {
      irid2 = cache.createInforesource( trid, cache.getInitialInforesourceId(), cache.getInitialInforesourceRootId() );
      assert irid2 != 0;
      rtid2 = cache.createConcept( trid, irid2, (byte) 0 );
      cid2 = cache.createConcept( trid, irid2, (byte) 1 );
      cache.createRelation( trid, rtid2, cid2, cache.getInitialInforesourceId(), 0, (byte) 0, false );
    }
  }

}
