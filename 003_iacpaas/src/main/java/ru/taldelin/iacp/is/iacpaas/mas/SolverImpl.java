/*
 * Reads a solver's configuration from its inforesource: each getter walks from the root or a named
 * successor of the wrapped inforesource to linked agents, owned inforesources or language
 * resources. Owned inforesources come in two groups: fully accessible ones under "собственные
 * информесурсы", returned as generators, and read-only ones under "собственные информесурсы на
 * чтение", returned as plain inforesources. getRecieverAgentName routes a message by matching a
 * sender's interactions against template names and an arc label. The localization methods build
 * string maps or single strings keyed by a locale's three-letter language code. No state is kept
 * besides the wrapped inforesource.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;

/**
 * Решатель: конфигурация мультиагентной системы, состоящая из связанных информационных ресурсов
 */
class SolverImpl implements ISolver, ISolverInt {
	/**
	 * Held as the internal interface so root and successor navigation are available; the
	 * constructor's cast makes an argument that isn't an IInforesourceInt fail with
	 * ClassCastException when the solver is created, not on first use.
	 */
	private final IInforesourceInt solverInforesource;

	/**
	 * Создание решателя
	 *
	 * @param solverInforesource информационный ресурс решателя
	 */
	SolverImpl(IInforesource solverInforesource) {
		this.solverInforesource = (IInforesourceInt) solverInforesource;
	}

	/**
	 * Получение корневого агента решателя
	 *
	 * @return информационный ресурс, описывающий корневого агента
	 */
	@Override
	public IInforesource getRootAgentInforesource() throws StorageException {
		return getAgentInforesource("корневой агент");
	}

	/**
	 * Получение интерфейсного контроллера решателя
	 *
	 * @return информационный ресурс, описывающий контроллер формирования интерфейса
	 */
	@Override
	public IInforesource getUiControllerAgentInforesource() throws StorageException {
		return getAgentInforesource("интерфейсный контроллер");
	}


	/**
	 * Each inforesource attached under "собственные информесурсы" becomes a generator, giving
	 * write access; getReadOnlyOwns is the read-only counterpart and is not converted.
	 */
	public IInforesourceGenerator[] getOwns() throws StorageException {
		return FundUtils.convertToGenerators(
				new InforesourcePathes().getAttachedInforesources(solverInforesource, "собственные информесурсы"));
	}

	/**
	 * Map form of getOwns, with keys as InforesourcePathes builds them and each value converted to
	 * a generator.
	 */
	public Map<String, IInforesourceGenerator> getFullAccessOwnsMap() throws StorageException {
		return FundUtils.convertToGeneratorsMap(
				new InforesourcePathes().getAttachedInforesourcesMap(solverInforesource, "собственные информесурсы"));
	}

	/**
	 * Looks up one fully accessible own inforesource by parameter name and returns its generator;
	 * the cast assumes the lookup yields an IInforesourceInt.
	 */
	public IInforesourceGenerator getFullAccessOwn(String paramName) throws StorageException {
		IInforesource fullAccessOwnIr = new InforesourcePathes().getAttachedInforesourceByParamName(solverInforesource,
																									"собственные информесурсы",
																									paramName);
		return ((IInforesourceInt) fullAccessOwnIr).getGenerator();
	}

	@Override
	public IInforesource[] getReadOnlyOwns() throws StorageException {
		return new InforesourcePathes()
				.getAttachedInforesources(solverInforesource, "собственные информесурсы на чтение");
	}

	public Map<String, IInforesource> getReadOnlyOwnsMap() throws StorageException {
		return new InforesourcePathes()
				.getAttachedInforesourcesMap(solverInforesource, "собственные информесурсы на чтение");
	}

	public IInforesource getReadOnlyOwn(String paramName) throws StorageException {
		return new InforesourcePathes().getAttachedInforesourceByParamName(solverInforesource,
																			"собственные информесурсы на чтение",
																			paramName);
	}


	@Override
	public IInforesourceInt getSolverInforesource() throws StorageException {
		return solverInforesource;
	}

	private IConcept getControlGraph() throws StorageException {
		return solverInforesource.getSuccessor("управляющий граф");
	}

	/**
	 * Scans the successors of "агенты решателя" for agents named senderName, and scans each one's
	 * interactions for one whose outgoing template, incoming block template and arc label values
	 * all equal the arguments. Returns the name of that interaction's "имя агента" successor.
	 * Returns null when the agents concept is absent, when sender or output template is null or
	 * empty, or when nothing matches.
	 */
	public String getRecieverAgentName(String senderName,
									   String inputMessageBlockName,
									   String outputMessageTemplateName,
									   String label) throws StorageException {
		IConceptInt solverAgents = solverInforesource.getSuccessor("агенты решателя");
		if (solverAgents != null) {
			if (senderName != null && !"".equals(senderName)
					&& outputMessageTemplateName != null && !"".equals(outputMessageTemplateName)) {
				// Turning null into "" lets these equal the "" defaults used below for
				// interactions lacking that concept, so a null label matches an interaction with
				// no "метка дуги".
				if (inputMessageBlockName == null) inputMessageBlockName = "";
				if (label == null) label = "";
				for (IConceptInt agent : solverAgents.getDirectSuccessors()) {
					if (senderName.equals(agent.getName())) {
						for (IConceptInt interaction : agent.getDirectSuccessors()) {
							IConcept inTemplate = interaction.getDirectSuccessorByMeta("шаблон блока сообщения");
							String inTemplateName = "";
							if (inTemplate != null)
								inTemplateName = (String) inTemplate.getValue();
							IConcept outTemplate = interaction.getDirectSuccessorByMeta("шаблон отправляемого сообщения");
							String outTemplateName = "";
							if (outTemplate != null)
								outTemplateName = (String) outTemplate.getValue();
							IConcept arcLabel = interaction.getDirectSuccessorByMeta("метка дуги");
							String arcLabelName = "";
							if (arcLabel != null)
								arcLabelName = (String) arcLabel.getValue();
							if (outputMessageTemplateName.equals(outTemplateName)
									&& inTemplateName.equals(inputMessageBlockName)
									&& arcLabelName.equals(label)) {
								// The first match wins, in getDirectSuccessors order; if the first
								// agent with that name has no match, later agents with the same
								// name are still searched.
								return interaction.getDirectSuccessorByMeta("имя агента").getName();
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Agent strings come from "language resources" under the agent inforesource's root, solver
	 * strings from the solver root; both delegate to getLocaleStringConstants.
	 */
	public Map<String, String> getAgentLocaleStringConstants(Locale locale, Agent agent) throws StorageException {
		return getLocaleStringConstants(locale,
				((IInforesourceInt) agent.getAgentInforesource()).getRoot()
						.getDirectSuccessor("language resources"));
	}

	public Map<String, String> getSolverLocaleStringConstants(Locale locale) throws StorageException {
		return getLocaleStringConstants(locale, solverInforesource.getRoot()
				.getDirectSuccessor("language resources"));
	}

	/**
	 * Each direct successor of languageResources is a key whose child with meta equal to the ISO3
	 * code holds the text. Keys lacking that locale are left out, and a null languageResources
	 * gives an empty map.
	 */
	private Map<String, String> getLocaleStringConstants(Locale locale, IConceptInt languageResources)
			throws StorageException {
		Map<String, String> localeStringConstants = new HashMap<>();
		// Values are looked up by the three-letter code, for example Locale "ru" gives "rus". A locale
		// with no ISO3 code throws MissingResourceException.
		String localeStr = locale.getISO3Language();
		if (languageResources != null) {
			for (IConceptInt keyConcept : languageResources.getDirectSuccessors()) {
				IConceptInt valueConcept = keyConcept.getDirectSuccessorByMeta(localeStr);
				if (valueConcept != null) {
					localeStringConstants.put(keyConcept.getName(), (String) valueConcept.getValue());
				}
			}
		}
		return localeStringConstants;
	}

	/**
	 * Returns null if any level is missing: the language resources, the key, or the value for
	 * locale.getISO3Language().
	 */
	public String $$(String key, Locale locale) throws StorageException {
		IConceptInt languageStringsTop = solverInforesource.getRoot().getDirectSuccessor("language resources");
		if (languageStringsTop == null) return null;
		// Unlike the map methods, this reads only the solver's own language resources, never an
		// agent's.
		IConceptInt keyConcept = languageStringsTop.getDirectSuccessor(key);
		if (keyConcept == null) return null;
		IConceptInt valueConcept = keyConcept.getDirectSuccessorByMeta(locale.getISO3Language());
		if (valueConcept == null) return null;
		return (String) valueConcept.getValue();
	}

	/**
	 * The locale is taken from the UI message's language.
	 */
	public String $$(String key, UiParamsMessage msg) throws StorageException {
		return $$(key, msg.getLanguage());
	}

	/*
	 * Private implementation details
	 */

	private IInforesource getAgentInforesource(String path) throws StorageException {
		// Resolves path from the solver root to a single linked concept and returns the
		// inforesource that concept belongs to; both agent getters go through here.
		return solverInforesource.getRoot().getSingleLinkedSuccessorByPath(path).getInforesource();
	}
}
