/*
 * Builds the texts and JSON fragments the editor view shows about a concept or relation: how many
 * relations, clones or instances a deletion or a change of specifier, restrictor or sort would
 * affect, which concepts are clones, generation ends or incoming-relation beginnings, and who
 * created or changed it. prepareForNavigation must run first on each request: it picks the display
 * language, rebuilds $$, clears the language-bound caches on a language change and sets
 * needTranslation, which every getTranslation call then consults. Names pass through
 * getTranslation, which tries language resources, then translationCache, then a stored cache under
 * the local root, and only then the Translator, writing successful results back. Inforesource
 * paths come from getCachedInforesourceFullPathInt, which hides them by read access, personal fund
 * and privacy and caches them per inforesource id.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import mjson.Json;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.LocaledStringsManager;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.utils.Translator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.IweProcessMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IFundObject;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationRestrictorType;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptMetaEditor;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IRelationEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.UserUtils;

/**
 * Relies on inherited state such as uij, local, processedInforesource, pathesToIrs,
 * caseInsensitiveStringComparator and the meta-concept ids used by the translation rules; none of
 * these is declared in this class.
 */
abstract class EditViewHelper_LangsInfo extends EditViewHelper_Lists {
    /**
     * In this class it only records failed translation requests, each tagged with its own code (1a
     * to 4b) so the failing branch can be told apart in the log.
     */
    public static final Logger L = LoggerFactory.getLogger(EditViewHelper_LangsInfo.class);
    /**
     * Inforesource id to display path, used only when a translated path is asked for and
     * needTranslation is set; untranslated paths go to the inherited pathesToIrs. It is emptied
     * whenever the navigation language changes, because its entries are in the old language.
     */
    Map<Long, String>   pathesToIrsWT;
    /**
     * Phrase to translated phrase for the current target language, filled only when the Translator
     * returns a fresh translation; emptied together with pathesToIrsWT on a language change.
     */
    Map<String, String> translationCache;
    /**
     * Recomputed on every prepareForNavigation; while it is false both getTranslation overloads
     * return text as stored (plus sort or type suffixes for concepts) and translator is never
     * used.
     */
    boolean needTranslation = false;
    /**
     * Recreated in prepareForNavigation for the resolved locale, so methods that use it depend on
     * that call having run for the current request.
     */
    LocaledStringsManager $$;
    /**
     * Assigned only when prepareForNavigation sets needTranslation, so it can be null or left over
     * from an earlier request while the flag is false; each use of it sits behind that flag.
     */
    Translator translator;

    /**
     * Only allocates the two language-bound caches; the language, $$ and the translation flag are
     * set later by prepareForNavigation.
     */
    EditViewHelper_LangsInfo(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
        pathesToIrsWT = new HashMap<>();
        translationCache = new HashMap<>();
    }

    /**
     * Adds language handling to the inherited navigation setup and returns the root the superclass
     * produced. The locale is taken from the message (current language for an IweProcessMessage,
     * plain language otherwise), then from the stored current language, then from the JVM default.
     * Example: a plain message with no language while the stored locale is English keeps English
     * and clears nothing.
     */
    @Override
    IConcept prepareForNavigation(UiParamsMessage msg, EditViewHelper_Stem.UiParamsMessageResultCreator rc, boolean callFromJS) throws StorageException, MasException {
        // The superclass call comes first, so processedInforesource is already set when its
        // language is read further down.
        IConcept processedIrRoot = super.prepareForNavigation(msg, rc, callFromJS);
        Locale curLang = msg instanceof IweProcessMessage ? ((IweProcessMessage) msg).getCurrentLanguage() : msg.getLanguage(),
               curLangFromLocal = getCurrentLanguage();
        if (curLang == null) curLang = curLangFromLocal;
        if (curLang == null) curLang = Locale.getDefault();
        // $$ is rebuilt on every call, even when the language has not changed, so its texts always
        // follow curLang.
        $$ = new LocaledStringsManager(this, curLang);
        if ((curLang != null) && !curLang.equals(curLangFromLocal)) { // если происходит смена языка навигации
            setCurrentLanguage(curLang);
            // Both maps hold text in the previous language, so they are emptied together with the
            // language switch; the inherited pathesToIrs holds untranslated paths and is left as
            // it is.
            pathesToIrsWT.clear();
            translationCache.clear();
        }

        Locale processedInforesourceLang = processedInforesource.getInforesourceLanguage();
        // An inforesource without a language gets Russian, and that value is written to the
        // inforesource itself, not only assumed for this call; the comparison below therefore
        // never sees null.
        if (processedInforesourceLang == null) {
            processedInforesource.setInforesourceLanguage(processedInforesourceLang = new Locale("ru"));
        }

        // анализ необходимости перевода
        needTranslation = false;
        // Translation is switched on only when both hold: the edited inforesource's language
        // differs from curLang, and the local root has a direct successor named or valued
        // "translate". Example: inforesource in ru, curLang en, no such successor, so
        // needTranslation stays false and names are shown as stored. A new Translator is made each
        // time the condition holds.
        if (!processedInforesourceLang.equals(curLang)
                && ((IInforesourceInt) local).getRoot().hasDirectSuccessorWithNameOrValue("translate")) {
            translator = new Translator();
            needTranslation = true;
        }

        return processedIrRoot;
    }

    /**
     * Summary for generated relations: wrapped in parentheses with the "also" wording and keeps
     * the metarelation clause.
     */
    String getGeneratedRelationsInfo(IRelation[] generatedRelations) throws StorageException {
        return getRelationsInfo(generatedRelations, true, false);
    }

    /**
     * Same summary without parentheses or "also", used for relations a change would violate.
     */
    String getViolatedRelationsInfo(IRelation[] violatedRelations) throws StorageException {
        return getRelationsInfo(violatedRelations, false, false);
    }

    /**
     * Counts the relations and the distinct inforesources of their begin concepts, then builds a
     * Russian sentence. Null input gives an empty string, while an empty array still gives a
     * sentence with two zeros. Example: 5 relations whose begins lie in inforesources 7, 7, 9, 9,
     * 7 give the counts 5 and 2; proxy drops the metarelation clause and generatedRelations adds
     * the leading "also" and the closing parenthesis.
     */
    String getRelationsInfo(IRelation[] relations, boolean generatedRelations, boolean proxy) throws StorageException {
        if (relations == null)
            return "";
        // Inforesources are told apart by numeric id, so two relations in the same inforesource
        // count once.
        Set<Long> differentIrs = new HashSet<>();
        int relsCount = relations.length;
        for (IRelation relation : relations) {
            differentIrs.add(((IInforesourceInt) relation.getBegin().getInforesource()).getId());
        }
        return (generatedRelations ? "(также " : "")
                + "будет удалено " + relsCount + " отношений(-я)"
                + (proxy ? ""
                        : ", для которых данное отношение является метаотношением")
                + " в "
                + differentIrs.size() + " инфоресурсах(-е)"
                + (generatedRelations ? ")" : "");
    }

    /**
     * Long form of getRelationsInfo that also names each distinct inforesource, in order of first
     * appearance, by its translated cached full path. Each name is followed by "; ", and the
     * prefix with the relation and inforesource counts is inserted in front afterwards, because
     * the distinct count is known only once the loop ends.
     */
    String getRelationsInfoFull(IRelation[] relations, boolean generatedRelations) throws StorageException {
        if (relations == null)
            return "";
        StringBuilder irsNames = new StringBuilder();
        Set<Long> differentIrs = new HashSet<>();
        int relsCount = relations.length;
        for (IRelation relation : relations) {
            IInforesourceInt relInforesource = (IInforesourceInt) relation.getBegin().getInforesource();
            // Set.add returns false for an id already seen, so each inforesource is named once
            // however many relations begin in it.
            if (differentIrs.add(relInforesource.getId())) {
                irsNames.append(getCachedInforesourceFullPath(relInforesource, true)).append("; ");
            }
        }
        // The "also" opening and the closing parenthesis appear only for generated relations,
        // mirroring getRelationsInfo.
        String prePrefix = generatedRelations ? "(также " : "";
        String prefix = prePrefix
                + "будет удалено " + relsCount + " отношений(-я), для которых данное отношение является метаотношением. Инфоресурсы, содержащие порожденные отношения ("
                + +differentIrs.size() + "): ";
        irsNames.insert(0, prefix);
        // The last two characters, the "; " after the final name, are cut off. Example: names A
        // and B give "prefix: A; B; ", returned as "prefix: A; B" plus ")" for generated
        // relations.
        if (irsNames.length() > 0)
            return irsNames.substring(0, irsNames.length() - 2) + (generatedRelations ? ")" : "");

        return irsNames.toString() + (generatedRelations ? ")" : "");

    }

    /**
     * Summary of relations from other inforesources whose end is the concept being deleted; always
     * wrapped in parentheses. Distinct inforesources are counted by the begin concept's
     * inforesource id, and null input gives an empty string.
     */
    String getRelationsFromOtherIrsInfo(IRelation[] relsFromOtherIrs) throws StorageException {
        if (relsFromOtherIrs == null)
            return "";
        Set<Long> differentIrs = new HashSet<>();
        int relsCount = relsFromOtherIrs.length;
        for (IRelation relation : relsFromOtherIrs) {
            differentIrs.add(((IInforesourceInt) relation.getBegin().getInforesource()).getId());
        }
        return "(также будет удалено " + relsCount
                + " отношений, для которых данное понятие является концом в "
                + differentIrs.size() + " инфоресурах(-е))";
    }

    /**
     * Long form of getRelationsFromOtherIrsInfo: for each distinct inforesource it lists its
     * translated full path and, in parentheses, the full path of its metainformation inforesource,
     * then trims the final "; " and closes the outer parenthesis.
     */
    String getRelationsFromOtherIrsInfoFull(IRelation[] relsFromOtherIrs) throws StorageException {
        if (relsFromOtherIrs == null)
            return "";
        StringBuilder irsNames = new StringBuilder();
        Set<Long> differentIrs = new HashSet<>();
        int relsCount = relsFromOtherIrs.length;
        for (IRelation relation : relsFromOtherIrs) {
            IInforesourceInt relInforesource = (IInforesourceInt) relation.getBegin().getInforesource();
            if (differentIrs.add(relInforesource.getId())) {
                // Both paths go through the same cache, so the metainformation path is computed
                // once per inforesource id for the whole request.
                irsNames.append(getCachedInforesourceFullPath(relInforesource, true))
                        .append(" (метаинформация: ")
                        .append(getCachedInforesourceFullPath(((IInforesourceInt) relInforesource.getMetaInforesource()),
                                true))
                        .append(")")
                        .append("; ");
            }
        }
        String prefix = "(также будет удалено " + relsCount
                + " отношений, для которых данное понятие является концом. Инфоресурсы, содержащие такие отношения ("
                + +differentIrs.size() + "): ";
        irsNames.insert(0, prefix);
        if (irsNames.length() > 0)
            return irsNames.substring(0, irsNames.length() - 2) + ")";
        return irsNames.toString() + ")";
    }

    /**
     * Deletion note for dependent clones of the concept being deleted.
     */
    String getClonedConceptsInfo(IConcept[] clonedConcepts) throws StorageException {
        return getConceptsInfo(clonedConcepts, true);
    }

    /**
     * Note for instances whose values change when the edited concept changes.
     */
    String getModifiedConceptsInfo(IConcept[] modifiedConcepts) throws StorageException {
        return getConceptsInfo(modifiedConcepts, false);
    }

    /**
     * Counts concepts and their distinct inforesources, here the concept's own inforesource rather
     * than a relation begin. Cloned concepts yield a parenthesised deletion note; otherwise the
     * text says how many instance values will change. Example: 3 concepts in inforesources 4, 4
     * and 8 give the counts 3 and 2.
     */
    String getConceptsInfo(IConcept[] concepts, boolean isClonedConcepts) throws StorageException {
        if (concepts == null)
            return "";
        Set<Long> differentIrs = new HashSet<>();
        int conceptsCount = concepts.length;
        for (IConcept concept : concepts) {
            differentIrs.add(((IInforesourceInt) concept.getInforesource()).getId());
        }
        return isClonedConcepts
                ? "(также будет удалено " + conceptsCount
                        + " понятий-зависимых клонов удаляемого (исходного) понятия в "
                        + differentIrs.size() + " инфоресурсах(-е))"
                : "будут изменены значения у " + conceptsCount
                        + " понятий-экземпляров редактируемого понятия в "
                        + differentIrs.size() + " инфоресурсах(-е)";
    }

    /**
     * Builds the clones section for a concept: clones are grouped by inforesource, inforesources
     * are sorted by display path and, inside each, clones by translated name; each entry carries
     * the clone's path in its inforesource or a hidden-path text. Without clones an "absent" block
     * is returned. The header count is clones.length, the total before any truncation.
     */
    Json getConceptsInfoClones(IConcept currentConcept, IConceptInt user) throws PlatformException {
        IConcept[] clones = currentConcept.getClonedConcepts();
        if (clones.length > 0) {
            FundFacet ff = IacpaasToolboxImpl.get().fund();
            // Three maps keyed by inforesource id, filled once per inforesource when its first
            // clone is met: the clones in it, its display path, and whether concept paths inside
            // it may be shown in full.
            Map<Long, Set<IConcept>> irsAndClones = new HashMap<>();
            Map<Long, String> irsPathes = new HashMap<>();
            Map<Long, Boolean> irsPathesAreFull = new HashMap<>();
            for (IConcept clonedConcept : clones) {
                IInforesource ir = clonedConcept.getInforesource();
                long irId = ((IInforesourceInt) ir).getId();
                // Later clones of an already seen inforesource only join its set; access and path
                // are computed once per inforesource.
                if (!irsAndClones.containsKey(irId)) {
                    Set<IConcept> newIrConcepts = new HashSet<>();
                    newIrConcepts.add(clonedConcept);
                    irsAndClones.put(irId, newIrConcepts);

                    boolean irShownWithFullPath = true;
                    // Paths are hidden when the user cannot read the inforesource and it lies in a
                    // personal fund, or when its privacy state is set. The personal-fund lookup is
                    // made only without read access, since with access its value is not used.
                    // Example: no access, common fund, privacy off, so full paths are shown.
                    boolean userHasReadAccessToIr = ff.userHasReadAccessToIr(ir, user);
                    boolean isInforesourceInPersonalFund = true;
                    if (!userHasReadAccessToIr)
                        isInforesourceInPersonalFund = ff.isInforesourceInPersonalFund(ir);
                    if (!userHasReadAccessToIr && isInforesourceInPersonalFund ||
                            ff.getInforesourcePrivacyState(ir))
                        irShownWithFullPath = false;

                    // The access flags are passed on so an unreadable personal inforesource is
                    // shown by its root name and owner instead of a full path.
                    String irPath = getCachedInforesourceFullPathInt(((IInforesourceInt) ir), true, userHasReadAccessToIr,
                            isInforesourceInPersonalFund);
                    irsPathesAreFull.put(irId, irShownWithFullPath);
                    irsPathes.put(irId, irPath);

                } else {
                    irsAndClones.get(irId).add(clonedConcept);
                }
            }
            // Re-collected into a LinkedHashMap to keep ascending order of the path strings in
            // natural, case-sensitive String order; keys are already unique, so the merge function
            // never has to choose.
            irsPathes = irsPathes.entrySet().stream().sorted(Map.Entry.comparingByValue())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                            (e1, e2) -> e2, LinkedHashMap::new));

            List<Json> listElemsIrs = new ArrayList<>();
            for (Map.Entry<Long, String> irPath : irsPathes.entrySet()) {
                // The size check runs before each inforesource; once it reports the limit, one
                // error section stands for all remaining inforesources and the loop stops, so a
                // huge list is truncated rather than rendered.
                if (uij.jmaxUISizeReached()) {
                    listElemsIrs.add(uij.jsec("iwe-error", null, uij.jtext("Невозможно отобразить пути к остальным понятиям-зависимым клонам",
                            "поскольку визуализируемый фрагмент очень велик")));
                    break;
                }

                Map<Long, String> conceptNames = new HashMap<>(),
                        conceptPathes = new HashMap<>();
                long irId = irPath.getKey();
                // Clones of one inforesource are collected into two id-keyed maps so the names can
                // be sorted while each keeps its own path.
                for (IConcept clone : irsAndClones.get(irId)) {
                    long cloneId = ((IConceptInt) clone).getId();
                    String cPath;
                    // A full path is the translated root name followed by the translated path from
                    // the root with a leading slash. When hidden, a non-root clone shows the
                    // localized hidden-path text and a root shows nothing.
                    if (irsPathesAreFull.get(irId)) {
                        cPath = getTranslation(((IInforesourceInt) clone.getInforesource()).getRoot(), null) + getTranslatedPathFromRoot(clone, true);
                    } else {
                        cPath = clone.getType() != ConceptType.ROOT ? $$.$$("path_is_hidden") : "";
                    }
                    // Names go through the string overload of getTranslation, so they carry no
                    // sort or type suffix, unlike the generation and incoming-relation lists.
                    conceptNames.put(cloneId, getTranslation(DataConverter.getConceptNameOrStringedValue(clone)));
                    conceptPathes.put(cloneId, cPath);
                }
                // Sorted by translated name, so the order on screen depends on the display
                // language.
                conceptNames = conceptNames.entrySet().stream()
                        .sorted(Map.Entry.comparingByValue())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                (e1, e2) -> e2, LinkedHashMap::new));

                List<Json> conceptNamesWithPathes = new ArrayList<>();
                for (Map.Entry<Long, String> conceptIdName : conceptNames.entrySet()) {
                    // The same size check guards each concept entry; when it trips, one error line
                    // replaces the remaining concepts of this inforesource and later inforesources
                    // are cut by the outer check.
                    if (uij.jmaxUISizeReached()) {
                        conceptNamesWithPathes.add(uij.jsec("iwe-error", null, uij.jtext("Невозможно отобразить остальные зависимые клоны",
                                "поскольку визуализируемый фрагмент очень велик")));
                        break;
                    }
                    // Each entry pairs the name with its path as the second text argument.
                    conceptNamesWithPathes.add(uij.jtext(conceptIdName.getValue(), conceptPathes.get(conceptIdName.getKey())));
                }

                Json listedConceptNamesWithPathes = uij.jlist(conceptNamesWithPathes.toArray(new Json[conceptNamesWithPathes.size()]));

                listElemsIrs.add(uij.jsec(uij.jtext(irPath.getValue()), listedConceptNamesWithPathes));
            }

            // The per-inforesource sections are put in an unfoldable list under a bold header that
            // shows the total clone count.
            return uij.jsec(
                    uij.jklass("iwe-bold",
                            uij.jtext(
                                    "Понятия, являющиеся зависимыми клонами данного понятия (" + clones.length + "):")),
                    uij.jklass("iwe-specifier-info", uij.junfolder(
                            $$.$$("iwe_list_unfoldable"),
                            uij.jlist(
                                    listElemsIrs.toArray(new Json[listElemsIrs.size()])))

                    ));
        }
        // Returned when the concept has no clones at all.
        return uij.jblocks(uij.jklass("iwe-bold",
                uij.jtext("Понятия, являющиеся зависимыми клонами данного понятия:")),
                uij.jklass("iwe-specifier-info",
                        uij.jtext("отсутствуют")));
    }

    /**
     * Lists what was generated from the concept. With a nonzero relationId it finds that relation
     * among the concept's incoming relations and lists end concepts of the relations generated
     * from it, grouped and sorted like the clones list. With relationId 0 it lists the
     * inforesources generated from the concept's inforesource instead.
     */
    Json getConceptsInfoGenerations(IConceptInt concept, long relationId, IConceptInt user) throws PlatformException {

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        if (relationId != 0) {
            IRelationInt relation = null;
            // Linear search by id over the incoming relations, stopping at the first match.
            for (IRelationInt r : concept.getIncomingRelations()) {
                if (r.is(relationId)) {
                    relation = r;
                    break;
                }
            }
            assert relation != null : "Отсутствует входящее в понятие '" + concept
                    + "' отношение с идентификатором " + relationId;
            IRelationInt[] generatedRelations;
            boolean isProxy = false;
            // For a non-proxy relation the listed relations are those generated by it; for a proxy
            // relation they are the relations it violates under the PROXY specifier, and isProxy
            // switches every header and error text to the proxy wording.
            if (RelationSpecifierType.PROXY != relation.getEndSp())
                generatedRelations = relation.getGeneratedRelations();
            else {
                // для прокси-отношения берутся нарушаемые им отношения
                generatedRelations = relation.getEditorUnsafe().getViolatedRelations(RelationSpecifierType.PROXY);
                isProxy = true;
            }

            // Ends as the number of distinct end concepts summed over inforesources; it feeds the
            // header suffix.
            int counter = 0;

            if (generatedRelations.length > 0) {
                Map<Long, Set<IConcept>> irsAndGenerations = new HashMap<>();
                Map<Long, String> irsPathes = new HashMap<>();
                Map<Long, Boolean> irsPathesAreFull = new HashMap<>();
                Map<Long, IRelationInt> conceptWithInRel = new HashMap<>();
                for (IRelationInt generatedRelation : generatedRelations) {
                    IConcept c = generatedRelation.getEnd();
                    IInforesource ir = c.getInforesource();
                    long irId = ((IInforesourceInt) ir).getId();
                    // The first end concept of an inforesource starts its set and records the
                    // relation that reached it, used later to translate its name; the same access
                    // rule as in the clones list decides whether paths inside it may be shown.
                    if (!irsAndGenerations.containsKey(irId)) {
                        Set<IConcept> newIrConcepts = new HashSet<>();
                        newIrConcepts.add(c);
                        counter++;
                        irsAndGenerations.put(irId, newIrConcepts);
                        conceptWithInRel.put(((IConceptInt) c).getId(), generatedRelation);

                        boolean irShownWithFullPath = true;
                        boolean userHasReadAccessToIr = ff.userHasReadAccessToIr(ir, user);
                        boolean isInforesourceInPersonalFund = true;
                        if (!userHasReadAccessToIr)
                            isInforesourceInPersonalFund = ff.isInforesourceInPersonalFund(ir);
                        if (!userHasReadAccessToIr && isInforesourceInPersonalFund ||
                                ff.getInforesourcePrivacyState(ir))
                            irShownWithFullPath = false;

                        String irPath = getCachedInforesourceFullPathInt(((IInforesourceInt) ir), true, userHasReadAccessToIr,
                                isInforesourceInPersonalFund);
                        irsPathesAreFull.put(irId, irShownWithFullPath);
                        irsPathes.put(irId, irPath);
                    } else {
                        // A repeated end concept in a known inforesource is neither counted again
                        // nor given another relation: only the first relation reaching each
                        // concept is kept.
                        if (irsAndGenerations.get(irId).add(c)) {
                            counter++;
                            conceptWithInRel.put(((IConceptInt) c).getId(), generatedRelation);
                        }
                    }
                }
                // Inforesources are ordered by display path into a LinkedHashMap, as in the clones
                // list.
                irsPathes = irsPathes.entrySet().stream().sorted(Map.Entry.comparingByValue())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                (e1, e2) -> e2, LinkedHashMap::new));

                List<Json> listElemsIrs = new ArrayList<>();
                for (Map.Entry<Long, String> irPath : irsPathes.entrySet()) {
                    // Past the size limit, one error section replaces the remaining inforesources;
                    // its wording depends on isProxy.
                    if (uij.jmaxUISizeReached()) {
                        listElemsIrs.add(uij.jsec("iwe-error", null, uij.jtext(
                                isProxy
                                        ? "Невозможно отобразить пути к конечным понятиям для остальных отношений, которые сгенерированы по не-прокси отношениям, исходящим из понятия, в которое входит данное прокси отношение"
                                        : "Невозможно отобразить пути к конечным понятиям для остальных сгенерированных отношений",
                                "поскольку визуализируемый фрагмент очень велик")));
                        break;
                    }
                    Map<Long, String> conceptNames = new HashMap<>(),
                            conceptPathes = new HashMap<>();
                    long irId = irPath.getKey();
                    for (IConcept genEnd : irsAndGenerations.get(irId)) {
                        long genEndId = ((IConceptInt)genEnd).getId();

                        String cPath;
                        // An empty path from the root means the end concept is the root itself,
                        // shown with a fixed "root concept" text; otherwise the translated root
                        // name is put in front.
                        if (irsPathesAreFull.get(irId)) {
                            cPath = getTranslatedPathFromRoot(genEnd, true);
                            if ("".equals(cPath)) {
                                cPath = "корневое понятие";
                            } else {
                                cPath = getTranslation(((IInforesourceInt) genEnd.getInforesource()).getRoot(), null) + cPath;
                            }
                        } else {
                            cPath = genEnd.getType() != ConceptType.ROOT ? $$.$$("path_is_hidden") : "";
                        }
                        // The name is translated with the generated relation as incoming relation,
                        // so the relation-based rules in getTranslation (partitions, sequences,
                        // folders, copy specifiers) apply.
                        conceptNames.put(genEndId, getTranslation(genEnd, conceptWithInRel.get(genEndId)));
                        conceptPathes.put(genEndId, cPath);
                    }
                    conceptNames = conceptNames.entrySet().stream()
                            .sorted(Map.Entry.comparingByValue())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                    (e1, e2) -> e2, LinkedHashMap::new));

                    List<Json> conceptNamesWithPathes = new ArrayList<>();
                    for (Map.Entry<Long, String> conceptIdName : conceptNames.entrySet()) {
                        if (uij.jmaxUISizeReached()) {
                            conceptNamesWithPathes.add(uij.jsec("iwe-error", null, uij.jtext(
                                    isProxy
                                            ? "Невозможно отобразить пути к конечным понятиям для остальных отношений, которые сгенерированы по не-прокси отношениям, исходящим из понятия, в которое входит данное прокси отношение"
                                            : "Невозможно отобразить пути к конечным понятиям для остальных сгенерированных отношений",
                                    "поскольку визуализируемый фрагмент очень велик")));
                            break;
                        }
                        conceptNamesWithPathes.add(uij.jtext(conceptIdName.getValue(), conceptPathes.get(conceptIdName.getKey())));
                    }

                    Json listedConceptNamesWithPathes = uij.jlist(conceptNamesWithPathes.toArray(new Json[conceptNamesWithPathes.size()]));

                    listElemsIrs.add(uij.jsec(uij.jtext(irPath.getValue()), listedConceptNamesWithPathes));
                }

                // counter is positive whenever this branch runs, because the first generated
                // relation always adds its end concept; the count is shown in parentheses after
                // the header.
                String suffix = "";
                if (counter > 0)
                    suffix = " (" + counter + ")";
                return uij.jsec(
                        uij.jklass("iwe-bold",
                                uij.jtext(
                                        isProxy
                                                ? "Конечные понятия отношений, сгенерированных по всем не-прокси отношениям, исходящим из понятия, в которое входит данное прокси отношение"
                                                        + suffix + ":"
                                                : "Конечные понятия отношений, сгенерированных по входящему в данное понятие отношению"
                                                        + suffix + ":")),
                        uij.jklass("iwe-specifier-info", uij.junfolder(
                                $$.$$("iwe_list_unfoldable"),
                                uij.jlist(
                                        listElemsIrs.toArray(new Json[listElemsIrs.size()])))));

            }
            // Returned when the relation has no generated (or, for a proxy, violated) relations.
            return uij.jblocks(uij.jklass("iwe-bold",
                uij.jtext("Сгенерированные отношения:")),
        uij.jklass("iwe-specifier-info",
                uij.jtext("отсутствуют")));

        } else {
            // Inforesource-level branch: generated inforesources are listed by translated cached
            // full path, with access checked for the running service's user inside
            // getCachedInforesourceFullPath.
            IInforesourceInt[] irs = IacpaasToolboxImpl.get().storage().getGeneratedInforesources(concept.getInforesource());

            if (irs.length > 0) {
                List<String> listElemsIrsStr = new ArrayList<>();
                for (IInforesourceInt ir : irs) {
                    String irPath = getCachedInforesourceFullPath(ir, true);
                    listElemsIrsStr.add(irPath);
                }
                // Sorted case-insensitively with the inherited comparator, unlike the concept
                // lists, which use natural String order.
                listElemsIrsStr.sort(caseInsensitiveStringComparator);
                List<Json> listElemsIrs = new ArrayList<>();
                for (String irName : listElemsIrsStr) {
                    listElemsIrs.add(uij.jtext(irName));
                }

                return uij.jsec(
                        uij.jklass("iwe-bold",
                                uij.jtext("Сгенерированные инфоресурсы (" + irs.length + "):")),
                        uij.jklass("iwe-specifier-info",
                                uij.junfolder(
                                        $$.$$("iwe_list_unfoldable"),
                                        uij.jlist(
                                                listElemsIrs.toArray(new Json[listElemsIrs.size()])))

                        ));
            
            }
            // Returned when the concept's inforesource has no generated inforesources.
            return uij.jblocks(uij.jklass("iwe-bold",
                    uij.jtext("Сгенерированные инфоресурсы:")),
            uij.jklass("iwe-specifier-info",
                    uij.jtext("отсутствуют")));
        }
    }

    /**
     * Lists begin concepts of the concept's incoming relations, grouped by inforesource and sorted
     * as in the clones list. The list is built only for more than one incoming relation; with zero
     * or one a fixed "other incoming relations: absent" block is returned. Begin concepts in
     * system inforesources are skipped, so counter can end at zero, and then the list part shows
     * "absent".
     */
    Json getConceptsInfoIncomings(IConceptInt currentConcept, IConceptInt user) throws PlatformException {
        IRelationInt[] incomingRelations = currentConcept.getIncomingRelations();
        int counter = 0;
        if (incomingRelations.length > 1) {
            FundFacet ff = IacpaasToolboxImpl.get().fund();
            Map<Long, Set<IConcept>> irsAndIncomings = new HashMap<>();
            Map<Long, String> irsPathes = new HashMap<>();
            Map<Long, Boolean> irsPathesAreFull = new HashMap<>();
            Map<Long, IRelationInt> conceptWithInRel = new HashMap<>();
            fundRoot.getInforesource();
            userStructureRoot.getInforesource();
            for (IRelationInt inRelation : incomingRelations) {
                IConcept c = inRelation.getBegin();
                IInforesourceInt ir = (IInforesourceInt) c.getInforesource();
                // System inforesources are left out entirely: neither counted nor listed.
                if (!ir.isSystem()) {
                    long irId = ir.getId();
                    if (!irsAndIncomings.containsKey(irId)) {
                        Set<IConcept> newIrConcepts = new HashSet<>();
                        newIrConcepts.add(c);
                        // The first begin concept of an inforesource fixes its display path and
                        // visibility by the same access rule as the other lists.
                        counter++;
                        irsAndIncomings.put(irId, newIrConcepts);
                        conceptWithInRel.put(((IConceptInt) c).getId(), inRelation);

                        boolean irShownWithFullPath = true;
                        boolean userHasReadAccessToIr = ff.userHasReadAccessToIr(ir, user);
                        boolean isInforesourceInPersonalFund = true;
                        if (!userHasReadAccessToIr)
                            isInforesourceInPersonalFund = ff.isInforesourceInPersonalFund(ir);
                        if (!userHasReadAccessToIr && isInforesourceInPersonalFund ||
                                ff.getInforesourcePrivacyState(ir))
                            irShownWithFullPath = false;

                        String irPath = getCachedInforesourceFullPathInt(ir, true, userHasReadAccessToIr,
                                isInforesourceInPersonalFund);
                        irsPathesAreFull.put(irId, irShownWithFullPath);
                        irsPathes.put(irId, irPath);
                    } else {
                        // A begin concept reached by several incoming relations is counted once
                        // and keeps the first relation found.
                        if (irsAndIncomings.get(irId).add(c)) {
                            counter++;
                            conceptWithInRel.put(((IConceptInt) c).getId(), inRelation);
                        }
                    }
                }
            }
            irsPathes = irsPathes.entrySet().stream().sorted(Map.Entry.comparingByValue())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                            (e1, e2) -> e2, LinkedHashMap::new));

            List<Json> listElemsIrs = new ArrayList<>();
            for (Map.Entry<Long, String> irPath : irsPathes.entrySet()) {
                // Past the size limit one error section stands for the remaining inforesources and
                // the loop ends.
                if (uij.jmaxUISizeReached()) {
                    listElemsIrs.add(uij.jsec("iwe-error", null, uij.jtext("Невозможно отобразить пути к начальным понятиям для остальных входящих в данное понятие отношений",
                            "поскольку визуализируемый фрагмент очень велик")));
                    break;
                }
                Map<Long, String> conceptNames = new HashMap<>(),
                        conceptPathes = new HashMap<>();
                long irId = irPath.getKey();
                for (IConcept inBeg : irsAndIncomings.get(irId)) {
                    long inBegId = ((IConceptInt)inBeg).getId();

                    String cPath;
                    // An empty path from the root means the begin concept is the root, shown with
                    // the fixed "root concept" text.
                    if (irsPathesAreFull.get(irId)) {
                        cPath = getTranslatedPathFromRoot(inBeg, true);
                        if ("".equals(cPath)) {
                            cPath = "корневое понятие";
                        } else {
                            cPath = getTranslation(((IInforesourceInt) inBeg.getInforesource()).getRoot(), null) + cPath;
                        }
                    } else {
                        cPath = inBeg.getType() != ConceptType.ROOT ? $$.$$("path_is_hidden") : "";
                    }
                    // Names are translated through the incoming relation that brought the concept
                    // in, whose meta decides the special cases in getTranslation.
                    conceptNames.put(inBegId, getTranslation(inBeg, conceptWithInRel.get(inBegId)));
                    conceptPathes.put(inBegId, cPath);
                }
                conceptNames = conceptNames.entrySet().stream()
                        .sorted(Map.Entry.comparingByValue())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                (e1, e2) -> e2, LinkedHashMap::new));

                List<Json> conceptNamesWithPathes = new ArrayList<>();
                for (Map.Entry<Long, String> conceptIdName : conceptNames.entrySet()) {
                    if (uij.jmaxUISizeReached()) {
                        conceptNamesWithPathes.add(uij.jsec("iwe-error", null, uij.jtext("Невозможно отобразить начальные понятия для остальных входящих в данное понятие отношений",
                                "поскольку визуализируемый фрагмент очень велик")));
                        break;
                    }
                    conceptNamesWithPathes.add(uij.jtext(conceptIdName.getValue(), conceptPathes.get(conceptIdName.getKey())));
                }

                Json listedConceptNamesWithPathes = uij.jlist(conceptNamesWithPathes.toArray(new Json[conceptNamesWithPathes.size()]));

                listElemsIrs.add(uij.jsec(uij.jtext(irPath.getValue()), listedConceptNamesWithPathes));
            }

            // The header count is counter, the distinct begin concepts outside system
            // inforesources, not incomingRelations.length.
            return uij.jblocks(uij.jklass("iwe-bold",uij.jtext("Начальные понятия всех входящих в данное понятие отношений ("+counter+"):")),
                    listElemsIrs.size() > 0
                            ? uij.jklass("iwe-specifier-info",uij.junfolder($$.$$("iwe_list_unfoldable"),uij.jlist(listElemsIrs.toArray(new Json[listElemsIrs.size()]))))
                            : uij.jklass("iwe-specifier-info",uij.jtext("отсутствуют")));
        }
            return uij.jblocks(uij.jklass("iwe-bold",uij.jtext("Прочие входящие отношения:")),
        uij.jklass("iwe-specifier-info",uij.jtext("отсутствуют")));

    }

    /**
     * Creation and modification dates, creators and modifiers of the concept, and of the incoming
     * relation through which it is currently shown when getInRelationToCurrentConcept names one.
     * Missing creators or modifiers show "not set".
     */
    Json getDatesAndUsersInfo(IConceptInt concept) throws PlatformException {
        IConcept verticeCreator = concept.getCreator(),
                verticeModifier = concept.getModifier();

        IConcept relationCreator=null,
                relationModifier=null;
        IRelationInt currentRelation=null;
        // The id is matched against the concept's incoming relations; if none matches,
        // currentRelation stays null and only the concept part is produced.
        Long inRelToCurrConcept = getInRelationToCurrentConcept();
        if (null != inRelToCurrConcept) {
            for (IRelationInt relation:concept.getIncomingRelations()) {
                if (relation.is(inRelToCurrConcept.longValue())) {
                    currentRelation = relation;
                    relationCreator = currentRelation.getCreator();
                    relationModifier = currentRelation.getModifier();
                    break;
                }
            }
        }
        // Without a current relation both relation blocks are passed as null, so only the concept
        // block appears.
        boolean showRelInfo = currentRelation !=null;
        return uij.jblocks(
            uij.jklass("iwe-bold", uij.jtext($$.$$("Создание/модификация понятия") + ":")),
                uij.jlist(
                uij.jtext($$.$$("дата создания") + ": " + DataConverter.date2strNoMillisec(concept.getCreationDate())),
                uij.jtext($$.$$("создатель") + ": " + (verticeCreator == null ? "не установлен" : UserUtils.getUserNameAndEmailAsString(((IConceptInt) verticeCreator)))),
                uij.jtext($$.$$("дата модификации") + ": " + DataConverter.date2strNoMillisec(concept.getModificationDate())),
                uij.jtext($$.$$("модификатор") + ": " + (verticeModifier == null ? "не установлен" : UserUtils.getUserNameAndEmailAsString(((IConceptInt) verticeModifier)))),
                uij.jtext($$.$$("тип модификации") + ": " + concept.getModificationType().toHumanString())
                ),
                showRelInfo?uij.jklass("iwe-bold", uij.jtext($$.$$("Создание/модификация отношения") + ":")):null,
                showRelInfo?uij.jlist(
                uij.jtext($$.$$("дата создания") + ": " + DataConverter.date2strNoMillisec(currentRelation.getCreationDate())),
                uij.jtext($$.$$("создатель") + ": " + (relationCreator == null ? "не установлен" : UserUtils.getUserNameAndEmailAsString(((IConceptInt) relationCreator)))),
                uij.jtext($$.$$("дата модификации") + ": " + DataConverter.date2strNoMillisec(currentRelation.getModificationDate())),
                uij.jtext($$.$$("модификатор") + ": " + (relationModifier == null ? "не установлен" : UserUtils.getUserNameAndEmailAsString(((IConceptInt) relationModifier)))),
                uij.jtext($$.$$("тип модификации") + ": " + currentRelation.getModificationType().toHumanString())
                ):null
        );
    }

    /**
     * Describes a reference to a concept of another inforesource: its inforesource path, the
     * inforesource code and the path to the concept. The same access rule as in the lists decides
     * whether the concept path may be shown.
     */
    Json getExternalConceptInfo(IConceptInt concept, IConceptInt user) throws PlatformException {

        FundFacet ff = IacpaasToolboxImpl.get().fund();
        IInforesource ir = concept.getInforesource();
        String cPath;
        boolean showConceptPath = true;
        boolean userHasReadAccessToIr = ff.userHasReadAccessToIr(ir, user);
        boolean isInforesourceInPersonalFund = true;
        if (!userHasReadAccessToIr)
            isInforesourceInPersonalFund = ff.isInforesourceInPersonalFund(ir);
        if (!userHasReadAccessToIr && isInforesourceInPersonalFund ||
                ff.getInforesourcePrivacyState(ir))
            showConceptPath = false;
        String irPath = getCachedInforesourceFullPathInt(((IInforesourceInt) ir), true, userHasReadAccessToIr,
                isInforesourceInPersonalFund);

        if (showConceptPath) {
            cPath = getTranslatedPathFromRoot(concept, true);
            if ("".equals(cPath)) {
                // An empty path from the root means the concept is the root, so its own translated
                // name is the whole path.
                cPath = getTranslation(concept, null);
            } else {
                cPath = getTranslation(((IInforesourceInt) ir).getRoot(), null) + cPath;
            }

        } else {
            // When hidden, a root concept is still named, since its name is the inforesource root;
            // any other concept gets the localized hidden text.
            cPath = concept.getType() == ConceptType.ROOT ? getTranslation(concept, null) : $$.$$("is_hidden");
        }

        // Three plain lines: inforesource path, inforesource code and concept path, each after a
        // localized label.
        List<Json> listElemsIrs = new ArrayList<>();
        listElemsIrs.add(uij.jtext($$.$$("ir") + ": " + irPath));
        listElemsIrs.add(uij.jtext($$.$$("inforesource_code_small") + ": " + ((IInforesourceInt) ir).getCode()));
        listElemsIrs.add(uij.jtext($$.$$("path_to_concept") + ": " + cPath));

        return uij.jblocks(uij.jklass("iwe-bold",uij.jtext("Ссылка на понятие стороннего инфоресурса:")),
                            uij.jlist(listElemsIrs.toArray(new Json[listElemsIrs.size()]))
        );
    }

    /**
     * Warns what would happen in generated inforesources if the relation's end specifier were
     * changed. For each target specifier group it asks the relation editor which relations would
     * be violated; targets with no violations are named in one line saying generated inforesources
     * will not be modified, and each target with violations gets its own warning with a count
     * summary. Returns null for a terminal-value end, for unhandled specifiers, or when nothing
     * would be violated.
     */
    Json getSpecifierModificationInfo(IRelationInt relation) throws PlatformException {
        IConcept endConcept = relation.getEnd();
        // A terminal-value end has no specifier warnings at all.
        if (ConceptType.TERMINAL_VALUE == endConcept.getType())
            return null;
        RelationSpecifierType specifier = relation.getEndSp();
        String specifierName = specifier.toHumanString();
        IRelationEditor relationEditor = relation.getEditorUnsafe();
        // violatedRelations holds the PROXY query and is shown as "other specifiers"; the rest
        // hold results for the named target specifier.
        IRelation[] violatedRelations, violatedRelationsForSeq, violatedRelationsForCopy, violatedRelationsForOne, violatedRelationsForSet;
        // For a terminal-sort end the PROXY and COPY queries are skipped and treated as empty, and
        // the COPY names are left out of the "not modified" line.
        boolean isTerminalSort = ConceptType.TERMINAL_SORT == endConcept.getType();
        switch (specifier) {
            case NOT_EMPTY_LIST:
            case NOT_EMPTY_LIST_MM:
                violatedRelations = isTerminalSort ? new IRelation[0]
                        : relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                violatedRelationsForSeq = relationEditor.getViolatedRelations(RelationSpecifierType.NOT_EMPTY_SEQ);
                violatedRelationsForCopy = isTerminalSort ? new IRelation[0] : relationEditor.getViolatedRelations(RelationSpecifierType.COPY);
                violatedRelationsForOne = relationEditor.getViolatedRelations(RelationSpecifierType.EXACTLY_ONE);
                violatedRelationsForSet = relationEditor.getViolatedRelations(RelationSpecifierType.NOT_EMPTY_SET);
                // Total over all queried arrays; zero means no warnings, and the case returns
                // null.
                if (getArraysTotalLength(violatedRelations,violatedRelationsForSeq,
                                         violatedRelationsForCopy,violatedRelationsForOne,violatedRelationsForSet) > 0) {
                    // The "not modified" line starts with the other variant of the current
                    // specifier (plain or MM) and adds each pair of target names whose violation
                    // array is empty. Example: NOT_EMPTY_LIST on a non-terminal end with only COPY
                    // violations names LIST_MM, the SET pair, the SEQ pair and the EXACTLY_ONE
                    // pair, while COPY gets its own warning.
                    Json msgFirst = uij.jtext("на спецификаторы '" + (RelationSpecifierType.NOT_EMPTY_LIST == specifier ?
                            RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString() : RelationSpecifierType.NOT_EMPTY_LIST.toHumanString())+
                            (violatedRelationsForSet.length <= 0 ? "', '"+RelationSpecifierType.NOT_EMPTY_SET.toHumanString()+"', '"+
                                    RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() : "")+
                            (violatedRelationsForSeq.length <= 0 ? "', '"+RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString()+"', '"+
                                    RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() : "") +
                            (!isTerminalSort ? (violatedRelationsForCopy.length <= 0 ? "', '"+ RelationSpecifierType.COPY.toHumanString() + "', '"+
                                    RelationSpecifierType.COPY_MM.toHumanString() : ""):"")+
                            (violatedRelationsForOne.length <= 0 ? "', '"+RelationSpecifierType.EXACTLY_ONE.toHumanString()+"', '"+
                                    RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() : "")+
                            "' порожденные инфоресурсы не будут модифицированы");
                    // Each per-target warning shows both names of the pair and a
                    // getViolatedRelationsInfo count summary styled as an error.
                    Json msgForCopy = violatedRelationsForCopy.length > 0 ?
                                      uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.COPY.toHumanString()+"', '"+
                                                                                RelationSpecifierType.COPY_MM.toHumanString() + "' "),
                                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForCopy)))
                                      ) :
                                      null;
                    Json msgForOne = violatedRelationsForOne.length > 0 ?
                                     uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.EXACTLY_ONE.toHumanString()+"', '"+
                                                                               RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "' "),
                                           uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForOne)))
                                     ) :
                                     null;
                    Json msgForSet = violatedRelationsForSet.length > 0 ?
                                     uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.NOT_EMPTY_SET.toHumanString()+"', '"+
                                                                               RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() + "' "),
                                           uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForSet)))
                                     ) :
                                     null;
                    Json msgForSec = violatedRelationsForSeq.length > 0 ?
                                     uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString()+"', '"+
                                                                               RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "' "),
                                           uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForSeq)))
                                     ) :
                                     null;

                    // PROXY violations are reported as "the remaining specifiers", since they
                    // stand for any change not named above.
                    Json msgForOthers = violatedRelations.length > 0 ?
                                        uij.jsec(uij.jtext("на остальные спецификаторы "),
                                                 uij.jklass("iwe-error",
                                                            uij.jtext("- см. предупреждение \u26a0\ufe0f",
                                                                      getViolatedRelationsInfo(violatedRelations)))) :
                                        null;

                    // Warnings that were not needed are null entries in the list.
                    return uij.jsec(
                            uij.jklass("iwe-specifier-info", uij.jtext("при изменении исходного спецификатора '" + specifierName + "':")),
                            uij.jlist(msgFirst, msgForCopy, msgForOne, msgForSet, msgForSec, msgForOthers));
                }
                return null;

            // For a set specifier the list pair is always named as not modified and is not
            // queried; SEQ, COPY, EXACTLY_ONE and PROXY are queried.
            case NOT_EMPTY_SET:
            case NOT_EMPTY_SET_MM:
                violatedRelations = isTerminalSort ? new IRelation[0]
                                                   : relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                     violatedRelationsForSeq = relationEditor.getViolatedRelations(RelationSpecifierType.NOT_EMPTY_SEQ);
                     violatedRelationsForCopy = isTerminalSort ? new IRelation[0] : relationEditor.getViolatedRelations(RelationSpecifierType.COPY);
                     violatedRelationsForOne = relationEditor.getViolatedRelations(RelationSpecifierType.EXACTLY_ONE);
                if (getArraysTotalLength(violatedRelations, violatedRelationsForSeq,
                                         violatedRelationsForCopy, violatedRelationsForOne) > 0) {
                    Json msgFirst = uij.jtext("на спецификаторы '" + (RelationSpecifierType.NOT_EMPTY_SET == specifier ?
                            RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() : RelationSpecifierType.NOT_EMPTY_SET.toHumanString())+"', '"+
                            RelationSpecifierType.NOT_EMPTY_LIST.toHumanString()+"', '"+RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString()+
                            (violatedRelationsForSeq.length <= 0 ? "', '"+RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString()+"', '"+
                                    RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() : "") +
                            (!isTerminalSort ? (violatedRelationsForCopy.length <= 0 ? "', '"+ RelationSpecifierType.COPY.toHumanString() + "', '"+
                                    RelationSpecifierType.COPY_MM.toHumanString() : ""):"")+
                            (violatedRelationsForOne.length <= 0 ? "', '"+RelationSpecifierType.EXACTLY_ONE.toHumanString()+"', '"+
                                    RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() : "")+
                            "' порожденные инфоресурсы не будут модифицированы");
                    Json msgForCopy = violatedRelationsForCopy.length > 0 ?
                            uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.COPY.toHumanString()+"', '"+
                                                                      RelationSpecifierType.COPY_MM.toHumanString() + "' "),
                                     uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForCopy)))
                            ) :
                            null;

                    Json msgForOne = violatedRelationsForOne.length > 0 ? uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.EXACTLY_ONE.toHumanString()+"', '"+
                                                                      RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "' "),
                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForOne)))
                            ) :
                            null;

                    Json msgForSec = violatedRelationsForSeq.length > 0 ? uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString()+"', '"+
                                                                      RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "' "),
                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForSeq)))
                            ) :
                            null;

                    Json msgForOthers = violatedRelations.length > 0 ? uij.jsec(uij.jtext("на остальные спецификаторы "),
                                                                                uij.jklass("iwe-error",
                                                                                           uij.jtext("- см. предупреждение \u26a0\ufe0f",
                                                                                                     getViolatedRelationsInfo(violatedRelations)))) :
                                                                       null;
                    return uij.jsec(
                            uij.jklass("iwe-specifier-info", uij.jtext("при изменении исходного спецификатора '" + specifierName + "':")),
                            uij.jlist(msgFirst, msgForCopy, msgForOne, msgForSec, msgForOthers));
                }
                return null;

            // For EXACTLY_ONE the set and list pairs are always named as not modified; only SEQ,
            // COPY and PROXY are queried.
            case EXACTLY_ONE:
            case EXACTLY_ONE_MM:
                violatedRelations = isTerminalSort ? new IRelation[0]
                                                   : relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                     violatedRelationsForSeq = relationEditor.getViolatedRelations(RelationSpecifierType.NOT_EMPTY_SEQ);
                     violatedRelationsForCopy = isTerminalSort ? new IRelation[0] : relationEditor.getViolatedRelations(RelationSpecifierType.COPY);
                // EXACTLY_ONE has no per-target warning for set or list, so only COPY, SEQ and
                // other-specifier warnings can appear.
                if (getArraysTotalLength(violatedRelations, violatedRelationsForSeq, violatedRelationsForCopy) > 0) {
                    Json msgFirst = uij.jtext("на спецификаторы '" + (RelationSpecifierType.EXACTLY_ONE == specifier ?
                            RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() : RelationSpecifierType.EXACTLY_ONE.toHumanString())+"', '"+
                            RelationSpecifierType.NOT_EMPTY_SET.toHumanString()+"', '"+RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString()+"', '"+
                            RelationSpecifierType.NOT_EMPTY_LIST.toHumanString()+"', '"+RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString()+
                            (!isTerminalSort ? (violatedRelationsForCopy.length <= 0 ? "', '"+ RelationSpecifierType.COPY.toHumanString() + "', '"+
                                                                                                RelationSpecifierType.COPY_MM.toHumanString() : ""):"")+
                            (violatedRelationsForSeq.length <= 0 ? "', '"+RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString()+"', '"+
                                    RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() : "") +
                            "' порожденные инфоресурсы не будут модифицированы");
                    Json msgForSec = violatedRelationsForSeq.length > 0 ? uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString()+"', '"+
                                                                      RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "' "),
                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForSeq)))
                            ) :
                            null;

                    Json msgForCopy = violatedRelationsForCopy.length > 0 ? uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.COPY.toHumanString()+"', '"+
                                                                      RelationSpecifierType.COPY_MM.toHumanString() + "' "),
                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForCopy)))
                    ) :
                                                                            null;
                    Json msgForOthers = violatedRelations.length > 0 ? uij.jsec(uij.jtext("на остальные спецификаторы "),
                                                                                uij.jklass("iwe-error",
                                                                                           uij.jtext("- см. предупреждение \u26a0\ufe0f",
                                                                                                     getViolatedRelationsInfo(violatedRelations)))) :
                                                                       null;
                    return uij.jsec(
                            uij.jklass("iwe-specifier-info", uij.jtext("при изменении исходного спецификатора '" + specifierName + "':")),
                            uij.jlist(msgFirst, msgForCopy, msgForSec, msgForOthers));
                }
                return null;

            // COPY does not look at isTerminalSort and queries only PROXY and SEQ; the
            // EXACTLY_ONE, SET and LIST pairs are always named as not modified.
            case COPY:
            case COPY_MM:
                violatedRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                violatedRelationsForSeq = relationEditor.getViolatedRelations(RelationSpecifierType.NOT_EMPTY_SEQ);
                if (violatedRelations.length + violatedRelationsForSeq.length > 0) {
                    Json msgFirst = uij.jtext("на спецификаторы '" + (RelationSpecifierType.COPY == specifier ?
                            RelationSpecifierType.COPY_MM.toHumanString() : RelationSpecifierType.COPY.toHumanString()) + "', '" +
                            RelationSpecifierType.EXACTLY_ONE.toHumanString() + "', '" + RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "', '" +
                            RelationSpecifierType.NOT_EMPTY_SET.toHumanString() + "', '" + RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString() + "', '" +
                            RelationSpecifierType.NOT_EMPTY_LIST.toHumanString() + "', '" + RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString() +
                            (violatedRelationsForSeq.length <= 0 ? "', '" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString() + "', '" +
                                    RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() : "") +
                            "' порожденные инфоресурсы не будут модифицированы");
                    Json msgForSec = violatedRelationsForSeq.length > 0 ? uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString()+"', '"+
                                                                      RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() + "' "),
                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForSeq)))
                            ) :
                            null;
                    Json msgForOthers =violatedRelations.length > 0 ? uij.jsec(uij.jtext("на остальные спецификаторы "),
                                                                               uij.jklass("iwe-error",
                                                                                          uij.jtext("- см. предупреждение \u26a0\ufe0f",
                                                                                                    getViolatedRelationsInfo(violatedRelations)))) :
                                                                      null;

                    return uij.jsec(
                            uij.jklass("iwe-specifier-info", uij.jtext("при изменении исходного спецификатора '" + specifierName + "':")),
                            uij.jlist(msgFirst, msgForSec, msgForOthers));

                }
                return null;

            // For a sequence specifier the SET and LIST pairs are named as not modified; COPY,
            // EXACTLY_ONE and PROXY are queried.
            case NOT_EMPTY_SEQ:
            case NOT_EMPTY_SEQ_MM:
                violatedRelations = isTerminalSort ? new IRelation[0]
                                                   : relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                     violatedRelationsForCopy = isTerminalSort ? new IRelation[0] : relationEditor.getViolatedRelations(RelationSpecifierType.COPY);
                     violatedRelationsForOne = relationEditor.getViolatedRelations(RelationSpecifierType.EXACTLY_ONE);
                if (getArraysTotalLength(violatedRelations, violatedRelationsForCopy, violatedRelationsForOne) > 0) {
                    Json msgFirst = uij.jtext("на спецификаторы '" + (RelationSpecifierType.NOT_EMPTY_SEQ == specifier ?
                            RelationSpecifierType.NOT_EMPTY_SEQ_MM.toHumanString() : RelationSpecifierType.NOT_EMPTY_SEQ.toHumanString())+"', '"+
                            RelationSpecifierType.NOT_EMPTY_SET.toHumanString()+"', '"+RelationSpecifierType.NOT_EMPTY_SET_MM.toHumanString()+"', '"+
                            RelationSpecifierType.NOT_EMPTY_LIST.toHumanString()+"', '"+RelationSpecifierType.NOT_EMPTY_LIST_MM.toHumanString()+
                            (!isTerminalSort ? (violatedRelationsForCopy.length <= 0 ? "', '"+ RelationSpecifierType.COPY.toHumanString() + "', '"+
                                    RelationSpecifierType.COPY_MM.toHumanString() : ""):"")+
                            (violatedRelationsForOne.length <= 0 ? "', '"+RelationSpecifierType.EXACTLY_ONE.toHumanString()+"', '"+
                                    RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() : "")+
                            "' порожденные инфоресурсы не будут модифицированы");
                    Json msgForCopy = violatedRelationsForCopy.length > 0 ? uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.COPY.toHumanString()+"', '"+
                                                                      RelationSpecifierType.COPY_MM.toHumanString() + "' "),
                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForCopy)))
                            ) :
                            null;

                    Json msgForOne = violatedRelationsForOne.length > 0 ? uij.jsec(uij.jtext("на спецификаторы '" + RelationSpecifierType.EXACTLY_ONE.toHumanString()+"', '"+
                                                                      RelationSpecifierType.EXACTLY_ONE_MM.toHumanString() + "' "),
                            uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForOne)))
                            ) :
                            null;

                    Json msgForOthers =violatedRelations.length > 0 ? uij.jsec(uij.jtext("на остальные спецификаторы "),
                                                                               uij.jklass("iwe-error",
                                                                                          uij.jtext("- см. предупреждение \u26a0\ufe0f",
                                                                                                    getViolatedRelationsInfo(violatedRelations)))) :
                                                                      null;
                    return uij.jsec(
                            uij.jklass("iwe-specifier-info", uij.jtext("при изменении исходного спецификатора '" + specifierName + "':")),
                            uij.jlist(msgFirst, msgForCopy, msgForOne, msgForOthers));

                }
                return null;

            // A proxy relation gets a single warning covering a change to any other specifier,
            // built from the PROXY query alone.
            case PROXY:
                violatedRelations = relationEditor.getViolatedRelations(RelationSpecifierType.PROXY);
                return violatedRelations.length > 0 ? uij.jsec(
                    uij.jklass("iwe-specifier-info",
                        uij.jtext(
                            "при изменении исходного спецификатора '" + specifierName + "' на любой другой спецификатор "
                        )),
                    uij.jklass("iwe-error",
                        uij.jtext(
                            "- см. предупреждение \u26a0\ufe0f",
                            getViolatedRelationsInfo(violatedRelations)
                        )
                    )): null;
            // Specifiers not listed above produce no warning.
            default:
                return null;
        }
    }

    /**
     * Adds the lengths of any number of arrays into a long; used to test whether any violation or
     * modification was found across up to seven arrays.
     */
    private long getArraysTotalLength(IFundObject[]... array) {
        long totalLength = 0;
        for (IFundObject[] element : array) {
            totalLength += element.length;
        }
        return totalLength;
    }

    /**
     * Before the CLONE_ONLY restrictor is set and the others removed, warns about relations
     * generated from this relation whose end concept has no original concept; those are counted as
     * violated. Returns null when each generated end has an original.
     */
    Json getRestrictorModificationInfo(IRelationInt relation) throws PlatformException {

        IRelation[] generatedRelations = relation.getGeneratedRelations();
        List<IRelation> violatedRelations = new ArrayList<>();
        for (IRelation generatedRelation:generatedRelations) {
            IConcept endC = generatedRelation.getEnd();
            if (null==endC.getOriginalConcept()) {
                violatedRelations.add(generatedRelation);
            }
        }
        // The single warning is wrapped in a list so it renders like the specifier and sort
        // warnings.
        if (violatedRelations.size()>0) {
            Json msg = uij.jsec(uij.jtext("при установке ограничителя '" + RelationRestrictorType.CLONE_ONLY +
                                          "' и снятии остальных ограничителей "),
                                uij.jklass("iwe-error", uij.jtext(
                                                                  "- см. предупреждение \u26a0\ufe0f", getViolatedRelationsInfo(
                                                                          violatedRelations.toArray(new IRelation[violatedRelations.size()]))
                                )
                                )
            );
            return uij.jlist(msg);
        }
        return null;
    }

    /**
     * Warns what would happen in generated inforesources if the concept's sort (value type) were
     * changed. For each target sort it asks the meta editor which relations would be violated and
     * which concepts' values would be modified, and phrases the outcome by which of the two is
     * non-empty. Returns null when nothing is affected or the sort is not handled.
     */
    Json getSortModificationInfo(IConceptInt concept) throws PlatformException {
        ValueType valueType = concept.getValueType();
        String valueTypeName = valueType.toHumanString();
        IConceptMetaEditor conceptMetaEditor = concept.getMetaEditor();
        IRelation[] violatedRelationsForInteger,
                    violatedRelationsForReal,
                    violatedRelationsForBoolean,
                    violatedRelationsForOthers;
        IConcept[]  modifiedConceptsForInteger,
                    modifiedConceptsForReal,
                    modifiedConceptsForBoolean;

        switch (valueType) {
            case STRING:
                // From STRING every listed target is queried both ways, with BLOB standing for the
                // remaining sorts and queried for violations only.
                violatedRelationsForInteger = conceptMetaEditor.getViolatedRelations(ValueType.INTEGER);
                violatedRelationsForReal    = conceptMetaEditor.getViolatedRelations(ValueType.REAL);
                violatedRelationsForBoolean = conceptMetaEditor.getViolatedRelations(ValueType.BOOLEAN);
                violatedRelationsForOthers  = conceptMetaEditor.getViolatedRelations(ValueType.BLOB);
                modifiedConceptsForInteger  = conceptMetaEditor.getConceptsForModification(ValueType.INTEGER);
                modifiedConceptsForReal     = conceptMetaEditor.getConceptsForModification(ValueType.REAL);
                modifiedConceptsForBoolean  = conceptMetaEditor.getConceptsForModification(ValueType.BOOLEAN);
                // Seven arrays in total; zero means no change anywhere and the case returns null.
                if (getArraysTotalLength(violatedRelationsForOthers,violatedRelationsForInteger,violatedRelationsForReal,violatedRelationsForBoolean,
                                         modifiedConceptsForBoolean,modifiedConceptsForInteger,modifiedConceptsForReal)>0) {
                    Json msgForInteger;
                    // Four outcomes per target sort: modifications and violations together give
                    // one warning joining both summaries with "; "; only modifications say nothing
                    // is deleted but values change; only violations say values stay but relations
                    // are affected; neither gives a plain line that nothing happens. REAL and
                    // BOOLEAN follow the same pattern.
                    if (modifiedConceptsForInteger.length>0) {
                        if (violatedRelationsForInteger.length>0) {
                            msgForInteger = uij.jsec(uij.jtext("на сорт '" + ValueType.INTEGER.toHumanString()+"' "),
                                                     uij.jklass("iwe-error", uij.jtext("- см. предупреждение \u26a0\ufe0f",getModifiedConceptsInfo(modifiedConceptsForInteger)+"; "+
                                                                                       getViolatedRelationsInfo(violatedRelationsForInteger)
                                                     ))
                            );
                        } else {
                            msgForInteger = uij.jsec(uij.jtext("на сорт '" + ValueType.INTEGER.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                                                     uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",getModifiedConceptsInfo(modifiedConceptsForInteger)))
                            );
                        }
                    } else {
                        if (violatedRelationsForInteger.length>0) {
                            msgForInteger = uij.jsec(uij.jtext("на сорт '" + ValueType.INTEGER.toHumanString() + "' в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                     uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",getViolatedRelationsInfo(violatedRelationsForInteger)))
                            );
                        } else {
                            msgForInteger = uij.jtext("на сорт '" + ValueType.INTEGER.toHumanString() + "' в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия и удаляться понятия и отношения");
                        }
                    }
                    Json msgForReal;
                    if (modifiedConceptsForReal.length>0) {
                        if (violatedRelationsForReal.length>0) {
                            msgForReal = uij.jsec(uij.jtext("на сорт '" + ValueType.REAL.toHumanString()+"' "),
                                                  uij.jklass("iwe-error", uij.jtext("см. предупреждение \u26a0\ufe0f",
                                                                                    getModifiedConceptsInfo(modifiedConceptsForReal)+"; "+
                                                                                    getViolatedRelationsInfo(violatedRelationsForReal)
                                                  ))
                            );
                        } else {
                            msgForReal = uij.jsec(uij.jtext("на сорт '" + ValueType.REAL.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                                                                      uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                      getModifiedConceptsInfo(modifiedConceptsForReal)))
                            );
                        }
                    } else {
                        if (violatedRelationsForReal.length>0) {
                            msgForReal = uij.jsec(uij.jtext("на сорт '" + ValueType.REAL.toHumanString()+"' в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                  uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                    getViolatedRelationsInfo(violatedRelationsForReal)))
                            );
                        } else {
                            msgForReal = uij.jtext("на сорт '" + ValueType.REAL.toHumanString()+"' в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия и удаляться понятия и отношения");
                        }
                    }
                    Json msgForBoolean;
                    if (modifiedConceptsForBoolean.length>0) {
                        if (violatedRelationsForBoolean.length>0) {
                            msgForBoolean = uij.jsec(uij.jtext("на сорт '" + ValueType.BOOLEAN.toHumanString()+"' "),
                                                     uij.jklass("iwe-error", uij.jtext("см. предупреждение \u26a0\ufe0f",
                                                                                       getModifiedConceptsInfo(modifiedConceptsForBoolean)+"; "+
                                                                                       getViolatedRelationsInfo(violatedRelationsForBoolean)
                                                     ))
                            );
                        } else {
                            msgForBoolean = uij.jsec(uij.jtext("на сорт '" + ValueType.BOOLEAN.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                                                                             uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                       getModifiedConceptsInfo(modifiedConceptsForBoolean)))
                            );
                        }
                    } else {
                        if (violatedRelationsForBoolean.length>0) {
                            msgForBoolean = uij.jsec(uij.jtext("на сорт '" + ValueType.BOOLEAN.toHumanString()+"' в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                     uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f"
                                                                                       ,getViolatedRelationsInfo(violatedRelationsForBoolean)))
                            );
                        } else {
                            msgForBoolean = uij.jtext("на сорт '" + ValueType.BOOLEAN.toHumanString()+"' в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия и удаляться понятия и отношения");
                        }
                    }

                    // The BLOB query stands for every remaining sort and gives a warning only when
                    // it found violations.
                    Json msgForOthers = violatedRelationsForOthers.length>0 ?
                                        uij.jsec(uij.jtext("на остальные сорта в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                 uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                   getViolatedRelationsInfo(violatedRelationsForOthers)))):
                                        null;
                    return uij.jsec(
                            uij.jklass("iwe-value-type-info",uij.jtext("при изменении исходного сорта '" + valueTypeName + "':")),
                            uij.jlist(msgForInteger,msgForReal,msgForBoolean,msgForOthers)
                    );
                }
                return null;
            // For INTEGER, REAL, DATE and BOOLEAN only two queries are made: relations violated by
            // a change to BLOB, reported as "other sorts", and concepts modified by a change to
            // STRING. Both items are built once their sum is positive, even if one of the arrays
            // is empty.
            case INTEGER:
                violatedRelationsForOthers = conceptMetaEditor.getViolatedRelations(ValueType.BLOB);
                modifiedConceptsForBoolean = conceptMetaEditor.getConceptsForModification(ValueType.STRING);
                if (modifiedConceptsForBoolean.length + violatedRelationsForOthers.length > 0) {
                    // The first line names the other plain sorts as not deleting concepts and
                    // relations, with the STRING modification count as its warning.
                    Json msgFirst = uij.jsec(uij.jtext("на сорта '" + ValueType.STRING.toHumanString() + "', '" + ValueType.REAL.toHumanString() + "', '" +
                            ValueType.BOOLEAN.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                            uij.jklass("iwe-error", uij.jtext(" см. предупреждение  \u26a0\ufe0f",
                                    getModifiedConceptsInfo(modifiedConceptsForBoolean)))
                    );
                    Json msgForOthers = uij.jsec(uij.jtext("на остальные сорта в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                 uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                   getViolatedRelationsInfo(violatedRelationsForOthers)))
                    );
                    return uij.jsec(uij.jklass("iwe-value-type-info",uij.jtext("при изменении исходного сорта '" + valueTypeName + "':")),
                                    uij.jlist(msgFirst, msgForOthers)
                                    );
                }
                return null;

            case REAL:
                violatedRelationsForOthers = conceptMetaEditor.getViolatedRelations(ValueType.BLOB);
                modifiedConceptsForBoolean = conceptMetaEditor.getConceptsForModification(ValueType.STRING);
                if (modifiedConceptsForBoolean.length + violatedRelationsForOthers.length > 0) {
                    Json msgFirst = uij.jsec(uij.jtext("на сорта '" + ValueType.STRING.toHumanString() + "', '" + ValueType.INTEGER.toHumanString() + "', '" +
                            ValueType.BOOLEAN.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                            uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                    getModifiedConceptsInfo(modifiedConceptsForBoolean)))
                                    );
                    Json msgForOthers = uij.jsec(uij.jtext("на остальные сорта в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                 uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                   getViolatedRelationsInfo(violatedRelationsForOthers)))
                                                 );

                    return uij.jsec(uij.jklass("iwe-value-type-info",uij.jtext("при изменении исходного сорта '" + valueTypeName + "':")),
                                    uij.jlist(msgFirst, msgForOthers)
                                    );
                }
                return null;
            case DATE:
                violatedRelationsForOthers = conceptMetaEditor.getViolatedRelations(ValueType.BLOB);
                modifiedConceptsForBoolean = conceptMetaEditor.getConceptsForModification(ValueType.STRING);
                if (modifiedConceptsForBoolean.length + violatedRelationsForOthers.length > 0) {
                    Json msgFirst = uij.jsec(uij.jtext("на сорт '" + ValueType.STRING.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                                                       uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                         getModifiedConceptsInfo(modifiedConceptsForBoolean)))
                    );
                    Json msgForOthers = uij.jsec(uij.jtext("на остальные сорта в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                 uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                   getViolatedRelationsInfo(violatedRelationsForOthers)))
                    );
                    return uij.jsec(uij.jklass("iwe-value-type-info",uij.jtext("при изменении исходного сорта '" + valueTypeName + "':")),
                                    uij.jlist(msgFirst, msgForOthers)
                    );
                }
                return null;
            case BOOLEAN:
                violatedRelationsForOthers = conceptMetaEditor.getViolatedRelations(ValueType.BLOB);
                modifiedConceptsForBoolean = conceptMetaEditor.getConceptsForModification(ValueType.STRING);
                if (modifiedConceptsForBoolean.length + violatedRelationsForOthers.length > 0) {
                    Json msgFirst = uij.jsec(uij.jtext("на сорта '" + ValueType.STRING.toHumanString() + "', '" + ValueType.INTEGER.toHumanString() + "', '" +
                            ValueType.REAL.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                            uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                    getModifiedConceptsInfo(modifiedConceptsForBoolean)))
                                    );
                    Json msgForOthers = uij.jsec(uij.jtext("на остальные сорта в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                 uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                   getViolatedRelationsInfo(violatedRelationsForOthers)))
                                                 );
                    return uij.jsec(uij.jklass("iwe-value-type-info",uij.jtext("при изменении исходного сорта '" + valueTypeName + "':")),
                                    uij.jlist(msgFirst, msgForOthers)
                                    );
                }
                return null;
            case BLOB:
                // For BLOB the violation query uses DATE as the representative other sort.
                violatedRelationsForOthers = conceptMetaEditor.getViolatedRelations(ValueType.DATE);
                modifiedConceptsForBoolean = conceptMetaEditor.getConceptsForModification(ValueType.STRING);
                if (modifiedConceptsForBoolean.length + violatedRelationsForOthers.length > 0) {
                    Json msgFirst = uij.jsec(uij.jtext("на сорт '" + ValueType.STRING.toHumanString() + "' в порожденных инфоресурсах не будут удаляться понятия и отношения, но"),
                            uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                    getModifiedConceptsInfo(modifiedConceptsForBoolean)))
                    );
                    Json msgForOthers = uij.jsec(uij.jtext("на остальные сорта в порожденных инфоресурсах не будут модифицироваться значения экземпляров редактируемого понятия, но"),
                                                 uij.jklass("iwe-error", uij.jtext(" см. предупреждение \u26a0\ufe0f",
                                                                                   getViolatedRelationsInfo(violatedRelationsForOthers)))
                    );
                    return uij.jsec(uij.jklass("iwe-value-type-info",uij.jtext("при изменении исходного сорта '" + valueTypeName + "':")),
                                    uij.jlist(msgFirst, msgForOthers)
                    );
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * Blob terminal values are not translated: the caller's simpleValue is returned as given, and
     * everything else goes through getTranslation with the incoming relation.
     */
    String getConceptNameOrValueTranslationOrShortBlob(IConcept concept,IRelationInt inRelation,String simpleValue) throws StorageException {
        if (ConceptType.TERMINAL_VALUE == concept.getType() &&
                ValueType.BLOB == concept.getValueType()){
                    return simpleValue;
        } else {
            return getTranslation(concept,inRelation);
        }
    }

    /**
     * Builds a bracketed hint naming a deeper meta level. For a generation depth d above 2,
     * metaRelation is climbed d−2 times and the translated end name is wrapped in d−1 brackets on
     * each side. Example: d = 4 climbs twice and returns "[[[name]]]". Returns null for d up to 2
     * or when the reached meta relation has a copy specifier.
     */
    String getDeepMetaText(IRelationInt relToChild, IRelationInt metaRelation) throws StorageException {
        byte depthOfRelationGeneration = getGenerationDepth(relToChild);
        if (depthOfRelationGeneration > 2){
            depthOfRelationGeneration -= 2;
            for (int j = depthOfRelationGeneration; j > 0; j--) {
                metaRelation = metaRelation.getMetaRelation();
            }
            depthOfRelationGeneration ++;
            if (!metaRelation.isCopySp()) {
                IConcept endMetaConcept = metaRelation.getEnd();
                return StringUtils.repeat("[", depthOfRelationGeneration)
                        + getTranslation(endMetaConcept, metaRelation)
                        + StringUtils.repeat("]", depthOfRelationGeneration);
            }
        }
        return null;
    }

    /**
     * Counts meta steps from r until the end concept is the alternative-variant or list-element
     * concept; 0 when r's own end already matches.
     */
    private byte getGenerationDepth(IRelationInt r) throws StorageException {
        byte depth = 0;
        IConcept endC = r.getEnd();
        while (!(endC.is(altVariantConceptId) || endC.is(listElementConceptId))) {
            r = r.getMetaRelation();
            endC = r.getEnd();
            depth++;
        }
        return depth;
    }

    /**
     * Name of a concept in the display language with a sort or type suffix. Checks in order: null
     * concept gives a placeholder; without needTranslation, name or value plus suffix; non-string
     * terminal values are never translated; blank phrases come back unchanged; numbers stay
     * untranslated; concepts of language-resource inforesources stay untranslated; the incoming
     * relation's meta can force a fixed name. Only then come language resources, translationCache,
     * the stored cache and the Translator.
     */
    String getTranslation(IConcept concept, IRelationInt inRelation) throws StorageException {
        if (concept == null)
            return "<no concept specified for translation>";
        if (!needTranslation)
            return getConceptNameOrValueWithSortBlob(concept)+getSortOrTypeStr(concept);
        ConceptType ct = concept.getType();
        // Only string values and named concepts are translatable; numbers, dates and other value
        // types are shown as stored.
        if (ct == ConceptType.TERMINAL_VALUE && concept.getValueType() != ValueType.STRING) {
            return getConceptNameOrValueWithSortBlob(concept)+getSortOrTypeStr(concept);
        } else {
            String phrase = DataConverter.getConceptNameOrStringedValue(concept);
            // A null or blank phrase is returned unchanged, without a suffix.
            if (phrase == null || "".equals(phrase.trim())) {
                return phrase;
            } else {
                try { // если число, то игнорируем перевод
                    // Double.parseDouble decides what counts as a number, so "12.5", " 3 ", "1e3"
                    // and "NaN" are all returned untranslated with the suffix.
                    Double.parseDouble(phrase);
                    return phrase+getSortOrTypeStr(concept);
                } catch (NumberFormatException e) {
                    IInforesource conceptIr = concept.getInforesource();
                    // Concepts in the language-resource structure inforesource, or in
                    // inforesources built on it, hold translations themselves and are shown
                    // untranslated.
                    if (conceptIr.getMetaInforesource().is(langResStructureIr)
                            || conceptIr.is(langResStructureIr))
                        return DataConverter.getConceptNameOrStringedValue(concept)+getSortOrTypeStr(concept);
                    // The ISO 639-2 three-letter code of the current language serves both as the
                    // meta name under which translations are stored and as the key into the Names
                    // maps.
                    String targetLangStr = getCurrentLanguage().getISO3Language();
                    if (inRelation != null) {
                        IRelationInt inMetaRelation = inRelation.getMetaRelation();
                        IConcept metaConcept = inMetaRelation.getEnd();
                        // Relation rules in order: a partition meta or sequence specifier returns
                        // the raw name with no suffix; the personal-fund meta returns the
                        // localized fund name; the folder meta localizes only the downloads and
                        // trash folders directly under the personal fund; a copy specifier
                        // redirects translation to the meta relation's end concept and goes on to
                        // the lookup.
                        if (metaConcept.is(partitionMetaConcept) || inMetaRelation.isSeqSp()) {
                            return concept.getName();
                        } else if (metaConcept.is(myFundMetaConcept)) {
                            return Names.myFundNames.get(targetLangStr);
                        } else if (metaConcept.is(folderMetaConcept)) {
                            String folderName = concept.getName();
                            // A folder with one of those names anywhere else keeps its stored
                            // name.
                            boolean isFolderUnderMyFund = ((IConceptInt) concept).getDirectPredecessorByMeta(myFundMetaConcept) != null;
                            if ("Загрузки".equals(folderName) && isFolderUnderMyFund)
                                return Names.downloadsFolderNames.get(targetLangStr);
                            else if ("Корзина".equals(folderName) && isFolderUnderMyFund)
                                return Names.trashFolderNames.get(targetLangStr);
                            else
                                return folderName;
                        } else if (inMetaRelation.isCopySp()) {
                            concept = inMetaRelation.getEnd();
                        }
                    } else if (ct != ConceptType.ROOT) {
                        return "<not root concept specified for translation without relation>";
                    }
                    // поиск перевода в языковых ресурсах понятия и всех его оригиналов
                    IConcept originalC;
                    // Looks at the concept and each of its originals in turn; the first
                    // language-resource inforesource holding a key whose original is that concept
                    // and which has a value under the target language wins. The suffix is computed
                    // for concept, which may already be the copy-specifier end.
                    for (originalC = concept; originalC != null; originalC = originalC.getOriginalConcept()) {
                        IInforesource currIr = originalC.getInforesource();
                        IInforesourceInt currTranslationIr = (IInforesourceInt)
                                                             currIr.getLanguageResourcesIr();
                        if (currTranslationIr != null)
                            for (IConceptInt key : currTranslationIr.getRoot().getDirectSuccessors()) {
                                IConceptInt translationC;
                                if (originalC.is(key.getOriginalConcept()) &&
                                        (translationC = key.getDirectSuccessorByMeta(targetLangStr)) != null) {
                                    return translationC.getValue() +getSortOrTypeStr(concept);
                                }
                            }
                    }

                    // фраза могла уже переводиться ранее
                    String translatedPhrase = translationCache.get(phrase);
                    // On a memory miss the stored "translations cache" under the local root is
                    // consulted, keyed by the phrase as concept name; the Translator is called
                    // only if no value for this language is stored.
                    if (translatedPhrase == null) {
                        IConceptInt translationsCacheC = ((IInforesourceInt) local).getRoot()
                                        .getDirectSuccessor("translations cache");
                        IConceptInt translatedPhraseKey = translationsCacheC.getDirectSuccessor(phrase);
                        // With no key yet, one is generated with the phrase as its name and the
                        // translation as a value under the target-language meta. A failed or
                        // interrupted request is logged, keeps the thread's interrupt status and
                        // leaves translatedPhrase null.
                        if (translatedPhraseKey == null) { // если никогда не переводился
                            try {
                                Translator.TranslateResponse translateResponse = translator.translate(phrase, targetLangStr);
                                if (translateResponse.getSuccess()) {
                                    translationCache.put(phrase,translatedPhrase = translateResponse.getText());
                                    translationsCacheC.getGenerator().generateWithName("key", phrase) // создаём ключ для фразы
                                            .generateWithValue(targetLangStr, translatedPhrase); // записываем в ключ значение перевода
                                } else {
                                    L.error("Ошибка 1a перевода фразы '" + phrase + "': " + translateResponse.getError());
                                }
                            } catch (IOException | InterruptedException ex) {
                                L.error("Ошибка 1b перевода фразы '" + phrase + "': " + ex.getMessage());
                                if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                            }

                        } else {
                            IConceptInt val;
                            // A key may hold values for other languages only; the missing language
                            // is added to that same key.
                            if ((val = translatedPhraseKey.getDirectSuccessorByMeta(targetLangStr)) == null) {
                                try {
                                    Translator.TranslateResponse translateResponse = translator.translate(phrase, targetLangStr);
                                    if (translateResponse.getSuccess()) {
                                        translationCache.put(phrase,translatedPhrase = translateResponse.getText());
                                        translatedPhraseKey.getGenerator().generateWithValue(targetLangStr, translatedPhrase);
                                    } else {
                                        L.error("Ошибка 2a перевода фразы '" + phrase + "': " + translateResponse.getError());
                                    }
                                } catch (IOException | InterruptedException ex) {
                                    L.error("Ошибка 2b перевода фразы '" + phrase + "': " + ex.getMessage());
                                    if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                                }

                            } else {
                                // A value stored under the target-language meta is taken as the
                                // translation without calling the Translator.
                                translatedPhrase = (String) val.getValue();
                            }
                        }
                    }
                    // A translation found in either cache or from the Translator is also written
                    // into language resources, so the lookup at the start finds it next time.
                    if (translatedPhrase != null) {
                        // перевод записывается в языковые ресурсы самого исходного понятия, у которого они есть
                        Stack<IConcept> originals = new Stack<>();
                        // Pushes the concept and every original, so popping starts at the deepest
                        // original. Example: C cloned from B cloned from A pushes C, B, A and
                        // tries A first, then B and C when an inforesource has no language
                        // resources.
                        for (originalC = concept; originalC != null; originalC = originals.push(originalC).getOriginalConcept()) ;
                        IInforesourceInt currTranslationIr;
                        IConceptInt currTranslationIrRoot, key;
                        IConceptGenerator keyG;
                        while (!originals.isEmpty()) {
                            originalC = originals.pop();
                            if ((currTranslationIr = (IInforesourceInt)originalC.getInforesource().getLanguageResourcesIr()) == null) {
                                continue;
                            }
                            currTranslationIrRoot = currTranslationIr.getRoot();
                            // A key already found by original is reused, otherwise one is
                            // generated from originalC, and the translation is added under the
                            // target-language meta. Only the first original with language
                            // resources receives it, hence the break.
                            key = currTranslationIrRoot.getDirectSuccessorByOriginal(originalC);
                            if (key == null) {
                                keyG = currTranslationIrRoot.getGenerator().generateWithClonedName("key", originalC);
                            } else {
                                keyG = key.getGenerator();
                            }
                            keyG.generateWithValue(targetLangStr, translatedPhrase);
                            break;

                        }

                        return translatedPhrase+getSortOrTypeStr(concept);
                    } else {
                        // A failed translation gives a visible placeholder containing the phrase
                        // rather than an empty string.
                        return "<no translation for '" + phrase + "'>";
                    }
                }
            }
        }
    }

    /**
     * Translates free text such as path segments and comments. Same order as the concept overload
     * without the language-resource steps: null gives null; no translation, blank or numeric text
     * is returned as is; then translationCache, the stored cache and the Translator. No suffix is
     * ever added.
     */
    String getTranslation(String phrase) throws StorageException {
        if (phrase == null)
            return null;
        else if (!needTranslation) {
            return phrase;
        } else if ("".equals(phrase.trim())) {
            return phrase;
        } else {
            try { // если число, то игнорируем перевод
                Double.parseDouble(phrase);
                return phrase;
            } catch (NumberFormatException e) {
                // фраза могла уже переводиться ранее
                String translatedPhrase = translationCache.get(phrase);
                if (translatedPhrase == null) {
                    IConceptInt translationsCacheC = ((IInforesourceInt) local).getRoot()
                                    .getDirectSuccessor("translations cache");
                    IConceptInt translatedPhraseKey = translationsCacheC.getDirectSuccessor(phrase);
                    // The target code is read only after the memory miss, since only the stored
                    // cache and the Translator need it.
                    String targetLangStr = getCurrentLanguage().getISO3Language();
                    if (translatedPhraseKey == null) { // если никогда не переводился
                        try {
                            Translator.TranslateResponse translateResponse = translator.translate(phrase, targetLangStr);
                            if (translateResponse.getSuccess()) {
                                translationCache.put(phrase,translatedPhrase = translateResponse.getText());
                                translationsCacheC.getGenerator().generateWithName("key", phrase) // создаём ключ для фразы
                                        .generateWithValue(targetLangStr, translatedPhrase); // записываем в ключ значение перевода
                            } else {
                                L.error("Ошибка 3a перевода фразы '" + phrase + "': " + translateResponse.getError());
                            }
                        } catch (IOException | InterruptedException ex) {
                            L.error("Ошибка 3b перевода фразы '" + phrase + "': " + ex.getMessage());
                            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                        }

                    } else {
                        IConceptInt val;
                        if ((val = translatedPhraseKey.getDirectSuccessorByMeta(targetLangStr)) == null) {
                            try {
                                Translator.TranslateResponse translateResponse = translator.translate(phrase, targetLangStr);
                                if (translateResponse.getSuccess()) {
                                    translationCache.put(phrase,translatedPhrase = translateResponse.getText());
                                    translatedPhraseKey.getGenerator().generateWithValue(targetLangStr, translatedPhrase);
                                } else {
                                    L.error("Ошибка 4a перевода фразы '" + phrase + "': " + translateResponse.getError());
                                }
                            } catch (IOException | InterruptedException ex) {
                                L.error("Ошибка 4b перевода фразы '" + phrase + "': " + ex.getMessage());
                                if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
                            }

                        } else {
                            translatedPhrase = (String) val.getValue();
                        }
                    }
                }
                // When the memory map, the stored cache and the Translator all give nothing, a
                // placeholder containing the phrase is returned.
                return translatedPhrase != null ? translatedPhrase : "<no translation for '" + phrase + "'>";
            }
        }
    }

    /**
     * Evaluates read access and personal-fund membership for the running service's user, then
     * calls the cached lookup; the personal-fund query is made only without read access.
     */
    String getCachedInforesourceFullPath(IInforesourceInt ir, boolean translate) throws StorageException {
        FundFacet ff = IacpaasToolboxImpl.get().fund();
        IConceptInt user = ((IRunningServiceInt) runningService).getUser();
        boolean userHasReadAccessToIr = ff.userHasReadAccessToIr(ir, user);
        boolean isInforesourceInPersonalFund = true;
        if (!userHasReadAccessToIr)
            isInforesourceInPersonalFund = ff.isInforesourceInPersonalFund(ir);
        return getCachedInforesourceFullPathInt(ir, translate, userHasReadAccessToIr, isInforesourceInPersonalFund);
    }

    /**
     * Display path of an inforesource, cached per id. Translated paths live in pathesToIrsWT only
     * when translate and needTranslation both hold; anything else goes to the inherited
     * pathesToIrs. The key is the id alone, so the access flags matter only on the first
     * computation for an id.
     */
    String getCachedInforesourceFullPathInt(IInforesourceInt ir, boolean translate, boolean userHasReadAccessToIr, boolean isInforesourceInPersonalFund) throws StorageException {
        long irId = ir.getId();
        String pathToIr = translate && needTranslation ? pathesToIrsWT.get(irId) : pathesToIrs.get(irId);
        if (pathToIr == null) {
            boolean nonTranslated = true;
            // Three cases: a readable inforesource gets its full or short name (the user-aware
            // overload when the MAS facet reports isSecondAdmSys); an unreadable one outside a
            // personal fund gets the plain full or short name; an unreadable one in a personal
            // fund gets only its root name plus the owner's name and email.
            if (userHasReadAccessToIr) {
                pathToIr = ((MasFacetImpl) IacpaasToolboxImpl.get().mas()).isSecondAdmSys() ?
                        FundUtils.getInforesourceFullOrShortName(ir, ((IRunningServiceInt) runningService).getUser()) :
                        FundUtils.getInforesourceFullOrShortName(ir);
            } else if (!isInforesourceInPersonalFund) {
                pathToIr = FundUtils.getInforesourceFullOrShortName(ir);
            } else {
                // This form is built from an already translated root name, so it is marked to skip
                // translateIrFullName.
                nonTranslated = false;
                pathToIr = (translate ? getTranslation(ir.getRoot(), null) : ir.getName()) + " (" + $$.$$("owner") + ": " + UserUtils.getInforesourceOwnerAndEmailAsString(ir) + ")";
            }
            if (translate && needTranslation) {
                // Full names are translated segment by segment before they are cached.
                if (nonTranslated)
                    pathToIr = translateIrFullName(pathToIr, ir);
                pathesToIrsWT.put(irId, pathToIr);
            } else {
                pathesToIrs.put(irId, pathToIr);
            }
        }
        return pathToIr;
    }

    /**
     * Translates a slash-separated full name. A first segment containing "@" marks a personal
     * fund: that segment is kept, the second is replaced by the localized personal-fund name, and
     * a downloads or trash folder in third place is localized too. Middle segments go through the
     * string overload of getTranslation, and the last segment is replaced by the translated root
     * name of ir.
     */
    String translateIrFullName(String irFullName, IInforesourceInt ir) throws StorageException {
        String[] splittedPath = Pathes.split(irFullName);
        boolean isNotInCommonFund = splittedPath[0].contains("@"),
                firstFolderTranslatedManual = false;
        int startIndex = 0;

        if (isNotInCommonFund) {
            String lang = getCurrentLanguage().getISO3Language();
            startIndex = 2;
            splittedPath[1] = Names.myFundNames.get(lang);
            // The third segment counts as a folder only when another segment follows it, since
            // with three segments it is the inforesource itself.
            if (splittedPath.length > 3){
                if ("Загрузки".equals(splittedPath[2])) {
                    splittedPath[2] = Names.downloadsFolderNames.get(lang);
                    firstFolderTranslatedManual = true;
                    startIndex = 3;
                } else if ("Корзина".equals(splittedPath[2])) {
                    splittedPath[2] = Names.trashFolderNames.get(lang);
                    firstFolderTranslatedManual = true;
                    startIndex = 3;
                }
            }
        }
        String traslatedIrFullName = "";
        // Stops before the last segment. Example: the common-fund name "A/B/R" translates A and B,
        // then adds the root translation, giving "/tA/tB/tR" before the leading slash is cut.
        for (int i = startIndex; i < splittedPath.length - 1; i++) {
            traslatedIrFullName = Pathes.join(traslatedIrFullName, getTranslation(splittedPath[i]));
        }
        // The last segment is never translated as text; the inforesource root concept's
        // translation stands in its place.
        traslatedIrFullName = Pathes.join(traslatedIrFullName, getTranslation(ir.getRoot(), null));
        if (isNotInCommonFund) {
            // Personal-fund result: kept first segment, localized fund name, optional localized
            // folder, then the translated rest, which already starts with a slash. Example: five
            // segments with downloads third give startIndex 3, so only the fourth segment is
            // translated before the root name.
            return splittedPath[0] + "/" + splittedPath[1] + (firstFolderTranslatedManual ? "/" + splittedPath[2] : "") + traslatedIrFullName;
        }
        return traslatedIrFullName.substring(1); // убираем первый "/"
    }


    /**
     * Joins translated names of the elements from InforesourcePathes.getPathToRoot, each passed
     * through Pathes.checkAndQuote and preceded by "/". Every element is translated with its own
     * incoming relation, so relation rules apply per step. Callers treat an empty result as the
     * root concept.
     */
    String getTranslatedPathFromRoot(IConcept concept, boolean precedingSlash) throws StorageException {
        String pathSeparator = "/";
        StringBuilder pathBuilder = new StringBuilder();
        InforesourcePathes.PathElement[] pathElems = InforesourcePathes.getPathToRoot(concept);
        for(InforesourcePathes.PathElement pathElem : pathElems) {
            pathBuilder.append(pathSeparator).append(Pathes.checkAndQuote(getTranslation(pathElem.concept, pathElem.inRelation)));
        }
        String path = pathBuilder.toString();
        // precedingSlash false drops only the first slash; an empty path stays empty either way.
        return path.length() > 0 && !precedingSlash ? path.substring(1) : path;
    }

    /**
     * Suffix added to translated names. Terminal sorts get the localized sort in parentheses;
     * terminal values get the localized value type when they are meta-information or when their
     * generator's meta concept is itself a terminal value; every other type gets an empty suffix.
     */
    String getSortOrTypeStr(IConcept concept) throws StorageException {
        switch (concept.getType()) {
            case TERMINAL_SORT: return (" (" + $$.$$("сорт") + ": " + $$.$$(concept.getValueType().toHumanString())) + ")";

            case TERMINAL_VALUE:
                String typeStr="";
                if (concept.isMetaInformation()) {
                     typeStr = " (" + $$.$$("тип") + ": " + $$.$$(concept.getValueType().toHumanString()) + ")";
                } else {
                    // For instance values the type is shown only when the meta concept is a
                    // terminal value; values under a terminal sort get no suffix.
                    IConcept metaConcept = ((IConceptInt)concept).getGenerator().getMetaConcept();
                    if (ConceptType.TERMINAL_VALUE == metaConcept.getType()) {
                        typeStr = " (" + $$.$$("тип") + ": " + $$.$$(concept.getValueType()
                                                                                                    .toHumanString())
                                + ")";
                    }
                }
                return typeStr;
            default: return "";
        }
    }

    /**
     * Hint for a meta element: the relation comment is used first, the end meta concept's comment
     * when that is empty or there is no relation, and a non-empty comment is returned translated
     * after "*"; otherwise null.
     */
    Json getMetaHint(IRelation metaRelation,IConcept endMetaConcept) throws PlatformException {
        String metaComment = "";
        if (metaRelation!=null) {
            metaComment = metaRelation.getComment();
        }
        if ("".equals(metaComment))
            metaComment =  endMetaConcept.getComment();
        if (!"".equals(metaComment)) {
            return uij.jtext("*", getTranslation(metaComment));
        }
        return null;
    }
}
