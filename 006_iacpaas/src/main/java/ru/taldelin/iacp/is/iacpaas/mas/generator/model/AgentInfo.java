/*
 * Holds an agent's name, internal name and description, which are fixed at construction, plus a
 * list of production blocks that starts empty.
 */
package ru.taldelin.iacp.is.iacpaas.mas.generator.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the Velocity templates of an agent read: its name, internal name, description and
 * production blocks.
 */
public class AgentInfo {
    private final String name;
    private final String internalName;
    private final String description;
    /**
     * getProductions returns this list itself, so callers add blocks by adding to it.
     */
    private final List<ProductionBlockInfo> productions = new ArrayList<>();

    public AgentInfo(String name, String internalName, String description) {
        this.name = name;
        this.internalName = internalName;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getDescription() {
        return description;
    }

    public List<ProductionBlockInfo> getProductions() {
        return productions;
    }
}
