/*
 * Checks that the grammar-driven parser turns assignment text into concepts under a programs root,
 * and that the synthesizer renders those concepts back as text. The class-level bootstrap loads
 * one inforesource bundle once. It caches three handles that all tests share: the grammar, the
 * meta-concept of a program, and the root of stored programs. Each test then goes through parse or
 * synthesize, and both rebuild the language from the grammar on every call. Tests write into the
 * same stored programs, so each uses its own label, and the refusal test compares counts rather
 * than absolute numbers.
 */
package ru.taldelin.iacp.is.iacpaas.mas.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.taldelin.iacp.is.iacpaas.bootstrap.WholeSystemBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.StorageFacet;

/**
 * The AIST parser and synthesizer on a small grammar inforesource (aist_tests.irs): programs of
 * assignments "x = 5 ; y = -7" over the structure "Тест АИСТ / Язык присваиваний", with two grammar
 * rules (a program is assignments delimited by ";", an assignment is "variable = value") and the
 * lexical templates of string and integer constants.
 */
public class AistTest {

    /**
     * Grammar inforesource from which Organizer builds the language anew on each parse or
     * synthesis.
     */
    private static IInforesourceInt grammarIr;
    /**
     * A parsed program's meta-concept must be this one; it is a successor of the language root,
     * not the root itself.
     */
    private static IConceptInt metaProgram;
    /**
     * Programs are stored here by label; the bundle's own programs, such as "первая" and "правка",
     * already sit under it.
     */
    private static IConceptInt programs;

    @BeforeClass
    public static void bootstrap() throws Exception {
        // The static handles below are read from this platform's storage, so they are valid only
        // between this call and unBootstrap.
        WholeSystemBootstrapper.bootstrap("AistTest", new String[]{"-t",
                "-z", "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas/aist/aist_tests.irs"});
        StorageFacet storage = IacpaasToolboxImpl.get().storage();
        grammarIr = storage.getInforesource("Тест АИСТ / Грамматика присваиваний");
        metaProgram = storage.getInforesource("Тест АИСТ / Язык присваиваний").getRoot().getDirectSuccessor("программа");
        programs = storage.getInforesource("Тест АИСТ / Присваивания").getRoot();
    }

    @AfterClass
    public static void unBootstrap() throws Exception {
        // Runs once after every test, so no test may use the static handles afterwards.
        WholeSystemBootstrapper.unBootstrap();
    }

    /** As the editor parses: the grammar with its four transformations, the parser under the parent, into the root if given. */
    private static MethodResult parse(String text, String label, IConceptInt subGraphRoot) throws Exception {
        // A fresh language per call, because the four transformations below change it in place and
        // each parse must start from the grammar as stored.
        CFLanguage language = (CFLanguage) new Organizer(grammarIr).getGrammar(metaProgram).getReturnData();
        // The parse helper applies these four steps in this order; the synthesize helper uses the
        // untransformed language.
        language.transformEnumerableRules();
        language.eliminateFacultativeElementsInRules();
        language.transformEnumerableRulesWithEmptyDelimeter();
        language.transformTerminalEnumerableRules();
        Parser parser = new Parser(text, language, programs, label, null);
        // With a non-null root the parse rebuilds that existing subgraph; with null it creates a
        // new program named by the label.
        parser.setSubGraphRoot(subGraphRoot);
        return parser.parse();
    }

    /** As the editor shows a subgraph as text. */
    private static String synthesize(IConceptInt program) throws Exception {
        CFLanguage language = (CFLanguage) new Organizer(grammarIr).getGrammar(metaProgram).getReturnData();
        // The synthesizer's return data is a Word document, so the text is pulled out with the POI
        // extractor and trimmed of surrounding whitespace.
        MethodResult mr = new Synthesizer(language, program).synthesize();
        // Asserting first gives the synthesizer's own description on error instead of a failed
        // cast below.
        assertFalse(mr.getDescription(), mr.isError());
        return new XWPFWordExtractor((XWPFDocument) mr.getReturnData()).getText().trim();
    }

    @Test
    public void textIsParsedIntoConceptsAndSynthesizedBack() throws Exception {
        assertEquals("x = 5", synthesize(programs.getDirectSuccessor("первая")));

        // The "\r\n" and extra spaces show that line breaks and spacing between tokens are
        // accepted; synthesis later emits single spaces.
        MethodResult mr = parse("x = 5 ;\r\n y = -7", "новая", null);
        assertFalse(mr.getDescription(), mr.isError());
        IConceptInt program = programs.getDirectSuccessor("новая");
        assertTrue(program.getMetaConcept().is(metaProgram));
        // Successors keep text order: index 0 holds x, index 1 holds y.
        IConceptInt[] assignments = program.getDirectSuccessors();
        assertEquals(2, assignments.length);
        assertEquals("x", assignments[0].getDirectSuccessorByMeta("переменная").getValue());
        // The value is read as any Number and compared as a long, so an Integer or a Long both
        // pass.
        assertEquals(5L, ((Number) assignments[0].getDirectSuccessorByMeta("значение").getValue()).longValue());
        assertEquals("y", assignments[1].getDirectSuccessorByMeta("переменная").getValue());
        assertEquals(-7L, ((Number) assignments[1].getDirectSuccessorByMeta("значение").getValue()).longValue());

        // Round trip: the output differs from the parsed input only in whitespace.
        assertEquals("x = 5 ; y = -7", synthesize(program));
    }

    @Test
    public void refusedTextGivesTheParserErrorAndChangesNothing() throws Exception {
        // Counting first keeps the check independent of programs other tests added.
        int before = programs.getDirectSuccessors().length;
        // "y 7" lacks "=": counting from 1, x is at 1, ";" at 7, y at 9 and "7" at 11, the
        // position the message names.
        MethodResult mr = parse("x = 5 ; y 7", "отказ", null);
        assertTrue(mr.isError());
        assertTrue(mr.getDescription(), mr.getDescription().startsWith("Неожиданный символ обнаружен в строке 1 в позиции 11."));
        assertTrue(mr.getDescription(), mr.getDescription().contains("элемент конкретного синтаксиса '='"));
        // A refused parse creates no program under the label and no other new successor.
        assertNull(programs.getDirectSuccessor("отказ"));
        assertEquals(before, programs.getDirectSuccessors().length);

        IConceptInt first = programs.getDirectSuccessor("первая");
        // Truncated text aimed at an existing subgraph; synthesizing it afterwards proves it kept
        // "x = 5".
        mr = parse("x = ", "первая", first);
        assertTrue(mr.isError());
        assertTrue(mr.getDescription(), mr.getDescription().startsWith("Неожиданный конец текста"));
        assertEquals("x = 5", synthesize(first));
    }

    /** Editing an existing subgraph as text rebuilds every element of the list, not only the last one. */
    @Test
    public void textEditedIntoAnExistingSubgraphKeepsAllItsElements() throws Exception {
        IConceptInt program = programs.getDirectSuccessor("правка");
        // Three assignments written into the existing program; a count of 3 shows none of them was
        // dropped.
        MethodResult mr = parse("z = 9 ; w = 8 ; v = 7", "правка", program);
        assertFalse(mr.getDescription(), mr.isError());
        assertEquals(3, program.getDirectSuccessors().length);
        assertEquals("z = 9 ; w = 8 ; v = 7", synthesize(program));
    }
}
