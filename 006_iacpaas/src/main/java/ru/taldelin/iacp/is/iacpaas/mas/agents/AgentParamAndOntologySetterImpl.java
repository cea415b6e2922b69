/*
 * Handles three kinds of message about a parameter subnetwork: creating it, editing it, and
 * deleting it. The generate and process productions share one flow. They read the name, comment
 * and ontology code from the form, then check the name against three parameter-description heads
 * in the agent's inforesource, then turn the code into an inforesource. They change the graph only
 * when no error was found and the action is "setParamAndOntology"; otherwise they redraw the form,
 * with any error shown first. Each nested result creator holds the reply-message creator its
 * production uses to answer the sender.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;

/**
 * Интеллектуальный агент-проектировщик - вводит общие свойства параметра для произвольной подсети:
 * - имя параметра,
 * - описание параметра,
 * - подключает параметр к указанной метаинформации.
 */
public class AgentParamAndOntologySetterImpl
        extends Agent
{
    /**
     * Runs once when the class is loaded, passing the class to describeAgentProductionsSimple.
     */
    static
    {
        describeAgentProductionsSimple(AgentParamAndOntologySetterImpl.class);
    }

    /**
     * Passes the running service and the agent's own inforesource to the Agent base class
     * unchanged.
     */
    public AgentParamAndOntologySetterImpl(IRunningService runningService, IInforesource agentInforesource)
    {
        super(runningService, agentInforesource);
    }

    /**
     * Result creator passed to the generate production; its field is the only way that production
     * builds its reply.
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator
    {
        /**
         * Bound to the enclosing result creator through this, so replies are created in its
         * context.
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage =
                new GenerateSubnetworkReplyMessage.Creator(this);

        public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService)
                throws MasException
        {
            super(mas, runningService);
        }
    }

    /**
     * Result creator for the process (edit) production, built the same way as the generate one.
     */
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator
    {
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage =
                new ProcessSubnetworkReplyMessage.Creator(this);

        public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService)
                throws MasException
        {
            super(mas, runningService);
        }
    }

    /**
     * Result creator for the delete production; it only supplies the delete-reply creator.
     */
    public static final class DeleteSubnetworkMessageResultCreator extends ResultCreator
    {
        public final DeleteSubnetworkReplyMessage.Creator deleteSubnetworkReplyResultMessage =
                new DeleteSubnetworkReplyMessage.Creator(this);

        public DeleteSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService)
                throws MasException
        {
            super(mas, runningService);
        }
    }

    /**
     * Builds a new parameter under the message concept, or shows the input form when the action is
     * missing or an error was found.
     */
    public void runProduction(GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc)
            throws PlatformException
    {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Every comparison with action puts the literal first, so a null action just fails to
        // match and leads to the form.
        String action = msg.getParam("action");
        UiFacet uif = IacpaasToolboxImpl.get().ui();
        StorageFacet sf = IacpaasToolboxImpl.get().storage();

        // Defaults for the first display: an empty name, an empty comment and ontology code "0",
        // which stands for no ontology chosen.
        String paramNameStr = msg.getParam("paramName", "");
        String paramCommStr = msg.getParam("paramComment", "");
        String paramOntoCod = msg.getParam("ontology", "0");
        IInforesource ontology = null;
        IConcept paramError = null;

        // проверяем, нет ли в агенте параметра с таким же именем:
        if (!"".equals(paramNameStr))
        {
            // A head that cannot be found gives null, and the null check below then skips that
            // head instead of failing.
            IConcept resourcesTypeHead = msg.getConcept().getInforesource().findConcept("/ описание параметров для обрабатываемых инфоресурсов / только чтение", this);
            if ((resourcesTypeHead != null) && resourcesTypeHead.hasDirectSuccessorWithNameOrValue(paramNameStr, this))
                paramError = ui.text("Ошибка: в агенте уже присутствует параметр с таким именем - под вершиной '"
                        + resourcesTypeHead.getName() + "'. Задайте другое имя.");

            // Each later match overwrites paramError, so if the name is taken under several heads,
            // the message names the last one checked.
            resourcesTypeHead = msg.getConcept().getInforesource().findConcept("/ описание параметров для обрабатываемых инфоресурсов / полный доступ", this);
            if ((resourcesTypeHead != null) && resourcesTypeHead.hasDirectSuccessorWithNameOrValue(paramNameStr, this))
                paramError = ui.text("Ошибка: в агенте уже присутствует параметр с таким именем - под вершиной '"
                        + resourcesTypeHead.getName() + "'. Задайте другое имя.");

            // An empty name skips all three duplicate checks, because of the guard above.
            resourcesTypeHead = msg.getConcept().getInforesource().findConcept("/ описание параметров для обрабатываемых инфоресурсов / временные", this);
            if ((resourcesTypeHead != null) && resourcesTypeHead.hasDirectSuccessorWithNameOrValue(paramNameStr, this))
                paramError = ui.text("Ошибка: в агенте уже присутствует параметр с таким именем - под вершиной '"
                        + resourcesTypeHead.getName() + "'. Задайте другое имя.");
        }

        // проверяем существование метаинформации. Приводим код к IInforesource:
        if (!"0".equals(paramOntoCod))
            try
            {
                // Turns the decimal code into a long, maps it with switchCode and loads the
                // inforesource. A non-numeric value such as "abc" throws NumberFormatException,
                // and a failed lookup throws StorageException; both set the same not-found error.
                ontology = sf.getInforesource(sf.switchCode(Long.parseLong(paramOntoCod)));
            }
            catch (NumberFormatException | StorageException ex)
            {
                // The error is only recorded here; since the action test below needs paramError to
                // be null, the form is shown again instead of writing.
                paramError = ui.text("Ошибка: указанный инфоресурс не найден");
            }
        else if ("setParamAndOntology".equals(action))
            paramError = ui.text("Ошибка: не выбрана метаинформация");

        // проводим исполнение продукции:
        if ((null == paramError) && "setParamAndOntology".equals(action))
        {
            // Creates the "имя параметра" concept with the entered name as its value, directly
            // under the message concept.
            IConceptGenerator parName = msg.getConcept().getGenerator(this).generateWithName("имя параметра", paramNameStr);
            // The comment is set only when one was entered, so an empty field leaves the new
            // concept without a comment.
            if (!"".equals(paramCommStr))
                parName.getEditor(this).setComment(paramCommStr);
            // Links the new parameter to the chosen ontology through the "Язык ИРУО" relation.
            parName.generateLink("Язык ИРУО", ontology);

            // Replies with the generated concept, so the sender gets the new subnetwork instead of
            // a form.
            rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithGeneratedConcept(msg, parName);
        }
        else
        {
            // Lists the storage units from the user's folders, starting at the initial
            // inforesource and given the resolved ontology, which is null if none was chosen.
            IConcept[] userMetainformations = uif.getStorageUnitsInFolders(runningService, ui,
                    sf.getInitialInforesource(), ontology, false, false);
            // With an empty list, the select is replaced by a notice and the submit button is
            // disabled, so the form cannot be sent without an ontology.
            boolean userHasOntologies = userMetainformations.length > 0;

            // Passes paramError as the first block so the message appears above the fields; the
            // entered values are put back into the text fields.
            rc.generateSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                    ui.blocks(
                            paramError,
                            ui.sec(new IConcept[]{ui.text("• имя параметра"), ui.text("*", "обязательно для заполнения"), ui.space(), ui.textfield("paramName", paramNameStr, true)}),
                            ui.sec(new IConcept[]{ui.text("• описание параметра"), ui.space(), ui.textfield("paramComment", paramCommStr, false)}),
                            ui.sec(new IConcept[]{ui.text("• метаинформация"), ui.text("*", "обязательно для выбора"), ui.space(), userHasOntologies ?
                                    ui.select("ontology", userMetainformations) :
                                    ui.text("в фонде пользователя отсутствуют ЕХ типа метаинформация")}),
                            userHasOntologies ?
                                    ui.button("Добавить", "setParamAndOntology", "ConceptGenerationForm", true, false) :
                                    ui.buttonDisabled("Добавить", null)
                    ));
        }
    }

    /**
     * Edits an existing parameter concept in place. The name and comment default to the concept's
     * current values, so the first display is already filled in.
     */
    public void runProduction(ProcessSubnetworkMessage msg, ProcessSubnetworkMessageResultCreator rc)
            throws PlatformException
    {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        String action = msg.getParam("action");
        UiFacet uif = IacpaasToolboxImpl.get().ui();
        StorageFacet sf = IacpaasToolboxImpl.get().storage();

        IConcept editedConcept = msg.getConcept();
        String paramNameStr = msg.getParam("paramName", editedConcept.getName());
        String paramCommStr = msg.getParam("paramComment", editedConcept.getComment());
        String paramOntoCod = msg.getParam("ontology", "0");
        IInforesource ontology = null;
        IConcept paramError = null;

        // проверяем, нет ли в агенте параметра с таким же именем:
        if (!"".equals(paramNameStr))
        {
            IConcept resourcesTypeHead = editedConcept.getInforesource().findConcept("/ описание параметров для обрабатываемых инфоресурсов / только чтение", this);
            // вершина, под которой находится редактируемый параметр, не проверяется
            IConcept resourcesTypeHeadMsg = msg.getRelation(this).getBegin();
            if ((resourcesTypeHead != null) &&
                    !resourcesTypeHead.is(resourcesTypeHeadMsg) &&
                    (resourcesTypeHead.hasDirectSuccessorWithNameOrValue(paramNameStr, this)))
                paramError = ui.text("Ошибка: в агенте уже присутствует параметр с таким именем - под вершиной '"
                        + resourcesTypeHead.getName() + "'. Задайте другое имя.");

            // msg.getConcept() is the same concept as editedConcept, so all three heads are looked
            // up in the same inforesource.
            resourcesTypeHead = msg.getConcept().getInforesource().findConcept("/ описание параметров для обрабатываемых инфоресурсов / полный доступ", this);
            if ((resourcesTypeHead != null) &&
                    !resourcesTypeHead.is(resourcesTypeHeadMsg) &&
                    (resourcesTypeHead.hasDirectSuccessorWithNameOrValue(paramNameStr, this)))
                paramError = ui.text("Ошибка: в агенте уже присутствует параметр с таким именем - под вершиной '"
                        + resourcesTypeHead.getName() + "'. Задайте другое имя.");

            resourcesTypeHead = msg.getConcept().getInforesource().findConcept("/ описание параметров для обрабатываемых инфоресурсов / временные", this);
            if ((resourcesTypeHead != null) &&
                    !resourcesTypeHead.is(resourcesTypeHeadMsg) &&
                    (resourcesTypeHead.hasDirectSuccessorWithNameOrValue(paramNameStr, this)))
                paramError = ui.text("Ошибка: в агенте уже присутствует параметр с таким именем - под вершиной '"
                        + resourcesTypeHead.getName() + "'. Задайте другое имя.");
        }

        // проверяем существование метаинформации. Приводим код к IInforesource:
        if (!"0".equals(paramOntoCod))
            try
            {
                // Same parsing and lookup as in generation, and the same error on a bad code.
                ontology = sf.getInforesource(sf.switchCode(Long.parseLong(paramOntoCod)));
            }
            catch (NumberFormatException | StorageException ex)
            {
                paramError = ui.text("Ошибка: указанный инфоресурс не найден");
            }
        else
            // перед отрисовкой ссылку возьмем с вершины, если это не изменяли :)
            ontology = editedConcept.getSingleDirectSuccessor(this).getInforesource();

        // проводим исполнение продукции:
        if ((null == paramError) && "setParamAndOntology".equals(action))
        {
            // The single outgoing relation is taken to be the current link to the ontology; it is
            // read before any change is made.
            IRelation relToAttachedOntology = editedConcept.getSingleOutcomingRelation(this);

            // Renames only when the name really changed, which avoids a needless edit.
            if (!paramNameStr.equals(editedConcept.getName()))
                editedConcept.getEditor(this).setName(paramNameStr);

            // An empty comment leaves the existing comment as it is instead of clearing it.
            if (!"".equals(paramCommStr))
                editedConcept.getEditor(this).setComment(paramCommStr);

            // Relinks only when the target ontology differs. The old relation is deleted first, so
            // the concept keeps exactly one outgoing link.
            if (!relToAttachedOntology.getEnd().getInforesource().is(ontology))
            {
                relToAttachedOntology.delete(this);
                editedConcept.getGenerator(this).generateLink("Язык ИРУО", ontology);
            }

            // Replies with plain data and no form, which tells the sender the edit was applied.
            rc.processSubnetworkReplyResultMessage.create(rc.getSender()).setData(msg);
        }
        else
        {
            // Same form as in generation, but with the "Изменить" button and the edition form
            // type.
            IConcept[] userMetainformations = uif.getStorageUnitsInFolders(runningService, ui,
                    sf.getInitialInforesource(), ontology, false, false);
            boolean userHasOntologies = userMetainformations.length > 0;

            rc.processSubnetworkReplyResultMessage.create(rc.getSender()).setDataWithInterface(msg,
                    ui.blocks(
                            paramError,
                            ui.sec(new IConcept[]{ui.text("• имя параметра"), ui.text("*", "обязательно для заполнения"), ui.space(), ui.textfield("paramName", paramNameStr, true)}),
                            ui.sec(new IConcept[]{ui.text("• описание параметра"), ui.space(), ui.textfield("paramComment", paramCommStr, false)}),
                            ui.sec(new IConcept[]{ui.text("• метаинформация"), ui.text("*", "обязательно для выбора"), ui.space(), userHasOntologies ?
                                    ui.select("ontology", userMetainformations) :
                                    ui.text("в фонде пользователя отсутствуют ЕХ типа метаинформация")}),
                            userHasOntologies ?
                                    ui.button("Изменить", "setParamAndOntology", "ConceptEditionForm", true, false) :
                                    ui.buttonDisabled("Изменить", null)
                    ));
        }
    }

    /**
     * Deletes the subnetwork by removing the relation that the message points at, then confirms.
     */
    public void runProduction(DeleteSubnetworkMessage msg, DeleteSubnetworkMessageResultCreator rc)
            throws PlatformException
    {
        // Only the relation given by the message is deleted here; this production touches nothing
        // else.
        msg.getRelation(this).delete(this);

        // возвращаем результат:
        rc.deleteSubnetworkReplyResultMessage.create(rc.getSender()).setData(msg);
    }
}
