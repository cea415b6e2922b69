/*
 * Builds messages that ask a platform agent to make an outgoing HTTP request, and reads them back.
 * The nested Creator creates the message addressed to the external-request agent and writes the
 * url, the method (get or post) and a token into the message's concept tree. After that, the add*
 * methods append named parameters, files and inforesource links. isGet reads the method back from
 * that tree, so the GET limits on files, inforesources and long values depend on create having
 * written it first. checkExists, called by each add method that names an item, keeps names unique
 * across parameters, files and inforesources.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.JSONFormat;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class ExternalRequestDataMessage extends Message {    

    public ExternalRequestDataMessage(IInforesource messageInforesource,
            MasFacet mas) {
        super(messageInforesource, mas);
    }

    public final static class Creator extends Message.Creator {        

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "HTTP-взаимодействие с веб-серверами"), "Данные для внешнего запроса");
        }                          

        public ExternalRequestDataMessage create(String url)
                throws MasException, StorageException {
            // Defaults to POST and draws a random long as the token, so callers that need to know
            // the token must use the three-argument overload or call getToken afterwards.
            return create(url, false, new Random().nextLong());
        }
        
        public ExternalRequestDataMessage create(String url, boolean isGet, long token)
                throws MasException, StorageException {
            ExternalRequestDataMessage msg;

            // The cast relies on createInt returning an instance of this class for the message
            // type given to the Creator constructor.
            msg = (ExternalRequestDataMessage) createInt("Платформа IACPaaS / HTTP-взаимодействие с веб-серверами / Агент внешних запросов");

            if (url == null) {
                throw new MasException("Не задан URL");
            }
            // The trimmed url is the value that gets stored, so leading and trailing spaces never
            // reach the message, and a url made only of spaces fails here rather than at the null
            // check.
            if ((url = url.trim()).equalsIgnoreCase("")) {
                throw new MasException("Задан пустой URL");
            }
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                throw new MasException("В url не указан транспортный протокол (http или https)");
            }
            
            IConceptGenerator msgGen = msg.msgGen();
            msgGen.generateWithValue("url", url);
            // The method is recorded as a get or post child under метод, and isGet later searches
            // that node for get.
            if (isGet)
                msgGen.generateCopy("метод").generateCopy("get");
            else
                msgGen.generateCopy("метод").generateCopy("post");            
            // The token lets a reply made by ExternalRequestReplyMessage.Creator.create(token) be
            // paired with this request by comparing getToken values.
            msgGen.generateWithValue("токен", token);

            return msg;
        }
    }

    /**
     * Order matters: the GET check comes first, then ParamChecker validates the arguments, then
     * checkExists looks for a clash of names, and only then are the файл node and its данные child
     * written.
     */
    public ExternalRequestDataMessage addFile(String fileName, Blob data) throws StorageException, MasException {
        if (isGet())
            throw new StorageException("Не допускается передавать файлы в GET запросах");
        ParamChecker.checkObjectsAndStrings("Имя файла в addFile()", fileName, "Данные (содержимое) файла в addFile()", data);
        ParamChecker.checkStringsForWhiteSpaces("Имя файла в addFile()", fileName);
        IConceptGenerator msgGen = this.msgGen();
        this.checkExists(fileName, "файл");
        msgGen.generateWithName("файл", fileName).generateWithValue("данные", data);
        return this;
    }

    /**
     * The GET check runs before the loop so that even an empty map fails on GET. Files are added
     * one at a time, so a duplicate name stops the loop with the earlier entries already written.
     */
    public ExternalRequestDataMessage addFiles(Map<String, Blob> files) throws StorageException, MasException {
        if (isGet())
            throw new StorageException("Не допускается передавать файлы в GET запросах");
        for (Map.Entry<String, Blob> file : files.entrySet()) {
            addFile(file.getKey(), file.getValue());
        }
        return this;
    }

    /**
     * Parameters are allowed on GET, but there a value longer than 4096 characters is rejected:
     * length 4096 passes and 4097 throws.
     */
    public ExternalRequestDataMessage addParam(String name, String value) throws StorageException, MasException {
        ParamChecker.checkObjectsAndStrings("Имя параметра в addParam()", name, "Значение параметра в addParam()", value);
        ParamChecker.checkStringsForWhiteSpaces("Имя параметра в addParam()", name);
        if (isGet() && value.length() > 4096) {
            throw new StorageException("Не допускается передавать в GET запросах данные больше 4К");
        }
        IConceptGenerator msgGen = this.msgGen();
        this.checkExists(name, "параметр");
        msgGen.generateWithName("параметр", name).generateWithValue("значение", value);
        return this;
    }

    /**
     * Has no GET check of its own. Each entry goes through addParam, so the length limit and name
     * uniqueness apply per entry, and entries added before a failure stay in the message.
     */
    public ExternalRequestDataMessage addParameters(Map<String, String> parameters) throws StorageException, MasException {
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            addParam(param.getKey(), param.getValue());
        }
        return this;
    }

    /**
     * Turns alternating name and value arguments into a map for addParameters. Keys go through
     * toString, a concept value becomes its name or stringified value, a pair with a null value is
     * skipped and a repeated key keeps its last value. The assert runs only when assertions are
     * enabled; otherwise an odd count throws ArrayIndexOutOfBoundsException at objs[i+1].
     */
    public Map<String, String> params(Object... objs) throws StorageException {
        assert objs.length % 2 == 0; // проверяем кол-во аргументов
        Map<String, String> result = new HashMap<String, String>(objs.length/2);
        Object p;
        for (int i=0; i<objs.length; i+=2) {
            p = objs[i+1];
            if (p!=null)
                result.put(objs[i].toString(), 
                        p instanceof IConcept ? 
                                    DataConverter.getConceptNameOrStringedValue((IConcept) p)
                                  : DataConverter.getStringedValue(p));
        }
        return result;
    }

    /**
     * Boolean form of the JSONFormat overload below: true writes универсальный and false writes
     * онтологоориентированный, so it cannot select простой.
     */
    @Deprecated
    public ExternalRequestDataMessage addInforesource(IInforesource inforesource, String paramOrFileName, boolean asFile, boolean isUniversalJsonFormat) throws StorageException, MasException {
        if (isGet())
            throw new StorageException("Не допускается передавать инфоресурсы в GET запросах");
        ParamChecker.checkObjectsAndStrings("Информационный ресурс в addInforesource()", inforesource, "Имя параметра или файла в addInforesource()", paramOrFileName);
        ParamChecker.checkStringsForWhiteSpaces("Имя параметра или файла в addInforesource()", paramOrFileName);
        IConceptGenerator msgGen = this.msgGen();
        this.checkExists(paramOrFileName, "информационный ресурс");
        IConceptGenerator aliasForIrGen = msgGen.generateWithName("информационный ресурс", paramOrFileName);
        aliasForIrGen.generateLink("инфоресурс", inforesource);
        aliasForIrGen.generateWithValue("как файл", asFile);
        IConceptGenerator type = aliasForIrGen.generateCopy("тип");
        if (isUniversalJsonFormat)
            type.generateCopy("универсальный");
        else
            type.generateCopy("онтологоориентированный");
        return this;
    }

    /**
     * Adds a информационный ресурс node named paramOrFileName that links to the inforesource and
     * records whether it is sent as a file. Its тип child comes from jsonFormat: UNIVERSAL maps to
     * универсальный, META to онтологоориентированный and SIMPLE to простой.
     */
    public ExternalRequestDataMessage addInforesource(IInforesource inforesource, String paramOrFileName, boolean asFile, JSONFormat jsonFormat) throws StorageException, MasException {
        if (isGet())
            throw new StorageException("Не допускается передавать инфоресурсы в GET запросах");
        ParamChecker.checkObjectsAndStrings("Информационный ресурс в addInforesource()", inforesource, "Имя параметра или файла в addInforesource()", paramOrFileName);
        ParamChecker.checkStringsForWhiteSpaces("Имя параметра или файла в addInforesource()", paramOrFileName);
        IConceptGenerator msgGen = this.msgGen();
        this.checkExists(paramOrFileName, "информационный ресурс");
        IConceptGenerator aliasForIrGen = msgGen.generateWithName("информационный ресурс", paramOrFileName);
        aliasForIrGen.generateLink("инфоресурс", inforesource);
        aliasForIrGen.generateWithValue("как файл", asFile);
        IConceptGenerator type = aliasForIrGen.generateCopy("тип");
        switch (jsonFormat) {
        case UNIVERSAL:
            type.generateCopy("универсальный");
            break;
        case META:
            type.generateCopy("онтологоориентированный");
            break;
        case SIMPLE:
            type.generateCopy("простой");
            break;            
        }
        return this;
    }

    /**
     * Reads back the token that create wrote; the unboxing cast assumes the stored value is a
     * Long.
     */
    public long getToken() throws StorageException {
        return (Long) messageInforesource.getRoot(this).getDirectSuccessorByMeta("токен", this).getValue();
    }

    public boolean isGet() throws StorageException {
        // True only when the метод node has a get child, so messages built through create(url)
        // give false.
        return messageInforesource.getRoot(this).getDirectSuccessor("метод", this).hasDirectSuccessorWithNameOrValue("get", this);
    }

    /**
     * Scans all three kinds of named children under the root and throws on the first match. The
     * comparison is exact and case-sensitive, and itemType only shapes the error text.
     */
    private void checkExists(String itemName, String itemType) throws StorageException, MasException {
        IConcept msgIrRoot = messageInforesource.getRoot(this);
        for (IConcept param : msgIrRoot.getDirectSuccessorsByMeta("параметр", this)) {
            if (itemName.equals(param.getName())) {
                throw new MasException("Нельзя добавить " + itemType + " с именем '" + itemName + "', поскольку уже был задан параметр с таким именем");
            }
        }
        for (IConcept file : msgIrRoot.getDirectSuccessorsByMeta("файл", this)) {
            if (itemName.equals(file.getName())) {
                throw new MasException("Нельзя добавить " + itemType + " с именем '" + itemName + "', поскольку уже был задан файл с таким именем");
            }
        }
        for (IConcept aliasForIr : msgIrRoot.getDirectSuccessorsByMeta("информационный ресурс", this)) {
            if (itemName.equals(aliasForIr.getName())) {
                throw new MasException("Нельзя добавить " + itemType + " с именем '" + itemName + "', поскольку уже был задан информационный ресурс под таким именем");
            }
        }
    }
}
