/*
 * Serves an agent that answers generate, process and show subnetwork messages by building a UI for
 * downloading code generated from an agent inforesource. The generate and process productions both
 * call getIF, which dispatches on the "action" parameter. A button action redirects to a download
 * page. Redirects carry the checked message templates as form parameters keyed by full name, with
 * spaces turned into underscores. A later "down" action streams a jar, zip or API file back as an
 * attachment. Any other action validates the agent and renders the template list through
 * checkAndGetInterface, getInterface and getMsgsList.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.ISolverInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacetImpl;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorImpl;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.JarClassWriter;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.JarJavaWriter;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourcePathes;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

public final class AgentSourceCodeGeneratorImpl extends Agent {

    /**
     * Written to only when downloading the platform API, as a trace before the fetch and an error
     * when it fails.
     */
    protected static final Logger L = LoggerFactory.getLogger(AgentSourceCodeGeneratorImpl.class);

    protected static final String AGENT_GENERATOR_JARDOWNLOAD_PAGE = "Генерация агентов JarDownload";
    /**
     * Download page used when the running solver is not the one named by EX_IWE_SOLVER.
     */
    protected static final String EX_AGENT_EDITOR_JARDOWNLOAD_PAGE = "Расширенный редактор агентов JarDownload";
    /**
     * Download page used when the running solver's inforesource name equals EX_IWE_SOLVER.
     */
    protected static final String EXIWE_DOWNLOAD_PAGE = "ExIweDownload";

    /**
     * Compared by exact string equality with the solver inforesource name to pick between the two
     * download pages.
     */
    protected static final String EX_IWE_SOLVER = "Расширяемый редактор инфоресурсов";

    static { describeAgentProductionsSimple(AgentSourceCodeGeneratorImpl.class); }

    public AgentSourceCodeGeneratorImpl(IRunningService r, IInforesource ir) {
        super(r, ir);
    }

    /**
     * Adds no message creators to the base ResultCreator, so it has nothing of its own to reply
     * with.
     */
    public static final class InitMessageResultCreator extends ResultCreator {
        public InitMessageResultCreator(MasFacet mas, IRunningService rService) throws MasException {
            super(mas, rService);
        }
    }

    public static final class UiParamsMessageResultCreator extends ResultCreator {
        /**
         * Created with this result creator as owner, so window messages built through it belong to
         * this production's result.
         */
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);
        public UiParamsMessageResultCreator(MasFacet mas, IRunningService rService) throws MasException {
            super(mas, rService);
        }
    }

    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {
        /**
         * Reply creator that the GenerateSubnetworkMessage production uses to return its
         * interface.
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage =
            new GenerateSubnetworkReplyMessage.Creator(this);
        public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService rService) throws MasException {
            super(mas, rService);
        }
    }

    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {
        /**
         * Reply creator that the ProcessSubnetworkMessage production uses to return its interface.
         */
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage =
            new ProcessSubnetworkReplyMessage.Creator(this);
        public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService rService) throws MasException {
            super(mas, rService);
        }
    }

    /**
     * Replies with the result of getIF; its two branches differ only in the download page passed.
     * When the message has no "action" parameter it defaults to "showInterface", which matches no
     * getIF branch, so the interface is built. makeForm is false, so the reply is not wrapped in a
     * form.
     */
    public void runProduction(GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc)
            throws PlatformException
    {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Reaches the solver through the running service and casts it to ISolverInt; its
        // inforesource name decides which download page redirects go to.
        if (EX_IWE_SOLVER.equals(((ISolverInt)(runningService.getService().getSolver())).getSolverInforesource().getName())) {
            rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, getIF(
                ui,
                msg.getParam("action", "showInterface"),
                (IInforesourceInt) msg.getConcept().getInforesource(),
                msg.getAllParams(),
                EXIWE_DOWNLOAD_PAGE,
                false
            ));
        } else {
            rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, getIF(
                ui,
                msg.getParam("action", "showInterface"),
                (IInforesourceInt) msg.getConcept().getInforesource(),
                msg.getAllParams(),
                EX_AGENT_EDITOR_JARDOWNLOAD_PAGE,
                false
            ));
        }
    }

    /**
     * Ignores the concept and parameters and always replies with a fixed text block. Its result
     * creator type is declared in AssignmentAgentImpl, not in this class.
     */
    public void runProduction(ShowSubnetworkMessage msg, AssignmentAgentImpl.ShowSubnetworkMessageResultCreator rc)
            throws PlatformException
    {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.text(
            "При редактировании или порождении данного понятия доступны генерация и скачивание шаблонов исходного и повторноиспользуемого кода, а также API платформы"
        ));
    }

    /**
     * Mirrors the GenerateSubnetworkMessage production for process messages, with the same solver
     * test, default action and makeForm false.
     */
    public void runProduction(ProcessSubnetworkMessage msg, ProcessSubnetworkMessageResultCreator rc)
            throws PlatformException
    {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        if (EX_IWE_SOLVER.equals(((ISolverInt)(runningService.getService().getSolver())).getSolverInforesource().getName())) {
            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, getIF(
                ui,
                msg.getParam("action", "showInterface"),
                (IInforesourceInt) msg.getConcept().getInforesource(),
                msg.getAllParams(),
                EXIWE_DOWNLOAD_PAGE,
                false
            ));
        } else {
            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, getIF(
                ui,
                msg.getParam("action", "showInterface"),
                (IInforesourceInt) msg.getConcept().getInforesource(),
                msg.getAllParams(),
                EX_AGENT_EDITOR_JARDOWNLOAD_PAGE,
                false
            ));
        }
    }

    /**
     * Returns the first validation error found, or null when none. The agent internal name is
     * checked first. Then each input and output message template name is checked against embedded
     * Message class names, unless the template lies in the platform domain. Last, names are
     * checked for clashes between distinct template roots. Example: templates A and B both named
     * "Order" give a message naming the inforesources of both.
     */
    private String getErrorStringIfEqualInternalNames(final IInforesourceInt agent) throws StorageException {
        final String errorMsgEnding_AsInternal = " совпадает с системным! Необходимо задать другое внутреннее имя.";
        // The "внутреннее имя" value is cast to String, so a value of another type throws
        // ClassCastException, which checkAndGetInterface turns into text.
        final String agentIntName = (String) agent.getSuccessorByMeta("внутреннее имя").getValue();
        if (MasUtils.equalsEmbeddedClassName(agentIntName, Agent.class)) {
            return "Внутреннее имя агента (" + agentIntName + ")" + errorMsgEnding_AsInternal;
        }
        final Set<IConceptInt> allMsgTemplateRoots = new HashSet<>();
        for (final IConceptInt productionBlock
                : agent.getSuccessorByMeta("множество продукций").getDirectSuccessors())
        {
            final IConceptInt inMsgTIrRoot =
                productionBlock.getSuccessorByMeta("шаблон входного сообщения / Структура шаблона сообщения")
            ;
            final String inMsgIntName = (String) inMsgTIrRoot.getDirectSuccessorByMeta("внутреннее имя").getValue();
            // A system-looking name is an error only outside the platform domain; platform
            // templates may legitimately reuse Message class names.
            if (MasUtils.equalsEmbeddedClassName(inMsgIntName, Message.class) && !inIacpaasDomain(inMsgTIrRoot)) {
                return "Внутреннее имя входного сообщения " + inMsgIntName + " в блоке продукций "
                    + productionBlock.getName() + errorMsgEnding_AsInternal
                ;
            }
            // Collected in a set, so a template used by several production blocks is stored once
            // and is not reported as a clash with itself.
            allMsgTemplateRoots.add(inMsgTIrRoot);
            for (final IConceptInt outMsgSend
                    : productionBlock.getSuccessorByMeta("шаблоны выходных сообщений").getDirectSuccessors())
            {
                final IConceptInt outMstTemplateRoot = outMsgSend.getSuccessorByMeta("Структура шаблона сообщения");
                final String outMsgIntName =
                    (String) outMstTemplateRoot.getSuccessorByMeta("внутреннее имя").getValue()
                ;
                if (MasUtils.equalsEmbeddedClassName(outMsgIntName, Message.class)
                    && !inIacpaasDomain(outMstTemplateRoot))
                {
                    // Unlike the input message case, this text does not name the production block.
                    return "Внутреннее имя выходного сообщения " + outMsgIntName + errorMsgEnding_AsInternal;
                }
                allMsgTemplateRoots.add(outMstTemplateRoot);
            }
        }
        // Maps each internal name to the first root seen with it; HashSet order decides which
        // template is called first in the clash message.
        final Map<String, IConcept> allMsgTemplateInternalNames = new HashMap<>();
        for (final IConceptInt msgIrRoot : allMsgTemplateRoots) {
            final String internalName =
                (String) msgIrRoot.getDirectSuccessorByMeta("внутреннее имя").getValue()
            ;
            if (allMsgTemplateInternalNames.containsKey(internalName)) {
                return "Обнаружено совпадение внутреннего имени ('" + internalName + "'"
                    + ") у шаблонов сообщений '" +
                    InforesourcePathes.getInforesourceFullName(msgIrRoot.getInforesource()) + "' и '" +
                    InforesourcePathes.getInforesourceFullName(
                        allMsgTemplateInternalNames.get(internalName).getInforesource()
                    ) + "'. Используемые шаблоны сообщений должны иметь разные внутренние имена."
                ;
            }
            allMsgTemplateInternalNames.put(internalName, msgIrRoot);
        }
        return null;
    }

    /**
     * A template in the personal fund is never counted as platform domain, even if its path starts
     * with the platform prefix; otherwise only the path prefix decides.
     */
    private boolean inIacpaasDomain(IConcept msgTemplateRoot) throws StorageException {
        IInforesource msgTemplateIr = msgTemplateRoot.getInforesource();
        FundFacet fund = IacpaasToolboxImpl.get().fund();
        if (fund.isInforesourceInPersonalFund(msgTemplateIr)) return false;
        return FundUtils.getInforesourcePath(msgTemplateIr).startsWith("Платформа IACPaaS");
    }

    /**
     * Any exception from the checks or the UI build is caught and shown as its message text, so
     * the caller always gets a UI concept back.
     */
    private IConcept checkAndGetInterface(
        final UiBuildHelper ui, final IInforesourceInt agent, final boolean makeForm
    ) throws StorageException, UiException {
        try {
            // The completeness check runs before the name check, because the name check reads
            // successors that an incomplete inforesource may lack.
            String agentInforesourceComletenessStatus = new AgentGeneratorImpl().checkAgentInforesourceComleteness(agent);
            if (null != agentInforesourceComletenessStatus) {
                return ui.text(agentInforesourceComletenessStatus);
            }
            String errorMsgText = getErrorStringIfEqualInternalNames(agent);
            if (null != errorMsgText) {
                return ui.text(errorMsgText);
            }
            return getInterface(ui, agent, makeForm);
        } catch (Exception ex) {
            return ui.text(ex.getMessage());
        }
    }

    /**
     * Lays out the agent inforesource name, its internal name, the template checklist and three
     * buttons. The button ids are the action values that getIF recognises on the next request.
     */
    private IConcept getInterface(
        final UiBuildHelper ui, final IInforesourceInt agent, final boolean makeForm
    ) throws StorageException, UiException {
        IConcept iface = ui.blocks(
            ui.text("Информационный ресурс агента: " + InforesourcePathes.getInforesourceFullName(agent)),
            ui.text("Внутреннее имя агента: " +
                (String) agent.getSuccessorByMeta("внутреннее имя").getValue()),
            ui.klass("step-down", ui.sec(ui.text("Выберите шаблоны сообщений для повторного использования:"))),
            ui.blocks(
                ui.klass("step-right", ui.sec(getMsgsList(ui, getMessageTemlatesIrsRoots(agent)))),
                ui.sec(new IConcept[] {
                    ui.button("Скачать заготовки нового исходного кода", "goToDownloadJavaCodeJar"),
                    ui.button("Скачать повторноиспользуемый байткод", "goToDownloadClassCodeJar"),
                    ui.button("Скачать API платформы", "goToDownloadPlatformApi")
                })
            )
        );
        // Every call in this class passes makeForm false, so the form wrapping is reached only if
        // a caller passes true.
        if (makeForm) {
            iface = ui.form("GenerateAndDownloadCodeForm", iface);
        }
        return iface;
    }

    /**
     * Builds one checkbox row per template in three categories. Platform-domain templates with an
     * embedded Message class name are marked as either in the platform API or not allowed. User
     * templates are marked reusable if they have stored bytecode, and otherwise as needing
     * generation.
     */
    private IConcept[] getMsgsList(
        final UiBuildHelper ui, Set<IConceptInt> allMessageTemlatesIrsRoots
    ) throws StorageException, UiException {
        List<IConcept> allMessageTemlatesIfaces = new ArrayList<>();
        for (IConceptInt msgRoot : allMessageTemlatesIrsRoots) {
            String internalName = (String) msgRoot.getDirectSuccessorByMeta("внутреннее имя").getValue();
            // Both conditions are required; a platform-domain template with an ordinary name falls
            // to the user-template branch below.
            if (inIacpaasDomain(msgRoot) && MasUtils.equalsEmbeddedClassName(internalName, Message.class)) {
                if (MasUtils.isAPIMessageTemplate(internalName)) {
                    allMessageTemlatesIfaces.add(ui.sec(new IConcept[] {
                        ui.checkbox(" " +
                            InforesourcePathes.getInforesourceFullName(msgRoot.getInforesource()),
                        true, true, null),
                        ui.text(" (системный - находится в API платформы)")
                    }));
                } else {
                    allMessageTemlatesIfaces.add(ui.sec(new IConcept[] {
                        ui.checkbox(" " +
                            InforesourcePathes.getInforesourceFullName(msgRoot.getInforesource()),
                        true, true, null),
                        ui.text(" (системный - использование недопустимо!)")
                    }));
                }
            } else {
                try {
                    // A missing bytecode node throws from the lookup, and an empty bytecode list
                    // is rethrown on purpose. Both land in the catch, so either case shows the
                    // "generation needed" row.
                    if (msgRoot.getSuccessorByMeta("исполняемый код/собственный байткод")
                            .getDirectSuccessorsByMeta("байткод").length > 0) {
                        allMessageTemlatesIfaces.add(ui.sec(new IConcept[] {
                            ui.checkbox(" " +
                                InforesourcePathes.getInforesourceFullName(msgRoot.getInforesource()),
                            true, false, null),
                            ui.text(" (пользовательский - возможно повторное использование)")
                        }));
                    } else {
                        // нет байткода - обрабатывается так же, как отсутствие узла
                        throw new Exception();
                    }
                } catch (Exception ex) {
                    allMessageTemlatesIfaces.add(ui.sec(new IConcept[] {
                        ui.checkbox(" " +
                            InforesourcePathes.getInforesourceFullName(msgRoot.getInforesource()),
                        false, true, null),
                        ui.text(" (пользовательский - необходима генерация кода!)")
                    }));
                }
            }
        }
        // Row order follows the iteration order of the HashSet, so it may change between calls.
        return allMessageTemlatesIfaces.toArray(new IConcept[allMessageTemlatesIfaces.size()]);
    }

    /**
     * Reads the whole URL body into memory in 1 KB chunks and attaches it to the UI. The
     * attachment name is the text after the last '/', so a URL ending in "/lib/x.jar" gives
     * "x.jar".
     */
    private IConcept getFileAttachmentByURL(
        final UiBuildHelper ui, final String urlString
    ) throws Exception {
        URL url = new URL(urlString);
        InputStream is = url.openStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] smallBuffer = new byte[1024];
        int smallBufferLength;
        try {
            while ((smallBufferLength = bis.read(smallBuffer)) != -1) {
                baos.write(smallBuffer, 0, smallBufferLength);
            }
        } finally {
            // The finally block closes the buffered stream, and the URL stream under it, even when
            // a read fails midway.
            bis.close();
        }
        baos.close();
        Blob blob = new Blob(urlString.substring(urlString.lastIndexOf('/') + 1), baos.toByteArray());
        IConcept attachment = ui.attachment(urlString.substring(urlString.lastIndexOf("/") + 1));
        blob.writeToStream(ui.attachmentStream(attachment), true);
        return attachment;
    }

    /**
     * Collects the message-template roots of every production block: one input template plus every
     * output template that is present. Being a set, a template used in several blocks appears
     * once.
     */
    public static Set<IConceptInt> getMessageTemlatesIrsRoots(
        final IInforesourceInt agent
    ) throws StorageException {
        final Set<IConceptInt> allMessageTemlatesIrsRoots = new HashSet<>();
        for (final IConceptInt productionBlock : agent.getSuccessorByMeta("множество продукций").getDirectSuccessors()) {
            allMessageTemlatesIrsRoots.add(
                productionBlock.getSuccessorByMeta("шаблон входного сообщения / Структура шаблона сообщения")
            );
            final IConceptInt[] outcomingTemplatesSendings =
                productionBlock.getSuccessorByMeta("шаблоны выходных сообщений")
                .getDirectSuccessors()
            ;
            for (IConceptInt sending : outcomingTemplatesSendings) {
                // связь с шаблоном может отсутствовать
                final IConceptInt msgTemplate = sending.getDirectSuccessorByMeta("Структура шаблона сообщения");
                if (msgTemplate != null) {
                    allMessageTemlatesIrsRoots.add(msgTemplate);
                }
            }
        }
        return allMessageTemlatesIrsRoots;
    }

    /**
     * Dispatches on the action. The three "goTo" actions return redirects, "down" with a known
     * file returns an attachment, and anything else, including an unknown file under "down", falls
     * through to validation and the interface.
     */
    private IConcept getIF(
        final UiBuildHelper ui, final String action, final IInforesourceInt agentIr,
        Map<String, Object> formParams, String wikiDownloadPage, boolean makeForm
    ) throws StorageException, UiException {
        if ("goToDownloadJavaCodeJar".equals(action)) {
            Map<String, Object> paramsForRedirect = new HashMap<>();
            paramsForRedirect.put("file", "javaCodeJar");
            // Copies only the "on" checkboxes to the redirect, keyed as the form sends them: a
            // template named "My template" is looked up as "My_template".
            for (final IConcept msgTemplateRoot : getMessageTemlatesIrsRoots(agentIr)) {
                String msgTemplateFullName =
                    InforesourcePathes.getInforesourceFullName(msgTemplateRoot.getInforesource()).replaceAll(" ", "_");
                if ("on".equals(formParams.get(msgTemplateFullName))) {
                    paramsForRedirect.put(msgTemplateFullName, "on");
                }
            }
            return ui.goToPage(runningService, wikiDownloadPage, paramsForRedirect);
        }
        // Same as the java-code branch except for the "file" value, so the download page later
        // picks bytecode generation.
        if ("goToDownloadClassCodeJar".equals(action)) {
            Map<String, Object> paramsForRedirect = new HashMap<>();
            paramsForRedirect.put("file", "classCodeJar");
            for (final IConcept msgTemplateRoot : getMessageTemlatesIrsRoots(agentIr)) {
                String msgTemplateFullName =
                    InforesourcePathes.getInforesourceFullName(msgTemplateRoot.getInforesource()).replaceAll(" ", "_");
                if ("on".equals(formParams.get(msgTemplateFullName))) {
                    paramsForRedirect.put(msgTemplateFullName, "on");
                }
            }
            return ui.goToPage(runningService, wikiDownloadPage, paramsForRedirect);
        }
        if ("goToDownloadPlatformApi".equals(action)) {
            // No template selections are sent, since the API jar does not depend on them.
            return ui.goToPage(runningService, wikiDownloadPage, ui.params("file", "platformApi"));
        }
        if ("down".equals(action)) {
            // The "file" value set by one of the redirects above decides which download runs.
            final String file = (String) formParams.get("file");
            if ("platformApi".equals(file)) {
                try {
                    L.trace("try to download API, action = " + action + ", file = " + file);
                    // The source URL depends on whether the MAS facet reports the second
                    // administration system; it is cast to MasFacetImpl to ask.
                    return getFileAttachmentByURL(ui, ((MasFacetImpl)IacpaasToolboxImpl.get().mas()).isSecondAdmSys() ?
                        "https://docs-host.example/docs/api/iacpaas-api-1.0.jar" :
                        "http://repo-host.example/nexus/content/repositories/releases/ru/taldelin/iacp/is/iacpaas/iacpaas-api/1.0/iacpaas-api-1.0.jar"
                    );
                } catch (Exception ex) {
                    L.error("Cannon fodder: " + ex.getMessage());
                    return ui.text(ex.getMessage());
                }
            }
            // Read only after the platform API branch, because the two generated files are named
            // after the agent internal name.
            final String agentInternalName =
                (String) agentIr.getSuccessorByMeta("внутреннее имя").getValue()
            ;
            if ("classCodeJar".equals(file)) {
                try {
                    String fileName = agentInternalName + "_ReusedMessageTemplates.jar";
                    Set<IInforesourceInt> reusedMessageTemplates = new HashSet<>();
                    for (IConcept msgTemplateRoot: getMessageTemlatesIrsRoots(agentIr)) {
                        IInforesourceInt msgTemplateIr = (IInforesourceInt) msgTemplateRoot.getInforesource();
                        String msgTemplateInternalName =
                            (String) msgTemplateIr.getSuccessorByMeta("внутреннее имя").getValue()
                        ;
                        // A template is skipped only if it is unchecked and is not an
                        // embedded-name non-API template. So a checked template is always
                        // included, and a system template outside the API is included even when
                        // unchecked. Example: an unchecked template with an ordinary name is
                        // skipped.
                        if (!"on".equals(formParams.get(InforesourcePathes.getInforesourceFullName(msgTemplateIr).replaceAll(" ", "_"))) &&
                                (!MasUtils.equalsEmbeddedClassName(msgTemplateInternalName, Message.class)
                                || MasUtils.isAPIMessageTemplate(msgTemplateInternalName)
                            ))
                        {
                            continue;
                        }
                        reusedMessageTemplates.add(msgTemplateIr);
                    }
                    // The attachment is created before generation, and the class writer streams
                    // straight into it.
                    IConcept attachment = ui.attachment(fileName);
                    new AgentGeneratorImpl().generateClasses(
                        new JarClassWriter(ui.attachmentStream(attachment)), reusedMessageTemplates);
                    return attachment;
                } catch (Exception ex) {
                    return ui.text(ex.getMessage());
                }
            }
            // Only checked templates are passed as selected; the result is named "<internal
            // name>.zip" and written through JarJavaWriter.
            if ("javaCodeJar".equals(file)) {
                try {
                    String fileName = agentInternalName + ".zip";
                    Set<IInforesource> selectedMessageTemplates = new HashSet<>();
                    for (IConcept msgTemplateRoot: getMessageTemlatesIrsRoots(agentIr)) {
                        IInforesource msgTemplateIr = msgTemplateRoot.getInforesource();
                        if ("on".equals(
                            formParams.get(InforesourcePathes.getInforesourceFullName(msgTemplateIr).replaceAll(" ", "_"))
                        )) {
                            selectedMessageTemplates.add(msgTemplateIr);
                        }
                    }
                    IConcept attachment = ui.attachment(fileName);
                    new AgentGeneratorImpl().generateJava(agentIr,
                        new JarJavaWriter(ui.attachmentStream(attachment)), selectedMessageTemplates, false
                    );
                    return attachment;
                } catch (Exception ex) {
                    return ui.text(ex.getMessage());
                }
            }
        }
        // Reached for "showInterface", any unknown action, or a "down" with an unrecognised file,
        // and rebuilds the validated interface.
        return checkAndGetInterface(ui, agentIr, makeForm);
    }
}
