/*
 * Editor agent that answers the platform's user-interface messages for a service's information
 * resource, building or changing its default folder, solver link, input and output parameter lists
 * and the resource bound to each parameter. Each runProduction overload handles one message type
 * and replies through the matching nested result creator's reply field. The generate, show and
 * process productions first find the linked solver and check that its resource is complete against
 * the solver traverser, replying with an error interface and stopping if it is not. They then
 * switch on the meta-concept name of the node being edited. Process replies either with an input
 * interface or, when an action parameter names a save, with the changed structure.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * Agent whose productions are picked by message type; the parameter lists it keeps in a service
 * are clones of the solver's parameter names and are checked against that solver on each edit.
 */
public final class ServiceEditorAgentImpl extends Agent {
    /**
     * Meta-concept names of the two parameter-list heads; both lists share one code path, and the
     * input name also decides which access checks apply.
     */
    private static final String INPUT_IRS = "входные инфоресурсы";
    private static final String OUTPUT_IRS = "выходные инфоресурсы";
    /**
     * Request parameter carrying the button action, which picks between showing a form and saving
     * what the form sent.
     */
    private static final String ACTION = "action";


    /**
     * Public logger for this agent, used here only to log startup.
     */
    public static final Logger L = LoggerFactory.getLogger(ServiceEditorAgentImpl.class);

    static { describeAgentProductionsSimple(ServiceEditorAgentImpl.class); }

    public ServiceEditorAgentImpl(IRunningService runningService, IInforesource agentInforesource) { super(runningService, agentInforesource); }

    /**
     * Carries no reply creator, so the init production can send no reply message.
     */
    public static final class InitMessageResultCreator extends ResultCreator {
        public InitMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
    }
    /**
     * Each creator below binds its reply creator to itself through the field initializer, so the
     * field is ready as soon as the constructor returns.
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage = new GenerateSubnetworkReplyMessage.Creator(this);
        public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
    }
    public static final class ShowSubnetworkMessageResultCreator extends ResultCreator {
        public final ShowSubnetworkReplyMessage.Creator showSubnetworkReplyResultMessage = new ShowSubnetworkReplyMessage.Creator(this);
        public ShowSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
    }
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage = new ProcessSubnetworkReplyMessage.Creator(this);
        public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
    }
    public static final class DeleteSubnetworkMessageResultCreator extends ResultCreator {
        public final DeleteSubnetworkReplyMessage.Creator deleteSubnetworkReplyResultMessage = new DeleteSubnetworkReplyMessage.Creator(this);
        public DeleteSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException { super(mas, runningService); }
    }




    /// ======== Продукции поведения ============

    public void runProduction(
            InitMessage msg,
            InitMessageResultCreator rc) throws PlatformException {
        // Startup only logs; no state is set up, so the other productions do not rely on init
        // having run.
        L.info("Сервис с решателем 'Редактор сервисов' запущен...");
    }

    /**
     * Builds a new node of the service under the given meta-relation, either at once when a save
     * action arrives or by returning a form whose button comes back here with that action.
     */
    public void runProduction(
            GenerateSubnetworkMessage msg,
            GenerateSubnetworkMessageResultCreator rc) throws PlatformException {

        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        UiFacet uif = IacpaasToolboxImpl.get().ui();
        StorageFacet sf = IacpaasToolboxImpl.get().storage();

        Locale locale = msg.getLanguage();
        String actionParam = msg.getParam(ACTION);
        IRelation metaRelation = msg.getMetaRelation(this);
        // Name of the meta-concept being generated, which selects the switch branch below.
        String metaCorrespondenceName = metaRelation.getEnd().getName();

        // Unlike the show and process productions, the solver is looked up from the root of the
        // running service's first output resource, not from the edited concept's own resource.
        IConceptInt solverRoot = ((IInforesourceInt)runningService.getService().getOutputs()[0])
                .getRoot().getSingleLinkedSuccessorByPath("решатель");

        // Generation goes on if a solver is already linked or if the node being made is the solver
        // link itself; so in every branch except "решатель" solverRoot is non-null.
        if (solverRoot != null || "решатель".equals(metaCorrespondenceName)) {
            if (solverRoot != null) {
                IInforesourceInt solverIr = (IInforesourceInt)solverRoot.getInforesource();
                // An incomplete solver resource would give a wrong parameter list, so generation
                // stops here with the exception text shown to the user.
                try { solverIr.checkCompleteness(MasUtils.getSolverTraverser()); }
                catch (StorageException ex) {
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(
                            ui.text("Невозможно создать вершину (и её содержимое): инфоресурс решателя не полон"),
                            ui.text("(" + ex.getMessage() + ")")
                    ));
                    return;
                }
            }

            switch (metaCorrespondenceName) {
                case "папка по умолчанию":
                    // Second pass: the form's "def_folder" field value becomes the new node's
                    // value.
                    if ("saveDefFolder".equals(actionParam)) {
                        IConcept defFolder = ((IConceptInt)msg.getConcept()).getGenerator().generateWithValue(metaRelation, msg.getParam("def_folder"));
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, defFolder);

                    } else {
                        IConcept title = ui.text($$("def_folder_title", locale)+":");
                        // The proposed default folder is the solver resource's path, unless the
                        // solver has a "корневой агент" node with exactly one direct successor,
                        // whose resource path is proposed instead.
                        IInforesource itemInDF = solverRoot.getInforesource();
                        {
                            IConceptInt tempC, tempCs[];
                            // For example, with one root agent successor its resource is used;
                            // with zero or two successors the solver's own resource is kept.
                            if ((tempC = solverRoot.getDirectSuccessor("корневой агент")) != null
                                    && (tempCs = tempC.getDirectSuccessors()).length == 1) {
                                itemInDF = tempCs[0].getInforesource();
                            }
                        }
                        IConcept dfEdit = ui.textfield("def_folder", FundUtils.getInforesourcePath(itemInDF));

                        IConcept dfSaveBtn = ui.button($$("save_btn", locale), "saveDefFolder");
                        IConcept subtitle = ui.text($$("note", locale) + ": " + $$("def_folder_note", locale));
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(title, dfEdit, dfSaveBtn, subtitle));
                    }
                    break;

                // Both list heads are generated with one clone of each solver parameter name, so
                // the user never picks parameters by hand.
                case INPUT_IRS:
                case OUTPUT_IRS:
                    // не показываем полную сеть, а только строим недостающее
                    IConceptGenerator processedIrsHead = ((IConceptInt)msg.getConcept()).getGenerator().generateCopy(metaRelation);

                    // Assumes the solver has a direct successor named exactly like the list head
                    // ("входные инфоресурсы" or "выходные инфоресурсы").
                    IConcept metaInformationsSolverParams[] = solverRoot.getDirectSuccessor(metaCorrespondenceName).getDirectSuccessors();
                    for (IConcept metaInformationsSolverParam : metaInformationsSolverParams) {
                        // Each cloned name keeps a link to its solver original, which process
                        // later uses to tell matching from stale parameters.
                        processedIrsHead.generateWithClonedName("имя параметра", metaInformationsSolverParam);
                    }
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, processedIrsHead);
                    break;

                // Single parameters may only be made through their list head, so only a message is
                // returned.
                case "имя параметра":
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                            ui.text("Ручное создание параметров в сервисе не допускается - воспользуйтесь редактированием вышестоящей вершины")
                    );
                    break;

                // Two passes: first a select of solver structure units, then on "saveSolver" a
                // node linked to the chosen resource.
                case "решатель":
                    String paramSolverCode = "solver_ir_code";
                    String paramSolverSave = "saveSolver";
                    if (paramSolverSave.equals(actionParam)) {
                        IConceptGenerator solverHead = ((IConceptInt)msg.getConcept()).getGenerator().generateCopy(metaCorrespondenceName);
                        // The select sends a numeric storage code as text; a missing or
                        // non-numeric value makes Long.parseLong throw NumberFormatException,
                        // which is not caught here.
                        solverHead.generateLink("Структура решателя задач",
                                sf.getInforesource(sf.switchCode(Long.parseLong(msg.getParam(paramSolverCode)))));
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, solverHead);

                    } else {
                        // Lists the solver structure storage units grouped by folder, with no
                        // previous selection and the two flags false and true.
                        IConcept[] solversUiElems = uif.getStorageUnitsInFolders(
                                runningService, ui, sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME), null, false, true);
                        // An empty list means the user's fund has no solvers, so a plain message
                        // replaces the form.
                        if (solversUiElems.length > 0) {
                            rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(
                                    ui.sec(ui.text("Выберите решатель"), ui.space(), ui.select(paramSolverCode, solversUiElems)),
                                    ui.button("Сохранить", paramSolverSave)
                            ));
                        } else {
                            rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.text("В фонде пользователя отсутствуют решатели"));
                        }
                    }
                    break;

                default:
                    // Meta-concepts other than the four handled above get only a text reply.
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.text($$("unknown_mc", locale)));
            }

        } else {
            // Reached when there is no linked solver and the node being made is not the solver
            // itself.
            rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.text($$("solver_absent", msg.getLanguage()))
            );
        }
    }

    /**
     * Shows a short hint for the selected node; it changes nothing in storage.
     */
    public void runProduction(
            ShowSubnetworkMessage msg,
            ShowSubnetworkMessageResultCreator rc) throws PlatformException {

        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());

        Locale locale = msg.getLanguage();
        IConcept processedConcept = msg.getConcept();
        IInforesourceInt serviceIR = (IInforesourceInt) processedConcept.getInforesource();

        // Here the solver is taken from the edited concept's own resource by path, so show works
        // on any service resource, not just the running service's output.
        IConceptInt solverRoot = serviceIR.getSingleLinkedSuccessorByPath("решатель");
        if (solverRoot != null) {
            IInforesourceInt solverIr = (IInforesourceInt)solverRoot.getInforesource();
            try { solverIr.checkCompleteness(MasUtils.getSolverTraverser()); }
            catch (StorageException ex) {
                rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept,
                        ui.blocks(ui.text($$("cannot_modify", msg.getLanguage()) + ": инфоресурс решателя не полон"),
                                ui.text("(" + ex.getMessage() + ")"))
                );
                return;
            }

            // There is no "решатель" case, so showing the solver node falls to the unknown
            // meta-concept text.
            switch (processedConcept.getMetaConcept().getName()) {
                case "папка по умолчанию":
                    rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.text($$("def_folder_note", locale)));
                    break;
                case INPUT_IRS:
                case OUTPUT_IRS:
                    rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.text($$("can_refresh_params", locale)));
                    break;
                case "имя параметра":
                    rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.text($$("can_select_ir", locale)));
                    break;
                default:
                    rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.text($$("unknown_mc", locale)));
                    break;
            }

        } else {
            rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.text($$("solver_absent", locale)));
        }
    }

    /**
     * Edits an existing node: each branch returns a form, or on a save action changes storage and
     * replies with the message alone.
     */
    public void runProduction(
            ProcessSubnetworkMessage msg,
            ProcessSubnetworkMessageResultCreator rc) throws PlatformException {

        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        UiFacet uif = IacpaasToolboxImpl.get().ui();
        StorageFacet sf = IacpaasToolboxImpl.get().storage();

        // Initial resource, used below as the meta-information that accepts any resource.
        IInforesource iruo = sf.getInitialInforesource();

        Locale locale = msg.getLanguage();
        String actionParam = msg.getParam(ACTION);
        IConceptInt processedConcept = (IConceptInt)msg.getConcept();
        IInforesourceInt serviceIR = (IInforesourceInt) processedConcept.getInforesource();

        IConceptInt solverRoot = serviceIR.getSingleLinkedSuccessorByPath("решатель");
        if (solverRoot != null) {
            IInforesourceInt solverIr = (IInforesourceInt)solverRoot.getInforesource();
            try { solverIr.checkCompleteness(MasUtils.getSolverTraverser()); }
            catch (StorageException ex) {
                rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept,
                        ui.blocks(ui.text($$("cannot_modify", msg.getLanguage()) + ": инфоресурс решателя не полон"),
                                ui.text("(" + ex.getMessage() + ")"))
                );
                return;
            }

            // Branches match those of the generate production, except that the solver node itself
            // falls to default.
            switch (processedConcept.getMetaConcept().getName()) {
                case "папка по умолчанию":
                    // сохранить значение, если таков action
                    if ("saveDefFolder".equals(actionParam)) {
                        // Saves the form value into the existing node, unlike generate, which
                        // makes a new one.
                        processedConcept.getEditor().setValue(msg.getParam("def_folder"));
                        rc.processSubnetworkReplyResultMessage.create().setData(msg);

                    } else {
                        // иначе - дать UI по заданию директории по умолчанию
                        IConcept title = ui.text($$("def_folder_title", locale)+":");
                        // Prefills the field with the current value, cast to String, so a
                        // non-string value would throw ClassCastException.
                        IConcept dfEdit = ui.textfield("def_folder", (String) processedConcept.getValue());

                        IConcept dfSaveBtn = ui.button($$("save_btn", locale), "saveDefFolder");
                        IConcept subtitle = ui.text($$("def_folder_note", locale));
                        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.blocks(title, dfEdit, dfSaveBtn, subtitle));
                    }
                    break;

                case INPUT_IRS:
                case OUTPUT_IRS:
                    IConceptGenerator serviceParamsHead = processedConcept.getGenerator();

                    // Action sent by the fix-up button built below and checked on the next
                    // message.
                    String saveParamsAct = "saveParams";

                    if (saveParamsAct.equals(msg.getParam(ACTION))) {
                        // сохранение действия
                        // удалить все вершины параметров, не из решателя, добавить всех недостающих
                        for (IConceptInt param : processedConcept.getDirectSuccessors()) {
                            if (!param.getOriginalConcept().getInforesource().is(solverIr)) {
                                param.delete();
                            }
                        }
                        // Then each solver parameter without a clone is added; for example solver
                        // params A and B with service params A and X end as A and B.
                        IConceptInt solverParams[] = solverRoot.getDirectSuccessor(processedConcept.getMetaConcept().getName()).getDirectSuccessors();
                        // The labelled continue skips an original once any clone points back to
                        // it, so duplicates are never added.
                        paramsloop: for (IConcept originalParam : solverParams) {
                            for (IConcept clonedParam : processedConcept.getDirectSuccessors()) {
                                if (clonedParam.getOriginalConcept().is(originalParam)) continue paramsloop;
                            }
                            serviceParamsHead.generateWithClonedName("имя параметра", originalParam);
                        }
                        rc.processSubnetworkReplyResultMessage.create().setData(msg);

                    } else {
                        // интерфейс
                        List<IConcept> badParamsElems = new ArrayList<>();
                        for (IConcept param : processedConcept.getDirectSuccessors()) {
                            if (!param.getOriginalConcept().getInforesource().is(solverIr)) {
                                badParamsElems.add(ui.text(param.getName()));
                            }
                        }
                        IConcept badParams = badParamsElems.size()>0 ?
                                ui.blocks(ui.text("Несоответствующие решателю параметры:"), ui.list(badParamsElems.toArray(new IConcept[0])))
                                : ui.text("Несоответствующие решателю параметры - отсутствуют");

                        List<IConcept> missingParamsElems = new ArrayList<>();
                        paramsloop: for (IConcept originalParam : solverRoot.getDirectSuccessor(processedConcept.getMetaConcept().getName()).getDirectSuccessors()) {
                            for (IConcept clonedParam : processedConcept.getDirectSuccessors()) {
                                if (clonedParam.getOriginalConcept().is(originalParam)) continue paramsloop;
                            }
                            missingParamsElems.add(ui.text(originalParam.getName()));
                        }
                        IConcept missingParams = missingParamsElems.size()>0 ?
                                ui.blocks(ui.text("Недостающие, согласно решателю, параметры:"), ui.list(missingParamsElems.toArray(new IConcept[0])))
                                : ui.text("Недостающие, согласно решателю, параметры - отсутствуют");

                        // The fix-up button is passed only when at least one name is stale or
                        // missing; otherwise null is passed in its place.
                        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(
                                badParams,
                                missingParams,
                                badParamsElems.size() + missingParamsElems.size() > 0 ?
                                        ui.button("Привести имена параметров в соответствие решателю", saveParamsAct)
                                        : null
                        ));
                    }
                    break;

                // Binds one parameter to a resource: choose an existing one, create a new one, or,
                // with no action, show the choice.
                case "имя параметра":
                    FundFacet ff = IacpaasToolboxImpl.get().fund();

                    String irCodeParam = "ir_code";
                    String saveIrForParamAct = "saveIrForParam";
                    String saveNewIrForParamAct = "saveNewIrForParam";

                    String act = msg.getParam(ACTION);
                    IConceptInt user = ((IRunningServiceInt)runningService).getUser();

                    // The original parameter's single direct successor lies in the resource the
                    // solver sets as this parameter's meta-information.
                    IInforesource metaInformationIrFromSolver = ((IConceptInt)processedConcept.getOriginalConcept()).getSingleDirectSuccessor().getInforesource();

                    // When that meta-information is the initial resource, any resource fits and no
                    // new one can be created from it.
                    boolean notIruoMeta = !metaInformationIrFromSolver.is(iruo);

                    if (saveIrForParamAct.equals(act)) {
                        // определить, валиден ли запрошенный информресурс
                        IInforesource newIr = sf.getInforesource(sf.switchCode(Long.parseLong(msg.getParam(irCodeParam))));

                        // Parameters outside the input list need write access; input ones need
                        // only read access, checked next.
                        boolean fullAccessNeeded = !INPUT_IRS.equals(processedConcept.getDirectPredecessors()[0].getName());
                        if (fullAccessNeeded && !ff.userHasWriteAccessToIr(newIr, user)) {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                    ui.text("Необходимо иметь полный доступ к указанному инфоресурсу"));
                            return;
                        }
                        if (!ff.userHasReadAccessToIr(newIr, user)) {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                    ui.text("Необходимо иметь доступ к указанному инфоресурсу"));
                            return;
                        }
                        // The chosen resource must be built on the solver's meta-information,
                        // unless that meta-information is the initial resource, which accepts any
                        // resource.
                        if (!metaInformationIrFromSolver.is(newIr.getMetaInforesource()) && !metaInformationIrFromSolver.is(iruo)) {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                    ui.text("Указанный инфоресурс не соответствует заданной в решателе (для данного параметра) онтологии"));
                            return;
                        }
                        IInforesource realMetaIr = newIr.getMetaInforesource();
                        // Resources whose meta-information is a message template, agent, solver or
                        // service structure are refused as data for the service.
                        if (realMetaIr.is(sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME)) ||
                                realMetaIr.is(sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME)) ||
                                realMetaIr.is(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME)) ||
                                realMetaIr.is(sf.getInforesource(Names.SERVICE_STRUCTURE_FULL_NAME))) {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                    ui.text("Указанный инфоресурс является программным - его нельзя использовать в качестве одного из обрабатываемых"));
                            return;
                        }
                        // если валиден - обновить связь
                        IRelationInt[] outRs = processedConcept.getOutcomingRelations();
                        if (outRs.length > 0) {
                            if (!outRs[0].getEnd().getInforesource().is(newIr)) {
                                outRs[0].delete();
                                processedConcept.getGenerator().generateLink("Язык ИРУО", newIr);
                            }
                        } else {
                            processedConcept.getGenerator().generateLink("Язык ИРУО", newIr);
                        }
                        rc.processSubnetworkReplyResultMessage.create().setData(msg);

                    } else if (saveNewIrForParamAct.equals(act)) {
                        // определить название для вновь создаваемого
                        String newIrPrefix = "rus".equals(locale.getISO3Language()) ? "Новый инфоресурс по метаинформации " : "New information resource with metainformation ";
                        String addIrSuffix = "rus".equals(locale.getISO3Language()) ? " (копия)" : " (copy)";

                        String newIrName = newIrPrefix + metaInformationIrFromSolver.getName();
                        // The target folder is looked up for the user by the meta-information
                        // resource first, falling back to the service resource's own container.
                        IConceptInt containingFolder = ff.getContainerFolderForUserIr(user, (IInforesourceInt)metaInformationIrFromSolver);
                        if (containingFolder == null) containingFolder = ff.getContainerFolderForUserIr(user, (IInforesourceInt)processedConcept.getInforesource());
                        // The suffix is added until the name is free, for example "X" taken gives
                        // "X (копия)", and if that is taken too "X (копия) (копия)".
                        while (containingFolder.hasDirectSuccessorWithNameOrValue(newIrName)) {
                            newIrName += addIrSuffix;
                        }
                        // сгенерировать и полностью делегировать пользователю, поместив в его фонд
                        IInforesource connectedNewIr = ((IInforesourceInt)metaInformationIrFromSolver).getGeneratorByMeta().generatePersistent(newIrName);
                        containingFolder.getGenerator().generateLink("Язык ИРУО", connectedNewIr);
                        ((IInforesourceInt)connectedNewIr).resetPersistent();
                        ff.setInforesourceIsInPersonalFund(connectedNewIr, true);
                        ff.setInforesourceOwner(connectedNewIr, user);

                        // обновить связь
                        IRelationInt[] outRs = processedConcept.getOutcomingRelations();
                        if (outRs.length > 0) {
                            outRs[0].delete();
                        }
                        processedConcept.getGenerator().generateLink("Язык ИРУО", connectedNewIr);
                        rc.processSubnetworkReplyResultMessage.create().setData(msg);

                    } else {
                        // определить, относится ли данный параметр к используемому решателю
                        if (!processedConcept.getOriginalConcept().getInforesource().is(solverIr)) {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                    ui.text("Параметр не соответствует выбранному решателю - обновите список параметров сервиса"));
                            return;
                        }
                        // дать выбор
                        IConcept paramHead = processedConcept.getDirectPredecessors()[0];
                        // Output parameters ask for full access in the listing, matching the
                        // write-access check on save.
                        boolean fullAccess = OUTPUT_IRS.equals(paramHead.getName());

                        // The current binding, if any, is passed so the listing can mark it as the
                        // previous choice.
                        IInforesource prevSelectionIr = null;
                        IConcept prevSelectionIrRoot = processedConcept.getSingleDirectSuccessor();
                        if (prevSelectionIrRoot != null) prevSelectionIr = prevSelectionIrRoot.getInforesource();

                        // Null is passed in place of the initial resource as meta-information.
                        IInforesource mIr = metaInformationIrFromSolver.is(iruo) ? null : metaInformationIrFromSolver;

                        boolean onlyTargetIrs = true;
                        // For the meta-information modularizer solver the listing uses the initial
                        // resource as meta-information and drops the target-only filter, so
                        // resources of any kind may be offered.
                        if (solverIr.is(sf.getInforesource(Pathes.join("Проблемно-независимая предметная область",
                                "Модуляризатор метаинформации", "Модуляризатор метаинформации")))) {
                            mIr = sf.getInitialInforesource();
                            onlyTargetIrs = false;
                        }

                        IConcept[] targetInfoByFolders = uif.getStorageUnitsInFolders(runningService, ui, mIr, prevSelectionIr, fullAccess, onlyTargetIrs);

                        // With no available resources, the reply explains the parameter and
                        // meta-information and offers only creating a new resource when that is
                        // allowed.
                        if (targetInfoByFolders.length > 0) {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(
                                    ui.text("Метаинформация, заданная в решателе: '" + metaInformationIrFromSolver.getName() + "'"),
                                    ui.text("Выберите информационный ресурс, созданный по указанной онтологии:"),
                                    ui.select(irCodeParam, targetInfoByFolders),
                                    ui.button($$("save_btn", locale), saveIrForParamAct),
                                    (notIruoMeta) ? ui.text("или используйте новый:") : null,
                                    (notIruoMeta) ? ui.button("Создать и использовать новый инфоресурс", saveNewIrForParamAct) : null
                            ));

                        } else {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.blocks(
                                    ui.text("Имя параметра, заданное в решателе: '" + msg.getConcept().getName() + "'"),
                                    ui.text("Метаинформация, заданная в решателе: '" + metaInformationIrFromSolver.getName() + "'"),
                                    ui.text($$("no_avail_irs", locale)),
                                    processedConcept.getDirectSuccessors().length > 0 ? ui.text("текущий инфоресурс отсутствует в доступе") : null,
                                    notIruoMeta ? ui.button("Создать и использовать новый инфоресурс", saveNewIrForParamAct) : null
                            ));
                        }
                    }
                    break;

                default:
                    rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.text($$("unknown_mc", locale)));
                    break;
            }
        } else {
            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(processedConcept, ui.text($$("solver_absent", locale)));
        }
    }

    /**
     * Deletion removes the relation given by the message, passing this agent, with no solver or
     * completeness check, then replies with the message.
     */
    public void runProduction(
            DeleteSubnetworkMessage msg,
            DeleteSubnetworkMessageResultCreator rc) throws PlatformException {

        msg.getRelation(this).delete(this);
        rc.deleteSubnetworkReplyResultMessage.create().setData(msg);
    }
}
