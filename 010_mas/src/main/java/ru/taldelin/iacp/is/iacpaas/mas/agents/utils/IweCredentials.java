/*
 * Decides what access the current user gets to a storage concept: READ, FULL or NONE.
 * getUserCredentialsForConcept is the entry point. When an access table is in use, it calls
 * getUserRightsForConcept to find the user's rights node for the concept. It then classifies that
 * node with the three userHas checks. A caller-supplied previous level fills in when the table
 * gives no answer.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public class IweCredentials {
    public static final Logger L = LoggerFactory.getLogger(IweCredentials.class);
    public enum Access {
        READ,
        FULL,
        NONE
    }

    /**
     * View-only mode wins over the table and gives READ. With a table, the user's entry is checked
     * for read first, then full, then denial. An entry with any other value, or no entry at all,
     * falls back to prev, and a null prev ends as NONE. When isViewOnly and hasAccessTable are
     * both false, the method returns null, so callers must handle null.
     */
    public static Access getUserCredentialsForConcept(IConcept c, boolean isViewOnly, boolean hasAccessTable, IInforesourceGenerator resourceGenerator, IRunningService runningService, Access prev) throws StorageException {
        Access result = null;
        if (isViewOnly) {// только просмотр
            result = Access.READ;
        } else if (hasAccessTable) {
                IConceptInt rights = getUserRightsForConcept(c, resourceGenerator, runningService);
                if (rights != null) {
                    if (userHasReadAccess(rights))
                        result = Access.READ;
                    else
                        if (userHasWriteAccess(rights))
                            result = Access.FULL;
                    else
                        if (userHasNoAccess(rights))
                            result = Access.NONE;
                }
                if (result == null) {
                    // у пользователя нет прав в таблице, значит берем предыдущие
                    result = prev;
                }
                if (result == null) {
                    result = Access.NONE;
                }
        }
        return result;
    }

    /**
     * Casts the generator to IInforesourceInt and the service to IRunningServiceInt, so both must
     * be those types. For each subgraph entry whose original concept is the given concept, it
     * returns the first child whose original concept lives in the current user's inforesource. If
     * a matching subgraph has no entry for the user, scanning goes on. Null means nothing matched.
     */
    private static IConceptInt getUserRightsForConcept(IConcept concept, IInforesourceGenerator resourceGenerator, IRunningService runningService) throws StorageException {
        IConceptInt userAccessRightsPid = ((IInforesourceInt) resourceGenerator).getRoot().getSingleLinkedSuccessorByPath("таблица прав доступа");
        for (IConceptInt subgraph : userAccessRightsPid.getDirectSuccessor("права доступа пользователей к подграфам").getDirectSuccessors()) {
            if (subgraph.getOriginalConcept().is(concept)) {
                IInforesource currentUserIr = ((IRunningServiceInt) runningService).getUser().getInforesource();
                for (IConceptInt userRights : subgraph.getDirectSuccessors()) {
                    if (userRights.getOriginalConcept().getInforesource().is(currentUserIr)) {
                        return userRights;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each check compares the value of the rights node's single direct successor with a literal.
     * The literal is the receiver of equals, so a null value gives false.
     */
    private static boolean userHasReadAccess(IConceptInt rights) throws StorageException {
        return "доступ на чтение".equals(rights.getSingleDirectSuccessor().getValue());
    }

    private static boolean userHasWriteAccess(IConceptInt rights) throws StorageException {
        return "полный доступ".equals(rights.getSingleDirectSuccessor().getValue());
    }

    private static boolean userHasNoAccess(IConceptInt rights) throws StorageException {
        return "запрет доступа".equals(rights.getSingleDirectSuccessor().getValue());
    }

}
