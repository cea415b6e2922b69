package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.HashSet;
import java.util.Set;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Interface controller of the agent generator: the message templates an agent uses.
 */
public final class AgentGeneratorInterfaceControllerAgentImpl extends Agent {

	static {
		describeAgentProductionsSimple(AgentGeneratorInterfaceControllerAgentImpl.class);
	}

	public AgentGeneratorInterfaceControllerAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
		super(runningService, agentInforesource);
	}

	/**
	 * Roots of the incoming and outgoing message templates of every production block of the agent
	 * (a sending without a template is skipped).
	 */
	public static Set<IConcept> getMessageTemlatesIrsRoots(IInforesource agent) throws StorageException {
		Set<IConcept> roots = new HashSet<>();
		for (IConceptInt productionBlock : ((IInforesourceInt) agent).getSuccessorByMeta("множество продукций").getDirectSuccessors()) {
			roots.add(productionBlock.getSuccessorByMeta("шаблон входного сообщения / Структура шаблона сообщения"));
			for (IConceptInt sending : productionBlock.getSuccessorByMeta("шаблоны выходных сообщений").getDirectSuccessors()) {
				IConceptInt template = sending.getDirectSuccessorByMeta("Структура шаблона сообщения");
				if (template != null)
					roots.add(template);
			}
		}
		return roots;
	}
}
