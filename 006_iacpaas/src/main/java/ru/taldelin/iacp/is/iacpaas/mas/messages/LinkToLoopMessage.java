/*
 * A test message, filed under the folder path built by Pathes.join, that carries a test name
 * string and three single-link subtrees: "элемент", "тесты для агента" and "отчет по испытаниям
 * агента". Each subtree holds one "Язык ИРУО" link to a concept. A setter replaces an existing
 * link by deleting the subtree's single outgoing relation before linking the new concept, or
 * creates the subtree with generateCopy on the first call. Getters return null when the subtree or
 * value is absent.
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

        public LinkToLoopMessage create(String agentName) throws MasException {
            return (LinkToLoopMessage)createInt(agentName);
        }

        /**
         * Overload that addresses the receiver through an AgentPtr instead of an agent name.
         */
        public LinkToLoopMessage create(AgentPtr agent) throws MasException {
            return (LinkToLoopMessage)createInt(agent);
        }
    }

    public LinkToLoopMessage(IInforesource messageInforesource, MasFacet mas) {
        super(messageInforesource, mas);
    }

    /**
     * Unlike the CipherMessage getters, this returns null when no test name was set.
     */
    public String getTestName() throws StorageException {
        final IConcept testName = messageInforesource.getSuccessorByMeta("тест", this);
        return testName != null ? (String)testName.getValue() : null;
    }

    public void setTestName(String s) throws StorageException {
        // Looks the node up once and reuses it for both the check and the edit.
        final IConcept testName = messageInforesource.getSuccessorByMeta("тест", this);
        if(testName == null) {
            msgGen().generateWithValue("тест", s);
        } else {
            testName.getEditor(this).setValue(s);
        }
    }

    public IConcept getElement() throws StorageException {
        final IConcept subtree = messageInforesource.getSuccessorByMeta("элемент", this);
        // Index 0 is the linked concept; a subtree that exists without successors throws
        // ArrayIndexOutOfBoundsException.
        return subtree != null ? subtree.getDirectSuccessors(this)[0] : null;
    }

    public void setElement(IConcept c) throws StorageException {
        // The old relation is deleted before the new link so the subtree keeps exactly one
        // successor for getElement's index 0; the assert runs only with -ea.
        if(messageInforesource.getSuccessorByMeta("элемент", this) != null) {
            assert messageInforesource.getSuccessorByMeta("элемент", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("элемент", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator)msgGen().getSuccessorByMeta("элемент", this)).generateLink("Язык ИРУО", c);
        } else {
            msgGen().generateCopy("элемент").generateLink("Язык ИРУО", c);
        }
    }

    public IConcept getAgentTestsInforesource() throws StorageException {
        final IConcept testCollection = messageInforesource.getSuccessorByMeta("тесты для агента", this);
        return testCollection != null ? testCollection.getDirectSuccessors(this)[0] : null;
    }

    /**
     * Same replace-or-create steps as setElement, applied to the "тесты для агента" subtree.
     */
    public void setAgentTestsInforesource(IConcept c) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("тесты для агента", this) != null) {
            assert messageInforesource.getSuccessorByMeta("тесты для агента", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("тесты для агента", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator)msgGen().getSuccessorByMeta("тесты для агента", this)).generateLink("Язык ИРУО", c);
        } else {
            msgGen().generateCopy("тесты для агента").generateLink("Язык ИРУО", c);
        }
    }

    public IInforesource getAgentTestReportInforesource() throws StorageException {
        final IConcept report = messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this);
        // Returns the inforesource that holds the linked concept, not the concept itself, unlike
        // the other link getters.
        return report != null ? report.getDirectSuccessors(this)[0].getInforesource() : null;
    }

    /**
     * The setter takes a concept while the getter returns its inforesource, so callers pass a
     * concept inside the report inforesource.
     */
    public void setAgentTestReportInforesource(IConcept c) throws StorageException {
        if(messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this) != null) {
            assert messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this).getOutcomingRelations(this).length == 1;
            messageInforesource.getSuccessorByMeta("отчет по испытаниям агента", this).getOutcomingRelations(this)[0].delete(this);
            ((IConceptGenerator)msgGen().getSuccessorByMeta("отчет по испытаниям агента", this)).generateLink("Язык ИРУО", c);
        } else {
            msgGen().generateCopy("отчет по испытаниям агента").generateLink("Язык ИРУО", c);
        }
    }
}
