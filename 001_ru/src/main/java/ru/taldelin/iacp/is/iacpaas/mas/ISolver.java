/*
 * Declares what a solver provides to a running service: the root agent and the optional interface
 * controller inforesources, its own inforesources split into writable generators and read-only
 * inforesources, the name of the agent that receives an outgoing message, and localized string
 * constants at solver and agent level.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

/**
 * Решатель: корневой агент, интерфейсный контроллер, собственные инфоресурсы и языковые ресурсы.
 */
public interface ISolver {
	IInforesource getRootAgentInforesource() throws StorageException;

	/**
	 * RunningServiceCentralNodeImpl treats null or an exception here as "no controller", and then
	 * requires the start page to be empty too.
	 */
	IInforesource getUiControllerAgentInforesource() throws StorageException;

	IInforesourceGenerator[] getOwns() throws StorageException;

	Map<String, IInforesourceGenerator> getFullAccessOwnsMap() throws StorageException;

	IInforesourceGenerator getFullAccessOwn(String paramName) throws StorageException;

	IInforesource[] getReadOnlyOwns() throws StorageException;

	Map<String, IInforesource> getReadOnlyOwnsMap() throws StorageException;

	IInforesource getReadOnlyOwn(String paramName) throws StorageException;

	String getRecieverAgentName(String senderName, String inputMessageBlockName,
								String outputMessageTemplateName, String label) throws StorageException;

	Map<String, String> getSolverLocaleStringConstants(Locale locale) throws StorageException;

	/**
	 * LocaledStringsManager looks a key up in this agent map first and falls back to $$(key,
	 * locale) only when the map gives null.
	 */
	Map<String, String> getAgentLocaleStringConstants(Locale locale, Agent agent) throws StorageException;

	String $$(String key, Locale locale) throws StorageException;

	String $$(String key, UiParamsMessage msg) throws StorageException;
}
