/*
 * Implements the Assignment mechanism through three message productions: one dependently clones
 * concepts, one shows a fixed description of the generated concept, and one edits that concept's
 * comment. Generation reads two lookup-table parameters. The first is a 1-based index into the
 * processed inforesource's context inforesources; the second is a prototype vertex W. It then
 * follows W's single incoming relation to the relations generated from it. Of those, the ones
 * beginning in the chosen context inforesource must share one begin, and their ends are cloned
 * under the processed concept. Most refusals go back to the sender as a text interface rather than
 * being thrown.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.HashSet;
import java.util.Set;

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
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;

@SuppressWarnings("javadoc")
public final class AssignmentAgentImpl extends Agent {

    public static final Logger L = LoggerFactory.getLogger(AssignmentAgentImpl.class);

    static {
        // Runs once at class load and passes this class to describeAgentProductionsSimple, which
        // is given the runProduction overloads and result creators declared below.
        describeAgentProductionsSimple(AssignmentAgentImpl.class);
    }
    
    public AssignmentAgentImpl(final IRunningService runningService, final IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }
    
    /**
     * Result creator for the generation production; its reply creator is built from this instance
     * in a field initializer, so it exists as soon as the constructor returns.
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);
        public GenerateSubnetworkMessageResultCreator(final MasFacet mas, final IRunningService runningService)
                throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Every outcome answers the sender of the request with one generation reply, except when a
     * meta-concept type is not supported, which is thrown as PlatformException.
     */
    @SuppressWarnings("unused")
    public void runProduction(final GenerateSubnetworkMessage msg,
            final GenerateSubnetworkMessageResultCreator rc) throws PlatformException {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        final IConcept concept = msg.getConcept();

        // The parameter holds its number as the value of its first direct successor;
        // Math.toIntExact throws ArithmeticException if that value does not fit in an int.
        final int contextIrNumber = Math.toIntExact((long) msg.getLookupTableParameters()
                .getDirectSuccessor("номер контекстного инфоресурса", this)
                .getDirectSuccessors(this)[0].getValue());

        final IInforesource[] contextIrs = concept.getInforesource().getInforesourceContextIrs();

        // The number is 1-based, so a count equal to the number is still enough; for example,
        // number 2 with two context inforesources passes and selects contextIrs[1].
        if (contextIrs.length < contextIrNumber) {
            rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                    ui.text("У обрабатываемого инфоресурса задано недостаточное число контекстных инфоресурсов"));
            return;
        }
        
        final IInforesource sourceInforesource = contextIrs[contextIrNumber - 1];

        IConceptInt wVertex = (IConceptInt) msg.getLookupTableParameters()
                .getDirectSuccessor("прототипное понятие W", this)
                .getDirectSuccessors(this)[0];
        
        // Only incoming relations from W's own inforesource are counted, and exactly one is
        // required; zero or several produce the text reply in the final else branch.
        final IRelationInt[] inRels = wVertex.getIncomingRelationsFromSameInforesource();
        if (inRels.length == 1) {
            inRels[0].getBegin();

            // These are the relations produced from W's incoming prototype relation; the loop
            // below filters them by the inforesource their begin belongs to.
            final IRelation[] genInRels = inRels[0].getGeneratedRelations();

            final Set<IConcept> begins = new HashSet<>();
            final Set<IRelation> genInRelsOk = new HashSet<>();

            int count = 0;
            // keep only generated relations whose begin lies in the selected context inforesource
            for (final IRelation rel : genInRels) {
                final IConcept beg = rel.getBegin();
                if (beg.getInforesource().is(sourceInforesource)) {
                    begins.add(beg);
                    genInRelsOk.add(rel);
                }
            }
            
            // Begins are collected in a set, so several matching relations from the same begin
            // count once. For example, three generated relations where two start at concept A in
            // the source inforesource and one starts elsewhere give begins = {A} and two relations
            // to clone from.
            if (begins.size() <= 1) {
                // With at most one begin, an empty relation set means no begin matched at all.
                if (genInRelsOk.size() == 0) {
                    rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg, ui
                            .text("Отсутствуют понятия для выполнения зависимого клониварования"));
                    return;
                } else {

                    // New concepts are generated under the processed concept, so the cast requires
                    // it to also be an IConceptInt.
                    final IConceptGenerator vGen = ((IConceptInt) concept).getGenerator();
                    final IRelation metaRelation = msg.getMetaRelation(this);

                    // Keeps only the first concept created in this call. Because genInRelsOk is a
                    // HashSet, which clone counts as first depends on its iteration order.
                    IConcept newClonedConcept = null;
                    for (final IRelation rel : genInRelsOk) {
                        final IConcept curEnd = rel.getEnd();
                        IConcept curClonedConcept = null;
                        // An end that already has a successor with its name or value under the
                        // generator is skipped, so running the production again does not duplicate
                        // earlier clones.
                        if (!vGen.hasDirectSuccessorWithNameOrValue(curEnd, this)) {
                            // The meta-relation's end type decides the method. A terminal sort
                            // clones the end's value, while a root or nonterminal clones its name.
                            switch (metaRelation.getEnd().getType()) {
                            case TERMINAL_SORT:
                                curClonedConcept = vGen.generateWithClonedValue(metaRelation, curEnd);
                                break;
                            case ROOT:
                            case NONTERMINAL:
                                curClonedConcept = vGen.generateWithClonedName(metaRelation, curEnd);
                                break;
                            default:
                                throw new PlatformException("Нельзя порождать понятие по матапонятию типа терминал-значение с помощью механизма Присваивание");
                            }
                            
                            // Remains null when every end was skipped, which selects the "already
                            // cloned" reply below.
                            if (newClonedConcept == null) newClonedConcept = curClonedConcept;
                        }
                    }
                    if (newClonedConcept != null) {
                        rc.generateSubnetworkReplyResultMessage.create(rc.getSender())
                                .setDataWithGeneratedConcept(msg, newClonedConcept);
                    } else {
                        rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                                ui.text("Все понятия уже склонированы ранее"));
                    }
                }
            } else {
                rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                        ui.text("У инфоресурса с исходными понятиями имеется более чем одна "
                                + "начальная вершина W0"));
            }
        } else {
            rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                    ui.text("У вершины W в информационном ресурсе S** не единственное входящее отношение"));
        }

    }
    
    /**
     * Result creator for the show production, holding its reply creator the same way as the
     * generation creator.
     */
    public static final class ShowSubnetworkMessageResultCreator extends ResultCreator {
        public final ShowSubnetworkReplyMessage.Creator showSubnetworkReplyResultMessage = new ShowSubnetworkReplyMessage.Creator(this);
        public ShowSubnetworkMessageResultCreator(final MasFacet mas, final IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }
    
    /**
     * Always replies with the same fixed text describing how the concept was generated. Unlike the
     * generation reply, the reply is created without passing the sender.
     */
    @SuppressWarnings("unused")
    public void runProduction(final ShowSubnetworkMessage msg,
            final ShowSubnetworkMessageResultCreator rc) throws PlatformException {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        rc.showSubnetworkReplyResultMessage.create()
                .setDataWithInterface(msg, ui.text("Понятие порождено путём зависимого клонирования"
                        + " с помощью механизма Присваивание"));
    }
    
    /**
     * Result creator for the processing production, which either saves a comment or renders the
     * edit form.
     */
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);
        public ProcessSubnetworkMessageResultCreator(final MasFacet mas, final IRunningService runningService)
                throws MasException {
            super(mas, runningService);
        }
    }
    
    /**
     * Works as a two-step form. The first call, without the save action, renders the editor;
     * pressing its button calls again with action equal to buttonAction.
     */
    @SuppressWarnings("unused")
    public void runProduction(final ProcessSubnetworkMessage msg,
            final ProcessSubnetworkMessageResultCreator rc) throws PlatformException {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Must equal the action given to the Save button below, and textAreaName must equal the
        // text area's name, or the save branch never reads the edited text.
        final String buttonAction = "saveCommentForAssignmentClonedConcept";
        final String textAreaName = "commentForAssignmentClonedConcept";
        final String action = msg.getParam("action");
        
        // The comment is written through the concept's editor, and the reply then carries no
        // interface.
        if (buttonAction.equals(action)) {
            ((IConceptInt) msg.getConcept()).getEditor().setComment(msg.getParam(textAreaName));
            rc.processSubnetworkReplyResultMessage.create().setData(msg);
        } else {
            // The name is shown only as a note, because just the comment can change here. The text
            // area is prefilled with the concept's current comment.
            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                    ui.blocks(ui.text("Имя: не может быть изменено"),
                            ui.sec(ui.text("Комментарий:"), ui.textarea(textAreaName,
                                    msg.getConcept().getComment(), false)),
                            ui.button("Сохранить", buttonAction)));
        }
    }
}
