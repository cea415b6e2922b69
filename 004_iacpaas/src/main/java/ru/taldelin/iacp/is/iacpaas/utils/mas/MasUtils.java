/*
 * Maps inforesource names to and from Java class names of agents and messages, using fixed package
 * prefixes and the suffixes "Impl" and "Message". It can check a name against the Agent and
 * Message subclasses found by classpath scanning. It also classifies message internal names as
 * system or UI messages and converts inforesources to their generators. Its two traversers decide
 * which meta relations to follow when walking agents or services. The scanned class set is built
 * on first need and kept in a static field.
 */
package ru.taldelin.iacp.is.iacpaas.utils.mas;

import java.util.HashSet;
import java.util.Set;

import org.reflections.Reflections;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ConceptAndAttrUtils;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public final class MasUtils {
    private static final String PATH_TO_MESSAGES = "ru.taldelin.iacp.is.iacpaas.mas.messages.";
    private static final String PATH_TO_AGENTS = "ru.taldelin.iacp.is.iacpaas.mas.agents.";
    /**
     * Filled lazily by getEmbeddedClasses; an empty set counts as not yet filled, so an empty scan
     * result is scanned again on the next call.
     */
    private static Set<Class> embeddedClasses = new HashSet<Class>();

    private static Set<Class> getEmbeddedClasses() {
        if (!embeddedClasses.isEmpty()) {
            return embeddedClasses;
        }

        Class agentClass = Agent.class;
        Class messageClass = Message.class;

        // Reflections scans the package of each base class for its subtypes; the base classes
        // Agent and Message themselves are not in the result.
        Set<Class> agentClasses = (new Reflections(agentClass.getPackage().getName())).getSubTypesOf(agentClass);
        Set<Class> messageClasses = (new Reflections(messageClass.getPackage().getName())).getSubTypesOf(messageClass);

        embeddedClasses.addAll(agentClasses);
        embeddedClasses.addAll(messageClasses);

        return embeddedClasses;
    }

    /**
     * Example: "Foo" gives "ru.taldelin.iacp.is.iacpaas.mas.messages.FooMessage".
     */
    public static String getMessageClassPath(String messageInforesourceName) {
        return PATH_TO_MESSAGES + getMessageClassName(messageInforesourceName);
    }

    public static String getMessageClassName(String messageInforesourceName) {
        return messageInforesourceName + "Message";
    }

    public static String getAgentClassPath(String agentShortName) {
        return PATH_TO_AGENTS + agentShortName;
    }

    /**
     * Example: "Foo" gives "ru.taldelin.iacp.is.iacpaas.mas.agents.FooImpl", while getAgentClassPath
     * gives the same name without "Impl".
     */
    public static String getAgentImplClassPath(String agentShortName) {
        return PATH_TO_AGENTS + agentShortName + "Impl";
    }

    /**
     * A plain prefix test, so classes in subpackages of the agents package also match.
     */
    public static boolean isAgentClassName(String fullPathToClass) {
        return fullPathToClass.startsWith(PATH_TO_AGENTS);
    }

    public static boolean isMessageClassName(String className) {
        return className.startsWith(PATH_TO_MESSAGES);
    }

    public static String inforesource(String s) {
        return Pathes.join(Names.CORE_SECTION_FULL_NAME, s);
    }

    /**
     * The prefix is checked only with assertions enabled;
     * "ru.taldelin.iacp.is.iacpaas.mas.agents.Foo" gives "Foo".
     */
    public static String getAgentClassShortNameByFullName(String s) {
        assert s.startsWith(PATH_TO_AGENTS);
        return s.substring(PATH_TO_AGENTS.length());
    }

    public static String getMessageClassShortNameByFullName(String s) {
        assert s.startsWith(PATH_TO_MESSAGES);
        return s.substring(PATH_TO_MESSAGES.length());
    }

    /**
     * Reads the value of the concept reached by the "внутреннее имя" meta and classifies it as a
     * string; an inforesource without that concept counts as neither kind.
     */
    public static boolean isSystemOrUIMessage(IInforesource messageInforesource) throws StorageException {
        IConcept messageInternalName = messageInforesource
                .gotoByMeta("внутреннее имя");
        if (messageInternalName != null) {
            String messageInternalNameStr = (String) messageInternalName.getValue();
            return isSystemOrUIMessage(messageInternalNameStr);
        }

        return false;
    }

    public static boolean isSystemOrUIMessage(String messageInternalName) {
        return isSystemMessage(messageInternalName) || isUIMessage(messageInternalName);
    }

    /**
     * Both the bare and the "system."-prefixed forms are listed, so "Init" and "system.Init" match
     * while "Start" does not.
     */
    public static boolean isSystemMessage(String messageInternalName) {
        return ParamChecker.equalsToSome(messageInternalName, new String[]{
                "Init", "system.Init",
                "Finalize", "system.Finalize",
                "Failure", "system.Failure"});
    }

    public static boolean isUIMessage(String messageInternalName) {
        return ParamChecker.equalsToSome(messageInternalName, new String[]{
                "UiParams", "UiShowWindow",
                "UiReturnInforesource", "UiReturnString"});
    }

    /**
     * Only Message.class switches to the message prefix and "Message" suffix; any other class,
     * Agent included, uses the agent prefix and "Impl". For "Foo" with Message.class, a scanned
     * class named ...messages.Foo or ...messages.FooMessage matches. Agent and message classes are
     * searched together.
     */
    public static boolean equalsEmbeddedClassName(String someInternalName, Class klass) {
        String prefix = PATH_TO_AGENTS;
        String suffix = "Impl";

        if (klass == Message.class) {
            prefix = PATH_TO_MESSAGES;
            suffix = "Message";
        }

        for (Class embeddedClass : getEmbeddedClasses()) {
            if (ParamChecker.equalsToSome(
                    embeddedClass.getName(),
                    new String[]{prefix + someInternalName, prefix + someInternalName + suffix})) {
                return true;
            }
        }

        return false;
    }

    public static IInforesourceGenerator[] convertToGenerators(IInforesource[] inforesources) throws StorageException {
        // Null and empty input both give an empty array, never null.
        if (inforesources == null || inforesources.length == 0) {
            return new IInforesourceGenerator[0];
        }
        IInforesourceGenerator[] res = new IInforesourceGenerator[inforesources.length];
        for (int i = 0; i < inforesources.length; ++i) {
            // Each element must be an IInforesourceInt, or the cast throws ClassCastException.
            res[i] = ((IInforesourceInt)inforesources[i]).getGenerator();
        }
        return res;
    }

    public static ITraverser getAgentTraverser() throws StorageException {
        // Says to traverse only when the inforesource is the message template structure taken from
        // the fund; the meta relation is not consulted. A storage failure is printed and gives
        // false.
        return new ITraverser() {
            @Override
            public boolean needToTraverse(IInforesource i, IRelation metaRelation) {
                try {
                    if (!i.is(IacpaasToolboxImpl.get().fund().getInforesource(
                            Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME))) { return false; }
                    return true;
                } catch (StorageException e) { e.printStackTrace(); }
                return false;
            }
        };
    }

    public static ITraverser getServiceTraverser() throws StorageException {
        // Message template inforesources, and any matching neither structure, are not entered. The
        // agent check runs first, so one matching both is handled as an agent. Storage failures
        // are printed and give false.
        return new ITraverser() {
            @Override
            public boolean needToTraverse(IInforesource i, IRelation metaRelation) {
                try {
                    // inside agents everything except the local data structure is traversed
                    if (i.is(IacpaasToolboxImpl.get().fund().getInforesource(
                            Names.AGENT_STRUCTURE_FULL_NAME))) {
                        // The relation's end concept is compared by its name or value, so only the
                        // relation ending at the local data structure concept is skipped.
                        return !"локальная структура данных".equals(
                                ConceptAndAttrUtils.getConceptNameOrValue(metaRelation.getEnd()));
                    } else if (i.is(IacpaasToolboxImpl.get().fund().getInforesource(
                            Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME))) {
                        return false;
                    }
                } catch (StorageException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };
    }
}
