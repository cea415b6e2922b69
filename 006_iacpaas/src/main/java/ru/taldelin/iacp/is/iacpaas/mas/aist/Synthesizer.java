/*
 * Turns a subgraph of the knowledge base into text by walking it from its root under a
 * context-free grammar, and writes that text into a Word document built with Apache POI.
 * synthesize picks the grammar axiom and the root's meta-concept and hands them to
 * synthesizeConceptText, which finds the rules whose left side is the current grammar element,
 * matches their right sides against the concept's outgoing relations and recurses into matching
 * children. Literal terminals, leaf names and values, and list delimiters go at once into three
 * sinks: the whole-text buffer, the document run and the caller's per-concept buffer. A visited
 * set stops any concept from being expanded twice, and a per-concept text cache lets a concept met
 * again be written from its earlier text. The first nonterminal leaf found is kept as a warning
 * and reported as the description of a successful result.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * An instance is bound to one grammar and one subgraph root. Its document, text buffer, cache,
 * visited set and warning are fields shared by every recursive call, so what a call writes depends
 * on the order in which children were visited before it.
 */
public class Synthesizer {

    /**
     * The output document; synthesize returns this same object as its result data, so everything
     * written to textRegion ends up in it.
     */
    private XWPFDocument docx = new XWPFDocument();
    /**
     * Created once with the document; no other paragraph is created, so the whole synthesized text
     * forms this one paragraph.
     */
    private XWPFParagraph textParagraph = docx.createParagraph();
    /**
     * The single run that every piece of text is written to, in the same order as it is appended
     * to text.
     */
    private XWPFRun textRegion = textParagraph.createRun();
    /**
     * Plain-text copy of the whole output, built piece by piece alongside the run.
     */
    private StringBuilder text = new StringBuilder();

    /*
     * Соответствие идентификатора вершины базы знаний и ее фрагмента текста
     */
    private Map<Long, String> conceptTextMapping = new HashMap<Long, String>();

    /**
     * Supplies the grammar; the first right-side element of rule 0 is used as the start symbol.
     */
    private CFLanguage language;

    /**
     * Root of the subgraph to render; synthesize casts it to IConceptInt, so it must be one.
     */
    private IConcept subGraphRoot;

    /**
     * Ids of concepts already expanded. A child found here is not recursed into again but written
     * from conceptTextMapping, which also keeps cycles in the graph from looping.
     */
    private Set<Long> visitedConcepts;

    /**
     * Warning for the first nonterminal leaf found; later leaves do not overwrite it, and it stays
     * null when every nonterminal has children.
     */
    private String subGraphIncompletenessMessage;

    /**
     * Only stores the inputs; either may be null here, and synthesize rejects that before doing
     * any work.
     */
    public Synthesizer(CFLanguage language, IConcept subGraphRoot) {
        this.language = language;
        this.subGraphRoot = subGraphRoot;
        visitedConcepts = new HashSet<Long>();
        subGraphIncompletenessMessage = null;
    }

    /**
     * Checks both inputs, seeds the visited set with the root and starts recursion from the
     * grammar axiom and the root's meta-concept. An error result from the recursion is returned
     * unchanged; otherwise the result carries the incompleteness warning, if any, as its
     * description and the document as its data. Only the visited set is reset per call; the
     * document, text buffer and cache keep what earlier calls wrote.
     */
    public MethodResult synthesize() throws StorkException, StorageException {
        if (subGraphRoot == null)
            throw new StorkException("Не задан подграф для синтеза в Synthesizer.synthesize()");
        if (language == null)
            throw new StorkException("Грамматика не задана в Synthesizer.synthesize()");
        // The root is marked visited before recursion so that a relation leading back to it is
        // never expanded again; until the root's own text is cached at the very end, such a back
        // reference writes nothing.
        visitedConcepts.clear();
        visitedConcepts.add(((IConceptInt) subGraphRoot).getId());
        // The start symbol is taken from rule 0, so the grammar must list its start rule first.
        CFLanguage.CFGrammar.Elem grammarAxiom = language.grammar.getRule(0).getRightSideElement(0);
        IConcept subGraphMetaRoot = ((IConceptInt) subGraphRoot).getGenerator().getMetaConcept();
        MethodResult mr = synthesizeConceptText((IConceptInt) subGraphRoot, grammarAxiom, subGraphMetaRoot);
        if (mr.isError())
            return mr;
        return new MethodResult(false, mr.getDescription(), docx);
    }

    /**
     * Renders one concept under one grammar element, returns its text as the result data and
     * writes the same pieces to the shared sinks as it goes. Leaves are handled first; then
     * several rules are treated as alternatives chosen by the first child's meta-concept, while a
     * single rule drives a walk over the children reordered by that rule. Error results carry null
     * data, so callers check isError before reading getReturnData.
     */
    private MethodResult synthesizeConceptText(IConceptInt concept, CFLanguage.CFGrammar.Elem grammarElement, IConcept metaConcept) throws StorageException {
        MethodResult mr = null;
        // Text of this concept's subtree only; it becomes the return data and the cache entry,
        // while text and textRegion receive the same pieces at the same moment.
        StringBuilder subText = new StringBuilder();
        long conceptId = concept.getId();
        IRelationInt[] outRelations = concept.getOutcomingRelations();
        // Rules whose left side is the current grammar element; the number found selects the path
        // below: none is an error, one is case 2, several are alternatives.
        Vector<CFLanguage.CFGrammar.Rule> rules = language.grammar.getRulesByLeftSide(grammarElement);

        // A concept with no outgoing relations is a leaf. A nonterminal leaf is written by name
        // and reported as incomplete, and a terminal value with no rule is written by value; a
        // terminal value for which rules exist falls through to the rule handling with an empty
        // relation array.
        if (outRelations.length == 0) {
            if (ConceptType.TERMINAL_VALUE != concept.getType()) {
                String conceptName = concept.getName();
                text.append(conceptName).append(' ');
                subText.append(conceptName).append(' ');
                textRegion.setText(conceptName);
                textRegion.setText(" ");
                // Only the first incompleteness is recorded, and the result is still a success, so
                // synthesis continues past the gap and the caller still gets the leaf's name as
                // text.
                if (subGraphIncompletenessMessage == null)
                    subGraphIncompletenessMessage = "Обнаружена неполнота в подграфе с корневой вершиной '" + subGraphRoot.getName() + "' у нетерминальной вершины '" + conceptName + "' отсутствуют потомки";
                conceptTextMapping.put(conceptId, subText.toString());
                return new MethodResult(false, subGraphIncompletenessMessage, subText);
            } else {
                if (rules.size() == 0) {
                    String strConceptValue = DataConverter.getConceptStringedValue(concept);
                    text.append(strConceptValue).append(' ');
                    subText.append(strConceptValue).append(' ');
                    textRegion.setText(strConceptValue);
                    textRegion.setText(" ");
                    conceptTextMapping.put(conceptId, subText.toString());
                    return new MethodResult(false, null, subText);
                }
            }
        }
        // A StorkException thrown by the rule helpers is turned into an error result by the catch
        // at the end; a StorageException still propagates to the caller.
        try {
        /*
         * Случай 1:
         * Если не удалось найти правило грамматики с соответсвующей левой частью
         */
            if (rules.size() == 0)
                return new MethodResult(true, "Не удалось найти правило грамматики с левой частью '" + grammarElement.getValue() + "'", null);
        /*
         * Если найдено более одного правила грамматики с соответсвующей левой частью (альтернативные правила), 
         * то необходимо выбрать то, чья правая часть удовлетворяет связям подграфа по мета-концептам
         */
            if (rules.size() > 1) {
                // Alternatives are tried in grammar order; the first rule that accepts the first
                // child's meta-concept and makes at least one recursive or special call decides
                // the result.
                for (CFLanguage.CFGrammar.Rule rule : rules) {
                    // With no relations no alternative can be chosen, so the loop ends and the
                    // error after it is returned.
                    if (outRelations.length == 0)
                        break;
                    // Only the first child's meta-concept decides which alternative applies; the
                    // remaining children are then matched in storage order against the chosen
                    // rule.
                    IConcept endMetaConcept = outRelations[0].getMetaRelationEnd();
                    if (isApplicableAlternativeRule(endMetaConcept, rule)) {
                        int childCounter = 0;
                        // grammarElemCounter walks the rule's right side and childCounter walks
                        // the relations; the enumerable branch below steps grammarElemCounter back
                        // so that one element can consume several children.
                        for (int grammarElemCounter = 0; grammarElemCounter < rule.getRightSideLength(); ++grammarElemCounter) {
                            CFLanguage.CFGrammar.Elem rightSideGrammarElement = rule.getRightSideElement(grammarElemCounter);
                            // если тип текущего символа терминальный
                            if (rightSideGrammarElement.getTerminalType() == 2) {
                                // Literal terminals of the rule are written as their value
                                // followed by a space and consume no child.
                                text.append(rightSideGrammarElement.getValue()).append(' ');
                                subText.append(rightSideGrammarElement.getValue()).append(' ');
                                textRegion.setText(rightSideGrammarElement.getValue());
                                textRegion.setText(" ");
                            }
                            // если тип текущего символа нетерминальный (нетерминальное и терминальное не значение)
                            else {
                                // Children are used up: a missing optional element is skipped, a
                                // required one fails the whole synthesis with an error naming the
                                // concept, its meta-concept and the rule.
                                if (childCounter >= outRelations.length) {
                                    if (!rightSideGrammarElement.isFacultative())
                                        return new MethodResult(true, "Подграф с корневой вершиной '" + DataConverter.getConceptNameOrStringedValue(concept) + "' и метавершиной '" + DataConverter.getConceptNameOrStringedValue(metaConcept) + "' не соответствует правилу грамматики '" + rule + "'", null);
                                    continue;
                                }
                                IConcept endConcept = outRelations[childCounter].getEnd();
                                IConcept childMetaConcept = outRelations[childCounter].getMetaRelationEnd();
                                long endConceptId = ((IConceptInt) endConcept).getId();
                                // если имя прототипа грамматического элемента совпадает с именем метапонятия
                                if ((rightSideGrammarElement.getPrototypeName()).equals(DataConverter.getConceptNameOrStringedValue(childMetaConcept))) {
                                    // Marking before recursing means a cycle that leads back to
                                    // this child reaches the visited branch instead of looping.
                                    if (!visitedConcepts.contains(endConceptId)) {
                                        visitedConcepts.add(endConceptId);
                                        mr = synthesizeConceptText((IConceptInt) endConcept, rightSideGrammarElement, childMetaConcept);
                                        if (mr.isError())
                                            return mr;
                                        // The recursive call already wrote the child's text to
                                        // text and the run; only this concept's local buffer still
                                        // needs it.
                                        subText.append(mr.getReturnData().toString());
                                    } else {
                                        // Already visited: its cached text is repeated. A child
                                        // that is still being expanded higher up the stack has no
                                        // cache entry yet, so nothing is written for it.
                                        String cachedText = conceptTextMapping.get(endConceptId);
                                        if (cachedText != null) {
                                            text.append(cachedText);
                                            subText.append(cachedText);
                                            textRegion.setText(cachedText);
                                        }
                                    }
                                    // An enumerable element may consume several consecutive
                                    // children. Example with delimiter "," and relations a, b, c
                                    // where a and b share a meta-relation and c does not: a is
                                    // written, the neighbour test holds, grammarElemCounter steps
                                    // back and ", " is written; b is then matched by the same
                                    // element, c differs, so b gets a delimiter only if the
                                    // element is completive, and the walk moves to the next
                                    // element.
                                    if (rightSideGrammarElement.isEnumerable()) {
                                        // составляем разделитель для элементов перечисления
                                        String repeatDelimeter = rightSideGrammarElement.getRepeatDelimeter();
                                        // если в информативной части вершины существует следующий потомок
                                        if (childCounter + 1 < outRelations.length) {
                                            // Two neighbours count as one list when their
                                            // meta-relations satisfy is; that test is what makes
                                            // the element repeat for the next child.
                                            boolean isNeighboursHaveSameMeta = outRelations[childCounter].getMetaRelation().is(outRelations[childCounter + 1].getMetaRelation());
                                            if (isNeighboursHaveSameMeta)
                                                --grammarElemCounter;
                                            if (childCounter < (outRelations.length - 1))        // проверка на последнего потомка
                                                if (isNeighboursHaveSameMeta) {
                                                    // A non-empty delimiter gets a trailing space,
                                                    // matching the space written after every other
                                                    // piece; an empty delimiter adds nothing at all.
                                                    text.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                                    subText.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                                    textRegion.setText(repeatDelimeter);
                                                    textRegion.setText("".equals(repeatDelimeter) ? "" : " ");
                                                } else if (rightSideGrammarElement.isCompletive()) {
                                                    text.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                                    subText.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                                    textRegion.setText(repeatDelimeter);
                                                    textRegion.setText("".equals(repeatDelimeter) ? "" : " ");
                                                }
                                            // если в информативной части вершины отсутствует следующий потомок
                                        } else {
                                            // No children remain; a completive element still
                                            // writes its delimiter after the final item.
                                            if (rightSideGrammarElement.isCompletive()) {
                                                text.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                                subText.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                                textRegion.setText(repeatDelimeter);
                                                textRegion.setText("".equals(repeatDelimeter) ? "" : " ");
                                            }
                                        }
                                    }
                                    // The child is consumed only when it matched this element; in
                                    // the other branches it stays at childCounter for the next
                                    // element.
                                    ++childCounter;
                                } else if (isSpecialConcept(rightSideGrammarElement)) {
                                    // A special element resolves the child by reference or by its
                                    // parent; childCounter is not advanced, so the same child is
                                    // offered to the next element.
                                    mr = processSpecialConcept((IConceptInt) endConcept, childMetaConcept, concept, metaConcept, rightSideGrammarElement, rule);
                                    if (mr.isError())
                                        return mr;
                                    subText.append(mr.getReturnData().toString());
                                }
                            }
                        }
                        // mr is set only by a recursive or special call made for this rule. If
                        // none was made, for example when every matched child was already visited,
                        // the loop goes on to the next alternative with this rule's pieces already
                        // written to text and the run.
                        if (mr != null) {
                            if (mr.isError())
                                return mr;
                            else {
                                conceptTextMapping.put(conceptId, subText.toString());
                                return new MethodResult(false, subGraphIncompletenessMessage, subText);
                            }
                        }
                    }
                }
                // Reached when no alternative applied or none made a call; the result is an error
                // with null data.
                return new MethodResult(true, "Не найдено подходящее альтернативное правило для понятия '" + grammarElement.getValue() + "'", null);
            }
        /*
         * Случай 2:
         * Грамматика содержит ровно одно правило для понятия подграфа
         */
            // правило грамматики для грамматического элемента с определенной левой частью определяется однозначно
            CFLanguage.CFGrammar.Rule rule = rules.get(0);
            // Exactly one rule is left at this point, since zero and several rules returned above;
            // childCounter indexes the reordered array built next.
            int childCounter = 0;

            // переупорядочиваем исходящие связи в порядке, заданном правилом грамматики языка
            List<IRelationInt> orderedOutRelationsList = new ArrayList<IRelationInt>();
            // Reorders the children by the rule: for each non-literal element, the relations whose
            // meta matches the element are appended in element order. Plain elements collect by
            // prototype name, special elements other than __DEF__ by the name of their target
            // meta-concept, and __DEF__ elements collect nothing. Relations matching no element
            // are dropped, and a meta name shared by two elements is collected twice.
            for (int grammaElemCounter = 0; grammaElemCounter < rule.getRightSideLength(); ++grammaElemCounter) {
                CFLanguage.CFGrammar.Elem rightSideGrammarElement = rule.getRightSideElement(grammaElemCounter);
                // если тип грамматического символа нетерминальный
                if (rightSideGrammarElement.getTerminalType() != 2) {
                    if (!isSpecialConcept(rightSideGrammarElement)) {
                        Collections.addAll(orderedOutRelationsList, concept.getOutcomingRelationsByMeta(rightSideGrammarElement.getPrototypeName()));
                    } else {
                        IConceptInt specialConcept = rightSideGrammarElement.getSpecialConcept();
                        if (!"__DEF__".equals(DataConverter.getConceptNameOrStringedValue(specialConcept))) {
                            // A Метапуть successor, when present, lists a chain of meta-concepts;
                            // only its last node names the target, so the chain must not be empty.
                            IConceptInt metaPathConcept = specialConcept.getDirectSuccessorByMeta("Метапуть");
                            if (metaPathConcept == null) {
                                // Without a metapath the first direct successor of the special
                                // concept names the target meta-concept; that array must not be
                                // empty.
                                Collections.addAll(orderedOutRelationsList, concept.getOutcomingRelationsByMeta(DataConverter.getConceptNameOrStringedValue(specialConcept.getDirectSuccessors()[0])));
                            } else {
                                IConcept[] metaPath = metaPathConcept.getDirectSuccessors();
                                Collections.addAll(orderedOutRelationsList, concept.getOutcomingRelationsByMeta(DataConverter.getConceptNameOrStringedValue(metaPath[metaPath.length - 1])));
                            }
                        }
                    }
                }
            }
            // From here on outRelations is the reordered array, so childCounter counts positions
            // in rule order rather than storage order.
            outRelations = orderedOutRelationsList.toArray(new IRelationInt[orderedOutRelationsList.size()]);
            for (int grammarElemCounter = 0; grammarElemCounter < rule.getRightSideLength(); ++grammarElemCounter) {
                CFLanguage.CFGrammar.Elem rightSideGrammarElement = rule.getRightSideElement(grammarElemCounter);
                // если тип очередного символа правой части правила грамматики имеет терминальный тип
                if (rightSideGrammarElement.getTerminalType() == 2) {
                    text.append(rightSideGrammarElement.getValue()).append(' ');
                    subText.append(rightSideGrammarElement.getValue()).append(' ');
                    textRegion.setText(rightSideGrammarElement.getValue());
                    textRegion.setText(" ");
                } else {
                    // A child is still available at childCounter; otherwise the element is checked
                    // for being optional.
                    if (childCounter <= (outRelations.length - 1)) {
                        IConceptInt child = (IConceptInt) outRelations[childCounter].getEnd();
                        long childId = child.getId();
                        IConcept metaChild = outRelations[childCounter].getMetaRelationEnd();
                        // A child matches when its concept type fits both the element's sort and
                        // its terminal type and its meta-concept's name equals the prototype name;
                        // for example a TERMINAL_VALUE child needs sort 1, terminal type 0 and the
                        // same meta name.
                        if (equalsSort(child, rightSideGrammarElement) &&
                                equalsTerminalType(child, rightSideGrammarElement) &&
                                (DataConverter.getConceptNameOrStringedValue(metaChild)).equals(rightSideGrammarElement.getPrototypeName())) {
                            if (!visitedConcepts.contains(childId)) {
                                visitedConcepts.add(childId);
                                mr = synthesizeConceptText(child, rightSideGrammarElement, metaChild);
                                if (mr.isError())
                                    return mr;
                                else {
                                    subText.append(mr.getReturnData().toString());
                                }
                            } else {
                                String cachedText = conceptTextMapping.get(childId);
                                if (cachedText != null) {
                                    text.append(cachedText);
                                    subText.append(cachedText);
                                    textRegion.setText(cachedText);
                                }
                            }
                            // Same list handling as in the alternative branch: the element repeats
                            // while the next child shares the meta-relation, with delimiters
                            // written between items and, for completive elements, after the last
                            // one.
                            if (rightSideGrammarElement.isEnumerable()) {
                                // Составляем разделитель для элементов перечисления
                                String repeatDelimeter = rightSideGrammarElement.getRepeatDelimeter();
                                // если в информативной части вершины существует следующий потомок
                                if (childCounter + 1 < outRelations.length) {
                                    boolean isNeighboursHaveSameMeta = outRelations[childCounter].getMetaRelation().is(outRelations[childCounter + 1].getMetaRelation());
                                    if (isNeighboursHaveSameMeta)
                                        --grammarElemCounter;
                                    if (childCounter < (outRelations.length - 1)) {//проверка на последнего потомка
                                        if (isNeighboursHaveSameMeta) {
                                            text.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                            subText.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                            textRegion.setText(repeatDelimeter);
                                            textRegion.setText("".equals(repeatDelimeter) ? "" : " ");
                                        } else if (rightSideGrammarElement.isCompletive()) {
                                            text.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                            subText.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                            textRegion.setText(repeatDelimeter);
                                            textRegion.setText("".equals(repeatDelimeter) ? "" : " ");
                                        }
                                    }
                                } else {
                                    // если в информативной части вершины отсутствует следующий потомок
                                    if (rightSideGrammarElement.isCompletive()) {
                                        text.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                        subText.append(repeatDelimeter).append("".equals(repeatDelimeter) ? "" : " ");
                                        textRegion.setText(repeatDelimeter);
                                        textRegion.setText("".equals(repeatDelimeter) ? "" : " ");
                                    }
                                }
                            }
                            ++childCounter;
                        } else if (isSpecialConcept(rightSideGrammarElement)) {
                            // As in the alternative branch, the child is not consumed by a special
                            // element and stays at childCounter for the next element.
                            mr = processSpecialConcept(child, metaChild, concept, metaConcept, rightSideGrammarElement, rule);
                            if (mr.isError()) {
                                return mr;
                            }
                            subText.append(mr.getReturnData().toString());
                        } else if (!hasMatchedElement(metaChild, rule)) {
                            ++childCounter;
                            --grammarElemCounter;
                        }
                    } else {
                        // Проверка на опциональность
                        if (!rightSideGrammarElement.isFacultative())
                            return new MethodResult(true, "Подграф с корневой вершиной '" + DataConverter.getConceptNameOrStringedValue(concept) + "' и метавершиной '" + DataConverter.getConceptNameOrStringedValue(metaConcept) + "' не соответствует правилу грамматики '" + rule + "'", null);
                    }
                }
            }
            // The concept is cached only on success, after its whole subtree has been written,
            // which is why a back reference into an unfinished concept finds no entry.
            conceptTextMapping.put(conceptId, subText.toString());
            return new MethodResult(false, subGraphIncompletenessMessage, subText);
        } catch (StorkException e) {
            // The exception's info becomes the error description; text already written to the run
            // and to text before the failure stays there.
            return new MethodResult(true, "В процессе синтеза текста сгенерировано исключение: '" + e.getInfo() + "'", null);
        }
    }

    /**
     * Matches the concept type against the element's sort: NONTERMINAL or ROOT need sort 0,
     * TERMINAL_VALUE needs sort 1, and any other combination gives false.
     */
    private boolean equalsSort(IConcept concept, CFLanguage.CFGrammar.Elem grammarElement) throws StorageException {
        ConceptType conceptType = concept.getType();
        int sort = grammarElement.getSort();
        return (((conceptType == ConceptType.NONTERMINAL || conceptType == ConceptType.ROOT) && sort == 0) || (conceptType == ConceptType.TERMINAL_VALUE && sort == 1));
    }

    /**
     * Same pattern for the terminal type: NONTERMINAL or ROOT need -1 and TERMINAL_VALUE needs 0.
     * Literal elements, whose terminal type is 2, never match a concept here.
     */
    private boolean equalsTerminalType(IConcept concept, CFLanguage.CFGrammar.Elem grammarElement) throws StorageException {
        ConceptType conceptType = concept.getType();
        int terminalType = grammarElement.getTerminalType();
        return (((conceptType == ConceptType.NONTERMINAL || conceptType == ConceptType.ROOT) && terminalType == -1) || (conceptType == ConceptType.TERMINAL_VALUE && terminalType == 0));
    }

    /**
     * An element is special when the grammar attached a special concept to it; that concept's name
     * and successors then drive processSpecialConcept and the relation ordering in case 2.
     */
    private boolean isSpecialConcept(CFLanguage.CFGrammar.Elem grammarElement) {
        return !(grammarElement.getSpecialConcept() == null);
    }

    /**
     * True only for an element whose special concept is named __DEF__; an element without a
     * special concept gives false.
     */
    private boolean isDEF(CFLanguage.CFGrammar.Elem grammarElement) throws StorageException {
        IConceptInt specialConcept = grammarElement.getSpecialConcept();
        if (specialConcept != null) {
            return "__DEF__".equals(DataConverter.getConceptNameOrStringedValue(specialConcept));
        }
        return false;
    }

    /**
     * Resolves a special element against a child. The target meta-concept is the last node of the
     * special concept's Метапуть successor if there is one, otherwise its first direct successor.
     * If the child's meta-concept is the target and the special concept is __REF__ or __DEFREF__,
     * the child's name or value is written and the child is not expanded. Otherwise, if the
     * parent's meta-concept is the target, the parent's name or value is written; if neither
     * holds, an error is returned. Nothing written here goes into conceptTextMapping.
     */
    private MethodResult processSpecialConcept(IConceptInt concept, IConcept metaConcept, IConcept parentConcept, IConcept parentMetaConcept, CFLanguage.CFGrammar.Elem grammarElement, CFLanguage.CFGrammar.Rule rule) throws StorageException {
        StringBuilder subText = new StringBuilder();
        IConceptInt specialConcept = grammarElement.getSpecialConcept();
        // A null lookup selects the branch that uses the first direct successor as the target.
        IConceptInt metaPathConcept = specialConcept.getDirectSuccessorByMeta("Метапуть");

        if (metaPathConcept == null) {
            if (metaConcept.is(specialConcept.getDirectSuccessors()[0]) && ParamChecker.equalsToSome(DataConverter.getConceptNameOrStringedValue(specialConcept), new String[]{"__REF__", "__DEFREF__"})) {
                String strConceptNameOrValue = DataConverter.getConceptNameOrStringedValue(concept);
                text.append(strConceptNameOrValue).append(' ');
                subText.append(strConceptNameOrValue).append(' ');
                textRegion.setText(strConceptNameOrValue);
                textRegion.setText(" ");
                if (concept.getOutcomingRelations().length == 0) {
                    return new MethodResult(false, subGraphIncompletenessMessage, subText);
                }
                long conceptId = concept.getId();
                if (!visitedConcepts.contains(conceptId)) {
                    if (!ParamChecker.equalsToSome(DataConverter.getConceptNameOrStringedValue(specialConcept), new String[]{"__REF__", "__DEFREF__"})) {
                        visitedConcepts.add(conceptId);
                        return synthesizeConceptText(concept, grammarElement, metaConcept);
                    } else {
                        return new MethodResult(false, subGraphIncompletenessMessage, subText);
                    }
                } else {
                    return new MethodResult(false, subGraphIncompletenessMessage, subText);
                }
            } else {
                // The child is not the referenced meta-concept, so the element is resolved against
                // the parent instead; the parent's name or value is written once for each such
                // element.
                if (parentMetaConcept.is(specialConcept.getDirectSuccessors()[0])) {
                    String strConceptNameOrValue = DataConverter.getConceptNameOrStringedValue(parentConcept);
                    text.append(strConceptNameOrValue).append(' ');
                    subText.append(strConceptNameOrValue).append(' ');
                    textRegion.setText(strConceptNameOrValue);
                    textRegion.setText(" ");
                    return new MethodResult(false, subGraphIncompletenessMessage, subText);
                } else {
                    return new MethodResult(true, "Подграф с корневой вершиной '" + DataConverter.getConceptNameOrStringedValue(parentConcept) + "' и метавершиной '" + DataConverter.getConceptNameOrStringedValue(parentMetaConcept) + "' не соответствует правилу грамматики '" + rule + "'", null);
                }
            }
        } else {
            // Same two cases as the branch above, with the metapath's last node as the target
            // meta-concept; the path must have at least one node.
            IConcept[] metaPath = metaPathConcept.getDirectSuccessors();
            if (metaConcept.is(metaPath[metaPath.length - 1]) && ParamChecker.equalsToSome(DataConverter.getConceptNameOrStringedValue(specialConcept), new String[]{"__REF__", "__DEFREF__"})) {
                String strConceptNameOrValue = DataConverter.getConceptNameOrStringedValue(concept);
                text.append(strConceptNameOrValue).append(' ');
                subText.append(strConceptNameOrValue).append(' ');
                textRegion.setText(strConceptNameOrValue);
                textRegion.setText(" ");
                if (concept.getOutcomingRelations().length == 0) {
                    return new MethodResult(false, subGraphIncompletenessMessage, subText);
                }
                long conceptId = concept.getId();
                if (!visitedConcepts.contains(conceptId)) {
                    if (!ParamChecker.equalsToSome(DataConverter.getConceptNameOrStringedValue(specialConcept), new String[]{"__REF__", "__DEFREF__"})) {
                        visitedConcepts.add(conceptId);
                        return synthesizeConceptText(concept, grammarElement, metaConcept);
                    } else {
                        return new MethodResult(false, subGraphIncompletenessMessage, subText);
                    }
                } else {
                    return new MethodResult(false, subGraphIncompletenessMessage, subText);
                }
            } else {
                if (parentMetaConcept.is(metaPath[metaPath.length - 1])) {
                    String strConceptNameOrValue = DataConverter.getConceptNameOrStringedValue(parentConcept);
                    text.append(strConceptNameOrValue).append(' ');
                    subText.append(strConceptNameOrValue).append(' ');
                    textRegion.setText(strConceptNameOrValue);
                    textRegion.setText(" ");
                    return new MethodResult(false, subGraphIncompletenessMessage, subText);
                } else {
                    return new MethodResult(true, "Подграф с корневой вершиной '" + DataConverter.getConceptNameOrStringedValue(parentConcept) + "' и метавершиной '" + DataConverter.getConceptNameOrStringedValue(parentMetaConcept) + "' не соответствует правилу грамматики '" + rule + "'", null);
                }
            }
        }
    }

    /**
     * Reports whether any non-literal element of the rule accepts the given meta-concept: a plain
     * element when its prototype name equals the meta-concept's name, a special element when the
     * meta-concept satisfies is with the special's target. It checks acceptance of this one
     * meta-concept only, not whether the remaining children fit the rule.
     */
    private boolean isApplicableAlternativeRule(IConcept metaConcept, CFLanguage.CFGrammar.Rule rule) throws StorageException, StorkException {
        for (int grammaElemCounter = 0; grammaElemCounter < rule.getRightSideLength(); ++grammaElemCounter) {
            CFLanguage.CFGrammar.Elem rightSideGrammarElement = rule.getRightSideElement(grammaElemCounter);
            if (rightSideGrammarElement.getTerminalType() != 2) {
                if (!isSpecialConcept(rightSideGrammarElement)) {
                    if (rightSideGrammarElement.getPrototypeName().equals(DataConverter.getConceptNameOrStringedValue(metaConcept))) {
                        return true;
                    }
                } else {
                    IConceptInt specialConcept = rightSideGrammarElement.getSpecialConcept();
                    IConceptInt metaPathConcept = specialConcept.getDirectSuccessorByMeta("Метапуть");
                    if (metaPathConcept == null) {
                        if (metaConcept.is(specialConcept.getDirectSuccessors()[0])) {
                            return true;
                        }
                    } else {
                        IConcept[] metaPath = metaPathConcept.getDirectSuccessors();
                        if (metaConcept.is(metaPath[metaPath.length - 1])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Narrower than isApplicableAlternativeRule: only plain elements count, matched by prototype
     * name. Case 2 uses a false result to skip a child that no plain element of the rule could
     * consume.
     */
    private boolean hasMatchedElement(IConcept metaConcept, CFLanguage.CFGrammar.Rule rule) throws StorageException, StorkException {
        for (int grammaElemCounter = 0; grammaElemCounter < rule.getRightSideLength(); ++grammaElemCounter) {
            CFLanguage.CFGrammar.Elem rightSideGrammarElement = rule.getRightSideElement(grammaElemCounter);
            if (rightSideGrammarElement.getTerminalType() != 2) {
                if (!isSpecialConcept(rightSideGrammarElement)) {
                    if (rightSideGrammarElement.getPrototypeName().equals(DataConverter.getConceptNameOrStringedValue(metaConcept))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Writes the cache to standard output, one line per cached concept id looked up through the
     * storage, followed by the text it produced; lines come in HashMap order.
     */
    private void printConceptTextMapping() throws StorageException {
        for (Map.Entry<Long, String> entry : conceptTextMapping.entrySet()) {
            System.out.println(IacpaasToolboxImpl.get().storage().getConcept(entry.getKey()) + " -> " + entry.getValue());
        }
    }
}
