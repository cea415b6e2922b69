/*
 * Holds a context-free grammar together with a set of concrete-syntax words and lexeme
 * restrictions, and rewrites the grammar's rules into simpler forms. A rule is built from a vector
 * of Elem objects: the first item becomes the left side and the rest the right side. Rule 0 is a
 * synthetic start rule whose right side receives the left side of the first rule added after it.
 * Each rewrite pass adds and removes rules in the same Vector it iterates over, so after every
 * change it stops and rescans the list from the start. The constructor already removes proxy
 * elements; the public methods delegate to the grammar's enumerable and facultative passes. Those
 * passes put the same Elem objects into several rules, so a flag changed on one element shows up
 * in every rule that holds it.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.Hashtable;
import java.util.Vector;

import ru.taldelin.iacp.is.iacpaas.mas.aist.utils.AistHelper;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;

/**
 * Оболочка, инкапсулирующая объекты граммматики языка, используемого агентом
 * и объекта ограничений на лексемы
 */
public class CFLanguage {

    /**
     * Keeps the rule list and per-name counters for generated nonterminals, and carries out the
     * rewrite passes that the outer class exposes.
     */
    public static class CFGrammar {

        /**
         * A grammar symbol: its sort separates nonterminals from terminals, terminalType refines
         * terminals, and relSp marks proxies; the other flags drive the rewrite passes and the
         * rule printout.
         */
        public static class Elem {

            /**
             * Either GrammElementSortNonTerminal or GrammElementSortTerminal.
             */
            int sort;
            int terminalType; // используется только для терминальных элементов
            ValueType constantType; // используется только для терминальных элементов-констант
            String value; // для терминалов хранятся собственно значения либо значения идентификаторов
            private String prototypeName; // имя концепта-прототипа пополняемой онтологии (используется только для нетерминального элемента)
            boolean isEnumerable; // если элемент может повторяться в правиле, то за ним обязательно следует разделитель
            private String repeatDelimeter;
            boolean isCompletive; // элемент используется системой "Агент", а не системой генерации лексем
            boolean isFacultative; // элемент может отсутствовать (т.е. ему можно также сопоставить пустую строку)
            boolean isAuxiliary; // означает, что данный нетерминальный элемент используется в правиле только для более
                          // удобной группировки элементов (для нетерминалов имеет значение для всех видов разбора,
                          // а для терминалов только для свободного), чтобы последующая внешняя обработка воспринимала
                          // все составные элементы данной группы как сопоставленные одному элементу,
                          // который соответствует собственно данной группе
            IConceptInt specialConcept; // концепт , в который оборачиваются элементы с признаком specific,
                                        // используется только для аналитического разбора

            String conceptId; // используется совместно с specialConcept
            /**
             * When equal to RelationSpecifierType.PROXY, the element is a proxy and is replaced by
             * the right sides of the rules whose left side has the same conceptId.
             */
            RelationSpecifierType relSp;


            // sort == GrammElementSortNonTerminal -> {nonterminal, nonterminal proxy}
            // sort == GrammElementSortTerminal -> {terminal, terminal proxy}

            Elem(int sort, int terminalType, ValueType constantType, String value, String prototypeName) {
                // Only the identity fields are set here; every flag starts as false and
                // repeatDelimeter, conceptId, specialConcept and relSp start as null, to be filled
                // in by setters.
                this.sort = sort;
                this.terminalType = terminalType;
                this.value = value;
                this.constantType = constantType;
                this.prototypeName = prototypeName;
            }

            public int getSort() {
                return sort;
            }

            int getTerminalType() {
                return terminalType;
            }

            public ValueType getConstantType() {
                return constantType;
            }

            public String getValue() {
                return value;
            }

            /**
             * Structural comparison used by Rule.equals: sort, terminal type, constant type and
             * value must match, and conceptId is compared only when both sides have one. The
             * enumerable, facultative, auxiliary and completive flags are not compared, so
             * elements differing only in those count as equal.
             */
            boolean isEquals(Elem elem) {
                boolean res = true;
                if (sort != elem.sort ||
                        terminalType != elem.terminalType ||
                        constantType != elem.constantType ||
                        !value.equals(elem.value))
                    res = false;
                else
                    if (conceptId != null && elem.conceptId != null)
                        res = conceptId.equals(elem.conceptId);
                return res;
            }

            public String getPrototypeName() {
                return prototypeName;
            }

            boolean isEnumerable() {
                return isEnumerable;
            }

            void setEnumerable(boolean enumerable) {
                isEnumerable = enumerable;
            }

            /**
             * A missing delimiter reads as an empty string, so callers never get null from here.
             */
            String getRepeatDelimeter() {
                if (repeatDelimeter == null)
                    return "";
                else
                    return repeatDelimeter;
            }

            /**
             * Null is stored as an empty string, which keeps the field consistent with what the
             * getter returns.
             */
            void setRepeatDelimeter(String repeatDelimeter) {
                if (repeatDelimeter == null)
                    repeatDelimeter = "";
                this.repeatDelimeter = repeatDelimeter;
            }

            boolean isCompletive() {
                return isCompletive;
            }

            void setCompletive(boolean completive) {
                isCompletive = completive;
            }

            boolean isFacultative() {
                return isFacultative;
            }

            void setFacultative(boolean facultative) {
                isFacultative = facultative;
            }

            /**
             * Compares by identity against the enum constant, so a null relSp means the element is
             * not a proxy.
             */
            boolean isProxy() {
                return RelationSpecifierType.PROXY == relSp;
            }

            boolean isAuxiliary() {
                return isAuxiliary;
            }

            void setAuxiliary() {
                isAuxiliary = true;
            }

            IConceptInt getSpecialConcept() {
                return specialConcept;
            }

            void setSpecialConcept(IConceptInt specialConcept) {
                this.specialConcept = specialConcept;
            }

            public String getConceptId() {
                return conceptId;
            }

            void setConceptId(String conceptId) {
                this.conceptId = conceptId;
            }

            RelationSpecifierType getRelationSp() {
                return relSp;
            }


            void setRelationSp(RelationSpecifierType relSp) {
                this.relSp = relSp;
            }

            /**
             * Debug form listing the value and all flags; null fields print as "null".
             */
            public String toString() {
                StringBuilder strElem = new StringBuilder();
                strElem.append("{'").append(value).
                        append("', conceptId='").append(conceptId).
                        append("', prototype='").append(prototypeName).
                        append("', specialConcept=").append(specialConcept).
                        append(", isEnumerable=").append(isEnumerable()).
                        append(", repeatDelimeter='").append(repeatDelimeter).
                        append("', isCompletive=").append(isCompletive).
                        append(", isFacultative=").append(isFacultative()).
                        append(", isAuxiliary='").append(isAuxiliary).
                        append("'}");

                return strElem.toString();
            }

        }

        /**
         * One production: a left-side element and an ordered right side. isEnumerable and
         * repeatDelimeter describe the rule as a whole and are set or cleared together.
         */
        static class Rule {

            private Elem leftSide;
            private Vector<Elem> rightSide;
            boolean isEnumerable; // если элемент может повторяться в правиле, то за ним обязательно следует разделитель
            String repeatDelimeter;
            boolean isCompletive; // правило используется после разбора цепочки, а не при генерации лексем

            /**
             * The first item becomes the left side and the rest the right side; an empty list
             * leaves both null, which getRightSideLength reports as -1.
             */
            Rule(Vector<Elem> ruleItems, String repeatDelimeter) {
                this.repeatDelimeter = repeatDelimeter;
                // A rule counts as enumerable exactly when a delimiter is given, even an empty
                // one; transformEnumerableRules relies on this by passing the element's delimiter,
                // which is never null.
                this.isEnumerable = (repeatDelimeter != null);
                if (ruleItems.size() > 0) {
                    leftSide = ruleItems.get(0);
                    rightSide = new Vector<Elem>();
                    for (int i = 1; i < ruleItems.size(); i++) {
                        rightSide.addElement(ruleItems.get(i));
                    }
                } else {
                    leftSide = null;
                    rightSide = null;
                }
            }

            /**
             * Unlike Elem.getRepeatDelimeter, a missing delimiter is an error here, so the two
             * transformation passes that read the rule's delimiter throw when an enumerable
             * element sits in a rule built without one.
             */
            String getRepeatDelimeter() throws StorkException {
                if (repeatDelimeter == null) {
                    throw new StorkException("CFGrammar.Rule.getRepeatDelimeter(): отсутствует разделитель перечислимых элементов в правиле " + "'" + this + "'");
                }
                return repeatDelimeter;
            }

            Elem getRightSideElement(int index) throws StorkException {
                if ((index < 0) || (index > rightSide.size()-1)) {
                    throw new StorkException("CFGrammar.Rule.getRightSideElement(): у правила " + "'" + this + "'" + " в правой части отсутствует элемент с номером " + index);
                } else {
                    return rightSide.get(index);
                }
            }

            /**
             * Returns -1 rather than 0 for a rule built from an empty item list, so addRule's
             * empty-right-side check does not catch such a rule.
             */
            int getRightSideLength() {
                if (rightSide != null) return rightSide.size();
                else return -1;
            }

            Elem getLeftSide() {
                return leftSide;
            }

            /**
             * Prints the rule in a compact notation: "*" after an auxiliary nonterminal, "?" after
             * a facultative element, "[...]" around a proxy nonterminal, and "{delimiter element}"
             * around an enumerable one. For example, an enumerable facultative B with delimiter
             * "," prints as "{, B? } ".
             */
            public String toString() {

                StringBuilder strRule = new StringBuilder();

                strRule.append(this.leftSide.value).append((this.leftSide.isAuxiliary()) ? "*" : "").append(" -> ");
                String facultativeSymbol = "";
                String enumerableOpenSymbol = "";
                String enumerableCloseSymbol = "";
                String repeatDelimiterSymbol = "";
                String proxyOpenSymbol = "";
                String proxyCloseSymbol = "";

                for (Elem elem : rightSide) {
                    // The markers are reset for each element so one element's flags do not leak
                    // into the next.
                    facultativeSymbol = "";
                    enumerableOpenSymbol = "";
                    enumerableCloseSymbol = "";
                    repeatDelimiterSymbol = "";
                    proxyOpenSymbol = "";
                    proxyCloseSymbol = "";

                    if (elem.isEnumerable()) {
                        enumerableOpenSymbol = "{";
                        enumerableCloseSymbol = "}";
                        repeatDelimiterSymbol = elem.getRepeatDelimeter();
                    }
                    if (elem.isFacultative()) {
                        facultativeSymbol = "?";
                    }
                    if (elem.sort == GrammElementSortNonTerminal) {
                        if (elem.isProxy()) {
                            proxyOpenSymbol = "[";
                            proxyCloseSymbol = "]";
                        }
                        strRule.append(enumerableOpenSymbol).
                                append(repeatDelimiterSymbol).
                                append("".equals(repeatDelimiterSymbol) ? "" : " ").
                                append(proxyOpenSymbol).
                                append(elem.value).
                                append((elem.isAuxiliary()) ? "*" : "").
                                append(proxyCloseSymbol).
                                append(facultativeSymbol).
                                append((("".equals(facultativeSymbol)) || ("".equals(enumerableCloseSymbol))) ? "" : " ").
                                append(enumerableCloseSymbol).
                                append(" ");
                    } else if (elem.terminalType != CFLanguage.TerminalTypeId) {
                        strRule.append(enumerableOpenSymbol).
                                append(repeatDelimiterSymbol).
                                append("".equals(repeatDelimiterSymbol) ? "" : " ").
                                append(elem.value).
                                append(facultativeSymbol).
                                append((("".equals(facultativeSymbol)) || ("".equals(enumerableCloseSymbol))) ? "" : " ").
                                append(enumerableCloseSymbol).
                                append(" ");
                    } else {
                        // Identifier terminals print as the placeholder Id instead of their value,
                        // and their flags are not shown.
                        strRule.append("Id").append(" ");
                    }
                }
                return strRule.toString();
            }

            /**
             * Structural equality used by getRuleIndex and removeRule(Rule). It compares the right
             * sides element by element with isEquals and then the left sides, and it compares
             * delimiters only when both rules are enumerable.
             */
            public boolean equals(Object otherRule) {
                if (this == otherRule) return true;
                if (otherRule == null || getClass() != otherRule.getClass()) return false;
                Rule rule = (Rule) otherRule;
                // A length mismatch returns early, which also keeps the index-based loop below
                // within both right sides.
                if (getRightSideLength() != rule.getRightSideLength()) return false;
                try {
                    for (int i=0; i<rightSide.size(); i++) {
                        if (!getRightSideElement(i).isEquals(rule.getRightSideElement(i)))
                            return false;
                    }
                    if ((isEnumerable) && (rule.isEnumerable))
                        return leftSide.isEquals(rule.getLeftSide()) && getRepeatDelimeter().equals(rule.getRepeatDelimeter());
                    else
                        return leftSide.isEquals(rule.getLeftSide());
                } catch (StorkException ex) {
                    // The indexed access cannot go out of range after the length check, and
                    // getRepeatDelimeter is reached only when both rules are enumerable, so the
                    // checked exception is rethrown unchecked to fit the equals signature.
                    throw new RuntimeException(ex);
                }
            }
        }


        /**
         * Index 0 always holds the synthetic start rule created by the constructor; the rewrite
         * passes add new rules at the end and remove rules by index or by structural equality.
         */
        private Vector<Rule> rules;
        /**
         * Maps a base name to the last number handed out for it by getUniqueGrammarElementName.
         */
        private Hashtable<String, Integer> elementCountersTable;

        /**
         * Creates the grammar with only rule 0, whose left side is a nonterminal with conceptId
         * "0" and whose right side is still empty.
         */
        CFGrammar() throws StorkException {
            rules = new Vector<Rule>();
            elementCountersTable = new Hashtable<String, Integer>();

            Vector<CFLanguage.CFGrammar.Elem> rule0Items = new Vector<CFLanguage.CFGrammar.Elem>();
            // The value comes from AistHelper.generateRandomString(); no prototype name is set, so
            // rule 0 does not correspond to a concept of the ontology being filled.
            CFLanguage.CFGrammar.Elem rule0LeftPart = new CFLanguage.CFGrammar.Elem(GrammElementSortNonTerminal, TerminalTypeUndefined, null, AistHelper.generateRandomString(), null);
            rule0LeftPart.setConceptId("0");
            rule0Items.addElement(rule0LeftPart);
            Rule rule0 = new Rule(rule0Items, null);
            rules.addElement(rule0);
        }

        /**
         * The count includes the synthetic rule 0.
         */
        public int size() {
            return rules.size();
        }

        Rule getRule(int index) throws StorkException {
            if (rules.size() == 0) {
                throw new StorkException("CFGrammar.getRule(): грамматика не содержит ни одного правила");
            }
            else if ((index < 0) || (index >= rules.size())) {
                throw new StorkException("CFGrammar.getRule(): в грамматике отсутствует правило с порядковым номером " + index);
            }
            else
                return rules.get(index);

        }

        /**
         * Linear search using Rule.equals, so it returns the first structurally equal rule, which
         * need not be the same object; it throws when nothing matches.
         */
        int getRuleIndex(Rule rule) throws StorkException {
            for (int i=0; i<rules.size(); i++) {
                if (rules.get(i).equals(rule)) return i;
            }
            throw new StorkException("CFLanguage.CFGrammar.getRuleIndex(): в грамматике отсутствует правило '" + rule + "'");
        }

        /**
         * Rejects rules whose right side is empty. When rule 0 is the only rule, the new rule's
         * left side is also appended to rule 0's right side, so the first rule added defines the
         * start nonterminal; later additions do not change rule 0.
         */
        void addRule(Rule rule) throws StorkException {
            if (rule.getRightSideLength() == 0)
                throw new StorkException("CFGrammar.addRule(): правая часть правила не может быть пустой. Некорректно задано правило с левой частью '" + rule.getLeftSide().value + "'");
            if (rules.size() == 1) { // левая часть правила, добавляемого к одному лишь правилу 0, становится в нём начальным нетерминалом
                Rule rule0 = rules.get(0);
                // The same Elem object is shared between rule 0 and the added rule rather than
                // copied.
                rule0.rightSide.addElement(rule.leftSide);
            }
            rules.add(rule);
        }

        /**
         * Removal shifts later rules down by one; callers scan from index 0 again after each
         * change, so stale indexes are not reused.
         */
        void removeRule(int index) throws StorkException {
            if (rules.size() == 0) {
                throw new StorkException("CFGrammar.removeRule(): грамматика не содержит ни одного правила");
            }
            else if ((index < 0) || (index >= rules.size())) {
                throw new StorkException("CFGrammar.removeRule(): в грамматике отсутствует правило с порядковым номером " + index);
            }
            else
                rules.remove(index);
        }

        /**
         * Removes the first structurally equal rule and throws StorkException if none exists.
         */
        void removeRule(Rule rule) throws StorkException {
            removeRule(getRuleIndex(rule));
        }

        String getRulesListing() {

            // The count shown excludes rule 0, while the numbering below starts at 0 and does list
            // rule 0; with one user rule the header says 1 and the lines are numbered 0 and 1.
            StringBuilder rulesListing = new StringBuilder("Количество правил в грамматике: ").
                                        append(rules.size() - 1).append("\n");
            int ruleNumber = 0;
            for (Rule rule : rules) {
                rulesListing.append(ruleNumber++).append(". ").
                        append(rule);
                rulesListing.append("\n");
            }
            return rulesListing.toString();
        }

        /**
         * Matches rules by their left side's conceptId, so left sides without a conceptId are
         * never returned. The result is a new Vector, which lets callers remove the matched rules
         * from the grammar while iterating over it.
         */
        Vector<Rule> getRulesByLeftSide(Elem elem) {
            Vector<Rule> rules = new Vector<Rule>();
            for (Rule r : this.rules) {
                String conceptId = r.getLeftSide().getConceptId();
                if ((conceptId != null) && (conceptId.equals(elem.getConceptId()))) {
                    rules.addElement(r);
                }
            }
            return rules;
        }

        /**
         * Inlines proxy elements. In the first rule containing a proxy at position i, for each
         * rule R whose left side matches the proxy's conceptId, it adds a rule with the same left
         * side and the right side prefix, then R's right side, then the suffix, and removes R;
         * afterwards the original rule is removed. For A -> x [B] y with B -> p q and B -> r, this
         * yields A -> x p q y and A -> x r y. New rules that contain proxies themselves are
         * handled on a later pass.
         */
        void eliminateProxyInRules() throws StorkException {
            boolean proxyElemFound = true;
            while (proxyElemFound) {
                proxyElemFound = false;
                int ruleIndex = 0;
                for (Rule rule : rules) {
                    Elem ruleLeftSide = rule.getLeftSide();
                    for (int i=0; i<rule.getRightSideLength(); i++) {
                        Elem rightSideElem = rule.rightSide.get(i);
                        if (rightSideElem.isProxy()) {
                            Vector<Rule> rulesWithProxyInLeftSide = getRulesByLeftSide(rightSideElem);
                            for (Rule ruleWithProxyInLeftSide : rulesWithProxyInLeftSide) {
                                Vector<Elem> newRuleItems = new Vector<Elem>();
                                newRuleItems.addElement(ruleLeftSide);
                                int k;
                                for (k=0;k<i;k++)
                                    newRuleItems.addElement(rule.rightSide.get(k));
                                for (int j=0;j<ruleWithProxyInLeftSide.getRightSideLength();j++)
                                    newRuleItems.addElement(ruleWithProxyInLeftSide.rightSide.get(j));
                                for (k=i+1;k<rule.getRightSideLength();k++)
                                    newRuleItems.addElement(rule.rightSide.get(k));
                                // The new rule gets no delimiter, so it is not enumerable even
                                // when the replaced rule was.
                                Rule newRule = new Rule(newRuleItems, null);
                                addRule(newRule);
                                // Правило, подставленное вместо прокси-элемента, удаляется
                                removeRule(ruleWithProxyInLeftSide);
                            }
                            // The rule is removed only after all replacement rules have been
                            // added, while its elements are still available for copying.
                            removeRule(rule);
                            proxyElemFound = true;
                            // The grammar was modified, so both loops stop here and the while loop
                            // restarts the scan. Calling the outer iterator again after the Vector
                            // changed would raise ConcurrentModificationException.
                            break;
                        }
                   }
                   ruleIndex++;
                   if (proxyElemFound) break;
                }
            }
        }

        // Заменяет перечислимые элементы в правых частях правил, содержащих больше одного элемента,
        // вспомогательными нетерминалами. Перечислимость и разделитель переносятся в новое правило,
        // у которого этот нетерминал стоит в левой части.
        void transformEnumerableRules() throws StorkException {
            boolean enumerableElemFound = true;
            while (enumerableElemFound) {
                enumerableElemFound = false;
                for (Rule rule : rules) {
                    int ruleRightSideLength = rule.getRightSideLength();
                    // Rules with a single right-side element are left alone: their enumerability
                    // is handled by the empty-delimiter and terminal passes.
                    if (ruleRightSideLength > 1) {
                        for (int i=0; i<rule.getRightSideLength(); i++) {
                            Elem rightSideElem = rule.rightSide.get(i);
                            if (rightSideElem.isEnumerable()) {
                                Vector<Elem> newRuleItems = new Vector<Elem>();

                                String elementUniqueName = getUniqueGrammarElementName("_" + rightSideElem.value + "_");

                                Elem ruleLeftSide = new Elem(GrammElementSortNonTerminal,TerminalTypeUndefined,null, elementUniqueName, elementUniqueName);
                                ruleLeftSide.setAuxiliary();
                                // Being optional moves from the element to the new auxiliary
                                // nonterminal, so the group as a whole can be missing while each
                                // item inside it is required.
                                if (rightSideElem.isFacultative()) {
                                    ruleLeftSide.setFacultative(true);
                                    rightSideElem.setFacultative(false);
                                }
                                newRuleItems.addElement(ruleLeftSide);
                                newRuleItems.addElement(rightSideElem);

                                // Elem.getRepeatDelimeter never returns null, so the new rule is
                                // always enumerable, with an empty delimiter when the element had
                                // none.
                                Rule newRule = new Rule(newRuleItems,rightSideElem.getRepeatDelimeter());
                                addRule(newRule);
                                // The right side is edited in place at index i, so the index-based
                                // inner loop keeps scanning this rule's remaining elements safely;
                                // the replacement element is not enumerable and is not matched
                                // again.
                                rule.rightSide.removeElementAt(i);
                                rule.rightSide.insertElementAt(ruleLeftSide, i);
                                // Убираем у правила свойства перечислимости
                                rule.isEnumerable = false;
                                rule.repeatDelimeter = null;
                                enumerableElemFound = true;
                            }
                        }
                    }
                    // Leaves the outer loop after the first changed rule, because addRule has
                    // grown the Vector being iterated.
                    if (enumerableElemFound) break;
                }
            }
        }

        /**
         * Замена перечислимых элементов в правилах с пустым разделителем.
         */
        void transformEnumerableRulesWithEmptyDelimeter() throws StorkException {
            boolean enumerableElemFound = true;
            while (enumerableElemFound) {
                enumerableElemFound = false;
                int ruleIndex = 0;
                for (Rule rule : rules) {
                    Elem ruleLeftSide = rule.getLeftSide();
                    // Clears the optional flag on every left side it visits, including rules it
                    // does not change. The Elem is the same object that stands in other rules'
                    // right sides, so the flag is cleared there too.
                    ruleLeftSide.setFacultative(false);
                    for (int i=0; i<rule.getRightSideLength(); i++) {
                        Elem rightSideElem = rule.rightSide.get(i);
                        // The delimiter is read only for enumerable elements; an enumerable
                        // element in a rule built without a delimiter makes getRepeatDelimeter
                        // throw.
                        if (rightSideElem.isEnumerable() && ("".equals(rule.getRepeatDelimeter()))) {
                            Vector<Elem> firstNewRuleItems = new Vector<Elem>();
                            Vector<Elem> secondNewRuleItems = new Vector<Elem>();

                            firstNewRuleItems.addElement(ruleLeftSide);
                            secondNewRuleItems.addElement(ruleLeftSide);

                            // Clearing the flag on the shared element keeps the two new rules,
                            // which reuse this same object, from being picked up again on the next
                            // pass.
                            rightSideElem.setEnumerable(false);

                            firstNewRuleItems.addElement(rightSideElem);
                            secondNewRuleItems.addElement(rightSideElem);

                            // Putting the left side after the element makes the rule
                            // right-recursive, so one or more copies of the element can be
                            // derived.
                            secondNewRuleItems.addElement(ruleLeftSide);

                            Rule firstNewRule = new Rule(firstNewRuleItems, null);
                            addRule(firstNewRule);

                            Rule secondNewRule = new Rule(secondNewRuleItems, null);
                            addRule(secondNewRule);

                            enumerableElemFound = true;
                        }
                    }
                    if (enumerableElemFound) {
                        // Removal by index is valid here because addRule only appended after this
                        // position, so the original rule has not moved.
                        removeRule(ruleIndex);
                        break;
                    }
                    ruleIndex++;
                }
            }
        }

        // Заменяет правила вида '<P> ::= {<A>-e1};'
        // на          правила вида '<P> ::= <A>;
        //                             <P> ::= <A> e1 <P>'.
        // где <A> - терминальный элемент

        void transformTerminalEnumerableRules() throws StorkException {
            // Same scheme as the empty-delimiter pass, but for enumerable terminals and with the
            // delimiter written in: P -> A and P -> A d P. For a rule P -> {, a} this yields P ->
            // a and P -> a , P.
            boolean enumerableElemFound = true;
            while (enumerableElemFound) {
                enumerableElemFound = false;
                int ruleIndex = 0;
                for (Rule rule : rules) {
                    Elem ruleLeftSide = rule.getLeftSide();
                    // As in the empty-delimiter pass, this clears the optional flag on the shared
                    // left-side element of every rule it visits.
                    ruleLeftSide.setFacultative(false);
                    for (int i=0; i<rule.getRightSideLength(); i++) {
                        Elem rightSideElem = rule.rightSide.get(i);
                        // Here the rule's delimiter is read only when the new rules are built; a
                        // rule built without one makes getRepeatDelimeter throw there.
                        if (rightSideElem.isEnumerable() && (rightSideElem.sort == GrammElementSortTerminal)) {
                            Vector<Elem> firstNewRuleItems = new Vector<Elem>();
                            Vector<Elem> secondNewRuleItems = new Vector<Elem>();

                            firstNewRuleItems.addElement(ruleLeftSide);
                            secondNewRuleItems.addElement(ruleLeftSide);

                            rightSideElem.setEnumerable(false);

                            firstNewRuleItems.addElement(rightSideElem);
                            secondNewRuleItems.addElement(rightSideElem);
                            // The delimiter becomes a concrete-syntax terminal whose value and
                            // prototype name are both the delimiter text.
                            secondNewRuleItems.addElement(new CFLanguage.CFGrammar.Elem(CFLanguage.GrammElementSortTerminal, CFLanguage.TerminalTypeConcreteSyntax, null, rule.getRepeatDelimeter(), rule.getRepeatDelimeter()));
                            secondNewRuleItems.addElement(ruleLeftSide);

                            Rule firstNewRule = new Rule(firstNewRuleItems, null);
                            addRule(firstNewRule);

                            Rule secondNewRule = new Rule(secondNewRuleItems, null);
                            addRule(secondNewRule);

                            enumerableElemFound = true;
                        }
                    }
                    if (enumerableElemFound) {
                        // The original rule keeps its index because new rules were only appended
                        // after it.
                        removeRule(ruleIndex);
                        break;
                    }
                    ruleIndex++;
                }
            }
        }

        // Для удаления необязательных элементов в грамматике используется следующий алгоритм:
        //   Для каждого правила с левой частью 'P' в зависимости от каждого необязательного
        //   &xi; существуют две производные подправила '
        //   <P> ::= <&alpha;> &xi;{} <&beta;>
        //   <P> ::= <&alpha;> <&beta;>'
        // При этом имя нетерминального символа &xi; сохраняется, его свойство 'необязательности' с
        // него снимается.
        void eliminateFacultativeElementsInRules() throws StorkException {
            boolean facultativeElemFound = true;
            while (facultativeElemFound) {
                facultativeElemFound = false;
                int ruleIndex = 0;
                for (Rule rule : rules) {
                    Elem ruleLeftSide = rule.getLeftSide();
                    for (int i=0; i<(rule.getRightSideLength()); i++) {
                        final Elem rightSideElem = rule.rightSide.get(i);
                        if (rightSideElem.isFacultative()) {
                            Vector<Elem> firstNewRuleItems = new Vector<Elem>();
                            Vector<Elem> secondNewRuleItems = new Vector<Elem>();
                            firstNewRuleItems.addElement(ruleLeftSide);
                            secondNewRuleItems.addElement(ruleLeftSide);
                            for (int k=0;k<i;k++) {
                                firstNewRuleItems.addElement(rule.rightSide.get(k));
                                secondNewRuleItems.addElement(rule.rightSide.get(k));
                            }
                            // A copy is made instead of clearing the flag on the shared element,
                            // so other rules that hold the same object still see it as facultative
                            // and get expanded on their own.
                            Elem elem = new Elem(rightSideElem.sort, rightSideElem.terminalType, rightSideElem.constantType,
                                                            rightSideElem.getValue(), rightSideElem.getPrototypeName());
                            elem.setEnumerable(rightSideElem.isEnumerable());
                            elem.setConceptId(rightSideElem.getConceptId());
                            elem.setFacultative(false);
                            // Because the getter turns null into an empty string, the copy always
                            // has a non-null delimiter.
                            elem.setRepeatDelimeter(rightSideElem.getRepeatDelimeter());
                            elem.isAuxiliary = rightSideElem.isAuxiliary;
                            elem.setCompletive(rightSideElem.isCompletive());
                            elem.setSpecialConcept(rightSideElem.getSpecialConcept());
                            elem.setRelationSp(rightSideElem.getRelationSp());

                            firstNewRuleItems.addElement(elem);
                            for (int k=i+1;k<rule.getRightSideLength();k++) {
                                firstNewRuleItems.addElement(rule.rightSide.get(k));
                                secondNewRuleItems.addElement(rule.rightSide.get(k));
                            }

                            Rule firstNewRule = new Rule(firstNewRuleItems, null);
                            addRule(firstNewRule);

                            Rule secondNewRule = new Rule(secondNewRuleItems, null);
                            addRule(secondNewRule);

                            facultativeElemFound = true;
                            // Only one element is split per pass; the other facultative elements
                            // are copied into both new rules and split on later passes.
                            break;
                        }
                    }
                    if (facultativeElemFound) {
                        // addRule only appended rules, so ruleIndex still points to the rule that
                        // was just split.
                        removeRule(ruleIndex);
                        break;
                    }
                    ruleIndex++;
                }
            }
        }

        /**
         * Numbers names per base name starting at 1: the first call with "_B_" gives "_B_1" and
         * the next gives "_B_2". Names are unique only among those made here; clashes with
         * user-defined names are not checked.
         */
        private String getUniqueGrammarElementName(String name) {
            Integer elementCounter = elementCountersTable.get(name);
            if (elementCounter == null) {
                elementCounter = 1;
                elementCountersTable.put(name, elementCounter);
            } else {
                elementCountersTable.remove(name);
                elementCounter++;
                elementCountersTable.put(name, elementCounter);
            }
            return name + elementCounter;
        }

    }

    /**
     * Values of Elem.sort.
     */
    static final int GrammElementSortNonTerminal = 0;
    static final int GrammElementSortTerminal = 1;
    /**
     * Values of Elem.terminalType; nonterminals use TerminalTypeUndefined.
     */
    static final int TerminalTypeUndefined = -1;
    static final int TerminalTypeConst = 0; // определен только к.-л. тип постоянной
    static final int TerminalTypeId = 1;  // определен тип Id
    static final int TerminalTypeConcreteSyntax = 2; // определено, что это конкретно-синтаксический терминал
    static final int TerminalTypeFormatTag = 3; // определено, что это форматный тэг

    CFGrammar grammar;  // всегда имеет значение - пусть и "пустое"

    Hashtable<String, Integer> concreteSyntax; // по массиву значений из этого поля
                                                               // понимаем, когда токен - это идентификатор,
                                                               // а когда - конкретно-синтаксическое слово

    LexemRestrictions lexemRestrictions;

    /**
     * Rejects null lexemRestrictions and null concreteSyntax with StorkException and inlines
     * proxies in the supplied grammar, so every CFLanguage starts from a proxy-free rule set.
     */
    public CFLanguage(CFGrammar grammar, String[] concreteSyntax, LexemRestrictions lexemRestrictions) throws StorkException {
        if (lexemRestrictions == null)
            throw new StorkException("Lexems restrictions is null in CFLanguage.CFLanguage(CFGrammar, " +
                    "String[], lexemRestrictions)");
        else
            this.lexemRestrictions = lexemRestrictions;
        this.grammar = grammar;
        // Proxy elimination runs before the concrete-syntax check, so the grammar is already
        // rewritten even when the constructor then throws for a null word array.
        this.grammar.eliminateProxyInRules();
        if (concreteSyntax != null) {
            this.concreteSyntax = new Hashtable<String, Integer>();
            for (String aConcreteSyntax : concreteSyntax) {
                // Each word becomes a key mapped to TerminalTypeId; a repeated word just
                // overwrites the same key.
                this.concreteSyntax.put(aConcreteSyntax, TerminalTypeId);
            }
        } else
            throw new StorkException("Concrete syntax is null in CFLanguage.CFLanguage(CFGrammar, " +
                    "String[], lexemRestrictions)");


    }

    /**
     * The null branch is defensive; the constructor always assigns a grammar.
     */
    public String getGrammarRulesListing() {
        if (grammar != null)
            return grammar.getRulesListing();
        else
            return "Grammar is empty or not initialized.";
    }

    /**
     * Since the constructor already runs this pass, a later call changes only rules that contain
     * proxy elements again.
     */
    public void eliminateProxyInRules() throws StorkException {
        if (grammar != null)
            grammar.eliminateProxyInRules();
    }

    /**
     * Run before the two passes below so that enumerable elements sit in single-element rules that
     * carry a non-null delimiter, which those passes read.
     */
    public void transformEnumerableRules() throws StorkException {
        if (grammar != null)
            grammar.transformEnumerableRules();
    }

    /**
     * Rules with an empty delimiter become right-recursive pairs.
     */
    public void transformEnumerableRulesWithEmptyDelimeter() throws StorkException {
       if (grammar != null)
        grammar.transformEnumerableRulesWithEmptyDelimeter();
    }

    /**
     * Optional elements are expanded into rules with and without the element.
     */
    public void eliminateFacultativeElementsInRules() throws StorkException {
        if (grammar != null)
            grammar.eliminateFacultativeElementsInRules();
    }

    /**
     * Enumerable terminals become right-recursive rules with the delimiter written in as a
     * terminal.
     */
    public void transformTerminalEnumerableRules() throws StorkException {
        if (grammar != null)
            grammar.transformTerminalEnumerableRules();
    }

}
