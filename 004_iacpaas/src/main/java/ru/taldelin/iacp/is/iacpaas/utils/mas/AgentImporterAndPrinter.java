/*
 * Command-line tool that boots the system with testing options and imports the test agent bundle.
 * It then prints each inforesource built on the core-section agent structure: its name, the number
 * of productions in its production set, and each production's identifier value. Any exception ends
 * the run and is printed rather than rethrown.
 */
package ru.taldelin.iacp.is.iacpaas.utils.mas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

public class AgentImporterAndPrinter {
    public static void main(String[] args) {
        try {
            MasBootstrapper.bootstrap("AgentImporterAndPrinter", MasBootstrapper.TESTING_OPTIONS);
            IacpaasToolbox t = IacpaasToolboxImpl.get();

            // import inforesources from test_agents
            InforesourceBundleImporter.importInforesourcesFromFile("etc/inforesources/tests/test_agents.tb");

            // get agents by the agent structure
            IInforesource agentStructure = t.storage().getInforesource(Pathes.join(Names.CORE_SECTION_FULL_NAME, "Структура агента"));
            // Agents are found as the inforesources whose meta inforesource is the agent
            // structure.
            IInforesource[] agents = t.storage().getInforesourcesByMetaInfouresource(agentStructure);
            for (IInforesource agent : agents) {
                System.out.println("Агент: " + agent.getName());

                // get production set
                IConcept psc = agent.getAxiom().nextByMeta("множество продукций");
                // Each child of the production set concept counts as one production, so the
                // printed count is the child count.
                IConcept[] productions = psc.getChildren();
                System.out.println("  Количество продукций: " + productions.length);

                for (IConcept production : productions) {
                    // Assumes every production has an identifier successor; one without it would
                    // end the loop through the catch below.
                    System.out.println("    Продукция '" +
                            production.nextByMeta("идентификатор").getValue() + "'");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
