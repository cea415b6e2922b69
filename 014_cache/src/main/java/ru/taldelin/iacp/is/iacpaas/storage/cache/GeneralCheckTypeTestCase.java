/*
 * Checks that the cache's checkType accepts an object only against its own type code. It must
 * reject mismatched codes, a code with no type behind it and ids of objects that do not exist.
 * Each test gives createAndCheck an anonymous CreateAndCheck: create() prepares objects and
 * check() probes checkType. The type tests use the ids irid, cid, relid and rootid after
 * requireFullInforesourceWithRel has run.
 */
package ru.taldelin.iacp.is.iacpaas.storage.cache;

import junit.framework.TestCase;

import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.WrongObjectTypeException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Тест кейсы проверки типов объектов
 */
public class GeneralCheckTypeTestCase extends CacheTestHelper {
    /**
     * Тест кейс проверки типов разных объектов
     * @throws StorageException
     */
    public void testCheckType_Objects() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws StorageException {
                requireFullInforesourceWithRel();
            }

            @Override
            protected void check() throws StorageException {
                // The arrays line up by index: object i must match only types[i]. This gives a 3
                // by 3 grid where the three diagonal pairs pass and the other six must throw
                // WrongObjectTypeException. For example, i=1 (the concept) with j=0 (code 3) must
                // throw, while j=1 (code 4) must not.
                long[] objects = { irid, cid, relid };
                String[] objectsStrs = { "инфоресурс", "понятие", "отношение" };
                byte[] types = {
                        3, 4, 5
                };
                String[] typeStrs = {
                        "TYPE_INFORESOURCE", "TYPE_CONCEPT", "TYPE_RELATION"
                };
                for (int i = 0; i < objects.length; ++i) {
                    long object = objects[i];
                    for (int j = 0; j < types.length; ++j) {
                        byte type = types[j];
                        try {
                            cache.checkType(trid, object, type);
                            // fail() raises an assertion error that the WrongObjectTypeException
                            // handler below does not catch, so an undetected mismatch ends the
                            // test.
                            if (i != j)
                                TestCase.fail("Не выявлено несоответствие: объекта '"+objectsStrs[i]+"' и типа '"+typeStrs[j]+"'");
                        } catch (WrongObjectTypeException ex) {
                            if (i == j)
                                TestCase.fail("Объект '"+objectsStrs[i]+"' должен соответствовать типу");
                            // все отлично :)
                        }
                    }
                }
                // The root concept must pass the concept code 4 as well.
                cache.checkType(trid, rootid, (byte) 4);

                // проверка типов, которым не может удовлетворять начальное понятие
                byte[] nonRootTypes = {3, 5};
                String[] nonRootTypeStrs = { "TYPE_INFORESOURCE", "TYPE_RELATION", "TYPE_ATTRIBUTE" };
                // Each code in nonRootTypes must be rejected for the root; the label array is
                // indexed in step with it only to build the failure message.
                for (int i = 0; i < nonRootTypes.length; ++i) {
                    try {
                        cache.checkType(trid, rootid, nonRootTypes[i]);
                        TestCase.fail("Не выявлено несоответствие типа: начального понятия и типа '" + nonRootTypeStrs[i] + "'");
                    } catch (WrongObjectTypeException ignored) {}
                }
            }
        });
    }

    /**
     * Тест кейс проверки типа несущестующего объекта
     * @throws StorageException
     */
    public void testDeletedObjectCheckType() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() { }
            @Override
            protected void check() {
                try {
                    // getFreeInforesourceId yields an id that the asserts confirm is unused, so
                    // checkType must throw CacheException. The asserts sit inside the try, but
                    // their assertion errors are not CacheException and still fail the test.
                    long id = getFreeInforesourceId();
                    TestCase.assertFalse(cache.exists(trid, id));
                    TestCase.assertFalse(cache.existsInforesource(trid, id));
                    cache.checkType(trid, id, (byte) 3);
                    TestCase.fail("Нельзя проверить тип у несуществующий объекта!");
                } catch (CacheException ignored) {
                }
            }
        });
    }

    /**
     * Тест кейс: проверка типа объекта по неверному типу
     * @throws StorageException
     */
    public void testCheckTypeWrongType() throws StorageException {
        createAndCheck(new CreateAndCheck() {
            @Override
            protected void create() throws CacheException {
                requireInforesource();
            }
            @Override
            protected void check() {
                // 127 is used as a type code with no object type behind it; checkType must throw
                // CacheException even though irid exists.
                byte wrongType = (byte)127;
                try {
                    cache.checkType(trid, irid, wrongType);
                    TestCase.fail("Нельзя использовать несуществующий тип объекта!");
                } catch (CacheException e) {}
            }
        });
    }
}
