package ru.taldelin.iacp.is.iacpaas.mas;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;

/**
 * Запускает агентов <p> 
 * 
 * без менеджера <br> 
 * без платформы <br> 
 * 
 */ 
public class AgentTester
{
	/** Отослать сообщение агенту. 
	 * @param agentName имя агента
	 * @param m сообщение
	 * @param rch файчер для ответа
	 * @throws PlatformException 
	 */
	public static void postMessage(String agentName, Message m, RCHolder rch) throws PlatformException
	{
		// The debug hooks live on MasFacetImpl. Any other MasFacet in the toolbox causes a
		// ClassCastException.
		MasFacetImpl mas = (MasFacetImpl)IacpaasToolboxImpl.get().mas();
		// A new agent is created on every call.
		Agent ac = mas._debug_createAgentImpl(agentName);
		// The message is dispatched straight to the agent, and the reply goes to rch.
		mas._debug_dispatch(ac, m, null, rch);
	}

	/** Создать сообщение по шаблону.
	 * @param folder каталог сообщения
	 * @param messageName имя сообщения
	 * 
	 * @return message
	 * @throws MasException 
	 */
	public static Message createMessage(String folder, String messageName) throws MasException
	{
		// Same cast as in postMessage. The message is built from a template in the given folder.
		MasFacetImpl mas = (MasFacetImpl)IacpaasToolboxImpl.get().mas();
		return mas._debug_createMessageByTemplate(folder, messageName);
	}
}
