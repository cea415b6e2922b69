/*
 * Wraps one stored concept and answers every query by asking the shared cache with the current
 * transaction id from trid() and the inherited id; the class declares no fields of its own.
 * Relation ids read from the cache become relation objects, and the relation-list methods drop any
 * relation whose begin or end cannot be read. The navigation methods walk those relations by
 * comparing the name or value of child, parent or prototype concepts, and the path methods chain
 * these single steps. A single-step lookup that finds two matches throws rather than picking one.
 * Editors and generators are built on demand for the same id, while delete removes the concept and
 * its relations in the cache directly.
 */
package ru.taldelin.iacp.is.iacpaas.storage.impl;

import java.util.ArrayList;
import java.util.List;

import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.editor.IConceptEditor;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerateException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.exceptions.StorageGenerationAmbiguityException;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

/**
 * Класс, реализующий функционал интерфейса IConcept
 */
class ConceptImpl extends FundObject implements IConcept, IConceptInt {

    /**
     * Builds the wrapper from an id only; the superclass constructor is given no type code.
     */
    ConceptImpl(long id) {
        super(id);
    }

    /**
     * When checkType is true the superclass receives the code 4, otherwise 0; the superclass
     * handles that code and may throw StorageException here.
     */
    ConceptImpl(long id, boolean checkType) throws StorageException {
        super(id, checkType ? (byte) 4 : (byte) 0);
    }

    @Override
    public IRelation[] getOutcomingRelations() throws StorageException {
        // The ids come from the cache for this transaction; makeRelationObjects then drops any
        // relation whose ends cannot be read, so the result can be shorter than the id list.
        long[] relationIds = cache().getOutcomingRelationsIds(trid(), super.id);
        return makeRelationObjects(relationIds, true);
    }

    @Override
    public IRelation[] getIncomingRelations() throws StorageException {
        // Same as getOutcomingRelations but over incoming ids, with false passed as the direction
        // flag.
        long[] relationIds = cache().getIncomingRelationsIds(trid(), super.id);
        return makeRelationObjects(relationIds, false);
    }

    /**
     * Функция получения имени (идентификатора, сигнатуры) понятия
     */
    @Override
    public String getName() throws StorageException {
        return cache().getConceptName(trid(), super.id);
    }

    @Override
    public String getComment() throws StorageException {
        return cache().getConceptComment(trid(), super.id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() throws StorageException {
        // The cast is unchecked: the caller's T decides the type, and a mismatch shows up as a
        // ClassCastException where the caller uses the result, not inside this method.
        return (T) cache().getConceptTerminalValueValue(trid(), super.id);
    }

    @Override
    public ValueType getValueType() throws StorageException {
        // Only the two terminal kinds have a value type, and each reads it from a different cache
        // entry; AXIOM and NONTERMINAL throw.
        switch (getType()) {
            case TERMINAL_SORT:
                return ValueType.translate(cache().getConceptTerminalSortType(trid(), super.id));
            case TERMINAL_VALUE:
                return ValueType.translate(cache().getConceptTerminalValueType(trid(), super.id));
            default:
                throw new StorageException("Получение типа значения неприменимо к нетерминальным понятиям");
        }
    }

    @Override
    public String toString() {
        // The id is printed in hex, e.g. id 255 gives "{0xff}:", so a nonterminal named X prints
        // as "N{0xff}:X" and a terminal value 5 prints as "V{0xff}:5".
        String sid = "{0x" + Long.toHexString(super.id) + "}:";
        // Only a StorageException while reading type, name or value is caught, and it falls
        // through to the "?" form. This keeps toString usable inside the exception messages that
        // other methods of this class build from this.
        try {
            switch (getType()) {
                case TERMINAL_SORT:
                    return "S" + sid + getName() + ":" + getValueType();
                case TERMINAL_VALUE:
                    return "V" + sid + getValue();
                case AXIOM:
                    return "A" + sid + getName();
                case NONTERMINAL:
                    return "N" + sid + getName();
                default:
                    // The char '?' is joined to the String sid, so the result is a string such as
                    // "?{0xff}:".
                    return '?' + sid;
            }
        }
        catch (StorageException ignored) {
        }
        return '?' + sid;
    }

    @Override
    public ConceptType getType() throws StorageException {
        return ConceptType.translate(cache().getConceptType(trid(), super.id));
    }

    @Override
    public boolean isNonterminal() throws StorageException {
        // An axiom also counts as a nonterminal; getType may be read twice, and each read is a
        // separate cache lookup.
        return getType() == ConceptType.AXIOM || getType() == ConceptType.NONTERMINAL;
    }

    @Override
    public boolean isTerminal() throws StorageException {
        return getType() == ConceptType.TERMINAL_SORT || getType() == ConceptType.TERMINAL_VALUE;
    }

    /**
     * Функция перехода по отношению к понятию-потомку
     *
     * @param nextObjNameOrValue Имя/значение понятия-потомка, по которому совершается переход
     * @return Понятие-потомок с заданным именем или значением (в строковом виде) или null;
     * если таких потомков несколько, выбрасывается исключение
     */
    @Override
    public IConcept next(String nextObjNameOrValue) throws StorageException {
        // Surrounding spaces are ignored; a null argument fails here with NullPointerException.
        nextObjNameOrValue = nextObjNameOrValue.trim();

        IConcept foundConcept = null;
        boolean found = false;

        // A request for "инфоресурс", in any letter case, is matched as "Язык ИРУО"; each
        // name/value lookup below, except getOutRelation, does the same after trimming.
        if ("инфоресурс".equalsIgnoreCase(nextObjNameOrValue)) {
            nextObjNameOrValue = "Язык ИРУО";
        }
        // The loop does not stop at the first match, so that duplicates are caught: with two
        // children both named "A", next("A") stores the first and throws on the second.
        for (IRelation relation : getOutcomingRelations()) {
            IConcept c = relation.getEnd();
            if (nextObjNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(c))) {
                if (found) {
                    throw new StorageGenerationAmbiguityException("У понятия " + this
                            + " невозможно получить понятие-потомок, " + " имеющее имя/значение \"" + nextObjNameOrValue
                            + "\", " + "так как " + this + " имеет более одного потомка с именем/значением \""
                            + nextObjNameOrValue + "\" " + "(неизвестно, какой из них выбрать)");
                }
                else {
                    foundConcept = c;
                    found = true;
                }
            }
        }
        // Null when no child's name or value matched.
        return foundConcept;
    }

    /**
     * Функция обратного перехода по отношению к понятию-предку
     *
     * @param prevObjNameOrValue Имя/значение понятия-предка, по которому совершается переход
     * @return Понятие-предок с заданным именем или значением (в строковом виде) или null;
     * если таких предков несколько, выбрасывается исключение
     */
    @Override
    public IConcept previous(String prevObjNameOrValue) throws StorageException {
        prevObjNameOrValue = prevObjNameOrValue.trim();
        IConcept foundConcept = null;
        boolean found = false;

        if ("инфоресурс".equalsIgnoreCase(prevObjNameOrValue)) {
            prevObjNameOrValue = "Язык ИРУО";
        }
        // Mirrors next(String) over incoming relations, comparing each relation's begin concept
        // instead of its end.
        for (IRelation relation : getIncomingRelations()) {
            IConcept c = relation.getBegin();
            if (prevObjNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(c))) {
                if (found) {
                    throw new StorageGenerationAmbiguityException("У понятия " + this
                            + " невозможно получить понятие-предок, " + " имеющее имя/значение \"" + prevObjNameOrValue
                            + "\", " + "так как " + this + " имеет более одного предка с именем/значением \""
                            + prevObjNameOrValue + "\" " + "(неизвестно, какой из них выбрать)");
                }
                else {
                    foundConcept = c;
                    found = true;
                }
            }
        }
        return foundConcept;
    }

    /**
     * Функция перехода к понятию-потомку по имени/значению его понятия-прототипа
     *
     * @param nextMetaObjNameOrValue Имя/значение понятия-прототипа потомка
     * @return Понятие-потомок, понятие-прототип которого имеет заданное имя/значение, или null;
     * если таких потомков несколько, выбрасывается исключение
     */
    @Override
    public IConcept nextByMeta(String nextMetaObjNameOrValue) throws StorageException {
        // Matches on the prototype of each child (getProtoEnd) but returns the child itself
        // (getEnd).
        nextMetaObjNameOrValue = nextMetaObjNameOrValue.trim();

        IConcept foundConcept = null;
        boolean found = false;

        if ("инфоресурс".equalsIgnoreCase(nextMetaObjNameOrValue)) {
            nextMetaObjNameOrValue = "Язык ИРУО";
        }
        for (IRelation relation : getOutcomingRelations()) {
            IConcept protoEnd = relation.getProtoEnd();
            if (nextMetaObjNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(protoEnd))) {
                if (found) {
                    throw new StorageGenerationAmbiguityException("У понятия " + this
                            + " невозможно получить понятие-потомок, "
                            + ", понятие-прототип которого имеет имя/значение \"" + nextMetaObjNameOrValue + "\", "
                            + "так как " + this + " имеет более одного потомка, понятие-прототип которого"
                            + " имеет имя/значение \"" + nextMetaObjNameOrValue + "\" "
                            + "(неизвестно, какой из них выбрать)");
                }
                else {
                    foundConcept = relation.getEnd();
                    found = true;
                }
            }
        }
        return foundConcept;
    }

    /**
     * Функция обратного перехода к понятию-предку по имени/значению начала отношения-прототипа
     *
     * @param prevMetaObjNameOrValue Имя/значение понятия-прототипа предка
     * @return Понятие-предок, понятие-прототип которого имеет заданное имя/значение, или null;
     * если таких предков несколько, выбрасывается исключение
     */
    @Override
    public IConcept previousByMeta(String prevMetaObjNameOrValue) throws StorageException {
        prevMetaObjNameOrValue = prevMetaObjNameOrValue.trim();
        IConcept foundConcept = null;
        boolean found = false;

        if ("инфоресурс".equalsIgnoreCase(prevMetaObjNameOrValue)) {
            prevMetaObjNameOrValue = "Язык ИРУО";
        }
        // Matches on the begin of each incoming relation's prototype relation, and returns that
        // relation's own begin.
        for (IRelation relation : getIncomingRelations()) {
            IRelation protoRelation = relation.getProtoRelation();

            // This probe runs first so that one incoming relation with an unreadable prototype
            // begin does not abort the whole search. Such a relation is deleted and skipped, so
            // this lookup can change stored data as a side effect.
            try {
                protoRelation.getBegin();
            }
            catch (StorageException ex) {
                //начало отношения-прототипа недоступно - удаляем такое входящее отношение
                ((IRelationInt) relation).delete();
                continue;
            }
            if (prevMetaObjNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(protoRelation.getBegin()))) {
                if (found) {
                    // Unlike the next variants, ambiguity here raises a plain StorageException, so
                    // a handler that catches only StorageGenerationAmbiguityException does not see
                    // it.
                    throw new StorageException("У понятия " + this + " невозможно получить понятие-предок, "
                            + "понятие-прототип которого имеет имя/значение \"" + prevMetaObjNameOrValue + "\", "
                            + "так как " + this + " имеет более одного предка, понятия-прототипы которых"
                            + "имеют имя/значение \"" + prevMetaObjNameOrValue + "\" "
                            + "(неизвестно, какой из них выбрать)");
                }
                else {
                    foundConcept = relation.getBegin();
                    found = true;
                }
            }
        }
        return foundConcept;
    }

    /**
     * Функция обратного перехода к понятию-предку по заданному понятию-прототипу
     *
     * @param prevMetaConcept Понятие-метапредок, по которому совершается переход
     * @return Понятие-предок, понятием-прототипом которого является заданное понятие, или null;
     * если таких предков несколько, выбрасывается исключение
     */
    @Override
    public IConcept previousByMeta(IConcept prevMetaConcept) throws StorageException {
        boolean found = false;
        IConcept foundConcept = null;

        // Compares prototype begins by identity through is() rather than by name. There is no
        // probe-and-delete step here, so an unreadable prototype begin propagates its
        // StorageException.
        for (IRelation relation : getIncomingRelations()) {
            IRelation protoRelation = relation.getProtoRelation();
            IConcept protoBegin = protoRelation.getBegin();
            if (prevMetaConcept.is(protoBegin)) {
                if (found) {
                    throw new StorageException("У понятия " + this + " невозможно получить понятие-предок, "
                            + "понятие-прототип которого есть \"" + prevMetaConcept + "\", "
                            + "так как " + this + " имеет более одного предка, понятием-прототипом которых есть"
                            + "есть \"" + prevMetaConcept + "\" "
                            + "(неизвестно, какой из них выбрать)");
                }
                else {
                    foundConcept = relation.getBegin();
                    found = true;
                }
            }
        }
        return foundConcept;
    }

    /**
     * Функция получения всех понятий-потомков по имени/значению их понятия-прототипа
     *
     * @param nextMetaObjNameOrValue Имя/значение понятия-прототипа потомков
     * @return Массив найденных понятий-потомков (возможно, пустой)
     */
    @Override
    public IConcept[] nextSetByMeta(String nextMetaObjNameOrValue) throws StorageException {
        // Unlike nextByMeta, every match is collected and duplicates are allowed; the prototype
        // end is read through getProtoRelation().getEnd().
        nextMetaObjNameOrValue = nextMetaObjNameOrValue.trim();

        if ("инфоресурс".equalsIgnoreCase(nextMetaObjNameOrValue)) {
            nextMetaObjNameOrValue = "Язык ИРУО";
        }
        ArrayList<IConcept> children = new ArrayList<>();
        for (IRelation relation : getOutcomingRelations()) {
            IRelation protoRelation = relation.getProtoRelation();
            if (nextMetaObjNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(protoRelation.getEnd())))
                children.add(relation.getEnd());
        }

        // With no matches the array is empty, never null.
        return children.toArray(new IConcept[children.size()]);

    }

    /**
     * Функция перемещения по пути через отношения вниз по иерархии
     *
     * @param path Путь, представляющий собой цепочку имён нужных понятий, по которым совершается переход
     * @return Понятие, полученное переходом по пути, или null
     */
    @Override
    public IConcept goTo(String path) throws StorageException {
        return goTo(path, true);
    }

    @Override
    public IConcept goTo(String path, boolean down) throws StorageException {
        // Each element of the split path is trimmed and resolved with one single-step call on the
        // previous result. For elements ["A","B"], next("A") runs and then next("B") on its
        // result. If "A" is missing, c becomes null and the method returns null when it reaches
        // "B". A missing last element also ends as null, and a path that splits into nothing
        // returns this. Ambiguity exceptions from any step propagate.
        IConcept c = this;
        for (String pathElement : Pathes.split(path)) {
            if (c != null) {
                if (down) {
                    c = c.next(pathElement.trim());
                }
                else {
                    c = c.previous(pathElement.trim());
                }
            }
            else {
                return null;
            }
        }
        return c;
    }


    /**
     * Функция перемещения по пути через отношения вниз по иерархии по именам понятий-прототипов
     *
     * @param path Путь, представляющий собой цепочку метаимён нужных понятий, по которым совершается переход
     * @return Понятие, полученное переходом по пути, или null
     */
    @Override
    public IConcept gotoByMeta(String path) throws StorageException {
        return gotoByMeta(path, true);
    }

    @Override
    public IConcept gotoByMeta(String path, boolean down) throws StorageException {
        // Same walk as goTo, but each step goes by prototype names. Upward steps use
        // previousByMeta(String), which may delete incoming relations whose prototype begin is
        // unreadable.
        IConcept c = this;
        for (String pathElement : Pathes.split(path)) {
            if (c != null) {
                if (down) {
                    c = c.nextByMeta(pathElement.trim());
                }
                else {
                    c = c.previousByMeta(pathElement.trim());
                }
            }
            else {
                return null;
            }
        }
        return c;
    }

    @Override
    public IConcept[] getChildren() throws StorageException {
        // Children follow the order of the readable outgoing relations; a concept reached through
        // two relations appears twice.
        IRelation[] rels = getOutcomingRelations();
        IConcept[] result = new IConcept[rels.length];
        for (int i = 0; i < rels.length; i++) {
            result[i] = rels[i].getEnd();
        }
        return result;
    }

    /**
     * Функция получения ИГ для генерации новых понятий и отношений в ИР, к которой принадлежит данное понятие
     *
     * @param sender Объект-вызыватель
     * @return ИГ для генерации новых понятий и отношений в ИР, к которой принадлежит данное понятие
     */
    @Override
    public IConceptGenerator getGenerator(Object sender) throws StorageException {
        // The inherited checkFullAccess runs first, so the generator is returned only if that
        // check does not throw for this sender.
        checkFullAccess(sender);
        return getGenerator();
    }

    /**
     * Функция получения редактора данного понятия
     *
     * @param sender Объект-вызыватель
     * @return Редактор данного понятия
     */
    @Override
    public IConceptEditor getEditor(Object sender) throws StorageException {
        // Same access gate as getGenerator(Object); the unguarded getEditor() below does the
        // actual creation.
        checkFullAccess(sender);
        return getEditor();
    }

    @Override
    public IConceptEditor getEditor() throws StorageException {
        // Each call creates a new editor over the same concept id.
        return new ConceptEditorImpl(super.id);
    }

    @Override
    public boolean hasName(String name) throws StorageException {
        // The assert only runs when assertions are enabled; otherwise a null name fails on
        // name.equals with NullPointerException.
        assert name != null;
        return name.equals(getName());
    }

    @Override
    public IRelation getOutRelation(String toObjNameOrValue) throws StorageException {
        // Works on raw relation ids rather than getOutcomingRelations, so a relation whose end
        // cannot be read throws instead of being skipped. The argument is not trimmed here, unlike
        // the name lookups above.
        long[] outrels = cache().getOutcomingRelationsIds(trid(), super.id);
        IRelation foundRelation = null;
        boolean found = false;
        // doCheck marks a match for the current relation only and is cleared after each match, so
        // later relations start unmatched.
        boolean doCheck = false;

        if ("инфоресурс".equalsIgnoreCase(toObjNameOrValue)) {
            toObjNameOrValue = "Язык ИРУО";
        }

        for (long relId : outrels) {
            long cid = cache().getRelationEndId(trid(), relId);
            // Concepts whose raw type code is not 3 are matched by name. Code 3 compares against
            // the stringified terminal value, so a value 5 matches the text "5".
            if (cache().getConceptType(trid(), cid) != 3) {
                if (toObjNameOrValue.equals(cache().getConceptName(trid(), cid))) {
                    doCheck = true;
                }
            }
            else if (toObjNameOrValue.equals(
                    ConceptAndAttrUtils.getStringedValue(cache().getConceptTerminalValueValue(trid(), cid)))) {
                doCheck = true;
            }
            if (doCheck) {
                // A second match throws; the first is only wrapped, and the loop goes on so that
                // this check can run.
                if (found) {
                    throw new StorageGenerationAmbiguityException("У понятия " + this + " невозможно получить"
                            + " исходящее отношение к понятию, имеющему имя \"" + toObjNameOrValue + "\", "
                            + "так как " + this + " имеет более одного потомка с именем \"" + toObjNameOrValue + "\" "
                            + "(неизвестно, отношение к какому из них выбрать)");
                }
                foundRelation = makeRelationObj(relId, true);
                found = true;
                doCheck = false;
            }
        }

        return foundRelation;
    }

    @Override
    public IRelation getOutRelation(IConcept concept) throws StorageException {
        // The argument must implement IConceptInt or the cast throws ClassCastException. Two
        // outgoing relations to the same concept id make the lookup ambiguous.
        long[] outrels = cache().getOutcomingRelationsIds(trid(), super.id);
        long cid = ((IConceptInt) concept).getId();
        IRelation foundRelation = null;
        boolean found = false;

        for (long relId : outrels) {
            if (cid == cache().getRelationEndId(trid(), relId)) {
                if (found) {
                    throw new StorageGenerationAmbiguityException("У понятия " + this + " невозможно получить"
                            + " исходящее отношение к понятию " + concept
                            + "так как " + this + " имеет более одного исходящего отношения к понятию " + concept
                            + "(неизвестно, какое из них выбрать)");
                }
                foundRelation = makeRelationObj(relId, true);
                found = true;
            }
        }

        return foundRelation;
    }

    @Override
    public IConcept next(IRelation metaRelation) throws StorageException {
        // Returns the end of the first outgoing relation whose prototype relation id equals the
        // given relation's id. There is no ambiguity check here, unlike the name-based lookups.
        long[] outrels = cache().getOutcomingRelationsIds(trid(), super.id);
        long mrid = ((IRelationInt) metaRelation).getId();

        for (long relid : outrels) {
            if (cache().getProtoRelationId(trid(), relid) == mrid) {
                // Goes through the overridable makeConcept factory, so a subclass decides the
                // concrete concept type returned.
                return makeConcept(cache().getRelationEndId(trid(), relid));
            }
        }
        return null;
    }

    @Override
    public boolean hasRelation(IRelation metaRelation) throws StorageException {
        // Null is treated as "no such relation" instead of failing on the cast.
        if (metaRelation == null) {
            return false;
        }
        long[] outrels = cache().getOutcomingRelationsIds(trid(), super.id);
        long mrid = ((IRelationInt) metaRelation).getId();

        for (long relid : outrels) {
            if (cache().getProtoRelationId(trid(), relid) == mrid) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasChild(IConcept childConcept) throws StorageException {
        if (childConcept == null) {
            return false;
        }
        // Compares child ids taken from raw relation ids, not concept content; an unreadable
        // relation end throws.
        long[] outrels = cache().getOutcomingRelationsIds(trid(), super.id);
        long cid = ((IConceptInt) childConcept).getId();

        for (long relid : outrels) {
            if (cache().getRelationEndId(trid(), relid) == cid) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasChildWithNameOrValue(IConcept childConcept) throws StorageException {
        if (childConcept == null) {
            return false;
        }
        // Compares by name or value text, so a different concept with the same name or value also
        // counts as a child.
        String cNameOrValue = ConceptAndAttrUtils.getConceptNameOrValue(childConcept);

        for (IConcept concept : getChildren()) {
            if (cNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(concept))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasChildWithNameOrValue(String cNameOrValue) throws StorageException {
        // ParamChecker is run on the argument before the loop, unlike the IConcept overload, which
        // returns false on null.
        ParamChecker.checkObjectsAndStrings(cNameOrValue);

        for (IConcept concept : getChildren()) {
            if (cNameOrValue.equals(ConceptAndAttrUtils.getConceptNameOrValue(concept))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasRelation(String metaName) throws StorageException {
        // Matches the prototype end name exactly through hasName, with no trimming and no
        // "инфоресурс" substitution.
        for (IRelation relation : getOutcomingRelations()) {
            if (relation.getProtoEnd().hasName(metaName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IConcept getLinkFromMeta(String metaConceptName) throws StorageException {
        // Resolves the argument as a meta path from this concept and returns the first child of
        // the concept found there. That child is decided by outgoing relation order; no child
        // gives null.
        IConcept c = gotoByMeta(metaConceptName);
        if (c == null) { return null; }
        IConcept[] children = c.getChildren();
        if (children.length > 0) {
            return children[0];
        } else {
            return null;
        }
    }

    @Override
    public IConcept goToULink(String path) throws StorageException {
        // Returns the single child of the concept at the path; zero or several children both give
        // null, so multiple links are not resolved.
        IConcept c = goTo(path);
        if (c == null) {
            return null;
        }
        IConcept[] cc = c.getChildren();
        if (cc.length != 1) {
            return null;
        }
        return cc[0];
    }

    /**
     * Protected factory used by next(IRelation), so subclasses can return their own concept type
     * for the same id.
     */
    protected IConceptInt makeConcept(long cid) {
        return new ConceptImpl(cid);
    }

    @Override
    public IInforesource getInforesource() throws StorageException {
        // A new inforesource wrapper is built on each call from the inforesource id the cache
        // holds for this concept.
        return new InforesourceImpl(cache().getInforesourceId(trid(), super.id));
    }

    /**
     * Reading the begin and end ids is a probe: if either read throws, that relation is skipped
     * without notice. For ids [10, 11, 12] where relation 11 has an unreadable end, the result
     * holds the relations for 10 and 12.
     */
    private RelationImpl[] makeRelationObjects(long[] relationIds, boolean isOut) throws StorageException {
        List<RelationImpl> trialRelList = new ArrayList<>();
        for (int i = 0; i < relationIds.length; i++) {
            try {
                cache().getRelationBeginId(trid(), relationIds[i]);
                cache().getRelationEndId(trid(), relationIds[i]);
                trialRelList.add(makeRelationObj(relationIds[i], isOut));
            } catch (StorageException ignored) {
            }
        }
        return trialRelList.toArray(new RelationImpl[trialRelList.size()]);
    }

    protected RelationImpl makeRelationObj(long relationId, boolean isOut) throws StorageException {
        return new RelationImpl(relationId, false);
    }

    @Override
    public boolean equals(Object otherConcept) {
        if (otherConcept == null) {
            return false;
        }
        // Cheap checks come first (null, same reference, interface type) before any cache access.
        if (this == otherConcept) {
            return true;
        }
        if (!(otherConcept instanceof IConceptInt)) {
            return false;
        }

        ConceptImpl other = (ConceptImpl) otherConcept;

        // The same id always means the same concept, so no content comparison is needed.
        if (super.id == other.id) { // если это одно и то же понятие
            return true;
        }

        try {
            // Two different ids are equal when their content matches. Their types must be the
            // same, or one must be an axiom and the other a nonterminal. Their comments must
            // match, and then the type-specific fields below are compared.
            if (InforesourceUtils.isEqValues(this.getType(), other.getType())
                    //либо одно из понятий - аксиома, а другое - нетерминальное
                    || (ConceptType.AXIOM == this.getType()
                    && ConceptType.NONTERMINAL == other.getType())
                    || (ConceptType.AXIOM == other.getType()
                    && ConceptType.NONTERMINAL == this.getType())) {
                //проверяем комментарии
                if (!InforesourceUtils.isEqValues(this.getComment(), other.getComment())) {
                    return false;
                }
                // TERMINAL_SORT compares the value type and then the name; TERMINAL_VALUE compares
                // only the value. AXIOM and NONTERMINAL compare only the name, so an axiom "X" and
                // a nonterminal "X" with equal comments are equal.
                switch (this.getType()) {
                    case TERMINAL_SORT:
                        if (!InforesourceUtils.isEqValues(this.getValueType(), other.getValueType())) {
                            return false;
                        }
                        break;
                    case TERMINAL_VALUE:
                        return InforesourceUtils.isEqValues(this.getValue(), other.getValue());
                    case AXIOM:
                    case NONTERMINAL:
                        break;
                    default:
                        // Any other type is equal once the comments match.
                        return true;
                }
                return InforesourceUtils.isEqValues(this.getName(), other.getName());
            }
            return false;
        }
        catch (StorageException ex) { // исключительная ситуация
            // A failure to read either concept makes them unequal rather than propagating.
            return false;
        }
    }

    @Override
    public void delete() throws StorageException {
        // An axiom can never be deleted through this method.
        if (this.getType() == ConceptType.AXIOM) {
            throw new StorageException("Запрещено удалять понятие-аксиому (" + this + ")");
        }
        //удаляем понятие, только если у него не более одного входящего отношения
        // (удаляются само понятие и его отношения, но не дерево его потомков)

        if (getIncomingRelations().length <= 1) {
            // если есть одно входящее отношение
            if (getIncomingRelations().length == 1) {
                // If the one incoming relation's prototype reports isSeqSp, ConceptAndAttrUtils
                // runs its pre-delete actions on that relation id first. A
                // NoObjectWithThisIdException from that step is ignored so that deletion
                // continues.
                try {
                    IRelation protoRelation = getIncomingRelations()[0].getProtoRelation();
                    if (protoRelation.isSeqSp()) {
                        new ConceptAndAttrUtils().performPredeleteActions(((IRelationInt) getIncomingRelations()[0]).getId());
                    }
                }
                catch (NoObjectWithThisIdException ignored) {
                }
                // The incoming relation is removed through the cache directly, not through the
                // relation's own delete.
                cache().deleteObject(trid(), ((IRelationInt) getIncomingRelations()[0]).getId());
            }

            // Each outgoing relation is deleted on its own, and failures are ignored so that the
            // concept is still removed. Child concepts stay in storage.
            for (IRelation rel : getOutcomingRelations()) {
                try {
                    ((IRelationInt) rel).delete();
                }
                catch (StorageException ignored) {
                }
            }
            // The concept itself is removed last, after its relations. A concept with no incoming
            // relation also reaches this step.
            cache().deleteObject(trid(), super.id);
        }
        else {
            // With two or more incoming relations nothing is deleted.
            throw new StorageException("Понятие " + this + " не может быть удалено,"
                    + " так как имеет более чем одно входящее отношение");
        }
    }

    @Override
    public IConceptGenerator getGenerator() throws StorageException {
        // An axiom gets its generator from the generator of its inforesource; any other concept
        // gets one derived from its relations.
        return (ConceptType.AXIOM == getType()
                ? ((IInforesourceInt) getInforesource()).getGenerator().generateFromAxiom()
                : getGeneratorImplByRelation());
    }

    @Override
    public IConceptMetaGenerator getMetaGenerator() throws StorageException {
        // Same split as getGenerator, with the meta-generator variant for axioms.
        return (ConceptType.AXIOM == getType()
                ? ((IInforesourceInt) getInforesource()).getGenerator().generateMetaFromAxiom()
                : getGeneratorImplByRelation());
    }

    /**
     * Prefers the first readable incoming relation whose begin lies in this concept's
     * inforesource. The third argument is then the end of that relation's prototype. Otherwise it
     * uses the first outgoing relation whose end is in the same inforesource, with the begin of
     * that relation's prototype. Relations that fail to read are skipped, and a concept with
     * neither kind of relation throws.
     */
    private ConceptGeneratorImpl getGeneratorImplByRelation() throws StorageException {
        long ir = cache().getInforesourceId(trid(), super.id);
        long[] rels = cache().getIncomingRelationsIds(trid(), super.id);
        for (long inRel : rels) {
            try {
                // берём первое читаемое входящее отношение из того же инфоресурса
                if (ir == cache().getInforesourceId(trid(), cache().getRelationBeginId(trid(), inRel))) {
                    return new ConceptGeneratorImpl(super.id, ir, cache().getRelationEndId(trid(), cache().getProtoRelationId(trid(), inRel)));
                }
            } catch (StorageException ignored) {
            }
        }
        rels = cache().getOutcomingRelationsIds(trid(), super.id);
        for (long outRel : rels) {
            try {
                // иначе - первое читаемое исходящее отношение из того же инфоресурса
                if (ir == cache().getInforesourceId(trid(), cache().getRelationEndId(trid(), outRel))) {
                    return new ConceptGeneratorImpl(super.id, ir, cache().getRelationBeginId(trid(), cache().getProtoRelationId(trid(), outRel)));
                }
            } catch (StorageException ignored) {
            }
        }
        throw new StorageGenerateException("Не удалось получить генератор у понятия, " +
                "так как оно не имеет входящих/выходяших отношений в его инфоресурсе (недостижимое понятие)");
    }

    protected boolean isMetaInformation() throws StorageException {
        // True at once when this concept's inforesource has the initial inforesource as its meta
        // inforesource.
        if (((IInforesourceInt) (getInforesource().getMetaInforesource())).getId() == cache().getInitialInforesourceId()) {
            return true;
        }
        else {
            // Otherwise the prototype concept is located. For a raw type code other than 0 it is
            // the prototype end of the first readable incoming relation, so at least one such
            // relation must exist. For code 0 it is the meta axiom of the inforesource. The result
            // is true only if that prototype lies in the initial inforesource.
            long metaConceptId;
            if (cache().getConceptType(trid(), super.id) != 0) {
                metaConceptId = ((IConceptInt) getIncomingRelations()[0].getProtoEnd()).getId();
            }
            else {
                metaConceptId = cache().getMetaAxiomId(trid(), cache().getInforesourceId(trid(), super.id));
            }
            return cache().getInforesourceId(trid(), metaConceptId) == cache().getInitialInforesourceId();
        }
    }

    protected boolean isConceptInMetaInformation(IConcept concept) throws StorageException {
        // Same test as isMetaInformation, applied to the given concept; that concept must
        // implement IConceptInt for the id cast.
        if (((IInforesourceInt) (concept.getInforesource().getMetaInforesource())).getId() == cache().getInitialInforesourceId()) {
            return true;
        }
        else {
            long conceptId = ((IConceptInt) concept).getId();
            long metaConceptId;
            if (cache().getConceptType(trid(), conceptId) != 0) {
                metaConceptId = ((IConceptInt) concept.getIncomingRelations()[0].getProtoEnd()).getId();
            }
            else {
                metaConceptId = cache().getMetaAxiomId(trid(), cache().getInforesourceId(trid(), conceptId));
            }
            return cache().getInforesourceId(trid(), metaConceptId) == cache().getInitialInforesourceId();
        }
    }
}
