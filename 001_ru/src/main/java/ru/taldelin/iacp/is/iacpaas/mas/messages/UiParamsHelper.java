/*
 * Static helpers that write and read the layout of a UI-parameters message inside its
 * inforesource. The writers take a concept generator: a parameter becomes a "параметр" concept
 * named by its key with a "значение" child, and a file becomes a "файл" concept with "имя", "тип"
 * and "содержимое" children. The interface model is stored as a link under "Структура интерфейса".
 * The readers take a Message and walk the direct successors of the message root, passing that
 * message as the context of every storage call. setParams and setFiles copy one UiParamsMessage
 * into another generator by reading with this layout and writing it back through addParam and
 * addFile.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

class UiParamsHelper {


    static void setParams(IConceptGenerator msgGen, UiParamsMessage msg) throws MasException, StorageException {
        // Every value is written back as text through toString, whatever type it had when stored.
        for(Map.Entry<String, Object> i : msg.getAllParams().entrySet())
            addParam(msgGen, i.getKey(), i.getValue().toString());
    }

    static void setFiles(IConceptGenerator msgGen, UiParamsMessage msg) throws StorageException {
        // The map key is the file concept's name, which becomes the rebuilt File's param; the
        // three children are read by meta and cast to their expected types.
        for (Map.Entry<String, IConcept> i : msg.getAllFiles().entrySet())
            addFile(msgGen, new UiParamsMessage.File(
                                i.getKey(),
                                (String)i.getValue().getDirectSuccessorByMeta("имя",msg).getValue(),
                                (String)i.getValue().getDirectSuccessorByMeta("тип",msg).getValue(),
                                (Blob)i.getValue().getDirectSuccessorByMeta("содержимое",msg).getValue()
            ));
    }

    static void addParam(IConceptGenerator msgGen, String key, String value) throws StorageException {
        // The parameter concept carries the key as its name, which is what getParam and
        // getParamValues later look up.
        msgGen.generateWithName("параметр", key).generateWithValue("значение", value);
    }


    static void addFile(IConceptGenerator msgGen, UiParamsMessage.File f) throws StorageException {
        // The file concept is named after the form parameter, so getFile can find it by that name.
        IConceptGenerator fc = msgGen.generateWithName("файл", f.param);
        fc.generateWithValue("имя", f.name);
        fc.generateWithValue("тип", f.type);
        fc.generateWithValue("содержимое", f.data);
    }

    static void setUIAbstractModel(IConceptGenerator msgGen, IInforesource irUI) throws StorageException {
        msgGen.generateLink("Структура интерфейса",irUI);
    }

    static Map<String, Object> getAllParams(Message msg) throws StorageException {
        Map<String, Object> result = new HashMap<>();
        // Only parameters with a "значение" child reach the map. With a HashMap, a repeated name
        // keeps the value seen last.
        for (IConcept prm : msg.getInforesource().getRoot(msg).getDirectSuccessorsByMeta("параметр", msg)) {
            IConcept v = prm.getSuccessorByMeta("значение", msg);
            if (v != null)
                result.put(prm.getName(), v.getValue());
        }
        return result;
    }

    static String getParam(Message msg, String key) throws StorageException {
        return getParam(msg, key, null);
    }

    static String getParam(Message msg, String key, String defaultValue) throws StorageException {
        // Unlike getAllParams, the lookup has no meta filter. An absent key yields defaultValue; a
        // present one has its value cast to String.
        IConcept param = msg.getInforesource().getRoot(msg).getDirectSuccessor(key, msg);
        return (param == null ? defaultValue : (String) param.getSuccessorByMeta("значение", msg).getValue());
    }

    static String[] getParamValues(Message msg, String key) throws StorageException {
        List<String> values = new ArrayList<>();

        // reads key[0], key[1], ... until the first missing index
        int i = 0;
        IConcept msgIrRoot = msg.getInforesource().getRoot(msg);
        IConcept param;
        // The index is advanced inside the name expression on each pass. For example, with x[0],
        // x[1] and x[3] stored, the result is two values, and x[3] is never reached.
        while (null != (param = msgIrRoot.getDirectSuccessor(key + "["+ i++ +"]", msg)))
            values.add((String) param.getSuccessorByMeta("значение",msg).getValue());

        return values.toArray(new String[values.size()]);
    }

    static Map<String, IConcept> getAllFiles(Message msg) throws StorageException{
        HashMap<String, IConcept> result = new HashMap<>();
        // Entries are keyed by concept name, so a repeated name keeps only the last file concept.
        for (IConcept file : msg.getInforesource().getRoot(msg).getDirectSuccessorsByMeta("файл", msg))
            result.put(file.getName(), file);
        return result;
    }

    static UiParamsMessage.File getFile(Message msg, String paramfilename) throws StorageException {
        IConcept fileC = msg.getInforesource().getRoot(msg).getDirectSuccessor(paramfilename, msg);
        // null signals that no concept with that name exists at the root.
        if (fileC == null) return null;
        return new UiParamsMessage.File(
                paramfilename,
                (String)fileC.getSuccessorByMeta("имя",msg).getValue(),
                (String)fileC.getSuccessorByMeta("тип",msg).getValue(),
                (Blob)fileC.getSuccessorByMeta("содержимое",msg).getValue()
        );
    }

    static IInforesource getUIAbstractModel(Message msg) throws StorageException {
        // Follows the concept written by setUIAbstractModel and returns the inforesource that
        // concept belongs to.
        return msg.getInforesource().getRoot(msg).getDirectSuccessorByMeta("Структура интерфейса", msg).getInforesource();
    }

}
