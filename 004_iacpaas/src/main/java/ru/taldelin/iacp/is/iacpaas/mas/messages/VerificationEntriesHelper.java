package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

/**
 * The elements ("элемент", named by the class file) of the agent and template verification
 * replies: each checked class of the bytecode sent for verification, with its bytecode and
 * "результат/успешно" or "результат/ошибка".
 */
class VerificationEntriesHelper {

    static void setEntrySuccessful(IConceptGenerator msgGen, String entryName, Blob code) throws StorageException {
        IConceptGenerator entry = msgGen.generateWithName("элемент", entryName);
        entry.generatePath("результат/успешно");
        entry.generateWithValue("байткод", code);
    }

    static void setClassFormatError(IConceptGenerator msgGen, String entryName, Blob code, String error) throws StorageException {
        IConceptGenerator entry = msgGen.generateWithName("элемент", entryName);
        entry.generateWithValue("байткод", code);
        entry.generatePath("результат/ошибка").generateWithValue("ошибка в формате класса", error);
    }

    /** The first element without "результат/успешно"; null if every element succeeded. */
    static IConcept getFirstBadEntry(Message msg) throws StorageException {
        for (IConcept c : msg.getInforesource().getRoot(msg).getDirectSuccessorsByMeta("элемент", msg)) {
            if (c.getSuccessor("результат/успешно", msg) == null) {
                return c;
            }
        }
        return null;
    }

    static Map<String, Blob> getEntries(Message msg) throws StorageException {
        Map<String, Blob> entries = new HashMap<>();
        for (IConcept c : msg.getInforesource().getRoot(msg).getDirectSuccessorsByMeta("элемент", msg)) {
            entries.put(c.getName(), (Blob) c.getDirectSuccessorByMeta("байткод", msg).getValue());
        }
        return entries;
    }
}
