/*
 * Builds a context-free grammar, wrapped in a CFLanguage, from a metagraph subtree in storage,
 * using a grammar inforesource for rules written by hand. getGrammar walks the subtree depth-first
 * through getRules. For each node, getRules either copies a written rule whose left part points at
 * the node (getRulesFromGrammar) or derives rules from the node's outgoing relations
 * (getRulesFromMetaGraph and addRule). For alternatives, hasLinkFromGrammarIr decides between the
 * two. The instance keeps state across these calls: a table that reuses one grammar element per
 * concept id or literal, the ordered list of concrete-syntax literals, the visited set and the
 * lexeme restrictions; static fields hold the grammar-language concepts that meta relations are
 * compared with.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Класс Organizer реализует методы получения граммматического описания метаграфов
 * по внутренней и внешней структурам соответствующих методов.
 */
public class Organizer {

    /**
     * Инфоресурс, описывающий язык описания грамматики.
     */
    private static IInforesourceInt grammarLanguageIr;

    /**
     * Описание концепта Правило для языка описания грамматики.
     */
    private static IConceptInt grammarLanguageRuleConcept;

    /**
     * Описание концепта Левая часть правила.
     */
    private static IConceptInt grammarLanguageRuleLeftPartConcept;

    /**
     * Описание концепта Вершина орграфа метаинформации.
     */
    private static IConceptInt grammarLanguageMetaGraphVertexConcept;

    /**
     * Описание концепта Спецвершина.
     */
    private static IConceptInt grammarLanguageSpecialVertexConcept;

    /**
     * Множество ID концептов, описываемых метаграфом.
     */
    private Set<Long> visitedConcepts;

    /**
     * ID инфоресурса грамматики, по которой идет формирование контекстно-свободной грамматики.
     */
    private long grammarIrId;

    /**
     * Конкретный синтаксис языка.
     */
    private Vector<String> concreteSyntaxList;

    /**
     * Таблица пар Концепт : Элемента грамматики. Служит исключительно для приведения
     * к "чистому" виду контекстно-свободной грамматики, а именно для уникальности
     * терминала либо нетерминала в ней (в рамках одного класса CFGrammer).
     */
    private Hashtable<String,CFLanguage.CFGrammar.Elem> conceptIdGrammarElementsTable;

    /**
     * Ограничения лексем.
     */
    private LexemRestrictions lexemRestrictions;

    /**
     * Конструктор класса Организатор...
     *
     * @exception StorkException
     * @exception StorageException
     */
    public Organizer(IInforesourceInt grammarInforesource) throws StorkException, StorageException {

        // A null resource and one whose root has no direct successors both count as an empty
        // grammar description and are rejected.
        if(grammarInforesource == null || grammarInforesource.getRoot().getDirectSuccessors().length == 0) {
            throw new StorkException("Описание грамматики не задано в Organizer.Organizer().");
        }

        // Only inforesources whose meta inforesource is the grammar-description language from the
        // static block are accepted; the left-part, vertex and special-vertex concepts that
        // getRules and hasLinkFromGrammarIr compare against belong to that language.
        if(!grammarInforesource.getMetaInforesource().is(grammarLanguageIr)) {
            throw new StorkException("Инфоресурс '" + FundUtils.getInforesourceFullOrShortName(grammarInforesource) +
                                     "' не является инфоресурсом, описывающим грамматику в Organizer.Organizer().");
        }

        // Only the id is kept: getGrammar reloads the inforesource by this id, and getRules and
        // hasLinkFromGrammarIr use it to test whether a relation starts inside this grammar.
        grammarIrId = grammarInforesource.getId();

        // These collections are created once per Organizer, and getGrammar clears only
        // visitedConcepts, so elements, literals and lexeme restrictions gathered by one
        // getGrammar call remain for the next.
        conceptIdGrammarElementsTable = new Hashtable<String,CFLanguage.CFGrammar.Elem>();
        concreteSyntaxList = new Vector<String>();
        lexemRestrictions = new LexemRestrictions();
        visitedConcepts = new HashSet<Long>();
    }

    /**
     * Статический блок...
     *
     * Инициализирует инфоресурс, описывающий язык описания грамматики,
     * и определенные его концепты для удобства дальнейшего доступа к ним.
     */
    static {
        // Resolves the language concepts by path once for the class; if storage throws, the fields
        // assigned after the failing call stay null.
        try {
            grammarLanguageIr = IacpaasToolboxImpl.get().storage().
                          getInforesource("Платформа IACPaaS / Редакторы и просмотрщики / Язык описания грамматик");

            // The rule concept is looked up first because the left-part, vertex and special-vertex
            // concepts are all found beneath it.
            grammarLanguageRuleConcept = grammarLanguageIr.getSuccessor("Правила / Правило");
            grammarLanguageRuleLeftPartConcept = grammarLanguageRuleConcept.getDirectSuccessor("Левая часть");
            // Both vertex concepts are direct successors of the right-part 'Элемент', so each
            // lookup goes through 'Правая часть / Элемент' first.
            grammarLanguageMetaGraphVertexConcept =
                grammarLanguageRuleConcept.getSuccessor("Правая часть / Элемент").getDirectSuccessor("Вершина орграфа метаинформации");
            grammarLanguageSpecialVertexConcept =
                grammarLanguageRuleConcept.getSuccessor("Правая часть / Элемент").getDirectSuccessor("Спецвершина");
        }
        catch(StorageException e) {
            // The exception is not rethrown, so the class still loads and a failure shows up only
            // as null fields.
            e.printStackTrace();
        }
    }

    /**
     * Получить граматику в соответствии с реализованным алгоритмом формирования КС-грамматики
     * по метаграфу конструкции.
     *
     * @param metaSubGraphRootConcept Корень поддерева метаинформации конструкции.
     *
     * @return <code>MethodResult</code>
     *
     * @exception StorkException
     */
    public MethodResult getGrammar(IConceptInt metaSubGraphRootConcept) throws StorkException, StorageException {

        CFLanguage.CFGrammar grammar = new CFLanguage.CFGrammar();

        // A root without direct successors is rejected just like a null one, so a leaf concept
        // cannot serve as the grammar root.
        if(metaSubGraphRootConcept == null || metaSubGraphRootConcept.getDirectSuccessors().length == 0) {
            throw new StorkException("Описание грамматики не задано в Organizer.getGrammar(IConceptInt).");
        }

        // Clearing the visited set and seeding it with the root means each concept reachable from
        // the root is processed at most once per call, and getRules cannot recurse back into the
        // root through a cycle.
        visitedConcepts.clear();
        visitedConcepts.add(metaSubGraphRootConcept.getId());

        // getRules fills grammar and, as a side effect, concreteSyntaxList, so the literal array
        // must be built only after it returns.
        getRules(metaSubGraphRootConcept, grammar);

        // Copies the literals in first-seen order; the list holds each literal once because every
        // addition checks contains first.
        String[] cs_str = new String[concreteSyntaxList.size()];
        int i = 0;

        for(String cs : concreteSyntaxList) {
            cs_str[i] = cs;
            i++;
        }

        // Restrictions come from the 'Лексические шаблоны' child of the grammar root; the local
        // name shadows the field, but getLexemRestrictions returns that same field object, so
        // repeated calls keep adding to it.
        LexemRestrictions lexemRestrictions = getLexemRestrictions(IacpaasToolboxImpl.get().storage().
            getInforesource(grammarIrId).getRoot().getDirectSuccessor("Лексические шаблоны"));

        CFLanguage lang = new CFLanguage(grammar, cs_str, lexemRestrictions);

        return new MethodResult(false, null, lang);
    }

    /**
     * Получить правила для описания грамматики с учетом разных вариантов реализации (или внешней формы).
     *
     * @param metaGraphConcept          Корень поддерева метаинформации.
     * @param          grammar Экземпляр класса CFGrammar с нетерминалом Program и множеством правил.
     */
    private void getRules(IConceptInt metaGraphConcept, CFLanguage.CFGrammar grammar)
                                                                       throws StorkException, StorageException {
        // ruleConcept defaults to the node itself and is replaced by the enclosing rule only when
        // a matching left part is found for a node that is not a set of alternatives.
        IConceptInt ruleConcept = metaGraphConcept;
        boolean ruleMatched = false;
        // For alternatives each outgoing relation later becomes its own rule, so the scan below
        // only records that some rule names this node as its left part and does not pick a rule.
        boolean isSetOfAlternatives = ConceptAndAttrUtils.isSetOfAlternatives(metaGraphConcept.getOutcomingRelations());
        IRelationInt inRelation;
        IConceptInt beginConcept;
        IConcept beginMetaConcept;

        // Looks for a relation into this node that starts in this grammar inforesource at a
        // concept whose meta is the rule's left part, meaning a rule written for this node; the
        // first such relation wins.
        for(IRelationInt incomingRelation : metaGraphConcept.getIncomingRelations(false)) {
            inRelation = incomingRelation;
            beginConcept = (IConceptInt)inRelation.getBegin();
            beginMetaConcept = inRelation.getMetaRelation().getBegin();

            if(beginConcept.getInforesource().is(grammarIrId) &&
               beginMetaConcept.is(grammarLanguageRuleLeftPartConcept)) {

                if(!isSetOfAlternatives) {
                    // The left part sits under the rule, so the rule is the nearest predecessor
                    // whose meta is the rule concept.
                    ruleConcept = beginConcept.getDirectPredecessorByMeta(grammarLanguageRuleConcept);
                }

                ruleMatched = true;
                break;
            }
        }

        // A matched node that is not a set of alternatives copies the written rule. Any other
        // nonterminal gets rules derived from its outgoing relations, and ruleMatched lets
        // alternatives still consult written rules. A terminal reaching this branch adds no rule,
        // but its children are still visited.
        if(ruleMatched && !isSetOfAlternatives) {
            getRulesFromGrammar(ruleConcept, metaGraphConcept, grammar);
        }
        else if(metaGraphConcept.isNonterminal()){
            getRulesFromMetaGraph(metaGraphConcept, isSetOfAlternatives, ruleMatched, grammar);
        }

        // Children are marked visited before the recursive call, so a cycle back to an already
        // visited node stops there; the walk is depth-first in getDirectSuccessors order.
        for(IConceptInt metaChildGraphConcept : metaGraphConcept.getDirectSuccessors()) {
            long metaChildGraphConceptId = metaChildGraphConcept.getId();

            if(!visitedConcepts.contains(metaChildGraphConceptId)) {
                visitedConcepts.add(metaChildGraphConceptId);
                getRules(metaChildGraphConcept, grammar);
            }
        }
    }

    /**
     * Получить правила для внешней формы реализации заданного нетерминала.
     *
     * @param metaGraphConcept Корень поддерева, покрывающего метаграф.
     * @param isSetOfAlternatives Является множеством альтернатив, или разнонаправленными стрелками,
     *        или одиночными стрелками.
     * @param ruleMatched Флаг поиска описания правила по соответствующей левой части.
     * @param grammar Контекстно-свободная грамматика.
     *
     * @exception StorkException
     * @exception StorageException
     */
    private void getRulesFromMetaGraph(IConceptInt metaGraphConcept, boolean isSetOfAlternatives, boolean ruleMatched,
                                       CFLanguage.CFGrammar grammar) throws StorkException, StorageException {
        // The left element is keyed by the concept id as a string, and getRulesFromGrammar uses
        // the same key form, so every rule with this concept on its left side shares one Elem
        // object.
        String leftPartConceptId = Long.toString(metaGraphConcept.getId());
        CFLanguage.CFGrammar.Elem ruleLeftElem = conceptIdGrammarElementsTable.get(leftPartConceptId);

        if(ruleLeftElem == null) {
            ruleLeftElem = createGrammarElement(metaGraphConcept);
            conceptIdGrammarElementsTable.put(leftPartConceptId, ruleLeftElem);
        }

        IRelationInt[] relsToRightPartConcepts = metaGraphConcept.getOutcomingRelations();
        Vector<CFLanguage.CFGrammar.Elem> ruleItems;
        CFLanguage.CFGrammar.Elem ruleElem;
        CFLanguage.CFGrammar.Rule rule;

        // Alternatives give one rule per outgoing relation: a node A with relations to B and C
        // yields A -> B and A -> C, unless a written rule covers an alternative.
        if(isSetOfAlternatives) {

            for(IRelationInt relToRightPartConcept : relsToRightPartConcepts) {

                if(ruleMatched) {
                    // Each left part pointing at this node is tried in turn, because several
                    // written rules may name the same node.
                    IConceptInt[] rulesLeftParts =
                        metaGraphConcept.getDirectPredecessorsByMeta(grammarLanguageRuleLeftPartConcept);
                    boolean foundRule = false;

                    for(IConceptInt ruleLeftPartConcept : rulesLeftParts) {
                        IConceptInt ruleConcept =
                            ruleLeftPartConcept.getDirectPredecessorByMeta(grammarLanguageRuleConcept);

                        // hasLinkFromGrammarIr checks whether this rule's right part refers to the
                        // alternative's target, directly or through a special vertex; the first
                        // rule that does is copied instead of the derived A -> target rule.
                        if(hasLinkFromGrammarIr(ruleConcept, relToRightPartConcept.getEnd(), true)) {
                            getRulesFromGrammar(ruleConcept, metaGraphConcept, grammar);
                            foundRule = true;
                            break;
                        }
                    }

                    if(!foundRule) {
                        addRule(ruleLeftElem, relToRightPartConcept, grammar);
                    }
                }
                else {
                    addRule(ruleLeftElem, relToRightPartConcept, grammar);
                }
            }
        }
        else {
            // A node that is not a set of alternatives becomes one sequence rule: its element
            // followed by one element per outgoing relation, in relation order. For example, A
            // with a list relation to B and a facultative one to C gives A -> B C, with B
            // enumerable and C facultative.
            ruleItems = new Vector<CFLanguage.CFGrammar.Elem>(); 
            ruleItems.addElement(ruleLeftElem);

            for(IRelationInt relToRightPartConcept : relsToRightPartConcepts) {
                // Right-hand elements here are created fresh rather than taken from the table, so
                // each one carries its own specifier flags.
                ruleElem = createGrammarElement(relToRightPartConcept.getEnd());
                RelationSpecifierType specifierType = relToRightPartConcept.getEndSp();
                ruleElem.setRelationSp(specifierType);

                // List, set and sequence specifiers all mark the element as enumerable;
                // facultative is checked separately, so one element can be both.
                if(RelationSpecifierType.isListSp(specifierType) ||
                   RelationSpecifierType.isSetSp(specifierType)  ||
                   RelationSpecifierType.isSeqSp(specifierType)) {
                    ruleElem.setEnumerable(true);
                }

                if(RelationSpecifierType.isFacultativeSp(specifierType)) {
                    ruleElem.setFacultative(true);
                }

                ruleItems.addElement(ruleElem);
            }

            // A derived sequence has no repeat delimiter, hence null.
            rule = new CFLanguage.CFGrammar.Rule(ruleItems, null);
            grammar.addRule(rule);
        }
    }

    /**
     * Получить правила для внутренней формы реализации нетерминала, заданного метаграфом.
     *
     * @param ruleConcept Правило.
     * @param metaGraphConcept Корень поддерева, покрывающего метаграф.
     * @param grammar Контекстно-свободная грамматика.
     *
     * @exception StorkException
     */
    private void getRulesFromGrammar(IConceptInt ruleConcept, IConceptInt metaGraphConcept,
                                     CFLanguage.CFGrammar grammar) throws StorkException, StorageException {
        // Builds one rule from its written description: the left element, then one element per
        // right-part 'Элемент' in stored order, chosen by the name of the meta end of that
        // element's first outgoing relation.
        Vector<CFLanguage.CFGrammar.Elem> ruleItems = new Vector<CFLanguage.CFGrammar.Elem>();
        // Only the first concept under 'Левая часть' is used as the left side; like in
        // getRulesFromMetaGraph, it is cached by its id.
        IConceptInt leftPartConcept =
            ruleConcept.getDirectSuccessor("Левая часть").getDirectSuccessors()[0];
        String leftPartConceptId = Long.toString(leftPartConcept.getId());
        CFLanguage.CFGrammar.Elem ruleElem = conceptIdGrammarElementsTable.get(leftPartConceptId);

        if(ruleElem != null) {
            ruleItems.addElement(ruleElem);
        }
        else {
            ruleElem = createGrammarElement(leftPartConcept);
            conceptIdGrammarElementsTable.put(leftPartConceptId, ruleElem);
            ruleItems.addElement(ruleElem);
        }

        // repeatDelimeter keeps the first delimiter found among enumerable elements, while
        // isRepeatDelimeterCompletive is overwritten by every delimiter found, so the rule gets
        // the completive flag of the last one.
        String repeatDelimeter = null;
        boolean isRepeatDelimeterCompletive = false;

        for(IConceptInt rightPartElement : ruleConcept.getDirectSuccessor("Правая часть").
                                           getDirectSuccessorsByMeta("Элемент")) {
            // Each right-part element needs at least one outgoing relation; only the first is
            // read.
            IRelationInt outRelation = rightPartElement.getOutcomingRelations()[0];
            IConceptInt end = (IConceptInt)outRelation.getEnd();
            IConcept metaEnd = outRelation.getMetaRelationEnd();

            // A concrete-syntax element is a literal terminal keyed in the table by its own text,
            // so equal literals across rules share one Elem; it is also recorded once in
            // concreteSyntaxList for the literal array built in getGrammar.
            if("Элемент конкретного синтаксиса".equals(metaEnd.getName())) {
                String concreteSyntaxElement = (String)end.getValue();
                ruleElem = conceptIdGrammarElementsTable.get(concreteSyntaxElement);

                if(ruleElem != null) {
                    ruleItems.addElement(ruleElem);
                }
                else {
                    // Literal terminals use sort 1 with terminal type 2 and no value type, unlike
                    // the terminal type 0 that createGrammarElement gives to terminals built from
                    // concepts.
                    ruleElem = new CFLanguage.CFGrammar.Elem(1, 2, null, concreteSyntaxElement, concreteSyntaxElement);
                    conceptIdGrammarElementsTable.put(concreteSyntaxElement, ruleElem);
                    ruleItems.addElement(ruleElem);
                }

                if((concreteSyntaxList.contains(concreteSyntaxElement)) == false) {
                    concreteSyntaxList.addElement(concreteSyntaxElement);
                }
            }
            else if("Вершина орграфа метаинформации".equals(metaEnd.getName())) {
                // The vertex reaches the metagraph concept through its 'Язык ИРУО' child; the
                // element for that concept is created fresh, not taken from the table.
                IConceptInt rightPartConcept = end.getDirectSuccessorByMeta("Язык ИРУО");
                ruleElem = createGrammarElement(rightPartConcept);
                ruleItems.addElement(ruleElem);

                // The specifier comes from the metagraph node's own relation to that concept,
                // skipping proxies; if the node has no such relation, no specifier flags are set
                // here.
                IRelation relToRightPartConcept = metaGraphConcept.getOutcomingRelationSkippingProxy(rightPartConcept);

                if(relToRightPartConcept != null) {
                    RelationSpecifierType specifierType = relToRightPartConcept.getEndSp();
                    ruleElem.setRelationSp(specifierType);

                    if(RelationSpecifierType.isListSp(specifierType) ||
                       RelationSpecifierType.isSetSp(specifierType)  ||
                       RelationSpecifierType.isSeqSp(specifierType)) {
                        ruleElem.setEnumerable(true);
                    }

                    if(RelationSpecifierType.isFacultativeSp(specifierType)) {
                            ruleElem.setFacultative(true);
                    }
                }

                // Only enumerable elements look for a delimiter under the vertex; a 'Завершающий'
                // child marks that delimiter as completive.
                if(ruleElem.isEnumerable()) {
                    IConceptInt repeatDelimeterConcept =
                        end.getDirectSuccessor("Разделитель повторяющихся элементов");

                    if(repeatDelimeterConcept != null) {
                        String concreteSyntaxElementDelimeter =
                            (String)repeatDelimeterConcept.getDirectSuccessorByMeta("Элемент конкретного синтаксиса").getValue();
                        isRepeatDelimeterCompletive =
                            repeatDelimeterConcept.getDirectSuccessor("Завершающий") != null;

                        if(repeatDelimeter == null) {
                            repeatDelimeter = concreteSyntaxElementDelimeter;
                        }

                        // The element gets its own delimiter and flag even when an earlier element
                        // has already fixed the rule-level delimiter.
                        ruleElem.setRepeatDelimeter(concreteSyntaxElementDelimeter);
                        ruleElem.setCompletive(isRepeatDelimeterCompletive);

                        // ruleElem is reused only to register the delimiter as a literal terminal
                        // in the table and in the literal list; the delimiter itself is not added
                        // to ruleItems.
                        ruleElem = conceptIdGrammarElementsTable.get(concreteSyntaxElementDelimeter);

                        if(ruleElem == null) {
                            ruleElem = new CFLanguage.CFGrammar.Elem(1, 2, null, concreteSyntaxElementDelimeter, concreteSyntaxElementDelimeter);
                            conceptIdGrammarElementsTable.put(concreteSyntaxElementDelimeter, ruleElem);
                        }

                        if((concreteSyntaxList.contains(concreteSyntaxElementDelimeter)) == false) {
                            concreteSyntaxList.addElement(concreteSyntaxElementDelimeter);
                        }
                    }
                }
            }
            else if("Спецвершина".equals(metaEnd.getName())) {
                // The special vertex's first child is the special concept; its target is either
                // its own first child or, when a 'Метапуть' child exists, the last concept on that
                // path.
                IConceptInt specialConcept = end.getDirectSuccessors()[0];
                String specialConceptName = specialConcept.getName();
                IConceptInt metaPathConcept = specialConcept.getDirectSuccessorByMeta("Метапуть");
                IConceptInt specialConceptRef;

                if(metaPathConcept == null) {
                    specialConceptRef = specialConcept.getDirectSuccessors()[0];
                }
                else {
                    IConceptInt[] metaPath = metaPathConcept.getDirectSuccessors();
                    specialConceptRef = metaPath[metaPath.length - 1];
                }

                // The element text joins both names: a special concept named X whose target is
                // named Y gives 'X (-> Y)'. Its concept id is the target's, not the special
                // concept's.
                String specialConceptRefNameOrValue = DataConverter.getConceptNameOrStringedValue(specialConceptRef);
                    ruleElem = new CFLanguage.CFGrammar.Elem(1, 0, ValueType.STRING, specialConceptName + " (-> " + specialConceptRefNameOrValue +
                                                             ")", specialConceptName + " (-> " + specialConceptRefNameOrValue + ")");
                    ruleElem.setConceptId(Long.toString(specialConceptRef.getId()));
                    ruleElem.setSpecialConcept(specialConcept);
                    ruleItems.addElement(ruleElem);
            }
        }

        // The rule stores the first delimiter found, or null when no enumerable element had one.
        CFLanguage.CFGrammar.Rule rule = new CFLanguage.CFGrammar.Rule(ruleItems, repeatDelimeter);
        rule.isCompletive = isRepeatDelimeterCompletive;
        grammar.addRule(rule);
  }

    /**
     * Сконструировать элемент грамматики. Является нетерминалом или терминалом и по нему аналогично.
     *
     * @param concept Описание концепта (экземпляр правой части, определяющий внутреннюю форму реализации,
     * или метаконцепт, определяющий метаграф, соответствующий внешней форме реализации).
     *
     * @return <code>Elem</code>
     *
     * @exception StorageException
     */
    private CFLanguage.CFGrammar.Elem createGrammarElement(IConcept concept) throws StorageException {
        // A nonterminal gets sort 0, terminal type -1 and no value type; a terminal gets sort 1,
        // terminal type 0 and the concept's own value type. Name and text are both the string
        // returned by DataConverter.getConceptNameOrStringedValue.
        boolean isNonterminal = concept.isNonterminal();
        int grammarElementSort = isNonterminal ? 0 : 1;
        int terminalType = -1;
        if(!isNonterminal) {
            terminalType = 0;
        }

        ValueType constantType = null;
        if(!isNonterminal) {
            constantType = concept.getValueType();
        }

        String conceptNameOrValue = DataConverter.getConceptNameOrStringedValue(concept);
        CFLanguage.CFGrammar.Elem ruleElem = new CFLanguage.CFGrammar.Elem(grammarElementSort, terminalType, constantType,
                                                            conceptNameOrValue, conceptNameOrValue);
        // The cast for the id requires an IConceptInt; every caller passes concepts taken from
        // relation ends or successors.
        ruleElem.setConceptId(Long.toString(((IConceptInt)concept).getId()));
        return ruleElem;
    }

    /**
     * Определение связи правила с правой частью.
     *
     * @param ruleConcept Правило, которое должно быть связано с правой частью, то есть ruleConcept -> rightPartConcept.
     * Концепт, описывающий правило в грамматическом инфоресурсе.
     * @param rightPartConcept Правая часть.
     * @param includeSpecial Признак поиска также со спецвершиной.
     *
     * @return <code>true</code>, если связь есть; иначе <code>false</code>.
     *
     * @exception StorageException
     */
    private boolean hasLinkFromGrammarIr(IConcept ruleConcept, IConcept rightPartConcept, boolean includeSpecial)
                                         throws StorageException {

        // Examines every relation that points at the target, looking for a right-part element of
        // ruleConcept inside this grammar; the first hit returns true.
        for(IRelationInt inRelation : ((IConceptInt)rightPartConcept).getIncomingRelations(false)) {
            IConceptInt beginConcept = (IConceptInt)inRelation.getBegin();
            IConceptInt beginMetaConcept = (IConceptInt)inRelation.getMetaRelation().getBegin();
            boolean isGrammarIrId = beginConcept.getInforesource().is(grammarIrId);

            // Direct case: a metagraph-vertex element of the grammar points straight at the
            // target, and its rule is found by going up through 'Элемент / Правая часть /
            // Правило'.
            if(isGrammarIrId && beginMetaConcept.is(grammarLanguageMetaGraphVertexConcept)) {
                IConcept ruleC = beginConcept.getPredecessorByMeta("Элемент / Правая часть / Правило");

                if(ruleC.is(ruleConcept)) {
                    return true;
                }
            }

            // Indirect case: a special vertex reaches the target through a helper concept named
            // 'Метапуть', '__DEF__', '__REF__' or '__DEFREF__'.
            if(includeSpecial) {
                String beginConceptName = DataConverter.getConceptNameOrStringedValue(beginConcept);

                if(ParamChecker.equalsToSome(beginConceptName,
                   new String[] { "Метапуть", "__DEF__", "__REF__", "__DEFREF__" })) {
                    // A 'Метапуть' begin lies one level further from the special vertex than the
                    // other helpers, so the concept and its meta both step up through their first
                    // incoming relation before the shared step below.
                    if("Метапуть".equals(beginConceptName)) {
                        beginMetaConcept = (IConceptInt)beginConcept.getIncomingRelations()[0].
                                           getMetaRelation().getBegin();
                        beginConcept = (IConceptInt)beginConcept.getIncomingRelations()[0].getBegin();
                    }

                    IConceptInt beginC = (IConceptInt)beginConcept.getIncomingRelations()[0].getBegin();
                    IConcept beginMetaC = beginMetaConcept.getIncomingRelations()[0].getBegin();

                    // isGrammarIrId was computed for the original begin concept, before any step
                    // up; the rule is then looked up from the special vertex as in the direct
                    // case.
                    if(isGrammarIrId && beginMetaC.is(grammarLanguageSpecialVertexConcept)) {
                        IConcept ruleC = beginC.getPredecessorByMeta("Элемент / Правая часть / Правило");

                        if(ruleC.is(ruleConcept)) {
                            return true;
                        }
                    }
                }
            }

        }

        return false;
    }

    /**
     * Добавить правило грамматики ruleLeftElem -> rightPartConcept.
     *
     * @param ruleLeftElem Экземпляр класса Elem - левая часть.
     * @param relToRightPartConcept Отношение к правой части.
     * @param grammar Грамматика, к которой добавляется правило.
     *
     * @exception StorkException
     * @exception StorageException
     */
    private void addRule(CFLanguage.CFGrammar.Elem ruleLeftElem, IRelation relToRightPartConcept,
                         CFLanguage.CFGrammar grammar)
                          throws StorkException, StorageException {

        // Builds the two-element rule left -> target for one alternative, with the target carrying
        // that relation's specifier flags; for example, a list relation to B gives A -> B with B
        // enumerable.
        Vector<CFLanguage.CFGrammar.Elem> ruleItems = new Vector<CFLanguage.CFGrammar.Elem>();
        ruleItems.addElement(ruleLeftElem);
        IConcept rightPartConcept = relToRightPartConcept.getEnd();

        CFLanguage.CFGrammar.Elem ruleRightElem = createGrammarElement(rightPartConcept);
        RelationSpecifierType specifierType = relToRightPartConcept.getEndSp();

        ruleRightElem.setRelationSp(specifierType);

        if(RelationSpecifierType.isListSp(specifierType)  ||
           RelationSpecifierType.isSetSp(specifierType)   ||
           RelationSpecifierType.isSeqSp(specifierType)) {
            ruleRightElem.setEnumerable(true);
        }

        if(RelationSpecifierType.isFacultativeSp(specifierType)) {
            ruleRightElem.setFacultative(true);
        }

        ruleItems.addElement(ruleRightElem);
        // A single alternative has no repeat delimiter, so null is passed.
        CFLanguage.CFGrammar.Rule rule = new CFLanguage.CFGrammar.Rule(ruleItems, null);
        grammar.addRule(rule);
    }

    /**
     * Получить наборы правил для лексических шаблонов.
     *
     * @param lexicalTemplates Лексические шаблоны.
     *
     * @exception StorageException
     */
    private LexemRestrictions getLexemRestrictions(IConceptInt lexicalTemplates)
      throws StorageException {
      // A missing 'Лексические шаблоны' node leaves the restrictions as they are.
      if (lexicalTemplates != null) {
        IConceptInt[] lexemTypes = lexicalTemplates.getDirectSuccessors();
        // Each child is matched by name to a lexeme kind, keyed 'String', 'Integer', 'Real' or
        // 'Id'; other names are ignored, and only the first template child's value is read, cast
        // to String.
        for (IConceptInt lexemType : lexemTypes) {
          IConceptInt[] lexemTypeTemplate;
          if ("Строковая константа".equals(lexemType.getName())) {
            lexemTypeTemplate = lexemType.getDirectSuccessors();
            if (lexemTypeTemplate.length > 0) {
              addLexemRestriction("String", (String) lexemTypeTemplate[0].
                                  getValue());
            }
          }
          else if ("Целочисленная константа".equals(lexemType.getName())) {
            lexemTypeTemplate = lexemType.getDirectSuccessors();
            if (lexemTypeTemplate.length > 0) {
              addLexemRestriction("Integer", (String) lexemTypeTemplate[0].
                                  getValue());
            }
          }
          else if ("Вещественная константа".equals(lexemType.getName())) {
            lexemTypeTemplate = lexemType.getDirectSuccessors();
            if (lexemTypeTemplate.length > 0) {
              addLexemRestriction("Real", (String) lexemTypeTemplate[0].
                                  getValue());
            }
          }
          else if ("Идентификатор".equals(lexemType.getName())) {
            lexemTypeTemplate = lexemType.getDirectSuccessors();
            if (lexemTypeTemplate.length > 0) {
              addLexemRestriction("Id", (String) lexemTypeTemplate[0].
                                  getValue());
            }
          }
        }
      }
      // Returns the shared field, so restrictions added by earlier calls stay in it.
      return lexemRestrictions;
    }

    /**
     * Добавить ограничение для лексемы.
     *
     * @param item Лексема, к которой добавляется ограничение.
     * @param restriction Текст ограничения.
     */
    private void addLexemRestriction(String item, String restriction) {

      // A StorkException from adding a restriction only prints its info, so that restriction is
      // dropped and the remaining templates are still processed.
      try {
        lexemRestrictions.addLexemRestriction(
            new LexemRestrictions.LexemRestriction(item, restriction));
      }
      catch(StorkException ex) {
        System.out.println(ex.getInfo());
      }
    }
}
