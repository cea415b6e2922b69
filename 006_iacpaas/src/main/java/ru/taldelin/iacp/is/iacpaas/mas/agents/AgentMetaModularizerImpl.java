/*
 * Handles a UI parameters message for a service with two output inforesources. On the default
 * action it checks both outputs and renders a form that lists nonterminal paths under the first
 * output's root. On "process" it repeats the checks and moves the chosen subgraph into the second
 * output. The checks require that both outputs have the initial inforesource as their
 * metainformation, that the running user owns both, and that the second output holds exactly one
 * concept and no relations. getNonterminalsInSelect walks nonterminals depth-first to build select
 * options, calling countSubtreeSize for each option to estimate how many vertices it would move.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.LocaledStringsManager;
import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.mas.Agent;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningServiceInt;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiParamsMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.UiShowWindowMessage;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.ui.UiBuildHelper;
import ru.taldelin.iacp.is.iacpaas.ui.exceptions.UiException;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceClone;

/**
 * Агент, выполняющий итерацию модуляризации - отделение от текущей метаинформации одного подграфа
 * и перенос его в другую метаинформацию.
 */
public final class AgentMetaModularizerImpl extends Agent {
    public final static Logger L;
    static {
        // Called once when the class is loaded, before any instance handles messages.
        L = LoggerFactory.getLogger(AgentMetaModularizerImpl.class);
        describeAgentProductionsSimple(AgentMetaModularizerImpl.class);
    }

    /**
     * Passed into runProduction; its uiShowWindowResultMessage creator is used at the very end to
     * emit the window that was built.
     */
    public static class UiParamsMessageResultCreator extends ResultCreator {
        public final UiShowWindowMessage.Creator uiShowWindowResultMessage = new UiShowWindowMessage.Creator(this);

        public UiParamsMessageResultCreator(MasFacet mas, IRunningService runningService)
                throws MasException, StorageException {
            super(mas, runningService);
        }
    }

    public AgentMetaModularizerImpl(IRunningService runningService, IInforesource agentInforesource) {
        super(runningService, agentInforesource);
    }

    /**
     * Each branch only assigns iFace; the single send at the end covers success, the form page and
     * the error page alike.
     */
    public void runProduction(UiParamsMessage msg, UiParamsMessageResultCreator rc) throws PlatformException {
        IInforesource uiIr = msg.getUIAbstractModel();
        UiBuildHelper ui = new UiBuildHelper(uiIr);
        StorageFacet sf = IacpaasToolboxImpl.get().storage();
        // LSM - Localed Strings Manager
        LocaledStringsManager lsm = new LocaledStringsManager(this, msg.getLanguage());
        IConcept iFace;

        try {
            String action;
            String selectedPath;
            IConcept nt;

            // Defaults to "show", and any value other than "process", "test" or "startGoToPage"
            // also falls through to the start page.
            action = msg.getParam("action", "show");
            // Output 0 is the source metainformation and output 1 the destination; the source is
            // cast to the internal type so its root can be walked.
            IInforesourceInt srcIr = (IInforesourceInt) runningService.getService().getOutputs()[0];
            IInforesource destIr = runningService.getService().getOutputs()[1];
            if("process".equals(action)) {
                selectedPath = msg.getParam("selected_path", ""); // путь к выбранной вершине

                // проверка корректности selectedPath
                if(selectedPath.startsWith("/"))
                    selectedPath =  selectedPath.substring(1); // удаляем первый /
                // Only one leading slash is stripped, so "/A/B" becomes "A/B", while "/" alone
                // becomes "" and is rejected here.
                if("".equals(selectedPath))
                    throw new StorageException(lsm.$$("bad_path") + ": '" + selectedPath + "'");
                // The path is resolved relative to the source root; null means no vertex exists at
                // that path.
                if(null == (nt = srcIr.getRoot().getSuccessor(selectedPath)))
                    throw new StorageException(lsm.$$("bad_path") + ": '" + selectedPath + "'");
                IInforesource iruo = sf.getInitialInforesource();
                // Both resources must be metainformation, meaning their meta-inforesource is the
                // platform's initial inforesource.
                if(!srcIr.getMetaInforesource().is(iruo))
                    throw new StorageException(srcIr.getName() + " " + lsm.$$("ir_is_not_meta"));
                if(!destIr.getMetaInforesource().is(iruo))
                    throw new StorageException(destIr.getName() + " " + lsm.$$("ir_is_not_meta"));
                IConcept user = ((IRunningServiceInt) runningService).getUser();
                FundFacet ff = IacpaasToolboxImpl.get().fund();
                // Ownership is compared against the user of the running service for each resource
                // separately, so the message names the one that failed.
                if(!user.is(ff.getInforesourceOwner(srcIr)))
                    throw new StorageException(lsm.$$("not_ir_owner") + " '" + srcIr.getName() + "'");
                if(!user.is(ff.getInforesourceOwner(destIr)))
                    throw new StorageException(lsm.$$("not_ir_owner") + " '" + destIr.getName() + "'");
                // The destination must be empty: exactly one concept and zero relations, otherwise
                // moving into it is refused.
                if(((IInforesourceInt) destIr).getConceptsAmount() != 1
                        || ((IInforesourceInt) destIr).getRelationsAmount() != 0)
                    throw new StorageException(destIr.getName() + " " + lsm.$$("ir_is_not_empty"));
                // конец проверки

                int vertrices_moved = new InforesourceClone()
                        .modularizeMetainformation(
                                (IInforesourceInt) runningService.getService().getOutputs()[0],
                                (IInforesourceInt) runningService.getService().getOutputs()[1],
                                selectedPath);
                // Reports completion together with the vertex count returned by
                // modularizeMetainformation.
                iFace = ui.blocks(
                        ui.text(lsm.$$("jobs_done")),
                        ui.text(lsm.$$("stat") + ": " + vertrices_moved)
                );
            }
            else if("test".equals(action)) {
                // Echoes the testParamValue request parameter into the log and the page.
                L.info("Выполняется обработка действия '" + action + "' ...");
                String paramValue = msg.getParam("testParamValue", "");
                L.info("testParamValue = " + paramValue);

                iFace = ui.blocks(ui.text("Нужно увидеть значение параметра testParamValue с символом + "),
                        ui.text("testParamValue = " + paramValue));
            }
            else if("startGoToPage".equals(action)) {
                L.info("Выполняется обработка действия '" + action + "' ...");
                String paramValue = "2020.04.24 наплавка алюминиевого порошка АК 4-1 на алюминиевую подложку из сплава АМг3М, Э1, два слоя + подогрев";
                L.info("testParamValue = " + paramValue);

                // Builds a navigation interface that carries a fixed testParamValue parameter.
                iFace = ui.goToPage(runningService,
                        "Модуляризатор тест",
                        ui.params(
                        "testParamValue",
                                paramValue
                        ));
            }
            else {
                // начальная страница
                IInforesource iruo = sf.getInitialInforesource();
                // outIr is reassigned before each check so that the exception message names
                // whichever output failed.
                IInforesource outIr;
                // проверка полученных ресурсов
                if(!((outIr = runningService.getService().getOutputs()[0])).getMetaInforesource().is(iruo))
                    throw new StorageException(outIr.getName() + " " + lsm.$$("ir_is_not_meta"));
                if(!((outIr = runningService.getService().getOutputs()[1])).getMetaInforesource().is(iruo))
                    throw new StorageException(outIr.getName() + " " + lsm.$$("ir_is_not_meta"));
                IConcept user = ((IRunningServiceInt) runningService).getUser();
                FundFacet ff = IacpaasToolboxImpl.get().fund();
                if(!user.is(ff.getInforesourceOwner(outIr = runningService.getService().getOutputs()[0])))
                    throw new StorageException(lsm.$$("not_ir_owner") + " '" + outIr.getName() + "'");
                if(!user.is(ff.getInforesourceOwner(outIr = runningService.getService().getOutputs()[1])))
                    throw new StorageException(lsm.$$("not_ir_owner") + " '" + outIr.getName() + "'");
                if(((IInforesourceInt) (outIr = runningService.getService().getOutputs()[1])).getConceptsAmount() != 1
                        || ((IInforesourceInt) outIr).getRelationsAmount()!= 0)
                    throw new StorageException(outIr.getName() + " " + lsm.$$("ir_is_not_empty"));
                // проверка наличия нетерминала среди прямых потомков корня первого ресурса
                boolean ntFound = false;
                // Only direct root successors that are nonterminals and belong to the resource
                // itself count; successors from other resources are ignored.
                for(IConcept c : ((IInforesourceInt) (outIr = runningService.getService().getOutputs()[0])).getRoot().getDirectSuccessors()) {
                    if(c.getInforesource().is(outIr) && c.getType() == ConceptType.NONTERMINAL)
                        ntFound = true;
                }
                if(!ntFound)
                    throw new StorageException(outIr.getName() + " " + lsm.$$("has_no_nt"));

                // вывод формы
                List<IConcept> pathesToNonterminals = new ArrayList<>();
                // passedConcepts is shared by the whole traversal, while conceptsFromRoot holds
                // only the ancestors of the current vertex. Both are seeded with the root id, so
                // the root itself is never listed.
                List<Long> passedConcepts = new ArrayList<>();
                List<Long> conceptsFromRoot = new ArrayList<>();
                IConceptInt irRoot = ((IInforesourceInt) outIr).getRoot(); // корень просматриваемого ресурса
                passedConcepts.add(irRoot.getId());
                conceptsFromRoot.add(irRoot.getId());
                // Starting from an empty path gives option values like "/A/B", whose leading slash
                // the process branch strips.
                getNonterminalsInSelect(outIr, irRoot, "",
                        pathesToNonterminals, passedConcepts, conceptsFromRoot, ui);

                // The select name "selected_path" matches the parameter read in the process
                // branch, and the button's second argument matches the "process" action string.
                IConcept selectList = ui.select(
                        "selected_path",
                        pathesToNonterminals.toArray(new IConcept[0]));

                iFace = ui.blocks(
                        ui.text(lsm.$$("select_nonterm") + ":"),
                        ui.form("processing",
                                selectList,
                                ui.button(lsm.$$("process"), "process")));
            }
        } catch (PlatformException ex) {
            // Any PlatformException raised above replaces the page with its message and a button
            // carrying the "startGoToPage" value.
            iFace = ui.blocks(
                    ui.text(ex.getMessage()),
                    ui.button("Тест для Михаила", "startGoToPage")
                    );
        }

        // The window is built over the UI model inforesource taken from the incoming message.
        rc.uiShowWindowResultMessage
                .create(getUiView(), uiIr)
                .setInterface(iFace);
    }

    /**
     * Метод формирует список нетерминалов, которые можно будет выбрать для модуляризации.
     * Нетерминал может быть выбран в том случае, если он ещё не посещался при обходе.
     * @param ir ресурс, в котором нужно искать нетерминалы
     * @param head текущий нетерминал
     * @param path путь к текущему нетерминалу (начинается с "/")
     * @param pathes список, в который добавляются варианты выбора (ui.option) с путями
     * @param passedConcepts список id узлов, которые уже были отработаны (в них уже пошли)
     *                       нужно для того, чтобы не попасть в цикл (это не дерево ведь)
     */
    private void getNonterminalsInSelect(IInforesource ir,
                                         final IConceptInt head,
                                         String path, List<IConcept> pathes,
                                         final List<Long> passedConcepts,
                                         final List<Long> conceptsFromRoot,
                                         final UiBuildHelper ui) throws StorageException, UiException {
        // A nonterminal of ir is listed only on its first visit in depth-first order. For example,
        // with root→A→C and root→B→C, C appears only as /A/C.
        for(IConceptInt c : head.getDirectSuccessors()) {
            long cId;
            if(c.getInforesource().is(ir) && c.getType() == ConceptType.NONTERMINAL
                    && !passedConcepts.contains((cId = c.getId()))) {
                String newPath = path + "/" + c.getName();
                // уже учтённые вершины: вершины от корня и текущая
                List<Long> newPassedConcepts = new ArrayList<>(conceptsFromRoot);
                newPassedConcepts.add(cId);
                // вычисление примерного количества вершин в поддереве
                long countVertices = 1 + countSubtreeSize(ir, c, newPassedConcepts);
                // c is marked before recursing, so a cycle leading back to c stops instead of
                // looping.
                passedConcepts.add(cId);
                pathes.add(ui.option(newPath + " (число переносимых вершин = " + countVertices + ")", newPath, null));
                // Each child gets its own extended copy of the ancestor list, so siblings do not
                // see each other's branches.
                List<Long> newConceptsFromRoot = new ArrayList<>(conceptsFromRoot);
                newConceptsFromRoot.add(cId);
                getNonterminalsInSelect(ir, c, newPath, pathes, passedConcepts, newConceptsFromRoot, ui);
            }
        }
    }

    /**
     * Метод вычисляет количество вершин в поддереве, считая все вершины в ресурсе ir,
     * а вершины в ином ресурсе нет.
     * То есть ветки, по которым дошли до ресурса, отличного от ir, не продолжаются.
     * @param ir ресурс, в котором сейчас обрабатывается поддерево
     * @param head вершина, от которой рассматривается поддерево
     * @param passedConceptsIds список вершин в ресурсе ir, от которых уже был запущен обход,
     *                          он нужен, чтобы не циклиться
     * @return количество вершин в поддереве
     */
    private int countSubtreeSize(IInforesource ir, IConceptInt head, List<Long> passedConceptsIds)
            throws StorageException {
        int localCount = 0;
        // Every successor in ir is counted, terminals included, not just nonterminals. Successors
        // in another resource are neither counted nor followed.
        for(IConceptInt c : head.getDirectSuccessors()) {
            long cId;
            if(c.getInforesource().is(ir)
                    && !passedConceptsIds.contains((cId = c.getId()))) {
                // The shared list is mutated, so a vertex reachable twice is counted once. For
                // example, head→X, head→Y and X→Y gives 2, not 3.
                passedConceptsIds.add(cId);
                localCount = localCount + 1 + countSubtreeSize(ir, c, passedConceptsIds);
            }
        }
        // A head with no unvisited successors in ir yields 0.
        return localCount;
    }
}
