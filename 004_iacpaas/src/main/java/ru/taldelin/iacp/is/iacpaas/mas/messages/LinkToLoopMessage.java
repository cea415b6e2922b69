/*
 * Wraps a test message of type "СвязьСЦиклом" holding a test name and three links: an element, a
 * collection of tests for an agent, and an agent test report. Each link lives under its own
 * meta-named concept and points at its target through a "Язык ИРУО" link. Getters therefore return
 * the first child of that concept, or null when the concept is absent. Setters either create the
 * concept on first use or delete its single existing link and generate a new one, keeping one link
 * per field.
 */
package ru.taldelin.iacp.is.iacpaas.mas.messages;

import ru.taldelin.iacp.is.iacpaas.mas.AgentPtr;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Message;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class LinkToLoopMessage extends Message {

    public static final class Creator extends Message.Creator {

        public Creator(ResultCreator rc) throws MasException {
            super(rc, Pathes.join("Платформа IACPaaS", "Тестирование"), "СвязьСЦиклом");
        }

        @Override
        public LinkToLoopMessage create(String agentName) throws MasException {
            return (LinkToLoopMessage) createInt(agentName);
        }

        @Override
        public LinkToLoopMessage create(AgentPtr agent) throws MasException {
            return (LinkToLoopMessage)createInt(agent);
        }
    }

    public LinkToLoopMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }


    /**
     * Returns null rather than failing when no "тест" concept exists yet.
     */
    public String getTestName() throws StorageException {
        IConcept testName = messageInforesource.gotoByMeta("тест");
        return testName != null ? (String)testName.getValue() : null;
    }

    /**
     * When "тест" already exists, its value is replaced in place through an editor obtained for
     * this message, so no second "тест" concept is generated.
     */
    public void setTestName(String s) throws StorageException {
        IConcept testName = messageInforesource.gotoByMeta("тест");
        if (testName == null)
            msgGen().generateWithValue("тест", s);
        else
            testName.getEditor(this).setValue(s);
    }

    /**
     * Takes the first child of "элемент", which setElement fills with the linked concept.
     */
    public IConcept getElement() throws StorageException {
        IConcept subtree = messageInforesource.gotoByMeta("элемент");
        return subtree != null ? subtree.getChildren()[0] : null;
    }

    public void setElement(IConcept c) throws StorageException {
        if (messageInforesource.gotoByMeta("элемент") != null){
            assert messageInforesource.gotoByMeta("элемент").getOutcomingRelations().length == 1;
            // Removes the old link first, with this message as the acting caller, so the concept
            // is left holding only the new link. The assert above checks that exactly one link was
            // present, but only when assertions are enabled.
            messageInforesource.gotoByMeta("элемент").getOutcomingRelations()[0].delete(LinkToLoopMessage.this);
            ((IConceptGenerator)msgGen().gotoByMeta("элемент")).generateLink("Язык ИРУО", c);
        } else {
            // On first use, a fresh "элемент" concept is copied into the message and linked to c.
            msgGen().generateCopy("элемент").generateLink("Язык ИРУО", c);
        }
    }

    public IConcept getAgentTestsInforesource() throws StorageException {
        IConcept testCollection = messageInforesource.gotoByMeta("тесты для агента");
        return testCollection != null ? testCollection.getChildren()[0] : null;
    }

    /**
     * Uses the same replace-or-create steps as setElement, applied to "тесты для агента".
     */
    public void setAgentTestsInforesource(IConcept c) throws StorageException {
        if (messageInforesource.gotoByMeta("тесты для агента") != null) {
            assert messageInforesource.gotoByMeta("тесты для агента").getOutcomingRelations().length == 1;
            messageInforesource.gotoByMeta("тесты для агента").getOutcomingRelations()[0].delete(LinkToLoopMessage.this);
            ((IConceptGenerator)msgGen().gotoByMeta("тесты для агента")).generateLink("Язык ИРУО", c);
        }
        else {
            msgGen().generateCopy("тесты для агента").generateLink("Язык ИРУО", c);
        }
    }

    public IInforesource getAgentTestReportInforesource() throws StorageException {
        IConcept report = messageInforesource.gotoByMeta("отчет по испытаниям агента");
        // Unlike the other getters, returns the inforesource that contains the linked report
        // concept rather than the concept itself.
        return report != null ? report.getChildren()[0].getInforesource() : null;
    }

    /**
     * Uses the same replace-or-create steps, applied to "отчет по испытаниям агента".
     */
    public void setAgentTestReportInforesource(IConcept c) throws StorageException {
        if (messageInforesource.gotoByMeta("отчет по испытаниям агента") != null) {
            assert messageInforesource.gotoByMeta("отчет по испытаниям агента").getOutcomingRelations().length == 1;
            messageInforesource.gotoByMeta("отчет по испытаниям агента").getOutcomingRelations()[0].delete(LinkToLoopMessage.this);
            ((IConceptGenerator)msgGen().gotoByMeta("отчет по испытаниям агента")).generateLink("Язык ИРУО", c);
        } else {
            msgGen().generateCopy("отчет по испытаниям агента").generateLink("Язык ИРУО", c);
        }
    }
}
