/*
 * Parses a text against a context-free grammar with an Earley recognizer and then builds, from the
 * accepted derivation, a subgraph of storage concepts under a given parent concept. parse() first
 * runs BuildEarleySetSequence, which alternates PredictAndComplete over the current Earley set
 * with scan, a longest-match lexer steered by the lexeme kinds that set expects. Each shifted
 * token advances states into the next set and is recorded in terminalsTable. When a start-rule
 * completion is seen, buildFromState walks that derivation right to left and creates concepts
 * through meta-relations, using processSpecialConcept for special concepts. Terminal links it
 * cannot resolve yet are queued in postProcessDataList and retried after the walk. Position, line
 * and lexeme-match tables are instance state shared by scanning, error messages and graph
 * building.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import jregex.Matcher;
import jregex.Pattern;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.mas.aist.CFLanguage.CFGrammar.Elem;
import ru.taldelin.iacp.is.iacpaas.mas.aist.CFLanguage.CFGrammar.Rule;
import ru.taldelin.iacp.is.iacpaas.mas.aist.EarleySetSequence.EarleySet;
import ru.taldelin.iacp.is.iacpaas.mas.aist.EarleySetSequence.EarleySet.EarleyState;
import ru.taldelin.iacp.is.iacpaas.mas.aist.utils.AistHelper;
import ru.taldelin.iacp.is.iacpaas.storage.ConceptType;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelation;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.ValueType;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptGenerator;
import ru.taldelin.iacp.is.iacpaas.utils.DataConverter;
import ru.taldelin.iacp.is.iacpaas.utils.ParamChecker;

/**
 * Парсер, выполняющий разбор текста на КС-грамматике методом Эрли и производящий попутную генерацию семантического
 * графа.
 */
public class Parser {
	/**
	 * Trimmed input; currentPosition indexes into it and textLength is its length.
	 */
	private String text;
	private CFLanguage language;
	/**
	 * One Earley set per shifted token: set i holds the states reachable after i tokens, so a set
	 * index doubles as a token position.
	 */
	private EarleySetSequence EarleySetSequence;

	/**
	 * Offset of the next unread character; scan moves it past format symbols and then sets it to
	 * the end of the chosen lexeme.
	 */
	private int currentPosition;
	/**
	 * currentLine is 1-based, currentLineBeginPosition is the offset where that line starts, and
	 * currenLinePosition is the 1-based column used in error messages.
	 */
	private int currentLine;
	private int currentLineBeginPosition;
	private int currenLinePosition;
	/**
	 * Set by PredictAndComplete when the start symbol completes from set 0 and cleared on every
	 * shift, so at end of text it tells whether the consumed tokens form a whole sentence.
	 */
	private boolean isAllowedText;
	/**
	 * The set-0 state whose advance completed the start symbol; parse uses only its rule, whose
	 * right side it walks in full.
	 */
	private EarleyState finiteEarleyState;

	/**
	 * One compiled pattern per lexeme restriction type name; scan looks them up by the names
	 * String, Integer, Real and Id.
	 */
	private RegularLexemRestrictionPatterns regularPatterns;
	/**
	 * Per lexeme type, the longest prefix of the current token that the type's pattern matched in
	 * full during the last scan; empty when none.
	 */
	private Hashtable<String, String> strPrevMatchLexem;
	private HashMap<String, String> defaultPrevMatchValues;
	/**
	 * Per lexeme type, whether its pattern still matches a prefix of the growing token; scan keeps
	 * reading while any entry is true. The default maps reset both tables at the start of each
	 * scan.
	 */
	private Hashtable<String, Boolean> booleanLexemMatch;
	private HashMap<String, Boolean> defaultBooleanLexemMatch;

	private int textLength;
	/**
	 * Index of the last Earley set built, which equals the number of tokens shifted; parse starts
	 * the derivation walk there.
	 */
	private int tokenizedStringLength;

	private String subGraphRootLable;
	private String[] formatSymbols;

	/**
	 * Space-separated indices of the rules visited by buildFromState, in visit order; reset at the
	 * start of graph building.
	 */
	private String Derivation;

	/**
	 * Generator of the concept under which the subgraph is built; also the stop point when
	 * processSpecialConcept climbs ancestors.
	 */
	private IConceptGenerator subGraphRootParent;
	/**
	 * Optional existing root; when set, parse clears its outgoing relations and rebuilds its
	 * content instead of creating a new root.
	 */
	private IConceptGenerator subGraphRoot;
	/**
	 * The child most recently created directly under subGraphRootParent.
	 */
	private IConceptInt subGraphRootForDeletion;
	/**
	 * Per-name counters used by getUniqueNonterminalVertexName to suffix names as "name #n".
	 */
	private Hashtable<String, Integer> vertexCountersTable;

	/**
	 * Constants and identifiers keyed by the step at which they were shifted; buildFromState reads
	 * the token ending a span ending at set c as entry c-1.
	 */
	private TerminalsTable terminalsTable;
	private Hashtable<Elem, IConcept> terminalsConceptsTable;
	/**
	 * Completed states of enumerable rules in the current step whose repeat delimiter may restart
	 * the rule.
	 */
	private Vector<EarleyState> PredictabledCompletedStatesForRepeatition;

	private boolean isDebugging;

	/**
	 * Arguments of a processSpecialConcept call that returned null during the walk; parse replays
	 * them once the whole tree exists, when targets created later may be found.
	 */
	public class PostProcessData
	{
		IConceptGenerator conceptGenerator;
		IRelation metaRelation;
		IConceptInt specialConcept;
		String nameOrValue;

		PostProcessData(IConceptGenerator conceptGenerator, IRelation metaRelation, IConceptInt specialConcept, String nameOrValue)
		{
			this.conceptGenerator=conceptGenerator;
			this.metaRelation=metaRelation;
			this.specialConcept=specialConcept;
			this.nameOrValue=nameOrValue;
		}
	}

	private List<PostProcessData> postProcessDataList;

	/**
	 * Конструктор
	 *
	 * @param text                 текст для анализа. Не должен быть null.
	 * @param language             язык, с помощью которого осуществляется разбор.
	 * @param subGraphRootParent   Корневая вершина, к которой прикрепляется подграф, формируемый в результате разбора.
	 *                             Не должно быть null.
	 * @param subGraphRootLable    имя корневой вершины, которая должна быть создана в результате разбора.
	 * @param formatSymbolsVector  массив строк форматирования, пропускаемых между лексемами. Если null, используются
	 *                             пробел, табуляция и перевод строки.
	 * @throws StorkException      в случае возникновения логической ошибки
	 * @throws StorageException    в случае возникновения ошибки обращения к СД
	 */
	public Parser(String text, CFLanguage language, IConcept subGraphRootParent, String subGraphRootLable, String[] formatSymbolsVector) throws StorkException, StorageException {
		// Every table is created fresh here, so a Parser holds the state of one text only.
		EarleySetSequence = new EarleySetSequence();
		postProcessDataList=new ArrayList<>();

		currentLine = 1;
		currentLineBeginPosition = 0;
		currenLinePosition = 0;

		strPrevMatchLexem = new Hashtable<String, String>();
		isAllowedText = false;
		finiteEarleyState = null;
		tokenizedStringLength = 0;
		vertexCountersTable = new Hashtable<String, Integer>();
		terminalsTable = new TerminalsTable();
		terminalsConceptsTable = new Hashtable<Elem, IConcept>();
		PredictabledCompletedStatesForRepeatition = new Vector<EarleyState>();
		isDebugging = false;

		// Trims the text and resets the position; a null text fails here.
		this.setText(text);
		this.language = language;
		// The cast needs the concept to implement IConceptInt; a null parent is kept as null and
		// rejected later by parse.
		this.subGraphRootParent = subGraphRootParent != null ? ((IConceptInt)subGraphRootParent).getGenerator() : null;

		// A null label stays null; parse and the __DEF__ handling both treat null and empty as no
		// label.
		this.subGraphRootLable = (subGraphRootLable != null) ? subGraphRootLable.trim() : null;

		subGraphRootForDeletion = null;

		// The given separators are copied into a new array, so later changes to the caller's array
		// do not affect scanning.
		if (formatSymbolsVector != null) {
			int formatSymbolsArrayLength = formatSymbolsVector.length;
			formatSymbols = new String[formatSymbolsArrayLength];
			System.arraycopy(formatSymbolsVector, 0, formatSymbols, 0, formatSymbolsArrayLength);
		}
		else
		{
			// Default separators are space, tab and the value of the system property
			// lini.separator, falling back to "\r\n"; scan compares against the same lookup to
			// count lines.
			formatSymbols = new String[3];
			formatSymbols[0] = " ";
			formatSymbols[1] = "\t";
			formatSymbols[2] = System.getProperty("lini.separator", "\r\n");
		}

		regularPatterns = new RegularLexemRestrictionPatterns();
		// language must not be null here, because its lexemRestrictions is read directly.
		if (language.lexemRestrictions == null)
			throw new StorkException("Лексические ограничения пусты в initializeParser(String, CFLanguage, String[])");

		booleanLexemMatch = new Hashtable<String, Boolean>();
		defaultPrevMatchValues = new HashMap<String, String>();
		defaultBooleanLexemMatch = new HashMap<String, Boolean>();

		// Each restriction contributes a pattern, an empty previous match and a live flag under
		// its type name; the pattern flag value is passed as given.
		for (int i = 0; i < language.lexemRestrictions.size(); i++) {
			LexemRestrictions.LexemRestriction lexemRestriction = language.lexemRestrictions.getLexemRestriction(i);
			regularPatterns.addPattern(lexemRestriction.getLexemTypeName(),
					new Pattern(lexemRestriction.getRestriction(), 16));
			defaultPrevMatchValues.put(lexemRestriction.getLexemTypeName(), "");
			defaultBooleanLexemMatch.put(lexemRestriction.getLexemTypeName(), Boolean.TRUE);
			booleanLexemMatch.put(lexemRestriction.getLexemTypeName(), Boolean.TRUE);
		}

		// Concrete syntax has no pattern but uses the same tables, so the loop in scan also waits
		// on it.
		defaultPrevMatchValues.put("concreteSyntax", "");
		defaultBooleanLexemMatch.put("concreteSyntax", Boolean.TRUE);
		booleanLexemMatch.put("concreteSyntax", Boolean.TRUE);
	}

	private void setText(String text) {
		this.text = text.trim();

		currentPosition = 0;
		textLength = this.text.length();
	}

	public void setSubGraphRoot(IConcept subGraphRoot) throws StorageException {
		this.subGraphRoot = subGraphRoot != null? ((IConceptInt)subGraphRoot).getGenerator(): null;
	}

	public IConceptInt getSubGraphRootForDeletion()
	{
		return subGraphRootForDeletion;
	}

	public void setDebugging(boolean isDebugging) {
		this.isDebugging = isDebugging;
	}

	/**
	 * Builds the Earley sets one token at a time. Each step closes the current set, asks scan for
	 * the longest lexeme of the expected kinds and shifts matching states into the next set.
	 * Errors come back as MethodResult(true, message, null) and success as MethodResult(false,
	 * null, message). Any exception is turned into an error result.
	 */
	private MethodResult BuildEarleySetSequence() {
		PredictabledCompletedStatesForRepeatition = new Vector<EarleyState>();

		EarleySet earlyeSet;

		boolean stop = false;
		boolean stopFindRepeatDelimeter;
		int iStep = 0;

		try
		{
			// Seeds set 0 with grammar rule 0, dot at 0 and parent pointer 0; rule 0 is never
			// predicted again because PredictAndComplete starts predicting at rule 1.
			EarleySetSequence.addEarleyState(0, new EarleyState(language.grammar.getRule(0), 0, 0));

			while (!stop)
			{
				// Repeat candidates belong to one step only, so they are cleared before each
				// closure.
				PredictabledCompletedStatesForRepeatition = new Vector<EarleyState>();

				tokenizedStringLength = iStep;

				// predictedNonterminals keeps a nonterminal from being predicted twice in the same
				// set; dottedTerminalEarleyState collects the states waiting on a terminal, which
				// are the shift candidates.
				Hashtable<String, Integer> predictedNonterminals = new Hashtable<String, Integer>();
				Vector<EarleyState> dottedTerminalEarleyState = new Vector<EarleyState>();

				TerminalMatch terminalMatch = new TerminalMatch();

				earlyeSet = EarleySetSequence.getEarleySet(iStep);
				Vector<String> repeatDelimeters = new Vector<String>();

				// Closure from the first state of the set; PredictAndComplete also fills
				// terminalMatch with the lexeme kinds and concrete syntax elements the set
				// expects.
				PredictAndComplete(earlyeSet, iStep, 0, repeatDelimeters, predictedNonterminals,
						dottedTerminalEarleyState, terminalMatch);

				// When nothing is expected, the parse ends with success if the text is used up and
				// fails with a position message otherwise.
				boolean lex = terminalMatch.getLexemTypeExpected("Constant");
				lex = lex || terminalMatch.getLexemTypeExpected("Id");
				lex = lex || terminalMatch.getLexemTypeExpected("concreteSyntax");
				if (!lex) {
					if (currentPosition >= textLength) {
						break;
					} else {
						return new MethodResult(true, "В соответствии с синтаксическими ограничениями входного языка в входном тексте, начиная с " + currenLinePosition + "-го " +
								"символа в " + currentLine + "-й строке, " + " не может быть больше символов."
								, null);
					}
				}

				// Repeat-delimiter loop: a concrete syntax token equal to the delimiter of a
				// completed enumerable rule restarts that rule in the same set and does not open a
				// new set, so scanning goes on. Any other token ends the loop and is shifted.
				stopFindRepeatDelimeter = false;
				while (!stopFindRepeatDelimeter) {
					ScanInfo scanInfo = scan(terminalMatch);
					// A null token means no lexeme of an expected kind was found: at end of text
					// this is success when isAllowedText holds, otherwise a message listing the
					// expected kinds.
					if (scanInfo.Token == null) {
						if (scanInfo.isEOF)
						{
							if (isAllowedText)
							{
								return new MethodResult(false, null, "Синтаксический разбор завершен");
							}
							else
							{
								String strExpected = "Неожиданный конец текста в строке " + currentLine + " в позиции " + (currentPosition - currentLineBeginPosition + 1) + ". " +
										"Следующие элементы ожидались, но не были найдены:" + "\n";

								if (terminalMatch.getLexemTypeExpected("Constant")) strExpected += "константа" + "\n";

								if (terminalMatch.getLexemTypeExpected("Id")) strExpected += "идентификатор" + "\n";

								if (terminalMatch.getLexemTypeExpected("concreteSyntax"))
								{
									int expectedDelimetersCount;
									expectedDelimetersCount = terminalMatch.getConcreteSyntaxElementsCount();

									if (expectedDelimetersCount > 0)
									{
										strExpected += "элемент конкретного синтаксиса " + "'" + terminalMatch.getConcreteSyntaxElement(0) + "'";

										for (int dc = 1; dc < expectedDelimetersCount; dc++)
											strExpected += "\nэлемент конкретного синтаксиса " + "'" + terminalMatch.getConcreteSyntaxElement(dc) + "'";
									}

									// Delimiters of completed enumerable rules that could still
									// repeat are listed as expected too.
									for (EarleyState state : PredictabledCompletedStatesForRepeatition)
									{
										strExpected += "\nэлемент конкретного синтаксиса " + "'" + state.rule.getRepeatDelimeter() + "'";
									}
								}// if (terminalMatch.getLexemTypeExpected("concreteSyntax"))

								return new MethodResult(true, strExpected, null);
							}// if (isAllowedText)
						}// if (scanInfo.isEOF)
						else
						{
							// Not at end of text and no lexeme matched: the message lists what the
							// set expected at this column.
							String strExpected = "Неожиданный символ обнаружен в строке " + currentLine + " в позиции " + currenLinePosition + ". " +
									"Следующие элементы ожидались, но не были найдены:" + "\n";

							if (terminalMatch.getLexemTypeExpected("Constant")) strExpected += "константа" + "\n";

							if (terminalMatch.getLexemTypeExpected("Id")) strExpected += "идентификатор" + "\n";

							if (terminalMatch.getLexemTypeExpected("concreteSyntax"))
							{
								int expecteddelimeterscount = terminalMatch.getConcreteSyntaxElementsCount();

								if (expecteddelimeterscount > 0)
								{
									strExpected += "элемент конкретного синтаксиса " + "'" + terminalMatch.getConcreteSyntaxElement(0) + "'";

									for (int dc = 1; dc < expecteddelimeterscount; dc++)
										strExpected += "\nэлемент конкретного синтаксиса " + "'" + terminalMatch.getConcreteSyntaxElement(dc) + "'";

									for (EarleyState state : PredictabledCompletedStatesForRepeatition)
									{
										strExpected += "\nэлемент конкретного синтаксиса " +
												"'" + state.rule.getRepeatDelimeter() + "'";
									}
								}// if (expecteddelimeterscount > 0)
							}// if (terminalMatch.getLexemTypeExpected("concreteSyntax"))
							return new MethodResult(true, strExpected, null);
						}// if (scanInfo.isEOF) ... else ...
					}// if (scanInfo.Token == null)
					else
					{
						// Token type 2 is concrete syntax; the check requires it to be one of the
						// repeat delimiters gathered in this step.
						if (scanInfo.Token.getType() == 2 && repeatDelimeters.contains(scanInfo.Token.getValue().toString()))
						{
							EarleyState earleyState;
							Vector<Integer> indices = new Vector<Integer>();

							for (int i = 0; i < PredictabledCompletedStatesForRepeatition.size(); i++)
							{
								earleyState = PredictabledCompletedStatesForRepeatition.get(i);
								if (earleyState.rule.getRepeatDelimeter().equals(scanInfo.Token.getValue()))
								{
									// For each completed enumerable state with this delimiter, its
									// rule is re-added at dot 0 with the same parent pointer (once
									// per left side), and the closure is rerun from the last state
									// of the set to extend the set.
									if (predictedNonterminals.get(earleyState.rule.getLeftSide().value) == null)
									{
										predictedNonterminals.put(earleyState.rule.getLeftSide().value, 1);
										earlyeSet.addEarleyState(new EarleyState(earleyState.rule, 0, earleyState.getParentPointer()));
									}// if (predictedNonterminals.get(earleyState.rule.getLeftSide().value) == null)

									PredictAndComplete(earlyeSet, iStep, EarleySetSequence.getEarleySet(iStep).size() - 1, repeatDelimeters,
											predictedNonterminals, dottedTerminalEarleyState, terminalMatch);
									indices.addElement(i);
								}
							}// for (int i = 0; i < PredictabledCompletedStatesForRepeatition.size(); i++)

							// Indices were collected in ascending order, so each removal shifts
							// later entries down by one; indexDelta corrects for that. Example:
							// indices [1, 3] remove entry 1, then entry 3-1=2.
							int indexDelta=0;
							for (int index : indices)
							{
								PredictabledCompletedStatesForRepeatition.remove(index-indexDelta);
								indexDelta++;
							}
							PredictabledCompletedStatesForRepeatition.trimToSize();
						}// if (scanInfo.Token.getType() == 2 && repeatDelimeters.contains(scanInfo.Token.getValue().toString()))
						else
						{
							stopFindRepeatDelimeter = true;
						} // if (scanInfo.Token.getType() == 2 && repeatDelimeters.contains(scanInfo.Token.getValue().toString())) ... else ...

						if (stopFindRepeatDelimeter)
						{
							boolean lexem_terminal_match = false;

							// The message names every awaited terminal, including matching ones,
							// but is returned only when no candidate accepts the token.
							String strError = "Неожиданный символ обнаружен в строке " + currentLine + " в позиции " + currenLinePosition + ". \n" +
									"Следующие элементы ожидались, но не были найдены:";

							for (EarleyState dottedTerminalState : dottedTerminalEarleyState)
							{
								strError = strError + "\n" + dottedTerminalState.rule.getRightSideElement(dottedTerminalState.getDotPosition()).value;

								Elem dottedElement = dottedTerminalState.rule.getRightSideElement(dottedTerminalState.getDotPosition());

								// Token type codes 0 (constant), 1 (identifier) and 2 (concrete
								// syntax) are the same codes as the element's terminalType.
								if (scanInfo.Token.getType() == dottedElement.terminalType)
								{
									// Any token reaching a candidate clears the accepting state,
									// so only completions after the last shift count.
									finiteEarleyState = null;

									switch (scanInfo.Token.getType())
									{
										case 0:
											// A constant is accepted when the element's relation
											// specifier is not a copy specifier and the constant
											// types agree, or when the token text equals the
											// element value.
											boolean isCopySp = RelationSpecifierType.isCopySp(dottedElement.getRelationSp());

											boolean isCompatibleTypes = scanInfo.Token.getConstantType() == dottedElement.getConstantType();

											// Если спецификатор отношения не является спецификатором копирования
											// и типы ограничений и констант совпадают
											// или совпадают значения лексем
											if((false == isCopySp && isCompatibleTypes) || scanInfo.Token.getValue().equals(dottedElement.value))
											{
												EarleyState newState = new EarleyState(dottedTerminalState.rule, dottedTerminalState.getDotPosition() + 1, dottedTerminalState.getParentPointer());
												EarleySetSequence.addEarleyState(iStep + 1, newState);
												lexem_terminal_match = true;
												isAllowedText = false;

												// The shifted constant is stored at this step with
												// the element's prototype name and concept id for
												// later graph building.
												Elem terminalConstElem = new Elem(1, scanInfo.Token.getType(), scanInfo.Token.getConstantType(), scanInfo.Token.getValue().toString(), dottedElement.getPrototypeName());
												terminalConstElem.setConceptId(dottedElement.getConceptId());
												terminalsTable.addTerminal(iStep, terminalConstElem);
											}
											break;
										case 1:
											// Identifiers are accepted by any identifier terminal
											// and stored at this step.
											EarleyState newState = new EarleyState(dottedTerminalState.rule, dottedTerminalState.getDotPosition() + 1, dottedTerminalState.getParentPointer());
											EarleySetSequence.addEarleyState(iStep + 1, newState);
											lexem_terminal_match = true;
											isAllowedText = false;
											terminalsTable.addTerminal(iStep,
													new Elem(1, scanInfo.Token.getType(), scanInfo.Token.getConstantType(), scanInfo.Token.getValue().toString(), dottedElement.getPrototypeName()));
											break;
										case 2:
											// Concrete syntax must match the element text exactly
											// and is not stored in terminalsTable.
											if (scanInfo.Token.getValue().equals(dottedElement.value))
											{
												EarleyState newStat = new EarleyState(dottedTerminalState.rule, dottedTerminalState.getDotPosition() + 1, dottedTerminalState.getParentPointer());
												EarleySetSequence.addEarleyState(iStep + 1, newStat);
												isAllowedText = false;
												lexem_terminal_match = true;
											}// if (scanInfo.Token.getValue().equals(dottedElement.value))
											break;
									}// switch (scanInfo.Token.getType())
								}// if (scanInfo.Token.getType() == dottedElement.terminalType)
							}// for (EarleyState dottedTerminalState : dottedTerminalEarleyState)

							if (isDebugging && lexem_terminal_match) System.out.println("лексема распознана: '" + scanInfo.Token.getValue() + "'");

							// No candidate accepted the token, so the collected message is
							// returned.
							if (!lexem_terminal_match) return new MethodResult(true, strError, null);
						}// if (stopFindRepeatDelimeter)
					} //if (Token == null) ...else...
				}// while (!stopFindRepeatDelimeter)

				// The states shifted above went into set iStep+1, which the next pass closes.
				iStep++;
			}// while (!stop)
		}// try
		catch(Exception e)
		{
			return new MethodResult(true, "Анализатор сгенерировал исключение: '" + e.getMessage() + "'", null);
		}
		// Reached only through the break taken when nothing more is expected and the text is used
		// up.
		return new MethodResult(false, null, "Синтаксический разбор завершен");
	}// BuildEarleySetSequence()

	// здесь образуем лексему
	private ScanInfo scan(TerminalMatch tmatch) throws StorkException {
		boolean stop;
		int iformat;
		stop = false;

		// Repeats until no format symbol starts at currentPosition; a symbol equal to the line
		// separator also advances the line counters.
		while (!stop) {
			for (iformat = 0; iformat < formatSymbols.length; iformat++) {
				// The length check keeps substring inside the text; a symbol that does not fit
				// counts as no match.
				if (currentPosition + formatSymbols[iformat].length() - 1 < textLength) {
					if (formatSymbols[iformat].equals(text.substring(currentPosition, currentPosition + formatSymbols[iformat].length()))) {
						if (formatSymbols[iformat].equals(System.getProperty("lini.separator", "\r\n"))) {
							currentLine++;
							currentLineBeginPosition = currentPosition + formatSymbols[iformat].length();
							currenLinePosition = 1;
						}

						currentPosition = currentPosition + formatSymbols[iformat].length();
						stop = false;
						break;
					}

					stop = true;
				} else {
					stop = true;
				}
			}
		}

		ScanInfo scanInfo = new ScanInfo();

		// The column is computed after skipping, so error messages point at the first non-format
		// character.
		currenLinePosition = currentPosition - currentLineBeginPosition + 1;
		// At end of text the result has isEOF set and no token.
		if (currentPosition >= textLength) {
			scanInfo.isEOF = true;
			return scanInfo;
		}

		// Reading more text is only meaningful when some kind is expected.
		if (!(tmatch.getLexemTypeExpected("concreteSyntax") || tmatch.getLexemTypeExpected("Id") || tmatch.getLexemTypeExpected("Constant")))
			throw new StorkException("Грамматика не допускает больше входных символов, но они присутствуют в Parser.parse()");

		// Every type starts each scan with an empty previous match and a live flag.
		strPrevMatchLexem.putAll(defaultPrevMatchValues);
		booleanLexemMatch.putAll(defaultBooleanLexemMatch);

		defaultPrevMatchValues.put("concreteSyntax", "");
		defaultBooleanLexemMatch.put("concreteSyntax", Boolean.TRUE);
		booleanLexemMatch.put("concreteSyntax", Boolean.TRUE);

		String curcheck = "concreteSyntax";
		// Kinds the grammar does not expect here are marked dead, so they neither keep the loop
		// running nor compete for the lexeme. Constant is split into the String, Integer and Real
		// types.
		if (!tmatch.getLexemTypeExpected(curcheck)) {
			booleanLexemMatch.remove(curcheck);
			booleanLexemMatch.put(curcheck, false);
		}

		curcheck = "Constant";

		if (!tmatch.getLexemTypeExpected(curcheck)) {
			booleanLexemMatch.remove("String");
			booleanLexemMatch.put("String", false);

			booleanLexemMatch.remove("Integer");
			booleanLexemMatch.put("Integer", false);

			booleanLexemMatch.remove("Real");
			booleanLexemMatch.put("Real", false);
		}

		curcheck = "Id";

		if (!tmatch.getLexemTypeExpected(curcheck)) {
			booleanLexemMatch.remove(curcheck);
			booleanLexemMatch.put(curcheck, false);
		}

		// strToken is the candidate being grown and strTokenPrev is the same candidate one
		// character shorter, the last string every live kind could still extend.
		String strToken = "";
		String strTokenPrev = "";
		boolean concreteSyntaxMatch = tmatch.getLexemTypeExpected("concreteSyntax");

		String strConcreteSyntaxLastMatch = "";

		boolean endOfFile = false;
		// Remembered so currentPosition can be reset to the start plus the winning length, undoing
		// the look-ahead.
		int tokenStartPosition = currentPosition;
		stop = false;

		while (!stop) {
			// Past the end there is no character to append: strToken becomes "\n" and endOfFile is
			// set, so the result reports isEOF even if a token was also found.
			if (currentPosition >= textLength) {
				strToken = "\n";
				endOfFile = true;
			} else {
				strToken += text.substring(currentPosition, currentPosition + 1);
			}

			// Concrete syntax dies once no expected element starts with the candidate; the shorter
			// string is kept if it equals a whole element.
			if ((tmatch.getLexemTypeExpected("concreteSyntax")) && concreteSyntaxMatch && !tmatch.matchConcretSyntaxPrefix(strToken)) {
				concreteSyntaxMatch = false;

				booleanLexemMatch.remove("concreteSyntax");
				booleanLexemMatch.put("concreteSyntax", false);

				if (tmatch.matchConcretSyntax(strTokenPrev))
					strConcreteSyntaxLastMatch = strTokenPrev;
			}// if ((tmatch.getLexemTypeExpected("concreteSyntax")) && concreteSyntaxMatch && !tmatch.matchConcretSyntaxPrefix(strToken))

			// Each constant sub-type follows the same rule: test the candidate as a prefix and, on
			// the first failure, mark the type dead and keep the shorter string if it is a full
			// match.
			if (tmatch.getLexemTypeExpected("Constant"))
			{
				if (getBooleanLexemMatchValue("String"))
				{
					Matcher matcher = regularPatterns.getPattern("String").matcher();
					matcher.setTarget(strToken);

					boolean matches = matcher.matchesPrefix();
					if (!matches) {
						booleanLexemMatch.remove("String");
						booleanLexemMatch.put("String", false);

						matcher.setTarget(strTokenPrev);

						if (matcher.matches())
							strPrevMatchLexem.put("String", strTokenPrev);
					}
				}

				if (getBooleanLexemMatchValue("Integer"))
				{
					Matcher matcher = regularPatterns.getPattern("Integer").matcher();
					matcher.setTarget(strToken);

					boolean matches = matcher.matchesPrefix();
					if (!matches) {
						booleanLexemMatch.remove("Integer");
						booleanLexemMatch.put("Integer", false);

						matcher.setTarget(strTokenPrev);

						if (matcher.matches())
							strPrevMatchLexem.put("Integer", strTokenPrev);
					}
				}

				if (getBooleanLexemMatchValue("Real"))
				{
					Matcher matcher = regularPatterns.getPattern("Real").matcher();
					matcher.setTarget(strToken);

					boolean matches = matcher.matchesPrefix();
					if (!matches) {
						booleanLexemMatch.remove("Real");
						booleanLexemMatch.put("Real", false);

						matcher = regularPatterns.getPattern("Real").matcher();
						matcher.setTarget(strTokenPrev);

						if (matcher.matches()) strPrevMatchLexem.put("Real", strTokenPrev);
					}
				}
			}// if (tmatch.getLexemTypeExpected("Constant"))

			// Identifiers use the same prefix-then-full-match test.
			if (tmatch.getLexemTypeExpected("Id") && getBooleanLexemMatchValue("Id"))
			{
				Matcher matcher = regularPatterns.getPattern("Id").matcher();
				matcher.setTarget(strToken);

				boolean matches = matcher.matchesPrefix();
				if (!matches) {
					booleanLexemMatch.remove("Id");
					booleanLexemMatch.put("Id", false);

					matcher.setTarget(strTokenPrev);

					if (matcher.matches())
						strPrevMatchLexem.put("Id", strTokenPrev);
				}
			}// if (tmatch.getLexemTypeExpected("Id") && getBooleanLexemMatchValue("Id"))

			// booleanLexemMatch also holds the concreteSyntax flag, so the loop stops only when
			// every expected kind has failed.
			boolean matchLexems = false;

			for (Enumeration<Boolean> enums = booleanLexemMatch.elements(); enums.hasMoreElements(); ) {
				Boolean bObj = enums.nextElement();
				matchLexems = matchLexems || bObj;
			}

			if (!matchLexems && !concreteSyntaxMatch) {
				stop = true;
			} else {
				// The candidate is still extendable, so it becomes the new previous string and one
				// more character is consumed.
				strTokenPrev = strToken;
				currentPosition += 1;
			}
		}// while(!stop)

		int prevMatchLexemCount = strPrevMatchLexem.size();
		int maxlexemlength = 0, lexlength, lextyperead = -1, curlextype, constType = -1;

		String lexeme;

		// Concrete syntax sets the baseline length; the other kinds below win only if strictly
		// longer.
		if (tmatch.getLexemTypeExpected("concreteSyntax"))
		{
			lexlength = strConcreteSyntaxLastMatch.length();

			if (lexlength > 0)
			{
				maxlexemlength = lexlength;
				lextyperead = 2;
			}
		}

		// Among constants String is taken first, then Integer and Real only if strictly longer.
		// Example: for "12" both Integer and Real keep length 2, so Integer wins with constType 1;
		// for "12.5" Real keeps 4 and Integer 2, so Real wins.
		if (tmatch.getLexemTypeExpected("Constant"))
		{
			lexeme = getStrPrevMatchLexemValue("String");
			lexlength = lexeme.length();

			if (lexlength > 0)
			{
				lexlength = lexeme.length();
				constType = 0;
			}

			lexeme = getStrPrevMatchLexemValue("Integer");
			curlextype = 1;

			if (lexeme.length() > lexlength)
			{
				lexlength = lexeme.length();
				constType = curlextype;
			}

			lexeme = getStrPrevMatchLexemValue("Real");
			curlextype = 2;

			if (lexeme.length() > lexlength) {
				lexlength = lexeme.length();
				constType = curlextype;
			}

			if (lexlength > maxlexemlength)
			{
				maxlexemlength = lexlength;
				lextyperead = 0;
			}
		}// if (tmatch.getLexemTypeExpected("Constant"))

		// An identifier wins only if strictly longer than both concrete syntax and constants.
		if (tmatch.getLexemTypeExpected("Id"))
		{
			lexeme = getStrPrevMatchLexemValue("Id");
			lexlength = lexeme.length();

			if (lexlength > maxlexemlength)
			{
				maxlexemlength = lexlength;
				lextyperead = 1;
			}
		}

		// lextyperead stays -1 when no kind kept a full match, leaving Token null.
		switch (lextyperead)
		{
			case 0:
				switch (constType)
				{
					case 0:
						scanInfo.Token = new Token(0, strPrevMatchLexem.get("String"), ValueType.STRING);
						break;
					case 1:
						scanInfo.Token = new Token(0, strPrevMatchLexem.get("Integer"), ValueType.INTEGER);
						break;
					case 2:
						scanInfo.Token = new Token(0, strPrevMatchLexem.get("Real"), ValueType.REAL);
						break;
					default:
						throw new StorkException("Константа распознана, но ее тип не может быть определен в ParserScan(TerminalMatch)");
				}
				break;
			case 1:
				scanInfo.Token = new Token(1, strPrevMatchLexem.get("Id"), null);
				break;
			case 2:
				scanInfo.Token = new Token(2, strConcreteSyntaxLastMatch, null);
				break;
		}

		// The loop read past the lexeme, so the position is set from its start. Example: start 10
		// and winning length 3 leave currentPosition at 13.
		if (scanInfo.Token != null)
			currentPosition = tokenStartPosition + maxlexemlength;

		if (endOfFile)
			scanInfo.isEOF = true;
		return scanInfo;
	}


	/**
	 * Метод, инициализирующий и запускающий таблицу синтаксического разбора.
	 *
	 * @return возвращает значение MethodResult, в соответствии с результатами синтаксического анализа или выполнения
	 * метода. В случае возникновения ошибки, в качестве аргумента error возвращается описание ошибки.
	 * @throws StorkException   в случае возникновения логической ошибки
	 * @throws StorageException в случае возникновения ошибки обращения к СД
	 */
	public MethodResult parse() throws StorkException, StorageException {
		// The text was trimmed in setText, so whitespace-only input counts as empty.
		if (text == null || text.equals(""))
			throw new StorkException("Не задан текст для анализа в Parser.parse()");
		else {
			if (language == null)
				throw new StorkException("Грамматика не задана в Parser.parse()");

			if (isDebugging)
				System.out.println(language.getGrammarRulesListing());

			MethodResult mr = BuildEarleySetSequence();
			if (mr.isError()) {
				return mr;
			}
			if (EarleySetSequence == null)
				throw new StorkException("Множество списков ситуаций Эрли пусто в Parser.parse()");

			// A successful Earley pass does not by itself leave an accepting state, so its absence
			// is reported separately.
			if (finiteEarleyState == null) {
				throw new StorkException("Ситуация, которая допускает входную строку, пуста в Parser.parse()");
			} else {
				Derivation = "";
				// Counters restart, so vertex names are numbered from 1 for each build.
				vertexCountersTable = new Hashtable<String, Integer>();

				if (isDebugging) {
					System.out.println(EarleySetSequence);
				}

				if (subGraphRootParent == null) {
					throw new StorkException("Не указана вершина, прямым потомком которой должна стать " +
							"корневая вершина формируемого подграфа, являющаяся вершиной-экземпляром " +
							"вершины '" + finiteEarleyState.rule.getRightSideElement(0).getValue() + "'");
				}
				// No existing root: the walk starts from the accepting rule under the parent,
				// which creates the root concept itself.
				if (this.subGraphRoot == null) {
					buildFromState(finiteEarleyState, tokenizedStringLength, subGraphRootParent);
				} else {
					// With an existing root, the walk starts from the state that derived the last
					// right-side element of the start rule and ends at the last set. Building into
					// the root directly keeps the root concept and replaces its content.
					Elem rightSideElement = finiteEarleyState.rule.getRightSideElement(finiteEarleyState.rule.getRightSideLength() - 1);

					EarleyState nextState = EarleySetSequence.getEarleyStateForNextRecursion(tokenizedStringLength, rightSideElement);
					IRelationInt[] outcomingRelations;

					// The relations are fetched again after each delete because deleting changes
					// the concept's relations.
					while ((outcomingRelations = ((IConceptInt)subGraphRoot).getOutcomingRelations()).length > 0) {
						outcomingRelations[0].delete();
					}

					RepetitionRecursionInfo rpi = buildFromState(nextState, tokenizedStringLength, subGraphRoot);

					// The repetitions of an enumerable start rule are built into the same root, as
					// buildFromState does for its own children.
					while (rpi != null) {
						rpi = buildFromState(rpi.earleyState, rpi.pointer, subGraphRoot);
					}
				}

				// Queued links are retried now that the whole subgraph exists; an unresolved
				// __REF__ is an error, while other unresolved kinds are left as they are.
				for(PostProcessData ppd: postProcessDataList)
				{
					IConceptInt processed = processSpecialConcept(ppd.conceptGenerator, ppd.metaRelation, ppd.specialConcept, ppd.nameOrValue);
					if (processed == null && "__REF__".equals(DataConverter.getConceptNameOrStringedValue(ppd.specialConcept)))
						throw new StorkException("Не найдена вершина '" + ppd.nameOrValue + "', на которую должна быть сделана ссылка в Parser.parse()");
				}


				if (subGraphRootLable != null && !"".equals(subGraphRootLable)) {
					// With no existing root, the new root is taken to be the parent's last direct
					// successor, the one the walk appended.
					if (subGraphRoot == null) {
						IConceptInt[] subGraphRoots = ((IConceptInt)subGraphRootParent).getDirectSuccessors();
						IConceptInt subGraphRoot = subGraphRoots[subGraphRoots.length - 1];

						subGraphRoot.getEditor().setName(subGraphRootLable);
						this.subGraphRoot = subGraphRoot.getGenerator();
					} else {
						((IConceptInt)subGraphRoot).getEditor().setName(subGraphRootLable);
					}
				}// if (subGraphRootLable != null && !"".equals(subGraphRootLable))

				// The result carries subGraphRoot, which is null when a new root was built and no
				// label was given.
				return new MethodResult(false, "Синтаксический разбор завершен", subGraphRoot);
			}// else
		}// else
	}// parse()

	// строит подграф по ситуации Эрли, обходя правую часть правила справа налево
	private RepetitionRecursionInfo buildFromState(EarleyState earleyState, int j, IConceptGenerator conceptGenerator)
			throws StorkException, StorageException {
		int ruleIndex = language.grammar.getRuleIndex(earleyState.rule);
		Derivation += " " + ruleIndex;

		if(isDebugging) System.out.println(DataConverter.getConceptNameOrStringedValue(conceptGenerator));

		RepetitionRecursionInfo result = null;

		int rightSidelength = earleyState.rule.getRightSideLength();

		// Every rule needs at least one right-side element, since both the walk and its span
		// arithmetic depend on them.
		if (rightSidelength <= 0)
			throw new StorkException("Правая часть правила пуста в Parser.R(EarleyState, int, IConceptGenerator)");

		for (int k = rightSidelength - 1, c = j; k >= 0;) {
			Elem rightSideElement = earleyState.rule.getRightSideElement(k);

			// Sort 0 is a nonterminal, 1 a terminal; these are the same codes PredictAndComplete
			// uses.
			switch (rightSideElement.sort) {
				case 0:
				{
					IConceptGenerator childConcept = null;

					// Auxiliary nonterminals create no concept; their children are attached to the
					// current concept.
					if (!rightSideElement.isAuxiliary()) {
						IRelation metaRelation = AistHelper.getPotentialMetaRelation(conceptGenerator, rightSideElement);

						if (metaRelation == null)
							throw new StorkException("Не найдено метаотношение для создания отношения под понятием '" +
									conceptGenerator + "' по метке '" + rightSideElement.getPrototypeName() + "' " +
									"в Parser.R(EarleyState, int, IConceptGenerator)");

						IConceptInt specialConcept = rightSideElement.getSpecialConcept();

						// Without a special concept the child is a copy or the next sequence
						// element when the meta-relation says so, otherwise a new concept named
						// like "Expr #3".
						if(null==specialConcept)
						{
							if(metaRelation.isCopySp())
							{
								childConcept = conceptGenerator.generateCopy(metaRelation);
							}
							else if(metaRelation.isSeqSp())
							{
								childConcept = conceptGenerator.generateNextSeqElement(metaRelation);
							}
							else
							{
								childConcept = conceptGenerator.generateWithName(metaRelation, getUniqueNonterminalVertexName(rightSideElement.getValue()));
							}
						}
						else
						{
							// A special concept is resolved with the token ending this
							// nonterminal's span (entry c-1); it must succeed now because the
							// sub-walk needs the concept as its parent.
							IConceptInt processed = processSpecialConcept(conceptGenerator, metaRelation, specialConcept, terminalsTable.getTerminal(c-1).getValue());
							if (processed == null)
								throw new StorkException("Не найдена вершина '" + terminalsTable.getTerminal(c-1).getValue() + "' для спецвершины '" +
										DataConverter.getConceptNameOrStringedValue(specialConcept) + "' в Parser.R(EarleyState, int, IConceptGenerator)");
							childConcept = processed.getGenerator();
						}

						// Under any concept other than the subgraph parent, the child's first
						// incoming relation is passed to sinkOutcomingRelation; a child made
						// directly under the parent is remembered as subGraphRootForDeletion.
						if(!conceptGenerator.is(subGraphRootParent))
						{
							((IConceptInt)conceptGenerator).getEditor().sinkOutcomingRelation(((IConceptInt)childConcept).getIncomingRelations()[0], true);
						}
						else
						{
							subGraphRootForDeletion = (IConceptInt)childConcept;
						}

					}// if(!rightSideElement.isAuxiliary())

					// Finds the completed state for this element whose span ends at c; its parent
					// pointer marks where that span starts.
					EarleyState nextState = EarleySetSequence.getEarleyStateForNextRecursion(c, rightSideElement);

					if (nextState == null)
						throw new StorkException("Невозможно выполнить следующий шаг рекурсии, потому что " +
								"следующее состояние для рекурсии пусто в Parser.R(EarleyState, int, IConceptGenerator) для элемента '" + rightSideElement +
								"' правила '" + earleyState.rule + "'");

					// For an enumerable rule, a further repetition ending at c is looked up and
					// returned so the caller builds it into the same concept.
					if(earleyState.rule.isEnumerable)
					{
						result = EarleySetSequence.getEarleyStateForNextRepetitionRecursion(c, earleyState);
					}

					// Builds the sub-derivation, then each repetition it reports, all under the
					// same concept.
					RepetitionRecursionInfo rpi = buildFromState(nextState, c, rightSideElement.isAuxiliary() ? conceptGenerator : childConcept);

					while (rpi != null) {
						rpi = buildFromState(rpi.earleyState, rpi.pointer, rightSideElement.isAuxiliary() ? conceptGenerator : childConcept);
					}

					k--;

					if (rpi != null) {
						c = rpi.pointer;
					} else {
						// c jumps to the start of the nonterminal's span. Example: a sub-span from
						// set 3 to set 5 moves c from 5 to 3.
						c = nextState.getParentPointer();
					}

					break;
				}
				case 1:
					// Only constants (0) and identifiers (1) create concepts; concrete syntax just
					// consumes one token position.
					switch (rightSideElement.getTerminalType()) {
						case 0:
						case 1:

							IRelation metaRelation = AistHelper.getPotentialMetaRelation(conceptGenerator, rightSideElement);
							IConceptInt specialConcept = rightSideElement.getSpecialConcept();

							// A missing meta-relation is allowed only for a __DEF__ special
							// concept, which names the current concept with the token text.
							if(metaRelation==null)
							{
								if("__DEF__".equals(DataConverter.getConceptNameOrStringedValue(specialConcept)))
								{
									Elem terminalElem = terminalsTable.getTerminal(c - 1);
									((IConceptInt) conceptGenerator).getEditor().setName(terminalElem.getValue());
									// Leaves the inner switch only, so k and c are still
									// decremented below.
									break; // no more actions
								}
								else
								{
									throw new StorkException("Не найдено метаотношение для создания отношения под понятием '" +
											conceptGenerator + "' по метке '" + rightSideElement + "' " +
											"в Parser.R(EarleyState, int, IConceptGenerator)");
								}
							}

							IConcept childConcept;
							if(metaRelation.isCopySp())
							{
								childConcept = conceptGenerator.generateCopy(metaRelation);
							}
							else if(metaRelation.isSeqSp())
							{
								childConcept = conceptGenerator.generateNextSeqElement(metaRelation);
							}
							else
							{
								Elem terminalElem = terminalsTable.getTerminal(c - 1);
								if(specialConcept==null)
								{
									// The token text is trimmed and converted to the value type of
									// the meta-relation's end concept.
									childConcept = conceptGenerator.generateWithValue(metaRelation, AistHelper.stringedValueToObject(terminalElem.getValue().trim(), metaRelation.getEnd().getValueType()));
								}
								else
								{
									// May return null when the target cannot be reached yet; that
									// case is queued below.
									childConcept = processSpecialConcept(conceptGenerator, metaRelation, specialConcept, terminalElem.getValue());
								}
							}

							if(childConcept!=null)
							{
								if(!conceptGenerator.is(subGraphRootParent))
								{
									((IConceptInt)conceptGenerator).getEditor().sinkOutcomingRelation(((IConceptInt)childConcept).getIncomingRelations()[0], true);
								}
								else
								{
									subGraphRootForDeletion = (IConceptInt)childConcept;
								}
							}
							else
							{
								Elem terminalElem = terminalsTable.getTerminal(c - 1);
								// Deferred: parse retries this call with the same arguments after
								// the walk.
								postProcessDataList.add(new PostProcessData(conceptGenerator, metaRelation, specialConcept, terminalElem.getValue()));
							}
							break;
						default:
							break;
					}
					// A terminal covers exactly one token, so c moves back by one.
					k--;
					c--;
					break;
				default:
					throw new StorkException("Тип " + k + "-го элемента в правиле '" + earleyState.rule + "' не определен в Parser.R(EarleyState, int, IConceptGenerator)");
			}// switch (rightSideElement.sort)
		}// for (int k = rightSidelength - 1, c = j; k >= 0; )

		return result;
	}

	/**
	 * Closure of one Earley set, starting at ruleIndex and re-reading the size each pass, so
	 * states appended during the loop are processed too. A nonterminal after the dot is predicted
	 * once per set; a terminal after the dot becomes a shift candidate and registers its lexeme
	 * kind; a finished state completes every state in its origin set that waits on its left side.
	 */
	private void PredictAndComplete(EarleySet earleySet, int setIndex, int ruleIndex, Vector<String> repeatDelimeters, Hashtable<String, Integer> predictedNonterminals,
									Vector<EarleyState> dottedTerminalEarleyState, TerminalMatch terminalMatch)
			throws StorkException, StorageException
	{
		for (int i = ruleIndex; i < earleySet.size(); i++)
		{
			EarleyState earleyState = earleySet.getEarleyState(i);

			int rightSideLength = earleyState.rule.getRightSideLength();

			if (rightSideLength <= 0)
				throw new StorkException("Правая часть правила пуста в Parser.parse()");

			if (earleyState.getDotPosition() < rightSideLength)
			{
				Elem dottedRuleElement = earleyState.rule.getRightSideElement(earleyState.getDotPosition());

				if (dottedRuleElement.sort == 0)
				{
					if (predictedNonterminals.get(dottedRuleElement.value) == null)
					{
						predictedNonterminals.put(dottedRuleElement.value, 1);

						// Starts at 1, so the start rule is never predicted; it enters the
						// sequence only through the seed in set 0.
						for (int j = 1; j < language.grammar.size(); j++)
						{
							Rule rule = language.grammar.getRule(j);
							// Rules are matched by the left-side value string, and new states
							// record this set as their origin.
							if (rule.getLeftSide().value.equals(dottedRuleElement.value))
								earleySet.addEarleyState(new EarleyState(rule, 0, setIndex));
						}// for (int j = 1; j < language.grammar.size(); j++)
					}// if (predictedNonterminals.get(dottedRuleElement.value) == null)
				}// if (dottedRuleElement.sort == 0)
				else if (dottedRuleElement.sort == 1)
				{
					dottedTerminalEarleyState.addElement(earleyState);

					// если терминал связан с понятием-значением, добавляем ситуацию
					// по первому правилу, левая часть которого совпадает с этим терминалом

					String conceptId = dottedRuleElement.getConceptId();

					// A terminal bound to a storage concept of terminal-value type also offers the
					// first rule whose left side is that element as a shift candidate, with the
					// same dot and origin. It is added only to the candidate list, not to the set.
					if(conceptId!=null)
					{
						IConceptInt concept = (IConceptInt)IacpaasToolboxImpl.get().storage().getConcept(Long.valueOf(conceptId));

						if(ConceptType.TERMINAL_VALUE==concept.getType())
						{
							Vector<Rule> rules = language.grammar.getRulesByLeftSide(dottedRuleElement);
							if(rules.size()>0)
							{
								Rule rule = rules.get(0); // first rule
								EarleyState newState = new EarleyState(rule, earleyState.getDotPosition(), earleyState.getParentPointer());
								dottedTerminalEarleyState.addElement(newState);
							}
						}
					}

					// Codes 0, 1 and 2 map to the Constant, Id and concreteSyntax kinds scan looks
					// for; concrete syntax also records the exact text expected.
					switch (dottedRuleElement.terminalType)
					{
						case 0:
							terminalMatch.setLexemTypeExpected("Constant");
							break;
						case 1:
							terminalMatch.setLexemTypeExpected("Id");
							break;
						case 2:
							terminalMatch.addConcreteSyntaxElement(dottedRuleElement.value);
							terminalMatch.setLexemTypeExpected("concreteSyntax");
							break;
					}
				}// if (dottedRuleElement.sort == 1)
				else
					throw new StorkException("Тип элемента не определен в Parser.PredictAndComplete()");
			} // if (earleyState.getDotPosition() < rightSideLength)
			else
			{
				// Completer: the origin set holds the states that predicted this rule's left side.
				int j = earleyState.getParentPointer();
				EarleySet earleyBack = EarleySetSequence.getEarleySet(j);

				for (int k = 0; k < earleyBack.size(); k++)
				{
					EarleyState evr1 = earleyBack.getEarleyState(k);
					if (evr1.rule == null)
						throw new StorkException("Указатель на правило оказался пустым при попытке получить доступ к ситуации Эрли в процедуре завершателя Parser.parse()");
					else if (evr1.getDotPosition() < evr1.rule.getRightSideLength())
					{
						Elem dottedElem = evr1.rule.getRightSideElement(evr1.getDotPosition());

						// States are linked by the value of the dotted element and the completed
						// left side, not by rule identity.
						if (dottedElem.value.equals(earleyState.rule.getLeftSide().value))
						{
							EarleyState evr = new EarleyState(evr1.rule, evr1.getDotPosition() + 1, evr1.getParentPointer());
							earleySet.addEarleyState(evr);

							// A completed enumerable rule makes its repeat delimiter expected, so
							// BuildEarleySetSequence can restart the rule when the delimiter
							// appears.
							if (earleyState.rule.isEnumerable)
							{
								terminalMatch.setLexemTypeExpected("concreteSyntax");
								terminalMatch.addConcreteSyntaxElement(earleyState.rule.getRepeatDelimeter());
								repeatDelimeters.addElement(earleyState.rule.getRepeatDelimeter());

								if (!PredictabledCompletedStatesForRepeatition.contains(earleyState))
								{
									PredictabledCompletedStatesForRepeatition.addElement(earleyState);
								}
							}// if (earleyState.rule.isEnumerable)

							// A completed start symbol with origin 0 means the tokens so far form
							// a sentence; the waiting state is kept for building the graph.
							if ((evr.rule.getLeftSide().value.equals(language.grammar.getRule(0).getLeftSide().value)) &&
									(evr.getParentPointer() == 0))
							{
								isAllowedText = true;
								finiteEarleyState = evr1;
							}// if ((evr.rule.getLeftSide().value.equals(language.grammar.getRule(0).getLeftSide().value)) && (evr.getParentPointer() == 0))
						}// if (dottedElem.value.equals(earleyState.rule.getLeftSide().value))
					}// else if (evr1.getDotPosition() < evr1.rule.getRightSideLength())
				}// for(int k = 0; k < earleyBack.size(); k++)
			}// else
		}// for (int i = ruleIndex; i < earleySet.size(); i++)
	}// PredictAndComplete(EarleySet earleySet, int setIndex, int ruleIndex, Vector repeatDelimeters, Hashtable predictedNonterminals, Vector dottedTerminalEarleyState, TerminalMatch terminalMatch)

	/**
	 * An absent type reads as dead, so kinds without a restriction never keep scan running.
	 */
	private boolean getBooleanLexemMatchValue(String lexemType) {
		Boolean value = booleanLexemMatch.get(lexemType);
		return (value != null) ? value : false;// booleanLexemMatch.get may return null
	}

	/**
	 * An absent type reads as an empty match, which loses every length comparison in scan.
	 */
	private String getStrPrevMatchLexemValue(String lexemType) {
		String value = strPrevMatchLexem.get(lexemType);
		return (value != null) ? value : "";
	}
	/**
	 * A null return means the target could not be reached yet. buildFromState then queues the
	 * call for a terminal and fails for a nonterminal, which needs the concept at once.
	 */
	private IConceptInt processSpecialConcept(IConceptGenerator conceptGenerator, IRelation metaRelation,IConceptInt specialConcept, String nameOrValue) throws StorageException, StorkException
	{
		// Two lookup modes follow: along a meta-path from subGraphRootParent when the special
		// concept has a "Метапуть" successor, otherwise upward through ancestors by the special
		// concept's name. When a target is found or made, a link from conceptGenerator by
		// metaRelation is generated.
		nameOrValue = nameOrValue.trim();
		IConceptInt concept;

		IConceptInt metaPathConcept = specialConcept.getDirectSuccessorByMeta("Метапуть");
		if (metaPathConcept != null) // check if Метапуть
		{
			// The path's successors are meta concepts ordered from outer to inner; the last is the
			// meta concept of the target.
			IConceptInt[] metaPath = metaPathConcept.getDirectSuccessors();

			IConceptInt targetMetaConcept = metaPath[metaPath.length - 1]; // get last from metapath

			// The walk starts after the path step matching the parent's meta concept, or after
			// step 0 when none matches.
			int metaPathStartPosition = 0;
			for(int i=0; i<metaPath.length; i++)
			{
				if(metaPath[i].is(subGraphRootParent.getMetaConcept()))
				{
					metaPathStartPosition = i;
					break;
				}
			}

			IConceptInt pathElement = (IConceptInt)subGraphRootParent;

			// Descends one meta step at a time from the subgraph parent into the last successor of
			// that meta. At the target step the name is looked up: found means link, missing
			// __REF__ is an error, and other kinds generate the target under the current element.
			for(int i=metaPathStartPosition+1; i<metaPath.length; i++)
			{
				IConceptInt[] successors = pathElement.getDirectSuccessorsByMeta(metaPath[i]);
				if(successors.length>0)
				{
					if (metaPath[i].is(targetMetaConcept))
					{
						IConceptInt targetConcept = pathElement.getDirectSuccessor(nameOrValue);

						if(targetConcept!=null)
						{
							conceptGenerator.generateLink(metaRelation, targetConcept);
							return targetConcept;
						}
						else
						{
							if ("__REF__".equals(DataConverter.getConceptNameOrStringedValue(specialConcept)))
							{
								throw new StorkException("Под понятием '" + pathElement + "' по метапонятию '" + targetMetaConcept +
										"' не найдена вершина, на которую должна быть сделана ссылка в Parser.processSpecialConcept()");
							}
						}

						IConceptInt generatedConcept;

						// Terminal-sort targets are created with a value, others with a name.
						if(ConceptType.TERMINAL_SORT==targetMetaConcept.getType())
						{
							generatedConcept = (IConceptInt)pathElement.getGenerator().generateWithValue(targetMetaConcept, nameOrValue);
						}
						else
						{
							generatedConcept = (IConceptInt)pathElement.getGenerator().generateWithName(targetMetaConcept, nameOrValue);
						}

						if (!pathElement.is(subGraphRootParent))
						{
							pathElement.getEditor().sinkOutcomingRelation(generatedConcept.getIncomingRelations()[0], true);
						}

						conceptGenerator.generateLink(metaRelation, generatedConcept);
						return generatedConcept;
					}// if (metaPath[i].is(targetMetaConcept))
					else
					{
						pathElement = successors[successors.length-1];
					}
				}// if(successors.length>0)
				else
				{
					// No successor of this meta yet: at the target step the concept is generated;
					// otherwise the walk stays on the same element for the next step.
					if (metaPath[i].is(targetMetaConcept))
					{
						if ("__REF__".equals(DataConverter.getConceptNameOrStringedValue(specialConcept)))
						{
							throw new StorkException("Под понятием '" + pathElement + "' по метапонятию '" + targetMetaConcept +
									"' не найдена вершина, на которую должна быть сделана ссылка в Parser.processSpecialConcept()");
						}

						IConceptInt generatedConcept;

						if(ConceptType.TERMINAL_SORT==targetMetaConcept.getType())
						{
							generatedConcept = (IConceptInt)pathElement.getGenerator().generateWithValue(targetMetaConcept, nameOrValue);
						}
						else
						{
							generatedConcept = (IConceptInt)pathElement.getGenerator().generateWithName(targetMetaConcept, nameOrValue);
						}

						if (!pathElement.is(subGraphRootParent))
						{
							pathElement.getEditor().sinkOutcomingRelation(generatedConcept.getIncomingRelations()[0], true);
						}

						conceptGenerator.generateLink(metaRelation, generatedConcept);
						return generatedConcept;
					}// if (metaPath[i].is(targetMetaConcept))
				}// if(successors.length>0) ... else ...
			}

			// The path ended without reaching the target step.
			return null;
		}// if (metaPathConcept != null) // check if Метапуть

		// Without a meta-path, the target meta concept is the special concept's first direct
		// successor.
		IConceptInt targetMetaConcept = specialConcept.getDirectSuccessors()[0]; // целевое метапонятие - первый прямой потомок специального понятия
		concept = (IConceptInt)conceptGenerator;

		// Climbs from the current concept through first predecessors until the subgraph parent. At
		// an ancestor with children of the target meta the name is looked up: found means link,
		// __REF__ climbs on or stops at the parent, and __DEFREF__ generates the target there.
		if (ParamChecker.equalsToSome(DataConverter.getConceptNameOrStringedValue(specialConcept), new String[]{"__REF__", "__DEFREF__"}))
		{
			while (!concept.is(subGraphRootParent))
			{
				IConceptInt predecessor = concept.getDirectPredecessors()[0];

				IConceptInt[] successors = predecessor.getDirectSuccessorsByMeta(targetMetaConcept);

				if (successors.length > 0)
				{
					IConceptInt targetConcept = predecessor.getDirectSuccessor(nameOrValue);

					if(targetConcept!=null)
					{
						conceptGenerator.generateLink(metaRelation, targetConcept);
						return targetConcept;
					}
					else
					{
						if ("__REF__".equals(DataConverter.getConceptNameOrStringedValue(specialConcept)))
						{
							if (!predecessor.is(subGraphRootParent))
								concept = predecessor;
							else
								break;
						}
						else
						{
							IConceptInt generatedConcept;

							if(ConceptType.TERMINAL_SORT==targetMetaConcept.getType())
							{
								generatedConcept = (IConceptInt)predecessor.getGenerator().generateWithValue(targetMetaConcept, nameOrValue);
							}
							else
							{
								generatedConcept = (IConceptInt)predecessor.getGenerator().generateWithName(targetMetaConcept, nameOrValue);
							}

							if(!predecessor.is(subGraphRootParent))
							{
								predecessor.getEditor().sinkOutcomingRelation(generatedConcept.getIncomingRelations()[0], true);
							}

							conceptGenerator.generateLink(metaRelation, generatedConcept);
							return generatedConcept;
						}
					}
				}
				else
				{
					// No children of the target meta here, so the search moves up one level.
					concept = predecessor;
				}
			}
		}
		else if ("__DEF__".equals(DataConverter.getConceptNameOrStringedValue(specialConcept)))
		{
			// __DEF__ names the current concept, except when it is the subgraph root while a label
			// is set, so the label parse applies is not overwritten.
			if ((!(concept.is(subGraphRootForDeletion) || concept.is(subGraphRoot))) || (subGraphRootLable == null))
			{
				concept.getEditor().setName(nameOrValue);
			}
		}

		// Null is returned for __DEF__, for unresolved references and for any other kind of
		// special concept.
		return null;
	}

	private String getUniqueNonterminalVertexName(String name)
	{
		// The name is trimmed before counting, so "Expr " and "Expr" share one counter.
		name = name.trim();

		Integer vertexCounter = vertexCountersTable.get(name);
		if (vertexCounter == null)
		{
			vertexCounter = 1;
			vertexCountersTable.put(name, vertexCounter);
		} else
		{
			vertexCountersTable.remove(name);
			vertexCountersTable.put(name, ++vertexCounter);
		}

		// The first request for "Expr" gives "Expr #1", the next "Expr #2", until parse resets the
		// table.
		return name + " #" + vertexCounter;
	}
}// class Parser
