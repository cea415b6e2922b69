/*
 * Implements a selection mechanism for dependent cloning as an agent that answers three message
 * kinds: generating a subnetwork, showing it, and processing it. Generation starts from the
 * message's concept v. It walks incoming relations backwards to an ancestor v0 whose meta-concept
 * is among the V0 prototypes, then picks w0 (v0 or its original concept). From w0 it walks
 * outgoing relations forward inside a chosen inforesource, collecting every concept reached
 * through a relation whose meta-relation ends at the W1 prototype. It then either renders a
 * single- or multiple-choice form over those concepts or, on the save action, turns the submitted
 * choice into generated clones under v.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

public final class SelectionAgentImpl extends Agent {
    public final static Logger L = LoggerFactory.getLogger(SelectionAgentImpl.class);

    static {
        // Runs once when the class is loaded, passing the class to describeAgentProductionsSimple
        // before any instance is built.
        describeAgentProductionsSimple(SelectionAgentImpl.class);
    }

    public SelectionAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Result creator for the generation production; its field is the factory through which every
     * generation reply below is created and addressed to the sender.
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage;

        public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
            generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);
        }
    }

    /**
     * Holds a ProcessSubnetworkReplyMessage.Creator bound to this result creator, built in the
     * constructor so it is ready as soon as the creator exists.
     */
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage;

        public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
            processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);
        }
    }

    /**
     * Each path ends in exactly one reply: either an interface (an error text or a choice form) or
     * a generated concept. The only exception is the PlatformException thrown for an unsupported
     * meta-concept type.
     */
    public void runProduction(GenerateSubnetworkMessage msg,
                              GenerateSubnetworkMessageResultCreator rc) throws PlatformException {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // The same widget name is used to render the choice control and to read the submitted
        // selection back from the message parameters.
        final String choices = "choices";

        IConcept v = msg.getConcept();
        IConceptGenerator vGen = ((IConceptInt) v).getGenerator();
        // Requires the "множественный выбор" parameter to have at least one successor whose value
        // is a Boolean; only the first successor is read.
        boolean multipleChoice = (boolean) msg.getLookupTableParameters().getDirectSuccessor(
                "множественный выбор", this).getDirectSuccessors(this)[0].getValue();
        IConcept[] mv0 = msg.getLookupTableParameters().getDirectSuccessor(
                "прототипные понятия V0", this).getDirectSuccessors(this);
        List<IConcept> mv0arr = Arrays.asList(mv0);
        // The stored value is cast to long and narrowed with toIntExact, which throws
        // ArithmeticException outside the int range. A positive number is a 1-based index into the
        // context inforesources; zero or a negative number selects v's own inforesource.
        int contextIrNumber = Math.toIntExact((long) msg.getLookupTableParameters()
                .getDirectSuccessor("номер контекстного инфоресурса", this).getDirectSuccessors(this)[0].getValue());
        IInforesource[] contextIrs = v.getInforesource().getInforesourceContextIrs();

        // Example: with the number 2 and only one context inforesource, the error text is
        // returned; with three, contextIrs[1] is used below.
        if (contextIrNumber > 0 && contextIrs.length < contextIrNumber) {
            rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                    ui.text("У обрабатываемого инфоресурса задано недостаточное число контекстных инфоресурсов"));

        } else {
            boolean check = true;
            IInforesource iss;

            if (contextIrNumber > 0) {
                iss = contextIrs[contextIrNumber - 1];
            } else {
                iss = v.getInforesource();
            }

            if (check) {
                IConcept[] mw0;
                IConcept mw1;
                IConcept[] v_mv0 = null;
                List<IConcept> passedConcepts = new ArrayList<>();

                mw0 = msg.getLookupTableParameters().getDirectSuccessor(
                        "прототипные понятия W0", this).getDirectSuccessors(this);
                mw1 = msg.getLookupTableParameters().getDirectSuccessor(
                        "прототипное понятие W1", this).getDirectSuccessors(this)[0];

                // When v's own meta-concept is a V0 prototype, v itself is v0; the pair always
                // holds the found concept first and its meta-concept second.
                if (mv0arr.contains(vGen.getMetaConcept())) {
                    v_mv0 = new IConcept[]{v, vGen.getMetaConcept()};
                } else {
                    // get predecessor
                    passedConcepts.add(v);

                    // Incoming relations are tried in order, and the first one that leads to a V0
                    // match decides v0.
                    for (IRelation r : v.getIncomingRelationsFromSameInforesource(this)) {
                        if ((v_mv0 = getPredecessor(r, mv0arr, passedConcepts)) != null) {
                            break;
                        }
                    }
                }

                if (v_mv0 != null) {
                    IConcept w0;

                    // v0 is used directly only when its meta-concept is a W0 prototype and the own
                    // inforesource is the search target; in every other case its original concept
                    // becomes w0.
                    if (Arrays.asList(mw0).contains(v_mv0[1]) && (contextIrNumber == 0)) {
                        w0 = v_mv0[0];
                    } else {
                        w0 = v_mv0[0].getOriginalConcept();
                    }

                    // The visited list is reused for the forward walk, so it must be cleared of
                    // the backward search's concepts first.
                    passedConcepts.clear();
                    passedConcepts.add(w0);
                    List<IConcept> wConcepts = new ArrayList<>();

                    gatherAncestors(iss, ((IConceptInt) w0).getOutcomingRelations(),
                            mw1, passedConcepts, wConcepts);

                    if (wConcepts.size() == 0) {
                        rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                                ui.text("Отсутствуют понятия для выполнения зависимого клониварования"));
                        return;
                    }

                    final String saveSelectionAction = "Сохранить выбор";
                    // Any action other than saving skips this block and falls through to building
                    // the choice form.
                    if (saveSelectionAction.equals(msg.getParam("action"))) {

                        if (!multipleChoice) { // однозначный выбор
                            String selectedValue = msg.getParam(choices);

                            // Falls back to the first candidate when no name or value matches.
                            // Example: with candidates [A, B], the choice "B" picks B, while "C"
                            // picks A.
                            IConcept selectedConcept = wConcepts.get(0);
                            for (IConcept c : wConcepts) {
                                if (selectedValue.equals(DataConverter.getConceptNameOrStringedValue(c))) {
                                    selectedConcept = c;
                                    break;
                                }
                            }

                            // If v already has a successor with the chosen name or value, nothing
                            // is deleted or generated.
                            if (v.hasDirectSuccessorWithNameOrValue(selectedValue, this)) {
                                // выбор не изменён
                                rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                                        ui.text("Выбор не изменён"));
                                return;
                            }

                            // удаляем старые связи исходящего понятия с дочерними клонированными понятиями
                            for (IRelation outRel : v.getOutcomingRelations(this)) {
                                if (outRel.getMetaRelation(this).is(msg.getMetaRelationId())) {
                                    ((IRelationInt) outRel).delete();
                                }
                            }

                            IRelation metaRelation = msg.getMetaRelation(this);
                            IConcept metaConceptForGeneration = metaRelation.getEnd();
                            IConcept genConc;
                            // A nonterminal meta-concept gets a clone of the candidate's name, and
                            // a terminal sort gets a clone of its value. Any other type throws,
                            // after the deletions above have already happened.
                            switch (metaConceptForGeneration.getType()) {
                                case NONTERMINAL:
                                    genConc = vGen.generateWithClonedName(metaRelation, selectedConcept);
                                    break;
                                case TERMINAL_SORT:
                                    genConc = vGen.generateWithClonedValue(metaRelation, selectedConcept);
                                    break;
                                default:
                                    throw new PlatformException("Недопустимый тип метапонятия для порождения зависимого клона с помощью механизма Выбор");
                            }

                            rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithGeneratedConcept(msg, genConc);
                            return;

                        } else { // множественный выбор
                            IRelation metaRelation = msg.getMetaRelation(this);
                            IConcept metaConceptForGeneration = metaRelation.getEnd();
                            IConcept genConc = null;

                            // The submitted values are used only for membership tests against each
                            // candidate's name or value.
                            List<String> selectedValues = new ArrayList<>(Arrays.asList(msg.getParamValues(choices)));
                            // For each candidate: an existing clone is kept if it is selected and
                            // its relation is deleted if not, and a new clone is generated if it
                            // is selected and absent. Example: with candidates A, B and C,
                            // existing clones of A and B, and selection {B, C}, A's relation is
                            // deleted, B is kept and C is generated.
                            for (IConcept wConcept : wConcepts) {
                                boolean selected = selectedValues.contains(DataConverter.getConceptNameOrStringedValue(wConcept));

                                boolean found = false;
                                for (IRelation outcomingRelation : v.getOutcomingRelations(this)) {
                                    if (!outcomingRelation.getMetaRelation(this).is(msg.getMetaRelationId())) {
                                        continue;
                                    }
                                    // A relation counts as this candidate's clone when its end
                                    // concept's original concept is the candidate.
                                    if (outcomingRelation.getEnd().getOriginalConcept().is(wConcept)) {
                                        found = true;
                                        if (!selected) {
                                            ((IRelationInt) outcomingRelation).delete();
                                        } else {
                                            // genConc ends up as the clone of the last selected
                                            // candidate in candidate order, whether it existed
                                            // before or was just generated.
                                            genConc = outcomingRelation.getEnd();
                                        }
                                        break;
                                    }
                                }

                                if (selected && !found) {
                                    switch (metaConceptForGeneration.getType()) {
                                        case NONTERMINAL:
                                            genConc = vGen.generateWithClonedName(metaRelation, wConcept);
                                            break;
                                        case TERMINAL_SORT:
                                            genConc = vGen.generateWithClonedValue(metaRelation, wConcept);
                                            break;
                                        default:
                                            throw new PlatformException("Недопустимый тип метапонятия для порождения зависимого клона с помощью механизма Выбор");
                                    }
                                }
                            }

                            // genConc stays null only when no candidate was selected; deletions of
                            // unselected clones have still been applied.
                            if (genConc != null) {
                                rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithGeneratedConcept(msg, genConc);
                            } else {
                                rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                                        ui.text("Не выбраны понятия для порождения зависимых клонов"));
                            }
                            return;
                        }
                    }


                    // Option labels keep the candidate order, which is the order of the forward
                    // walk.
                    String[] namesOrValues = new String[wConcepts.size()];
                    int i = 0;
                    for (IConcept c : wConcepts) {
                        namesOrValues[i++] = DataConverter.getConceptNameOrStringedValue(c);
                    }

                    IConcept iFace;
                    if (multipleChoice) {
                        // Earlier clones are looked up by the name or value of the meta-relation's
                        // end concept, so that they appear preselected in the listbox.
                        IConcept[] previousSelectedConcepts = v.getDirectSuccessorsByMeta(
                                DataConverter.getConceptNameOrStringedValue(msg.getMetaRelation(this).getEnd()), this);
                        String[] previousSelectedNamesOrValues = new String[previousSelectedConcepts.length];

                        int j = 0;
                        for (IConcept c : previousSelectedConcepts) {
                            previousSelectedNamesOrValues[j++] = DataConverter.getConceptNameOrStringedValue(c);
                        }

                        iFace = ui.blocks(
                                ui.text("Выберите одно или более понятий для создания зависимых клонов"),
                                ui.listbox(choices, true, previousSelectedNamesOrValues, namesOrValues),
                                ui.button("Сохранить выбор"));
                    } else {
                        // An empty string means no previous clone exists, so the select starts
                        // with no chosen value.
                        IConcept previousSelectedConcept = v.getDirectSuccessorByMeta(msg.getMetaRelation(this), this);
                        String selValue = "";
                        if (null != previousSelectedConcept) {
                            selValue = DataConverter.getConceptNameOrStringedValue(previousSelectedConcept);
                        }
                        iFace = ui.blocks(
                                ui.text("Выберите понятие для создания зависимого клона"),
                                ui.select(choices,
                                        selValue,
                                        false,
                                        namesOrValues),
                                ui.button("Сохранить выбор"));
                    }
                    rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg, iFace);
                } else {
                    rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                            ui.text("Не найдено понятие v0"));
                }
            }
        }
    }


    /**
     * Replies with the same fixed text for any concept, using AssignmentAgentImpl's result
     * creator.
     */
    public void runProduction(ShowSubnetworkMessage msg,
                              AssignmentAgentImpl.ShowSubnetworkMessageResultCreator rc) throws PlatformException {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());

        rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                ui.text("Понятие порождено путём зависимого клонирования с помощью механизма Выбор"));
    }

    /**
     * Works in two steps: without the save action it renders the read-only name and an editable
     * comment; when the save button's action comes back, it stores the textarea text as the
     * concept's comment and replies without an interface.
     */
    public void runProduction(ProcessSubnetworkMessage msg,
                              AssignmentAgentImpl.ProcessSubnetworkMessageResultCreator rc) throws PlatformException {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());

        final String buttonAction = "saveCommentForSelectionClonedConcept";
        final String textAreaName = "commentForSelectionClonedConcept";

        final String action = msg.getParam("action");
        if (buttonAction.equals(action)) {
            ((IConceptInt) msg.getConcept()).getEditor().setComment(msg.getParam(textAreaName));
            rc.processSubnetworkReplyResultMessage.create().setData(msg);
        } else {
            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(
                    ui.text("Имя: не может быть изменено"),
                    ui.sec(ui.text("Комментарий:"), ui.textarea(textAreaName, msg.getConcept().getComment(), false)),
                    ui.button("Сохранить", buttonAction)
            ));
        }
    }

    /**
     * Depth-first walk along outgoing relations that stays inside the given inforesource and
     * visits each concept at most once through passedConcepts. A concept reached through a
     * relation whose meta-relation ends at mw1 is collected, and its own relations are not
     * followed. Example: for w0 → x → y, where only y's relation has mw1 as its meta end, y is
     * collected and nothing beyond y is explored.
     */
    private void gatherAncestors(IInforesource inforesource, IRelation[] outcomingRelations, IConcept mw1,
                                 List<IConcept> passedConcepts, List<IConcept> wConcepts) throws StorageException {
        for (IRelation outcomingRelation : outcomingRelations) {
            IConcept child = outcomingRelation.getEnd();
            if (child.getInforesource().is(inforesource) && !passedConcepts.contains(child)) {
                passedConcepts.add(child);

                // A collected concept is a leaf of the walk, so candidates nested under another
                // candidate are not found.
                if (((IRelationInt) outcomingRelation).getMetaRelationEnd().is(mw1)) {
                    wConcepts.add(child);
                } else {
                    gatherAncestors(inforesource, ((IConceptInt) child).getOutcomingRelations(), mw1, passedConcepts, wConcepts);
                }
            }
        }
    }

    /**
     * Backward depth-first search. It returns {begin, metaBegin} for the first relation whose
     * meta-relation begins at a V0 prototype, or null once every unvisited predecessor in the same
     * inforesource is exhausted.
     */
    private IConcept[] getPredecessor(IRelation relation, List<IConcept> mv0arr, List<IConcept> passedConcepts) throws StorageException {
        IConcept begin = relation.getBegin();
        IConcept metaBegin = relation.getMetaRelation(this).getBegin();

        // The match test runs before the visited check, so a relation that starts at an already
        // visited concept can still succeed here.
        if (mv0arr.contains(metaBegin)) {
            return new IConcept[]{begin, metaBegin};
        }

        IConcept[] res;
        // Marking the begin as visited before recursing prevents endless loops on cyclic incoming
        // relations.
        passedConcepts.add(begin);

        for (IRelation newRel : begin.getIncomingRelationsFromSameInforesource(this)) {
            if (!passedConcepts.contains(newRel.getBegin())) {
                res = getPredecessor(newRel, mv0arr, passedConcepts);
                if (res != null) {
                    return res;
                }
            }
        }
        return null;
    }

    /**
     * Returns true when some outgoing relation of v under the given meta-relation ends at a
     * concept whose original concept is wConcept; this is the same test the multiple-choice loop
     * applies inline.
     */
    boolean checkConceptHasClonedChild(IConcept v, IRelation metaRelation, IConcept wConcept) throws StorageException {
        for (IRelation outcomingRelation : v.getOutcomingRelations(this)) {
            if (!outcomingRelation.getMetaRelation(this).is(metaRelation)) {
                continue;
            }
            if (outcomingRelation.getEnd().getOriginalConcept().is(wConcept)) {
                return true;
            }
        }
        return false;
    }
}
