/*
 * Reads class files from a jar stream or a blob holding a jar, keeps only the agent classes whose
 * simple name equals the agent's stored internal name or that name plus Impl, and writes their
 * bytecode into the agent's inforesource. getEntriesFromJar builds a map from dotted entry name to
 * Blob. loadCodeToAgent then takes the Cache write lock, clears the agent's existing own and
 * system bytecode once, and stores each class through loadOneClass. Classes ending in Impl go
 * under the own-bytecode branch and all others under the system-bytecode branch, and each branch
 * gets an update time.
 */
package ru.taldelin.iacp.is.iacpaas.mas.loader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.BlobInputStream;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.mas.MasUtils;

public class OperationLoader {
    public static final Logger L = LoggerFactory.getLogger(OperationLoader.class);

    /**
     * API message templates, as MasUtils judges them, are left alone. For any other resource both
     * bytecode branches are removed, so that the next load starts from empty branches.
     */
    private void clearOwnAndSystemCode(IInforesourceInt inforesource) throws StorageException {
        if (!MasUtils.isAPIMessageTemplate(inforesource)) {
            clearCode(inforesource, true);
            clearCode(inforesource, false);
        }
    }

    /**
     * Deletes only the outgoing relation from the executable code concept to the chosen branch. If
     * either the code concept or the branch is missing, nothing happens.
     */
    private void clearCode(IInforesourceInt inforesource, boolean isSystemCode) throws StorageException {
        IConceptInt code = inforesource.getSuccessor("исполняемый код");
        if (code != null) {
            IRelationInt relToSomeCode = code.getOutcomingRelation(
                (isSystemCode ? "системный байткод" : "собственный байткод"));
            if (relToSomeCode != null)
                relToSomeCode.delete();
        }
    }

    /**
     * Stores each element as own (non-system) bytecode without clearing anything first. An empty
     * array changes nothing.
     */
    public void loadOwnBytecode(IInforesourceInt ir, byte[][] impl) throws StorageException {
        for (final byte[] implBytecode : impl)
            loadOneClass(ir, implBytecode, false);
    }

    /**
     * Finds or creates the path root → executable code → system or own bytecode, generates a
     * bytecode value named Operations.class, then sets that branch's update time. Existing
     * branches are reused, not replaced.
     */
    private void loadOneClass(IInforesource inforesource, byte[] data, boolean isSystemCode) throws StorageException {
        // The first four bytes must be the class-file magic number. This is checked only when
        // assertions are enabled, and in that case data shorter than four bytes fails here with an
        // index error.
        assert 0xCAFEBABE == (((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff));
        IConceptGenerator cg = ((IInforesourceInt) inforesource).getGenerator().generateFromRoot();
        IConceptGenerator code = (IConceptGenerator) ((IConceptInt) cg).getSuccessorByMeta("исполняемый код");
        if (code == null)
            code = cg.generateCopy("исполняемый код");

        String sec = (isSystemCode ? "системный байткод" : "собственный байткод");
        IConceptGenerator ccode = (IConceptGenerator) ((IConceptInt) code).getSuccessorByMeta(sec);
        if (ccode == null)
            ccode = code.generateCopy(sec);

        ccode.generateWithValue("байткод", new ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob("Operations.class", data));

        // The time concept is looked up only as a direct successor. If one is found, its value is
        // updated in place; otherwise a new one is created.
        IConceptGenerator updateTime = (IConceptGenerator) ((IConceptInt) ccode).getDirectSuccessorByMeta("время обновления");
        if (updateTime == null)
            ccode.generateWithValue("время обновления", Long.valueOf(System.currentTimeMillis()));
        else
            ((IConceptInt) updateTime).getEditor().setValue(System.currentTimeMillis());
    }

    /**
     * Parsing and filtering finish before anything is stored, so a read failure raises
     * MasException while the agent's current code is still intact.
     */
    public void loadCodeFromJarToAgent(IInforesourceInt agent, JarInputStream jarInputStream) throws MasException, StorageException {
        loadCodeToAgent(agent, getEntriesFromJar(agent, jarInputStream));
    }

    /**
     * An IOException from opening the blob as a jar becomes a MasException that carries the
     * original message.
     */
    public Map<String, Blob> getEntriesFromBlobData(IInforesourceInt agent, Blob blobData) throws MasException, StorageException {
        try {
            return getEntriesFromJar(agent, new JarInputStream(new BlobInputStream(blobData)));
        } catch (IOException ex) {
            throw new MasException("Невозможно прочитать jar-архив: " + ex.getMessage());
        }
    }

    /**
     * Walks each entry once and considers only non-directory entries that MasUtils accepts as
     * agent class names. An entry is kept when its outer class name equals the internal name or
     * the internal name plus Impl. Example: with internal name Calc, the entry
     * a/b/CalcImpl$1.class becomes key a.b.CalcImpl$1.class with outer name CalcImpl, so it is
     * kept. Each Blob is named after the internal name, not after the entry.
     */
    private Map<String, Blob> getEntriesFromJar(IInforesourceInt agent, JarInputStream jarInputStream) throws MasException, StorageException {
        Map<String, Blob> entriesFromJar = new HashMap<>();
        try {
            JarEntry jarEntry;
            while ((jarEntry = jarInputStream.getNextJarEntry()) != null) {
                L.trace("jarEntry - " + jarEntry.getName());
                // Slashes become dots, so the map key and the name checks both work on a dotted
                // class path.
                String jarEntryName = jarEntry.getName().replaceAll("/", ".");
                if (isAgentClassName(jarEntry)){
                    L.trace("__jarEntry - agent");
                    //agent
                    String className = getAgentOrMessageClassName(jarEntryName, false);
                    // Precondition: the agent must already have an internal name successor,
                    // otherwise this dereference throws.
                    String agentInternalName = (String) agent.getSuccessorByMeta("внутреннее имя").getValue();
                    if (className != null && ParamChecker.equalsToSome(className, new String[]{agentInternalName, agentInternalName + "Impl"})) {
                        // код класса платформенного агента загружать нельзя
                        if (!MasUtils.equalsEmbeddedClassName(className, Agent.class))
                            entriesFromJar.put(jarEntryName, new Blob(agentInternalName + ".class", readJarEntry(jarInputStream, jarEntry)));
                        else
                            throw new MasException("Невозможно загрузить код класса " + className
                                + ", так как такой класс принадлежит платформенному агенту");
                    }
                }
            }
            return entriesFromJar;
        } catch (IOException | SecurityException ex) {
            // The stack trace goes to standard error; the caller receives only the message.
            ex.printStackTrace();
            throw new MasException("Невозможно прочитать jar-архив: " + ex.getMessage());
        }
    }

    /**
     * Holds the cache write lock for the whole pass, so no other lock holder can see the agent
     * half cleared. Clearing waits until the first agent class is found, so a map without agent
     * classes leaves the existing code untouched.
     */
    public void loadCodeToAgent(IInforesourceInt agent, Map<String, Blob> entries) throws StorageException {
        boolean agentNotCleared = true;
        Map<String, Boolean> messageNotCleared = new HashMap<>();
        Lock wl = Cache.lock.writeLock();
        wl.lock();
        try {
            for (Map.Entry<String, Blob> jarEntry : entries.entrySet()) {
                // Keys are checked again here, so a map that was not built by getEntriesFromJar is
                // still filtered by name.
                if (MasUtils.isAgentClassName(jarEntry.getKey())) {
                    String agentClassName = getAgentOrMessageClassName(jarEntry.getKey(), false);
                    byte[] data = jarEntry.getValue().getBytes();
                    if (agentNotCleared) {
                        clearOwnAndSystemCode(agent);
                        agentNotCleared = false;
                    }
                    // A name ending in Impl makes isSystemCode false, which sends the class to the
                    // own branch; every other name goes to the system branch.
                    loadOneClass(agent, data, !agentClassName.endsWith("Impl"));
                }
            }
        } finally {
            // Released in finally, so a StorageException partway through still frees the lock.
            wl.unlock();
        }
        messageNotCleared.clear();
    }

    /**
     * Directory entries are rejected even when their dotted name passes the MasUtils check.
     */
    private boolean isAgentClassName(JarEntry jarEntry) {
        return MasUtils.isAgentClassName(jarEntry.getName().replaceAll("/", "."))
            && !jarEntry.isDirectory();
    }

    private boolean isMessageTemplateClassName(JarEntry jarEntry) {
        return MasUtils.isMessageClassName(jarEntry.getName().replaceAll("/", "."))
            && !jarEntry.isDirectory();
    }

    /**
     * Returns the simple top-level class name of a dotted .class entry. It returns null when the
     * extension is not class, when the name segment is empty, or when the name ends in a bare $.
     * For messages, the name is cut at its last Message: pkg.SumMessage.class gives Sum. An entry
     * without a package prefix, such as Calc.class, also yields null, because both dots must lie
     * past index 0.
     */
    private String getAgentOrMessageClassName(String entryName, boolean isMessage) {
        String mainEntryClassName = null;
        int lastDotPosition = entryName.lastIndexOf(".");
        int preLastDotPosition = entryName.substring(0, lastDotPosition).lastIndexOf(".");
        if (lastDotPosition > 0 && preLastDotPosition > 0) {
            String fileExtension = entryName.substring(lastDotPosition + 1).trim();
            if (!"class".equals(fileExtension)) {
                return null;
            }
            mainEntryClassName = entryName.substring(preLastDotPosition + 1, lastDotPosition).trim();
            if ("".equals(mainEntryClassName)) {
                return null;
            }
            // Inner class files map to their outer class, so Calc$Op gives Calc. Because the test
            // is dollarPosition > 0, a leading $ is left as it is.
            int dollarPosition = mainEntryClassName.indexOf("$");
            if (dollarPosition > 0) {
                String innerClassName = mainEntryClassName.substring(dollarPosition + 1).trim();
                mainEntryClassName = mainEntryClassName.substring(0, dollarPosition).trim();
                if ("".equals(innerClassName)) {
                    return null;
                }
            }
            if (isMessage) {
                return mainEntryClassName.substring(0, mainEntryClassName.lastIndexOf("Message"));
            }
        }
        return mainEntryClassName;
    }

    private byte[] readJarEntry(JarInputStream jarInputStream, JarEntry jarEntry) throws IOException {
        // Jar streams report -1 for entries whose size was not recorded in the local header, so
        // such an entry is read until the stream signals its end.
        if (jarEntry.getSize() < 0) {
            // размер записи заранее неизвестен, читаем до конца записи
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = jarInputStream.read(buffer, 0, buffer.length)) > 0)
                out.write(buffer, 0, count);
            return out.toByteArray();
        }
        // With a known size, the array is filled until the entry ends. Once the array is full,
        // read is asked for zero bytes and returns 0, which also ends the loop.
        byte[] data = new byte[(int) jarEntry.getSize()];
        int offs = 0;
        while (true) {
            int readed = jarInputStream.read(data, offs, data.length - offs);
            if (readed < 1)
                break;
            offs += readed;
        }
        return data;
    }
}
