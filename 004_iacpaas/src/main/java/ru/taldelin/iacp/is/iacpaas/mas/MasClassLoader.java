/*
 * Loads agent and message classes from bytecode stored on inforesources, and falls back to the
 * parent loader when storage has none. loadClass caches, per loader, whatever findClass returns.
 * findClass sends three kinds of name to the parent: names that are neither agent nor message
 * classes, and the embedded core names. For any other name it finds the inforesource whose
 * internal name matches the short class name, scans that resource's executable code sections for a
 * class file with the name, and defines it. The embedded set is static state filled once from the
 * core packages, and classIr puts the loader's own inforesource first in the search.
 */
package ru.taldelin.iacp.is.iacpaas.mas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javassist.bytecode.ClassFile;

import org.apache.commons.lang3.ArrayUtils;
import org.reflections.Reflections;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

/**
 * Загрузчик классов, обеспечивающий возможность использования классов агентов и сообщений,
 * представленных на информационных ресурсах. Классы, не являющиеся классами агентов или
 * сообщений, а также встроенные классы ядра загружаются родительским загрузчиком. Для
 * остальных классов сначала ищется байткод на соответствующем ресурсе (в первую очередь - на
 * ресурсе, для которого создан загрузчик), а в случае неудачи класс загружается родительским
 * загрузчиком.
 */
public class MasClassLoader extends ClassLoader {

    /**
     * Инфоресурс агента или шаблона сообщения, для которого создан загрузчик.
     */
    private final IInforesourceInt classIr;

    /**
     * classIr may be null; then only the resources found in storage by structure are searched.
     */
    public MasClassLoader(ClassLoader parent, IInforesourceInt classIr) {
        super(parent);
        this.classIr = classIr;
    }

    /**
     * Shared by all loaders and filled once in the static block; findClass hands each of these
     * names to the parent before any storage lookup.
     */
    private static Set<String> embeddedClasses = new HashSet<String>();
    private static void loadEmbeddedClasses(Class aClass) {
        // The scan is rooted at the package name of aClass, so only subtypes found under that
        // package are collected.
        Reflections reflections = new Reflections(aClass.getPackage().getName());
        for (Object subType : reflections.getSubTypesOf(aClass)) {
            Class embeddedClass = (Class) subType;
            embeddedClasses.add(embeddedClass.getName());
        }
    }
    /**
     * Per-loader cache keyed by binary name, holding parent-loaded classes too; it keeps
     * defineClass from being called twice for one name, which the JVM rejects with LinkageError.
     */
    private Map<String, Class> loadedClasses = new HashMap<String, Class>();

    // добавляем все классы, определённые в пакете ядра МАС для классов-предков
    static {
        embeddedClasses.add(Agent.class.getName());
        embeddedClasses.add(Message.class.getName());
        loadEmbeddedClasses(Agent.class);
        loadEmbeddedClasses(Message.class);
    }

    @Override
    public Class<?> loadClass(String s) throws ClassNotFoundException {
        Class c = loadedClasses.get(s);
        if (c == null) {
            // If findClass throws ClassNotFoundException, the exception propagates and nothing is
            // cached for that name.
            c = findClass(s);
            loadedClasses.put(s, c);
        }
        return c;
    }

    @Override
    protected Class<?> findClass(String className) throws ClassNotFoundException {
        // These two naming checks decide the route, and a name that is neither kind goes straight
        // to the parent.
        boolean isMessage = MasUtils.isMessageClassName(className);
        boolean isAgent = MasUtils.isAgentClassName(className);
        
        if (isMessage || isAgent) {
            // Core base classes are always taken from the parent, even if some resource carries
            // bytecode with the same name.
            if (embeddedClasses.contains(className)) {
                return getParent().loadClass(className);
            }
            try {
                Class<?> aClass = null;

                if (isMessage || isAgent) {
                    // A missing resource or missing bytecode is not an error here: the parent gets
                    // the name, and its own ClassNotFoundException surfaces if it fails too.
                    IInforesource ir = findClassInforesource(className, isMessage);
                    if (ir == null) {
                        return getParent().loadClass(className);
                    }
                    aClass = loadClassFromInforesource(ir, className);

                    if (aClass != null) {
                        return aClass;
                    } else {
                        return getParent().loadClass(className);
                    }
                } else {
                    throw new ClassNotFoundException("Не удаётся найти класс " + className);
                }
            } catch (StorageException e) {
                // Storage failures are rewrapped so callers see the standard loading exception
                // with the cause kept.
                throw new ClassNotFoundException(className, e);
            }
        } else {
            return getParent().loadClass(className);
        }
    }

    /**
     * isMessage selects both the short-name extractor and the structure whose instance resources
     * are searched.
     */
    private IInforesource findClassInforesource(String className, boolean isMessage) throws StorageException {
        if (isMessage) {
            return findClassInforesourceByShortName(MasUtils.getMessageClassShortNameByFullName(className), "Структура шаблона сообщения");
        } else {
            return findClassInforesourceByShortName(MasUtils.getAgentClassShortNameByFullName(className), "Структура агента");
        }
    }

    /**
     * Returns the first resource built on the given structure whose "внутреннее имя" matches; the
     * loader's own inforesource is checked first. The subpath also selects the matching rule: only
     * the two literal values match anything, and any other subpath yields null.
     */
    private IInforesource findClassInforesourceByShortName(String shortClassName, String inforesourceSubpath) throws StorageException {
        StorageFacet storage = IacpaasToolboxImpl.get().storage();
        IInforesourceInt structure = storage.getInforesource(MasUtils.inforesource(inforesourceSubpath));
        IInforesourceInt[] irs = storage.getInforesourcesByMetaInfouresource(structure);
        // The loader's own resource is prepended only when it is built on the same structure, so
        // an agent loader looking for a message class skips it.
        if (classIr != null && classIr.getMetaInforesource().is(structure))
            irs = ArrayUtils.insert(0, irs, classIr);
        for (IInforesourceInt ir : irs) {
            // Resources without an internal name concept are skipped rather than failing the
            // search.
            IConcept internalName = ir.getSuccessorByMeta("внутреннее имя");
            if (internalName != null) {
                if ("Структура шаблона сообщения".equals(inforesourceSubpath)) {
                    // Example: a template whose internal name is Ping is chosen for the short
                    // names PingMessage or PingMessage$Reply.
                    if (isNeededMessageClassName(shortClassName, (String) internalName.getValue() + "Message")) {
                        return ir;
                    }
                } else if ("Структура агента".equals(inforesourceSubpath)) {
                    if (isNeededAgentClassName(shortClassName, (String) internalName.getValue())) {
                        return ir;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: internal name Worker accepts Worker, WorkerImpl and nested names such as Worker$1
     * or WorkerImpl$State, but not a plain prefix like WorkerHelper.
     */
    private boolean isNeededAgentClassName(String shortClassName, String internalAgentName) {
        return ParamChecker.equalsToSome(shortClassName, new String[]{internalAgentName, internalAgentName + "Impl"}) ||
               shortClassName.startsWith(internalAgentName + "$") ||
               shortClassName.startsWith(internalAgentName + "Impl$");
    }

    private boolean isNeededMessageClassName(String shortClassName, String internalMessageName) {
        return shortClassName.equals(internalMessageName) ||
               shortClassName.startsWith(internalMessageName + "$");
    }

    private Class<?> loadClassFromInforesource(IInforesource ir, String className) throws StorageException {
        // A resource without an executable code concept yields null, so findClass falls back to
        // the parent.
        IConceptInt codes = ((IInforesourceInt) ir).getSuccessorByMeta("исполняемый код");
        if (codes == null) {
            return null;
        }

        // System bytecode is searched before own bytecode, and the first class file with the
        // requested name wins.
        for (String sec : new String[]{"системный байткод", "собственный байткод"}) {
            Class<?> res = tryLoadClassesFromSection(codes.getDirectSuccessorByMeta(sec), className);
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    private Class<?> tryLoadClassesFromSection(IConceptInt concept, String className) throws StorageException {
        ClassFile cf;

        if (concept != null) {
            // Each blob is parsed only to read its class name; the raw bytes are then passed to
            // defineClass as they are.
            for (IConcept bytecode : concept.getDirectSuccessorsByMeta("байткод")) {
                Blob blob = (Blob) bytecode.getValue();
                try {
                    cf = new ClassFile(new DataInputStream(new BlobInputStream(blob)));
                } catch (IOException e) {
                    // An unreadable blob ends the search in this section with null rather than an
                    // exception.
                    return null;
                }
                if (className.equals(cf.getName())) {
                    return defineClass(className, blob.getBytes(), 0, blob.getSize());
                }
            }
        }
        return null;
    }
}
