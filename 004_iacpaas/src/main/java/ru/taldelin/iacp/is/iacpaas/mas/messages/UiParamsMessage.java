/*
 * Message carrying a UI request: form parameters, uploaded files, and the session with the
 * logged-in user. Parameter and file access is delegated to UiParamsHelper on the message
 * generator. Session data sits under a "сессия" concept created by init, which setSession fills
 * and the user getters read through the path "сессия/пользователь". getParamArray collects
 * array-style parameters such as "tags[0]".
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class UiParamsMessage extends Message {
    /**
     * Plain holder for one uploaded file: the form field it came from, the file name, its type and
     * the raw content.
     */
    public static class File {
        public File(String param, String name, String type, Blob data) {
            this.name = name; this.type = type; this.param = param; this.data = data;
        }

        public String param;
        public String name;
        public String type;
        public Blob data;
    }

    @Override
    public void init() throws StorageException {
        // Creates the empty "сессия" node that setSession later finds by meta, so setSession
        // depends on init having run first.
        msgGen().generateCopy("сессия");
    }

    public UiParamsMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    public void addParam(String key, String value) throws StorageException {
        UiParamsHelper.addParam(msgGen(), key, value);
    }

    public void addFile(File f) throws StorageException {
        UiParamsHelper.addFile(msgGen(), f);
    }

    public void setSession(Map<String, String> sessionParams) throws StorageException {
        // sessionParams is read with "$"-prefixed keys, and a missing session id is stored as an
        // empty string so "идентификатор" is always written.
        IConceptGenerator s = (IConceptGenerator)msgGen().gotoByMeta("сессия");
        String sessionId = sessionParams.get("$session_id");
        s.generateWithValue("идентификатор", sessionId == null ? "" : sessionId);
        String uid = sessionParams.get("$user_id");
        // The user branch is written only when a user id is given. The id must parse as a long, or
        // Long.parseLong throws NumberFormatException. The other three fields are stored as given,
        // possibly null.
        if (uid != null) {
            IConceptGenerator u = s.generateCopy("пользователь");
            u.generateWithValue("идентификатор", Long.parseLong(uid));
            u.generateWithValue("wiki-имя", sessionParams.get("$user_wiki_name"));
            u.generateWithValue("имя", sessionParams.get("$user_real_name"));
            u.generateWithValue("email", sessionParams.get("$user_email"));
        }
    }

    public Map<String, Object> getAllParams() throws StorageException {
        return UiParamsHelper.getAllParams(msgGen());
    }

    public String getParam(String key) throws StorageException {
        return UiParamsHelper.getParam(msgGen(), key, null);
    }

    public String getParam(String key, String defaultValue) throws StorageException {
        return UiParamsHelper.getParam(msgGen(), key, defaultValue);
    }

    public Map<String, IConcept> getAllFiles() throws StorageException {
        return UiParamsHelper.getAllFiles(msgGen());
    }

    public File getFile(String paramfilename) throws StorageException {
        return UiParamsHelper.getFile(msgGen(), paramfilename);
    }

    public String[] getParamArray(String arrayName) throws StorageException {
        List<String> result = new ArrayList<String>();
        // Цикл по параметрам верхнего уровня
        for (IConcept prm : messageInforesource.getAxiom().nextSetByMeta("параметр")) {
            // Если это параметр массив...
            IConcept v = prm.gotoByMeta("значение");
            if (v != null && arrayName != null && !"".equals(arrayName)) {
                String paramName = prm.getName();
                int startIdx = paramName.indexOf("[");
                // startIdx must be above zero, so a name starting with "[" is never an element.
                // For "tags[3]" the base is "tags" and strNumber is "3". For "tags[]" or "tags[1"
                // strNumber is empty and the entry is skipped. The base ends at the first "["
                // while the index comes from the last, so "a[x][2]" counts as an element of "a".
                if (startIdx > 0) { // парам может быть массивом (подходит и по пустому значению в скобках)
                    String baseParamName = paramName.substring(0, startIdx);
                    int openIdx = paramName.lastIndexOf("["), closeIdx = paramName.lastIndexOf("]");
                    String strNumber = closeIdx > openIdx ? paramName.substring(openIdx + 1, closeIdx) : "";
                    if (!"".equals(strNumber)) { // проверяем число в скобках на корректность
                        try {
                            // The parsed index is only checked, not used, so elements come back in
                            // the order the storage lists them, not by index.
                            Integer.parseInt(strNumber);
                            if (arrayName.equals(baseParamName)) {
                                result.add(v.getValue());
                            }
                        } catch (NumberFormatException ex) { /* ignore */ }
                    }
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    ///////////////// Информация о залогиненном пользователе /////////////////////////////////////////////////////

    private IConcept getUser() throws StorageException {
        return messageInforesource.gotoByMeta("сессия/пользователь");
    }

    private Object getUserParam(String param) throws StorageException {
        IConcept u = getUser();
        // Returns null when there is no user branch; when the branch exists, the named child is
        // expected to be present.
        return u == null ? null : u.nextByMeta(param).getValue();
    }

    public boolean isAnonimous() throws StorageException {
        // A message without a user branch reports id 0 and so counts as anonymous, and a stored id
        // of 0 does too.
        return getUserId() == 0;
    }

    public long getUserId() throws StorageException {
        Object uid = getUserParam("идентификатор");
        return uid == null ? 0 : (Long)uid;
    }

    public String getUserWikiName() throws StorageException {
        return (String)getUserParam("wiki-имя");
    }

    public String getUserRealName() throws StorageException {
        return (String)getUserParam("имя");
    }

    public String getUserEmail() throws StorageException {
        return (String)getUserParam("email");
    }

    public boolean hasParam(String s) throws StorageException {
        return getParam(s) != null;
    }
}
