/*
 * Edits the source code of a program unit (an agent or a message template) held as a graph in an
 * information resource: its versions, their system and own code, and which version is current.
 * Each runProduction overload takes one UI message about a concept, picks a branch by the
 * meta-concept or meta-relation name, and answers through its ResultCreator with a form, a
 * generated concept or an empty confirmation. The code forms can check compilation by writing the
 * sources and required jars into a temporary directory and running javac. They can also stage a
 * file for download in the agent's local resource. Deleting a version or code node also removes
 * bytecode built from it. A finished template verification stores the new bytecode in the
 * template.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.generator.AgentGeneratorImpl;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.JarClassWriter;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TemplateVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.VerifyTemplateMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * Agent whose productions are the five runProduction overloads below, each paired with the
 * ResultCreator subclass of the same message type. Apart from the constants, its only state is the
 * inherited local information resource. Through it the download blob and the UI context for
 * verification replies pass from one message to the next.
 */
public final class SourceCodeAgentImpl extends Agent {

    /**
     * Логгер
     */
    public static final Logger L = LoggerFactory.getLogger(SourceCodeAgentImpl.class);

    /**
     * Name of the request parameter carrying the id of the pressed button; every branch reads it
     * with default "", and "" means the form is being shown for the first time.
     */
    private static final String ACTION = "action";
    /**
     * Name of the UI page opened after a file has been staged under DOWNLOAD_SOURCE; the staged
     * blob is later served by the "down" action.
     */
    private static final String DOWNLOAD_PAGE = "Страница скачивания";
    /** Where the jars the compiled code is compiled against are fetched from (setting mas.api.url). */
    private static final String API_URL = System.getProperty("mas.api.url", "https://platform.example/docs/api/");
    /**
     * Meta-name of the local root's child that holds the staged download blob. Each staging step
     * deletes the previous one first, so the lookup by this meta finds the latest file.
     */
    private static final String DOWNLOAD_SOURCE = "код для скачивания";
    /**
     * Name of the textarea parameter; the editor renders the code into it and reads the user's
     * edits back from it on the next request.
     */
    private static final String SOURCE_CODE = "source_code";
    
    /**
     * Suffix an uploaded file must end with, compared case-insensitively, so "A.JAVA" is accepted
     * too.
     */
    private static final String javaExtension = ".java";
    /**
     * Must equal the length of javaExtension; uploadJava cuts this many trailing characters and
     * also requires the name to be longer, so a file named just ".java" is rejected.
     */
    private static final byte javaExtensionLength = 5;

    static {
        // Runs once when the class loads, before any instance exists, passing this class to
        // describeAgentProductionsSimple.
        describeAgentProductionsSimple(SourceCodeAgentImpl.class);
    }

    /**
     * Hands the running service and the agent's own information resource to Agent; no further
     * state is set here.
     */
    public SourceCodeAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Result creator for the generation production; each public field is a message Creator bound
     * to this instance, and the production emits its replies through
     * generateSubnetworkReplyResultMessage.
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Creator для сообщения GenerateSubnetworkReplyMessage
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage =
                new GenerateSubnetworkReplyMessage.Creator(this);
        /**
         * Creator для сообщения VerifyTemplateMessage
         */
        public final VerifyTemplateMessage.Creator verifyTemplateResultMessage =
                new VerifyTemplateMessage.Creator(this);

        public GenerateSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Result creator for the editing production, giving it the Creator for processing replies and
     * one for template verification messages.
     */
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Creator для сообщения ProcessSubnetworkReplyMessage
         */
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage =
                new ProcessSubnetworkReplyMessage.Creator(this);
        /**
         * Creator для сообщения VerifyTemplateMessage
         */
        public final VerifyTemplateMessage.Creator verifyTemplateResultMessage =
                new VerifyTemplateMessage.Creator(this);

        public ProcessSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Result creator for the show production, whose only output is a show reply carrying a short
     * text.
     */
    public static final class ShowSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Creator для сообщения ShowSubnetworkReplyMessage
         */
        public final ShowSubnetworkReplyMessage.Creator showSubnetworkReplyResultMessage =
                new ShowSubnetworkReplyMessage.Creator(this);

        public ShowSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Result creator for the delete production, which answers with a bare delete reply once the
     * relation is removed.
     */
    public static final class DeleteSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Creator для сообщения DeleteSubnetworkReplyMessage
         */
        public final DeleteSubnetworkReplyMessage.Creator deleteSubnetworkReplyResultMessage =
                new DeleteSubnetworkReplyMessage.Creator(this);

        public DeleteSubnetworkMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Holds both a generation and a processing reply creator because a verification result is
     * answered as a generation reply when the template had no executable code yet, and as a
     * processing reply otherwise.
     */
    public static final class TemplateVerificationHasFinishedMessageResultCreator extends ResultCreator {

        /**
         * Creator для сообщения GenerateSubnetworkReplyMessage
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage =
                new GenerateSubnetworkReplyMessage.Creator(this);
        /**
         * Creator для сообщения ProcessSubnetworkReplyMessage
         */
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage =
                new ProcessSubnetworkReplyMessage.Creator(this);

        public TemplateVerificationHasFinishedMessageResultCreator(MasFacet mas, IRunningService runningService) throws MasException {
            super(mas, runningService);
        }
    }

    /**
     * Производство обрабатывающее сообщения GenerateSubnetworkMessage
     *
     * @param msg Поступившее сообщение
     * @param rc  ResultCreator для создания выходящих сообщений
     * @throws PlatformException
     */
    public void runProduction(GenerateSubnetworkMessage msg, GenerateSubnetworkMessageResultCreator rc) throws PlatformException {
        // Every widget built below goes into the UI model carried by the incoming message and is
        // returned as the reply's interface.
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Defaults to "" so that opening a generation form without pressing a button falls through
        // to plain rendering in each branch.
        String action = msg.getParam(ACTION, "");
        String srcCodeText = "";
        // The head concept is the node under which the new concept is generated; its inforesource
        // is the program unit whose root holds the internal name and the production set.
        final IConcept headGenConcept = msg.getConcept();
        final IInforesourceInt processedProgSUir = (IInforesourceInt) headGenConcept.getInforesource();
        // All file names and the download jar name are built from this internal name, so without
        // it no branch can continue.
        IConcept intName = processedProgSUir.getRoot().getDirectSuccessorByMeta("внутреннее имя");
        // True when the lookup parameters contain "режим / агент"; agents keep system and own code
        // in two files, non-agents one Message file.
        boolean isAgent = getAgentMode(msg.getLookupTableParameters());
        if (intName == null) {
            rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                    ui.text("Не задано внутреннее имя"));
            return;
        }
        String intNameStr = (String) intName.getValue();
        // Branches on the end of the meta-relation being instantiated, that is, on what kind of
        // node the user is creating: a version, a code blob or the current-version pointer.
        switch (DataConverter.getConceptNameOrStringedValue(msg.getMetaRelation(this).getEnd())) {
            case "версия": {
                // The trimmed description is required for any submitted action. A blank one
                // produces an error text that the form rendering below shows under the field.
                String versionComment = DataConverter.trim(msg.getParam("version_comment", ""));
                IConcept verCommentError = null;
                // A non-empty action with a non-blank description other than createCode is not
                // acted on and simply re-renders the form.
                if (!"".equals(action)) {
                    if ("".equals(versionComment)) {
                        verCommentError = ui.text("Ошибка: задано некорректное описание версии");
                    }
                    else {
                        // With isOwnCode forced to true, agents get [Name.java, NameImpl.java] and
                        // non-agents [NameMessage.java]; index 0 then names the system file for
                        // agents and the only file otherwise.
                        String[] javaFileNames = getJavaFileNames(intNameStr, isAgent, true);
                        if ("createCode".equals(action)) {
                            // a new version as a copy of an existing one with complete source code
                            if ("versioned".equals(msg.getParam("createMode"))) {
                                // Defaults to "0" when no version was selected; if no version has
                                // that name the "not found" reply is sent.
                                String versionName = msg.getParam("version", "0");
                                // Versions are matched by name and the first match decides the
                                // outcome, success or the "no complete code" reply, without trying
                                // later ones.
                                for (IConcept prevVer : headGenConcept.getDirectSuccessorsByMeta("версия", this)) {
                                    if (prevVer.getName().equals(versionName)) {
                                        IConcept srcOwnCodeC;
                                        IConcept srcSysCodeC;
                                        // Requires an own-code blob of non-zero size and, only for
                                        // agents, a non-empty system-code blob as well. && binds
                                        // tighter than ||, so the system check is skipped whenever
                                        // isAgent is false.
                                        if (prevVer.hasDirectSuccessorWithNameOrValue("собственный код", this)
                                                && (srcOwnCodeC = prevVer.getSuccessorByMeta("собственный код / код", this)) != null
                                                && ((Blob) srcOwnCodeC.getValue()).getSize() > 0
                                                && (!isAgent
                                                || prevVer.hasDirectSuccessorWithNameOrValue("системный код", this)
                                                && (srcSysCodeC = prevVer.getSuccessorByMeta("системный код / код", this)) != null
                                                && ((Blob) srcSysCodeC.getValue()).getSize() > 0)) {
                                            // Creates the next element of the "версия" sequence
                                            // under the head; the chosen version's whole subgraph
                                            // is then copied into it, so the new version carries
                                            // the same code nodes.
                                            IConceptGenerator newVersionHead = headGenConcept.getGenerator(this).
                                                    generateNextSeqElement("версия");
                                            if (!"".equalsIgnoreCase(DataConverter.trim(versionComment))) {
                                                newVersionHead.getEditor(this).setComment(versionComment);
                                            }
                                            rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, newVersionHead);
                                            newVersionHead.generateSubgraphCopy(prevVer, true, false);
                                            return;
                                        }
                                        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                                ui.text("Выбранная версия не содержит (полный) исходный код"));
                                        return;
                                    }
                                }
                                rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                        ui.text("Указанная версия не найдена"));
                                return;
                            }
                            // a new version from the source code template
                            IConceptGenerator newVersionHead = null;
                            // Agents get two template texts from the generator: with isOwnCode
                            // false the system part stored as Name.java under "системный код",
                            // with true the own part stored as NameImpl.java under "собственный
                            // код".
                            if (isAgent) {
                                try {
                                    srcCodeText = getTemplateCode(intNameStr, true, false, msg.getConcept().getInforesource());
                                    String srcCodeText2 = getTemplateCode(intNameStr, true, true, msg.getConcept().getInforesource());
                                    newVersionHead = headGenConcept.getGenerator(this).generateNextSeqElement("версия");
                                    newVersionHead.getEditor(this).setComment(versionComment);
                                    newVersionHead.generateCopy("системный код").generateWithValue("код",
                                            new Blob(javaFileNames[0], srcCodeText.getBytes(StandardCharsets.UTF_8)));
                                    newVersionHead.generateCopy("собственный код").generateWithValue("код",
                                            new Blob(javaFileNames[1], srcCodeText2.getBytes(StandardCharsets.UTF_8)));
                                    rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, newVersionHead);
                                }
                                catch (PlatformException ex) {
                                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                            ui.text("Ошибка: " + ex));
                                }
                            }
                            else {
                                try {
                                    // Non-agents get a single own-code node whose blob is the
                                    // Message template named NameMessage.java.
                                    srcCodeText = getTemplateCode(intNameStr, false, false, msg.getConcept().getInforesource());
                                    newVersionHead = headGenConcept.getGenerator(this).generateNextSeqElement("версия");
                                    newVersionHead.getEditor(this).setComment(versionComment);
                                    newVersionHead.generateCopy("собственный код").generateWithValue("код",
                                            new Blob(javaFileNames[0], srcCodeText.getBytes(StandardCharsets.UTF_8)));
                                    rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, newVersionHead);
                                }
                                catch (PlatformException ex) {
                                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                            ui.text("Ошибка: " + ex));
                                }
                            }
                            return;
                        }
                    }
                }
                // Only versions with complete code are offered for copying, using the same test as
                // the copy step, so the select never lists a version the copy would reject.
                IConcept[] versions = headGenConcept.getDirectSuccessorsByMeta("версия", this);
                List<IConcept> versionOptions = new ArrayList<IConcept>();
                for (IConcept ver : versions) {
                    // For agents a version without "системный код", or with an empty or missing
                    // code blob under it, is skipped before the own code is examined.
                    if (isAgent) {
                        IConcept someSourceCode = ver.getDirectSuccessor("системный код", this);
                        if (someSourceCode == null) {
                            continue;
                        }
                        else {
                            IConcept someSourceCode_Code = someSourceCode.getSingleDirectSuccessor(this);
                            if (someSourceCode_Code == null || ((Blob) someSourceCode_Code.getValue()).getSize() == 0) {
                                continue;
                            }
                        }
                    }
                    IConcept someSourceCode = ver.getDirectSuccessor("собственный код", this);
                    if (someSourceCode != null) {
                        IConcept someSourceCode_Code = someSourceCode.getSingleDirectSuccessor(this);
                        if (someSourceCode_Code != null && ((Blob) someSourceCode_Code.getValue()).getSize() != 0) {
                            // Label is the version name followed by the code's modification date
                            // and, when set, the version comment. For version "2" commented "fix"
                            // it reads "2 (<date> fix)", and without a comment "2 (<date>)".
                            String comment = ver.getComment();
                            if (!"".equals(comment)) {
                                comment = " (" + DataConverter.date2strNoMillisec(((IConceptInt) someSourceCode_Code).getModificationDate()) + " " + comment + ")";
                            }
                            else {
                                comment = " (" + DataConverter.date2strNoMillisec(((IConceptInt) someSourceCode_Code).getModificationDate()) + ")";
                            }
                            String verName = ver.getName();
                            // The option whose name equals the submitted "version" parameter is
                            // marked selected, so a re-rendered form keeps the user's choice.
                            versionOptions.add(ui.option(verName + comment, verName, null, verName.equals(msg.getParam("version", ""))));
                        }
                    }
                }
                // With no copyable versions the "versioned" radio is built with different flags
                // and a notice takes the place of the select. Otherwise the radio is checked only
                // when createMode equals "versioned", with "templated" assumed when the parameter
                // is missing.
                IConcept versionSelectUI = versionOptions.size() == 0 ?
                        ui.sec(
                                ui.radiobutton(" на основе версии:", false, true, true, "createMode", "versioned", ""),
                                ui.text(" отсутсвуют версии с исходным кодом для копирования в новую")
                        ) :
                        ui.sec(
                                ui.radiobutton(" на основе версии", "versioned".equals(msg.getParam("createMode", "templated")),
                                        true, false, "createMode", "versioned", ""),
                                ui.space(),
                                ui.select("version", versionOptions.toArray(new IConcept[0]))
                        );
                // The form posts to ConceptGenerationForm with action createCode, which makes the
                // next request take the creation path above once a description is present.
                rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                        ui.blocks(
                                ui.sec(
                                        ui.text("• описание версии"),
                                        ui.text("*", "обязательно для заполнения"),
                                        ui.space(),
                                        ui.textfield("version_comment", "", true),
                                        verCommentError != null ? ui.space() : null,
                                        verCommentError
                                ),
                                ui.blocks(
                                        ui.text("• режим:"),
                                        ui.radiobutton(" из заготовки исходного кода", "templated".equals(msg.getParam("createMode", "templated")),
                                                true, "createMode", "templated"),
                                        versionSelectUI,
                                        ui.button("Создать", "createCode", "ConceptGenerationForm", true, false)
                                )
                        )
                );
                return;
            }
            case "код":
                // Whether the new code node is own or system code is told by the name of the
                // message concept, which here is the code node's parent.
                boolean isOwnCode = "собственный код".equals(msg.getConcept().getName());
                IConcept saveTime = null;
                // The template text is generated on every request to this branch and is the
                // editor's default content unless an action below replaces it.
                String srcCodeTemplateText = getTemplateCode(intNameStr, isAgent, isOwnCode, msg.getConcept().getInforesource());
                srcCodeText = srcCodeTemplateText;
                IConcept statusMsg = null;
                // Serves the blob staged under DOWNLOAD_SOURCE by an earlier download action as an
                // attachment named after that blob.
                if ("down".equals(action)) {
                    Blob scrCodeFromLSD = (Blob) local.generateFromRoot().
                            getDirectSuccessorByMeta(DOWNLOAD_SOURCE, this).getValue();
                    String fileName = scrCodeFromLSD.getName();
                    IConcept iFace = ui.attachment(fileName);
                    try (OutputStream os = ui.attachmentStream(iFace);) {
                        os.write(scrCodeFromLSD.getBytes());
                    } catch (IOException e) {
                        // A write failure is only printed; the attachment reply is still sent.
                        e.printStackTrace();
                    }
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, iFace);
                    return;
                }
                else if ("downloadEnteredSource".equals(action)) {
                    // using entered text instead of the text in a graph node!!!
                    srcCodeText = msg.getParam(SOURCE_CODE);
                    IConcept prevCodeInLSD = local.generateFromRoot().getDirectSuccessorByMeta(DOWNLOAD_SOURCE, this);
                    // Removing the earlier staged concept first keeps a single DOWNLOAD_SOURCE
                    // child, so the later "down" lookup finds this file.
                    if (prevCodeInLSD != null) { // deleting the previously prepared download concept
                        prevCodeInLSD.delete(this);
                    }
                    String[] javaFileNames = getJavaFileNames(intNameStr, isAgent, isOwnCode);
                    // generate a NEW concept of BLOB type for source code LOCAL SUN:
                    local.generateFromRoot().generateWithValue(DOWNLOAD_SOURCE,
                            new Blob(javaFileNames[javaFileNames.length - 1],
                                    srcCodeText.getBytes(StandardCharsets.UTF_8)));
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                            ui.goToPage(runningService, DOWNLOAD_PAGE, ui.params()));
                    return;
                }
                else if ("downloadMTbytecode".equals(action)) {
                    try {
                        String fileName = intNameStr + "_UsedMessageTemplates.jar";
                        // Templates are gathered in a set, so a template reached from several
                        // production blocks or sendings is passed to the generator once.
                        Set<IInforesourceInt> reusedMessageTemplates = new HashSet<>();
                        for (IConceptInt msgTemplateRoot : getMessageTemlatesIrsRoots(processedProgSUir)) {
                            IInforesourceInt msgTemplateIr = (IInforesourceInt) msgTemplateRoot.getInforesource();
                            String msgTemplateInternalName = (String) msgTemplateIr.getSuccessorByMeta("внутреннее имя").getValue();
                            // Templates recognised by MasUtils.isAPIMessageTemplate are left out
                            // of the jar.
                            if (!MasUtils.isAPIMessageTemplate(msgTemplateInternalName)) {
                                reusedMessageTemplates.add(msgTemplateIr);
                            }
                        }
                        // The jar is written into memory through JarClassWriter and the byte array
                        // becomes the content of the staged blob.
                        var os = new ByteArrayOutputStream();
                        var jw = new JarClassWriter(os);
                        var gen = new AgentGeneratorImpl();
                        gen.generateClasses(jw, reusedMessageTemplates);
                        os.flush();
                        os.close();
                        Blob userMTCodes = new Blob(fileName, os.toByteArray());
                        IConcept prevCodeInLSD = local.generateFromRoot().getDirectSuccessorByMeta(DOWNLOAD_SOURCE, this);
                        if (prevCodeInLSD != null) { // deleting the previously prepared download concept
                            prevCodeInLSD.delete(this);
                        }
                        local.generateFromRoot().generateWithValue(DOWNLOAD_SOURCE, userMTCodes);
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                ui.goToPage(runningService, DOWNLOAD_PAGE, ui.params()));
                        return;
                    }
                    catch (Exception ex) {
                        statusMsg = ui.text("При подготовке байткода используемых шаблонов сообщений возникла ошибка:\n" + ex);
                    }
                }
                else if ("saveSrcCode".equals(action)) {
                    // saving the code entered in a text area to a graph value
                    srcCodeText = msg.getParam(SOURCE_CODE);
                    // using entered text instead of the text in a graph node!!!
                    String[] javaFileNames = getJavaFileNames(intNameStr, isAgent, isOwnCode);                   
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg,
                            headGenConcept.getGenerator(this).
                                    generateWithValue("код", 
                                            new Blob(javaFileNames[javaFileNames.length - 1], 
                                                    srcCodeText.getBytes(StandardCharsets.UTF_8))));
                    return;
                }
                else if ("templateSrcCode".equals(action)) {
                    srcCodeText = srcCodeTemplateText;
                }
                else if ("checkCompile".equals(action)) {
                    // The entered text is what gets compiled, whether or not it has been saved.
                    srcCodeText = msg.getParam(SOURCE_CODE);
                    // Собранный исходный код системного уровня, который будет добавлен к исходному коду учёного, если это - агент.
                    String srcAgSysCodeText = "";
                    boolean canStartCompile = true;
                    // Walks from the own-code node through its first incoming relation to the
                    // version node, then down to "системный код / код"; without that node
                    // compilation is not attempted and a status text says so.
                    if (isAgent && isOwnCode) {
                        IConcept sysSrcCodeC = msg.getConcept().getIncomingRelationsFromSameInforesource(this)[0].getBegin().
                                getSuccessorByMeta("системный код / код", this);
                        if (sysSrcCodeC == null) {
                            statusMsg = ui.text("Отсутствует системный исходный код");
                            canStartCompile = false;
                        } 
                        else {
                            srcAgSysCodeText = new String(((Blob) sysSrcCodeC.getValue()).getBytes(), StandardCharsets.UTF_8);
                        }
                    }
                    if (canStartCompile) {
                        Path tempDirWithPrefix;
                        // The returned Closeable deletes the temporary directory when the try
                        // block ends, also when a download, a file write or javac start throws.
                        try (java.io.Closeable tempDirCleanup = deleteOnClose(tempDirWithPrefix = Files.createTempDirectory("iacpaas_compile_"))) {
                            File tempDirWithPrefixFiled = tempDirWithPrefix.toFile();
                            String[] javaFileNames = getJavaFileNames(intNameStr, isAgent, isOwnCode);
                            // The API jar is always on the classpath; agents also get the JSON and
                            // POI jars and the mts directory holding message template classes.
                            // Entries are joined with the platform's path.separator.
                            String classpath = tempDirWithPrefix + "/iacpaas-api-1.0.jar" +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/mjson-1.4.1.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/poi-5.2.2.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/poi-ooxml-5.2.2.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/poi-ooxml-lite-5.2.2.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/mts" : "");
                            // javac targets release 11, reads sources as UTF-8, stops after one
                            // error and writes classes into the temporary directory. The first
                            // source file is always passed and the second only when there are two.
                            List<String> comm = new ArrayList<>(List.of("javac", "--release", "11",
                                    "-encoding", "UTF-8", "-J-Dfile.encoding=UTF-8", "-Xmaxerrs", "1",
                                    "-classpath", classpath,
                                    "-d", tempDirWithPrefix.toString(),
                                    tempDirWithPrefix + "/" + javaFileNames[0]));
                            if (javaFileNames.length > 1) {
                                comm.add(tempDirWithPrefix + "/" + javaFileNames[1]);
                            }
                            
                            // All five jars are fetched from API_URL by name into the temporary
                            // directory in every mode; the classpath above decides which of them
                            // javac sees.
                            File usedJarFile = new File(tempDirWithPrefixFiled, "iacpaas-api-1.0.jar");
                            InputStream inputStream;
                            try (InputStream remoteStream = new URL(API_URL + "iacpaas-api-1.0.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "mjson-1.4.1.jar");
                            try (InputStream remoteStream = new URL(API_URL + "mjson-1.4.1.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "poi-5.2.2.jar");
                            try (InputStream remoteStream = new URL(API_URL + "poi-5.2.2.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "poi-ooxml-5.2.2.jar");
                            try (InputStream remoteStream = new URL(API_URL + "poi-ooxml-5.2.2.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "poi-ooxml-lite-5.2.2.jar");
                            try (InputStream remoteStream = new URL(API_URL + "poi-ooxml-lite-5.2.2.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
    
                            // Writes the files from last to first. The last file always gets the
                            // entered text. With two files, index 0 then gets the system code. For
                            // agent own code, i=1 writes NameImpl.java from the editor and i=0
                            // writes Name.java from the stored system code.
                            for (int i = javaFileNames.length - 1; i >= 0; i--) {
                                File javaFile = new File(tempDirWithPrefixFiled, javaFileNames[i]);
                                if (javaFileNames.length > 1 && i == 0) {
                                    srcCodeText = srcAgSysCodeText;
                                }
                                inputStream = new java.io.ByteArrayInputStream(srcCodeText.getBytes(StandardCharsets.UTF_8));
                                Files.copy(inputStream, javaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                inputStream.close();
                            }                           
                    
                            // The loop above left the system code in srcCodeText; the editor must
                            // show the user's text again.
                            srcCodeText = msg.getParam(SOURCE_CODE);
                            // Collects the input and output message templates of every production
                            // block, keyed by inforesource id so each is written once. Their
                            // stored bytecode then goes into mts under the messages package
                            // directory, where javac resolves the classes.
                            if (isAgent) {
                                Map<Long, IInforesourceInt> msgTs = new HashMap<>();
                                for (IConcept prod : msg.getConcept().getInforesource().getSuccessor("множество продукций", this).
                                        getDirectSuccessorsByMeta("блок продукций", this)) {
                                    IInforesourceInt msgIr = (IInforesourceInt) prod.getSingleLinkedSuccessorByPath("шаблон входного сообщения", this).getInforesource();
                                    msgTs.put(msgIr.getId(), msgIr);
                                    for (IConcept sending : prod.getDirectSuccessor("шаблоны выходных сообщений", this).
                                            getDirectSuccessorsByMeta("отправка сообщения", this)) {
                                        msgIr = (IInforesourceInt) sending.getDirectSuccessorByMeta("Структура шаблона сообщения", this).getInforesource();
                                        msgTs.put(msgIr.getId(), msgIr);
                                    }
                                }
                                Path mtsDir = Paths.get(tempDirWithPrefix + "/mts/ru/taldelin/iacp/is/iacpaas/mas/messages");
                                Files.createDirectories(mtsDir);
                                for (Map.Entry<Long, IInforesourceInt> msgTIr : msgTs.entrySet()) {
                                    // Templates whose internal name matches the embedded Message
                                    // class are skipped; that class comes from the API jar.
                                    if (!MasUtils.equalsEmbeddedClassName((String) msgTIr.getValue().
                                            getSuccessorByMeta("внутреннее имя").getValue(), Message.class)) {
                                        IConceptInt executableMTcode = msgTIr.getValue().getSuccessor("исполняемый код");
                                        IConceptInt executableMTcodeOwn;
                                        // Only templates that have executable code with a single
                                        // direct successor contribute. Each of their "байткод"
                                        // blobs is written under its own blob name.
                                        if ((executableMTcode != null) && (executableMTcodeOwn = executableMTcode.getSingleDirectSuccessor()) != null) {
                                            for (IConceptInt mtOwnExecCodeEntry : executableMTcodeOwn.getDirectSuccessorsByMeta("байткод")) {
                                                Blob bytecode = (Blob) mtOwnExecCodeEntry.getValue();
                                                File mtFile = new File(mtsDir.toFile(), bytecode.getName());
                                                inputStream = new java.io.ByteArrayInputStream(bytecode.getBytes());
                                                Files.copy(inputStream, mtFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                                inputStream.close();
                                            }
                                        }
                                    }
                                }
                            }
    
                            // stderr goes to errors.txt and stdout is discarded; the exit code is
                            // not read, so the outcome is judged only by whether errors.txt is
                            // empty.
                            ProcessBuilder compilationBuilder = new ProcessBuilder(comm);
                            compilationBuilder.redirectError(new File(tempDirWithPrefixFiled, "errors.txt"));
                            compilationBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                            Process compilation = compilationBuilder.start();
                            // Polls every 100 ms until javac exits, ignoring interrupts so that
                            // errors.txt is complete before it is read.
                            while (compilation.isAlive()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // keep waiting for the compiler to finish
                                }
                            }
                            File errFile = new File(tempDirWithPrefixFiled, "errors.txt");
                            StringBuilder err = new StringBuilder("При компиляции возникла ошибка:");
                            // Any stderr output is shown as a compile error under a fixed heading;
                            // an empty file yields the success message.
                            if (errFile.length() > 0) {
                                try (FileReader reader = new FileReader(errFile, StandardCharsets.UTF_8))
                                {
                                    BufferedReader br = new BufferedReader(reader);
                                    String str;
                                    while ((str = br.readLine()) != null) {
                                        err.append("\n").append(str);
                                    }
                                    // Strips the temporary directory prefix so messages name bare
                                    // files. "<tmp>/NameImpl.java:5: error" becomes
                                    // "NameImpl.java:5: error".
                                    String errStr = err.toString().replace(tempDirWithPrefix + File.separator, "");
                                    statusMsg = ui.klass("compile-error-text", ui.text(errStr));
                                } 
                                catch (IOException ex) {
                                    statusMsg = ui.text("При компиляции возникла ошибка:\n" + ex);
                                }
                            }
                            else {
                                statusMsg = ui.text("Компиляции выполнена успешно");
                            }
                            // Removes the directory explicitly; the close handler then runs on a
                            // path that no longer exists.
                            FileUtils.deleteDirectory(tempDirWithPrefixFiled);
                        }
                        catch (IOException ex) {
                            statusMsg = ui.text("При компиляции возникла ошибка:\n" + ex);
                        }
                    }
                }
                else if ("uploadJava".equals(action)) {
                    // Loads the uploaded .java file into the editor only, decoded as UTF-8;
                    // nothing is saved until saveSrcCode.
                    UiParamsMessage.File uploadedJava = msg.getFile("uploadEnteredSource");
                    if ((uploadedJava.name.length() > javaExtensionLength) && 
                            uploadedJava.name.substring(uploadedJava.name.length() - javaExtensionLength).equalsIgnoreCase(javaExtension)) {
                        srcCodeText = new String(uploadedJava.data.getBytes(), StandardCharsets.UTF_8);
                        statusMsg = ui.text("Загрузка исходного кода из файла '" + uploadedJava.name + 
                                "' выполнена успешно (" + DataConverter.date2strNoMillisec(new Date()) + ")");
                    }
                    else {
                        statusMsg = ui.text("Ошибка: загружать исходный код можно только из .java файла");
                    }
                }
                // Every action that did not return above ends here and renders the editor, with
                // statusMsg showing its result.
                String[] javaFileNames = getJavaFileNames(intNameStr, isAgent, isOwnCode);
                boolean hasUserMTs = false;
                boolean allUserMTsReady = true;
                // Only agents use message templates. The bytecode button appears when user
                // templates exist, and is disabled while any of them lacks bytecode.
                if (isAgent) {
                    SimpleEntry<Boolean, Boolean> mtBytecodeInfo = checkMTs(processedProgSUir);
                    hasUserMTs = mtBytecodeInfo.getKey();
                    allUserMTsReady = mtBytecodeInfo.getValue();
                }
                // The editor posts to ConceptGenerationForm, so its buttons come back into this
                // generation branch until the code node has been saved.
                rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                        ui.blocks(
                                ui.text(javaFileNames[javaFileNames.length - 1]),
                                ui.klass("src-editor", ui.textarea(SOURCE_CODE, srcCodeText, true)),
                                statusMsg,
                                ui.blocks(
                                        ui.sec(
                                                ui.button("Проверить компиляцию", "checkCompile", "ConceptGenerationForm", true, false),
                                                ui.space(),
                                                ui.button("Вернуться к заготовке", "templateSrcCode", "ConceptGenerationForm", false, false)
                                        ),
                                        ui.sec(
                                                ui.button("Сохранить в инфоресурс", "saveSrcCode", "ConceptGenerationForm", true, false),
                                                ui.space(),
                                                ui.button("Скачать файл", "downloadEnteredSource", "ConceptGenerationForm", true, false),
                                                ui.space(),
                                                ui.upload("uploadEnteredSource", "Загрузить из файла", "text/x-java-source", ui.params(ACTION, "uploadJava"))
                                        ),
                                        hasUserMTs ?
                                        (allUserMTsReady ?
                                        ui.button("Скачать байткод пользовательских шаблонов сообщений", "downloadMTbytecode", "ConceptGenerationForm", true, false) :
                                        ui.buttonDisabled("Скачать байткод пользовательских шаблонов сообщений", "не все используемые пользовательские шаблоны сообщений имеют байткод")) :
                                        null
                                )
                        )
                );
                return;
            case "текущая версия":
                // Creates the current-version node with a cloned value that refers to the version
                // chosen by name.
                if ("saveCurrentSrcCode".equals(action)) {
                    String versionName = msg.getParam("version", "");
                    IConcept originalVersion = null;
                    // The first version whose name equals the parameter is taken; an empty
                    // parameter matches no named version.
                    for (IConcept ver : headGenConcept.getDirectSuccessorsByMeta("версия", this)) {
                        if (versionName.equals(ver.getName())) {
                            originalVersion = ver;
                            break;
                        }
                    }
                    if (originalVersion == null) {
                        rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                ui.text("Ошибка: указанная версия не найдена"));
                        return;
                    }
                    IConcept curVer = headGenConcept.getGenerator(this).
                            generateWithClonedValue(msg.getMetaRelation(this).getEnd(), originalVersion);
                    rc.generateSubnetworkReplyResultMessage.create().setDataWithGeneratedConcept(msg, curVer);
                    return;
                }
                // Lists versions for the choice with the same completeness filter as the version
                // branch; the agent mode is read again from the lookup parameters.
                IConcept[] versions = headGenConcept.getDirectSuccessorsByMeta("версия", this);
                IConcept iFace;
                if (versions.length == 0) {
                    iFace = ui.sec(
                            ui.text("Программная единица не имеет версий исходного кода, для задания текущей необходимо наличие хотя бы одной"));
                }
                else {
                    List<IConcept> versionNames = new ArrayList<IConcept>();
                    for (IConcept ver : versions) {
                        if (getAgentMode(msg.getLookupTableParameters())) {
                            IConcept someSourceCode = ver.getDirectSuccessor("системный код", this);
                            if (someSourceCode == null) {
                                continue;
                            } 
                            else {
                                IConcept someSourceCode_Code = someSourceCode.getSingleDirectSuccessor(this);
                                if (someSourceCode_Code == null || ((Blob) someSourceCode_Code.getValue()).getSize() == 0) {
                                    continue;
                                }
                            }
                        }
                        IConcept someSourceCode = ver.getDirectSuccessor("собственный код", this);
                        if (someSourceCode != null) {
                            IConcept someSourceCode_Code = someSourceCode.getSingleDirectSuccessor(this);
                            if (someSourceCode_Code != null && ((Blob) someSourceCode_Code.getValue()).getSize() != 0) {
                                String comment = ver.getComment();
                                if (!"".equals(comment)) {
                                    comment = " (" + DataConverter.date2strNoMillisec(((IConceptInt) someSourceCode_Code).getModificationDate()) + " " + comment + ")";
                                }
                                else {
                                    comment = " (" + DataConverter.date2strNoMillisec(((IConceptInt) someSourceCode_Code).getModificationDate()) + ")";
                                }
                                String verName = ver.getName();
                                versionNames.add(ui.option(verName + comment, verName, null, verName.equals(msg.getParam("version", ""))));
                            }
                        }
                    }
                    // If versions exist but none has complete code, only a notice is shown.
                    if (versionNames.size() == 0) {
                        iFace = ui.text("Отсутсвуют версии с исходным кодом");
                    }
                    else {
                        iFace =
                        ui.blocks(
                                ui.text("Выберите версию для использования в качестве текущей:"),
                                ui.select("version", versionNames.toArray(new IConcept[0])),
                                ui.button("Сохранить", "saveCurrentSrcCode"));
                    }
                }
                rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg, iFace);
                return;
            default:
                rc.generateSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                        ui.text("Неизвестное метапонятие"));
                return;
        }
    }

    /**
     * Производство, обрабатывающее сообщения ProcessSubnetworkMessage
     *
     * @param msg Поступивщее сообщение
     * @param rc  ResultCreator для создания выходящих сообщений
     * @throws PlatformException
     */
    public void runProduction(ProcessSubnetworkMessage msg, ProcessSubnetworkMessageResultCreator rc) throws PlatformException {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        String action = msg.getParam(ACTION, "");
        // The edited concept is an existing node; unlike generation, the branch below is picked by
        // its meta-concept name.
        IConcept editedConcept = msg.getConcept();
        IInforesourceInt processedProgSUir = (IInforesourceInt) editedConcept.getInforesource();
        boolean isAgent = getAgentMode(msg.getLookupTableParameters());
        IConcept intName = processedProgSUir.getRoot().getDirectSuccessorByMeta("внутреннее имя");
        if (intName == null) {
            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                    ui.text("Не задано внутреннее имя"));
            return;
        }
        String intNameStr = (String) intName.getValue();
        switch (editedConcept.getMetaConcept().getName()) {
            case "версия":

                // Defaults to the version's stored comment, so the first rendering shows the
                // current description in the field.
                String versionComment = DataConverter.trim(msg.getParam("version_comment", editedConcept.getComment()));
                IConcept verCommentError = null;
                // With a non-blank description any action saves it and replies without an
                // interface; a blank one re-renders the form with an error.
                if (!"".equals(action)) {
                    if ("".equals(versionComment)) {
                        verCommentError = ui.text("Ошибка: задано некорректное описание версии");
                    }
                    else {
                        editedConcept.getEditor(this).setComment(versionComment);
                        rc.processSubnetworkReplyResultMessage.create().setData(msg);
                        return;
                    }
                }
                rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                        ui.blocks(
                                ui.sec(
                                        ui.text("• описание версии"),
                                        ui.text("*", "обязательно для заполнения"),
                                        ui.space(),
                                        ui.textfield("version_comment", versionComment, true),
                                        ui.space(),
                                        verCommentError
                                ),
                                ui.button("Сохранить", "saveDescription", "ConceptEditionForm", true, false)
                        )
                );
                return;
            case "код":
                IConcept saveTime = null;
                // The textarea parameter wins. When it is absent, as on first opening, the stored
                // blob is decoded as UTF-8.
                String srcCodeText = msg.getParam(SOURCE_CODE, new String(((Blob) editedConcept.getValue()).getBytes(),
                        StandardCharsets.UTF_8));
                // Own versus system code is told by the name of the relation's begin, the code
                // node's parent.
                boolean isOwnCode = "собственный код".equals(msg.getRelation(this).getBegin().getName());
                String[] javaFileNames = getJavaFileNames(intNameStr, isAgent, isOwnCode);
                IConcept statusMsg = null;
                if ("down".equals(action)) {
                    Blob scrCodeFromLSD = (Blob) local.generateFromRoot().
                            getDirectSuccessorByMeta(DOWNLOAD_SOURCE, this).getValue();
                    String fileName = scrCodeFromLSD.getName();
                    IConcept iFace = ui.attachment(fileName);
                    try (OutputStream os = ui.attachmentStream(iFace);) {
                        os.write(scrCodeFromLSD.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg, iFace);
                    return;
                }
                else if ("downloadEnteredSource".equals(action)) {
                    // using entered text instead of the text in a graph node!!!
                    srcCodeText = msg.getParam(SOURCE_CODE);
                    IConcept enteredSrcCode = local.generateFromRoot().getDirectSuccessorByMeta(DOWNLOAD_SOURCE, this);
                    if (enteredSrcCode != null) { // deleting the previously prepared download concept
                        enteredSrcCode.delete(this);
                    }
                    local.generateFromRoot().generateWithValue(DOWNLOAD_SOURCE,
                            new Blob(
                                    javaFileNames[javaFileNames.length - 1],
                                    srcCodeText.getBytes(StandardCharsets.UTF_8)));
                    rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                            ui.goToPage(runningService, DOWNLOAD_PAGE, ui.params()));
                    return;
                }
                else if ("downloadMTbytecode".equals(action)) {
                    try {
                        String fileName = intNameStr + "_UsedMessageTemplates.jar";
                        Set<IInforesourceInt> reusedMessageTemplates = new HashSet<>();
                        for (IConceptInt msgTemplateRoot : getMessageTemlatesIrsRoots(processedProgSUir)) {
                            IInforesourceInt msgTemplateIr = (IInforesourceInt) msgTemplateRoot.getInforesource();
                            String msgTemplateInternalName = (String) msgTemplateIr.getSuccessorByMeta("внутреннее имя").getValue();
                            if (!MasUtils.isAPIMessageTemplate(msgTemplateInternalName)) {
                                reusedMessageTemplates.add(msgTemplateIr);
                            }
                        }
                        var os = new ByteArrayOutputStream();
                        var jw = new JarClassWriter(os);
                        var gen = new AgentGeneratorImpl();
                        gen.generateClasses(jw, reusedMessageTemplates);
                        os.flush();
                        os.close();
                        Blob userMTCodes = new Blob(fileName, os.toByteArray());
                        IConcept prevCodeInLSD = local.generateFromRoot().getDirectSuccessorByMeta(DOWNLOAD_SOURCE, this);
                        if (prevCodeInLSD != null) { // deleting the previously prepared download concept
                            prevCodeInLSD.delete(this);
                        }
                        local.generateFromRoot().generateWithValue(DOWNLOAD_SOURCE, userMTCodes);
                        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                ui.goToPage(runningService, DOWNLOAD_PAGE, ui.params()));
                        return;
                    }
                    catch (Exception ex) {
                        statusMsg = ui.text("При подготовке байткода используемых шаблонов сообщений возникла ошибка:\n" + ex);
                    }
                }
                else if ("saveSrcCode".equals(action)) {
                    // saving the code entered in a textarea to a graph value (srcCodeText already holds the entered text)
                    editedConcept.getEditor(this).setValue(new Blob(
                            javaFileNames[javaFileNames.length - 1],
                            srcCodeText.getBytes(StandardCharsets.UTF_8)));
                    saveTime = ui.text("Время сохранения: " + DataConverter.date2strNoMillisec(new Date()));
                    // The current version's cloned value refers to a version node. If the edited
                    // code belongs to that version, the unit's executable code is deleted, because
                    // it was built from the code just changed.
                    IConcept currVer = processedProgSUir.getRoot().getSuccessorByMeta("исходный код / текущая версия");
                    IConcept executableCode = processedProgSUir.getSuccessor("исполняемый код", this);
                    if (currVer != null && executableCode != null) {
                        String predecessorName = msg.getRelation(this).getBegin().getName();
                        // Looks for "<parent name> / код" inside the current version, e.g.
                        // "собственный код / код", and compares it by identity with the edited
                        // node.
                        if (currVer.getOriginalConcept().getSuccessorByMeta(predecessorName + " / код", this).
                                is(editedConcept)) {
                            executableCode.delete(this);
                        }
                    }
                }
                else if ("revertSrcCode".equals(action)) {
                    srcCodeText = new String(((Blob) editedConcept.getValue()).getBytes(), StandardCharsets.UTF_8);
                }
                else if ("templateSrcCode".equals(action)) {
                    srcCodeText = getTemplateCode(intNameStr, isAgent, ("собственный код".equals(msg.getRelation(this).getBegin().getName())), msg.getConcept().getInforesource());
                }
                else if ("checkCompile".equals(action)) {
                    // Собранный исходный код системного уровня, который будет добавлен к исходному коду учёного, если это - агент.
                    String srcAgSysCodeText = "";
                    boolean canStartCompile = true;
                    if (isAgent && isOwnCode) {
                        // From the own-code node, its first incoming relation leads to the
                        // version, where the system code to compile alongside is found.
                        IConcept sysSrcCodeC = msg.getRelation(this).getBegin().getIncomingRelationsFromSameInforesource(this)[0].getBegin().
                                getSuccessorByMeta("системный код / код", this);
                        if (sysSrcCodeC == null) {
                            statusMsg = ui.text("Отсутствует системный исходный код");
                            canStartCompile = false;
                        } 
                        else {
                            srcAgSysCodeText = new String(((Blob) sysSrcCodeC.getValue()).getBytes(), StandardCharsets.UTF_8);
                        }
                    }
                    if (canStartCompile) {
                        Path tempDirWithPrefix;
                        try (java.io.Closeable tempDirCleanup = deleteOnClose(tempDirWithPrefix = Files.createTempDirectory("iacpaas_compile_"))) {
                            File tempDirWithPrefixFiled = tempDirWithPrefix.toFile();
                            String classpath = tempDirWithPrefix + "/iacpaas-api-1.0.jar" +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/mjson-1.4.1.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/poi-5.2.2.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/poi-ooxml-5.2.2.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/poi-ooxml-lite-5.2.2.jar" : "") +
                                    (isAgent ? System.getProperty("path.separator") + tempDirWithPrefix + "/mts" : "");
                            List<String> comm = new ArrayList<>(List.of("javac", "--release", "11",
                                    "-encoding", "UTF-8", "-J-Dfile.encoding=UTF-8", "-Xmaxerrs", "1",
                                    "-classpath", classpath,
                                    "-d", tempDirWithPrefix.toString(),
                                    tempDirWithPrefix + "/" + javaFileNames[0]));
                            if (javaFileNames.length > 1) {
                                comm.add(tempDirWithPrefix + "/" + javaFileNames[1]);
                            }
                            File usedJarFile = new File(tempDirWithPrefixFiled, "iacpaas-api-1.0.jar");
                            InputStream inputStream;
                            try (InputStream remoteStream = new URL(API_URL + "iacpaas-api-1.0.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "mjson-1.4.1.jar");
                            try (InputStream remoteStream = new URL(API_URL + "mjson-1.4.1.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "poi-5.2.2.jar");
                            try (InputStream remoteStream = new URL(API_URL + "poi-5.2.2.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "poi-ooxml-5.2.2.jar");
                            try (InputStream remoteStream = new URL(API_URL + "poi-ooxml-5.2.2.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            usedJarFile = new File(tempDirWithPrefixFiled, "poi-ooxml-lite-5.2.2.jar");
                            try (InputStream remoteStream = new URL(API_URL + "poi-ooxml-lite-5.2.2.jar").openStream()) {
                                Files.copy(remoteStream, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            }
                            for (int i = javaFileNames.length - 1; i >= 0; i--) {
                                File javaFile = new File(tempDirWithPrefixFiled, javaFileNames[i]);
                                if (javaFileNames.length > 1 && i == 0) {
                                    srcCodeText = srcAgSysCodeText;
                                }
                                inputStream = new java.io.ByteArrayInputStream(srcCodeText.getBytes(StandardCharsets.UTF_8));
                                Files.copy(inputStream, javaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                inputStream.close();
                            }
                            // Restores the user's text after the write loop left the system code
                            // in srcCodeText.
                            srcCodeText = msg.getParam(SOURCE_CODE);
                            if (isAgent) {
                                Map<Long, IInforesourceInt> msgTs = new HashMap<>();
                                for (IConcept prod : msg.getConcept().getInforesource().getSuccessor("множество продукций", this).
                                        getDirectSuccessorsByMeta("блок продукций", this)) {
                                    IInforesourceInt msgIr = (IInforesourceInt) prod.getSingleLinkedSuccessorByPath("шаблон входного сообщения", this).getInforesource();
                                    msgTs.put(msgIr.getId(), msgIr);
                                    for (IConcept sending : prod.getDirectSuccessor("шаблоны выходных сообщений", this).
                                            getDirectSuccessorsByMeta("отправка сообщения", this)) {
                                        msgIr = (IInforesourceInt) sending.getDirectSuccessorByMeta("Структура шаблона сообщения", this).getInforesource();
                                        msgTs.put(msgIr.getId(), msgIr);
                                    }
                                }
                                Path mtsDir = Paths.get(tempDirWithPrefix + "/mts/ru/taldelin/iacp/is/iacpaas/mas/messages");
                                Files.createDirectories(mtsDir);
                                for (Map.Entry<Long, IInforesourceInt> msgTIr : msgTs.entrySet()) {
                                    if (!MasUtils.equalsEmbeddedClassName((String) msgTIr.getValue().
                                            getSuccessorByMeta("внутреннее имя").getValue(), Message.class)) {
                                        IConceptInt executableMTcode = msgTIr.getValue().getSuccessor("исполняемый код");
                                        IConceptInt executableMTcodeOwn;
                                        if ((executableMTcode != null) && (executableMTcodeOwn = executableMTcode.getSingleDirectSuccessor()) != null) {
                                            for (IConceptInt mtOwnExecCodeEntry : executableMTcodeOwn.getDirectSuccessorsByMeta("байткод")) {
                                                Blob bytecode = (Blob) mtOwnExecCodeEntry.getValue();
                                                File mtFile = new File(mtsDir.toFile(), bytecode.getName());
                                                inputStream = new java.io.ByteArrayInputStream(bytecode.getBytes());
                                                Files.copy(inputStream, mtFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                                inputStream.close();
                                            }
                                        }
                                    }
                                }
                            }
                            ProcessBuilder compilationBuilder = new ProcessBuilder(comm);
                            compilationBuilder.redirectError(new File(tempDirWithPrefixFiled, "errors.txt"));
                            compilationBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                            Process compilation = compilationBuilder.start();
                            while (compilation.isAlive()) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // keep waiting for the compiler to finish
                                }
                            }
                            File errFile = new File(tempDirWithPrefixFiled, "errors.txt");
                            StringBuilder err = new StringBuilder("При компиляции возникла ошибка:");
                            if (errFile.length() > 0) {
                                try (FileReader reader = new FileReader(errFile, StandardCharsets.UTF_8))
                                {
                                    BufferedReader br = new BufferedReader(reader);
                                    String str;
                                    while ((str = br.readLine()) != null) {
                                        err.append("\n").append(str);
                                    }
                                    String errStr = err.toString().replace(tempDirWithPrefix + File.separator, "");
                                    statusMsg = ui.klass("compile-error-text", ui.text(errStr));
                                } 
                                catch (IOException ex) {
                                    statusMsg = ui.text("При компиляции возникла ошибка:\n" + ex);
                                }
                            }
                            else {
                                statusMsg = ui.text("Компиляции выполнена успешно");
                            }
                            FileUtils.deleteDirectory(tempDirWithPrefixFiled);
                        }
                        catch (IOException ex) {
                            statusMsg = ui.text("При компиляции возникла ошибка:\n" + ex);
                        }
                    }
                }
                else if ("uploadJava".equals(action)) {
                    UiParamsMessage.File uploadedJava = msg.getFile("uploadEnteredSource");
                    if ((uploadedJava.name.length() > javaExtensionLength) && 
                            uploadedJava.name.substring(uploadedJava.name.length() - javaExtensionLength).equalsIgnoreCase(javaExtension)) {
                        srcCodeText = new String(uploadedJava.data.getBytes(), StandardCharsets.UTF_8);
                        statusMsg = ui.text("Загрузка исходного кода из файла '" + uploadedJava.name + 
                                "' выполнена успешно (" + DataConverter.date2strNoMillisec(new Date()) + ")");
                    }
                    else {
                        statusMsg = ui.text("Ошибка: загружать исходный код можно только из .java файла");
                    }
                }
                boolean hasUserMTs = false;
                boolean allUserMTsReady = true;
                if (isAgent) {
                    SimpleEntry<Boolean, Boolean> mtBytecodeInfo = checkMTs(processedProgSUir);
                    hasUserMTs = mtBytecodeInfo.getKey();
                    allUserMTsReady = mtBytecodeInfo.getValue();
                }
                rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                        ui.blocks(
                                ui.text(javaFileNames[javaFileNames.length - 1]),
                                ui.klass("src-editor", ui.textarea(SOURCE_CODE, srcCodeText, true)),
                                saveTime,
                                statusMsg,
                                ui.blocks(
                                        ui.sec(
                                                ui.button("Проверить компиляцию", "checkCompile", "ConceptEditionForm", true, false),
                                                ui.space(),
                                                ui.button("Вернуться к заготовке", "templateSrcCode", "ConceptEditionForm", false, false),
                                                ui.space(),
                                                ui.button("Откатить к хранимому", "revertSrcCode", "ConceptEditionForm", false, false)
                                        ),
                                        ui.sec(
                                                ui.button("Сохранить в инфоресурс", "saveSrcCode", "ConceptEditionForm", true, false),
                                                ui.space(),
                                                ui.button("Скачать файл", "downloadEnteredSource", "ConceptEditionForm", true, false),
                                                ui.space(),
                                                ui.upload("uploadEnteredSource", "Загрузить из файла", "text/x-java-source", ui.params(ACTION, "uploadJava"))
                                        ),
                                        hasUserMTs ?
                                        (allUserMTsReady ? 
                                        ui.button("Скачать байткод пользовательских шаблонов сообщений", "downloadMTbytecode", "ConceptEditionForm", true, false) :
                                        ui.buttonDisabled("Скачать байткод пользовательских шаблонов сообщений", "не все используемые пользовательские шаблоны сообщений имеют байткод")) :
                                        null
                                )
                        )
                );
                return;
            case "текущая версия":
                // The stored value is a version name. Only a different choice replaces the cloned
                // reference and deletes executable code built from the old version; the same
                // choice just confirms.
                if ("saveCurrentSrcCode".equals(action)) {
                    String version = msg.getParam("version", "");
                    if (!((String) editedConcept.getValue()).equals(version)) {
                        IConcept originalVersion = null;
                        for (IConceptInt ver : processedProgSUir.getRoot().getDirectSuccessor("исходный код").
                                getDirectSuccessorsByMeta("версия")) {
                            if (version.equals(ver.getName())) {
                                originalVersion = ver;
                                break;
                            }
                        }
                        if (originalVersion == null) {
                            rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                    ui.text("Ошибка: указанная версия не найдена"));
                            return;
                        }
                        editedConcept.getEditor(this).setClonedValue(originalVersion);
                        IConcept executableCode;
                        if ((executableCode = editedConcept.getInforesource().getSuccessor("исполняемый код", this)) != null) {
                            executableCode.delete(this);
                        }
                    }
                    rc.processSubnetworkReplyResultMessage.create().setData(msg);
                    return;
                }
                // Versions are read directly from the root's "исходный код" node, which this
                // lookup assumes exists.
                IConcept[] versions = processedProgSUir.getRoot().getDirectSuccessor("исходный код").getDirectSuccessorsByMeta("версия");
                if (versions.length == 0) {
                    rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                            ui.sec(
                                    ui.text("Программная единица не имеет версий исходного кода, для задания текущей необходимо наличие хотя бы одной")));
                }
                else {
                    List<IConcept> versionNames = new ArrayList<IConcept>();
                    // The stored name marks the matching option as selected and gives it the
                    // "saved current version" hint.
                    String savedCurrentVersionName = (String) editedConcept.getValue();
                    for (IConcept ver : versions) {
                        if (isAgent) {
                            IConcept someSourceCode = ver.getDirectSuccessor("системный код", this);
                            if (someSourceCode == null) {
                                continue;
                            } 
                            else {
                                IConcept someSourceCode_Code = someSourceCode.getSingleDirectSuccessor(this);
                                if (someSourceCode_Code == null || ((Blob) someSourceCode_Code.getValue()).getSize() == 0) {
                                    continue;
                                }
                            }
                        }
                        IConcept someSourceCode = ver.getDirectSuccessor("собственный код", this);
                        if (someSourceCode != null) {
                            IConcept someSourceCode_Code = someSourceCode.getSingleDirectSuccessor(this);
                            if (someSourceCode_Code != null && ((Blob) someSourceCode_Code.getValue()).getSize() != 0) {
                                String comment = ver.getComment();
                                if (!"".equals(comment)) {
                                    comment = " (" + DataConverter.date2strNoMillisec(((IConceptInt) someSourceCode_Code).getModificationDate()) + " " + comment + ")";
                                }
                                else {
                                    comment = " (" + DataConverter.date2strNoMillisec(((IConceptInt) someSourceCode_Code).getModificationDate()) + ")";
                                }
                                String verName = ver.getName();
                                boolean isSavedCurrVer = savedCurrentVersionName.equals(verName);
                                versionNames.add(ui.option(verName + comment, verName, 
                                        (isSavedCurrVer ? "сохранённая текущая версия" : null), isSavedCurrVer));
                            }
                        }
                    }
                    if (versionNames.size() == 0) {
                        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                ui.text("Отсутсвуют версии с исходным кодом"));
                    }
                    else {
                        rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                                ui.blocks(
                                        ui.text("Выберите версию для использования в качестве текущей:"),
                                        ui.select("version", versionNames.toArray(new IConcept[0])),
                                        ui.button("Сохранить", "saveCurrentSrcCode")));
                    }
                }
                return;
            default:
                rc.processSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                        ui.text("Неизвестное метапонятие"));
                return;
        }
    }

    /**
     * Производство, обрабатывающее сообщения ShowSubnetworkMessage
     */
    public void runProduction(ShowSubnetworkMessage msg, ShowSubnetworkMessageResultCreator rc) throws PlatformException {
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // Only versions and executable code have a view: the version shows its comment and
        // executable code shows a hint.
        switch (msg.getConcept().getMetaConcept().getName()) {
            case "версия":
                rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                    ui.text("описание: " + msg.getConcept().getComment())
                );
                return;
            case "исполняемый код":
                rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(msg, ui.text("при редактировании данной вершины можно скачать байткод - для использования при разработке агентов"));
                return;
            default:
                rc.showSubnetworkReplyResultMessage.create().setDataWithInterface(msg,
                        ui.text("Неизвестное метапонятие"));
                return;
        }
    }

    /**
     * Производство, обрабатывающее сообщения DeleteSubnetworkMessage
     */
    public void runProduction(DeleteSubnetworkMessage msg, DeleteSubnetworkMessageResultCreator rc) throws PlatformException {
        // cleanBytecode is set when the deletion invalidates built code; cleanCurrentVersion then
        // says whether the current-version pointer goes too.
        boolean cleanBytecode = false;
        boolean cleanCurrentVersion = true;
        // Branches on the name of the meta-relation end of the relation being deleted, that is, on
        // what kind of node is removed.
        switch (msg.getRelation(this).getMetaRelationEnd(this).getName()) {
            // Executable code and the current-version pointer are dropped only when the current
            // version refers to the message concept.
            case "версия":
                IConcept currentVersion = msg.getConcept().getInforesource().getSuccessorByMeta("исходный код / текущая версия", this);
                if (currentVersion != null && currentVersion.getOriginalConcept().is(msg.getConcept())) {
                    cleanBytecode = true;
                }
                break;
            // Deleting the current-version node itself leaves the pointer alone, since its own
            // relation is deleted at the end, but still drops the bytecode.
            case "текущая версия":
                cleanCurrentVersion = false;
                // falls through: the bytecode is removed as well
            case "исходный код":
                cleanBytecode = true;
                break;
            // Here the message concept is taken as the version; bytecode is cleared only when that
            // version is current.
            case "собственный код":
            case "системный код":
                currentVersion = msg.getConcept().getInforesource().getSuccessorByMeta("исходный код / текущая версия", this);
                IConcept version = msg.getConcept();
                if (currentVersion != null && currentVersion.getOriginalConcept().is(version)) {
                    cleanBytecode = true;
                }
                break;
            case "код":
                currentVersion = msg.getConcept().getInforesource().getSuccessorByMeta("исходный код / текущая версия", this);
                // The code node's version is the begin of its first incoming relation within the
                // same inforesource.
                version = msg.getConcept().getIncomingRelationsFromSameInforesource(this)[0].getBegin();
                if (currentVersion != null && currentVersion.getOriginalConcept().is(version)) {
                    cleanBytecode = true;
                }
                break;
        }
        if (cleanBytecode) {
            IConcept bc = msg.getConcept().getInforesource().getSuccessor("исполняемый код", this);
            if (bc != null) {
                bc.delete(this);
            }
            if (cleanCurrentVersion) {
                IConcept cv = msg.getConcept().getInforesource().getSuccessorByMeta("исходный код / текущая версия", this);
                if (cv != null) {
                    cv.delete(this);
                }
            }
        }
        // The relation is removed last, so the lookups above still see the current version and the
        // code nodes.
        msg.getRelation(this).delete(this);
        rc.deleteSubnetworkReplyResultMessage.create().setData(msg);
    }

    /**
     * Производство, обрабатывающее сообщения TemplateVerificationHasFinishedMessage
     */
    public void runProduction(TemplateVerificationHasFinishedMessage msg, TemplateVerificationHasFinishedMessageResultCreator rc) throws PlatformException {
        msg.getVerifiedMessageTemplate();
        String checkingResultMessage = null;
        boolean firstBytecode = true;
        // The existing executable code decides the kind of reply: without it this is the
        // template's first bytecode and the UI gets a generation reply.
        IConcept mtCode = msg.getVerifiedMessageTemplate().getSuccessor("исполняемый код", this);
        IConceptGenerator mtCodeGen = null;
        // On success the "собственный байткод" node is recreated, so old class files never mix
        // with new ones. It gets one "байткод" per entry plus the update time in milliseconds.
        if (msg.isSuccessful()) {
            if (mtCode != null) {
                mtCodeGen = msg.getVerifiedMessageTemplate().getSuccessor("исполняемый код", this).getGenerator(this);
                firstBytecode = false;
            }
            else {
                mtCodeGen = msg.getVerifiedMessageTemplate().getRoot(this).getGenerator(this).
                        generateCopy("исполняемый код");
            }
            IConcept ownBytecode = mtCodeGen.getDirectSuccessor("собственный байткод", this);
            if (ownBytecode != null) {
                ownBytecode.delete(this);
            }
            IConceptGenerator ownBytecodeHead = mtCodeGen.generateCopy("собственный байткод");
            for (Blob b : msg.getEntries().values()) {
                ownBytecodeHead.generateWithValue("байткод", b);
            }
            ownBytecodeHead.generateWithValue("время обновления", System.currentTimeMillis());
        }
        else {
            // On failure the text comes from the first direct successor of "результат/ошибка" in
            // the first bad entry.
            checkingResultMessage = "при проверке кода текущей версии шаблона обнаружена ошибка: " + DataConverter.
                    getConceptNameOrStringedValue(msg.getFirstBadEntry().
                            getSuccessor("результат/ошибка", msg).getDirectSuccessors(msg)[0]);
        }
        // The message carries no UI context, so the interface resource, concept, metaconcept and
        // relation id are loaded from the local resource and the reply goes to the UI controller's
        // agent.
        UiBuildHelper ui = new UiBuildHelper(loadUiIr());
        // A first bytecode answers the pending generation with the new executable code node, or
        // with the error text when verification failed.
        if (firstBytecode) {
            if (checkingResultMessage == null) {
                rc.generateSubnetworkReplyResultMessage.create(mas.getAgentPtr(runningService.getUiController())).setDataWithGeneratedConcept(loadConcept(), loadMetaconcept(), loadRelId(), mtCodeGen);
            }
            else {
                rc.generateSubnetworkReplyResultMessage.create(mas.getAgentPtr(runningService.getUiController())).setDataWithInterface(loadConcept(), loadMetaconcept(), loadRelId(),
                        ui.sec(
                                ui.text("Результат компиляции/проверки/сохранения байткода: " + checkingResultMessage)));
            }
        }
        else {
            rc.processSubnetworkReplyResultMessage.create(mas.getAgentPtr(runningService.getUiController())).
                    setDataWithInterface(loadConcept(),
                            ui.text("Результат компиляции/проверки/сохранения байткода: " + checkingResultMessage));
        }
    }

    /**
     * Each save/load pair keeps at most one child of the local root per meta-name: saving deletes
     * the first existing one and creates a new one, and loading reads it or throws
     * StorageException.
     */
    private void saveConcept(IConcept c) throws StorageException {
        IRelationInt[] relsToConcept;
        if ((relsToConcept = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("понятие")).length > 0) {
            relsToConcept[0].delete();
        }
        // Stores the concept as a link under a "понятие" copy; loadConcept follows the same shape
        // back through the first direct successor.
        local.generateFromRoot().generateCopy("понятие").
                generateLink("Язык ИРУО", c);
    }

    private IConcept loadConcept() throws StorageException {
        IRelationInt[] relsToConcept;
        if ((relsToConcept = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("понятие")).length > 0) {
            // Returns the first successor of the stored "понятие" node, which is the concept
            // linked by saveConcept.
            return relsToConcept[0].getEnd().getDirectSuccessors(this)[0];
        } else {
            throw new StorageException("Не сохранено понятие");
        }
    }

    private void saveMetaconcept(IConcept mc) throws StorageException {
        IRelationInt[] relsToMetaconcept;
        if ((relsToMetaconcept = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("метапонятие")).length > 0) {
            relsToMetaconcept[0].delete();
        }
        local.generateFromRoot().generateCopy("метапонятие").
                generateLink("Язык ИРУО", mc);
    }

    private IConcept loadMetaconcept() throws StorageException {
        IRelationInt[] relsToMetaconcept;
        if ((relsToMetaconcept = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("метапонятие")).length > 0) {
            return relsToMetaconcept[0].getEnd().getDirectSuccessors(this)[0];
        } else {
            throw new StorageException("Не сохранено метапонятие");
        }
    }

    private void saveRelId(IRelation r) throws StorageException {
        IRelationInt[] relsToRelId;
        if ((relsToRelId = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("id метаотношения")).length > 0) {
            relsToRelId[0].delete();
        }
        // Stores the relation's numeric id as a value; loadRelId casts that value back to long.
        local.generateFromRoot().generateWithValue("id метаотношения", ((IRelationInt) r).getId());
    }

    private long loadRelId() throws StorageException {
        IRelationInt[] relsToRelId;
        if ((relsToRelId = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("id метаотношения")).length > 0) {
            return (long) relsToRelId[0].getEnd().getValue();
        } else {
            throw new StorageException("Не сохранено id метаотношения");
        }
    }

    private void saveUiIr(IInforesource uiIr) throws StorageException {
        IRelationInt[] relsToUiIr;
        if ((relsToUiIr = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("Структура интерфейса")).length > 0) {
            relsToUiIr[0].delete();
        }
        // Links the interface resource itself; loading returns the inforesource of the relation's
        // end.
        local.generateFromRoot().generateLink("Структура интерфейса", uiIr);
    }

    private IInforesource loadUiIr() throws StorageException {
        IRelationInt[] relsToUiIr;
        if ((relsToUiIr = ((IInforesourceInt) local).getRoot().
                getOutcomingRelationsByMeta("Структура интерфейса")).length > 0) {
            return relsToUiIr[0].getEnd().getInforesource();
        } else {
            throw new StorageException("Не сохранён инфоресурс интерфейса");
        }
    }

    /**
     * Renders the Java template for the unit with AgentGeneratorImpl into a string. isAgent and
     * isOwnCode choose which part is generated, and any failure is wrapped in PlatformException.
     */
    private String getTemplateCode(String intNameStr, boolean isAgent, boolean isOwnCode, IInforesource programSU) throws PlatformException {
        try {
            StringWriter sw = new StringWriter();
            AgentGeneratorImpl gen = new AgentGeneratorImpl();
            gen.generateJavaSimple((IInforesourceInt) programSU, isAgent, sw, isOwnCode);
            sw.flush();
            sw.close();
            String srcCode = sw.toString();
            return srcCode;
        } catch (Exception e) {
            throw new PlatformException(e);
        }
    }

    /**
     * For internal name "Foo": agent own code gives [Foo.java, FooImpl.java], agent system code
     * [Foo.java], anything else [FooMessage.java]. Callers treat the last element as the edited
     * file and index 0 as the system file.
     */
    private String[] getJavaFileNames(String intNameStr, boolean isAgent, boolean isOwnCode) {
        String[] fileNames;
        if (isAgent) {
            if (isOwnCode) {
                fileNames = new String[2];
                fileNames[0] = intNameStr + ".java";
                fileNames[1] = intNameStr + "Impl.java";
            }
            else {
                fileNames = new String[1];
                fileNames[0] = intNameStr + ".java";
            }
        }
        else {
            fileNames = new String[1];
            fileNames[0] = intNameStr + "Message.java";
        }
        return fileNames;
    }    
    
    /**
     * Agent mode is only the presence of "режим / агент" in the lookup parameters; its value is
     * never read.
     */
    private boolean getAgentMode(IConcept lookupTableParameters) throws StorageException {
        return (lookupTableParameters.getSuccessor("режим / агент", this) != null);
    }

    /**
     * Wraps the directory in a Closeable for try-with-resources; deleteQuietly suppresses errors,
     * so cleanup never masks the compile result.
     */
    private static java.io.Closeable deleteOnClose(Path dir) {
        return () -> FileUtils.deleteQuietly(dir.toFile());
    }
    
    /**
     * Gathers message template roots from every direct successor of the production set: the input
     * template via its path, and each output template when the sending has one. The set keeps each
     * root once.
     */
    private static Set<IConceptInt> getMessageTemlatesIrsRoots(IInforesourceInt agent) throws StorageException {
        Set<IConceptInt> allMessageTemlatesIrsRoots = new HashSet<>();
        for (IConceptInt productionBlock : agent.getSuccessorByMeta("множество продукций").getDirectSuccessors()) {
            allMessageTemlatesIrsRoots.add(productionBlock.getSuccessorByMeta("шаблон входного сообщения / Структура шаблона сообщения"));
            IConceptInt[] outcomingTemplatesSendings = productionBlock.getSuccessorByMeta("шаблоны выходных сообщений").getDirectSuccessors();
            for (IConceptInt sending : outcomingTemplatesSendings) {
                IConceptInt msgTemplate = sending.getDirectSuccessorByMeta("Структура шаблона сообщения");                
                if (msgTemplate != null) {
                    allMessageTemlatesIrsRoots.add(msgTemplate);                    
                }
            }
        }
        return allMessageTemlatesIrsRoots;
    }
    
    /**
     * Returns (has user templates, all user templates have bytecode), scanning input and output
     * templates of every production block. The second flag starts true, so a unit without user
     * templates gives (false, true).
     */
    private SimpleEntry<Boolean, Boolean> checkMTs(IInforesourceInt processedProgSUir) throws StorageException {
        boolean hasUserMTs = false;
        boolean allUserMTsReady = true;
        for (IConceptInt pb : processedProgSUir.getRoot().getSuccessor("множество продукций").getDirectSuccessorsByMeta("блок продукций")) {
            IConceptInt mtRoot = pb.getSingleLinkedSuccessorByPath("шаблон входного сообщения");
            IConceptInt mtIntName = mtRoot.getDirectSuccessorByMeta("внутреннее имя");
            // A template counts as a user template when it has an internal name that is not the
            // embedded Message class.
            if ((mtIntName != null) && !MasUtils.equalsEmbeddedClassName((String) mtIntName.getValue(), Message.class)) {
                hasUserMTs = true;
                IConceptInt ownMTCode;
                // A user template is ready only with at least one "байткод" under "исполняемый код
                // / собственный байткод". One template without it, e.g. an output template never
                // verified, gives (true, false).
                if ((ownMTCode = mtRoot.getSuccessor("исполняемый код / собственный байткод")) == null ||
                        ownMTCode.getDirectSuccessorsByMeta("байткод").length == 0) {
                    allUserMTsReady = false;
                }                
            }
            for (IConceptInt sending : pb.getDirectSuccessor("шаблоны выходных сообщений").getDirectSuccessorsByMeta("отправка сообщения")) {
                mtRoot = sending.getDirectSuccessorByMeta("Структура шаблона сообщения");
                mtIntName = mtRoot.getDirectSuccessorByMeta("внутреннее имя");
                if ((mtIntName != null) && !MasUtils.equalsEmbeddedClassName((String) mtIntName.getValue(), Message.class)) {
                    hasUserMTs = true;
                    IConceptInt ownMTCode;
                    if ((ownMTCode = mtRoot.getSuccessor("исполняемый код / собственный байткод")) == null ||
                            ownMTCode.getDirectSuccessorsByMeta("байткод").length == 0) {
                        allUserMTsReady = false;
                    }
                }
            }
        }
        return new SimpleEntry<>(hasUserMTs, allUserMTsReady);
    }
}
