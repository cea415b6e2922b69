package ru.taldelin.iacp.is.iacpaas.mas.aist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The AIST library on a small grammar inforesource (aist_tests.irs): a language of assignments
 * "x = 5 ; y = 7" described by two grammar rules over the structure "Тест АИСТ/Язык присваиваний".
 */
public class AistTest {

    private static StorageFacet storage;
    private static IInforesourceInt grammarIr;
    private static IConceptInt metaProgram;
    private static IConceptInt programs;

    @BeforeClass
    public static void bootstrap() throws Exception {
        WholeSystemBootstrapper.bootstrap("AistTest", new String[]{"-t",
                "-z", "src/test/resources/ru/taldelin/iacp/is/iacpaas/mas/aist/aist_tests.irs"});
        storage = IacpaasToolboxImpl.get().storage();
        grammarIr = storage.getInforesource("Тест АИСТ / Грамматика присваиваний");
        metaProgram = storage.getInforesource("Тест АИСТ / Язык присваиваний").getRoot().getDirectSuccessor("программа");
        programs = storage.getInforesource("Тест АИСТ / Присваивания").getRoot();
    }

    @AfterClass
    public static void unBootstrap() throws Exception {
        WholeSystemBootstrapper.unBootstrap();
    }

    /** As the editor parses: the grammar with its four transformations, then the parser under the parent. */
    private static MethodResult parse(String text, String label) throws Exception {
        CFLanguage language = (CFLanguage) new Organizer(grammarIr).getGrammar(metaProgram).getReturnData();
        language.transformEnumerableRules();
        language.eliminateFacultativeElementsInRules();
        language.transformEnumerableRulesWithEmptyDelimeter();
        language.transformTerminalEnumerableRules();
        return new Parser(text, language, programs, label, null).parse();
    }

    private static String synthesize(IConceptInt program) throws Exception {
        CFLanguage language = (CFLanguage) new Organizer(grammarIr).getGrammar(metaProgram).getReturnData();
        MethodResult mr = new Synthesizer(language, program).synthesize();
        assertFalse(mr.getDescription(), mr.isError());
        return new XWPFWordExtractor((XWPFDocument) mr.getReturnData()).getText().trim();
    }

    @Test
    public void textIsParsedIntoConceptsAndSynthesizedBack() throws Exception {
        MethodResult mr = parse("x = 5 ;\r\n y = -7", "вторая");
        assertFalse(mr.getDescription(), mr.isError());
        IConceptInt program = programs.getDirectSuccessor("вторая");
        IConceptInt[] assignments = program.getDirectSuccessors();
        assertEquals(2, assignments.length);
        System.out.println(assignments[0] + " " + assignments[1]);

        assertEquals("x = 5 ; y = -7", synthesize(program));
        assertEquals("x = 5", synthesize(programs.getDirectSuccessor("первая")));
    }

    @Test
    public void refusedTextGivesTheParserErrorAndChangesNothing() throws Exception {
        int before = programs.getDirectSuccessors().length;
        MethodResult mr = parse("x = 5 ; y 7", "третья");
        assertTrue(mr.isError());
        System.out.println(mr.getDescription());
        assertTrue(mr.getDescription(), mr.getDescription().contains("'='"));
        assertEquals(before, programs.getDirectSuccessors().length);
    }
}
