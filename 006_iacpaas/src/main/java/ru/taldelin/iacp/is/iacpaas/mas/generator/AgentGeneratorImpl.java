/*
 * Generates Java source for an agent and its message templates from inforesources through Velocity
 * templates, and packs message class bytes into a jar. The public entry points first run a
 * completeness check, which returns an error text or null. They then load an AgentInfo model made
 * of ProductionBlockInfo and MessageTemplateInfo objects, and merge a template into writers taken
 * from a MultiDestinationWriter or a plain Writer. Templates are resolved through the static
 * Velocity setup done in the constructor. Static helpers send the output either to an
 * agents/messages directory tree or to a single jar file.
 */
package ru.taldelin.iacp.is.iacpaas.mas.generator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.JarClassWriter;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.JarJavaWriter;
import ru.taldelin.iacp.is.iacpaas.mas.generator.compilation.MultiDestinationWriter;
import ru.taldelin.iacp.is.iacpaas.mas.generator.model.AgentInfo;
import ru.taldelin.iacp.is.iacpaas.mas.generator.model.MessageTemplateInfo;
import ru.taldelin.iacp.is.iacpaas.mas.generator.model.ProductionBlockInfo;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.FundUtils;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * Instances have no fields of their own; all template configuration lives in the static Velocity
 * runtime set up by initVelocity.
 */
public class AgentGeneratorImpl {

    /**
     * Class-path resource names, found by the classpath resource loader that initVelocity
     * installs.
     */
    private static final String AGENT_TEMPLATE = "ru/taldelin/iacp/is/iacpaas/mas/generator/templates/agent.vm";
    private static final String AGENT_IMPL_TEMPLATE = "ru/taldelin/iacp/is/iacpaas/mas/generator/templates/agentImpl.vm";
    private static final String MESSAGE_TEMPLATE = "ru/taldelin/iacp/is/iacpaas/mas/generator/templates/message.vm";
    /**
     * Package prefix for embedded message classes; generateClasses appends the internal name and
     * "Message" to load one.
     */
    private static final String PATH_TO_MESSAGES = "ru.taldelin.iacp.is.iacpaas.mas.messages.";


    /**
     * Every instance re-runs the Velocity setup, so any generator created first makes the
     * templates loadable for all later calls.
     */
    public AgentGeneratorImpl() throws Exception {
        initVelocity();
    }

    /**
     * The structure is inspected only when checkCompleteness throws StorageException. The walk
     * then goes in a fixed order and returns the text for the first gap found: agent internal
     * name, agent description, a non-empty production set, and then per block its description,
     * input template, and output templates with each sending's template.
     */
    public String checkAgentInforesourceComleteness(IInforesourceInt agent) throws Exception{
        try {
            agent.checkCompleteness(MasUtils.getAgentTraverser());

        } catch (StorageException ex) {

            IConcept agentInternalName = agent.getSuccessorByMeta("внутреннее имя");
            if (agentInternalName == null || "".equals(agentInternalName.getValue())) {
                return "Не задано внутреннее имя агента '"+agent.getName()+"'";
            }
            IConcept agentDescription = agent.getSuccessorByMeta("описание");
            if (agentDescription == null || "".equals(agentDescription.getValue())) {
                return "Не задано описание агента '"+agent.getName()+"'";
            }

            IConceptInt agentProductions =
                    agent.getRoot().getDirectSuccessorByMeta("множество продукций");
            // An empty production set is reported the same way as a missing one.
            if (agentProductions == null || agentProductions.getDirectSuccessors().length == 0) {
                return "Не задано множество продукций агента '"+agent.getName()+"'";
            }

            for (IConceptInt productionBlock : agentProductions.getDirectSuccessors()) {
                IConcept productionBlockDescription = productionBlock.getSuccessorByMeta("описание");
                if (productionBlockDescription == null || "".equals(productionBlockDescription.getValue())) {
                    return "Не задано описание блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "'";
                }
                IConceptInt incomingTemplate =
                        productionBlock.getDirectSuccessorByMeta("шаблон входного сообщения");
                // Exactly one linked input template is required; zero and two or more both give
                // this message.
                if (incomingTemplate == null || incomingTemplate.getDirectSuccessors().length != 1) {
                    return "Не задан шаблон входного сообщения для блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "'";
                }

                // The slash-separated meta path reaches through the block's link into the input
                // template's own internal name.
                IConcept incomingTemplateInternalName = productionBlock.getSuccessorByMeta("шаблон входного сообщения / Структура шаблона сообщения / внутреннее имя");
                if (incomingTemplateInternalName == null || "".equals(incomingTemplateInternalName.getValue())) {
                    return "Не задано внутреннее имя у шаблона входного сообщения для блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "'";
                }
                IConcept incomingTemplateDescription = productionBlock.getSuccessorByMeta("шаблон входного сообщения / Структура шаблона сообщения / описание");
                if (incomingTemplateDescription == null || "".equals(incomingTemplateDescription.getValue())) {
                    return "Не задано описание у шаблона входного сообщения для блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "'";
                }

                IConceptInt outcomingTemplates =
                        productionBlock.getDirectSuccessorByMeta("шаблоны выходных сообщений");
                // Only a missing output-template concept is reported; a present but empty one
                // passes, so a block may have no outputs.
                if (outcomingTemplates == null) {
                    return "Не заданы шаблоны выходных сообщений для блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "'";
                }
                // Each sending must point to a template structure that has both an internal name
                // and a description; the sending's name is added to the message to locate it.
                for (IConceptInt outcomingTemplateSending : outcomingTemplates.getDirectSuccessors()) {
                    IConceptInt outcomingTemplate =
                            outcomingTemplateSending.getDirectSuccessorByMeta("Структура шаблона сообщения");
                    if (outcomingTemplate == null) {
                        return "Не указан шаблон выходного сообщения для блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "' (отправка " +outcomingTemplateSending.getName() + ")";
                    }
                    IConcept outcomingTemplateInternalName =
                            outcomingTemplate.getDirectSuccessorByMeta("внутреннее имя");
                    if (outcomingTemplateInternalName == null || "".equals(outcomingTemplateInternalName.getValue())) {
                        return "Не задано внутреннее имя у шаблона выходного сообщения '" + outcomingTemplate.getName() + "' для блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "' (отправка " +outcomingTemplateSending.getName() + ")";
                    }
                    IConcept outcomingTemplateDescription =
                            outcomingTemplate.getDirectSuccessorByMeta("описание");
                    if (outcomingTemplateDescription == null || "".equals(outcomingTemplateDescription.getValue())) {
                        return "Не задано описание у шаблона выходного сообщения '" + outcomingTemplate.getName() + "' для блока продукций '" + productionBlock.getName() + "' агента '" + agent.getName() + "' (отправка " +outcomingTemplateSending.getName() + ")";
                    }
                }

            }
        }
        // Null is also returned when checkCompleteness failed but none of the checks above
        // matched; callers treat null as complete.
        return null;
    }

    /**
     * Same pattern as the agent check, limited to the template's internal name and description.
     */
    public String checkMTInforesourceComleteness(IInforesourceInt messageTemplateIr) throws Exception {
        try {
            messageTemplateIr.checkCompleteness();
        } catch (StorageException ex) {
            IConcept templateInternalName = messageTemplateIr.getSuccessorByMeta("внутреннее имя");
            if (templateInternalName == null || "".equals(templateInternalName.getValue())) {
                return "Не задано внутреннее имя у шаблона сообщений '" + messageTemplateIr.getName() + "'";
            }
            IConcept templateDescription = messageTemplateIr.getSuccessorByMeta("описание");
            if (templateDescription == null || "".equals(templateDescription.getValue())) {
                return "Не задано описание у шаблона сообщений '" + messageTemplateIr.getName() + "'";
            }
        }
        return null;
    }

    /**
     * Passing null for the exclusions means every referenced message template is generated.
     */
    public void generateJava(IInforesourceInt agent, MultiDestinationWriter writer, boolean isTestMode) throws Exception {
        generateJava(agent, writer, null, isTestMode);
    }

    /**
     * Validates the agent, builds its model, writes the agent class, writes the Impl class outside
     * test mode, and then writes one class for each distinct referenced message template. The
     * writer is always closed at the end, even on failure.
     */
    public void generateJava(IInforesourceInt agent, MultiDestinationWriter writer,
                             Set<IInforesource> excludedMessageTemplates,
                             boolean isTestMode) throws Exception {
        // The null check comes before the completeness check, which would otherwise dereference
        // the agent.
        if(agent == null)
            throw new Exception("Не задан инфоресурс агента");
        String agentInforesourceComletenessStatus = checkAgentInforesourceComleteness(agent);
        if(null != agentInforesourceComletenessStatus)
            throw new Exception(agentInforesourceComletenessStatus);

        // Exclusions are matched by storage id, not by object identity, so another handle to the
        // same inforesource is still excluded.
        Set<Long> excludedMessageTemplateIds = new HashSet<>();
        if (null != excludedMessageTemplates){
            for (IInforesource excludedMessageTemplate : excludedMessageTemplates) {
                excludedMessageTemplateIds.add(((IInforesourceInt)excludedMessageTemplate).getId());
            }
        }


        // load agent model
        AgentInfo agentInfo = loadAgentInfo(agent);

        // write agent.java sources
        Template agentTemplate = Velocity.getTemplate(AGENT_TEMPLATE, "UTF-8");

        VelocityContext context = new VelocityContext();
        context.put("agent", agentInfo);

        try {
        // The agent class destination is named by the agent's internal name, for example "Foo".
        agentTemplate.merge(context, writer.getDestinationForAgent(agent, agentInfo.getInternalName()));

        // In test mode only the agent class is written; the Impl class is skipped.
        if (!isTestMode){
            // write agentImpl.java sources
            Template agentTemplate1 = Velocity.getTemplate(AGENT_IMPL_TEMPLATE, "UTF-8");

            VelocityContext context1 = new VelocityContext();
            context1.put("agent", agentInfo);

            // The Impl destination adds "Impl" to the internal name, so "Foo" becomes "FooImpl".
            agentTemplate1.merge(context1, writer.getDestinationForAgent(agent, agentInfo.getInternalName() + "Impl"));
        }

        // Gathers the input template and every output template of all production blocks into one
        // set, so each goes through the merge loop once per set entry.
        Set<MessageTemplateInfo> messages = new HashSet<>();

        for (ProductionBlockInfo production : agentInfo.getProductions()) {
            MessageTemplateInfo inMsgTemplInfo = production.getMessage();
            // The inforesource is cast to IInforesourceInt to read its id; templates whose id is
            // in the exclusion set are left out.
            if (!excludedMessageTemplateIds.contains(((IInforesourceInt)inMsgTemplInfo.getInforesource()).getId())){
                messages.add(inMsgTemplInfo);
            }
            for (MessageTemplateInfo outMsgTemplInfo : production.getResultMessages()) {
                if (!excludedMessageTemplateIds.contains(((IInforesourceInt)outMsgTemplInfo.getInforesource()).getId())){
                    messages.add(outMsgTemplInfo);
                }
            }
        }


        // write messages.java sources

        Template messageTemplate = Velocity.getTemplate(MESSAGE_TEMPLATE, "UTF-8");

        // One Template object is reused for all messages; each merge gets its own context.
        for (MessageTemplateInfo message : messages) {
            IInforesourceInt messageTemplateIr = (IInforesourceInt)message.getInforesource();
            // Reads the internal name straight from the template inforesource as a String,
            // independent of the loaded MessageTemplateInfo.
            String messageTemplateInternalNameStr = (String)messageTemplateIr.getSuccessorByMeta("внутреннее имя").getValue();
            // Templates whose internal name matches the embedded Message class get no generated
            // source; generateClasses supplies embedded classes from the class path instead.
            if ( ! (MasUtils.equalsEmbeddedClassName(messageTemplateInternalNameStr, Message.class)) ) {
                VelocityContext context1 = new VelocityContext();
                context1.put("message", message);

                // The destination is named by the model's short class name, not the raw internal
                // name.
                messageTemplate.merge(context1, writer.getDestinationForMessage(message.getInforesource(), message.getShortClassName()));
            }
        }


        } finally {
            // The destinations are closed whether or not every merge succeeded.
            writer.flushAndClose();
        }
    }

    /**
     * Generates a single unit into one caller-supplied writer, which this method does not close.
     * For agents, isOwn picks the Impl template over the plain agent template. For message
     * templates, the message template is used with a fresh timestamp.
     */
    public void generateJavaSimple(IInforesourceInt softwareUnitIr, boolean isAgent, Writer writer, boolean isOwn) throws Exception {
        if(softwareUnitIr == null)
            throw new Exception("Не задан инфоресурс программной единицы");

        if (isAgent) {

            String aInforesourceComletenessStatus = checkAgentInforesourceComleteness(softwareUnitIr);
            if (null != aInforesourceComletenessStatus)
                throw new Exception(aInforesourceComletenessStatus);

            AgentInfo agentInfo = loadAgentInfo(softwareUnitIr);

            Template agentTemplate;
            if (!isOwn)
                agentTemplate = Velocity.getTemplate(AGENT_TEMPLATE, "UTF-8");
            else
                agentTemplate = Velocity.getTemplate(AGENT_IMPL_TEMPLATE, "UTF-8");

            VelocityContext context = new VelocityContext();
            context.put("agent", agentInfo);
            agentTemplate.merge(context, writer);

        } else {
            String mtInforesourceComletenessStatus = checkMTInforesourceComleteness(softwareUnitIr);
            if(null != mtInforesourceComletenessStatus)
                throw new Exception(mtInforesourceComletenessStatus);

            // A new Date is taken per call, so each standalone template gets its own timestamp.
            MessageTemplateInfo mtInfo = loadMessageTemplateInfo(softwareUnitIr, new Date());

            Template mtTemplate = Velocity.getTemplate(MESSAGE_TEMPLATE, "UTF-8");

            VelocityContext context = new VelocityContext();
            context.put("message", mtInfo);

            mtTemplate.merge(context, writer);
        }
    }

    /**
     * Collects class bytes as Blobs for every reused message template. Stored templates contribute
     * the byte-code entries held in the inforesource. Embedded ones contribute their .class files
     * read from the class path. Everything is then written to the jar in one call.
     */
    public void generateClasses(JarClassWriter classWriter, Set<IInforesourceInt> reusedMessageTemplates) throws Exception {
        Set<Blob> blobDatas = new HashSet<>();
        for (IInforesourceInt message : reusedMessageTemplates) {

            String internalName = (String)message.getSuccessorByMeta("внутреннее имя").getValue();
            if ( ! (MasUtils.equalsEmbeddedClassName(internalName, Message.class)) ) {
                IConceptInt byteCodeMeta =
                        message.getRoot().getSuccessor("исполняемый код");
                // Every direct successor of the executable-code concept may hold several byte-code
                // entries, and all of them are added.
                IConceptInt[] byteCodes = byteCodeMeta.getDirectSuccessors();
                for (IConceptInt byteCode : byteCodes) {
                    IConcept[] byteCodeEntries = byteCode.getDirectSuccessorsByMeta("байткод");
                    for (IConcept byteCodeEntry : byteCodeEntries) {
                        blobDatas.add((Blob) byteCodeEntry.getValue());
                    }
                }
            } else {
                // embedded message classes are taken from the class path together with their nested classes
                Set<Class> classes = new HashSet<>();

                // For internal name "Foo" this loads
                // ru.taldelin.iacp.is.iacpaas.mas.messages.FooMessage.
                Class someMessageClass = Class.forName(PATH_TO_MESSAGES +internalName+"Message");
                classes.add(someMessageClass);
                // getDeclaredClasses returns only member classes declared directly in the message
                // class, so classes nested deeper are not added.
                Collections.addAll(classes, someMessageClass.getDeclaredClasses());

                for (Class someClass : classes) {
                    // For example FooMessage$Bar becomes
                    // ru/taldelin/iacp/is/iacpaas/mas/messages/FooMessage$Bar.class.
                    String classFileName = someClass.getName().replace('.', '/') + ".class";
                    // A class file missing from the class path becomes a NullPointerException
                    // here; try-with-resources closes each stream after it has been read fully.
                    try (InputStream classStream = Objects.requireNonNull(getClass().getClassLoader().getResourceAsStream(classFileName))) {
                        blobDatas.add(new Blob(
                                classFileName,
                                classStream.readAllBytes()
                        ));
                    }
                }
            }
        }

        // The blobs go to the jar writer as one set; the set removes duplicate entries according
        // to Blob equality.
        classWriter.writeBlobsToJarStream(blobDatas);
    }

    /**
     * A missing concept yields null instead of throwing, so optional metas can be read uniformly.
     */
    private Object getValue(IConcept concept) throws StorageException {
        return concept == null ? null : concept.getValue();
    }

    /**
     * Both a missing concept and a null value become "", so model fields are never null strings; a
     * non-String value makes the cast fail.
     */
    private String getStr(IConcept concept) throws StorageException {
        String value = (String) getValue(concept);
        return value == null ? "" : value;
    }

    /**
     * Expects an agent that has passed the completeness check, because the production set is
     * dereferenced without a null test. A single Date is shared by every message template model of
     * this agent, so all of them carry the same timestamp.
     */
    @SuppressWarnings("ConstantConditions")
    protected AgentInfo loadAgentInfo(IInforesourceInt agentInforesource) throws  StorageException {
        // Only checked when assertions are enabled; otherwise a null argument fails on the next
        // dereference.
        assert agentInforesource != null;

        final Date date = new Date();

        IConceptInt agentIrRoot = agentInforesource.getRoot();
        final IConceptInt[] productions =
                agentIrRoot.getDirectSuccessorByMeta("множество продукций").getDirectSuccessors();

        final AgentInfo info = new AgentInfo(agentInforesource.getName(),
                getStr(agentIrRoot.getSuccessorByMeta("внутреннее имя")),
                getStr(agentIrRoot.getSuccessorByMeta("описание")));

        // Production blocks are added in the order the store returns the direct successors.
        for (final IConceptInt production : productions) {
            info.getProductions().add(loadProductionInfo(production, date));
        }

        return info;
    }

    @SuppressWarnings("ConstantConditions")
    private ProductionBlockInfo loadProductionInfo(IConceptInt production, Date date) throws StorageException {
        return
            new ProductionBlockInfo(
                    getStr(production.getDirectSuccessorByMeta("описание")),
                    loadMessageTemplateInfo((IInforesourceInt)production.getSingleLinkedSuccessorByMetaPath("шаблон входного сообщения").getInforesource(), date),
                    getResultMessages(production, date)
            );
    }

    /**
     * Sendings with no template structure are skipped. For example, 3 sendings with one missing
     * give an array of length 2, in sending order.
     */
    private MessageTemplateInfo[] getResultMessages(IConceptInt production, Date date) throws StorageException {
        final IConceptInt[] sendings =
                production.getSuccessorByMeta("шаблоны выходных сообщений").getDirectSuccessors();

        final List<IConceptInt> messages = new ArrayList<>();

        for (final IConceptInt sending : sendings) {
            final IConceptInt msgTemplate = sending.getDirectSuccessorByMeta("Структура шаблона сообщения");
            if (msgTemplate != null)
                messages.add(msgTemplate);
        }

        final MessageTemplateInfo[] messageInfos = new MessageTemplateInfo[messages.size()];

        for (int i = 0; i < messageInfos.length; i++) {
            // Each template structure is expected to be the root of its own inforesource, whose
            // model is then loaded.
            assert messages.get(i).getType().equals(ConceptType.ROOT);
            messageInfos[i] = loadMessageTemplateInfo((IInforesourceInt) messages.get(i).getInforesource(), date);
        }

        return messageInfos;
    }

    @SuppressWarnings("ConstantConditions")
    private MessageTemplateInfo loadMessageTemplateInfo(IInforesourceInt messageInforesource, Date date) throws StorageException {
        FundFacet fundFacet = IacpaasToolboxImpl.get().fund();
        IConceptInt messageIrRoot = messageInforesource.getRoot();
        IConcept ownerUser = null;
        if(fundFacet.isInforesourceInPersonalFund(messageInforesource))
            ownerUser = fundFacet.getInforesourceOwner(messageInforesource);
        return new MessageTemplateInfo(
                date,
                getStr(messageIrRoot.getSuccessorByMeta("описание")),
                getStr(messageIrRoot.getSuccessorByMeta("внутреннее имя")),
                Pathes.sub(FundUtils.getInforesourceFullName(messageInforesource.getName(), ownerUser)),
                messageInforesource);
    }

    /**
     * The class-path loader lets the template constants resolve inside the jar, and NullLogSystem
     * turns off Velocity logging.
     */
    private void initVelocity() throws Exception {
        Properties props = new Properties();
        props.setProperty("resource.loader", "classpath");
        props.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        props.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
        // Velocity.init configures the static singleton shared by every generator instance.
        Velocity.init(props);
    }

    /**
     * Writes sources under outputDirectory: agent classes in the "agents" subdirectory and message
     * classes in the "messages" subdirectory, creating them if needed.
     */
    protected static void outputAgent(IInforesourceInt agent, String outputDirectory, boolean isTestMode) throws Exception {
        final String agentsDir = outputDirectory + File.separator + "agents";
        final String messagesDir = outputDirectory + File.separator + "messages";

        // Short-circuit order creates the parent first, then each subdirectory; any failure stops
        // generation before files are opened.
        if (!mkdir(outputDirectory) || !mkdir(agentsDir) || !mkdir(messagesDir))
            throw new RuntimeException("Can't create output directories");

        new AgentGeneratorImpl().generateJava(agent, new MultiDestinationWriter() {
            // Every opened writer is recorded so that flushAndClose can close all of them, because
            // generateJava only calls flushAndClose.
            List<Writer> writers = new ArrayList<>();

            @Override
            public Writer getDestinationForAgent(IInforesource agent, String internalName) throws IOException {
                // For internal name "Foo" the file is outputDirectory/agents/Foo.java, written in
                // UTF-8; an existing file is overwritten.
                final Writer w = new OutputStreamWriter(new FileOutputStream(agentsDir + File.separator + internalName + ".java"), StandardCharsets.UTF_8);
                writers.add(w);
                return w;
            }

            @Override
            public Writer getDestinationForMessage(IInforesource messageInforesource, String internalMessageName) throws IOException {
                final Writer w = new OutputStreamWriter(new FileOutputStream(messagesDir + File.separator + internalMessageName + ".java"), StandardCharsets.UTF_8);
                writers.add(w);
                return w;
            }

            @Override
            public void flushAndClose() throws IOException {
                // Closing an OutputStreamWriter flushes its buffered characters first, so no
                // separate flush is needed.
                for (Writer w : writers) {
                    w.close();
                }
            }
        }, isTestMode);
    }

    /**
     * generateJava already calls flushAndClose on the jar writer; the stream is closed afterwards
     * whether or not generation throws.
     */
    protected static void outputAgentToJar(IInforesourceInt agent, String outputFile, boolean isTestMode) throws Exception {
        // The file output stream is opened here, and the JarJavaWriter writes into it.
        try (final FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            new AgentGeneratorImpl().generateJava(agent, new JarJavaWriter(outputStream), isTestMode);
        }
    }

    /**
     * Reports success when the path already exists or when mkdirs creates it along with any
     * missing parents.
     */
    private static boolean mkdir(String outputDirectory) {
        final File dir = new File(outputDirectory);
        return dir.exists() || dir.mkdirs();
    }

}
