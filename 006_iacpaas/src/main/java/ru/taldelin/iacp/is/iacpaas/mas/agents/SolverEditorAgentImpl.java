/*
 * Handles editing requests for a structure whose vertices include page content, a start page
 * chosen from web pages, named parameters linked to inforesources, and included agents. Each
 * incoming message type is handled by a runProduction overload, and its replies are built through
 * the matching nested ResultCreator. Generate and process requests work in two rounds: a request
 * without an "action" parameter gets a form, and the form's button sends the same request back
 * with "action" set so the edit is carried out. Parameter forms from both rounds are built by
 * getIrForm, and failed checks send the form back with an error line.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.nio.charset.StandardCharsets;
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
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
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
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.UiFacet;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;

/**
 * Agent whose runProduction overloads take each message type together with the ResultCreator
 * subclass declared for it below; state is shared only through the inherited runningService and
 * mas fields.
 */
public final
class SolverEditorAgentImpl
    extends
        Agent
{
    /**
     * Class-wide logger; only the InitMessage production writes to it.
     */
    public final static Logger L = LoggerFactory.getLogger(SolverEditorAgentImpl.class);

    static {
        // Runs once when the class is initialized, before any instance exists, passing this class
        // object.
        describeAgentProductionsSimple(SolverEditorAgentImpl.class);
    }

    /**
     * Only forwards the running service and the agent's own inforesource to Agent; no state of its
     * own is added.
     */
    public
    SolverEditorAgentImpl(IRunningService runningService
                        , IInforesource agentInforesource)
    {
        super(runningService, agentInforesource);
    }


    /**
     * Result creator for InitMessage; it declares no reply creator, so the init production can
     * only log and send nothing back.
     */
    public static final
    class InitMessageResultCreator
        extends ResultCreator
    {
        public
        InitMessageResultCreator(final MasFacet   mas
                               , final IRunningService runningService)
                    throws MasException
        {
            super(mas, runningService);
        }
    }

    public static final
    class GenerateSubnetworkMessageResultCreator
        extends ResultCreator
    {
        /**
         * Bound to this result creator during construction; each create() call on it in the
         * generate production starts one reply to the GenerateSubnetworkMessage.
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage
                              = new GenerateSubnetworkReplyMessage.Creator(this);

        public
        GenerateSubnetworkMessageResultCreator(final MasFacet   mas
                                             , final IRunningService runningService)
                    throws MasException
        {
            super(mas, runningService);
        }
    }

    public static final
    class ProcessSubnetworkMessageResultCreator
        extends ResultCreator
    {
        /**
         * Bound to this result creator during construction; the process production calls create()
         * on it once per branch to send exactly one reply.
         */
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage
                              = new ProcessSubnetworkReplyMessage.Creator(this);

        public
        ProcessSubnetworkMessageResultCreator(final MasFacet   mas
                                            , final IRunningService runningService)
                    throws MasException
        {
            super(mas, runningService);
        }
    }

    public static final
    class ShowSubnetworkMessageResultCreator
        extends ResultCreator
    {
        /**
         * Bound to this result creator; the show production uses it for its single text reply.
         */
        public final ShowSubnetworkReplyMessage.Creator showSubnetworkReplyResultMessage
                              = new ShowSubnetworkReplyMessage.Creator(this);

        public
        ShowSubnetworkMessageResultCreator(final MasFacet   mas
                                         , final IRunningService runningService)
                    throws MasException
        {
            super(mas, runningService);
        }
    }

    /**
     * Acknowledges service start by logging; no reply is built because InitMessageResultCreator
     * has no reply creator.
     */
    public
    void runProduction(final InitMessage msg
                     , final InitMessageResultCreator rc) throws PlatformException
    {
        L.info("Сервис с решателем 'Редактор решателей' запущен...");
    }

    /**
     * Adds a new vertex under msg.getConcept(), choosing the case by the name of the
     * meta-relation's end vertex. Every case sends one reply: a form or message via
     * setDataWithInterface, or the new vertex via setDataWithGeneratedConcept. A name not listed
     * falls to default and throws StorageException.
     */
    public
    void runProduction(final GenerateSubnetworkMessage msg
                     , final GenerateSubnetworkMessageResultCreator rc) throws PlatformException
    {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        final UiFacet uif = IacpaasToolboxImpl.get().ui();
        final StorageFacet sf  = IacpaasToolboxImpl.get().storage();
        final FundFacet ff  = IacpaasToolboxImpl.get().fund();
        final IRelation metaRelation = msg.getMetaRelation(this);
        final Locale locale = msg.getLanguage();
        // Null on the first round, so every case below takes its form-building branch; the buttons
        // set it to savePage, saveStartPage, makeParamAndIr or addAgent.
        final String actionParam = msg.getParam("action"); // action of the button pressed in the form built below

        switch (metaRelation.getEnd().getName()) {
            case "содержимое":
                // Second round of page editing: the textarea named "page" in the form below comes
                // back as the "page" parameter.
                if ("savePage".equals(actionParam)) {
                    final String text = msg.getParam("page");
                    final String name = "page.htm";
                    final Blob bl;
                    if (text == null) {
                        // A missing parameter yields a Blob with null content, which is stored as
                        // an empty page.
                        bl = new Blob(name, null); // it's OK - mean empty
                    } else {
                        // Encoded as UTF-8, so Cyrillic text takes two bytes per letter; for
                        // example, a six-letter Russian word becomes 12 bytes.
                        bl = new Blob(name, text.getBytes(StandardCharsets.UTF_8));
                    }

                    // Creates the new child along the requested meta-relation with the blob as its
                    // value; the new vertex is what the reply reports.
                    final IConcept blobPageContents = ((IConceptInt)msg.getConcept()).getGenerator().generateWithValue(metaRelation, bl);
                    rc.generateSubnetworkReplyResultMessage
                            .create().setDataWithGeneratedConcept(msg, blobPageContents);
                } else {
                    // No vertex exists yet, so the textarea starts empty; the button's "savePage"
                    // action brings the text back to the branch above.
                    final IConcept iFace = ui.blocks
                            (ui.klass("iwe-multiline-input"
                                    , ui.textarea("page", "", true))
                            , ui.button($$("save_btn", locale), "savePage")
                            );
                    rc.generateSubnetworkReplyResultMessage
                            .create().setDataWithInterface(msg, iFace);
                }
                break;
            case "стартовая страница":
                // The chosen title must match the name of a direct child of the "web-страницы"
                // vertex under the current concept.
                if ("saveStartPage".equals(actionParam)) {
                    final String pageTitleStr = msg.getParam("pageTitle");

                    final IConceptInt conceptInt = (IConceptInt) msg.getConcept();
                    final IConceptInt webPagesHead = conceptInt.getDirectSuccessor("web-страницы");
                    // A missing head or a head without children gives a text reply; break leaves
                    // the outer switch, so nothing is generated.
                    if ((webPagesHead == null) || (webPagesHead.getDirectSuccessors().length == 0)) {
                        rc.generateSubnetworkReplyResultMessage
                                .create().setDataWithInterface(msg, ui.text($$("no_web_pages", locale)));
                        break;
                    }
                    final IConcept pageTitle;
                    // Looks up the submitted title among the head's direct children; no match
                    // means the form offered a title that no longer exists, answered with a text
                    // reply.
                    if (null == (pageTitle = webPagesHead.getDirectSuccessor(pageTitleStr))) {
                        rc.generateSubnetworkReplyResultMessage
                                .create().setDataWithInterface(msg, ui.text($$("web_page_not_found", locale)));
                        break;
                    }

                    // The new vertex takes a cloned value pointing at the chosen page vertex,
                    // rather than the title string.
                    rc.generateSubnetworkReplyResultMessage
                        .create().setDataWithGeneratedConcept
                            (msg, conceptInt.getGenerator().generateWithClonedValue(metaRelation, pageTitle));
                } else {
                    // Same lookup as the save branch; the page list for the select comes from this
                    // vertex's children.
                    final IConceptInt webPagesHead = ((IConceptInt) msg.getConcept()).getDirectSuccessor("web-страницы");
                    final IConcept[] webPages;
                    if ((webPagesHead == null) || ((webPages = webPagesHead.getDirectSuccessors()).length == 0)) {
                        rc.generateSubnetworkReplyResultMessage
                                .create().setDataWithInterface(msg, ui.text($$("no_web_pages", locale)));
                        break;
                    }

                    // Titles keep the order of getDirectSuccessors, so the select lists pages in
                    // stored order and posts the chosen name as "pageTitle".
                    final String[] webPageTitles = new String[webPages.length];
                    for (int i=0; i<webPages.length; ++i)
                        webPageTitles[i] = webPages[i].getName();
                    final IConcept iFace = ui.blocks
                            (ui.select("pageTitle", webPageTitles)
                            , ui.button($$("save_btn", locale), "saveStartPage")
                            );

                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, iFace);
                }
                break;
            case "имя параметра":
                // The parent vertex's name decides which inforesources may be linked: for example
                // "входные инфоресурсы" gives meta=true and full=false, so getIrForm gets the
                // initial inforesource, read-level access and onlyTargetIrs=false; "собственные
                // инфоресурсы на чтение" gives read access with onlyTargetIrs=true; any other name
                // requires full (write) access.
                final String irSetTypeConcept = msg.getConcept().getName();
                final boolean meta;
                final boolean full;
                switch (irSetTypeConcept) {
                    case "собственные инфоресурсы на чтение":
                        meta = false;
                        full = false;
                        break;
                    case "входные инфоресурсы":
                    case "выходные инфоресурсы":
                    case "временные инфоресурсы":
                        meta = true;
                        full = false;
                        break;
                    default:
                        meta = false;
                        full = true;
                        break;
                }
                // Checks run in a fixed order: name given and unused, inforesource id given,
                // numeric and found, not a program inforesource, then access. The first failure
                // returns the form with the error text and the entered name, and the production
                // ends.
                if ("makeParamAndIr".equals(actionParam)) {
                    final String newParamName = msg.getParam("paramName", "").trim();
                    final String iridStr = msg.getParam("irid", "").trim();
                    IInforesource newIr = null;
                    String errorText = "";
                    if ("".equals(newParamName)) {
                        errorText = "не задано имя параметра - введите уникальное имя";
                    } else {
                        // Uniqueness is checked against the names and values of all existing
                        // children of the set vertex.
                        if (((IConceptInt)msg.getConcept()).hasDirectSuccessorWithNameOrValue(newParamName)) {
                            errorText = "данное имя уже используется - задайте другое имя";
                        }
                    }
                    if (!errorText.isEmpty()) {
                        rc.generateSubnetworkReplyResultMessage
                                .create().setDataWithInterface(msg
                                        , getIrForm(uif, ui, errorText, newParamName, meta ? sf.getInitialInforesource() : null, full, newIr, !meta));
                        return;
                    }

                    if ("".equals(iridStr)) {
                        errorText = "не задан инфоресурс";
                    } else {
                        try {
                            // Text that is not a valid long, including numbers outside the long
                            // range, throws NumberFormatException and gives "некорректно задан
                            // инфоресурс"; a parsed id is passed through switchCode before lookup.
                            long irIdL = Long.parseLong(iridStr);
                            irIdL = sf.switchCode(irIdL);
                            try {
                                // A StorageException from the lookup is turned into "не найден
                                // заданный инфоресурс" instead of propagating.
                                newIr = sf.getInforesource(irIdL);
                            } catch (final StorageException ex) {
                                errorText = "не найден заданный инфоресурс";
                            }
                        } catch (final NumberFormatException e) {
                            errorText = "некорректно задан инфоресурс";
                        }
                    }
                    if (!errorText.isEmpty()) {
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg
                                , getIrForm(uif, ui, errorText, newParamName, meta ? sf.getInitialInforesource() : null, full, newIr, !meta));
                        return;
                    }
                    // newIr is non-null here: errorText is empty only when the lookup succeeded.
                    final IInforesource realMetaIr = newIr.getMetaInforesource();
                    // An inforesource whose meta-inforesource is a message template, agent, solver
                    // or service structure is refused with a text reply and no form.
                    if (realMetaIr.is(sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME))
                            || realMetaIr.is(sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME))
                            || realMetaIr.is(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME))
                            || realMetaIr.is(sf.getInforesource(Names.SERVICE_STRUCTURE_FULL_NAME))
                    ) {
                        rc.generateSubnetworkReplyResultMessage
                                .create().setDataWithInterface(msg,
                                        ui.text("Указанный инфоресурс является программным - его нельзя использовать в качестве одного из собственных"));
                        return;
                    }
                    if (!errorText.isEmpty()) {
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg
                                , getIrForm(uif, ui, errorText, newParamName, meta ? sf.getInitialInforesource() : null, full, newIr, !meta));
                        return;
                    }
                    // The user of the running service is checked for rights on the chosen
                    // inforesource.
                    final IConcept user = ((IRunningServiceInt) runningService).getUser();
                    // Sets that need full access check write rights; the others check read rights
                    // only.
                    if (!full && !ff.userHasReadAccessToIr(newIr, user)) {
                        errorText = "отсутствует доступ к инфоресурсу";
                    } else {
                        if (full && !ff.userHasWriteAccessToIr(newIr, user)) {
                            errorText = "отсутствует полный доступ к инфоресурсу";
                        }
                    }
                    if (!errorText.isEmpty()) {
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg
                                , getIrForm(uif, ui, errorText, newParamName, meta ? sf.getInitialInforesource() : null, full, newIr, !meta));
                        return;
                    }

                    // Adds the parameter vertex named by the user and links it to the chosen
                    // inforesource through "Язык ИРУО"; the generator is returned as the generated
                    // concept.
                    final IConceptGenerator param = ((IConceptInt) msg.getConcept()).getGenerator().generateWithName("имя параметра", newParamName);
                    param.generateLink("Язык ИРУО", newIr);
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, param);
                } else {
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg
                            , getIrForm(uif, ui, "", "", meta ? sf.getInitialInforesource() : null, full, null, !meta));
                }
                break;
            case "имя агента":
                // Stays null unless a check below fails; when set, it is shown above the agent
                // selection form.
                IConcept resultMsg = null;
                if ("addAgent".equals(actionParam)) {
                    // The value is parsed with Long.parseLong and no local catch, so a non-numeric
                    // selection leaves the production as NumberFormatException.
                    final IInforesourceInt agentIr = sf.getInforesource(sf.switchCode(Long.parseLong(msg.getParam("selected_agent"))));
                    final IConcept agentUser = ((IRunningServiceInt) runningService).getUser();
                    // Including an agent needs only read access to its inforesource.
                    if (!ff.userHasReadAccessToIr(agentIr, agentUser)) {
                        resultMsg = ui.text("отсутствует доступ к инфоресурсу");
                    } else {
                        final IConceptInt agentIrRoot = agentIr.getRoot();

                        // The same agent must not be included twice: each included vertex's
                        // original concept is compared with the root of the selected agent
                        // inforesource.
                        for (final IConcept attachedAgentRoot : msg.getConcept().getDirectSuccessors(this)) {
                            if (attachedAgentRoot.getOriginalConcept().is(agentIrRoot)) {
                                resultMsg = ui.text("Указанный агент уже включен в решатель, выберите другой");
                                break;
                            }
                        }
                        if (resultMsg == null) {
                            // The included vertex is a clone named after the agent's root; break
                            // skips the form below, so a successful add replies with the new
                            // vertex only.
                            IConcept clonedAgentRootC = msg.getConcept().getGenerator(this)
                                                                  .generateWithClonedName("имя агента", agentIrRoot);
                            rc.generateSubnetworkReplyResultMessage
                                    .create().setDataWithGeneratedConcept(msg, clonedAgentRootC);
                            break;
                        }
                    }
                }
                // Reached on the first round and after a failed add; the options come from
                // inforesources built on the agent structure, with read-level access and target
                // inforesources only.
                final IConcept[] agentUiOptions = uif.getStorageUnitsInFolders(runningService, ui, ((MasFacetImpl) mas).getAgentStructure(), null, false, true);
                rc.generateSubnetworkReplyResultMessage
                        .create().setDataWithInterface(msg,
                                ui.blocks(
                                        resultMsg,
                                        (agentUiOptions.length > 0 ?
                                        ui.sec(
                                                ui.text("Укажите добавляемый агент: ")
                                                , ui.select  ("selected_agent", agentUiOptions)
                                                , ui.button  ( "Включить в решатель", "addAgent")
                                        ) :
                                        ui.text("Отсутствуют доступные инфоресурсы агентов")
                                ))
                        );
                break;
            default:
                // Any other meta-relation end name is not handled by this agent.
                throw new StorageException($$("gen_not_supp", locale));
        }

    }

    /**
     * Changes the existing vertex msg.getConcept() in place, choosing the case by the name of its
     * meta-concept. Saves reply with setData, and forms or messages reply with
     * setDataWithInterface. The "имя агента" case only refuses, and any unlisted name throws
     * StorageException.
     */
    public
    void runProduction(final ProcessSubnetworkMessage msg
                     , final ProcessSubnetworkMessageResultCreator rc) throws PlatformException
    {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        final UiFacet       uif   = IacpaasToolboxImpl.get().ui();
        final FundFacet     ff    = IacpaasToolboxImpl.get().fund();
        final StorageFacet  sf    = IacpaasToolboxImpl.get().storage();

        final Locale locale = msg.getLanguage();
        final IConceptInt user = ((IRunningServiceInt)runningService).getUser();

        final String actionParam = msg.getParam("action"); // action of the button pressed in the form built below

        switch (msg.getConcept().getMetaConcept().getName()) {
            case "содержимое":
                // Second round: the blob value is replaced in place, so the page keeps its vertex
                // and only its content changes.
                if ("savePage".equals(actionParam)) {
                    final String text = msg.getParam("page");
                    final String name = "page.htm";
                    final Blob bl;
                    if (text == null) {
                        // A missing parameter again gives a Blob with null content, that is, an
                        // empty page.
                        bl = new Blob(name, null); // it's OK - mean empty
                    } else {
                        bl = new Blob(name, text.getBytes(StandardCharsets.UTF_8));
                    }

                    ((IConceptInt)msg.getConcept()).getEditor().setValue(bl);
                    rc.processSubnetworkReplyResultMessage.create().setData(msg);
                } else {
                    final IConcept blobPageContents = msg.getConcept();
                    // The textarea is filled by decoding the stored blob bytes as UTF-8, matching
                    // the encoding used when saving.
                    final IConcept iFace = ui.blocks
                            (ui.klass("iwe-multiline-input"
                                    , ui.textarea("page", new String(((Blob)blobPageContents.getValue()).getBytes(),StandardCharsets.UTF_8)
                                    , true))
                            , ui.button($$("save_btn", locale), "savePage")
                            );
                    rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(blobPageContents, iFace);
                }
                break;
            case "стартовая страница":
                if ("saveStartPage".equals(actionParam)) {
                    final String pageTitleStr = msg.getParam("pageTitle");
                    final IConceptInt conceptInt = (IConceptInt) msg.getConcept();
                    // Unlike the generate case, the web pages list is found from the root of the
                    // edited vertex's inforesource.
                    final IConceptInt webPagesHead = ((IInforesourceInt)conceptInt.getInforesource()).getRoot()
                                                            .getDirectSuccessor("web-страницы");
                    if ((webPagesHead == null) || (webPagesHead.getDirectSuccessors().length == 0)) {
                        rc.processSubnetworkReplyResultMessage.create()
                                .setDataWithInterface(msg, ui.text($$("no_web_pages", locale)));
                        break;
                    }
                    final IConcept pageTitle;
                    if (null == (pageTitle = webPagesHead.getDirectSuccessor(pageTitleStr))) {
                        rc.processSubnetworkReplyResultMessage.create()
                                .setDataWithInterface(msg, ui.text($$("web_page_not_found", locale)));
                        break;
                    }
                    // Points the existing start page value at the chosen page vertex by cloned
                    // value.
                    conceptInt.getEditor().setClonedValue(pageTitle);
                    rc.processSubnetworkReplyResultMessage.create().setData(msg);
                } else {
                    final IConceptInt conceptInt = (IConceptInt) msg.getConcept();
                    final IConceptInt webPagesHead = ((IInforesourceInt)conceptInt.getInforesource()).getRoot()
                                                            .getDirectSuccessor("web-страницы");
                    final IConcept[] webPages;
                    if ((webPagesHead == null) || ((webPages = webPagesHead.getDirectSuccessors()).length == 0)) {
                        rc.processSubnetworkReplyResultMessage.create()
                                .setDataWithInterface(msg, ui.text($$("no_web_pages", locale)));
                        break;
                    }
                    final String[] webPageTitles = new String[webPages.length];
                    for (int i=0; i<webPages.length; ++i)
                        webPageTitles[i] = webPages[i].getName();
                    final IConcept iFace = ui.blocks
                            (ui.select("pageTitle", (String)msg.getConcept().getValue(), false, webPageTitles)
                            , ui.button($$("save_btn", locale), "saveStartPage")
                            );
                    rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, iFace);
                }
                break;
            case "имя параметра":
                // The edited vertex is the parameter itself; its first direct predecessor is the
                // set vertex whose name decides the access flags, as in generate.
                final IConceptInt param = (IConceptInt)msg.getConcept();
                String paramName = param.getName();
                final IConceptInt irSetTypeConcept = param.getDirectPredecessors()[0];
                final boolean meta;
                final boolean full;
                switch (irSetTypeConcept.getName()) {
                    case "собственные инфоресурсы на чтение":
                        meta = false;
                        full = false;
                        break;
                    case "входные инфоресурсы":
                    case "выходные инфоресурсы":
                    case "временные инфоресурсы":
                        meta = true;
                        full = false;
                        break;
                    default:
                        meta = false;
                        full = true;
                        break;
                }
                if ("makeParamAndIr".equals(actionParam)) {
                    final String newParamName = msg.getParam("paramName", "").trim();
                    final String iridStr = msg.getParam("irid", "").trim();
                    IInforesource newIr = null;
                    String errorText = "";
                    if ("".equals(newParamName)) {
                        errorText = "не задано имя параметра - введите уникальное имя";
                    } else {
                        // check if parameter with same name already exist (exclude same name with current param name)
                        final IConcept otherParam;
                        // A name already in use counts only when it belongs to another vertex, so
                        // resubmitting parameter "x" with name "x" finds the parameter itself and
                        // passes.
                        if ((null != (otherParam = irSetTypeConcept.getDirectSuccessor(newParamName))) && (!param.is(otherParam))) {
                            errorText = "данное имя уже используется - задайте другое имя";
                        }
                    }
                    if (!errorText.isEmpty()) {
                        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg
                                , getIrForm(uif, ui, errorText, newParamName, meta ? sf.getInitialInforesource() : null, full, newIr, !meta));
                        return;
                    }

                    if ("".equals(iridStr)) {
                        errorText = "не задан инфоресурс";
                    } else {
                        try {
                            long irIdL = Long.parseLong(iridStr);
                            irIdL = sf.switchCode(irIdL);
                            try {
                                newIr = sf.getInforesource(irIdL);
                            } catch (final StorageException ex) {
                                errorText = "не найден заданный инфоресурс";
                            }
                        } catch (final NumberFormatException e) {
                            errorText = "некорректно задан инфоресурс";
                        }
                    }
                    if (!errorText.isEmpty()) {
                        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg
                                , getIrForm(uif, ui, errorText, newParamName, meta ? sf.getInitialInforesource() : null, full, newIr, !meta));
                        return;
                    }
                    // The access error set here is reported only after the program-inforesource
                    // check below, so when both apply the program-inforesource message is the one
                    // sent.
                    if (!full && !ff.userHasReadAccessToIr(newIr, user)) {
                        errorText = "отсутствует доступ к инфоресурсу";
                    } else {
                        if (full && !ff.userHasWriteAccessToIr(newIr, user)) {
                            errorText = "отсутствует полный доступ к инфоресурсу";
                        }
                    }
                    final IInforesource realMetaIr = newIr.getMetaInforesource();
                    if (realMetaIr.is(sf.getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME))
                            || realMetaIr.is(sf.getInforesource(Names.AGENT_STRUCTURE_FULL_NAME))
                            || realMetaIr.is(sf.getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME))
                            || realMetaIr.is(sf.getInforesource(Names.SERVICE_STRUCTURE_FULL_NAME))
                    ) {
                        rc.processSubnetworkReplyResultMessage.create()
                                .setDataWithInterface(msg,
                                        ui.text("Указанный инфоресурс является программным - его нельзя использовать в качестве одного из собственных"));
                        return;
                    }
                    if (!errorText.isEmpty()) {
                        rc.processSubnetworkReplyResultMessage.create()
                                .setDataWithInterface(msg
                                , getIrForm(uif, ui, errorText, newParamName, meta ? sf.getInitialInforesource() : null, full, newIr, !meta));
                        return;
                    }

                    // Renames only on change, so an unchanged name leaves the vertex untouched.
                    if (!newParamName.equals(paramName)) {
                        param.getEditor().setName(newParamName);
                    }

                    // A parameter with exactly one outgoing relation is relinked only when the
                    // target inforesource differs; with no outgoing relation (or several), a new
                    // "Язык ИРУО" link is added.
                    final IRelationInt[] outRels = param.getOutcomingRelations();
                    if (outRels.length == 1) {
                        final IRelationInt relToIr = outRels[0];
                        // The check compares the inforesource of the relation's end vertex with
                        // the chosen one, so choosing the same inforesource keeps the existing
                        // link.
                        if (!newIr.is(relToIr.getEnd().getInforesource())) {
                            // changing IR destination inside already formatted subnetwork
                            relToIr.delete();
                            param.getGenerator().generateLink("Язык ИРУО", newIr);
                        }
                    } else {
                        param.getGenerator().generateLink("Язык ИРУО", newIr);
                    }

                    rc.processSubnetworkReplyResultMessage.create().setData(msg);
                } else {
                    // First round: the form shows the current name and, when the parameter has a
                    // single child, that child's inforesource as the preselected option.
                    IInforesource storedIr = null;
                    final IConcept storedIrRoot;
                    if (null != (storedIrRoot = param.getSingleDirectSuccessor())) {
                        storedIr = storedIrRoot.getInforesource();
                    }
                    rc.processSubnetworkReplyResultMessage.create()
                            .setDataWithInterface(msg
                                    , getIrForm(uif, ui, "", paramName, meta ? sf.getInitialInforesource() : null, full, storedIr, !meta));
                }
                break;
            case "имя агента":
                // Update (change) for this is not allowed
                rc.processSubnetworkReplyResultMessage.create()
                        .setDataWithInterface(msg, ui.text("Модификация включённого агента не допускается"));
                break;
            default:
                // Any other meta-concept name is not editable by this agent.
                throw new StorageException($$("ed_not_supp", locale));
        }

    }

    /**
     * Gives a fixed hint for parameter vertices; any other meta-concept name throws
     * StorageException.
     */
    public
    void runProduction(final ShowSubnetworkMessage msg
                     , final ShowSubnetworkMessageResultCreator rc) throws PlatformException
    {
        final UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        final Locale locale = msg.getLanguage();

        if (!"имя параметра".equals(msg.getConcept().getMetaConcept().getName())) {
            throw new StorageException($$("ed_not_supp", locale));
        }
        rc.showSubnetworkReplyResultMessage.create()
                .setDataWithInterface(msg
                        , ui.text("При редактировании данной вершины задаётся имя параметра и инфоресурс"));
    }

    /**
     * Builds the parameter form used by both productions: an optional error line, a name field
     * posted as "paramName", and a select posted as "irid" with ir as the preselected option. The
     * options depend on meta, fullAccess and onlyTargetIrs; when none exist, a notice replaces the
     * select and the save button is left out.
     */
    private
    IConcept getIrForm(UiFacet                    uif
                     , UiBuildHelper              ui
                     , String                     errorText
                     , String                     paramName
                     , IInforesource              meta
                     , boolean                    fullAccess
                     , IInforesource              ir
                     , boolean                    onlyTargetIrs) throws UiException
                                                                      , StorageException
    {
        IConcept error = null;
        // An empty errorText passes null to ui.blocks, so no error line is shown.
        if (!"".equals(errorText)) {
            error = ui.text("Ошибка: " + errorText);
        }

        final IConcept[] irsOptsForSelection = uif.getStorageUnitsInFolders(runningService, ui, meta, ir, fullAccess, onlyTargetIrs);
        // With no options there is nothing to submit as "irid", so the "makeParamAndIr" button is
        // shown only when at least one inforesource is offered.
        final boolean canSelectAndSave = irsOptsForSelection.length > 0;
        return ui.blocks(error
                , ui.sec(
                        ui.text("Имя параметра")
                        , ui.space()
                        , ui.textfield("paramName", paramName)
                ) , ui.sec(
                        ui.text("Инфоресурс")
                        , ui.space()
                        , (canSelectAndSave ? ui.select("irid", irsOptsForSelection)
                                        : ui.text("– в Фонде пользователя отсутствуют доступные инфоресурсы")
                        )
                )
                , (canSelectAndSave ?
                        ui.sec(
                                ui.button("Сохранить", "makeParamAndIr")
                        ) : null
                )
        );
    }

}
