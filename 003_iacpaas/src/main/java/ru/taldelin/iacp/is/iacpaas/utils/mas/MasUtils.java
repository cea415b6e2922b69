/*
 * Static helpers for the multi-agent layer. They turn inforesource short names into fully
 * qualified agent and message class names under two fixed package prefixes, and turn such names
 * back into short names. They also recognise API message templates by their internal name and test
 * names against the agent and message classes found by reflection. The last group builds storage
 * traversers that decide which inforesources to follow. Storage reads run under the cache read
 * lock. The reflected class set is filled once and then shared.
 */
package ru.taldelin.iacp.is.iacpaas.utils.mas;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public final class MasUtils {
    /**
     * Both prefixes end with a dot, so a short name appended to one gives a qualified class name
     * directly.
     */
    private static final String PATH_TO_MESSAGES = "ru.taldelin.iacp.is.iacpaas.mas.messages.";
    private static final String PATH_TO_AGENTS = "ru.taldelin.iacp.is.iacpaas.mas.agents.";

    /**
     * Shared between callers and filled only by getEmbeddedClasses; once it has content it is
     * never rebuilt.
     */
    private static Set<Class> embeddedClasses = new HashSet<>();

    // lazily collects all agent and message subclasses found in their packages
    private static synchronized Set<Class> getEmbeddedClasses() {
        // Emptiness is the only "not yet loaded" marker, so if a scan finds no classes, the next
        // call scans again.
        if (!embeddedClasses.isEmpty())
            return embeddedClasses;

        Class<Agent> agentType = Agent.class;
        Class<Message> messageType = Message.class;

        Set<Class<? extends Agent>> agentClasses;
        Set<Class<? extends Message>> messageClasses;

        // Both reflection scans run while holding Cache.refLock, so they never overlap other code
        // that locks on it.
        synchronized (Cache.refLock) {
            agentClasses = (new Reflections(agentType.getPackage().getName(), new Scanner[0])).getSubTypesOf(agentType);
            messageClasses = (new Reflections(messageType.getPackage().getName(), new Scanner[0])).getSubTypesOf(messageType);
        }

        embeddedClasses.addAll(agentClasses);
        embeddedClasses.addAll(messageClasses);

        return embeddedClasses;
    }

    public static String getMessageClassPath(String messageInforesourceName) {
        // For example, "Init" gives "ru.taldelin.iacp.is.iacpaas.mas.messages.InitMessage".
        return PATH_TO_MESSAGES + getMessageClassName(messageInforesourceName);
    }

    /**
     * For example, "Init" gives "InitMessage", with no package.
     */
    public static String getMessageClassName(String messageInforesourceName) {
        return messageInforesourceName + "Message";
    }

    /**
     * Unlike getAgentImplClassPath, no "Impl" suffix is added, so "Foo" gives
     * "ru.taldelin.iacp.is.iacpaas.mas.agents.Foo".
     */
    public static String getAgentClassPath(String agentShortName) {
        return PATH_TO_AGENTS + agentShortName;
    }

    public static String getAgentImplClassPath(String agentShortName) {
        // For example, "Foo" gives "ru.taldelin.iacp.is.iacpaas.mas.agents.FooImpl".
        return PATH_TO_AGENTS + agentShortName + "Impl";
    }

    /**
     * The test is a pure prefix check, so classes in subpackages of the agents package also count.
     */
    public static boolean isAgentClassName(String fullPathToClass) {
        return fullPathToClass.startsWith(PATH_TO_AGENTS);
    }

    public static boolean isMessageClassName(String className) { return className.startsWith(PATH_TO_MESSAGES); }

    public static String inforesource(String shortName) {
        return Pathes.join(new String[] { Names.CORE_FOLDER_FULL_NAME, shortName });
    }

    public static String getAgentClassShortNameByFullName(String fullName) {
        // The assert only runs when assertions are enabled; otherwise the prefix length is cut off
        // whatever the string holds.
        assert fullName.startsWith(PATH_TO_AGENTS);
        return fullName.substring(PATH_TO_AGENTS.length());
    }

    public static String getMessageClassShortNameByFullName(String fullName) {
        assert fullName.startsWith(PATH_TO_MESSAGES);
        return fullName.substring(PATH_TO_MESSAGES.length());
    }

    public static boolean isAPIMessageTemplate(IInforesource messageInforesource) throws StorageException {
        // The read lock is held across the successor lookup and its value read, and the finally
        // block releases it even when the storage call throws.
        Lock lock = Cache.lock.readLock();
        lock.lock();
        try {
            IConcept internalName;
            // An inforesource with no "внутреннее имя" successor is never an API template. The
            // cast requires the argument to implement IInforesourceInt.
            if ((internalName = ((IInforesourceInt) messageInforesource).getSuccessorByMeta("внутреннее имя")) == null)
                return false;

            return isAPIMessageTemplate((String) internalName.getValue());
        }
        finally {
            lock.unlock();
        }
    }

    public static boolean isAPIMessageTemplate(String messageInternalName) {
        // The match is exact and case-sensitive. Init and Finalize are listed both plain and with
        // the "system." prefix.
        return ParamChecker.equalsToSome(messageInternalName,
                new String[]{
                        "Init",
                        "system.Init",
                        "Finalize",
                        "system.Finalize",
                        "UiParams",
                        "UiReturnInforesource",
                        "UiReturnJson",
                        "UiReturnString",
                        "UiShowWindow",
                        "DeleteSubnetwork",
                        "DeleteSubnetworkReply",
                        "GenerateSubnetwork",
                        "GenerateSubnetworkReply",
                        "ProcessSubnetwork",
                        "ProcessSubnetworkReply",
                        "ExternalRequestData",
                        "ExternalRequestReply"
                });
    }

    /**
     * Example: "Foo" with Agent.class matches a scanned class named "...mas.agents.Foo" or
     * "...mas.agents.FooImpl". "Init" with Message.class matches "...mas.messages.Init" or
     * "...mas.messages.InitMessage".
     */
    public static boolean equalsEmbeddedClassName(String someInternalName, Class clazz) {
        String prefix = PATH_TO_AGENTS;
        String suffix = "Impl";

        // This is an identity check, so any class other than Message itself, including a Message
        // subclass, uses the agent prefix and the "Impl" suffix.
        if (clazz == Message.class) {
            prefix = PATH_TO_MESSAGES;
            suffix = "Message";
        }

        for (Class embeddedClass : getEmbeddedClasses()) {
            String embeddedClassName = embeddedClass.getName();
            if (ParamChecker.equalsToSome(embeddedClassName, new String[]{ prefix + someInternalName, prefix + someInternalName + suffix }))
                return true;
        }

        return false;
    }

    public static ITraverser getAgentTraverser() {
        // It follows a relation only into inforesources that are message templates, whatever the
        // relation. A storage error counts as "do not follow".
        return new ITraverser() {
            @Override
            public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
                try {
                    if (!inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME)))
                        return false;
                }
                catch (StorageException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        };
    }

    public static ITraverser getSolverTraverser() {
        // Agent-structure inforesources are followed, except along a relation whose end concept is
        // named "локальная структура данных". Message templates, other inforesources and storage
        // errors are all not followed.
        return new ITraverser() {
            @Override
            public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
                try {
                    if (inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(Names.AGENT_STRUCTURE_FULL_NAME)))
                        return !"локальная структура данных".equals(DataConverter.getConceptNameOrStringedValue(metaRelation.getEnd()));
                    if (inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(Names.MESSAGE_TEMPLATE_STRUCTURE_FULL_NAME)))
                        return false;
                }
                catch (StorageException e) {
                    e.printStackTrace();
                    return false;
                }
                return false;
            }
        };
    }

    public static ITraverser getServiceTraverser() {
        // It follows only inforesources that are solver structures, ignoring the relation. A
        // storage error means "do not follow".
        return new ITraverser() {
            @Override
            public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation) {
                try {
                    if (!inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(Names.SOLVER_STRUCTURE_FULL_NAME)))
                        return false;
                }
                catch (StorageException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        };
    }
}
