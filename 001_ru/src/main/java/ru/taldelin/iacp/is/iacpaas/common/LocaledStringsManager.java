package ru.taldelin.iacp.is.iacpaas.common;

import java.text.MessageFormat;
import java.util.Locale;

import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.ISolver;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Строковые константы агента на одном языке: сначала из языковых ресурсов агента, затем из
 * языковых ресурсов решателя его запущенного сервиса; если перевода нет нигде - сам ключ.
 */
public class LocaledStringsManager {
    private final Agent agent;
    private final Locale locale;

    public LocaledStringsManager(Agent agent, Locale locale) {
        this.agent = agent;
        this.locale = locale;
    }

    public String $$(String key) throws StorageException {
        ISolver solver = agent.getRunningService().getService().getSolver();
        String value = solver.getAgentLocaleStringConstants(locale, agent).get(key);
        if (value == null)
            value = solver.$$(key, locale);
        return value == null ? key : value;
    }

    /**
     * The text of key with its {0}, {1}... filled by args.
     */
    public String $$(String key, Object... args) throws StorageException {
        return MessageFormat.format($$(key), args);
    }
}
