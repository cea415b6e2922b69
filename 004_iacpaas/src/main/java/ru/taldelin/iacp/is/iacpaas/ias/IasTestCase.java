/*
 * Checks that the IAS storage can be bootstrapped again and again over one fund directory. A base
 * bootstrap runs in a fresh temporary directory. Then extendIDEALanguage adds two concepts to the
 * IDEAL language axiom in one cache transaction, and recreateBasicInforesources rebuilds the fund
 * metastructure axiom and re-registers three basic inforesources. Both helpers use the global
 * Cache and IkbiToolboxImpl state that the running bootstrap set up, so they must run before
 * unBootstrap. Two full bootstraps then run over the same directory, each paired with unBootstrap,
 * and the directory is deleted at the end.
 */
package ru.taldelin.iacp.is.iacpaas.ias;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import junit.framework.TestCase;

import org.apache.commons.io.FileUtils;

import ru.taldelin.iacp.is.iacpaas.bootstrap.IasBaseBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.IasBootstrapper;
import ru.taldelin.iacp.is.iacpaas.bootstrap.IkbiToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.bootstrap.StorageBootstrapper;
import ru.taldelin.iacp.is.iacpaas.common.Names;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.IkbiStorageFacet;
import ru.taldelin.iacp.is.iacpaas.storage.RelationSpecifierType;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IConceptMetaGenerator;
import ru.taldelin.iacp.is.iacpaas.storage.impl.IIasInforesourcesRegistrator;
import ru.taldelin.iacp.is.iacpaas.utils.Pathes;

public class IasTestCase extends TestCase {

    /**
     * Passes only if the full bootstrap yields the same inforesource count on its first and second
     * run over a fund that already exists.
     */
    public void testRepeatableBootstrapping() throws StorageException {

        try {

            Path tmpCache = Files.createTempDirectory(null);
            // Set after each bootstrap and cleared after each unBootstrap, so the finally block
            // tears down only a bootstrap that is still running.
            boolean bootstrapped = false;
            try {

            // первая инициализация "с нуля"
            System.out.println("Первая инициализация (базовая) ...");
            // Only this first call passes "-r" along with the directory; the later calls pass just
            // "-d" and the same path, so they reuse the fund built here.
            IasBaseBootstrapper.bootstrap("IasTest", new String[]{"-d", tmpCache.toString(), "-r"});
            bootstrapped = true;
            IkbiStorageFacet storage = IkbiToolboxImpl.get().storage();
            extendIDEALanguage();
            recreateBasicInforesources(storage, Cache.getInstance());
            // Expects 3 inforesources once the base bootstrap and both helper edits are done.
            assertEquals(3, storage.getInforesources().length);
            StorageBootstrapper.unBootstrap();
            bootstrapped = false;

            // повторная инициализация поверх уже существующего фонда
            System.out.println("Повторная инициализация (полная) ...");
            IasBootstrapper.bootstrap("IasTest", new String[]{"-d", tmpCache.toString()});
            bootstrapped = true;
            // Expects 70 inforesources after a full bootstrap over the fund left by the base run.
            assertEquals(70, IkbiToolboxImpl.get().storage().getInforesources().length);
            StorageBootstrapper.unBootstrap();
            bootstrapped = false;

            System.out.println("Третья инициализация (полная) ...");
            IasBootstrapper.bootstrap("IasTest", new String[]{"-d", tmpCache.toString()});
            bootstrapped = true;
            // Repeats the full bootstrap and expects the same 70, so re-running it must not add
            // inforesources.
            assertEquals(70, IkbiToolboxImpl.get().storage().getInforesources().length);
            StorageBootstrapper.unBootstrap();
            bootstrapped = false;

            } finally {
            // Runs on both success and failure, so a failed assertion still stops the storage and
            // removes the temporary fund.
            if (bootstrapped) StorageBootstrapper.unBootstrap();
            // удаляем фонд
            FileUtils.deleteDirectory(new File(tmpCache.toString()));
            }

        } catch (IOException ex) {

            // Reached for any IOException thrown in the outer try, including one from creating the
            // temporary directory.
            fail("Не удалось создать папку для фонда");
        }
    }

    /**
     * Расширить язык ИДЕАЛ понятиями, нужными инициализируемой ИС-ИАС
     */
    private static void extendIDEALanguage() throws StorageException {

        Cache cache = Cache.getInstance();

        // получаем самое первое ИР
        long initialInforesourceId = cache.getInitialInforesourceId();

        // расширяем аксиому языка ИДЕАЛ новыми понятиями
        long initialInforesourceAxiomId = cache.getInitialInforesourceAxiomId();
        // All concept and relation changes below share this transaction id. They are committed
        // together or rolled back together.
        long trid = cache.startTransaction();

        try {

            // 1. создаём понятие элемента цепи
            long cidSet = cache.createConcept(trid, initialInforesourceId, (byte) 1);
            cache.setConceptName(trid, cidSet, "описать элемент цепи");

            // 2. создаём понятие варианта альтернативы
            long cidAlt = cache.createConcept(trid, initialInforesourceId, (byte) 1);
            cache.setConceptName(trid, cidAlt, "описать вариант альтернативы");

            // 3. связываем их с аксиомой языка ИДЕАЛ
            cache.createRelation(trid, initialInforesourceAxiomId, cidSet, initialInforesourceId, 0L, (byte) 4);
            cache.createRelation(trid, initialInforesourceAxiomId, cidAlt, initialInforesourceId, 0L, (byte) 7);

            // 4. описываем нужные свойства понятий
            cache.createRelation(trid, cidSet, cidSet, initialInforesourceId, 0L, (byte) 4);
            cache.createRelation(trid, cidAlt, cidAlt, initialInforesourceId, 0L, (byte) 7);
            cache.createRelation(trid, cidSet, cidAlt, initialInforesourceId, 0L, (byte) 7);
            cache.createRelation(trid, cidAlt, cidSet, initialInforesourceId, 0L, (byte) 4);

            // Commits only when startTransaction returned a nonzero id.
            if (trid != 0L) cache.commitTransaction(trid);

        } catch (CacheException ex) {

            // The exception is not rethrown, so the caller goes on even though the two concepts
            // were not added.
            cache.rollbackTransaction(trid);
        }
    }

    /**
     * Пересоздать аксиому Метаструктуры фонда и перерегистрировать базовые инфоресурсы
     */
    private static void recreateBasicInforesources(IkbiStorageFacet storage, Cache cache) throws StorageException {

        // удаляем первые исходящие отношения аксиом Метаструктуры фонда и Структуры фонда

        // Метаструктура фонда
        IInforesourceInt fundMetaStructure = storage.getInforesource("Метаструктура фонда");
        ((IRelationInt) fundMetaStructure.getAxiom().getOutcomingRelations()[0]).delete();

        // Структура фонда
        IInforesourceInt fundStructure = storage.getInforesource("Структура фонда");
        ((IRelationInt) fundStructure.getAxiom().getOutcomingRelations()[0]).delete();

        // строим аксиому Метаструктуры фонда заново
        IConceptMetaGenerator fundMetaStructureAxiomGenerator = fundMetaStructure.getGenerator().generateMetaFromAxiom();

        // Builds the chain axiom → "предметная область" → "раздел" → link to the initial
        // inforesource's axiom, with NOT_EMPTY_SET on each step.
        IConceptMetaGenerator domainGenerator = fundMetaStructureAxiomGenerator.generateSetElementNonterminal(
                "предметная область",
                "",
                RelationSpecifierType.NOT_EMPTY_SET
        );

        IConceptMetaGenerator sectionGenerator = domainGenerator.generateSetElementNonterminal(
                "раздел",
                "",
                RelationSpecifierType.NOT_EMPTY_SET
        );

        sectionGenerator.generateSetElementLink(
                storage.getInitialInforesource().getAxiom(),
                RelationSpecifierType.NOT_EMPTY_SET, true
        );

        // Updated before each registration so the catch message names the one that failed.
        // Registrations after a failing one are skipped, since all three share one try block.
        String fullInforesourceName = "";
        // регистрация может завершиться ошибкой, если ИР уже зарегистрирован
        IIasInforesourcesRegistrator inforesourcesRegistrator = (IIasInforesourcesRegistrator) IkbiToolboxImpl.get().ias();
        try {

            // перерегистрируем Структуру фонда
            fullInforesourceName = Names.FUND_STRUCTURE_FULL_NAME;
            // The fund structure is fetched by the id the cache returns for 1L, not by name as at
            // the top of the method.
            inforesourcesRegistrator.registerInforesource(
                    Names.FUND_STRUCTURE_FULL_NAME_SPLITTED,
                    storage.getInforesource(cache.getIasStructureInforesourceId(1L))
            );

            // перерегистрируем Метаструктуру фонда
            fullInforesourceName = Names.FUND_META_STRUCTURE_FULL_NAME;
            inforesourcesRegistrator.registerInforesource(
                    Names.FUND_META_STRUCTURE_FULL_NAME_SPLITTED,
                    fundMetaStructure
            );

            // перерегистрируем теорию
            fullInforesourceName = Names.INITIAL_INFORESOURCE_FULL_NAME;
            inforesourcesRegistrator.registerInforesource(
                    Pathes.split(Names.INITIAL_INFORESOURCE_FULL_NAME),
                    storage.getInitialInforesource()
            );

        } catch (StorageException ex) {

            // The failure is only printed. The method returns normally and the caller's count
            // assertion still runs.
            System.out.println("Ошибка при регистрации ИР \"" + fullInforesourceName + "\". Возможно, теория уже зарегистрирована.");
        }
    }
}
