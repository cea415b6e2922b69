/*
 * Read-side view of a UI-parameters message. File is a plain record for one uploaded file, and
 * most getters pass this message to UiParamsHelper as the storage context. getParamArray scans
 * parameter names on its own. getLanguage reads the language node that
 * UiParamsIntMessage.setSession writes under "сессия/Language".
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

public class UiParamsMessage extends Message {

    /**
     * param holds the form parameter name, which is the file concept's name, while name, type and
     * data come from its three children.
     */
    public static class File {
        public String param;
        public String name;
        public String type;
        public Blob data;

        public File(String param, String name, String type, Blob data) {
            this.name = name;
            this.type = type;
            this.param = param;
            this.data = data;
        }
    }

    public UiParamsMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public Map<String, Object> getAllParams() throws StorageException {
        return UiParamsHelper.getAllParams(this);
    }

    public String getParam(String key) throws StorageException {
        return UiParamsHelper.getParam(this, key, null);
    }

    public String getParam(String key, String defaultValue) throws StorageException {
        return UiParamsHelper.getParam(this, key, defaultValue);
    }

    public String[] getParamValues(String key) throws StorageException {
        return UiParamsHelper.getParamValues(this, key);
    }

    public Map<String, IConcept> getAllFiles() throws StorageException {
        return UiParamsHelper.getAllFiles(this);
    }

    public File getFile(String paramfilename) throws StorageException {
        return UiParamsHelper.getFile(this, paramfilename);
    }

    // collects values of all parameters named arrayName[<number>]
    public String[] getParamArray(String arrayName) throws StorageException {

        List<String> result = new ArrayList<>();
        // Unlike getParamValues, gaps in the numbering do not stop the scan, and values come out
        // in the order of the stored concepts.
        for (IConcept prm : messageInforesource.getRoot(this).getDirectSuccessorsByMeta("параметр", this)) {

            IConcept v = prm.getSuccessorByMeta("значение", this);
            // A null or empty arrayName yields an empty array, and parameters without a value are
            // skipped.
            if (v == null || arrayName == null || "".equals(arrayName))
                continue;

            String paramName = prm.getName();
            int startIdx = paramName.indexOf("[");
            // For example, "tags[2]" gives startIdx 4, base "tags" and number "2", so its value is
            // kept. "[0]" is rejected because startIdx is 0, and "tags[x]" fails the digit check.
            // "a[b][3]" has base "a" and takes its number from the last brackets.
            if (startIdx > 0 && paramName.lastIndexOf("]") > paramName.lastIndexOf("[")) {
                String baseParamName = paramName.substring(0, startIdx);
                String strNumber = paramName.substring(paramName.lastIndexOf("[") + 1, paramName.lastIndexOf("]"));
                if ( !"".equals(strNumber) && strNumber.matches("\\d+") && arrayName.equals(baseParamName))
                    result.add((String)v.getValue());
            }
        }
        return result.toArray(new String[result.size()]);
    }

    public IInforesource getUIAbstractModel() throws StorageException {
        return UiParamsHelper.getUIAbstractModel(this);
    }

    public Locale getLanguage() throws StorageException {

        // Takes the first child of the Language node, whose value is the three-letter code written
        // by setSession, for example "rus".
        IConcept cLang = messageInforesource.getSuccessor("сессия/Language", this).getDirectSuccessors(this)[0];
        return new Locale((String) cLang.getValue());
    }

    public boolean hasParam(String s) throws StorageException {
        // False when no concept is found, and also when one is found but its value is null.
        return getParam(s) != null;
    }
}
