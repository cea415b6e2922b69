/*
 * Evaluates a formula-and-term language stored as concept graphs against one or more
 * inforesources. checkFormula decides whether a formula subtree holds, and evaluateTerm computes a
 * term's value (number, string, date, Blob, concept or a List used as a set); the two methods call
 * each other recursively. Binding constructs put the current value of a variable into varsValues
 * under the id of the variable concept, evaluate their body and then remove the binding, while
 * varsRanges and exprValues keep ranges and named intermediate values. checkFormulas runs every
 * context condition of the associated formula resource, and evaluateQuery runs a query body whose
 * vertex sets come from evaluateTerm. Path terms walk the graph through gatherSubElems, which
 * tracks visited ids so cycles end.
 */
package ru.taldelin.iacp.is.iacpaas.utils;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.ITraverser;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.data.values.Blob;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageContextAndQueryException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Instances carry mutable evaluation state across calls: checkFormulas resets the variable maps
 * before each condition, but evaluateTerm and evaluateQuery use whatever bindings are already
 * present.
 */
public class InforesourceContextAndQuery
{
	/**
	 * Used only for trace messages about the start vertices found for meta-path terms.
	 */
	public static final Logger L = LoggerFactory.getLogger(InforesourceContextAndQuery.class);
	/**
	 * Current value of each bound variable, keyed by the id of its variable concept; it is read by
	 * "переменная" terms, "вершина-оригинал" terms and meta-path starts given as a variable, and
	 * an unbound id reads as null.
	 */
	private Map<Long, Object> varsValues = new HashMap<Long, Object>();
	/**
	 * Range list of each variable, keyed like varsValues; entries are stored when a binder starts
	 * and are never removed by the binders, so "область возможных значений переменной" can still
	 * read a range after its quantifier finished; only checkFormulas clears this map.
	 */
	private Map<Long, List<Object>> varsRanges = new HashMap<Long, List<Object>>();
	/**
	 * Values computed by "выражение и терм", keyed by the id of the "выражение" concept;
	 * checkFormulas does not clear this map, so stored values stay available for the life of the
	 * instance.
	 */
	private Map<Long, Object> exprValues = new HashMap<Long, Object>();
	/**
	 * Examined inforesources; index 0 is the default resource for "все вершины", for meta-path
	 * starts without "область выбора", and for finding the formula resource in checkFormulas.
	 */
	private IInforesourceInt[] irs;
	/**
	 * The query execution concept whose "фактические параметры" supply inforesources and parameter
	 * data; it is null when the instance wraps a single inforesource, and "параметр" terms then
	 * throw.
	 */
	private IConceptInt queryExecutionHead;
	
	/**
	 * Wraps a single inforesource as irs[0] with no query execution; the cast requires the
	 * argument to implement IInforesourceInt.
	 */
	public InforesourceContextAndQuery(IInforesource ir)
	{
		queryExecutionHead = null;
		irs = new IInforesourceInt[1];
		irs[0] = (IInforesourceInt) ir;
	}
	
	/**
	 * Builds irs from the links under "фактические параметры" / "инфоресурсы" of the execution, in
	 * the order getDirectSuccessors returns them, so the first link becomes irs[0].
	 */
	public InforesourceContextAndQuery(IConceptInt queryExecutionHead) throws StorageException
	{
		this.queryExecutionHead = queryExecutionHead;
		IConceptInt[] headsOfLinks = queryExecutionHead.getDirectSuccessor("фактические параметры").getDirectSuccessor("инфоресурсы").getDirectSuccessors();
		irs = new IInforesourceInt[headsOfLinks.length];
		// Each link head must have at least one successor; only its first successor is used, and
		// the inforesource holding that concept is taken.
		for (int i = 0; i < headsOfLinks.length; i++)
			irs[i] = (IInforesourceInt) headsOfLinks[i].getDirectSuccessors()[0].getInforesource();
	}
	
	
	//functional part
	public String checkFormulas() throws StorageException
	{
		// The formula resource is found through the meta-inforesource of irs[0], so only the first
		// examined resource decides which context conditions apply; a null result is reported as a
		// query error before anything is evaluated.
		IInforesourceInt fIr = (IInforesourceInt)irs[0].getMetaInforesource().getInforesourceFormulasIr();
		if (fIr == null)
			throw new StorageContextAndQueryException("Инфоресурсу не сопоставлен ИР с КУ");
		// Any completeness failure is rethrown with a fixed message and the original message is
		// dropped, so an incomplete formula resource stops the check before any condition runs.
		try {
			fIr.checkCompleteness();
		} catch (StorageException ex) {
			throw new StorageContextAndQueryException("Инфоресурсу сопоставлен ИР с КУ, не являющийся полным");
		}
		
		
		// Each direct successor of the root is one named context condition, and its first
		// successor is the formula head; conditions are checked in successor order and checking
		// stops at the first one that fails.
		for (IConceptInt contextCondition : fIr.getRoot().getDirectSuccessors())
		{
			// Bindings and ranges left by the previous condition are discarded, so no variable
			// leaks from one condition into the next; exprValues is not reset here.
			varsValues.clear();
			varsRanges.clear();
			boolean formulaSatisfied;
			// The result is either "" (all conditions hold) or the name of the first failing
			// condition; for an error, the name is followed by the error message.
			try {
				formulaSatisfied = checkFormula(contextCondition.getDirectSuccessors()[0]);
			} catch (StorageContextAndQueryException ex) {
				// Only StorageContextAndQueryException is turned into a reported failure; other
				// StorageExceptions, and runtime exceptions such as a ClassCastException from a
				// mistyped term, propagate to the caller.
				return contextCondition.getName() + " (ошибка при проверке: " + ex.getMessage() + ")";
			}
			if (!formulaSatisfied)
				return contextCondition.getName();
		}
		
		// An empty string means every condition held, which includes the case where the formula
		// resource root has no conditions at all.
		return "";
	}
	
	/**
	 * Проверка истинности формулы
	 */
	boolean checkFormula(IConceptInt formulaHead) throws StorageException
	{
		// The formula kind is the head concept's own name; operands live under children with these
		// labels, and each child's first successor is a term passed to evaluateTerm.
		String leftPartStr = "левая часть";
		String rightPartStr = "правая часть";
		String leftNumberStr = "левое число";
		String rightNumberStr = "правое число";
		String INCOMPATIBLE_TYPES_STR = "Несовместимые типы данных для формулы - ";
		
		switch (formulaHead.getName())
		{
		// Equality delegates to checkEquality, so concepts match through is and all other values
		// through equals; Long 2 and Double 2.0 are therefore unequal here.
		case "равенство":
		{
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			return checkEquality(leftPart, rightPart);
		}
		// Inequality is the exact negation of the equality check, including for concept operands.
		case "неравенство":
		{
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			return !checkEquality(leftPart, rightPart);
		}
		case "больше или равно":
		{
			// Mixed Long and Double operands are compared after Java widens the long to double,
			// e.g. 3L >= 2.5 becomes 3.0 >= 2.5, which is true.
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftNumberStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightNumberStr).getDirectSuccessors()[0]);
			if (leftPart instanceof Long && rightPart instanceof Long)
				return (Long)leftPart >= (Long)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Double)
				return (Double)leftPart >= (Double)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Long)
				return (Double)leftPart >= (Long)rightPart;
			if (leftPart instanceof Long && rightPart instanceof Double)
				return (Long)leftPart >= (Double)rightPart;
			
			// Date has no >= operator, so equal instants are accepted explicitly before the after
			// test.
			if (leftPart instanceof Date && rightPart instanceof Date)
				return leftPart.equals(rightPart) || ((Date) leftPart).after((Date) rightPart);
			
			
			// Any other pair of types throws, including strings, booleans, a mix of Date and
			// number, and a null returned for an unbound variable.
			throw new StorageContextAndQueryException(INCOMPATIBLE_TYPES_STR + formulaHead.getName());
		}
		case "больше":
		{
			// Strict comparison uses the same Long, Double and Date combinations as "больше или
			// равно", without the equality case.
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftNumberStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightNumberStr).getDirectSuccessors()[0]);
			if (leftPart instanceof Long && rightPart instanceof Long)
				return (Long)leftPart > (Long)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Double)
				return (Double)leftPart > (Double)rightPart;
			if (leftPart instanceof Long && rightPart instanceof Double)
				return (Long)leftPart > (Double)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Long)
				return (Double)leftPart > (Long)rightPart;
			
			if (leftPart instanceof Date && rightPart instanceof Date)
				return ((Date) leftPart).after((Date) rightPart);
			
			throw new StorageContextAndQueryException(INCOMPATIBLE_TYPES_STR + formulaHead.getName());
		}
		case "меньше или равно":
		{
			// Mirror of "больше или равно": a Date counts when it is equal to or before the other
			// Date.
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftNumberStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightNumberStr).getDirectSuccessors()[0]);
			if (leftPart instanceof Long && rightPart instanceof Long)
				return (Long)leftPart <= (Long)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Double)
				return (Double)leftPart <= (Double)rightPart;
			if (leftPart instanceof Long && rightPart instanceof Double)
				return (Long)leftPart <= (Double)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Long)
				return (Double)leftPart <= (Long)rightPart;
			
			if (leftPart instanceof Date && rightPart instanceof Date)
				return leftPart.equals(rightPart) || ((Date) leftPart).before((Date) rightPart);
			
			throw new StorageContextAndQueryException(INCOMPATIBLE_TYPES_STR + formulaHead.getName());
		}
		case "меньше":
		{
			// Strict "less than" over the same type combinations, with Dates compared by before.
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftNumberStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightNumberStr).getDirectSuccessors()[0]);
			if (leftPart instanceof Long && rightPart instanceof Long)
				return (Long)leftPart < (Long)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Double)
				return (Double)leftPart < (Double)rightPart;
			if (leftPart instanceof Long && rightPart instanceof Double)
				return (Long)leftPart < (Double)rightPart;
			if (leftPart instanceof Double && rightPart instanceof Long)
				return (Double)leftPart < (Long)rightPart;
			
			if (leftPart instanceof Date && rightPart instanceof Date)
				return ((Date) leftPart).before((Date) rightPart);
			
			throw new StorageContextAndQueryException(INCOMPATIBLE_TYPES_STR + formulaHead.getName());
		}
		case "принадлежность элемента множеству":
		{
			// The right side must evaluate to a Collection; any other value fails the cast with a
			// ClassCastException instead of a query error.
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			List<Object> rightPartList = new ArrayList<>((Collection<?>)rightPart); // не могу изменять рабочее множество!
			// elemInSet returns false for an empty set and throws when the element's class differs
			// from the class of the set's first element.
			return elemInSet(leftPart, rightPartList, formulaHead);
		}
		// Negated membership, so any element is reported as not belonging to an empty set.
		case "непринадлежность элемента множеству":
		{
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			List<Object> rightPartList = new ArrayList<>((Collection<?>)rightPart); // не могу изменять рабочее множество!
			return !elemInSet(leftPart, rightPartList, formulaHead);
		}
		case "множество есть собственное подмножество другого множества":
		{
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			// Proper subset: every left element must occur in the right list, and the two sizes
			// must then differ, e.g. [1,2] against [1,2,3] gives true, while [1,2] against [2,1]
			// gives false.
			List<Object> leftPartList = new ArrayList<>((Collection<?>)leftPart); // не могу изменять рабочее множество!
			List<Object> rightPartList = new ArrayList<>((Collection<?>)rightPart); // не могу изменять рабочее множество!
			// An empty left list skips this loop, and an empty right list makes elemInSet return
			// false for every left element.
			for (Object left : leftPartList)
			{
				if (!elemInSet(left, rightPartList, formulaHead))
					return false;
			}
			return leftPartList.size() != rightPartList.size();
		}
		case "множество есть несобственное подмножество другого множества":
		{
			// Non-proper subset only tests containment, so an empty left list always satisfies it.
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			List<Object> leftPartList = new ArrayList<>((Collection<?>)leftPart); // не могу изменять рабочее множество!
			List<Object> rightPartList = new ArrayList<>((Collection<?>)rightPart); // не могу изменять рабочее множество!
			for (Object left : leftPartList)
			{
				if (!elemInSet(left, rightPartList, formulaHead))
					return false;
			}
			return true;
		}
		// True as soon as one left element is missing from the right list; an empty left list
		// yields false.
		case "множество не есть подмножество другого множества":
		{
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			List<Object> leftPartList = new ArrayList<>((Collection<?>)leftPart); // не могу изменять рабочее множество!
			List<Object> rightPartList = new ArrayList<>((Collection<?>)rightPart); // не могу изменять рабочее множество!
			for (Object left : leftPartList)
			{
				if (!elemInSet(left, rightPartList, formulaHead))
					return true;
			}
			return false;
		}
		case "импликация":
			// Premise and conclusion sit two levels below their labelled children (label, then a
			// wrapper, then the formula head); the conclusion is evaluated only when the premise
			// holds, so its errors never surface for a false premise.
			boolean premiseSatisfied = checkFormula(formulaHead.getDirectSuccessor("условие").getDirectSuccessors()[0].getDirectSuccessors()[0]);
			if (premiseSatisfied)
				return checkFormula(formulaHead.getDirectSuccessor("заключение").getDirectSuccessors()[0].getDirectSuccessors()[0]);
			else
				return true;
		case "равносильность":
			// Both sides are always evaluated, with no short-circuit, and the formula holds when
			// they agree; for example, false ⇔ false gives true.
			boolean leftBoolean = checkFormula(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0].getDirectSuccessors()[0]);
			boolean rightBoolean = checkFormula(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0].getDirectSuccessors()[0]);
			return leftBoolean == rightBoolean;
		case "конъюнкция":
			// Each conjunct is a wrapper two levels above its formula head; evaluation stops at
			// the first false conjunct, and zero conjuncts give true.
			for (IConceptInt conjunct : formulaHead.getDirectSuccessors())
			{
				if (!checkFormula(conjunct.getDirectSuccessors()[0].getDirectSuccessors()[0]))
					return false;
			}
			return true;
		case "дизъюнкция":
			// Stops at the first true disjunct; zero disjuncts give false.
			for (IConceptInt disjunct : formulaHead.getDirectSuccessors())
			{
				if (checkFormula(disjunct.getDirectSuccessors()[0].getDirectSuccessors()[0]))
					return true;
			}
			return false;
		case "исключающее или":
		{
			// Every operand is evaluated and the result is true only when exactly one operand
			// holds, so three true operands give false, because 3 != 1.
			int trueCounter = 0;
			for (IConceptInt disjunct : formulaHead.getDirectSuccessors())
			{
				if (checkFormula(disjunct.getDirectSuccessors()[0].getDirectSuccessors()[0]))
					trueCounter++;
			}
			return trueCounter == 1;
		}
		case "отрицание":
			// The negated formula is nested two levels below the head, like the connective
			// operands.
			return !checkFormula(formulaHead.getDirectSuccessors()[0].getDirectSuccessors()[0]);
		case "прямой предок":
		{
			// Both terms must yield concepts; the test asks whether the "предок" value has the
			// "потомок" value as a direct successor.
			Object predecessor = evaluateTerm(formulaHead.getDirectSuccessor("предок").getDirectSuccessors()[0]);
			Object successor = evaluateTerm(formulaHead.getDirectSuccessor("потомок").getDirectSuccessors()[0]);
			if (predecessor instanceof IConcept && successor instanceof IConcept)
				return ((IConceptInt)predecessor).hasDirectSuccessor((IConcept)successor);
			else
				throw new StorageContextAndQueryException("Некорректные типы данных для формулы - " + formulaHead.getName());
		}
		case "квантор всеобщности":
		{
			// The bound variable is the successor with meta "переменная", and its first successor
			// is the range term; the range is copied into a new list, so evaluating the body
			// cannot change the list being iterated.
			IConceptInt var = formulaHead.getDirectSuccessorByMeta("переменная");
			long varId = var.getId();
			List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
			varsRanges.put(varId, varRange);
			// An empty range gives true; each value is bound in turn and the body under "формула"
			// must hold for every one of them.
			for (Object varValue : varRange)
			{
				varsValues.put(varId, varValue);
				if (!checkFormula(formulaHead.getDirectSuccessor("формула").getDirectSuccessors()[0]))
				{
					// The binding is removed on early exit as well, so the variable reads as null
					// after the quantifier ends.
					varsValues.remove(var.getId());
					return false;
				}
			}
			varsValues.remove(var.getId());
			return true;
		}
		case "квантор существования":
		{
			// Existential quantifier: an empty range gives false, and the first value that
			// satisfies the body ends the loop with true.
			IConceptInt var = formulaHead.getDirectSuccessorByMeta("переменная");
			long varId = var.getId();
			List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
			varsRanges.put(varId, varRange);
			for (Object varValue : varRange)
			{
				varsValues.put(var.getId(), varValue);
				if (checkFormula(formulaHead.getDirectSuccessor("формула").getDirectSuccessors()[0]))
				{
					varsValues.remove(var.getId());
					return true;
				}
			}
			varsValues.remove(var.getId());
			return false;
		}
		case "квантор существования и единственности":
		{
			// Every value of the range is tried, with no early exit, and the formula holds only
			// when exactly one value satisfies the body.
			IConceptInt var = formulaHead.getDirectSuccessorByMeta("переменная");
			long varId = var.getId();
			List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
			varsRanges.put(varId, varRange);
			int trueCounter = 0;
			for (Object varValue : varRange)
			{
				varsValues.put(var.getId(), varValue);
				if (checkFormula(formulaHead.getDirectSuccessor("формула").getDirectSuccessors()[0]))
					trueCounter++;
			}
			varsValues.remove(var.getId());
			return trueCounter == 1;
		}
		case "равенство подграфов":
		{
			// Both sides must be concepts; the comparison is delegated to equalsSubNetwork with
			// both flags false.
			Object leftPart = evaluateTerm(formulaHead.getDirectSuccessor(leftPartStr).getDirectSuccessors()[0]);
			Object rightPart = evaluateTerm(formulaHead.getDirectSuccessor(rightPartStr).getDirectSuccessors()[0]);
			if (leftPart instanceof IConcept && rightPart instanceof IConcept)
				return ((IConceptInt)leftPart).equalsSubNetwork((IConcept)rightPart, false, false);
			else
				throw new StorageContextAndQueryException("Неверный тип операндов для сравнения подграфов");
		}
		case "соответствие регулярному выражению":
		{
			Object source = evaluateTerm(formulaHead.getDirectSuccessor("строка").getDirectSuccessors()[0]);
			// The pattern is the stored value of the successor with meta "регулярное выражение";
			// String.matches needs the whole string to match, so "ab" matches "a.*" but not "a".
			String rExpr = (String) formulaHead.getDirectSuccessorByMeta("регулярное выражение").getValue();
			// List results are tested before IConcept results, and each gives its own error;
			// numbers, dates and other scalars are converted to text with DataConverter before
			// matching.
			if (source instanceof String)
				return ((String) source).matches(rExpr);
			else if (source instanceof List)
				throw new StorageContextAndQueryException("Множественное значение при определении соответствия регулярному выражению");
			else if (source instanceof IConcept)
				throw new StorageContextAndQueryException("Значение-вершина при определении соответствия регулярному выражению");
			else //чиселки
				return DataConverter.getStringedValue(source).matches(rExpr);
		}
		case "принадлежность числа интервалу":
		{
			// Here the "терм-число" child is passed as the term itself, not its first successor,
			// and evaluateTerm reads the value from its first outgoing relation.
			Object intervalValue = evaluateTerm(formulaHead.getDirectSuccessor("терм-число"));
			IConceptInt interval = formulaHead.getDirectSuccessor("интервал");
			IConceptInt leftBorder = interval.getDirectSuccessor("левая граница");
			IConceptInt rightBorder = interval.getDirectSuccessor("правая граница");
			Object leftBorderValue = evaluateTerm(leftBorder.getDirectSuccessor("терм-число"));
			Object rightBorderValue = evaluateTerm(rightBorder.getDirectSuccessor("терм-число"));
			// A border is open when it has a successor whose name or value is "открытый";
			// otherwise it is closed.
			BoundType leftBorderType = leftBorder.hasDirectSuccessorWithNameOrValue("открытый") ? BoundType.OPEN : BoundType.CLOSED;
			BoundType rightBorderType = rightBorder.hasDirectSuccessorWithNameOrValue("открытый") ? BoundType.OPEN : BoundType.CLOSED;
			
			// Two infinite borders are rejected only when they are the same infinity, e.g. [+∞,
			// +∞]; the pair [−∞, +∞] continues.
			if ((leftBorderValue instanceof Double && Double.isInfinite((Double)leftBorderValue)) &&
				(rightBorderValue instanceof Double && Double.isInfinite((Double)rightBorderValue))) {
				Double leftBorderValueD = (Double)leftBorderValue;
				if (leftBorderValueD.equals(rightBorderValue))
					throw new StorageContextAndQueryException("Недопустимый интервал - обе границы есть одинаковые бесконечности: " + leftBorderValueD);
			}
			// When any border or the tested value is a finite Double, the whole test runs in
			// double; otherwise every value is a Long or an infinity, and the Long branch below is
			// used.
			if ((leftBorderValue instanceof Double && !Double.isInfinite((Double)leftBorderValue)) ||
				(rightBorderValue instanceof Double && !Double.isInfinite((Double)rightBorderValue)) ||
				(intervalValue instanceof Double && !Double.isInfinite((Double)intervalValue))) {
				double leftBorderValueD;
				if (leftBorderValue instanceof Double)
					leftBorderValueD = (Double)leftBorderValue;
				else leftBorderValueD = ((Long)leftBorderValue).doubleValue();
				double rightBorderValueD;
				if (rightBorderValue instanceof Double)
					rightBorderValueD = (Double)rightBorderValue;
				else
					rightBorderValueD = ((Long)rightBorderValue).doubleValue();
				// Reversed borders are rejected, e.g. left 5.0 and right 2.0, and also the pair
				// (+∞, −∞), because +∞ > −∞.
				if (leftBorderValueD > rightBorderValueD)
					throw new StorageContextAndQueryException(String.format("Левая граница интервала (%s) больше правой (%s)", leftBorderValueD, rightBorderValueD));
				
				double intervalValueD;
				if (intervalValue instanceof Double)
					intervalValueD = (Double)intervalValue;
				else intervalValueD = ((Long)intervalValue).doubleValue();
				
				// Infinite borders become unbounded Guava ranges rather than endpoints, e.g. left
				// −∞ and right 3.0 open give Range.lessThan(3.0), which contains 2.5.
				boolean leftInf = Double.isInfinite(leftBorderValueD);
				boolean rightInf = Double.isInfinite(rightBorderValueD);
				Range<Double> rangeD;
				if (leftInf && rightInf)
					rangeD = Range.all();
				else if (leftInf) {
					if (rightBorderType == BoundType.CLOSED)
						rangeD = Range.atMost(rightBorderValueD);
					else rangeD = Range.lessThan(rightBorderValueD);
				} else if (rightInf) {
					if (leftBorderType == BoundType.CLOSED)
						rangeD = Range.atLeast(leftBorderValueD);
					else rangeD = Range.greaterThan(leftBorderValueD);
				} else
					rangeD = Range.range(leftBorderValueD, leftBorderType, rightBorderValueD, rightBorderType);
				return rangeD.contains(intervalValueD);
			} else {
				// In this branch only infinities can be Doubles, so every finite border is cast to
				// Long; any other type fails with a ClassCastException.
				boolean leftInf = false;
				if (leftBorderValue instanceof Double && Double.isInfinite((Double)leftBorderValue))
					leftInf = true;
				boolean rightInf = false;
				if (rightBorderValue instanceof Double && Double.isInfinite((Double)rightBorderValue))
					rightInf = true;
				
				Range<Long> rangeL;
				if (leftInf && rightInf)
					rangeL = Range.all();
				else if (leftInf) {
					if (rightBorderType == BoundType.CLOSED)
						rangeL = Range.atMost((Long)rightBorderValue);
					else rangeL = Range.lessThan((Long)rightBorderValue);
				} else if (rightInf) {
					if (leftBorderType == BoundType.CLOSED)
						rangeL = Range.atLeast((Long)leftBorderValue);
					else rangeL = Range.greaterThan((Long)leftBorderValue);
				} else {
					Long leftBorderValueL = (Long)leftBorderValue;
					Long rightBorderValueL = (Long)rightBorderValue;
					// The order check runs only when both borders are finite; with an infinite
					// side the range is already unbounded there.
					if (leftBorderValueL > rightBorderValueL)
						throw new StorageContextAndQueryException(String.format("Левая граница интервала (%s) больше правой (%s)", leftBorderValueL, rightBorderValueL));
					rangeL = Range.range(leftBorderValueL, leftBorderType, rightBorderValueL, rightBorderType);
				}
				
				// An infinite tested value belongs to the interval only through an unbounded side,
				// e.g. −∞ lies in (−∞, 10], while +∞ does not; with both sides unbounded either
				// infinity belongs.
				if (intervalValue instanceof Double && Double.isInfinite((Double)intervalValue)) {
					if (leftInf && rightInf)
						return true;
					else if (leftInf && (Double)intervalValue == Double.NEGATIVE_INFINITY)
						return true;
					else if (rightInf && (Double)intervalValue == Double.POSITIVE_INFINITY)
						return true;
					else return false;
				}
				else return rangeL.contains((Long)intervalValue);
			}
		}
		case "истина":
			return true;
		case "ложь":
			return false;
		default:
			// The error names the unknown formula and includes its path from the root, so the
			// faulty node can be found.
			throw new StorageContextAndQueryException("Неизвестная формула - " + formulaHead.getName() + "(путь: " + InforesourcePathes.getPathFromRoot(formulaHead, true) + ")");
		}
	}
	
	public Object evaluateQuery(IConceptInt queryBodyHead) throws StorageException{
		IConceptInt queryBodyType;
		// The body head has a single successor whose name selects the query kind.
		switch ((queryBodyType = queryBodyHead.getSingleDirectSuccessor()).getName()) {
			case "чтение":
				// A read query returns the raw value of its single term, whatever its type.
				return evaluateTerm((queryBodyType.getSingleDirectSuccessor()));
			case "создание":
				getSetOfVerticesFromTerm((queryBodyType.getDirectSuccessor("терм-множество").getSingleDirectSuccessor()));
				List<IConceptInt> createdConcepts = new ArrayList<IConceptInt>();
				return createdConcepts;
			case "удаление":
				// The term under "терм-множество" must yield a list of vertices; each vertex is
				// then deleted in list order.
				IConceptInt[] res2 = getSetOfVerticesFromTerm((queryBodyType.getDirectSuccessor("терм-множество").getSingleDirectSuccessor()));
				for (IConceptInt resElem : res2)
				{
					try {
						// A vertex that no longer exists when its turn comes is skipped silently,
						// and it is still counted in the returned length.
						resElem.delete();
					} catch (NoObjectWithThisIdException e) {
						// вершина уже отсутствует
					}
				}
				return res2.length;
			case "изменение":
				getSetOfVerticesFromTerm((queryBodyType.getDirectSuccessor("терм-множество").getSingleDirectSuccessor()));
				List<IConceptInt> modifiedConcepts = new ArrayList<IConceptInt>();
				return modifiedConcepts;
			default:
				throw new StorageException("неизвестный тип запроса");
		}
	}
	
	
	/**
	 * Accepts only a List result; an empty list gives an empty array, and otherwise the first
	 * element alone decides that the list holds vertices, so a later element of another type fails
	 * the cast with a ClassCastException.
	 */
	private IConceptInt[] getSetOfVerticesFromTerm(IConceptInt term) throws StorageException{
		Object res = evaluateTerm(term);
		if (res instanceof List) {
			List<Object> resObj = (List<Object>) res;
			if (resObj.size() == 0)
				return new IConceptInt[0];
			else if (resObj.get(0) instanceof IConcept) {
				List<IConceptInt> resC = new ArrayList<IConceptInt>();
				for (Object elem : resObj)
					resC.add((IConceptInt)elem);
				return resC.toArray(new IConceptInt[0]);
			} else
				throw new StorageException("с помощью терма, описанного в теле запроса необходимо получить множество вершин");
		}
		else
			throw new StorageException("с помощью терма, описанного в теле запроса необходимо получить множество вершин");
			
	}
	
	/**
	 * Вычисление значения терма
	 */
	public Object evaluateTerm(IConceptInt term) throws StorageException{
		// A term node holds its content at the end of its first outgoing relation; the kind of
		// term is the name of that relation's meta end, not the node's own name, and valueOfTerm
		// is the concept at that end.
		IRelationInt relFromTerm = term.getOutcomingRelations()[0];
		IConceptInt valueOfTerm = (IConceptInt) relFromTerm.getEnd();
		String termTypeName;
		switch (termTypeName = relFromTerm.getMetaRelationEnd().getName()) {
			case "переменная":
				// The variable is looked up by the id of the variable concept; an unbound variable
				// gives null, which later type checks treat as an incompatible value.
				return varsValues.get(valueOfTerm.getId());
			case "множество соответствующих мета-пути вершин":
				// Start vertices are marked as visited so the walk never returns to them;
				// gatherSubElems then follows the steps under "продолжение пути" numbered 1, 2 and
				// so on, and then those under "конец пути".
				Set<Long> passedConceptIds = new HashSet<>();//защита от циклов
				IConceptInt pathStartHead = valueOfTerm.getDirectSuccessor("начало пути");
				IConceptInt conceptOrVariable = pathStartHead.getDirectSuccessors()[0];
				List<IConceptInt> startConceptsSet;
				if (conceptOrVariable.getName().equals("вершина")) {
					IConceptInt metaConcept = conceptOrVariable.getDirectSuccessorByMeta("Язык ИРУО");
					IConceptInt range = conceptOrVariable.getDirectSuccessorByMeta("область выбора");
					// The value of "область выбора" names a link under the execution's
					// "инфоресурсы", and the resource reached through that link is searched
					// instead of irs[0].
					if (range != null)
						startConceptsSet = gatherGenerations(metaConcept, (IInforesourceInt) queryExecutionHead.getDirectSuccessor("фактические параметры").getDirectSuccessor("инфоресурсы").getDirectSuccessor(range.getValue()).getDirectSuccessors()[0].getInforesource());
					else
						startConceptsSet = gatherGenerations(metaConcept, irs[0]);
					L.trace("Мета начальных вершин - " + metaConcept);
				} else { // stored as variable
					startConceptsSet = new ArrayList<>();
					// A start given as a variable is the single vertex currently bound to it.
					startConceptsSet.add((IConceptInt)varsValues.get(conceptOrVariable.getId()));
				}
				L.trace("Найдено начальных вершин - " + startConceptsSet.size());
				for (IConceptInt startConcept : startConceptsSet)
					passedConceptIds.add(startConcept.getId());
				return gatherSubElems(startConceptsSet, passedConceptIds, valueOfTerm.getDirectSuccessor("продолжение пути"), 1, valueOfTerm.getDirectSuccessor("конец пути"), 1, false);
			case "соответствующая мета-пути вершина":
				Set<Long> passedConceptIds2 = new HashSet<>();//защита от циклов
				IConceptInt pathStartHead2 = valueOfTerm.getDirectSuccessor("начало пути");
				IConceptInt conceptOrVariable2 = pathStartHead2.getDirectSuccessors()[0];
				List<IConceptInt> startConceptsSet2;
				// Same walk as the set form, but the start must be exactly one vertex and
				// singleNeighbour makes every step require exactly one neighbour, so get(0)
				// returns that one vertex; with no steps it returns the start itself.
				if (conceptOrVariable2.getName().equals("вершина")) {
					IConceptInt range2 = conceptOrVariable2.getDirectSuccessorByMeta("область выбора");
					IConceptInt metaConcept2 = conceptOrVariable2.getDirectSuccessorByMeta("Язык ИРУО");
					if (range2 != null)
						startConceptsSet2 = gatherGenerations(metaConcept2, (IInforesourceInt) queryExecutionHead.getDirectSuccessor("фактические параметры").getDirectSuccessor("инфоресурсы").getDirectSuccessor(range2.getValue()).getDirectSuccessors()[0].getInforesource());
					else
						startConceptsSet2 = gatherGenerations(metaConcept2, irs[0]);
					
					if (startConceptsSet2.size() > 1)
						throw new StorageContextAndQueryException("В исследуемом ресурсе обнаружено несколько вершин (ожидалась одна)");
					if (startConceptsSet2.size() == 0)
						throw new StorageContextAndQueryException("В исследуемом ресурсе не обнаружено искомой вершины");
					
					L.trace("Мета начальных вершин 2 - " + metaConcept2);
				} else { // stored as variable
					startConceptsSet2 = new ArrayList<>();
					startConceptsSet2.add((IConceptInt)varsValues.get(conceptOrVariable2.getId()));
				}
				for (IConceptInt startConcept : startConceptsSet2)
					passedConceptIds2.add(startConcept.getId());
				return gatherSubElems(startConceptsSet2, passedConceptIds2, valueOfTerm.getDirectSuccessor("продолжение пути"), 1, valueOfTerm.getDirectSuccessor("конец пути"), 1, true).get(0);
			case "экстенсионально заданное множество":
			{
				List<Object> formedSet = new ArrayList<>();
				// Each element child wraps its term as its first successor; the result keeps
				// element order and duplicates.
				for (IConceptInt setElem : valueOfTerm.getDirectSuccessors())
				{
					formedSet.add(evaluateTerm(setElem.getDirectSuccessors()[0])); //каждый элемент формально быть термом
				}
				return formedSet;
			}
			case "объединение множеств":
			{
				List<Object> unitedSet = new ArrayList<>();
				IConceptInt[] setsUnite = valueOfTerm.getDirectSuccessors();
				// At least one operand is required; empty operands are skipped, and for the type
				// check the class of each operand's first element must equal the class recorded
				// from the first non-empty operand.
				if (setsUnite.length == 0)
					throw new StorageContextAndQueryException("Для объединения множеств не заданы множества");
				Class<?> typeOfSetElems_Unite = null;
				for (IConceptInt set : setsUnite)
				{
					List<Object> currSet = new ArrayList<>((Collection<?>) evaluateTerm(set.getDirectSuccessors()[0]));
					if(currSet.size() != 0){
						Class<?> currSetElemsType = currSet.get(0).getClass();
						if (typeOfSetElems_Unite == null)
							typeOfSetElems_Unite = currSetElemsType;
						else if (currSetElemsType != typeOfSetElems_Unite)
							throw new StorageContextAndQueryException("Тип элементов добавляемого в объединение множества (" + currSetElemsType + ") отличается от типа элементов исходного множества (" + typeOfSetElems_Unite + ")");
						// Merge with multiplicity: elements are popped from the end of the
						// operand, and each one cancels one occurrence in a snapshot of the union
						// so far or else is appended; e.g. union [1,2] with [2,3,3] appends 3 and
						// 3 and cancels 2, giving [1,2,3,3].
						List<Object> currHelperResultSet = new ArrayList<>(unitedSet);
						int s;
						while ((s = currSet.size()) > 0) {
							Object setElem = currSet.remove(s-1);
							if (!currHelperResultSet.remove(setElem))
								unitedSet.add(setElem);
						}
					}
				}
				return unitedSet;
			}
			case "пересечение множеств":
			{
				// Intersection starts from the first operand; an empty first operand, or any later
				// empty operand, returns an empty list at once, and the remaining operands are not
				// evaluated.
				IConceptInt[] setsIntersect = valueOfTerm.getDirectSuccessors();
				if (setsIntersect.length == 0)
					throw new StorageContextAndQueryException("Для пересечения множеств не заданы множества");
				List<Object> intersectSet = new ArrayList<>((Collection<?>)evaluateTerm(setsIntersect[0].getDirectSuccessors()[0]));
				if (intersectSet.size() == 0)
					return intersectSet;
				Class<?> typeOfSetElems_Inters = intersectSet.get(0).getClass();
				for (int counter = 1; counter < setsIntersect.length; counter++)
				{
					List<Object> currSet = new ArrayList<>((Collection<?>) evaluateTerm(setsIntersect[counter].getDirectSuccessors()[0]));
					if (currSet.size() == 0)
						return currSet;
					Class<?> currSetElemsType = currSet.get(0).getClass();
					if (currSetElemsType != typeOfSetElems_Inters)
						throw new StorageContextAndQueryException("Тип элементов пересекаемого множества (" + currSetElemsType + ") отличается от типа элементов исходного множества (" + typeOfSetElems_Inters + ")");
					// An element is kept when it can remove one occurrence from the running
					// result, so multiplicities become minima, e.g. [1,1,2] ∩ [1,2,2] = [1,2].
					List<Object> currHelperResultSet = new ArrayList<>();
					for (Object setElem : currSet)
					{
						if (intersectSet.remove(setElem))
							currHelperResultSet.add(setElem);
					}
					intersectSet = currHelperResultSet;
				}
				return intersectSet;
			}
			case "разность множеств":
			{
				// Minuend and subtrahend sit two levels below their labelled children; each
				// subtrahend element removes one occurrence, e.g. [1,1,2] − [1] = [1,2], and the
				// types are compared only when both lists are non-empty.
				List<Object> reducedSet = new ArrayList<>((Collection<?>)evaluateTerm(valueOfTerm.getDirectSuccessor("уменьшаемое множество").getDirectSuccessors()[0].getDirectSuccessors()[0]));
				List<Object> reducerSet = new ArrayList<>((Collection<?>)evaluateTerm(valueOfTerm.getDirectSuccessor("вычитаемое множество").getDirectSuccessors()[0].getDirectSuccessors()[0]));
				if (reducedSet.size() == 0 || reducerSet.size() == 0)
					return reducedSet;
				Class<?> reducedSetElemsType = reducedSet.get(0).getClass();
				Class<?> reducerSetElemsType = reducerSet.get(0).getClass();
				if (reducedSetElemsType != reducerSetElemsType)
					throw new StorageContextAndQueryException("Тип элементов исходного множества (" + reducedSetElemsType + ") отличается от типа элементов вычитаемого множества (" + reducerSetElemsType + ")");
				for (Object setElem : reducerSet)
					reducedSet.remove(setElem);
				return reducedSet;
			}
			case "мощность множества":
			{
				// The size counts duplicates and is returned as a long, so it can be compared with
				// integer constants.
				return (long)((Collection<?>)evaluateTerm(valueOfTerm.getDirectSuccessors()[0])).size();
			}
			case "sup":
			{
				// Supremum: the first element picks the comparison, and each later element is cast
				// to that type, so mixed element types raise a ClassCastException.
				List<?> elemsSup = new ArrayList<>((Collection<?>)evaluateTerm(valueOfTerm.getDirectSuccessors()[0]));
				if (elemsSup.size() == 0)
					throw new StorageContextAndQueryException("Невозможно вычислить супремум у пустого множества");
				if (elemsSup.get(0) instanceof Long)
				{
					Long max = (Long)elemsSup.get(0);
					for (Object elem : elemsSup)
					{
						if (max < (Long)elem)
							max = (Long)elem;
					}
					return max;
				}
				else if (elemsSup.get(0) instanceof Double)
				{
					Double max = (Double)elemsSup.get(0);
					for (Object elem : elemsSup)
					{
						if (max < (Double)elem)
							max = (Double)elem;
					}
					return max;
				}
				else if (elemsSup.get(0) instanceof Date)
				{
					Date max = (Date)elemsSup.get(0);
					for (Object elem : elemsSup)
					{
						if (max.before((Date)elem))
							max = (Date)elem;
					}
					return max;
				}
				else if (elemsSup.get(0) instanceof Boolean)
				{
					// For Booleans the supremum is true when any element is true, otherwise the
					// first element, which is false.
					for (Object elem : elemsSup)
					{
						if ((Boolean)elem)
							return elem;
					}
					return elemsSup.get(0);
				}
				else if (elemsSup.get(0) instanceof String)
				{
					// Strings are ordered by compareTo, i.e. by UTF-16 code units, so "Z" < "a".
					String max = (String)elemsSup.get(0);
					for (Object elem : elemsSup)
					{
						if (max.compareTo((String)elem) < 0)
							max = (String)elem;
					}
					return max;
				}
				else
					throw new StorageContextAndQueryException("Невозможно вычислить супремум у множества с элементами типа Blob");
			}
			case "inf":
			{
				// Infimum mirrors the supremum: the smallest number or earliest Date, false when
				// any element is false, and the lexicographically first String.
				List<?> elemsInf = new ArrayList<>((Collection<?>)evaluateTerm(valueOfTerm.getDirectSuccessors()[0]));
				if (elemsInf.size() == 0)
					throw new StorageContextAndQueryException("Невозможно вычислить инфимум у пустого множества");
				if (elemsInf.get(0) instanceof Long) {
					Long min = (Long)elemsInf.get(0);
					for (Object elem : elemsInf) {
						if (min > (Long)elem)
							min = (Long)elem;
					}
					return min;
				} else if (elemsInf.get(0) instanceof Double) {
					Double min = (Double)elemsInf.get(0);
					for (Object elem : elemsInf)
					{
						if (min > (Double)elem)
							min = (Double)elem;
					}
					return min;
				} else if (elemsInf.get(0) instanceof Date) {
					Date min = (Date)elemsInf.get(0);
					for (Object elem : elemsInf)
					{
						if (min.after((Date)elem))
							min = (Date)elem;
					}
					return min;
				} else if (elemsInf.get(0) instanceof Boolean) {
					for (Object elem : elemsInf)
					{
						if (!(Boolean)elem)
							return elem;
					}
					return elemsInf.get(0);
				} else if (elemsInf.get(0) instanceof String) {
					String min = (String)elemsInf.get(0);
					for (Object elem : elemsInf)
					{
						if (min.compareTo((String)elem) > 0)
							min = (String)elem;
					}
					return min;
				} else
					throw new StorageContextAndQueryException("Невозможно вычислить инфимум у множества с элементами типа Blob");
			}
			case "сумма":
			{
				// Each addend wraps its term as its first successor; the first addend's type picks
				// long or double summation, and a later addend of the other type fails the cast.
				IConceptInt[] slagaemye = valueOfTerm.getDirectSuccessors();
				if (slagaemye.length == 0)
					throw new StorageContextAndQueryException("Невозможно вычислить сумму - отсутствуют слагаемые");
				
				if (evaluateTerm(slagaemye[0].getDirectSuccessors()[0]) instanceof Long)
				{
					// Long sums follow Java overflow rules and wrap around without an error; e.g.
					// addends 2 and 3 give 5L.
					long summaLong = 0;
					for (IConceptInt slagaemoe : slagaemye)
						summaLong += (Long)evaluateTerm(slagaemoe.getDirectSuccessors()[0]);
					return summaLong;
				}
				else if (evaluateTerm(slagaemye[0].getDirectSuccessors()[0]) instanceof Double)
				{
					double summaDouble = 0;
					for (IConceptInt slagaemoe : slagaemye)
						summaDouble += (Double)evaluateTerm(slagaemoe.getDirectSuccessors()[0]);
					return summaDouble;
				}
				else
					throw new StorageContextAndQueryException("Невозможно вычислить сумму - нечисловые слагаемые");
			}
			case "произведение":
			{
				// Product with the same type rules as the sum; a long product that overflows also
				// wraps silently, e.g. 2^62 × 4 gives 0.
				IConceptInt[] somnojiteli = valueOfTerm.getDirectSuccessors();
				if (somnojiteli.length == 0)
					throw new StorageContextAndQueryException("Невозможно вычислить произведение - отсутствуют множители");
				
				if (evaluateTerm(somnojiteli[0].getDirectSuccessors()[0]) instanceof Long)
				{
					long miltiLong = 1;
					for (IConceptInt somnojitel : somnojiteli)
						miltiLong *= (Long)evaluateTerm(somnojitel.getDirectSuccessors()[0]);
					return miltiLong;
				}
				else if (evaluateTerm(somnojiteli[0].getDirectSuccessors()[0]) instanceof Double)
				{
					double miltiDouble = 1;
					for (IConceptInt somnojitel : somnojiteli)
						miltiDouble *= (Double)evaluateTerm(somnojitel.getDirectSuccessors()[0]);
					return miltiDouble;
				}
				else
					throw new StorageContextAndQueryException("Невозможно вычислить произведение - нечисловые множители");
			}
			case "разность":
			{
				Object umensh = evaluateTerm(valueOfTerm.getDirectSuccessor("уменьшаемое").getDirectSuccessors()[0]);
				Object vychit = evaluateTerm(valueOfTerm.getDirectSuccessor("вычитаемое").getDirectSuccessors()[0]);
				// Mixed operands are promoted to double, e.g. 5L − 1.5 = 3.5; only two Longs keep
				// a long result.
				if (umensh instanceof Long && vychit instanceof Long)
					return (Long)umensh - (Long)vychit;
				else if (umensh instanceof  Double && vychit instanceof Double)
					return (Double)umensh - (Double)vychit;
				else if  (umensh instanceof Double && vychit instanceof Long)
					return (Double)umensh - (Long)vychit;
				else if (umensh instanceof Long && vychit instanceof Double)
					return (Long)umensh - (Double)vychit;
				else
					throw new StorageContextAndQueryException("Невозможно вычислить разность - нечисловые или несовпадающие по типу уменьшаемое и вычитаемое");
			}
			case "частное":
			{
				Object delimoe = evaluateTerm(valueOfTerm.getDirectSuccessor("делимое").getDirectSuccessors()[0]);
				Object delitel = evaluateTerm(valueOfTerm.getDirectSuccessor("делитель").getDirectSuccessors()[0]);
				// Two Longs use integer division, which truncates toward zero, e.g. 7/2 = 3 and
				// −7/2 = −3; a Long divisor of zero throws ArithmeticException, while a Double
				// division gives Infinity or NaN.
				if (delimoe instanceof Long && delitel instanceof Long)
					return (Long)delimoe / (Long)delitel;
				else if (delimoe instanceof  Double && delitel instanceof Double)
					return (Double)delimoe / (Double)delitel;
				else if  (delimoe instanceof Long && delitel instanceof Double)
					return (Long)delimoe / (Double)delitel;
				else if (delimoe instanceof Double && delitel instanceof Long)
					return (Double)delimoe / (Long)delitel;
				else
					throw new StorageContextAndQueryException("Невозможно вычислить частное - нечисловые или несовпадающие по типу делимое и делитель");
			}
			case "возведение в степень":
			{
				Object osnovanie = evaluateTerm(valueOfTerm.getDirectSuccessor("основание").getDirectSuccessors()[0]);
				Object pokazatel = evaluateTerm(valueOfTerm.getDirectSuccessor("показатель").getDirectSuccessors()[0]);
				// Math.pow always returns a double, so 2 raised to 3 gives 8.0 even for Long
				// operands.
				if (osnovanie instanceof Long && pokazatel instanceof Long)
					return Math.pow((Long)osnovanie, (Long)pokazatel);
				else if (osnovanie instanceof  Double && pokazatel instanceof Double)
					return Math.pow((Double)osnovanie, (Double)pokazatel);
				else if  (osnovanie instanceof Double && pokazatel instanceof Long)
					return Math.pow((Double)osnovanie, (Long)pokazatel);
				else if (osnovanie instanceof Long && pokazatel instanceof Double)
					return Math.pow((Long)osnovanie, (Double)pokazatel);
				else
					throw new StorageContextAndQueryException("Невозможно выполнить возведение в степень - нечисловые или несовпадающие по типу основание и показатель");
			}
			case "натуральный логарифм":
			{
				Object chisloLn = evaluateTerm(valueOfTerm.getDirectSuccessors()[0]);
				// The result is always a double; Math.log gives −Infinity for 0 and NaN for
				// negative arguments.
				if (chisloLn instanceof Long)
					return Math.log((Long)chisloLn);
				else if (chisloLn instanceof  Double)
					return Math.log((Double)chisloLn);
				else
					throw new StorageContextAndQueryException("Невозможно вычислить натуральный логарифм - нечисловой аргумент");
			}
			case "десятичный логарифм":
			{
				Object chisloL10 = evaluateTerm(valueOfTerm.getDirectSuccessors()[0]);
				// Base-10 logarithm with the same zero and negative cases as the natural
				// logarithm.
				if (chisloL10 instanceof Long)
					return Math.log10((Long)chisloL10);
				else if (chisloL10 instanceof Double)
					return Math.log10((Double)chisloL10);
				else
					throw new StorageContextAndQueryException("Невозможно вычислить десятичный логарифм - нечисловой аргумент");
			}
			case "логарифм":
			{
				// The base comes from the successor with meta "основание", and the argument is the
				// "терм-число" child itself; the result is ln(x)/ln(b), e.g. base 2 and argument 8
				// give about 3.0.
				Object chisloOsnovanie = evaluateTerm(valueOfTerm.getDirectSuccessorByMeta("основание").getDirectSuccessors()[0]);
				Object chisloLog = evaluateTerm(valueOfTerm.getDirectSuccessor("терм-число"));
				if (chisloLog instanceof Long && chisloOsnovanie instanceof Long)
					return Math.log((Long)chisloLog) / Math.log((Long)chisloOsnovanie);
				else if (chisloLog instanceof Long && chisloOsnovanie instanceof Double)
					return Math.log((Long)chisloLog) / Math.log((Double)chisloOsnovanie);
				else if (chisloLog instanceof Double && chisloOsnovanie instanceof Long)
					return Math.log((Double)chisloLog) / Math.log((Long)chisloOsnovanie);
				else if (chisloLog instanceof Double && chisloOsnovanie instanceof Double)
					return Math.log((Double)chisloLog) / Math.log((Double)chisloOsnovanie);
				else
					throw new StorageContextAndQueryException("Невозможно вычислить логарифм - нечисловые основание и/или фргумент");
			}
			case "абсолютная величина":
			{
				// The absolute value keeps the operand's type, Long or Double.
				Object chislo = evaluateTerm(valueOfTerm.getDirectSuccessors()[0]);
				if (chislo instanceof Long)
					return Math.abs((Long)chislo);
				else if (chislo instanceof  Double)
					return Math.abs((Double)chislo);
				else
					throw new StorageContextAndQueryException("Невозможно вычислить абсолютную величину - нечисловое значение");
			}
			case "йота-оператор":
			{
				// Every value of the range is tested, and the single satisfying value is returned;
				// zero matches (including an empty range) or several matches throw, and the
				// message reports the count.
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				int counter = 0;
				Object successVarValue = null;
				for (Object varValue : varRange)
				{
					varsValues.put(var.getId(), varValue);
					if (checkFormula(valueOfTerm.getDirectSuccessor("формула").getDirectSuccessors()[0]))
					{
						counter++;
						successVarValue = varValue;
					}
				}
				varsValues.remove(var.getId());
				if (counter == 1)
					return successVarValue;
				else
					throw new StorageContextAndQueryException("Ошибка при вычислении йота-оператора: число удовлетворительных значений = " + counter);
			}
			// Filters the range: values for which the body holds are returned in range order, with
			// duplicates kept.
			case "квантор интенсиональности":
			{
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				List<Object> successVarValues = new ArrayList<>();
				for (Object varValue : varRange)
				{
					varsValues.put(var.getId(), varValue);
					if (checkFormula(valueOfTerm.getDirectSuccessor("формула").getDirectSuccessors()[0]))
					{
						successVarValues.add(varValue);
					}
				}
				varsValues.remove(var.getId());
				return successVarValues;
			}
			// Union of the sets the "терм-множество" child yields for each binding; unlike the
			// binary union, the type check applies to every element, not only the first.
			case "квантор объединения":
			{
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				List<Object> unitedValues = new ArrayList<>();
				Class<?> typeOfSetElems_UniteKv = null;
				for (Object varValue : varRange)
				{
					// The snapshot is taken before each binding, so a value can cancel at most one
					// occurrence from earlier bindings, and a value repeated inside one subset is
					// added again once its snapshot copy is used.
					List<Object> tempResults = new ArrayList<>(unitedValues); // копируем вторично - меняем копию
					varsValues.put(var.getId(), varValue);
					List<Object> subListedValues = new ArrayList<>((Collection<?>) evaluateTerm(valueOfTerm.getDirectSuccessor("терм-множество")));
					for (Object subListedValue : subListedValues)
					{
						Class<?> currSetElemsType = subListedValue.getClass();
						if (typeOfSetElems_UniteKv == null)
							typeOfSetElems_UniteKv = currSetElemsType;
						else if (typeOfSetElems_UniteKv != currSetElemsType)
							throw new StorageContextAndQueryException("Тип элементов добавляемого в объединение множества (" + currSetElemsType + ") отличается от типа элементов исходного множества (" + typeOfSetElems_UniteKv + ")");
						if (!tempResults.remove(subListedValue)) // если очередного значения не было в результате - добавляем его в результаты
							unitedValues.add(subListedValue);
					}
				}
				varsValues.remove(var.getId());
				return unitedValues;
			}
			case "квантор пересечения":
			{
				// An empty range gives an empty set; the subset of the first value seeds the
				// result, and an empty subset returns at once.
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				if (varRange.size() == 0)
					return new ArrayList<Object>();
				varsValues.put(var.getId(), varRange.get(0));
				List<Object> crossedValues = new ArrayList<>((Collection<?>) evaluateTerm(valueOfTerm.getDirectSuccessor("терм-множество")));
				if (crossedValues.size() == 0)
					return crossedValues;
				Class<?> typeOfSetElems_IntersKv = crossedValues.get(0).getClass();
				for (int varValueCounter = 1; varValueCounter < varRange.size(); varValueCounter++)
				{
					varsValues.put(var.getId(), varRange.get(varValueCounter));
					List<Object> subListedValues = new ArrayList<>((Collection<?>) evaluateTerm(valueOfTerm.getDirectSuccessor("терм-множество")));
					if (subListedValues.size() == 0)
					{
						varsValues.remove(var.getId());
						return subListedValues;
					}
					Class<?> currSetElemsType = subListedValues.get(0).getClass();
					if (typeOfSetElems_IntersKv != currSetElemsType)
						throw new StorageContextAndQueryException("Тип элементов вновь пересекаемого множества (" + currSetElemsType + ") отличается от типа элементов исходного множества (" + typeOfSetElems_IntersKv + ")");
					// The same rule as the binary intersection: each new value keeps one matching
					// occurrence, so multiplicities shrink to the smallest seen.
					List<Object> newCrossedValues = new ArrayList<>();
					for (Object newValue : subListedValues)
						if (crossedValues.remove(newValue))
							newCrossedValues.add(newValue);
					crossedValues = newCrossedValues;
				}
				varsValues.remove(var.getId());
				return crossedValues;
			}
			case "квантор суммирования":
			{
				// Long values add into summLong and Double values into summDouble; the long total
				// is returned when at least one Long value was seen, otherwise the double total,
				// so an empty range gives 0.0.
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				long summLong = 0;
				double summDouble = 0;
				boolean isLongSumm = false;
				for (Object varValue : varRange)
				{
					varsValues.put(var.getId(), varValue);
					Object subTermValue = evaluateTerm(valueOfTerm.getDirectSuccessor("терм-число"));
					if (subTermValue instanceof Long)
					{
						summLong += (Long)subTermValue;
						isLongSumm = true;
					}
					else if (subTermValue instanceof Double)
						summDouble += (Double)subTermValue;
					else
						throw new StorageContextAndQueryException("Ошибка при вычислении квантора суммирования - получено нечисловое значение: " + subTermValue);
				}
				varsValues.remove(var.getId());
				if (isLongSumm)
					return summLong;
				else
					return summDouble;
			}
			case "квантор умножения":
			{
				// Product form of the summing quantifier: an empty range gives 1.0, and a Long
				// value anywhere makes the long product the result.
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				long multLong = 1;
				double multDouble = 1;
				boolean isLongMult = false;
				for (Object varValue : varRange)
				{
					varsValues.put(var.getId(), varValue);
					Object subTermValue = evaluateTerm(valueOfTerm.getDirectSuccessor("терм-число"));
					if (subTermValue instanceof Long)
					{
						multLong *= (Long)subTermValue;
						isLongMult = true;
					}
					else if (subTermValue instanceof Double)
						multDouble *= (Double)subTermValue;
					else
						throw new StorageContextAndQueryException("Ошибка при вычислении квантора умножения - получено нечисловое значение: " + subTermValue);
				}
				varsValues.remove(var.getId());
				if (isLongMult)
					return multLong;
				else
					return multDouble;
			}
			case "квантор конкатенации":
			{
				// One term value is collected per binding in range order; an empty range throws
				// after the binding is removed.
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				List<Object> preConcatenatedSet = new ArrayList<>();
				for (Object varValue : varRange)
				{
					varsValues.put(var.getId(), varValue);
					preConcatenatedSet.add(evaluateTerm(valueOfTerm.getDirectSuccessor("терм")));
				}
				varsValues.remove(var.getId());
				if (preConcatenatedSet.size() == 0)
					throw new StorageContextAndQueryException("Пустое множество для конкатенации");
				// The first value picks String or Blob; later values are cast to that type, and
				// Blobs are joined with Bytes.concat into a new Blob named "blob.dat".
				if (preConcatenatedSet.get(0) instanceof String) {
					StringBuilder result = new StringBuilder();
					for (Object preConcatenatedVal : preConcatenatedSet)
						result.append((String)preConcatenatedVal);
					return result.toString();
				} else if (preConcatenatedSet.get(0) instanceof Blob) { //проверим только первый для эффективности
					byte[] result = new byte[0];
					for (Object preConcatenatedVal : preConcatenatedSet)
						result = Bytes.concat(result, ((Blob)preConcatenatedVal).getBytes());
					return new Blob("blob.dat", result);
				}
				else
					throw new StorageContextAndQueryException("Невозможно выполнить конкатенацию - неверный тип операндов");
			}
			case "квантор преобразования множества":
			{
				// Maps each range value to one term value, giving a list of the same length as the
				// range; a term that returns a List is rejected, so the result is never nested.
				IConceptInt var = valueOfTerm.getDirectSuccessorByMeta("переменная");
				long varId = var.getId();
				List<Object> varRange = new ArrayList<>((Collection<?>) evaluateTerm(var.getDirectSuccessors()[0]));
				varsRanges.put(varId, varRange);
				List<Object> modifiedSet = new ArrayList<Object>();
				for (Object varValue : varRange)
				{
					varsValues.put(var.getId(), varValue);
					Object subResult = evaluateTerm(valueOfTerm.getDirectSuccessor("терм"));
					if (subResult instanceof List)
						throw new StorageContextAndQueryException("Терм вернул множество элементов");
					modifiedSet.add(subResult);
				}
				varsValues.remove(var.getId());
				return modifiedSet;
			}
			case "условный терм":
			{
				// Two forms: without "выражение", each alternative carries its own condition; with
				// "выражение", that value is computed once and matched against each alternative's
				// "значение".
				IConceptInt expression = valueOfTerm.getDirectSuccessor("выражение");
				if (expression == null)
					for (IConceptInt alt : valueOfTerm.getDirectSuccessorsByMeta("альтернатива"))
					{
						IConceptInt condition = alt.getDirectSuccessor("условие").getDirectSuccessors()[0];
						// A condition node named "формула" is checked as a formula; any other node
						// is evaluated as a term.
						if ("формула".equals(condition.getName()))
						{
							if (checkFormula(condition.getDirectSuccessors()[0]))
								return evaluateTerm(alt.getDirectSuccessor("заключение").getDirectSuccessors()[0]);
						}
						else
						{
							Object vvv = evaluateTerm(condition.getDirectSuccessors()[0]);
							// Non-Boolean values, including null, count as not satisfied, and the
							// next alternative is tried.
							if ((vvv instanceof Boolean) && ((Boolean)vvv))
								return evaluateTerm(alt.getDirectSuccessor("заключение").getDirectSuccessors()[0]);
						}
					}
				else
				{
					Object expressionValue = evaluateTerm(expression.getDirectSuccessors()[0]);
					for (IConceptInt alt : valueOfTerm.getDirectSuccessorsByMeta("альтернатива"))
					{
						// Matching uses checkEquality, so concepts compare by is and other values
						// by equals; the first matching alternative wins.
						if (checkEquality(expressionValue, evaluateTerm(alt.getDirectSuccessor("условие").getDirectSuccessor("значение").getDirectSuccessors()[0])))
							return evaluateTerm(alt.getDirectSuccessor("заключение").getDirectSuccessors()[0]);
					}
				}
				// When no alternative matches, the "иначе" branch is used if present; otherwise
				// the term fails.
				IConceptInt elseExpression = valueOfTerm.getDirectSuccessor("иначе");
				if (elseExpression != null)
					return evaluateTerm(elseExpression.getDirectSuccessors()[0]);
				else
					throw new StorageContextAndQueryException("Не выполнено ни одно из условий и не указана ветка 'иначе'");
			}
			case "выражение и терм":
			{
				IConceptInt expr = valueOfTerm.getDirectSuccessor("выражение");
				// The value is stored under the id of the "выражение" concept before the body is
				// evaluated, so "выражение" terms inside the body whose value concept is that node
				// can read it.
				exprValues.put(expr.getId(), evaluateTerm(expr.getDirectSuccessors()[0]));
				return evaluateTerm(valueOfTerm.getDirectSuccessor("терм"));
			}
			// The lookup uses the id of the value concept and gives null when no "выражение и
			// терм" has stored a value for it yet.
			case "выражение":
				// в значении терма выражение будет непосредственное значение, которое в нем вычисляется
				return exprValues.get(valueOfTerm.getId());
			case "метка вершины":
				// A terminal-value concept yields its stored value and any other concept yields
				// its name; a non-concept result is an error.
				Object maybeConcept = evaluateTerm(valueOfTerm.getDirectSuccessors()[0]);
				if (maybeConcept instanceof IConcept) {
					IConceptInt c = (IConceptInt)maybeConcept;
					if (c.getType() == ConceptType.TERMINAL_VALUE)
						return c.getValue();
					else
						return c.getName();
				} else throw new StorageContextAndQueryException("Ошибка при получении метки вершины - получен объект " + maybeConcept);
			case "пустое множество":
				// A new mutable list is built on every evaluation, so callers may change it
				// freely.
				List<Object> emptySet = new ArrayList<Object>();
				return emptySet;
			case "целочисленная константа":
				// Constants return the concept's stored value unchanged, so its Java type (Long,
				// Double, String, Boolean, Date or Blob) is whatever the storage holds.
				return valueOfTerm.getValue();
			case "вещественная константа":
				return valueOfTerm.getValue();
			case "строковая константа":
				 return valueOfTerm.getValue(); 
			case "логическая константа":
				 return valueOfTerm.getValue();
			case "темпоральная константа":
				return valueOfTerm.getValue();
			case "двоичная константа":
				return valueOfTerm.getValue();
			case "текущий момент":
				// Each evaluation creates a new Date, so two uses inside one formula can differ by
				// some milliseconds.
				return new Date();
			case "вершина-оригинал":
				// Reads the vertex bound to the variable with the value concept's id and returns
				// its original concept; an unbound variable gives null and fails the call.
				return ((IConcept)varsValues.get(valueOfTerm.getId())).getOriginalConcept();
			case "конкатенация":
			{
				List<Object> subTermsValues = new ArrayList<Object>();
				// Each operand wraps its term as its first successor; the type rules match those
				// of the concatenation quantifier.
				for (IConceptInt operand : valueOfTerm.getDirectSuccessors())
				{
					subTermsValues.add(evaluateTerm(operand.getDirectSuccessors()[0]));
				}
				if (subTermsValues.size() == 0)
					throw new StorageContextAndQueryException("Невозможно выполнить конкатенацию - число операндов = 0");
				if (subTermsValues.get(0) instanceof String) {
					StringBuilder result = new StringBuilder();
					for (Object subTermsValue : subTermsValues)
						result.append((String)subTermsValue);
					return result.toString();
				} else if (subTermsValues.get(0) instanceof Blob) { //проверим только первый для эффективности
					byte[] result = new byte[0];
					for (Object subTermsValue : subTermsValues)
						result = Bytes.concat(result, ((Blob)subTermsValue).getBytes());
					return new Blob("blob.dat", result);
				}
				else
					throw new StorageContextAndQueryException("Невозможно выполнить конкатенацию - неверный тип операндов");
			}
			case "параметр":
				// The parameter name is the value concept's stored value, and the value is read
				// from the child with that name under "фактические параметры" / "данные" of the
				// execution.
				String paramName = (String) valueOfTerm.getValue();
				if (queryExecutionHead != null)
					return getParamValue(queryExecutionHead.getDirectSuccessor("фактические параметры").getDirectSuccessor("данные").getDirectSuccessor(paramName).getDirectSuccessors()[0]);
				else
					throw new StorageContextAndQueryException("Невозможно извлечь значение параметра '" + paramName + "', так как не задано выполнение запроса");
			case "область возможных значений переменной":
				// The range stored by the most recent binder of that variable is returned, even
				// after the binder has ended, or null if the variable was never bound.
				return (List<Object>)varsRanges.get(valueOfTerm.getDirectSuccessors()[0].getId());
			// Fixed numeric constants are returned as Doubles; "τ" is 2π, about 6.2832.
			case "π":
				return Math.PI;
			case "τ":
				return Math.PI * 2;
			case "e":
				return Math.E;
			// Infinities are Doubles, and interval membership treats them as unbounded sides.
			case "∞":
				return Double.POSITIVE_INFINITY;
			case "-∞":
				return Double.NEGATIVE_INFINITY;
			case "все вершины":
				// "область выбора" selects a linked resource as in meta-path terms, otherwise
				// irs[0]; the result is a fixed-size list view, which the set operations here copy
				// before changing.
				IConceptInt range = valueOfTerm.getDirectSuccessorByMeta("область выбора");
				IInforesourceInt returnConceptsIr;
				if (range != null)
					returnConceptsIr = (IInforesourceInt) queryExecutionHead.getDirectSuccessor("фактические параметры").getDirectSuccessor("инфоресурсы").getDirectSuccessor(range.getValue()).getDirectSuccessors()[0].getInforesource();
				else
					returnConceptsIr = irs[0];
				return Arrays.asList(returnConceptsIr.getAllConcepts());
			case "результат выполнения внешнего запроса":
					IConceptInt address = valueOfTerm.getDirectSuccessorByMeta("адрес");
					String addressStr;
					if ((address == null) || ("".equals(addressStr = ((String)address.getValue()).trim())) || !addressStr.toLowerCase().startsWith("http"))
						throw new StorageContextAndQueryException("Не задан (или неверно задан) адрес");
					Map<String, String> params = new HashMap<>();
					// Each successor with meta "параметр" is evaluated, but only "терм-число"
					// values (through toString) and "терм-строка" values are sent, under the
					// parameter concept's name; other values are evaluated and then dropped.
					for (IConceptInt postParamName : valueOfTerm.getDirectSuccessorsByMeta("параметр"))
					{
						IConceptInt paramValueTerm = postParamName.getDirectSuccessors()[0];
						Object paramValue = evaluateTerm(paramValueTerm);
						switch (paramValueTerm.getName()) {
							case "терм-число":
								params.put(postParamName.getName(), paramValue.toString());
								break;
							case "терм-строка":
								params.put(postParamName.getName(), (String)paramValue);
								break;
							default:
								break;
						}
					}
					HttpRequester.HTTPreply results;
					try {
						results = HttpRequester.executeHttpRequest(addressStr, params, new HashMap<>(), true);
					} catch (Exception ex) {
						throw new StorageContextAndQueryException("Не удалось выполнить внешний запрос: " + ex.getMessage());
					}
					// The response body is returned as text through toStringUTF8 unless a
					// "двоичный ответ" successor is present, in which case the raw data object is
					// returned.
					if (valueOfTerm.getDirectSuccessorByMeta("двоичный ответ") == null)
						return results.data.toStringUTF8();
					else
						return results.data;
			case "строковое представление":
				// Converts any evaluated value to its text form with DataConverter.
				return DataConverter.getStringedValue(evaluateTerm(valueOfTerm.getDirectSuccessors()[0]));
			default:
				// The message names the unknown term kind and gives the term's path from the root.
				throw new StorageContextAndQueryException("Неизвестный тип терма - " + termTypeName + " (путь к терму: " + InforesourcePathes.getPathFromRoot(term, true) + ")");
		}
	}
	
	
	
	/**
	 * Returns false for an empty list; otherwise the element must have exactly the class of the
	 * list's first element (so 2L against [2.0] throws), and concepts are matched by is, other
	 * values by List.contains, which uses equals.
	 */
	private boolean elemInSet(Object elem, List lst, IConcept formulaHead) throws StorageException
	{
		if (lst instanceof List && lst.size() == 0)
			return false;
		if (elem.getClass() == lst.get(0).getClass())
		{
			if (elem instanceof IConcept)
			{
				for (Object c : lst.toArray())
				{
					if (((IConcept)c).is((IConcept)elem))
						return true;
				}
				return false;
			}
			else
				return lst.contains(elem);
		}
		else
			throw new StorageContextAndQueryException("Несовместимые типы данных для формулы - " + formulaHead.getName() + " (путь к данным: " + InforesourcePathes.getPathFromRoot(formulaHead, true) + ")");
	}
	
	
	/**
	 * Scans every relation of the resource and collects the end of each relation whose meta end is
	 * the given meta concept; a concept with several such incoming relations is collected once per
	 * relation.
	 */
	private List<IConceptInt> gatherGenerations(IConceptInt metaConcept, IInforesourceInt ir) throws StorageException
	{
		List<IConceptInt> gatheredGenerations = new ArrayList<>();
		for (IRelationInt r : ir.getAllRelations())
		{
			if (r.getMetaRelationEnd().is(metaConcept))
				gatheredGenerations.add((IConceptInt)r.getEnd());
		}
		return gatheredGenerations;
	}
	
	/**
	 * Рекурсивный сбор подходящих под путь подэлементов текущих элементов
	 */
	private List<IConceptInt> gatherSubElems(List<IConceptInt> currentSet, Set<Long> passedConceptIds, IConceptInt pathContinueHead, long pathContinuePosition, IConceptInt pathEndHead, long pathEndPosition, boolean singleNeighbour) throws StorageException
	{
		// Walks in phases: continuation steps "1", "2" and so on, then end step "1" as a deep
		// search, then end steps "2", "3" and so on as single hops; it returns the current set
		// when no next step exists, and the visited ids are shared by all phases, so a vertex is
		// returned at most once and never reached again.
		IConceptInt newStep;
		// Step children are looked up by their position written as a decimal string, so the steps
		// must be numbered 1, 2 and so on without gaps.
		if (pathContinueHead != null && ((newStep = pathContinueHead.getDirectSuccessor(Long.toString(pathContinuePosition))) != null))
		{
			List<IConceptInt> newSet = new ArrayList<>();
			for (IConceptInt cElem : currentSet)
			{
				IConceptInt[] newAdjacentVertices;
				IConcept newMeta = newStep.getDirectSuccessorByMeta("Язык ИРУО");
				// A step with a successor named or valued "вверх" moves to direct predecessors
				// with the step's meta; otherwise it moves to direct successors.
				if (newStep.hasDirectSuccessorWithNameOrValue("вверх"))
				{
					newAdjacentVertices = cElem.getDirectPredecessorsByMeta(newMeta);
					// With singleNeighbour every current vertex needs exactly one neighbour, and
					// this is checked before visited vertices are filtered out.
					if (singleNeighbour)
					{
						if (newAdjacentVertices.length > 1)
							throw new StorageContextAndQueryException("Обнаружен не единственный прямой предок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
						if (newAdjacentVertices.length == 0)
							throw new StorageContextAndQueryException("Не обнаружен единственный прямой предок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
					}
				}
				else
				{
					newAdjacentVertices = cElem.getDirectSuccessorsByMeta(newMeta);
					if (singleNeighbour)
					{
						if (newAdjacentVertices.length > 1)
							throw new StorageContextAndQueryException("Обнаружен не единственный прямой потомок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
						if (newAdjacentVertices.length == 0)
							throw new StorageContextAndQueryException("Не обнаружен единственный прямой потомок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
					}
				}
				for (IConceptInt newAdjacentVertex : newAdjacentVertices)
				{
					long newAdjacentVertexId = newAdjacentVertex.getId();
					// A neighbour already visited in any earlier step or start set is dropped,
					// e.g. stepping "вверх" back to the start vertex yields nothing.
					if (!passedConceptIds.contains(newAdjacentVertexId))
					{
						passedConceptIds.add(newAdjacentVertexId);
						newSet.add(newAdjacentVertex);
					}
				}
			}
			// The next continuation position is tried with the new set; the end positions stay
			// unchanged.
			return gatherSubElems(newSet, passedConceptIds, pathContinueHead, pathContinuePosition + 1, pathEndHead, pathEndPosition, singleNeighbour);
		}
		else
		{
			// End step 1 is handled differently from the other steps: it collects all matching
			// descendants at any depth, not just direct neighbours.
			if (pathEndHead != null && pathEndPosition == 1)
			{
				List<IConceptInt> newSet = new ArrayList<>();
				for (IConceptInt cElem : currentSet)
				{
					// Each vertex searches with its own copy of the visited ids, so one vertex's
					// search does not hide shared descendants from another; the results are then
					// filtered against the shared set.
					Set<Long> newPassedConceptIds = new HashSet<>(passedConceptIds);
					// The meta of this step is the first successor of end child "1", not its
					// successor with meta "Язык ИРУО" as in single-hop steps.
					IConceptInt endMeta1 = pathEndHead.getDirectSuccessor("1").getDirectSuccessors()[0];
					List<IConceptInt> newChildren = gatherSubElemsDeep(cElem, endMeta1, newPassedConceptIds);
					if (singleNeighbour)
					{
						if (newChildren.size() > 1)
							throw new StorageContextAndQueryException("Обнаружен не единственный потомок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(endMeta1));
						if (newChildren.size() == 0)
							throw new StorageContextAndQueryException("Не обнаружен единственный потомок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(endMeta1));
					}
					for (IConceptInt newChild : newChildren)
					{
						long newChildId = newChild.getId();
						if (!passedConceptIds.contains(newChildId))
						{
							passedConceptIds.add(newChildId);
							newSet.add(newChild);
						}
					}
				}
				// Continues with end position 2; the continuation position is left where the
				// continuation phase ended.
				return gatherSubElems(newSet, passedConceptIds, pathContinueHead, pathContinuePosition, pathEndHead, pathEndPosition + 1, singleNeighbour);
			}
			else
			{
				IConceptInt newStep1;
				// End steps after the first are single hops, with the same "вверх" and
				// singleNeighbour rules as continuation steps.
				if (pathEndHead != null && ((newStep1 = pathEndHead.getDirectSuccessor(Long.toString(pathEndPosition))) != null))
				{
					List<IConceptInt> newSet = new ArrayList<>();
					for (IConceptInt cElem : currentSet)
					{
						IConceptInt[] newAdjacentVertices;
						IConceptInt newMeta = newStep1.getDirectSuccessorByMeta("Язык ИРУО");
						if (newStep1.hasDirectSuccessorWithNameOrValue("вверх"))
						{
							newAdjacentVertices = cElem.getDirectPredecessorsByMeta(newMeta);
							if (singleNeighbour)
							{
								if (newAdjacentVertices.length > 1)
									throw new StorageContextAndQueryException("Обнаружен не единственный прямой предок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
								if (newAdjacentVertices.length == 0)
									throw new StorageContextAndQueryException("Не обнаружен единственный прямой предок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
							}
						}
						else
						{
							newAdjacentVertices = cElem.getDirectSuccessorsByMeta(newMeta);
							if (singleNeighbour)
							{
								if (newAdjacentVertices.length > 1)
									throw new StorageContextAndQueryException("Обнаружен не единственный прямой потомок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
								if (newAdjacentVertices.length == 0)
									throw new StorageContextAndQueryException("Не обнаружен единственный прямой потомок у вершины " + DataConverter.getConceptNameOrStringedValue(cElem) + " с мета-понятием " + DataConverter.getConceptNameOrStringedValue(newMeta));
							}
						}
						for (IConceptInt newAdjacentVertex : newAdjacentVertices)
						{
							long newAdjacentVertexId = newAdjacentVertex.getId();
							if (!passedConceptIds.contains(newAdjacentVertexId))
							{
								passedConceptIds.add(newAdjacentVertexId);
								newSet.add(newAdjacentVertex);
							}
						}
					}
					// Each end step advances only the end position; when no step with the next
					// number exists, the current set is the result.
					return gatherSubElems(newSet, passedConceptIds, pathContinueHead, pathContinuePosition, pathEndHead, pathEndPosition + 1, singleNeighbour);
				}
				else
					return currentSet;
			}
		}
	}
	
	/**
	 * Depth-first search over outgoing relations; each end is marked before the search descends
	 * into it, so cycles terminate, and the search also passes through vertices whose relation
	 * does not match the meta.
	 */
	private List<IConceptInt> gatherSubElemsDeep(IConceptInt cElem, IConceptInt meta, Set<Long> passedConceptIds2) throws StorageException
	{
		List<IConceptInt> newFoundland = new ArrayList<>();
		for (IRelationInt outRel : cElem.getOutcomingRelations()) {
			IConceptInt outEnd = (IConceptInt)outRel.getEnd();
			long outEndId = outEnd.getId();
			if (!passedConceptIds2.contains(outEndId)) {
				passedConceptIds2.add(outEndId);
				// A vertex is collected only through the relation that first reaches it; if it was
				// first reached through a non-matching relation, a later matching relation to it
				// is ignored.
				if (outRel.getMetaRelationEnd().is(meta))
					newFoundland.add(outEnd);
				newFoundland.addAll(gatherSubElemsDeep(outEnd, meta, passedConceptIds2));
			}
		}
		return newFoundland;
	}
	
	private Object getParamValue(IConceptInt paramValueConcept) throws StorageException
	{
		// The value kind is the name of the value concept's meta concept; scalar kinds return the
		// stored value as is.
		switch(paramValueConcept.getMetaConcept().getName())
		{
		case "строковое":
			return paramValueConcept.getValue();
		case "целое":
			return paramValueConcept.getValue();
		case "вещественное":
			return paramValueConcept.getValue();
		case "логическое":
			return paramValueConcept.getValue();
		case "дата и время":
			return paramValueConcept.getValue();
		case "бинарные данные":
			return paramValueConcept.getValue();
		case "множество":
			// A set parameter recurses into each successor, so nested sets become nested Lists;
			// any other meta returns the concept itself.
			List<Object> result = new ArrayList<Object>();
			for (IConceptInt sub : paramValueConcept.getDirectSuccessors())
				result.add(getParamValue(sub));
			return result;
		default:
			return paramValueConcept;
		}
	}


	/**
	 * Returns a traverser that accepts only the fund inforesource named by
	 * Names.QUERIES_STRUCTURE_FULL_NAME; the metaRelation argument is not consulted.
	 */
	public static ITraverser getQueryTraverser()
	{
		return new ITraverser()
		{

			@Override
			public boolean needToTraverse(IInforesource inforesource, IRelation metaRelation)
			{
				try
				{
					if ((inforesource.is(IacpaasToolboxImpl.get().fund().getInforesource(Names.QUERIES_STRUCTURE_FULL_NAME))))
						return true;
					else
						return false;
				}
				catch (StorageException e)
				{
					// A storage error while resolving the inforesource prints a stack trace and
					// counts as "do not traverse".
					e.printStackTrace();
					return false;
				}
			}
		};
	}
	
	
	/**
	 * Сравнение значений: вершины сравниваются через is, прочие значения - через equals
	 */
	private boolean checkEquality(Object leftPart, Object rightPart) throws StorageException {
		// Only two concepts are compared with is; a concept paired with any other value falls
		// through to equals.
		if (leftPart instanceof IConcept && rightPart instanceof IConcept)
			return ((IConcept)leftPart).is((IConcept)rightPart);
		else {
			boolean leftInf = false;
			boolean rightInf = false;
			if ((leftPart instanceof Double) && (Double.isInfinite((Double)leftPart)))
				leftInf = true;
			if ((rightPart instanceof Double) && (Double.isInfinite((Double)rightPart)))
				rightInf = true;
			
			// equals is type-sensitive, so Long 1 and Double 1.0 differ, while two Dates are equal
			// when they hold the same millisecond.
			return leftPart.equals(rightPart);
		}
	}
	
}
