package ru.taldelin.iacp.is.iacpaas.storage;

/**
 * Служит для функционального задания: нужно ли обходить данную связь при проверке
 * {@link IInforesource#checkCompleteness}.
 */
public interface ITraverser {
    /**
     * Return true to follow relation while checking ir. No checked exception is declared, so
     * StorageException from IRelation getters has to be handled inside.
     */
    boolean needToTraverse(final IInforesource ir, final IRelation relation);
}
