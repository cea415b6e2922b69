/*
 * Writable form of UiParamsMessage that fills a message before it is sent. init creates the
 * "сессия" node, and setSession then fills it from a flat map of "$"-prefixed keys. The add and
 * set methods delegate to UiParamsHelper through this message's generator. The user getters read
 * back the "сессия/пользователь" block and return null or 0 when parts of it are missing.
 * setSession looks the session node up instead of creating it, so init must run first.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.Locale;
import java.util.Map;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;

public class UiParamsIntMessage extends UiParamsMessage {

    public UiParamsIntMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }


    public void init() throws StorageException {
        // Creates the session node that setSession later looks up by meta.
        msgGen().generateCopy("сессия");
    }

    public void addParam(String key, String value) throws StorageException {
        UiParamsHelper.addParam(msgGen(), key, value);
    }

    public void addFile(File f) throws StorageException {
        UiParamsHelper.addFile(msgGen(), f);
    }

    public void setUIAbstractModel(IInforesource irUI) throws StorageException {
        UiParamsHelper.setUIAbstractModel(msgGen(), irUI);
    }



    public void setSession(Map<String, String> sessionParams) throws StorageException {

        // The cast relies on successors reached from a generator being generators themselves, so
        // that children can be added under the session.
        IConceptGenerator s = (IConceptGenerator) msgGen().getSuccessorByMeta("сессия", this);

        String sessionId = sessionParams.get("$session_id");
        // A missing id is stored as an empty string, so the identifier node is written on every
        // call.
        s.generateWithValue("идентификатор",sessionId == null ? "" : sessionId);

        String lang = sessionParams.get("$lang");
        if (lang == null) lang = "eng";
        // A two-letter code is turned into three letters, for example "ru" becomes "rus"; the
        // default "eng" stays "eng". getLanguage later rebuilds a Locale from the node under
        // Language.
        lang = new Locale(lang).getISO3Language();
        s.generatePath("Language/"+lang);

        String uid;
        // The user block is written only when a user id is given. Without it getUserId returns 0,
        // which isAnonimous treats as anonymous. A non-numeric id makes Long.parseLong throw
        // NumberFormatException.
        if ((uid = sessionParams.get("$user_id")) != null) {

            IConceptGenerator u = s.generateCopy("пользователь");
            u.generateWithValue("идентификатор", Long.parseLong(uid));
            // These fields come straight from the map and may be null when the keys are absent.
            u.generateWithValue("wiki-имя", sessionParams.get("$user_wiki_name"));
            u.generateWithValue("имя", sessionParams.get("$user_real_name"));
            u.generateWithValue("email", sessionParams.get("$user_email"));

            Object noNotify = sessionParams.get("$user_no-notify");
            // The flag is stored as the presence of a node, and only for the exact string "yes".
            if ("yes".equals(noNotify))
                u.generateCopy("не присылать уведомления");
        }
    }




    private IConcept getUser() throws StorageException {
        return messageInforesource.getSuccessorByMeta("сессия/пользователь", this);
    }

    private Object getUserParam(String param) throws StorageException {
        IConcept c = getUser();
        // Returns null when either the user block or the requested child is absent.
        return c == null ? null : ((c = c.getDirectSuccessorByMeta(param, this)) == null ? null : c.getValue());
    }


    public boolean isAnonimous() throws StorageException{
        // True both when there is no user block and when the stored id is 0.
        return getUserId() == 0;
    }


    public long getUserId() throws StorageException{
        Object uid = getUserParam("идентификатор");
        // The Long cast matches the long that setSession stores.
        return uid == null ? 0 : ((Long)uid).longValue();
    }

    public String getUserWikiName() throws StorageException{
        return (String)getUserParam("wiki-имя");
    }

    public String getUserRealName() throws StorageException{
        return (String)getUserParam("имя");
    }

    public String getUserEmail() throws StorageException{
        return (String)getUserParam("email");
    }

    public boolean getUserEmailNoNotify() throws StorageException{
        IConcept u = getUser();
        // Tests for the presence of the node, matching how setSession stores the flag.
        return u != null && u.getDirectSuccessorByMeta("не присылать уведомления", this) != null;
    }

    public void removeParam(String paramName) throws StorageException {

        // Goes through the internal interfaces without an access context and deletes only the
        // first parameter whose name matches; an unknown name does nothing.
        for (IConceptInt param : ((IInforesourceInt) getInforesource()).getRoot().getDirectSuccessorsByMeta("параметр")) {
            if (paramName.equals(param.getName())) {
                param.delete();
                return;
            }
        }
    }
}
