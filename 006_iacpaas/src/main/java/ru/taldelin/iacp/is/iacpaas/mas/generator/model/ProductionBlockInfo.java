package ru.taldelin.iacp.is.iacpaas.mas.generator.model;

/**
 * A production block of an agent: its description, the template of its incoming message and
 * the templates of the messages it sends.
 */
public class ProductionBlockInfo {
    private final String description;
    private final MessageTemplateInfo message;
    private final MessageTemplateInfo[] resultMessages;

    public ProductionBlockInfo(String description, MessageTemplateInfo message, MessageTemplateInfo[] resultMessages) {
        this.description = description;
        this.message = message;
        this.resultMessages = resultMessages;
    }

    public String getDescription() {
        return description;
    }

    public MessageTemplateInfo getMessage() {
        return message;
    }

    public MessageTemplateInfo[] getResultMessages() {
        return resultMessages;
    }
}
