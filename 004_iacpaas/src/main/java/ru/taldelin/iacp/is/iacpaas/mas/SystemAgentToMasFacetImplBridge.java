/*
 * Static entry points that give a system agent access to MasFacetImpl operations. They start
 * agents and authorities, check and stop running authorities, find agents and messages, and write
 * an agent result into a concept tree. Most methods forward to the facet passed in; restoreMessage
 * takes the facet from the toolbox instead.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public class SystemAgentToMasFacetImplBridge {

    public static ResultCreator createAndRunAgent(MasFacetImpl masFacet, String agentName, IInforesource message, IInforesource[] inInforesources, IInforesourceGenerator[] outInforesources, IInforesourceGenerator[] ownInforesources, IInforesource logInforesource) throws PlatformException {
        // The message inforesource is turned back into a Message before the facet runs the agent.
        return masFacet.createAndRunAgentFromSystemAgent(agentName, masFacet.restoreMessage(message), inInforesources, outInforesources, ownInforesources, logInforesource);
    }

    public static IRunningAuthority runAuthority(MasFacetImpl masFacet, IAuthority auth, IRunningAuthority parentAuthority) throws PlatformException {
        return masFacet.runAuthority(auth, parentAuthority);
    }

    public static boolean getRunningAuthorityStatus(MasFacetImpl masFacet, long runningAuthorityId) throws PlatformException {
        return masFacet.getRunningAuthorityStatus(runningAuthorityId);
    }

    public static boolean stopRunningAuthority(MasFacetImpl masFacet, long runningAuthorityId) throws StorageException {
        return masFacet.stopRunningAuthority(runningAuthorityId);
    }

    public static IConcept getAuthorityConcept(MasFacetImpl masFacet, long runningAuthorityId) throws StorageException {
        return masFacet.getAuthorityConcept(runningAuthorityId);
    }

    public static IInforesource getAgentInforesource(MasFacetImpl masFacet, String agentName, IRunningAuthority context) throws StorageException {
        try {
            return masFacet.getAgentInforesource(agentName, context);
        } catch (StorageInforesourceNotFoundException ex) {
            return null;
        }
    }

    public static void extractResult(ResultCreator result, IConceptGenerator gen) throws StorageException {
        // Creates the path "результат/успешное выполнение" under gen and adds one "сообщение"
        // entry per result message, linking that message's axiom and the agent it is addressed to.
        IConceptGenerator resGen = gen.generatePath("результат/успешное выполнение");
        for (ResultCreator.Msg msg: result.messages) {
            IConceptGenerator msgGen = resGen.generateCopy("сообщение");
            msgGen.generateULink("сообщение", msg.msg.getInforesource().getAxiom());
            msgGen.generateULink("агент", msg.agentHandler.getAgentInforesource());
        }
    }

    public static Message restoreMessage(IConcept c) throws MasException, StorageException {
        // Unlike the other methods, the facet comes from IacpaasToolboxImpl.get().mas(), cast to
        // MasFacetImpl.
        return ((MasFacetImpl)IacpaasToolboxImpl.get().mas()).restoreMessage(c.getInforesource());
    }

}
