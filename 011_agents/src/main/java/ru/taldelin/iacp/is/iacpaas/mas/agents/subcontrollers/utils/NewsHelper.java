/*
 * Records news in the fund structure under a "новости" node, with one child per calendar day
 * holding that day's texts; createNews creates any missing nodes on the way down.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.utils;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.agents.AdmSysControllerAgentImpl;
import ru.taldelin.iacp.is.iacpaas.mas.agents.subcontrollers.AdmSysSubController;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;

public final class NewsHelper extends AdmSysSubController {

    public static final Logger L = LoggerFactory.getLogger(NewsHelper.class);

    public NewsHelper(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    @Override
    public void runProduction(UiParamsMessage msg, AdmSysControllerAgentImpl.UiParamsMessageResultCreator rc) throws PlatformException {
    }

    /**
     * Добавляет новость в папку новостей.
     *
     * @param msg     сообщение с назначением и параметрами создаваемой новости
     * @param newsText текст новости
     * @throws StorageException
     */
    public final void createNews(UiParamsMessage msg, String newsText) throws StorageException {
        // Runs before the inherited fundStructureIrRoot field is read below.
        prepareContext(msg, false, false);
        IConceptGenerator newsGenerator = fundStructureIrRoot.getGenerator();
        // Get-or-create: the news node is generated with generateCopy only when the root has no
        // direct successor of that name, so repeated calls reuse it.
        if (((IConceptInt) newsGenerator).getDirectSuccessor(ASC.NEWS) == null) {
            newsGenerator = newsGenerator.generateCopy(ASC.NEWS);
        } else {
            newsGenerator = (IConceptGenerator) ((IConceptInt) newsGenerator).getDirectSuccessor(ASC.NEWS);
        }
        // The day key has no time part, so every news item of one day lands under the same "дата
        // новостей" node named by that string.
        String date = DataConverter.date2strNoTime(new Date());
        if (((IConceptInt) newsGenerator).getDirectSuccessor(date) == null) {
            newsGenerator = newsGenerator.generateWithName("дата новостей", date);
        } else {
            newsGenerator = (IConceptGenerator) ((IConceptInt) newsGenerator).getDirectSuccessor(date);
        }
        // Each call appends a new text value; identical texts are not merged.
        newsGenerator.generateWithValue("текст новости", newsText);
    }

}
