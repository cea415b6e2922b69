/*
 * Starts the system with testing options, imports a bundle of test inforesources from a file, and
 * prints a report of the agents it finds. The agents are all inforesources whose meta-inforesource
 * is "Структура агента" in the core folder. For each agent it prints the agent's name, the number
 * of productions under the root's "множество продукций" concept, and the "идентификатор" value of
 * each production. Any exception is printed, and the run ends there.
 */
package ru.taldelin.iacp.is.iacpaas.utils.mas;

import ru.taldelin.iacp.is.iacpaas.bootstrap.MasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolbox;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;
import ru.taldelin.iacp.is.iacpaas.utils.inforesourceimporter.InforesourceBundleImporter;

public class AgentImporterAndPrinter {
    public static void main(String[] args) {
        try {
            // Bootstrapping has to come first, because the toolbox fetched on the next line and
            // the importer both use the started system.
            MasBootstrapper.bootstrap("AgentImporterAndPrinter", MasBootstrapper.TESTING_OPTIONS);
            IacpaasToolbox toolbox = IacpaasToolboxImpl.get();

            // импортировать test_agents.tb
            InforesourceBundleImporter.importInforesourcesFromFile("etc/inforesources/tests/test_agents.tb");

            // найти информационный ресурс "структура агента"
            IInforesource EI = toolbox.storage().getInforesource(Pathes.join(new String[] {
                    Names.CORE_FOLDER_FULL_NAME, "Структура агента" }));

            // найти все экземпляры информационного ресурса "структура агента"
            IInforesourceInt[] ARRAY_OF_AGENTS = toolbox.storage().getInforesourcesByMetaInfouresource(EI);

            // Each element is an instance whose meta is the agent structure, so its root is
            // expected to have the production-set relation.
            for (IInforesourceInt ii: ARRAY_OF_AGENTS) {
                System.out.println("Агент: " + ii.getName());

                // найти концепт, связанный с корнем информационного ресурса
                // отношением «множество продукций»
                IConceptInt PSC = ii.getRoot().getDirectSuccessorByMeta("множество продукций");
                // получить все элементы множества продукций
                IConceptInt[] PCS = PSC.getDirectSuccessors();
                System.out.println("  Количество продукций: " + PCS.length);
                for (IConceptInt item: PCS) {
                    // The closing quote is a char literal, which string concatenation turns into
                    // the character itself.
                    System.out.println("    Продукция '" + item.getDirectSuccessorByMeta("идентификатор").getValue() + '\'');
                }
            }
        }
        catch (Exception e) {
            // A failure on one agent also stops the report for all agents after it, since the loop
            // sits inside this try.
            e.printStackTrace();
        }
    }
}
