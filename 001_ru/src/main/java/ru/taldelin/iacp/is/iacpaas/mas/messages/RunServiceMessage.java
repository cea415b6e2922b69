/*
 * Wraps a request to the system agent to start a service for a user. The service is stored as a
 * link to its root concept and the user as a link to the user concept. The string form of
 * setService looks both up through the platform's service facet and then delegates to the concept
 * setters. The readers follow the same two links back.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.mas.IService;
import ru.taldelin.iacp.is.iacpaas.mas.IServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.MasServiceFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Сообщение системному агенту о запуске сервиса для пользователя
 */
public class RunServiceMessage extends Message {
    /**
     * Section and name identify the message template to Message.Creator; they are public so other
     * code can refer to this message kind.
     */
    public final static String section = Names.CORE_FOLDER_FULL_NAME, messageName = "Запустить сервис";
    public RunServiceMessage(IInforesource messageInforesource, MasFacet mas) {super(messageInforesource, mas);}

    public RunServiceMessage setService(IConcept serviceRoot) throws StorageException {
        msgGen().generateULink("сервис", serviceRoot);
        return this;
    }

    public RunServiceMessage setUser(IConcept user) throws StorageException {
        msgGen().generateULink("пользователь", user);
        return this;
    }

    /**
     * Строка имеет вид "&lt;пользователь&gt; | &lt;путь к сервису в фонде&gt;"; по ней находятся и
     * связываются с сообщением и сервис, и пользователь.
     */
    public RunServiceMessage setService(String userAndService) throws StorageException {
        MasServiceFacet services = IacpaasToolboxImpl.get().service();
        // The user is linked first and then the service, so if the service lookup throws, the user
        // link already written stays in the message.
        setUser(services.getUser(userAndService));
        return setService(((IServiceInt) services.getService(userAndService)).getRoot());
    }

    /**
     * Каждый вызов создаёт новый объект сервиса над инфоресурсом, на корень которого ссылается
     * "сервис".
     */
    public IService getService() throws StorageException {
        return IacpaasToolboxImpl.get().service().createService(
                messageInforesource.getSingleLinkedSuccessorByPath("сервис", this).getInforesource());
    }

    public IConcept getUser() throws StorageException {
        // Returns the user concept linked either by setUser or by the string form of setService.
        return messageInforesource.getSingleLinkedSuccessorByPath("пользователь", this);
    }

    public static final class Creator extends Message.Creator {
        public Creator(ResultCreator rc) throws MasException { super(rc, section, messageName);}
        /**
         * Всегда адресовано системному агенту.
         */
        public RunServiceMessage create() throws MasException { return (RunServiceMessage) createInt(Names.SYSTEM_AGENT_NAME); }
    }
}
