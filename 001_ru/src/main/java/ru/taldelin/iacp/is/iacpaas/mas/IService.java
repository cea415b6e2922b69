/*
 * Declares what the platform reads from a service: its own inforesource, its actual inputs and
 * outputs (as arrays, as maps keyed by parameter name, or one by name), its solver, its name and a
 * readiness check. Inputs come as plain inforesources, while outputs come as generators that can
 * be written to.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

/**
 * Сервис: решатель вместе с фактическими входными и выходными инфоресурсами.
 */
public interface IService {
	IInforesource getInforesource();

	IInforesource[] getInputs() throws StorageException;

	Map<String, IInforesource> getInputsMap() throws StorageException;

	IInforesource getInput(String paramName) throws StorageException;

	IInforesourceGenerator[] getOutputs() throws StorageException;

	Map<String, IInforesourceGenerator> getOutputsMap() throws StorageException;

	IInforesourceGenerator getOutput(String paramName) throws StorageException;

	/**
	 * RunningServiceCentralNodeImpl and LocaledStringsManager reach the solver's agents, resources
	 * and strings through this call.
	 */
	ISolver getSolver() throws StorageException;

	String getName() throws StorageException;

	/**
	 * Пустая строка означает, что сервис готов к запуску; иначе возвращается текст ошибки.
	 */
	String getReadyToRunError(IConcept user, boolean prepareToStart) throws StorageException;
}
