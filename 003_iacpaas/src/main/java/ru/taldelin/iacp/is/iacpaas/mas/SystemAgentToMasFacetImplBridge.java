/*
 * Static pass-throughs that let system agents reach MasFacetImpl operations: creating and running
 * an agent from a message inforesource, starting, querying and stopping running services, and
 * looking up agent inforesources. Two helpers handle a finished block's ResultCreator. Both call
 * resetPersistent on each result message's inforesource, and on its agent's inforesource when an
 * agent handler is set. extractResult also records links to those inforesources in a generated
 * result tree. restoreMessage works through the toolbox's global MAS, which it casts to
 * MasFacetImpl.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageInforesourceNotFoundException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

public class SystemAgentToMasFacetImplBridge {
	/**
	 * Create an agent (executing inside MAS) by a system agent.
	 *
	 * @param masFacet                 the target MAS
	 * @param agentName                name of the agent, in context of MAS created from Solver
	 * @param message                  inforesource of the message
	 * @param inInforesources          incoming inforesources (read-only)
	 * @param outInforesources         output inforesources (read-write, i.e. fully-accessible)
	 * @throws PlatformException
	 */
	public static void createAndRunAgent(MasFacetImpl masFacet,
										 String agentName,
										 IInforesource message,
										 IInforesource[] inInforesources,
										 IInforesourceGenerator[] outInforesources,
										 IInforesourceGenerator[] ownInforesources,
										 IInforesourceGenerator[] ownReadInforesources,
										 IInforesourceGenerator[] tempInforesources,
										 IInforesource logInforesource,
										 IConcept user,
										 RCHolder rch)
																						throws PlatformException {
		// The message inforesource is restored into a Message before the agent is created; every
		// other argument is passed on unchanged.
		masFacet.createAndRunAgentFromSystemAgent(agentName,
						masFacet.restoreMessage((IInforesourceInt) message),
						inInforesources, outInforesources,
						ownInforesources, ownReadInforesources,
						tempInforesources, logInforesource, user, rch);
	}
	
	public static IRunningService runService(MasFacetImpl masFacet, IService serv, IConcept user, IRunningService parentService) throws PlatformException{
		return masFacet.runService(serv, user, parentService);
	}
	
	public static boolean getRunningServisStatus(MasFacetImpl masFacet, long runningServiceId) throws PlatformException {
		return masFacet.getRunningServiceStatus(runningServiceId);
	}
	
	public static IRunningService getRunningService(MasFacetImpl masFacet, long runningServiceId) throws PlatformException {
		return masFacet.getRunningService(runningServiceId);
	}
	
	public static void stopRunningService(MasFacetImpl masFacet, long runningServiceId) throws StorageException{
		// Rebuilds a running-service handle from the root of the inforesource whose id is
		// runningServiceId, fetched from the global storage, and stops the service through
		// masFacet.
		masFacet.stopRunningService(
			new RunningServiceCentralNodeImpl(masFacet, IacpaasToolboxImpl.get().storage().getInforesource(runningServiceId).getRoot()));
	}
	
	public static IInforesource getAgentInforesource(MasFacetImpl masFacet, String agentName, IRunningService runningService) throws StorageException{
		// A missing agent inforesource yields null instead of
		// StorageInforesourceNotFoundException; other storage errors still propagate.
		try {
			return masFacet.getAgentInforesource(agentName, runningService);
		} catch (StorageInforesourceNotFoundException ex){
			return null;
		}
	}

	public static void resetResult(ResultCreator result) throws StorageException{
		for (ResultCreator.Msg msg : result.messages){
			IInforesource outMsgIr = msg.msg.getInforesource();
			((IInforesourceInt)outMsgIr).resetPersistent();
			// A message with no agent handler resets only its own inforesource.
			if (msg.agentHandler != null){
				((IInforesourceInt)msg.agentHandler.getAgentInforesource()).resetPersistent();
			}
		}
	}
	
	public static void extractResult(ResultCreator result, IConceptGenerator gen) throws StorageException{
		// Under the path "результат/успешное выполнение" each message gets a concept from
		// generateCopy("сообщение"). That concept holds a ULink "сообщение" to the message root
		// and, when an agent handler is set, a ULink "агент" to the agent inforesource.
		IConceptGenerator resGen = gen.generatePath("результат/успешное выполнение");
		for (ResultCreator.Msg msg : result.messages){
			IConceptGenerator msgGen = resGen.generateCopy("сообщение");
			IInforesource outMsgIr = msg.msg.getInforesource();
			msgGen.generateULink("сообщение", ((IInforesourceInt)outMsgIr).getRoot());
			((IInforesourceInt)outMsgIr).resetPersistent();
			if (msg.agentHandler != null){
				msgGen.generateULink("агент", msg.agentHandler.getAgentInforesource());
				((IInforesourceInt)msg.agentHandler.getAgentInforesource()).resetPersistent();
			}
		}
	}
	
	public static Message restoreMessage(IConcept c) throws MasException, StorageException{
		return ((MasFacetImpl)IacpaasToolboxImpl.get().mas()).restoreMessage((IInforesourceInt)c.getInforesource());
	}
}
