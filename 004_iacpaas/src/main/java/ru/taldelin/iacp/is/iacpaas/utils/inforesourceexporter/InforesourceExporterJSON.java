/*
 * Turns an inforesource's concept graph into mjson Json by walking it recursively from its axiom,
 * pairing each concept with the matching concept of the meta-inforesource. The public entry points
 * clear the static visited set and record the id of the inforesource being exported before the
 * walk starts. exportRelatedConcept marks each concept as visited and expands it. Concepts already
 * visited, or owned by another inforesource, become "__link__" objects instead.
 * hasSameNamesOrValues decides whether a node's children go into a JSON object or an array.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter;

import com.cedarsoftware.util.io.JsonWriter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import mjson.Json;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceUtils;

/**
 * Экспорт ресурса информации в JSON-формат
 */
public class InforesourceExporterJSON {
    private final static IacpaasToolbox toolbox = IacpaasToolboxImpl.get();
    /**
     * Ids of concepts already expanded in the current export; static, so all calls share it, and
     * it is cleared at the start and the end of each walk.
     */
    private static Set<Long> visitedConcepts = new HashSet<>();
    /**
     * Id of the inforesource whose concepts are expanded; concepts from any other inforesource are
     * only linked.
     */
    private static long inforesourceId;

    /**
     * The stream is flushed but not closed, so the caller still owns it.
     */
    public static void exportInforesourceToJSON(OutputStream os, IInforesource inforesource) throws StorageException {
        try {
            Json json = exportInforesourceToJSON(inforesource.getAxiom(), inforesource.getMetaInforesource().getAxiom());
            // The JSON text is re-indented by JsonWriter and encoded as UTF-8. Any failure,
            // including a StorageException, is wrapped in a new
            // StorageException.
            os.write(JsonWriter.formatJson(json.toString()).getBytes(StandardCharsets.UTF_8));
            os.flush();
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     * Same walk as the stream variant, but returns the Json tree without formatting or writing it.
     */
    public static Json exportInforesourceToJSON(IInforesource inforesource) throws StorageException {
        return exportInforesourceToJSON(inforesource.getAxiom(), inforesource.getMetaInforesource().getAxiom());
    }

    public static Json exportInforesourceToJSON(IConcept concept, IConcept metaConcept) throws StorageException {
        try {
            // Cleared at the start as well, because a failed earlier walk skips the clear after
            // the walk and leaves stale ids behind.
            visitedConcepts.clear();
            inforesourceId = ((IInforesourceInt) concept.getInforesource()).getId();

            // if the inforesource is itself metainformation
            if (((IInforesourceInt) concept.getInforesource().getMetaInforesource()).getId() ==
                toolbox.storage().getInitialInforesource().getId()) {
                // The catch below wraps this too, so the caller gets a StorageException whose
                // cause is this one.
                throw new StorageException("Экспорт метаинформации в JSON-формат не поддерживается");
            }

            final Json jsonText = exportRelatedConcept(concept, metaConcept);

            visitedConcepts.clear();
            return jsonText;
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     * Returns a one-key object mapping the concept's name, meta name or sort name to its content,
     * or a "__link__" object.
     */
    private static Json exportRelatedConcept(IConcept concept, IConcept metaConcept) throws StorageException {
        // if the concept is in the another inforesource or has already been exported
        if (inforesourceId != ((IInforesourceInt) concept.getInforesource()).getId() ||
            visitedConcepts.contains(((IConceptInt) concept).getId())) {
            // The link path is the inforesource name, then "$", then the path from the axiom, then
            // ";", for example "R$<path>;", with the meta concept's name beside it.
            return Json.object("__link__", Json.object()
                    .set("__path__", concept.getInforesource().getName() + "$" +
                         InforesourceUtils.getPathFromAxiom(concept, true) + ";")
                    .set("__meta__", ConceptAndAttrUtils.getConceptNameOrValue(metaConcept)));
        }

        // The concept is marked before its children are walked, so a cycle leading back to it ends
        // in a link rather than endless recursion.
        visitedConcepts.add(((IConceptInt) concept).getId());

        switch (concept.getType()) {
            case AXIOM:
            case NONTERMINAL:
                // find out whether outcoming relations have to be exported as an array
                boolean nextArrayMode = hasSameNamesOrValues(concept);

                // In array mode the first element is {"__meta__": meta}, followed by each child's
                // one-key object. In object mode the child keys are merged into one object, where
                // a repeated key would overwrite the earlier one. For example, two children named
                // "x" give [{"__meta__":m},{"x":…},{"x":…}].
                Json newConceptContents = nextArrayMode ? Json.array() : Json.object();

                if (nextArrayMode) {
                    newConceptContents.add(Json.object("__meta__", ConceptAndAttrUtils.getConceptNameOrValue(metaConcept)));
                } else {
                    newConceptContents.set("__meta__", ConceptAndAttrUtils.getConceptNameOrValue(metaConcept));
                }

                for (IRelation relation : concept.getOutcomingRelations()) {
                    if (nextArrayMode) {
                        newConceptContents.add(exportRelatedConcept(relation.getEnd(), relation.getProtoEnd()));
                    } else {
                        // with merges the child's single key into this object.
                        newConceptContents.with(exportRelatedConcept(relation.getEnd(), relation.getProtoEnd()));
                    }
                }

                return Json.object(concept.getName(), newConceptContents);
            case TERMINAL_VALUE:
                // Values are keyed by the meta concept's name, not their own. DATE and BLOB values
                // are turned into strings first, and other values go into the Json as they are.
                return Json.object(ConceptAndAttrUtils.getConceptNameOrValue(metaConcept),
                        concept.getValueType() == ValueType.DATE || concept.getValueType() == ValueType.BLOB ?
                        ConceptAndAttrUtils.getConceptStringedValue(concept) : concept.getValue());
            case TERMINAL_SORT:
                // A sort becomes its name mapped to the name of its value type.
                return Json.object(concept.getName(), concept.getValueType().toString());
            default:
                throw new StorageException("Обнаружено понятие неизвестного типа");
        }
    }

    /**
     * Returns true if there are two outgoing relations whose ends have the
     * same name or value, or which lead to the same terminal sort
     */
    private static boolean hasSameNamesOrValues(IConcept concept) throws StorageException {
        // An empty list, or a list of one, returns false, which gives object mode.
        IRelation outRelations[] = concept.getOutcomingRelations();

        for (int i = 0; i < outRelations.length; i++) {
            for (int j = 0; j < outRelations.length; j++) {
                // The proto-end check matters because terminal values are keyed by their sort's
                // name. Two values of the same sort would collide even when their own values
                // differ.
                if (i != j &&
                    (ConceptAndAttrUtils.getConceptNameOrValue(outRelations[i].getEnd()).equals(
                            ConceptAndAttrUtils.getConceptNameOrValue(outRelations[j].getEnd())) ||
                     // if proto ends are the same and the protoend is TERMINAL_SORT
                        (((IConceptInt) outRelations[i].getProtoEnd()).getId() ==
                         ((IConceptInt) outRelations[j].getProtoEnd()).getId() &&
                         outRelations[i].getProtoEnd().getType() == ConceptType.TERMINAL_SORT))) {
                    return true;
                }
            }
        }

        return false;
    }
}
