/*
 * Answers lookups against one solver inforesource: agent inforesources reached by path from its
 * root, own inforesources attached under "собственные инфоресурсы" (returned as generators) or
 * "собственные инфоресурсы на чтение" (returned as plain inforesources), the receiver agent for an
 * outgoing message, and localized strings. The class keeps no state besides that inforesource, so
 * each call reads storage again and may throw StorageException. Localized strings live under the
 * root's "language resources" concept: each child is a key, and its translations are children
 * whose meta name equals the three-letter language code from Locale.getISO3Language.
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
 * Решатель: доступ к агентам, собственным инфоресурсам и языковым ресурсам, описанным в инфоресурсе решателя.
 */
class SolverImpl implements ISolver, ISolverInt {

    /**
     * Held as the internal interface so that getRoot, getSuccessor and the generator access of
     * attached inforesources are reachable.
     */
    private final IInforesourceInt solverInforesource;

    // ---------------------------------------------------------------------------------------------------------------------
    // Конструкторы.
    // ---------------------------------------------------------------------------------------------------------------------

    SolverImpl(final IInforesource solverInforesource) {
        // The cast means a solver inforesource that does not implement IInforesourceInt fails here
        // with ClassCastException, not later at first use.
        this.solverInforesource = (IInforesourceInt) solverInforesource;
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Реализация методов интерфейса ISolver.
    // ---------------------------------------------------------------------------------------------------------------------

    @Override
    public IInforesource getRootAgentInforesource() throws StorageException {
        // Both agent getters pass a path that getAgentInforesource follows from the root through a
        // single link.
        return getAgentInforesource("корневой агент");
    }

    @Override
    public IInforesource getUiControllerAgentInforesource() throws StorageException {
        return getAgentInforesource("интерфейсный контроллер");
    }

    @Override
    public IInforesourceGenerator[] getOwns() throws StorageException {
        // The array, the map and the single-name lookup all read the same "собственные
        // инфоресурсы" attachment and wrap the results as generators, which callers can use to
        // change these inforesources.
        return FundUtils.convertToGenerators(new InforesourcePathes().getAttachedInforesources(solverInforesource,
                "собственные инфоресурсы"));
    }

    @Override
    public Map<String, IInforesourceGenerator> getFullAccessOwnsMap() throws StorageException {
        return FundUtils.convertToGeneratorsMap(new InforesourcePathes().getAttachedInforesourcesMap(solverInforesource,
                "собственные инфоресурсы"));
    }

    @Override
    public IInforesourceGenerator getFullAccessOwn(final String paramName) throws StorageException {
        final IInforesource fullAccessOwnIr = new InforesourcePathes().
                getAttachedInforesourceByParamName(solverInforesource, "собственные инфоресурсы", paramName);
        // The generator is only exposed on the internal interface, so the looked-up inforesource
        // is cast before it is asked for one.
        return ((IInforesourceInt) fullAccessOwnIr).getGenerator(); // todo cast костыль
    }

    @Override
    public IInforesource[] getReadOnlyOwns() throws StorageException {
        // The read-only variants read the "на чтение" attachment and hand back the inforesources
        // themselves, not generators.
        return new InforesourcePathes().getAttachedInforesources(solverInforesource,
                "собственные инфоресурсы на чтение");
    }

    @Override
    public Map<String, IInforesource> getReadOnlyOwnsMap() throws StorageException {
        return new InforesourcePathes().getAttachedInforesourcesMap(solverInforesource,
                "собственные инфоресурсы на чтение");
    }

    @Override
    public IInforesource getReadOnlyOwn(final String paramName) throws StorageException {
        return new InforesourcePathes().getAttachedInforesourceByParamName(solverInforesource,
                "собственные инфоресурсы на чтение", paramName);
    }

    @Override
    public IInforesourceInt getSolverInforesource() throws StorageException {
        return solverInforesource;
    }

    private IConcept getControlGraph() throws StorageException {
        return solverInforesource.getSuccessor("управляющий граф");
    }

    @Override
    public String getRecieverAgentName(
            final String senderName,
            String inputMessageBlockName,
            final String outputMessageTemplateName,
            String label
    ) throws StorageException {
        final IConceptInt solverAgents = solverInforesource.getSuccessor("агенты решателя");
        // The method returns null when the solver has no "агенты решателя" concept or when the
        // sender or the output template is null or empty; a missing input block name or label is
        // not rejected.
        if (solverAgents != null && (senderName != null && !"".equals(senderName))
                && (outputMessageTemplateName != null && !"".equals(outputMessageTemplateName))
        ) {
            // A null input block name or label becomes "" so it matches interactions that have no
            // such concept, because absent concepts are also read as "" below.
            if (inputMessageBlockName == null) {
                inputMessageBlockName = "";
            }
            if (label == null) {
                label = "";
            }
            // Only the agent whose name equals senderName is searched, and each of its direct
            // successors is taken as one interaction.
            for (IConceptInt agent : solverAgents.getDirectSuccessors()) {
                if (senderName.equals(agent.getName())) {
                    for (IConceptInt interaction : agent.getDirectSuccessors()) {
                        final IConcept inTemplate = interaction.getDirectSuccessorByMeta("шаблон блока сообщения");
                        String inTemplateName = "";
                        if (inTemplate != null) {
                            inTemplateName = (String) inTemplate.getValue();
                        }

                        final IConcept outTemplate = interaction.getDirectSuccessorByMeta("шаблон отправляемого сообщения");
                        String outTemplateName = "";
                        if (outTemplate != null) {
                            outTemplateName = (String) outTemplate.getValue();
                        }

                        final IConcept arcLabel = interaction.getDirectSuccessorByMeta("метка дуги");
                        String arcLabelName = "";
                        if (arcLabel != null) {
                            arcLabelName = (String) arcLabel.getValue();
                        }

                        // All three values must match exactly, and the first matching interaction
                        // wins. Example: sender "A", template "T", label null matches an
                        // interaction of A whose outgoing template is "T" and which has no block
                        // template and no arc label.
                        if (outputMessageTemplateName.equals(outTemplateName)
                                && inTemplateName.equals(inputMessageBlockName)
                                && arcLabelName.equals(label)) {
                            // The result is the name of the interaction's "имя агента" concept,
                            // not its value.
                            return interaction.getDirectSuccessorByMeta("имя агента").getName();
                        }
                    }
                }
            }
        }
        return null;
    }	//getRecieverAgentName

    @Override
    public Map<String, String> getAgentLocaleStringConstants(final Locale locale, final Agent agent) throws StorageException {
        // Same lookup as for the solver, but it reads "language resources" under the root of the
        // agent's own inforesource.
        return getLocaleStringConstants(locale,
                ((IInforesourceInt) agent.getAgentInforesource()).getRoot().getDirectSuccessor("language resources"));
    }

    /**
     * Возвращает строковые константы с учетом выбранного языка.
     *
     * @param locale выбранный язык.
     * @return наборы пар (название константы — текст на указанном языке), если они обнаружены.
     * @throws StorageException при ошибке доступа к хранилищу.
     */
    @Override
    public Map<String, String> getSolverLocaleStringConstants(final Locale locale) throws StorageException {
        return getLocaleStringConstants(locale, solverInforesource.getRoot().getDirectSuccessor("language resources"));
    }

    private Map<String, String> getLocaleStringConstants(final Locale locale, final IConceptInt languageResources) throws StorageException {
        // Результирующая коллекция с парами конст-значение.
        final Map<String, String> localeStringConstants = new HashMap<>();

        // getISO3Language gives codes such as "rus" or "eng", and these are the meta names of the
        // translation concepts.
        final String localeStr = locale.getISO3Language();
        if (languageResources != null) {
            // Each key adds at most one entry, and keys with no translation for this language are
            // skipped. With no "language resources" concept the result is an empty map, not null.
            for (final IConceptInt keyConcept : languageResources.getDirectSuccessors()) {
                final IConceptInt valueConcept = keyConcept.getDirectSuccessorByMeta(localeStr);
                if (valueConcept != null) {
                    // Нашли такую пару! В коллекцию её!
                    localeStringConstants.put(keyConcept.getName(), (String) valueConcept.getValue());
                }
            }
        }

        return localeStringConstants;
    }

    @Override
    public String $$(final String key, final Locale locale) throws StorageException {
        final IConceptInt
                languageStringsTop = solverInforesource.getRoot()
                .getDirectSuccessor("language resources");

        if (languageStringsTop == null) {
            return null;
        }

        // Unlike the map variant, a missing resources concept, key or translation each make this
        // method return null.
        final IConceptInt keyConcept = languageStringsTop.getDirectSuccessor(key);

        if (keyConcept == null) {
            return null;
        }

        // Нашли такое слово! А есть ли перевод?
        final IConceptInt valueConcept = keyConcept.getDirectSuccessorByMeta(locale.getISO3Language());
        if (valueConcept == null) {
            return null;
        }

        return (String) valueConcept.getValue();
    }

    @Override
    public String $$(final String key, final UiParamsMessage msg) throws StorageException {
        // Takes the language carried in the UI parameters message and repeats the lookup above.
        return this.$$(key, msg.getLanguage());
    }

    private IInforesource getAgentInforesource(final String path) throws StorageException {
        // Follows the path as a single linked successor of the solver root and returns the
        // inforesource that successor belongs to.
        return (solverInforesource.getRoot().getSingleLinkedSuccessorByPath(path)).getInforesource();
    }

}
