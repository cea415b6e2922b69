/*
 * Serializes an inforesource into an indented text form and writes it to an output stream. The
 * exportInforesource entry point resets the static buffer, the caches and a flag, then writes a
 * header line with the resource's name and, usually, its meta name. It then walks the concept
 * graph from the axiom through exportRelatedConcept, which writes each relation's specifier and
 * hands the concept to a writer for its type. A concept of the exported resource gets a brace
 * block with its children only on its first visit; later visits, and concepts of other
 * inforesources, are written as links. Every method shares the static state, so exports must not
 * overlap.
 */
package ru.taldelin.iacp.is.iacpaas.utils.inforesourceexporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceUtils;

public class InforesourceExporter {

    /**
     * Closes every link that exportLinkedConcept writes, including links to an axiom that have no
     * path part.
     */
    private static final String END_LINK_SYMBOL = "; ";
    private static final String LINK_ATTACH_SYMBOL = " -> ";
    /**
     * getLinkSymbol picks this token over LINK_ATTACH_SYMBOL only for relations without
     * mustCreateLink whose proto end is iruoSet or iruoAlt.
     */
    private static final String LINK_GENERATE_SYMBOL = " => ";
    /**
     * Follows the inforesource name in every link, separating it from the concept path.
     */
    private static final String INFORESOURCE_END_NAME_SYMBOL = "$ ";
    /**
     * In test mode this is put before the exported resource's own name, both in the header and in
     * links back into that resource, so the two spellings match.
     */
    private static final String EXPORTED_PREFIX = "exported ";
    private static final String NEW_LINE = "\n";

    /**
     * Used only to reach the storage's initial inforesource, whose id, axiom and two derived
     * concepts drive the meta handling.
     */
    private static final IacpaasToolbox toolbox = IacpaasToolboxImpl.get();

    /**
     * Holds the whole export text in memory until it is written in one piece; it is emptied at the
     * start of every export.
     */
    private static StringBuilder text = new StringBuilder();
    /**
     * Maps a concept id to "" once the concept has been seen, or to its cached path from the axiom
     * once a link to it has been written; the mere presence of a key makes needExportLink return
     * true.
     */
    private static Map<Long, String> visitedConcepts = new HashMap<Long, String>();
    /**
     * Caches the display name of each inforesource by id; it is seeded with the initial
     * inforesource so links to it always use that fixed word.
     */
    private static Map<Long, String> visitedIrs = new HashMap<Long, String>();

    /**
     * Only concepts whose inforesource id equals this one are ever expanded into brace blocks.
     */
    private static long inforesourceId;
    /**
     * The initial inforesource's axiom, plus two concepts reached from it by name; a relation
     * whose proto end is iruoSet or iruoAlt counts as a meta relation.
     */
    private static IConcept iruoAxiom;
    private static IConcept iruoSet;
    private static IConcept iruoAlt;
    private static long iruoIrId;
    /**
     * True when the exported resource's meta inforesource is the initial one; then no target/meta
     * split is made and no meta names or brackets are printed.
     */
    private static boolean isWholeIrMetaByIruo;
    /**
     * Set only while the children of a "!{" meta block are written, so nested writers drop meta
     * names and brackets; reset after the block and at every export.
     */
    private static boolean isSwitchedToMetaFromTarget;

    public static void exportInforesource(OutputStream os, IInforesource inforesource)
            throws StorageException {
        // Same as the three-argument form with testMode false, so full inforesource names are
        // used.
        exportInforesource(os, inforesource, false);
    }

    public static void exportInforesourceToFile(String filename
            , IInforesource inforesource)
            throws StorageException {
        // Writes with full names by passing testMode false.
        exportInforesourceToFile(filename, inforesource, false);
    }

    public static void exportInforesourceToFile(String filename
            , IInforesource inforesource
            , boolean testMode)
            throws StorageException {
        try {
            // Opening a FileOutputStream creates the file or truncates an existing one.
            OutputStream os = new FileOutputStream(filename);
            try {
                exportInforesource(os, inforesource, testMode);
            } finally {
                // Closing in finally releases the file even when the export throws; an IOException
                // from opening or closing is wrapped into StorageException below.
                os.close();
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /**
     * Same as the String overload, but the target is given as a File.
     */
    public static void exportInforesourceToFile(File file
            , IInforesource inforesource
            , boolean testMode)
            throws StorageException {
        try {
            OutputStream os = new FileOutputStream(file);
            try {
                exportInforesource(os, inforesource, testMode);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    public static void exportInforesource(OutputStream os, IInforesource inforesource
            , boolean testMode)
            throws StorageException {
        try {
            // Emptying the buffer and both caches first keeps an earlier export's text and visited
            // marks from leaking into this one.
            int tl = text.length();
            if (tl > 0) text.delete(0, tl);
            visitedConcepts.clear();
            visitedIrs.clear();
            isSwitchedToMetaFromTarget = false;
            // The casts require the storage objects to implement the internal interfaces that
            // expose ids.
            inforesourceId = ((IInforesourceInt) inforesource).getId();
            iruoIrId = toolbox.storage().getInitialInforesource().getId();
            // Comparing meta ids, not names, decides the whole-resource meta mode used by every
            // writer.
            isWholeIrMetaByIruo = ((IInforesourceInt) (inforesource.getMetaInforesource())).getId() == iruoIrId;
            iruoAxiom = toolbox.storage().getInitialInforesource().getAxiom();
            iruoSet = iruoAxiom.next("описать элемент кортежа");
            iruoAlt = iruoAxiom.next("описать вариант альтернативы");
            // Seeding this entry means exportLinkedConcept never looks up the initial
            // inforesource's full name.
            visitedIrs.put(iruoIrId, "инфоресурс");
            StringBuilder fullInforesourceName;
            StringBuilder fullMetaInforesourceName;
            // Test mode uses short names, giving a header such as "exported A" instead of the full
            // name.
            if (!testMode) {
                fullInforesourceName = new StringBuilder(InforesourceUtils.getInforesourceFullName(inforesource));
                fullMetaInforesourceName = new StringBuilder(InforesourceUtils.getInforesourceFullName(inforesource.getMetaInforesource()));
            } else {
                fullInforesourceName = new StringBuilder(EXPORTED_PREFIX).append(inforesource.getName());
                fullMetaInforesourceName = new StringBuilder(inforesource.getMetaInforesource().getName());
            }
            // Unless the meta name equals "Язык ИРУО" ignoring case, the header becomes for
            // example "A <<< M", where M is the meta name.
            if (!"Язык ИРУО".equalsIgnoreCase(inforesource.getMetaInforesource().getName()))
                fullInforesourceName = new StringBuilder(fullInforesourceName).append(" <<< ").append(fullMetaInforesourceName);
            text.append(fullInforesourceName).append(NEW_LINE);
            // Starting at the axiom with a null relation writes no line for the root itself, only
            // its brace block, indented two spaces.
            exportRelatedConcept(inforesource.getAxiom(), null, "  ", testMode);
            // getBytes() without an argument encodes the text in the platform default charset.
            os.write(text.toString().getBytes());
            os.flush();
        } catch (Exception e) {
            throw new StorageException(e);
        }
    }

    /**
     * Writes one concept reached through inRelation, then its subtree if this is the concept's
     * first visit. The type writers run before the visited mark is set, so on a first visit they
     * see needExportLink false and write the name; on later visits they write a link and no block.
     */
    private static void exportRelatedConcept(IConcept concept
            , IRelation inRelation
            , String tabs
            , boolean testMode) throws StorageException {
        long conceptId = ((IConceptInt) concept).getId();
        long conceptIrId = ((IInforesourceInt) concept.getInforesource()).getId();
        ConceptType cType = concept.getType();
        // The root call has no relation, so only child concepts get an indent and a specifier
        // token.
        if (inRelation != null) {
            text.append(tabs).append(getRelationEndSp(inRelation));
        }
        switch (cType) {
            // With a null relation the root axiom writes nothing here; its children still follow
            // in the block below.
            case AXIOM:
                if (inRelation != null) { //an axiom reached through a relation is exported like a nonterminal
                    exportNonterminal(inRelation, conceptId, conceptIrId, testMode);
                }
                break;
            case NONTERMINAL:
                exportNonterminal(inRelation, conceptId, conceptIrId, testMode);
                break;
            case TERMINAL_SORT:
                exportTerminalSort(inRelation, conceptId, conceptIrId, testMode);
                break;
            case TERMINAL_VALUE:
                exportTerminalValue(inRelation, conceptId, conceptIrId, concept.getValueType(), testMode);
                break;
            default:
                throw new StorageException("Обнаружено понятие неизвестного типа");
        }

        // Only an axiom or nonterminal of the exported resource, seen for the first time, is
        // expanded; terminals and foreign concepts never get a block.
        if (!ConceptType.isTerminal(cType) && (inforesourceId == conceptIrId) && !visitedConcepts.containsKey(conceptId)) {
            //this code is executed on first met of concept from current inforesource:
            //if visitedConcepts does not contains conceptId branching will continue
            visitedConcepts.put(conceptId, "");
            IRelation[] outRelations = concept.getOutcomingRelations();
            //target and meta relations are exported separately
            if (!isWholeIrMetaByIruo && !isSwitchedToMetaFromTarget) {
                text.append(tabs).append("{").append(NEW_LINE);
                IRelation[] outTargetRelations = extractOutcomingRelations(outRelations, true);
                IRelation[] outMetaRelations = extractOutcomingRelations(outRelations, false);
                //export only target concepts
                if (outTargetRelations.length > 0) {
                    for (IRelation relation : outTargetRelations) {
                        InforesourceExporter.exportRelatedConcept(relation.getEnd(), relation, tabs + "  ", testMode);
                    }
                }
                //export only meta concepts
                if (outMetaRelations.length > 0) {
                    // The flag makes the nested writers use meta mode; children go four spaces
                    // deeper and the closing brace two spaces deeper than tabs.
                    isSwitchedToMetaFromTarget = true;
                    // A set of alternatives opens with "!~ALT{", any other meta group with "!{".
                    text.append(tabs).append(ConceptAndAttrUtils.isSetOfAlternatives(outMetaRelations) ? "!~ALT{" : "!{").append(NEW_LINE);
                    for (IRelation relation : outMetaRelations) {
                        InforesourceExporter.exportRelatedConcept(relation.getEnd(), relation, tabs + "    ", testMode);
                    }
                    text.append(tabs).append("  ").append("}").append(NEW_LINE);
                    isSwitchedToMetaFromTarget = false;
                }
                text.append(tabs).append("}").append(NEW_LINE);
            } else {
                //case of export by IRUO or inside a meta block
                text.append(tabs).append(ConceptAndAttrUtils.isSetOfAlternatives(outRelations) ? "~ALT{" : "{").append(NEW_LINE);
                for (IRelation relation : outRelations) {
                    InforesourceExporter.exportRelatedConcept(relation.getEnd(), relation, tabs + "  ", testMode);
                }
                text.append(tabs).append("}").append(NEW_LINE);
            }
        } else {
            // Terminals, revisited concepts and foreign concepts end here; a terminal of this
            // resource is registered so its next occurrence is written as a link.
            if (inforesourceId == conceptIrId) {
                //register the concept as visited without overwriting a stored path
                String storedPath = visitedConcepts.get(conceptId);
                // An existing non-empty path is kept so a later link can reuse it without
                // recomputing.
                if (null == storedPath || "".equals(storedPath)) {
                    visitedConcepts.put(conceptId, "");
                }
            }
        }
    }

    /**
     * Appends a link such as " -> R$ path; " for the end of inRelation, where R is the cached
     * inforesource name; an axiom target has no path part, giving " -> R$ ; ".
     */
    private static void exportLinkedConcept(IRelation inRelation, long conceptIrId, boolean testMode) throws StorageException {
        if (inRelation != null) {
            IConcept concept = inRelation.getEnd();
            //get the name of the concept's inforesource
            String conceptIrName = visitedIrs.get(conceptIrId);
            if (null == conceptIrName) {
                if (testMode) {
                    conceptIrName = concept.getInforesource().getName();
                } else {
                    try {
                        conceptIrName = InforesourceUtils.getInforesourceFullName(concept.getInforesource());
                    } catch (StorageException ex) { //getting full name failed, so use the short name
                        conceptIrName = concept.getInforesource().getName();
                    }
                }
                // The fallback short name is cached too, so the full-name lookup is tried at most
                // once per inforesource.
                visitedIrs.put(conceptIrId, conceptIrName);
            }

            if (concept.getType() == ConceptType.AXIOM) {
                // A link to the initial inforesource's axiom always uses the fixed word, whatever
                // the mode.
                if (conceptIrId == iruoIrId) {
                    text.append(getLinkSymbol(inRelation)).append("инфоресурс").append(INFORESOURCE_END_NAME_SYMBOL).append(END_LINK_SYMBOL);
                } else {
                    if (conceptIrId != inforesourceId) {//exporting links to other inforesources is always full
                        text.append(getLinkSymbol(inRelation)).append(conceptIrName).append(INFORESOURCE_END_NAME_SYMBOL).append(END_LINK_SYMBOL);
                    } else {
                        if (testMode) {
                            text.append(getLinkSymbol(inRelation)).append(EXPORTED_PREFIX).append(conceptIrName).append(INFORESOURCE_END_NAME_SYMBOL).append(END_LINK_SYMBOL);
                        } else {
                            text.append(getLinkSymbol(inRelation)).append(conceptIrName).append(INFORESOURCE_END_NAME_SYMBOL).append(END_LINK_SYMBOL);
                        }
                    }
                }
            } else {
                long cId = ((IConceptInt) concept).getId();
                String conceptNameOrValue = visitedConcepts.get(cId);
                // An empty value only marks the concept as seen, so the path from the axiom is
                // computed here once and cached for later links.
                if (conceptNameOrValue == null || "".equals(conceptNameOrValue)) {
                    String newPath = InforesourceUtils.getPathFromAxiom(concept, true);
                    conceptNameOrValue = newPath;
                    visitedConcepts.put(cId, newPath);
                }
                if (conceptIrId != inforesourceId) {//exporting links to other inforesources is always full
                    if (testMode) {
                        text.append(getLinkSymbol(inRelation)).append(conceptIrName).append(INFORESOURCE_END_NAME_SYMBOL).append(conceptNameOrValue)
                                .append(END_LINK_SYMBOL);
                    } else {
                        text.append(getLinkSymbol(inRelation)).append(conceptIrName).append(INFORESOURCE_END_NAME_SYMBOL).append(conceptNameOrValue)
                                .append(END_LINK_SYMBOL);
                    }
                } else {
                    // Test mode adds the prefix so links back into the exported resource name it
                    // as the header does.
                    if (testMode) {
                        text.append(getLinkSymbol(inRelation)).append(EXPORTED_PREFIX).append(conceptIrName).append(INFORESOURCE_END_NAME_SYMBOL).append(conceptNameOrValue)
                                .append(END_LINK_SYMBOL);
                    } else {
                        text.append(getLinkSymbol(inRelation)).append(conceptIrName).append(INFORESOURCE_END_NAME_SYMBOL).append(conceptNameOrValue)
                                .append(END_LINK_SYMBOL);
                    }
                }
            }
        }
    }

    /**
     * Writes a nonterminal line; inRelation must be non-null because its end and proto relation
     * are read, and the root axiom avoids this through the axiom case. Meta name and brackets
     * appear outside meta mode when the proto relation's end specifier is not a copy specifier, or
     * it must create a link and this occurrence is one, e.g. "M [name]" or "M [ -> R$ path; ]".
     */
    private static void exportNonterminal(IRelation inRelation, long conceptId, long conceptIrId, boolean testMode) throws StorageException {
        IConcept concept = inRelation.getEnd();
        IRelation protoRel = inRelation.getProtoRelation();
        IConcept mConcept = protoRel.getEnd();
        boolean needExportLink = needExportLink(conceptId, conceptIrId);
        boolean needShowMetaAndBrackets = !isWholeIrMetaByIruo//show meta if needed, but not in meta export
                && !isSwitchedToMetaFromTarget
                && (!RelationSpecifierType.isCopySp(protoRel.getEndSp())
                || (protoRel.mustCreateLink() && needExportLink));
        if (needShowMetaAndBrackets) {
            // A proto end equal to the initial axiom is printed as the fixed word instead of its
            // name.
            if (mConcept.is(iruoAxiom)) {
                text.append("инфоресурс").append(" [");
            } else {
                text.append(mConcept.getName()).append(" [");
            }
        }
        if (needExportLink) {
            exportLinkedConcept(inRelation, conceptIrId, testMode);
        } else {
            text.append(concept.getName());
        }
        if (needShowMetaAndBrackets) {
            text.append("]");
        }
        text.append(NEW_LINE);
    }

    private static void exportTerminalSort(IRelation inRelation, long conceptId, long conceptIrId, boolean testMode) throws StorageException {
        IConcept concept = inRelation.getEnd();
        // A revisited or foreign sort is written as a link, wrapped in "инфоресурс [ ... ]" only
        // when its proto end is the initial axiom.
        if (needExportLink(conceptId, conceptIrId)) {
            IConcept protoConcept = inRelation.getProtoRelation().getEnd();
            if (protoConcept.is(iruoAxiom)) {
                text.append("инфоресурс").append(" [ ");
            }
            exportLinkedConcept(inRelation, conceptIrId, testMode);
            if (protoConcept.is(iruoAxiom)) {
                text.append("]");
            }
            text.append(NEW_LINE);
        } else {
            // A sort on its first visit is written as its name and a value type tag, e.g. a name
            // Age of INTEGER type becomes "Age [int] ".
            String cname = concept.getName();
            switch (concept.getValueType()) {
                case STRING:
                    text.append(cname).append(" [str] ");
                    break;
                case INTEGER:
                    text.append(cname).append(" [int] ");
                    break;
                case REAL:
                    text.append(cname).append(" [real] ");
                    break;
                case BOOLEAN:
                    text.append(cname).append(" [bool] ");
                    break;
                case DATE:
                    text.append(cname).append(" [date] ");
                    break;
                case BLOB:
                    text.append(cname).append(" [blob] ");
                    break;
                default:
                    throw new StorageException("Обнаружен неизвестный тип значения");
            }
            text.append(NEW_LINE);
        }
    }

    private static void exportTerminalValue(IRelation inRelation, long conceptId, long conceptIrId, ValueType vt, boolean testMode) throws StorageException {
        // Outside meta mode a value is bracketed after its meta name, e.g. M ["text"] ; in meta
        // mode a link is written between single spaces instead of brackets.
        String leftBr = " [";
        String rightBr = "] ";
        if (isWholeIrMetaByIruo || isSwitchedToMetaFromTarget) {
            if (needExportLink(conceptId, conceptIrId)) {
                leftBr = " ";
                rightBr = " ";
            }
        }
        // Writes the meta name part, which is empty in meta mode.
        exportTerminalValueMeta(inRelation);
        text.append(leftBr);
        // Nothing between the two checks changes visitedConcepts, so this test gives the same
        // answer as the one above.
        if (needExportLink(conceptId, conceptIrId)) {
            exportLinkedConcept(inRelation, conceptIrId, testMode);
        } else {
            exportTerminalValueVal(inRelation, vt);
        }
        text.append(rightBr).append(NEW_LINE);
    }

    private static void exportTerminalValueMeta(IRelation inRelation) throws StorageException {
        // In meta mode the prefix is skipped entirely.
        if (!(isWholeIrMetaByIruo || isSwitchedToMetaFromTarget)) {
            IConcept protoConcept = inRelation.getProtoRelation().getEnd();
            switch (protoConcept.getType()) {
                case AXIOM:
                    // An axiom proto end prints the fixed word only when it is the initial axiom;
                    // any other axiom and any terminal value proto end print nothing.
                    if (protoConcept.is(iruoAxiom)) {
                        text.append("инфоресурс");
                    }
                    break;
                case NONTERMINAL:
                case TERMINAL_SORT:
                    text.append(protoConcept.getName());
                    break;
                case TERMINAL_VALUE:
                    break;
                default:
                    throw new StorageException("Обнаружен неизвестноый тип значения");
            }
        }
    }

    private static void exportTerminalValueVal(IRelation inRelation, ValueType vt) throws StorageException {
        IConcept concept = inRelation.getEnd();
        switch (vt) {
            case STRING:
                // Strings are quoted and their quotes, apostrophes and backslashes are escaped by
                // encodeSpecSymbols so they cannot end the literal early.
                text.append("\"").append(encodeSpecSymbols(concept.getValue().toString())).append("\"");
                break;
            case INTEGER:
            case REAL:
            case BOOLEAN:
                text.append(concept.getValue());
                break;
            case DATE:
                // Date values must be Date instances; the cast fails otherwise and the export
                // wraps that failure.
                text.append(ConceptAndAttrUtils.date2str((Date) concept.getValue()));
                break;
            case BLOB:
                // Blob values are written through their toString form between single quotes.
                text.append("'").append(concept.getValue()).append("'");
                break;
            default:
                throw new StorageException("Обнаружен неизвестноый тип значения");
        }
    }

    /**
     * Maps a relation's end specifier to the token written before the concept; a null relation
     * gives "", as for the root.
     */
    private static String getRelationEndSp(IRelation relation) throws StorageException {
        if (relation == null) return "";
        switch (relation.getEndSp()) {
            case COPY:
                ConceptType ct = relation.getEnd().getType();
                // A copy specifier is written only for axioms and sorts; nonterminals and terminal
                // values get no token.
                if (ct != ConceptType.NONTERMINAL && ct != ConceptType.TERMINAL_VALUE) {
                    return "~copy ";
                } else {
                    return "";
                }
            case COPY_MM:
                return "~copymm ";
            case EXACTLY_ONE:
                // Exactly-one is implied for sorts, so they get no token.
                if (relation.getEnd().getType() == ConceptType.TERMINAL_SORT) {
                    return "";
                } else {
                    return "~one ";
                }
            case EXACTLY_ONE_MM:
                return "~onemm ";
            case NOT_EMPTY_SET:
                return "~set ";
            case NOT_EMPTY_SET_MM:
                return "~setmm ";
            case NOT_EMPTY_TUPLE:
                return "~tuple ";
            case NOT_EMPTY_TUPLE_MM:
                return "~tuplemm ";
            case NOT_EMPTY_SEQ:
                return "~seq ";
            case NOT_EMPTY_SEQ_MM:
                return "~seqmm ";
            case NOT_EMPTY_SET_ALTERNATIVES:
                return "~alt ";
            case PROXY:
                return "~proxy ";
            default:
                throw new StorageException("Обнаружено отношение с неизвестным спецификатором");
        }
    }

    /**
     * Replaces each quote, apostrophe and backslash with a backslash escape sequence, e.g. a"b
     * becomes a\0x34b; a null input gives "".
     */
    private static String encodeSpecSymbols(String inStr) {
        String outStr = "";
        if (inStr != null) {
            for (int i = 0; i < inStr.length(); i++) {
                if (inStr.charAt(i) == '\"') {
                    outStr += "\\0x34";
                } else if (inStr.charAt(i) == '\'') {
                    outStr += "\\0x39";
                } else if (inStr.charAt(i) == '\\') {
                    outStr += "\\0x92";
                } else {
                    outStr += inStr.charAt(i);
                }
            }
        }
        return outStr;
    }

    //----auxiliary functions

    private static boolean needExportLink(long conceptId, long conceptIrId) throws StorageException {
        // A concept is written as a link when it belongs to another inforesource or already has
        // any entry in visitedConcepts, whatever the value.
        return (inforesourceId != conceptIrId) || visitedConcepts.containsKey(conceptId);
    }

    /**
     * Chooses the arrow token of a link; the generate arrow is used only for relations without
     * mustCreateLink whose proto end is iruoAlt or iruoSet.
     */
    private static String getLinkSymbol(IRelation relation) throws StorageException {
        IConcept protoEnd = relation.getProtoEnd();
        boolean isLinkByIRUO = protoEnd.is(iruoAlt) || protoEnd.is(iruoSet);
        return !relation.mustCreateLink() && isLinkByIRUO ? LINK_GENERATE_SYMBOL : LINK_ATTACH_SYMBOL;
    }

    /**
     * With targetRels true keeps relations whose proto end is neither iruoSet nor iruoAlt; with
     * false keeps only those, so each relation goes to exactly one of the two calls, with input
     * order kept.
     */
    private static IRelation[] extractOutcomingRelations(IRelation[] relations, boolean targetRels) throws StorageException {
        List<IRelation> rels = new ArrayList<IRelation>();
        for (IRelation rel : relations) {
            IConcept protoEnd = rel.getProtoEnd();
            boolean isMetaRelInIRUO = protoEnd.is(iruoSet) || protoEnd.is(iruoAlt);
            // The exclusive or selects the non-meta relations when targetRels is true and the meta
            // relations when it is false.
            if (targetRels ^ isMetaRelInIRUO) rels.add(rel);
        }
        return rels.toArray(new IRelation[rels.size()]);
    }
}
