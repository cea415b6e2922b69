/*
 * Reads and writes UI request parameters and uploaded files as concepts under a message's
 * generator node, and UiParamsMessage's public accessors delegate to it. Each parameter is a
 * "параметр" concept named by its key with a "значение" child. Each file is a "файл" concept named
 * by its form field, with "имя", "тип" and "содержимое" children. The add methods write that shape
 * and the get methods read it back, so a change to one side's meta names must be mirrored on the
 * other.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.HashMap;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

class UiParamsHelper {
    /**
     * Copies every parameter of another message into msgGen, storing each value in its toString
     * form, so a non-string value arrives as text.
     */
    static void setParams(IConceptGenerator msgGen, UiParamsMessage msg) throws MasException, StorageException {
        for (Map.Entry<String, Object> i : msg.getAllParams().entrySet()) {
            addParam(msgGen, i.getKey(), i.getValue().toString());
        }
    }

    static void setFiles(IConceptGenerator msgGen, UiParamsMessage msg) throws MasException, StorageException {
        // Rebuilds each file of the source message from its three child values and writes it
        // through addFile, keeping the map key as the field name.
        for (Map.Entry<String, IConcept> i : msg.getAllFiles().entrySet()) {
            addFile(msgGen, new UiParamsMessage.File(
                            i.getKey(),
                            (String)i.getValue().nextByMeta("имя").getValue(),
                            (String)i.getValue().nextByMeta("тип").getValue(),
                            (Blob)i.getValue().nextByMeta("содержимое").getValue()
                    )
            );
        }
    }

    static void addParam(IConceptGenerator msgGen, String key, String value) throws StorageException {
        msgGen.generateWithName("параметр", key).generateWithValue("значение", value);
    }

    static void addFile(IConceptGenerator msgGen, UiParamsMessage.File f) throws StorageException {
        IConceptGenerator fc = msgGen.generateWithName("файл", f.param);
        fc.generateWithValue("имя", f.name);
        fc.generateWithValue("тип", f.type);
        fc.generateWithValue("содержимое", f.data);
    }

    static Map<String, Object> getAllParams(IConceptGenerator msgGen) throws StorageException {
        Map<String, Object> result = new HashMap<String, Object>();
        // Parameters without a "значение" child are skipped, and a name that occurs twice keeps
        // the value met last.
        for (IConcept prm : msgGen.nextSetByMeta("параметр")) {
            IConcept v = prm.gotoByMeta("значение");
            if (v != null) {
                result.put(prm.getName(), v.getValue());
            }
        }
        return result;
    }

    static String getParam(IConceptGenerator msgGen, String key) throws StorageException {
        return getParam(msgGen, key, null);
    }

    static String getParam(IConceptGenerator msgGen, String key, String defaultValue) throws StorageException {
        // Looks up a direct successor by name only, so the default comes back only when nothing at
        // all is named key.
        IConcept param = msgGen.next(key);
        return param == null ? defaultValue : ((String)param.gotoByMeta("значение").getValue());
    }

    static Map<String, IConcept> getAllFiles(IConceptGenerator msgGen) throws StorageException {
        Map<String, IConcept> result = new HashMap<String, IConcept>();
        // Files are keyed by concept name, so repeated names leave only the last one in the map.
        for (IConcept file : msgGen.nextSetByMeta("файл")) {
            result.put(file.getName(), file);
        }
        return result;
    }

    static UiParamsMessage.File getFile(IConceptGenerator msgGen, String paramfilename) throws StorageException {
        IConcept f = msgGen.next(paramfilename);
        // A missing file yields null rather than an exception.
        if (f == null)
            return null;
        return new UiParamsMessage.File(
                paramfilename,
                (String)f.gotoByMeta("имя").getValue(),
                (String)f.gotoByMeta("тип").getValue(),
                (Blob)f.gotoByMeta("содержимое").getValue()
        );
    }
}
