/*
 * Builds random names and readable titles for request concepts kept in storage. A title is found
 * by walking from the request to its contents node. It unwraps one extra level for
 * fund-modification requests, then picks a wording by the contents node's name and appends the
 * request date, formatted without seconds.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

import java.util.Date;
import java.util.Random;

import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

public final class RequestUtils {
    
    /**
     * One generator is shared by every call; java.util.Random is thread-safe.
     */
    private static final Random randomGenerator = new Random();
    
    public static String getRandomNameForRequest() {
        // The int may be negative, so the result runs from one to eight hex digits: 255 gives
        // "ff", -1 gives "ffffffff". Repeats are possible.
        return Integer.toHexString( randomGenerator.nextInt() );
    }
    
    public static String getRequestInstructiveTitle(IConceptInt request) throws StorageException {

        // Only the first direct successor is used, so the request must have at least one contents
        // node.
        IConceptInt requestContents = request.getSuccessor( "содержимое заявки" ).getDirectSuccessors()[0];
        // A fund-modification request wraps the real contents one level deeper.
        if ("заявка на модификацию фонда".equals(requestContents.getName()))
            requestContents = requestContents.getDirectSuccessors()[0];

        // May be null, as when access is asked for a section that does not yet exist.
        IConcept requestSection = requestContents.getDirectSuccessorByMeta( "раздел" );
        String requestDate = DataConverter.date2strNoSec( (Date) request.getDirectSuccessorByMeta("дата").getValue() );
        String requestInstructiveTitle;
        if ("заявка на получение доступа к разделу".equals(requestContents.getName()))
        {
            String sectionName;
            if (requestSection == null)
                sectionName = (String) requestContents.getDirectSuccessor( "новый раздел" ).getDirectSuccessorByMeta( 
                    "название нового раздела" ).getValue();
            else
                sectionName = requestSection.getName();
            requestInstructiveTitle = "заявка на получение доступа к разделу '" + sectionName + "' от " + requestDate;
        }
        else if ("заявка на доступ к приватной единице хранения из Фонда".equals(requestContents.getName()))
        {
            String storageUnitName = requestContents.getDirectSuccessorByMeta( "Язык ИРУО" ).getName();
            requestInstructiveTitle = "заявка на доступ к приватной единице хранения '" + 
                storageUnitName + "' из Фонда от " + requestDate;
        }
        else if ("заявка на перемещение объекта пользователя в Фонд".equals(requestContents.getName()))
        {
            String storageUnitName = requestContents.getDirectSuccessorByMeta( "Язык ИРУО" ).getName();
            requestInstructiveTitle = "заявка на перемещение объекта '" + storageUnitName + 
                "' в Фонд (раздел: '" + (requestSection != null ? requestSection.getName() : null) + "') от " + requestDate;
        }
        else
            requestInstructiveTitle = request.getName();

        return requestInstructiveTitle;
    }
}
