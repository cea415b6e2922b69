/*
 * Runs, when an init message arrives, a program stored as a concept graph in an inforesource, then
 * emits a finalize message. runProduction takes the solver's first read-only inforesource, checks
 * it, and passes the construct under "начало" to interpretConstruct. interpretConstruct picks a
 * handler by the concept's name, and handlers such as sequence and cycle call interpretConstruct
 * again on nested constructs, so control follows the graph's nesting depth-first.
 */
package ru.taldelin.iacp.is.iacpaas.mas.agents;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.exceptions.PlatformException;
import ru.taldelin.iacp.is.iacpaas.mas.IRunningService;
import ru.taldelin.iacp.is.iacpaas.mas.IoAgent;
import ru.taldelin.iacp.is.iacpaas.mas.MasFacet;
import ru.taldelin.iacp.is.iacpaas.mas.ResultCreator;
import ru.taldelin.iacp.is.iacpaas.mas.exceptions.MasException;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.FinalizeMessage;
import ru.taldelin.iacp.is.iacpaas.mas.messages.system.InitMessage;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.utils.InforesourceContextAndQuery;

public class ICGInterpreterAgentImpl extends
    IoAgent {
  public static final Logger L = LoggerFactory.getLogger(ICGInterpreterAgentImpl.class);

  static {
    describeAgentProductionsSimple(ICGInterpreterAgentImpl.class);
  }

  public ICGInterpreterAgentImpl(IRunningService runningService,
      IInforesource agentInforesource) {
    super(runningService, agentInforesource);
  }

  // ::: Production #1 descriptor
  public static class InitMessageResultCreator extends
      ResultCreator {
    /**
     * Builder for the finalize message that runProduction sends once interpretation ends.
     */
    public final FinalizeMessage.Creator resultMessage = new FinalizeMessage.Creator(this);

    public InitMessageResultCreator(MasFacet mas, IRunningService runningService)
        throws MasException {
      super(mas, runningService);
    }
  }

  // ::: Production#1
  public void runProduction(InitMessage msg,
      InitMessageResultCreator rc) throws PlatformException {

    // Only element 0 of the solver's read-only owned inforesources is read; the cast lets the code
    // use the concept-level navigation that IInforesourceInt offers.
    IInforesourceInt ICG = (IInforesourceInt) runningService.getService().getSolver().getReadOnlyOwns()[0];

    // Completeness is checked before walking the graph, so the navigation below runs on a checked
    // inforesource.
    ICG.checkCompleteness();

    // Interpretation starts from the first direct successor of the root's "начало" concept; any
    // later successors there are not visited.
    interpretConstruct(ICG.getRoot()
        .getDirectSuccessor("начало")
        .getDirectSuccessors()[0]);

    // Reached only if interpretation threw nothing; any PlatformException propagates and no
    // finalize message is created.
    rc.resultMessage.create();
  }

  /**
   * Dispatches on the exact concept name; each case hands the same concept to its handler, and
   * nested constructs reach this method again through those handlers.
   */
  void interpretConstruct(IConceptInt construct) throws PlatformException {
    switch (construct.getName()) {
      case "последовательное выполнение действий":
        sequence(construct);
        break;
      case "циклическое выполнение действия":
        cycle(construct);
        break;
      case "параллельное выполнение действия":
        cyclePar(construct);
        break;
      case "выполнение действий по условиям":
        conditions(construct);
        break;
      case "вызов":
        call(construct);
        break;
      case "операция над инфоресурсом":
        irProcessing(construct);
        break;
      case "вычисление":
        calculate(construct);
        break;
      default:
        // An unrecognised name aborts the whole run, since the exception climbs back through
        // runProduction.
        throw new PlatformException("Конструкция неизвестного типа: "+construct.getName());
    }
  }

  void sequence(IConceptInt construct) throws PlatformException {
    for (IConceptInt step : construct.getDirectSuccessors()) {
      // Each step concept wraps exactly one construct, so its single successor is what gets
      // interpreted, in the order the steps are returned.
      interpretConstruct(step.getSingleDirectSuccessor());
    }
  }

  void cycle(IConceptInt construct) throws PlatformException {
    IConceptInt cycleVarHead = construct.getDirectSuccessor("переменная цикла");
    IConceptInt cycleVarLink = cycleVarHead.getDirectSuccessorByMeta("имя параметра");
    IConceptInt cycleVarRange = cycleVarHead.getDirectSuccessor("область значений")
        .getSingleDirectSuccessor();
    IConceptInt contextIrHead;
    IInforesource contextIr;
    // A "целочисленный счетчик" range counts between two evaluated integer bounds; any other range
    // is a term whose value is iterated or bound once.
    if ("целочисленный счетчик".equals(cycleVarRange.getName())) {
      IConceptInt startValueC = cycleVarRange.getDirectSuccessor("начальное значение");
      contextIr = null;
      // The context inforesource is optional; when absent, the term is evaluated with a null
      // context.
      contextIrHead = startValueC.getDirectSuccessor("контекстный инфоресурс");
      if (contextIrHead != null)
        contextIr = contextIrHead.getSingleDirectSuccessor().getInforesource();
      int startValue = (int) new InforesourceContextAndQuery(contextIr)
          .evaluateTerm(startValueC.getDirectSuccessor("терм"));
      IConceptInt endValueC = cycleVarRange.getDirectSuccessor("конечное значение");
      contextIr = null;
      contextIrHead = endValueC.getDirectSuccessor("контекстный инфоресурс");
      if (contextIrHead != null)
        contextIr = contextIrHead.getSingleDirectSuccessor().getInforesource();
      int endValue = (int) new InforesourceContextAndQuery(contextIr)
          .evaluateTerm(endValueC.getDirectSuccessor("терм"));
      // Default direction follows the bounds: start 5, end 2 gives step -1 and counter values 5,
      // 4, 3, since the end value itself is excluded. Equal bounds run the body zero times.
      int counter, step = startValue < endValue ? 1 : -1;
      IConceptInt stepC = null;
      // A "шаг" concept, when present, replaces the default step with its stored value.
      if ((stepC = cycleVarRange.getDirectSuccessorByMeta("шаг")) != null)
        step = (int) stepC.getValue();

      for (counter = startValue; counter != endValue; counter += step) {
        setVariableValue(cycleVarLink, counter);
        interpretConstruct(cycleVarHead.getDirectSuccessor("тело")
            .getSingleDirectSuccessor());
      }
      return;
    }
    contextIr = null;
    contextIrHead = cycleVarHead.getDirectSuccessor("контекстный инфоресурс");
    if (contextIrHead != null)
      contextIr = contextIrHead.getSingleDirectSuccessor().getInforesource();
    Object range = new InforesourceContextAndQuery(contextIr).evaluateTerm(cycleVarHead.getDirectSuccessor("терм"));
    // A list result binds each element in turn and runs the body per element; an empty list runs
    // it zero times.
    if (range instanceof List) {
      for (Object counter : (List) range) {
        setVariableValue(cycleVarLink, counter);
        interpretConstruct(cycleVarHead.getDirectSuccessor("тело")
            .getSingleDirectSuccessor());
      }
    }
    else {
      // A non-list result is bound as is, and the body runs exactly once.
      setVariableValue(cycleVarLink, range);
      interpretConstruct(cycleVarHead.getDirectSuccessor("тело")
          .getSingleDirectSuccessor());
    }
  }

  void cyclePar(IConceptInt construct) throws PlatformException {
    throw new StorageException("Not implemented");
  }

  void setVariableValue(IConceptInt paramName, Object value) throws StorageException {
    throw new StorageException("Not implemented");
  }

  void conditions(IConceptInt construct) throws PlatformException {
    // Only the first successor's name is inspected: "IF-ELSE" selects conditionsIf, and every
    // other name falls through to conditionsCase.
    IConceptInt conditionsType = construct.getDirectSuccessors()[0];
    String conditionsTypeStr = conditionsType.getName();
    if ("IF-ELSE".equals(conditionsTypeStr))
      conditionsIf(construct);
    else
      conditionsCase(construct);
  }

  void conditionsIf(IConceptInt construct) throws PlatformException {
  }

  void conditionsCase(IConceptInt construct) throws PlatformException {
  }

  void call(IConceptInt construct) throws PlatformException {

  }

  void irProcessing(IConceptInt construct) throws PlatformException {

  }

  void calculate(IConceptInt construct) throws PlatformException {

  }

}
