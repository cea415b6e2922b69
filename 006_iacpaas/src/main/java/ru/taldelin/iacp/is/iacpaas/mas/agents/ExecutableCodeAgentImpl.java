/*
 * Compiles Java source stored in an agent or message-template inforesource, sends the resulting
 * class files for verification, stores verified bytecode back into storage, and packs a template's
 * bytecode into a downloadable JAR. On the "compile" action the GenerateSubnetworkMessage
 * production writes the sources into a temporary directory, downloads library jars, runs javac
 * through a generated script and replies with a VerifyAgentMessage or VerifyTemplateMessage
 * instead of a UI reply. Before sending, it saves the UI inforesource, concept, metaconcept and
 * metarelation id into the agent's local inforesource. The two verification-finished productions
 * later read those values back to answer the UI controller, so a compile must precede them or the
 * load helpers throw StorageException. The ProcessSubnetworkMessage production runs the jar tool
 * over stored template bytecode and attaches the archive to the interface.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.lang.model.SourceVersion;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.messages.AgentVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.DeleteSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.GenerateSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ProcessSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.ShowSubnetworkReplyMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.TemplateVerificationHasFinishedMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.VerifyAgentMessage;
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
 * The ExecutableCodeAgentImpl implementation class.
 *
 * @see Agent
 */
public final class ExecutableCodeAgentImpl extends Agent {

    /**
     * Shared logger; in this class it records only IOException failures of the compile branch.
     */
    public static final Logger L = LoggerFactory.getLogger(ExecutableCodeAgentImpl.class);
    /**
     * Key of the message parameter that carries the pressed button's action; its values "compile",
     * "down" and "get_jar" choose branches, and an absent parameter reads as "" and selects the
     * default display branch.
     */
    private static final String ACTION = "action";
    /**
     * Title of the page that the "get_jar" action navigates to through ui.goToPage.
     */
    private static final String DOWNLOAD_PAGE = "Страница скачивания";
    /** Where the jars the compiled code is compiled against are fetched from (setting mas.api.url). */
    private static final String API_URL = System.getProperty("mas.api.url", "https://api-docs.example/docs/api/");

    /**
     * Base constructor of agent.
     *
     * @param runningService  instance of {@link IRunningService}
     * @param agentInforesource abstraction of agent instance
     */
    public ExecutableCodeAgentImpl(IRunningService runningService, IInforesource agentInforesource) {
        // Only delegates to Agent; the field local used by the save and load helpers below is
        // inherited from there.
        super(runningService, agentInforesource);
    }

    static {
        // Runs once when the class is loaded, before any instance exists, handing this class to
        // the inherited static helper.
        describeAgentProductionsSimple(ExecutableCodeAgentImpl.class);
    }

    /**
     * This class is used to create the {@link ResultCreator}-class.
     *
     * @see ExecutableCodeAgentImpl#runProduction(GenerateSubnetworkMessage, GenerateSubnetworkMessageResultCreator)
     */
    public static final class GenerateSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Is a generator of output messages {@link GenerateSubnetworkReplyMessage} for the
         * executable action of an agent.
         *
         * @see GenerateSubnetworkMessage
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage =
                new GenerateSubnetworkReplyMessage.Creator(this);

        /**
         * Is a generator of output messages {@link VerifyTemplateMessage} for the
         * executable action of an agent.
         *
         * @see GenerateSubnetworkMessage
         */
        public final VerifyTemplateMessage.Creator verifyTemplateResultMessage =
                new VerifyTemplateMessage.Creator(this);

        /**
         * Is a generator of output messages {@link VerifyAgentMessage} for the
         * executable action of an agent.
         *
         * @see GenerateSubnetworkMessage
         */
        public final VerifyAgentMessage.Creator verifyAgentResultMessage =
                new VerifyAgentMessage.Creator(this);

        /**
         * Instantiates a new Generate subnetwork message result creator.
         *
         * @param mas    the agent-facet of reference
         * @param runningService the running service
         * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException
         */
        public GenerateSubnetworkMessageResultCreator(MasFacet mas,
                                                      IRunningService runningService)
                                                      throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException {
            // Field initializers that build the Creators with this run only after this super call
            // returns, so each Creator is bound to an already initialised ResultCreator.
            super(mas, runningService);
        }
    }

    /**
     * This class is used to create the {@link ResultCreator}-class.
     *
     * @see ExecutableCodeAgentImpl#runProduction(ProcessSubnetworkMessage, ProcessSubnetworkMessageResultCreator)
     */
    public static final class ProcessSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Is a generator of output messages {@link ProcessSubnetworkReplyMessage} for the
         * executable action of an agent.
         *
         * @see ProcessSubnetworkMessage
         */
        public final ProcessSubnetworkReplyMessage.Creator processSubnetworkReplyResultMessage =
                new ProcessSubnetworkReplyMessage.Creator(this);

        /**
         * Is a generator of output messages {@link VerifyTemplateMessage} for the
         * executable action of an agent.
         */
        public final VerifyTemplateMessage.Creator verifyTemplateResultMessage =
                new VerifyTemplateMessage.Creator(this);

        /**
         * Instantiates a new ProcessSubnetworkMessage result creator.
         *
         * @param mas      the agent-facet of reference
         * @param runningService the running service
         * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException
         */
        public ProcessSubnetworkMessageResultCreator(MasFacet mas,
                                                     IRunningService runningService)
                                                     throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException {
            // Same construction order as the other result creators: the two Creator fields are
            // initialised right after this call.
            super(mas, runningService);
        }

    }

    /**
     * This class is used to create the {@link ResultCreator}-class.
     *
     * @see ExecutableCodeAgentImpl#runProduction(ShowSubnetworkMessage, ShowSubnetworkMessageResultCreator)
     */
    public static final class ShowSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Is a generator of output messages {@link ShowSubnetworkReplyMessage} for the
         * executable action of an agent.
         *
         * @see ShowSubnetworkMessage
         */
        public final ShowSubnetworkReplyMessage.Creator showSubnetworkReplyResultMessage =
                new ShowSubnetworkReplyMessage.Creator(this);

        /**
         * Instantiates a new ShowSubnetworkMessage result creator.
         *
         * @param mas      the agent-facet of reference
         * @param runningService the running service
         * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException
         */
        public ShowSubnetworkMessageResultCreator(MasFacet mas,
                                                  IRunningService runningService)
                                                  throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException {
            // Only the base constructor runs here; the single Creator field is set up afterwards
            // by its initializer.
            super(mas, runningService);
        }

    }

    /**
     * This class is used to create the {@link ResultCreator}-class.
     */
    public static final class DeleteSubnetworkMessageResultCreator extends ResultCreator {

        /**
         * Is a generator of output messages {@link DeleteSubnetworkReplyMessage} for the
         * executable action of an agent.
         */
        public final DeleteSubnetworkReplyMessage.Creator deleteSubnetworkReplyResultMessage =
                new DeleteSubnetworkReplyMessage.Creator(this);

        /**
         * Instantiates a new DeleteSubnetworkMessage result creator.
         *
         * @param mas      the agent-facet of reference
         * @param runningService the running service
         * @throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException
         */
        public DeleteSubnetworkMessageResultCreator(MasFacet mas,
                                                    IRunningService runningService)
                                                    throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException {
            super(mas, runningService);
        }

    }

    /**
     * This class is used to create the {@link ResultCreator}-class.
     *
     * @see ExecutableCodeAgentImpl#runProduction(TemplateVerificationHasFinishedMessage, TemplateVerificationHasFinishedMessageResultCreator)
     */
    public static final class TemplateVerificationHasFinishedMessageResultCreator extends ResultCreator {

        /**
         * Is a generator of output messages {@link GenerateSubnetworkReplyMessage} for the
         * executable action of an agent.
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage =
                new GenerateSubnetworkReplyMessage.Creator(this);

        /**
         * Instantiates a new TemplateVerificationHasFinishedMessage result creator.
         *
         * @param mas       the agent-facet of reference
         * @param runningService the running service
         * @see MasFacet
         */
        public TemplateVerificationHasFinishedMessageResultCreator(MasFacet mas,
                                                                   IRunningService runningService)
                                                                   throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException {
            // The reply built by this creator is addressed explicitly through create(agentPtr) in
            // the matching production, because the triggering message comes from the verifier, not
            // from the UI.
            super(mas, runningService);
        }

    }

    /**
     * This class is used to create the {@link ResultCreator}-class.
     *
     * @see ExecutableCodeAgentImpl#runProduction(AgentVerificationHasFinishedMessage, AgentVerificationHasFinishedMessageResultCreator)
     */
    public static final class AgentVerificationHasFinishedMessageResultCreator extends ResultCreator {

        /**
         * Is a generator of output messages {@link GenerateSubnetworkReplyMessage} for the
         * executable action of an agent.
         */
        public final GenerateSubnetworkReplyMessage.Creator generateSubnetworkReplyResultMessage =
                new GenerateSubnetworkReplyMessage.Creator(this);

        /**
         * Instantiates a new AgentVerificationHasFinishedMessage result creator.
         *
         * @param mas       the agent-facet of reference
         * @param runningService the running service
         * @see MasFacet
         */
        public AgentVerificationHasFinishedMessageResultCreator(MasFacet mas,
                                                                IRunningService runningService)
                                                                throws ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException {
            // As for the template case, the production addresses its reply to the UI controller's
            // agent pointer rather than to the sender of the verification result.
            super(mas, runningService);
        }

    }

//    Production body methods:

    /**
     * It runs the production by input message {@link GenerateSubnetworkMessage}.
     *
     * @param msg generation message
     * @param rc  aggregated the result creator
     * @throws PlatformException
     */
    public void runProduction(GenerateSubnetworkMessage msg,
                              GenerateSubnetworkMessageResultCreator rc)
                              throws PlatformException {
        // Every reply in this production, including error texts, is built through this helper
        // bound to the request's UI model.
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        // The action is "" on first display, which falls through to the branch that only decides
        // whether to offer the compile button.
        String action = msg.getParam(ACTION, "");
        String srcCodeText = "";
        IConcept headGenConcept = msg.getConcept();
        // The inforesource holding the edited concept is the program unit being compiled; its root
        // carries the internal name and, in agent mode, the production set.
        IInforesourceInt processedPUir = (IInforesourceInt) headGenConcept.getInforesource();
        IConcept intName = processedPUir.getRoot()
                .getDirectSuccessorByMeta("внутреннее имя", this);
        // Agent mode means two source files, extra jars on the classpath and the bytecode of every
        // user message template the agent uses; otherwise a single message-template source is
        // compiled.
        boolean isAgent = isAgentMode(msg.getLookupTableParameters());
        // Both the compile and the display branch need the internal name, so without it the
        // production ends after a text reply.
        if (intName == null) {
            rc.generateSubnetworkReplyResultMessage
                    .create()
                    .setDataWithInterface(msg,
                            ui.text("Не задано внутреннее имя")
                    );
            return;
        }
        // The cast expects a string value; a null value slips past the identifier check below,
        // which tests only non-null names.
        String intNameStr = (String) intName.getValue();
        // The compile branch validates the stored code step by step and, at the first missing or
        // empty part, sends a text naming that part and returns without touching the file system.
        if ("compile".equals(action)) {
            // внутреннее имя подставляется в командную строку компилятора
            if (intNameStr != null && !SourceVersion.isIdentifier(intNameStr)) {
                rc.generateSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg,
                                ui.text("Компиляция невозможна - внутреннее имя не является допустимым идентификатором")
                        );
                return;
            }
            // Own and system code are read from the concept that version.getOriginalConcept()
            // returns, not from version itself.
            IConceptInt version = processedPUir.getSuccessorByMeta("исходный код / текущая версия");
            String srcAgSysCodeText = "";
            if (version == null) {
                rc.generateSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg,
                                ui.text("Компиляция невозможна - отсутствует текущая версия исходного кода")
                        );
                return;
            }
            // Own code sits two levels deep, under "собственный код" and then "код"; each level is
            // checked separately, and both gaps yield the same message.
            IConceptInt tempConc = ((IConceptInt) version.getOriginalConcept())
                    .getDirectSuccessor("собственный код");
            if (tempConc == null) {
                rc.generateSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg,
                                ui.text("Компиляция невозможна - отсутствует собственный код у версии, используемой в качестве текущей")
                        );
                return;
            }
            tempConc = tempConc.getDirectSuccessorByMeta("код");
            if (tempConc == null) {
                rc.generateSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg,
                                ui.text("Компиляция невозможна - отсутствует собственный код у версии, используемой в качестве текущей")
                        );
                return;
            }
            // An empty blob is rejected with its own message; a non-empty one is decoded as UTF-8
            // and becomes the source of the main file.
            Blob tempCode = (Blob) tempConc.getValue();
            if (tempCode.getSize() == 0) {
                rc.generateSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg,
                                ui.text("Компиляция невозможна - собственный код у версии, используемой в качестве текущей, имеет нулевую длину")
                        );
                return;
            }
            srcCodeText = new String(tempCode.getBytes(), StandardCharsets.UTF_8);
            // Agent mode additionally requires system code under "системный код" / "код", with the
            // same three checks and messages naming system code.
            if (isAgent) {
                tempConc = ((IConceptInt) version.getOriginalConcept())
                        .getDirectSuccessor("системный код");
                if (tempConc == null) {
                    rc.generateSubnetworkReplyResultMessage
                            .create()
                            .setDataWithInterface(msg,
                                    ui.text("Компиляция невозможна - отсутствует системный код у версии, используемой в качестве текущей")
                            );
                    return;
                }
                tempConc = tempConc.getDirectSuccessorByMeta("код");
                if (tempConc == null) {
                    rc.generateSubnetworkReplyResultMessage
                            .create()
                            .setDataWithInterface(msg,
                                    ui.text("Компиляция невозможна - отсутствует системный код у версии, используемой в качестве текущей")
                            );
                    return;
                }
                tempCode = (Blob) tempConc.getValue();
                if (tempCode.getSize() == 0) {
                    rc.generateSubnetworkReplyResultMessage
                            .create()
                            .setDataWithInterface(msg,
                                    ui.text("Компиляция невозможна - системный код у версии, используемой в качестве текущей, имеет нулевую длину")
                            );
                    return;
                }
                // Holds the system source only in agent mode; for templates it stays "" and is
                // never written because only one file name exists.
                srcAgSysCodeText = new String(tempCode.getBytes(), StandardCharsets.UTF_8);
            }
            try {
                // A fresh directory per compile keeps parallel compiles apart; sources, jars,
                // template bytecode, the script, errors.txt and class output all live in it.
                Path tempDirWithPrefix = Files.createTempDirectory("iacpaas_compile_");
                File tempDirWithPrefixFiled = tempDirWithPrefix.toFile();
                // With isOwnCode true, agent "Foo" yields ["Foo.java", "FooImpl.java"] and
                // template "Foo" yields ["FooMessage.java"]; the write loop and the javac
                // arguments both rely on this order.
                String[] javaFileNames = getJavaFileNames(intNameStr, isAgent, true);
                // Builds a javac call targeting release 11 in UTF-8 that stops after one error;
                // the classpath always holds the API jar and in agent mode also mjson, three POI
                // jars and the mts folder, separated by the platform path separator. Output goes
                // to the temp directory and stderr to errors.txt, whose size later decides
                // success. Example for agent Foo: sources ".../Foo.java" and ".../FooImpl.java"
                // are both passed.
                String comm = "javac --release 11 -encoding UTF-8 -J-Dfile.encoding=UTF-8 -Xmaxerrs 1 " +
                        "-classpath \"" + tempDirWithPrefix + "/iacpaas-api-1.0.jar" +
                        (isAgent ?
                                (System.getProperty("path.separator") + tempDirWithPrefix + "/mjson-1.4.1.jar")
                                : "") +
                        (isAgent ? (System.getProperty("path.separator") + tempDirWithPrefix + "/poi-5.2.2.jar")
                                : "") +
                        (isAgent ? (System.getProperty("path.separator") + tempDirWithPrefix + "/poi-ooxml-5.2.2.jar")
                                : "") +
                        (isAgent ? (System.getProperty("path.separator") + tempDirWithPrefix + "/poi-ooxml-lite-5.2.2.jar")
                                : "") +
                        (isAgent ? (System.getProperty("path.separator") + tempDirWithPrefix + "/mts")
                                : "") +
                        "\" " +
                        "-d \"" + tempDirWithPrefix + "\" " + "\"" + tempDirWithPrefix + "/" + javaFileNames[0] + "\"" +  // path to java code
                        (
                                javaFileNames.length > 1 ? (" \"" + tempDirWithPrefix + "/" + javaFileNames[1] + "\"")
                                        : ""
                        ) +
                        " 2> \"" + tempDirWithPrefix + "/errors.txt\"";
                // All five library jars are downloaded from API_URL into the temp directory in
                // both modes; a failed download raises IOException and ends the compile with an
                // error text.
                File usedJarFile = new File(tempDirWithPrefixFiled, "iacpaas-api-1.0.jar");
                InputStream is = new URL(API_URL + "iacpaas-api-1.0.jar").openStream();
                Files.copy(is, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                is.close();
                usedJarFile = new File(tempDirWithPrefixFiled, "mjson-1.4.1.jar");
                is = new URL(API_URL + "mjson-1.4.1.jar").openStream();
                Files.copy(is, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                is.close();
                usedJarFile = new File(tempDirWithPrefixFiled, "poi-5.2.2.jar");
                is = new URL(API_URL + "poi-5.2.2.jar")
                        .openStream();
                Files.copy(is, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                is.close();
                usedJarFile = new File(tempDirWithPrefixFiled, "poi-ooxml-5.2.2.jar");
                is = new URL(API_URL + "poi-ooxml-5.2.2.jar")
                        .openStream();
                Files.copy(is, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                is.close();
                usedJarFile = new File(tempDirWithPrefixFiled, "poi-ooxml-lite-5.2.2.jar");
                is = new URL(API_URL + "poi-ooxml-lite-5.2.2.jar")
                        .openStream();
                Files.copy(is, usedJarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                is.close();
                // The loop runs backwards so own code is written first into the last name, and at
                // index 0 of a two-name array the text switches to system code. Agent Foo: i=1
                // writes own code to FooImpl.java, i=0 writes system code to Foo.java; template
                // Foo: i=0 writes own code to FooMessage.java.
                for (int i = javaFileNames.length - 1; i >= 0; i--) {
                    File javaFile = new File(tempDirWithPrefixFiled, javaFileNames[i]);
                    if ((javaFileNames.length > 1) && (i == 0)) {
                        srcCodeText = srcAgSysCodeText;
                    }
                    InputStream newInputStream = new ByteArrayInputStream(srcCodeText.getBytes(StandardCharsets.UTF_8));
                    Files.copy(newInputStream, javaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    newInputStream.close();
                }
                // Gathers every message template the agent references, the input template of each
                // production block and the template of each sending, keyed by inforesource id so a
                // template used by several productions is copied once.
                if (isAgent) {
                    Map<Long, IInforesourceInt> msgTs = new HashMap<>();
                    for (IConcept prod : msg.getConcept().getInforesource()
                            .getSuccessor("множество продукций", this)
                            .getDirectSuccessorsByMeta("блок продукций", this)) {
                        IInforesourceInt msgIr = (IInforesourceInt) // все входные MT
                                prod.getSingleLinkedSuccessorByPath("шаблон входного сообщения", this)
                                        .getInforesource();
                        msgTs.put(msgIr.getId(), msgIr);
                        for (IConcept sending : // все выходные MT
                                prod.getDirectSuccessor("шаблоны выходных сообщений", this)
                                        .getDirectSuccessorsByMeta("отправка сообщения", this)) {
                            msgIr = (IInforesourceInt)
                                    sending.getDirectSuccessorByMeta("Структура шаблона сообщения", this)
                                            .getInforesource();
                            msgTs.put(msgIr.getId(), msgIr);
                        }
                    }
                    // Template class files must sit in the messages package path under mts,
                    // because mts is on the classpath and javac resolves classes by package
                    // directory.
                    Path mtsDir = Paths.get(tempDirWithPrefix + "/mts/ru/taldelin/iacp/is/iacpaas/mas/messages");
                    Files.createDirectories(mtsDir);
                    // Templates whose internal name matches Message's embedded class name are
                    // skipped; for the rest, every "байткод" blob under the single successor of
                    // "исполняемый код" is copied, and templates where either step yields null
                    // contribute nothing.
                    for (Map.Entry<Long, IInforesourceInt> msgTIr : msgTs.entrySet()) {
//                        если MT не является встроенной
                        if (!MasUtils.equalsEmbeddedClassName((String) msgTIr.getValue().getSuccessorByMeta("внутреннее имя").getValue(), Message.class)) {
//                          то если имеет собственный байткод, скопировать его в каталог mts
                            IConceptInt executableMTcode = msgTIr.getValue()
                                    .getSuccessor("исполняемый код");
                            if (executableMTcode != null) {
                                IConceptInt mtOwnExecCodeOwn;
                                if ((mtOwnExecCodeOwn = executableMTcode.getSingleDirectSuccessor()) != null) {
                                    for (IConceptInt mtOwnExecCodeEntry :
                                            mtOwnExecCodeOwn.getDirectSuccessorsByMeta("байткод")) {
                                        Blob bytecode = (Blob) mtOwnExecCodeEntry.getValue();
                                        // The blob's own name becomes the file name, kept inside
                                        // mtsDir by resolveInside; a name such as "../x.class"
                                        // raises IOException and ends in the error reply below.
                                        File mtFile = resolveInside(mtsDir, bytecode.getName());
                                        InputStream inputStream = new ByteArrayInputStream(bytecode.getBytes());
                                        Files.copy(inputStream, mtFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                        inputStream.close();
                                    }
                                }
                            }
                        }
                    }
                }
                // The command is written to a script, marked executable and started by its
                // absolute path; the "2>" redirection in it is applied when that script runs.
                File batFile = new File(tempDirWithPrefixFiled, "CompileJava2Jar.bat");
                InputStream newInputStream = new ByteArrayInputStream(comm.getBytes(StandardCharsets.UTF_8));
                Files.copy(newInputStream, batFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                newInputStream.close();
                batFile.setExecutable(true);
                comm = batFile.getAbsoluteFile().toString();
                // No working directory is given, so the script runs in the current process's
                // directory; all paths in it are absolute for that reason.
                Process compilation = Runtime.getRuntime().exec(comm);
                // Polls every 100 ms until javac ends; interrupts are swallowed, so the wait
                // continues until the process finishes.
                while (compilation.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                // A non-empty errors.txt is treated as a failed compile, even when javac only
                // wrote warnings to stderr.
                File errFile = new File(tempDirWithPrefixFiled, "errors.txt");
                StringBuilder err = new StringBuilder().append("При компиляции возникла ошибка:");
                if (errFile.length() > 0) {
                    try (FileReader reader = new FileReader(errFile, StandardCharsets.UTF_8)) {
                        BufferedReader br = new BufferedReader(reader);
                        String str;
                        while ((str = br.readLine()) != null) {
                            err.append("\n").append(str);
                        }
                        // Removes the temp directory prefix so paths show relative:
                        // "/tmp/iacpaas_compile_1/Foo.java:3: error" becomes "Foo.java:3: error"
                        // when the separator is "/".
                        String errStr = err.toString().replace(tempDirWithPrefix + File.separator, "");
                        rc.generateSubnetworkReplyResultMessage
                                .create()
                                .setDataWithInterface(msg,
                                        ui.klass("compile-error-text", ui.text(errStr))
                                );
                    }
                } else {
                    // The verifier answers in a separate message, so everything needed to rebuild
                    // the UI reply then is stored in local now; each save replaces the previously
                    // stored value.
                    IInforesource uiIr = msg.getUIAbstractModel();
                    saveUiIr(uiIr);
                    saveConcept(headGenConcept);
                    IConcept metaConcept = msg.getMetaConcept();
                    saveMetaconcept(metaConcept);
                    IRelation metaRelation = msg.getMetaRelation(this);
                    saveRelId(metaRelation);
                    if (isAgent) { //  отправить байткод агента на проверку
                        // javac -d lays classes out by package, so agent sources must declare the
                        // agents package for their classes to be found here; listFiles returns
                        // null for a missing directory, and requireNonNull then throws
                        // NullPointerException, which the IOException catch does not handle.
                        File dirWithBytecodes = new File(tempDirWithPrefix + "/ru/taldelin/iacp/is/iacpaas/mas/agents");
                        List<Blob> classFileDatas = new ArrayList<>();
                        for (File classFile : Objects.requireNonNull(dirWithBytecodes.listFiles())) {
                            is = new FileInputStream(classFile);
                            classFileDatas.add(new Blob(classFile.getName(), is.readAllBytes()));
                            is.close();
                        }
                        // All class files, nested ones included, go to verification in one
                        // message; no UI reply is sent now, it comes from the
                        // verification-finished production.
                        rc.verifyAgentResultMessage
                                .create()
                                .setAgent(processedPUir)
                                .setBytecodeBlobs(classFileDatas.toArray(new Blob[0]));
                    } else {
                        // Template classes are expected under the messages package, the same path
                        // used for the mts folder above.
                        File dirWithBytecodes = new File(tempDirWithPrefix + "/ru/taldelin/iacp/is/iacpaas/mas/messages");
                        List<Blob> classFileDatas = new ArrayList<>();
                        for (File classFile : Objects.requireNonNull(dirWithBytecodes.listFiles())) {
                            is = new FileInputStream(classFile);
                            classFileDatas.add(new Blob(classFile.getName(), is.readAllBytes()));
                            is.close();
                        }
                        rc.verifyTemplateResultMessage
                                .create()
                                .setMessageTemplate(processedPUir)
                                .setBytecodeBlobs(classFileDatas.toArray(new Blob[0]));
                    }
                }
                // Reached after both the error reply and the verification send, so the temp
                // directory is removed in both outcomes of a completed run.
                FileUtils.deleteDirectory(tempDirWithPrefixFiled);
            } catch (IOException ex) {
                // Catches IOException from directory creation, downloads, file writes,
                // resolveInside and class reading, and reports it both to the user and to the log.
                rc.generateSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg,
                                ui.text("При компиляции возникла ошибка:\n" + ex)
                        );
                L.error("!!! При компиляции возникла ошибка:\n" + ex);
            }
        } else { // определить возможность компиляции
//        кнопка для компиляции и сообщение о её невозможности
            boolean canCompile = false, hasUserMT = false, allUserMTready = true;
            // The display branch only checks that the current version's original concept has
            // "собственный код / код"; it does not look at system code or blob sizes, which the
            // compile branch checks later.
            IConcept currVer = processedPUir.getSuccessorByMeta("исходный код / текущая версия", this);
            if (currVer != null) {
                if (currVer.getOriginalConcept().getSuccessorByMeta("собственный код / код", this) != null) {
                    canCompile = true;
                }
            }
            if (isAgent) {
                // Only agents use message templates; for a template, hasUserMT stays false and
                // allUserMTready stays true, so the button decision depends only on canCompile.
                AbstractMap.SimpleEntry<Boolean, Boolean> mtsCheckResults = checkMTs(processedPUir);
                hasUserMT = mtsCheckResults.getKey();
                allUserMTready = mtsCheckResults.getValue();
            }
            // Three outcomes: no own code gives a text, a user template without bytecode gives a
            // different text, otherwise a button whose action "compile" brings the next request
            // back into this production.
            rc.generateSubnetworkReplyResultMessage
                    .create()
                    .setDataWithInterface(msg,
                            canCompile ?
                                    (
                                    (hasUserMT && !allUserMTready) ?
                                            ui.text("Компиляция невозможна - отсутствует байткод у как минимум одного используемого шаблона сообщений")
                                            :
                                            ui.sec(
                                            ui.button("Скомпилировать", "compile"),
                                            ui.space(),
                                            ui.text("(используется исходный код текущей версии)")
                                            )
                                    )
                                    :
                                    ui.text("Компиляция невозможна - отсутствует текущая версия исходного кода")
                    );
        }
    }

    /**
     * It runs the production by input message {@link ProcessSubnetworkMessage}.
     *
     * @param msg generation message
     * @param rc  aggregated the result creator
     * @throws PlatformException
     */
    public void runProduction(ProcessSubnetworkMessage msg,
                              ProcessSubnetworkMessageResultCreator rc)
                              throws PlatformException {
        // Every reply in this production is built through this helper bound to the request's UI
        // model.
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        String action = msg.getParam(ACTION, "");
        IConcept editedConcept = msg.getConcept();
        IInforesource processedMTir = editedConcept.getInforesource();
        // The internal name names the produced JAR file, so all three actions require it.
        IConcept intName = processedMTir.getRoot(this)
                .getDirectSuccessorByMeta("внутреннее имя", this);
        if (intName == null) {
            rc.processSubnetworkReplyResultMessage
                    .create()
                    .setDataWithInterface(msg,
                            ui.text("Не задано внутреннее имя")
                    );
            return;
        }
        String intNameStr = (String) intName.getValue();
        // "down" packs stored bytecode into a JAR and attaches it, "get_jar" navigates to the
        // download page, and any other action shows the download button or its disabled form.
        if ("down".equals(action)) {
            // внутреннее имя подставляется в командную строку упаковщика
            if (intNameStr != null && !SourceVersion.isIdentifier(intNameStr)) {
                rc.processSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg,
                                ui.text("Внутреннее имя не является допустимым идентификатором")
                        );
                return;
            }
            // The edited concept itself is expected to hold "собственный байткод" as a direct
            // successor, so this action works on the executable-code concept, not the template
            // root.
            IConcept executableCodeHead = msg.getConcept();
//            скомпоновать файлы байткодов в JAR и предложить на скачивание через инфоресурс
            try {
                // A separate temp directory per request; bytecode goes under work so the archive's
                // entries start at the package root.
                Path tempDirWithPrefix = Files.createTempDirectory("iacpaas_makeZIP_");
                File tempDirWithPrefixFiled = tempDirWithPrefix.toFile();
                // Bytecode is placed under work in the package directory path, so an entry inside
                // the JAR reads ru/taldelin/iacp/is/iacpaas/mas/messages/FooMessage.class.
                Path packageDir = Paths.get(tempDirWithPrefix + "/work/ru/taldelin/iacp/is/iacpaas/mas/messages");
                Files.createDirectories(packageDir);
                // jar -cfM creates an archive without a manifest from the relative folder "ru";
                // for template Foo it writes FooMessage.jar whose entries read
                // ru/taldelin/iacp/is/iacpaas/mas/messages/FooMessage.class.
                String comm = "jar -cfM \"" + tempDirWithPrefix + "/" + intNameStr + "Message.jar\" \"ru\" 2> \"" + tempDirWithPrefix + "/errors.txt\"";
                for (IConcept byteCode :
                                executableCodeHead.getDirectSuccessor("собственный байткод", this)
                                        .getDirectSuccessorsByMeta("байткод", this)) {
                    Blob classData = (Blob) byteCode.getValue();
                    // Class files keep their blob names; resolveInside rejects names that would
                    // land outside the package directory or equal it.
                    File mtFile = resolveInside(packageDir, classData.getName());
                    InputStream inputStream = new ByteArrayInputStream(classData.getBytes());
                    Files.copy(inputStream, mtFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    inputStream.close();
                }
                File batFile = new File(tempDirWithPrefixFiled, "ZipMessageTemplateBytecodes.bat");
                InputStream newInputStream = new ByteArrayInputStream(comm.getBytes(StandardCharsets.UTF_8));
                Files.copy(newInputStream, batFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                newInputStream.close();
                batFile.setExecutable(true);
                comm = batFile.getAbsoluteFile().toString();
                // The working directory is work, so the relative "ru" in the script resolves to
                // the package tree written above.
                Process packaging = Runtime.getRuntime().exec(comm, null, new File(tempDirWithPrefix + "/work"));
                while (packaging.isAlive()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {
                    }
                }
                File errFile = new File(tempDirWithPrefixFiled, "errors.txt");
                StringBuilder err = new StringBuilder()
                        .append("При подготовке байткода к скачиванию возникла ошибка");
                // Any stderr output counts as failure; the text is shown with the temp directory
                // prefix stripped, and a read failure becomes its own message.
                if (errFile.length() > 0) {
                    try (FileReader reader = new FileReader(errFile, StandardCharsets.UTF_8)) {
                        BufferedReader br = new BufferedReader(reader);
                        String str;
                        while ((str = br.readLine()) != null) {
                            err.append("\n").append(str);
                        }
                        br.close();
                        reader.close();
                        String errStr = err.toString().replace(tempDirWithPrefix + File.separator, "");
                        rc.processSubnetworkReplyResultMessage
                                .create()
                                .setDataWithInterface(msg, ui.text(errStr));
                    } catch (IOException ex) {
                        rc.processSubnetworkReplyResultMessage
                                .create()
                                .setDataWithInterface(msg, ui.text("При подготовке байткода к скачиванию возникла ошибка:\n" + ex));
                    }
                } else {
                    // On success the JAR bytes are streamed into a UI attachment named after the
                    // internal name; a read failure is only printed, and the reply carrying the
                    // attachment is still sent.
                    File jarFileWithBytecodes = new File(tempDirWithPrefix + "/" + intNameStr + "Message.jar");
                    String fileName = intNameStr + "Message.jar";
                    IConcept iFace = ui.attachment(fileName);
                    OutputStream os = ui.attachmentStream(iFace);
                    InputStream is = null;
                    try {
                        is = new FileInputStream(jarFileWithBytecodes);
                        os.write(is.readAllBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            os.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    rc.processSubnetworkReplyResultMessage
                            .create()
                            .setDataWithInterface(msg, iFace);
                    // The temp directory is removed here, after the JAR has been copied into the
                    // attachment.
                    FileUtils.deleteDirectory(tempDirWithPrefixFiled);
                }
            } catch (IOException ex) {
                rc.processSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg, ui.text("При подготовке байткода к скачиванию возникла ошибка:\n" + ex.toString()));
            }
        } else if ("get_jar".equals(action)) {
            // Only the presence of the own-bytecode concept is checked, not whether it holds any
            // "байткод" blob; navigation passes an empty parameter set.
            IConcept ownCode = processedMTir.getSuccessor("исполняемый код / собственный байткод", this);
            if (ownCode == null) {
                rc.processSubnetworkReplyResultMessage
                        .create()
                        .setDataWithInterface(msg, ui.text("Отсутствует скомпилированный байткод"));
                return;
            }
            rc.processSubnetworkReplyResultMessage
                    .create()
                    .setDataWithInterface(msg, ui.goToPage(runningService, DOWNLOAD_PAGE, ui.params()));
        } else {
//            показать информацию и предложить скачать
            boolean canDownload = false;
            // Downloading is offered only when at least one "байткод" blob exists; otherwise a
            // disabled button with an explanation is shown.
            IConcept ownCodesHead = processedMTir.getSuccessor("исполняемый код / собственный байткод", this);
            if (ownCodesHead != null) {
                if (ownCodesHead.getDirectSuccessorsByMeta("байткод", this).length > 0) {
                    canDownload = true;
                }
            }
            rc.processSubnetworkReplyResultMessage
                    .create()
                    .setDataWithInterface(msg, canDownload ? ui.button("Скачать", "get_jar") : ui.sec(
                            ui.buttonDisabled("Скачать", null),
                            ui.space(), ui.text("отсутствует скомпилированный код")
                    ));
        }
    }

    /**
     * It runs the production by input message {@link ShowSubnetworkMessage}.
     *
     * @param msg generation message
     * @param rc  aggregated the result creator
     * @throws PlatformException
     */
    public void runProduction(ShowSubnetworkMessage msg,
                              ShowSubnetworkMessageResultCreator rc)
                              throws PlatformException {
        // Read-only display: the same hint text is returned regardless of the concept shown.
        UiBuildHelper ui = new UiBuildHelper(msg.getUIAbstractModel());
        rc.showSubnetworkReplyResultMessage
                .create()
                .setDataWithInterface(msg,
                        ui.text("при редактировании данной вершины можно скачать байткод (для использования при разработке агентов)")
                );
    }

    /**
     * It runs the production of verification by input message {@link TemplateVerificationHasFinishedMessage}.
     *
     * @param msg generation message
     * @param rc  aggregated the result creator
     * @throws PlatformException
     */
    public void runProduction(TemplateVerificationHasFinishedMessage msg,
                              TemplateVerificationHasFinishedMessageResultCreator rc)
                              throws PlatformException {
        msg.getVerifiedMessageTemplate();
        String checkingResultMessage = null;
        IConceptGenerator mtCodeGen = null;
        // On success, a generator for "исполняемый код" under the template root is obtained; the
        // old "собственный байткод" is deleted and recreated so only this verification's blobs
        // remain, followed by an update time in epoch milliseconds.
        if (msg.isSuccessful()) { //      если всё корректно - записать байткод
            mtCodeGen = msg.getVerifiedMessageTemplate()
                    .getRoot(this).getGenerator(this).generateCopy("исполняемый код");
            IConcept ownBytecode = mtCodeGen
                    .getDirectSuccessor("собственный байткод", this);
            if (ownBytecode != null) {
                ownBytecode.delete(this);
            }
            IConceptGenerator ownBytecodeHead = mtCodeGen.generateCopy("собственный байткод");
            for (Blob b : msg.getEntries().values()) {
                ownBytecodeHead.generateWithValue("байткод", b);
            }
            ownBytecodeHead
                    .generateWithValue("время обновления", System.currentTimeMillis());
        } else {// извлечь сообщение об ошибке
            // On failure the text comes from the first direct successor of "результат/ошибка" of
            // the first bad entry; indexing [0] requires that at least one such successor exists.
            checkingResultMessage = "при проверке кода текущей версии шаблона обнаружена ошибка: " +
                    DataConverter.getConceptNameOrStringedValue(
                            msg.getFirstBadEntry().getSuccessor("результат/ошибка", msg).getDirectSuccessors(msg)[0]);
        }
        // The UI inforesource, concept, metaconcept and relation id are those saved by the compile
        // branch; if none were saved, each loader throws StorageException.
        UiBuildHelper ui = new UiBuildHelper(loadUiIr());
        if (checkingResultMessage == null) {
            // The reply goes to the UI controller's agent, not to the verifier that sent this
            // message; success passes the generator so the UI shows the regenerated code section.
            rc.generateSubnetworkReplyResultMessage
                    .create(mas.getAgentPtr(runningService.getUiController()))
                    .setDataWithGeneratedConcept(
                            loadConcept(),
                            loadMetaconcept(),
                            loadRelId(),
                            mtCodeGen
                    );
        } else {
            rc.generateSubnetworkReplyResultMessage
                    .create(mas.getAgentPtr(runningService.getUiController()))
                    .setDataWithInterface(
                            loadConcept(),
                            loadMetaconcept(),
                            loadRelId(),
                            ui.text("Результат компиляции/проверки/сохранения байткода: " + checkingResultMessage)
                    );
        }
    }

    /**
     * It runs the production of verification by input message {@link AgentVerificationHasFinishedMessage}.
     *
     * @param msg generation message
     * @param rc  aggregated the result creator
     * @throws PlatformException
     */
    public void runProduction(AgentVerificationHasFinishedMessage msg,
                              AgentVerificationHasFinishedMessageResultCreator rc)
                              throws PlatformException {
        // The internal name is needed to sort the verified class files into own and system
        // bytecode.
        IInforesource agIr = msg.getVerifiedAgent();
        String agentInternalName = (String)
                agIr.getSuccessorByMeta("внутреннее имя", this)
                        .getValue();
        String checkingResultMessage = null;
        IConceptGenerator agentCodeGen = null;
        if (msg.isSuccessful()) { //      если всё корректно - записать байткод
            // As for templates, the own bytecode section is deleted and recreated; "системный
            // байткод" is not deleted here, and a new one is generated beside any existing one.
            agentCodeGen = msg.getVerifiedAgent()
                    .getRoot(this).getGenerator(this).generateCopy("исполняемый код");
            IConcept ownBytecode = agentCodeGen
                    .getDirectSuccessor("собственный байткод", this);
            if (ownBytecode != null) {
                ownBytecode.delete(this);
            }
            IConceptGenerator
                    ownBytecodeHead = agentCodeGen.generateCopy("собственный байткод"),
                    sysBytecodeHead = agentCodeGen.generateCopy("системный байткод");
            for (Blob b : msg.getEntries().values()) {
                // Sorting is by name prefix: for agent Foo, FooImpl.class and FooImpl$1.class
                // become own bytecode, while Foo.class and Foo$Inner.class become system bytecode.
                if (b.getName().startsWith(agentInternalName + "Impl")) {
                    ownBytecodeHead.generateWithValue("байткод", b);
                } else {
                    sysBytecodeHead.generateWithValue("байткод", b);
                }
            }
            // One timestamp is taken so both sections record the same update time.
            long t = System.currentTimeMillis();
            sysBytecodeHead.generateWithValue("время обновления", t);
            ownBytecodeHead.generateWithValue("время обновления", t);
        } else {// извлечь сообщение об ошибке
            // Failure text is built exactly as in the template case, from the first successor of
            // "результат/ошибка".
            checkingResultMessage = "при проверке кода текущей версии агента обнаружена ошибка: " +
                    DataConverter.getConceptNameOrStringedValue(
                            msg.getFirstBadEntry().getSuccessor("результат/ошибка", msg).getDirectSuccessors(msg)[0]);
        }
        UiBuildHelper ui = new UiBuildHelper(loadUiIr());
        // Success shows the regenerated code section, failure shows the error text, both addressed
        // to the UI controller's agent.
        if (checkingResultMessage == null) {
            rc.generateSubnetworkReplyResultMessage
                    .create(mas.getAgentPtr(runningService.getUiController()))
                    .setDataWithGeneratedConcept(
                            loadConcept(),
                            loadMetaconcept(),
                            loadRelId(),
                            agentCodeGen
                    );
        } else {
            rc.generateSubnetworkReplyResultMessage
                    .create(mas.getAgentPtr(runningService.getUiController()))
                    .setDataWithInterface(
                            loadConcept(),
                            loadMetaconcept(),
                            loadRelId(),
                            ui.text("Результат компиляции/проверки/сохранения байткода: " + checkingResultMessage)
                    );
        }
    }

    /**
     * local keeps at most one "понятие" relation from the root: the first existing one is deleted,
     * then a new "понятие" is generated linking to c through "Язык ИРУО".
     */
    private void saveConcept(IConcept c) throws StorageException {
        IRelationInt[] relsToConcept = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("понятие");
        if (relsToConcept.length > 0) {
            relsToConcept[0].delete();
        }
        local
                .generateFromRoot()
                .generateCopy("понятие")
                .generateLink("Язык ИРУО", c);
    }

    /**
     * Follows the stored relation to the "понятие" node and returns its first direct successor,
     * the linked concept written by saveConcept; without a saved relation it throws.
     */
    private IConcept loadConcept() throws StorageException {
        IRelationInt[] relsToConcept = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("понятие");
        if (relsToConcept.length > 0) {
            return relsToConcept[0].getEnd().getDirectSuccessors(this)[0];
        } else {
            throw new StorageException("Не сохранено понятие");
        }
    }

    /**
     * Same replace-then-generate scheme as saveConcept, under "метапонятие".
     */
    private void saveMetaconcept(IConcept mc) throws StorageException {
        IRelationInt[] relsToMetaconcept = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("метапонятие");
        if (relsToMetaconcept.length > 0) {
            relsToMetaconcept[0].delete();
        }
        local
                .generateFromRoot()
                .generateCopy("метапонятие")
                .generateLink("Язык ИРУО", mc);
    }

    /**
     * Mirrors loadConcept for the metaconcept and throws when compile has not stored one.
     */
    private IConcept loadMetaconcept() throws StorageException {
        IRelationInt[] relsToMetaconcept = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("метапонятие");
        if (relsToMetaconcept.length > 0) {
            return relsToMetaconcept[0].getEnd().getDirectSuccessors(this)[0];
        } else {
            throw new StorageException("Не сохранено метапонятие");
        }
    }

    /**
     * Stores only the relation's numeric id as a value; the cast to IRelationInt assumes the
     * platform's relation implementation.
     */
    private void saveRelId(IRelation r) throws StorageException {
        IRelationInt[] relsToRelId = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("id метаотношения");
        if (relsToRelId.length > 0) {
            relsToRelId[0].delete();
        }
        local
                .generateFromRoot()
                .generateWithValue("id метаотношения", ((IRelationInt) r).getId());
    }

    /**
     * Reads back the id stored by saveRelId, unboxed from Long, and throws when it was never
     * saved.
     */
    private long loadRelId() throws StorageException {
        IRelationInt[] relsToRelId = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("id метаотношения");
        if (relsToRelId.length > 0) {
            return (Long) relsToRelId[0].getEnd().getValue();
        } else {
            throw new StorageException("Не сохранено id метаотношения");
        }
    }

    /**
     * The UI inforesource is linked directly from the root, replacing the first existing link.
     */
    private void saveUiIr(IInforesource uiIr) throws StorageException {
        IRelationInt[] relsToUiIr = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("Структура интерфейса");
        if (relsToUiIr.length > 0) {
            relsToUiIr[0].delete();
        }
        local
                .generateFromRoot()
                .generateLink("Структура интерфейса", uiIr);
    }

    /**
     * Returns the inforesource containing the link's end, which is the UI model saved during
     * compile.
     */
    private IInforesource loadUiIr() throws StorageException {
        IRelationInt[] relsToUiIr = ((IInforesourceInt) local).getRoot()
                .getOutcomingRelationsByMeta("Структура интерфейса");
        if (relsToUiIr.length > 0) {
            return relsToUiIr[0].getEnd().getInforesource();
        } else {
            throw new StorageException("Не сохранён инфоресурс интерфейса");
        }
    }

    /**
     * Agent mode is signalled only by the presence of "режим / агент" in the lookup table
     * parameters; any other content means template mode.
     */
    private boolean isAgentMode(IConcept lookupTableParameters) throws StorageException {
        return (lookupTableParameters.getSuccessor("режим / агент", this) != null);
    }

    /**
     * Normalises both paths before comparing, so "A.class" resolves inside dir, while "../A.class"
     * or "sub/../../A.class" end outside and "." equals dir; those cases throw IOException.
     */
    private static File resolveInside(Path dir, String name) throws IOException {
        Path base = dir.toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("Недопустимое имя файла байткода: " + name);
        }
        return target.toFile();
    }

    /**
     * In this class it is called only with isOwnCode true; the agent's own-code file gets the
     * "Impl" suffix and a template file the "Message" suffix.
     */
    private String[] getJavaFileNames(String intName, boolean isAgent, boolean isOwnCode) {
        String[] fileNames;
        if (isAgent) {
            if (isOwnCode) {
                fileNames = new String[2];
                fileNames[0] = intName + ".java";
                fileNames[1] = intName + "Impl.java";
            } else {
                fileNames = new String[1];
                fileNames[0] = intName + ".java";
            }
        } else {
            fileNames = new String[1];
            fileNames[0] = intName + "Message.java";
        }
        return fileNames;
    }

    /**
     * Returns (hasUserMTs, allUserMTsReady), starting from (false, true); it walks the same input
     * and sending templates as the compile branch, without deduplication, and ignores templates
     * that have no internal name.
     */
    private AbstractMap.SimpleEntry<Boolean, Boolean> checkMTs(IInforesourceInt processedProgSUir) throws StorageException {
        boolean hasUserMTs = false, allUserMTsReady = true;
        for (IConceptInt pb : // блоки продукций
                processedProgSUir.getRoot()
                        .getSuccessor("множество продукций")
                        .getDirectSuccessorsByMeta("блок продукций")) {
            // Each production block must have exactly one linked input template; its bytecode
            // counts as ready only if "исполняемый код / собственный байткод" exists and holds at
            // least one blob.
            IConceptInt mtRoot = pb.getSingleLinkedSuccessorByPath("шаблон входного сообщения"),
                    mtIntName = mtRoot.getDirectSuccessorByMeta("внутреннее имя");
            if (mtIntName != null) {
                if (!MasUtils.equalsEmbeddedClassName((String) mtIntName.getValue(), Message.class)) {
                    hasUserMTs = true;
                    IConceptInt ownMTCode;
                    if ((ownMTCode = mtRoot.getSuccessor("исполняемый код / собственный байткод")) == null) {
                        allUserMTsReady = false;
                    } else {
                        if (ownMTCode.getDirectSuccessorsByMeta("байткод").length == 0) {
                            allUserMTsReady = false;
                        }
                    }
                }
            }
            // Output templates of every sending are checked with the same rules, so one unready
            // template anywhere makes the second flag false.
            for (IConceptInt sending : pb.getDirectSuccessor("шаблоны выходных сообщений")
                    .getDirectSuccessorsByMeta("отправка сообщения")) {
                mtRoot = sending.getDirectSuccessorByMeta("Структура шаблона сообщения");
                mtIntName = mtRoot.getDirectSuccessorByMeta("внутреннее имя");
                if (mtIntName != null) {
                    if (!MasUtils.equalsEmbeddedClassName((String) mtIntName.getValue(), Message.class)) {
                        hasUserMTs = true;
                        IConceptInt ownMTCode;
                        if ((ownMTCode = mtRoot.getSuccessor("исполняемый код / собственный байткод")) == null) {
                            allUserMTsReady = false;
                        } else {
                            if (ownMTCode.getDirectSuccessorsByMeta("байткод").length == 0) {
                                allUserMTsReady = false;
                            }
                        }
                    }
                }
            }
        }
        // Example: one built-in input template plus one user output template without blobs gives
        // (true, false), which makes the display branch show the missing-bytecode text.
        return new AbstractMap.SimpleEntry<>(hasUserMTs, allUserMTsReady);
    }

}
