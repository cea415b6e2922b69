/*
 * An abstract Agent base for tests, with a static registry shared by every subclass. The registry
 * maps each agent class to a table from incoming TestMessage class to produced Message class, and
 * addProduction fills it.
 */
package ru.taldelin.iacp.is.iacpaas.mas.utils;

import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.Message;

/** Постоянно наследуемый агент.
 */
public abstract class TestAgent extends Agent
{
	/**
	 * This map is static, so all agent classes share it, and it is a plain HashMap without
	 * synchronization.
	 */
	private static Map<Class<? extends TestAgent>, Map<Class<? extends TestMessage>, Class<? extends Message>>> results
		= new HashMap<>();
	
	public TestAgent(IacpaasToolbox toolbox)
	{
		super(null, null);
	}

  /** Добавить исходящее сообщение.
   * 
   * @param agentClass  класс агента
   * @param messageClass  класс входящего сообщения
   * @param resultClass  класс исходящего сообщения
   */
	public static void addProduction(Class<? extends TestAgent> agentClass,
			Class<? extends TestMessage> messageClass, Class<? extends Message> resultClass)
	{
		Map<Class<? extends TestMessage>, Class<? extends Message>> agentRes;
		// The inner map for an agent class is created on its first registration.
		if ((agentRes = results.get(agentClass)) == null)
			results.put(agentClass, agentRes = 
					new HashMap<Class<? extends TestMessage>, Class<? extends Message>>());
		
		// Registering the same message class again for an agent replaces the earlier result class.
		agentRes.put(messageClass, resultClass);
	}
}
