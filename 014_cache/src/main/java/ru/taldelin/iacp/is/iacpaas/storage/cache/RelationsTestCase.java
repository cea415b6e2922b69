package ru.taldelin.iacp.is.iacpaas.storage.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import ru.taldelin.iacp.is.iacpaas.IacpaasTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.CacheException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.NoObjectWithThisIdException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.exceptions.TransactionException;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CacheTestHelper;
import ru.taldelin.iacp.is.iacpaas.storage.cache.utils.CreateAndCheck;
import ru.taldelin.iacp.is.iacpaas.storage.data.RelationData;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;

/**
 * Relation tests for the cache. Each test builds its state in create() and asserts in check() of a
 * CreateAndCheck passed to createAndCheck().
 */
public class RelationsTestCase extends CacheTestHelper {
	

	// *** Создание отношений ***
	/**
	 *  Создание простейшего отношения.
	 */
	public void testCreateRelSimple() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long myrid;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём отношение.
				long cid1 = cache.createConcept(trid, irid, (byte) 0);
				long cid2 = cache.createConcept(trid, irid, (byte) 1);
				myrid = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что создалось именно отношение.
				cache.checkType(trid, myrid, (byte) 5);
			}
		});
	}
	
	/**
	 *  Создание 100 отношений.
	 */
	public void testCreateRelRels100() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long[] myrids = new long[100];
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём 100 отношений.
				long cid1 = cache.createConcept(trid, irid, (byte) 0);
				long cid2 = cache.createConcept(trid, irid, (byte) 1);
				// The loop runs 100 times from index 99 down to 0, so myrids[0] holds the last
				// relation created.
				for (int i = myrids.length; --i >= 0; )
					myrids[i] = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношения есть в инфоресурсе.
				IacpaasTestHelper.assertArrayIdsEquals(myrids, cache.getInforesourceRelationsIds(trid, irid));
			}
		});
	}
	
	/**
	 *  Создание отношений, когда в транзакции есть два разных инфоресурса.
	 */
	public void testCreateRelInTwoInforesources() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long aIrid2;
			long[] myrids = new long[100];
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём второй инфоресурс.
				aIrid2 = cache.createInforesource(trid, 1, 1);
				// Создаём 100 отношений.
				long cid1 = cache.createConcept(trid, irid, (byte) 0);
				long cid2 = cache.createConcept(trid, aIrid2, (byte) 1);
				// The same reverse fill as in the single-inforesource case: 100 relations, from
				// index 99 down to 0.
				for (int i = myrids.length; --i >= 0; )
					myrids[i] = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношения есть в первом инфоресурсе и нет во втором.
				IacpaasTestHelper.assertArrayIdsEquals(myrids, cache.getInforesourceRelationsIds(trid, irid));
				// The end concept cid2 lives in aIrid2, but the relations are stored with their
				// begin concept cid1 in irid. That leaves aIrid2 with none.
				IacpaasTestHelper.assertEmptyArray(cache.getInforesourceRelationsIds(trid, aIrid2));
			}
		});
	}
	
	
	// *** Удаление отношений ***
	/**
	 * 	Удаление отношения при помощи deleteObject().
	 */
	public void testCreateRelDeletion() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long myrid;
			long cid1, cid2;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём два понятия и отношение между ними. Затем удаляем его.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				cid2 = cache.createConcept(trid, irid, (byte) 1);
				myrid = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				cache.deleteObject(trid, myrid);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношение удалилось.
				assertFalse(cache.exists(trid, myrid));
				assertFalse(cache.existsRelation(trid, myrid));
				// Проверяем, что соответствующие ребра удалились.
				IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, cid1));
				IacpaasTestHelper.assertEmptyArray(cache.getIncomingRelationsIds(trid, cid2));
			}
		});
	}
	
	/**
	 * 	Удаление отношения при помощи deleteRelation().
	 */
	public void testCreateRelDeletion2() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long myrid;
			long cid1, cid2;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём два понятия и отношение между ними. Затем удаляем его.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				cid2 = cache.createConcept(trid, irid, (byte) 1);
				myrid = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				cache.deleteRelation(trid, myrid);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношение удалилось.
				assertFalse(cache.exists(trid, myrid));
				assertFalse(cache.existsRelation(trid, myrid));
				// Проверяем, что соответствующие ребра удалились.
				IacpaasTestHelper.assertEmptyArray(cache.getOutcomingRelationsIds(trid, cid1));
				IacpaasTestHelper.assertEmptyArray(cache.getIncomingRelationsIds(trid, cid2));
			}
		});
	}
	
	/**
	 * 	Удаление отношения по его идентификатору через deleteObject().
	 */
	public void testCreateRelDeleteInTwoInforesources() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long myrid;
			long cid1, cid2;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём два понятия, отношение между ними, затем удаляем отношение.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				cid2 = cache.createConcept(trid, irid, (byte) 1);
				myrid = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				cache.deleteObject(trid, myrid);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношение удалилось.
				assertFalse(cache.exists(trid, myrid));
				assertFalse(cache.existsRelation(trid, myrid));
				// Проверяем, что соответствующие ребра удалились.
				assertEquals(0, cache.getOutcomingRelationsIds(trid, cid1).length);
				assertEquals(0, cache.getIncomingRelationsIds(trid, cid2).length);
			}
		});
	}
	
	/**
	 * 	Удаление отношения по его идентификатору через deleteRelation().
	 */
	public void testCreateRelDeleteInTwoInforesources2() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long myrid;
			long cid1, cid2;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём два понятия, отношение между ними, затем удаляем отношение.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				cid2 = cache.createConcept(trid, irid, (byte) 1);
				myrid = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				cache.deleteRelation(trid, myrid);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношение удалилось.
				assertFalse(cache.exists(trid, myrid));
				assertFalse(cache.existsRelation(trid, myrid));
				// Проверяем, что соответствующие ребра удалились.
				assertEquals(0, cache.getOutcomingRelationsIds(trid, cid1).length);
				assertEquals(0, cache.getIncomingRelationsIds(trid, cid2).length);
			}
		});
	}
	
	/**
	 * 	При удалении понятия удаляются ребра, ведущие в это понятие.
	 */
	public void testCreateRelConceptDeletion() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				// Удаляем отношение, а потом создаём новое отношение, такое же, как раньше.
				cache.deleteObject(trid, relid);
				cache.createRelation(trid, rootid, cid, irid, 0, (byte) 0, false);
				// Удаляем понятие, в которое ведёт отношение. Удаляем его через deleteObject().
				cache.deleteObject(trid, cid);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что понятие удалилось.
				assertFalse(cache.exists(trid, cid));
				assertFalse(cache.existsConcept(trid, cid));
				// Проверяем, что исходящие ребра корневого понятия удалились.
				assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
			}
		});
	}
	
	/**
	 * 	При удалении понятия удаляются ребра, ведущие в это понятие.
	 */
	public void testCreateRelConceptDeletion2() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				// Удаляем отношение, а потом создаём новое отношение, такое же, как раньше.
				cache.deleteRelation(trid, relid);
				cache.createRelation(trid, rootid, cid, irid, 0, (byte) 0, false);
				// Удаляем понятие, в которое ведёт отношение. Удаляем его через deleteConcept().
				cache.deleteConcept(trid, cid);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что понятие удалилось.
				assertFalse(cache.exists(trid, cid));
				assertFalse(cache.existsConcept(trid, cid));
				// Проверяем, что исходящие ребра корневого понятия удалились.
				assertEquals(0, cache.getOutcomingRelationsIds(trid, rootid).length);
			}
		});
	}
	
	
	// *** Тесты, специфичные для ситуаций с несколькими инфоресурсами ***
	/**
	 * 	Создание связи между понятиями, находящимися в разных инфоресурсах.
	 */
	public void testCreateRelInDiffInforesources() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long aIrid2;
			long cid_1_1, cid_1_2, cid_2_1, cid_2_2;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				// Создаём второй инфоресурс. В нём пока что нет звеньев. И в первом тоже. Будем их создавать (их много).
				aIrid2 = cache.createInforesource(trid, irid, rootid);
				// Создаём пары понятий в разных инфоресурсах.
				cid_1_1 = cache.createConcept(trid, irid, (byte) 0);
				cid_1_2 = cache.createConcept(trid, irid, (byte) 1);
				cid_2_1 = cache.createConcept(trid, aIrid2, (byte) 0); // pairs of concepts from different inforesources.
				cid_2_2 = cache.createConcept(trid, aIrid2, (byte) 1);
				// Создаём по 100 отношений между парами этих понятий.
				for (int i = 100; --i >= 0; ) {
					cache.createRelation(trid, cid_1_1, cid_1_2, irid, 0, (byte) 0, false);
					cache.createRelation(trid, cid_2_1, cid_2_2, irid, 0, (byte) 0, false);
					// All three calls pass irid, yet check() expects 200 relations in irid and 100
					// in aIrid2. This follows the begin concept: 100 of 1_1 to 1_2 plus 100 of 1_2
					// to 2_2 land in irid, while the 100 of 2_1 to 2_2 land in aIrid2.
					cache.createRelation(trid, cid_1_2, cid_2_2, irid, 0, (byte) 0, false); // звенья, ссылающиеся на понятие во втором инфоресурсе, хранятся в первом.
				}
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что звеньев хватает.
				assertEquals(200, cache.getInforesourceRelationsIds(trid, irid).length);
				assertEquals(100, cache.getInforesourceRelationsIds(trid, aIrid2).length);
			}
		});
	}
	
	
	// *** Ошибки при создании отношений ***
	/**
	 *  Неправильное использование идентификаторов понятий / инфоресурса.
	 */
	public void testCreateRelWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}
			
			@Override
			protected void check() {
				// Второстепенный тест: как начало отношения используется инфоресурс, а не понятие.
				try {
					// Using an inforesource id as the begin concept must throw a CacheException.
					// The empty catch is the passing path, and reaching fail() means no exception
					// was thrown.
					cache.createRelation(trid, irid, cid, irid, 0, (byte) 0, false);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u044f-\u043d\u0430\u0447\u0430\u043b\u0430 \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u043d\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u0435");
				}
				catch (CacheException e) {
				}
				
				// Второстепенный тест: как конец отношения используется отношение, а не понятие.
				try {
					// Using a relation id as the end concept must throw a CacheException.
					cache.createRelation(trid, rootid, relid, irid, 0, (byte) 0, false);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u044f-\u043a\u043e\u043d\u0446\u0430 \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u043d\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u0435");
				}
				catch (CacheException e) {
				}
			}
		});
	}
	
	/**
	 *  Попытка использовать несуществующие понятия (вместо существующих). При создании ребра.
	 * В тестах на нормальную работу уже можно считать проверенным, что понятия существуют, так что
	 * теперь их использование будет подразумевать и проверку их существования.
	 */
	public void testCreateRelNonExistConcepts() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}
			
			@Override
			protected void check() {
				// Второстепенный тест: понятие используется как начало отношения, но таковым не является, поскольку оно не существует.
				try {
					// getFreeInforesourceId() serves as an id that names no object.
					// testGetRelationDataNonExist asserts this through exists().
					cache.createRelation(trid, getFreeInforesourceId(), cid, irid, 0, (byte) 0, false);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u044f-\u043d\u0430\u0447\u0430\u043b\u0430 \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u043d\u0435\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u0435");
				}
				catch (CacheException e) {
				}
				
				// Второстепенный тест: понятие используется как конец отношения, но таковым не является, поскольку оно не существует.
				try {
					cache.createRelation(trid, rootid, getFreeInforesourceId(), irid, 0, (byte) 0, false);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u044f-\u043a\u043e\u043d\u0446\u0430 \u0443\u043a\u0430\u0437\u0430\u0442\u044c \u043d\u0435\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0435 \u043f\u043e\u043d\u044f\u0442\u0438\u0435");
				}
				catch (CacheException e) {
				}
			}
		});
	}
	
	/**
	 *  Неправильное использование идентификатора транзакции.
	 */
	public void testCreateRelWrongTransaction() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}
			
			@Override
			protected void check() {
				// Несуществующая транзакция при создании ребра.
				try {
					// trid + 1 is taken to be an id with no open transaction. Creating a relation
					// under it must throw.
					cache.createRelation(trid + 1, rootid, cid, irid, 0, (byte) 0, false);
					fail("\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438!");
				}
				catch (CacheException e) {
				}
				// Несуществующая транзакция при получении всех отношений из инфоресурса.
				try {
					// Read calls must reject an unknown transaction too, not only writes.
					cache.getInforesourceRelationsIds(trid + 1, irid);
					fail("\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438!");
				}
				catch (CacheException e) {
				}
			}
		});
	}
	
	
	// *** Получение информации об отношении. ***
	/**
	 *  Получение данных об обычном отношении (без использования префиксов).
	 * 
	 *  В данном тесте чётко проверяется, что все возвращаемые данные возвращаются корректно.
	 */
	public void testGetRelationData() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long myrid;
			
			@Override
			protected void create() throws CacheException {
				requireInforesourceWithNonterminal();
				// Создаём отношение между понятиями. Окончанием отношения является нетерминальное понятие.
				myrid = cache.createRelation(trid, rootid, cid, irid, 0, (byte) 10, false);
			}
			
			@Override
			protected void check() throws CacheException {
				// Получаем этим способом идентификатор отношения. Устанавливаем, что это именно отношение, а не что-то ещё.
				assertEquals(myrid, cache.getOutcomingRelationsIds(trid, rootid)[0]);
				cache.checkType(trid, myrid, (byte) 5);
				// Проверяем, что вернулись корректные данные.
				RelationData relData = cache.getRelationData(trid, myrid);
				assertEquals(myrid, relData.id);
				assertEquals(rootid, relData.beginId);
				assertEquals(cid, relData.endId);
				assertEquals((byte) 10, relData.endSp);
				// For a relation created with meta relation 0 and flag false, inforesourceId is
				// expected to be 0 and metaInforesourceId to be irid. metaRelation is expected to
				// be null, and metaRelationId is expected to be the relation's own id.
				assertEquals(0, relData.inforesourceId);
				assertEquals(irid, relData.metaInforesourceId);
				assertEquals(null, relData.metaRelation);
				assertEquals(myrid, relData.metaRelationId);
			}
		});
	}
	
	/**
	 *  Неправильное использование getRelationData().
	 * 
	 *  Используется для объектов, которые не являются отношениями.
	 */
	public void testGetRelationDataWrong() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}
			
			@Override
			protected void check() throws CacheException {
				// Only NoObjectWithThisIdException counts as a pass here. Any other CacheException
				// propagates out of check() and fails the test.
				try {
					cache.getRelationData(trid, irid);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432\u044b\u0437\u044b\u0432\u0430\u0442\u044c getRelationData() \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043a \u0438\u043d\u0444\u043e\u0440\u0435\u0441\u0443\u0440\u0441\u0443");
				}
				catch (NoObjectWithThisIdException e) {
				}
				try {
					cache.getRelationData(trid, rootid);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432\u044b\u0437\u044b\u0432\u0430\u0442\u044c getRelationData() \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043a \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u043f\u043e\u043d\u044f\u0442\u0438\u044e");
				}
				catch (NoObjectWithThisIdException e) {
				}
				try {
					cache.getRelationData(trid, cid);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432\u044b\u0437\u044b\u0432\u0430\u0442\u044c getRelationData() \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043a \u043d\u0430\u0447\u0430\u043b\u044c\u043d\u043e\u043c\u0443 \u043f\u043e\u043d\u044f\u0442\u0438\u044e");
				}
				catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}
	
	/**
	 *  Неправильное использование getRelationData().
	 * 
	 *  Используется для несуществующих понятий.
	 */
	public void testGetRelationDataNonExist() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() {
			}
			
			@Override
			protected void check() throws CacheException {
				try {
					long id = getFreeInforesourceId();
					// These checks confirm the id is really unused first. Otherwise the exception
					// below would not prove anything about nonexistent ids.
					assertFalse(cache.exists(trid, id));
					assertFalse(cache.existsInforesource(trid, id));
					cache.getRelationData(trid, id);
					fail("\u041d\u0435\u043b\u044c\u0437\u044f \u0432\u044b\u0437\u044b\u0432\u0430\u0442\u044c getRelationData() \u043f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u043a \u043d\u0435\u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0439 \u0441\u0443\u0449\u043d\u043e\u0441\u0442\u0438!");
				}
				catch (NoObjectWithThisIdException e) {
				}
			}
		});
	}
	
	/**
	 *  Неправильное использование getRelationData().
	 * 
	 *  Используется несуществующая транзакция.
	 */
	public void testGetRelationDataWrongTransaction() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
			}
			
			@Override
			protected void check() throws CacheException {
				// Only TransactionException counts as a pass. Other exception types propagate and
				// fail the test.
				try {
					cache.getRelationData(trid + 1, relid);
					fail("\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u0438!");
				}
				catch (TransactionException e) {
				}
			}
		});
	}
	
	
	// *** Перемещение отношений ***
	/**
	 *  Изменение порядка исходящих отношений корня, ведущих к трём разным понятиям.
	 * 
	 *  Создаётся три отношения от корня к разным понятиям, их порядок {1, 2, 3}.
	 * Отношение 1 дважды сдвигается к концу, затем отношение 3 сдвигается к началу, теперь порядок: {3, 2, 1}.
	 */
	public void testIncDecRelSequenceNumberToDiffConcepts() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long rid1, rid2, rid3; // основные идентификаторы отношений (в порядке возрастания секвенц)
			long[] outRelIds;
			// Filled in create(), where the ascending list is reversed. It holds the order
			// expected after the moves.
			List<Long> outRelIdsList = new ArrayList<>(); // все идентификаторы отношений, отсортированные по убыванию секвенц
			
			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				// Создаём три понятия и от корня создаём отношения к ним.
				long cid1 = cache.createConcept(trid, irid, (byte) 1);
				long cid2 = cache.createConcept(trid, irid, (byte) 1);
				long cid3 = cache.createConcept(trid, irid, (byte) 1);
				
				rid1 = cache.createRelation(trid, rootid, cid1, irid, 0, (byte) 0, false);
				rid2 = cache.createRelation(trid, rootid, cid2, irid, 0, (byte) 0, false);
				rid3 = cache.createRelation(trid, rootid, cid3, irid, 0, (byte) 0, false);
				
				// Собираем все исходящие отношения из корня. Они будут в порядке возрастания секвенц.
				// Для дальнейшего сравнения секвенц мы перевернём эту коллекцию.
				outRelIds = cache.getOutcomingRelationsIds(trid, rootid);
				for (long rid: outRelIds)
					outRelIdsList.add(rid);
				// getOutcomingRelationsIds returns ids in ascending sequence order, so reversing
				// gives the order {3,2,1} expected after the moves in check().
				Collections.reverse(outRelIdsList);
			}
			
			@Override
			protected void check() throws CacheException {
				// Order goes {1,2,3} to {2,1,3} after this move, then to {2,3,1} after the next
				// one. The third move turns it into {3,2,1}, which is the reversed list built in
				// create(). True moves toward the end and false moves toward the start.
				cache.moveRelation(trid, rootid, rid1, true, false); // сдвигаем первое отношение на позицию к концу.
				cache.moveRelation(trid, rootid, rid1, true, false); // делаем первое отношение последним.
				cache.moveRelation(trid, rootid, rid3, false, false); // делаем третье отношение первым.
				// Останавливаемся на порядке {3, 2, 1}.
				assertTrue(Arrays.equals(ArrayUtils.toPrimitive(outRelIdsList.toArray(new Long[outRelIdsList.size()])), cache.getOutcomingRelationsIds(trid, rootid)));
			}
		});
	}
	
	/**
	 *  Изменение порядка исходящих отношений корня, ведущих к одному и тому же понятию.
	 * 
	 *  Создаётся три отношения от корня к одному понятию, их порядок {1, 2, 3}.
	 * Отношение 1 дважды сдвигается к концу, затем отношение 3 сдвигается к началу, теперь порядок: {3, 2, 1}.
	 */	
	public void testIncDecRelSequenceNumberToSameConcept() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long rid1, rid2, rid3; // основные идентификаторы отношений (в порядке возрастания секвенц)
			long[] outRelIds;
			List<Long> outRelIdsList = new ArrayList<>(); // все идентификаторы отношений, отсортированные по убыванию секвенц
			
			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				// Создаём одно понятие и от корня создаём три отношения к нему.
				long cid1 = cache.createConcept(trid, irid, (byte) 1);
				
				rid1 = cache.createRelation(trid, rootid, cid1, irid, 0, (byte) 0, false);
				rid2 = cache.createRelation(trid, rootid, cid1, irid, 0, (byte) 0, false);
				rid3 = cache.createRelation(trid, rootid, cid1, irid, 0, (byte) 0, false);
				
				// Собираем все исходящие отношения из корня. Они будут в порядке возрастания секвенц.
				// Для дальнейшего сравнения секвенц мы перевернём эту коллекцию.
				outRelIds = cache.getOutcomingRelationsIds(trid, rootid);
				for (long rid: outRelIds)
					outRelIdsList.add(rid);
				// Reversing the ascending list gives the final order expected in check().
				Collections.reverse(outRelIdsList);
			}
			
			@Override
			protected void check() throws CacheException {
				// Same sequence as with distinct end concepts: {1,2,3}, then {2,1,3}, then
				// {2,3,1}, then {3,2,1}. Sharing one end concept must not change how positions are
				// tracked.
				cache.moveRelation(trid, rootid, rid1, true, false); // сдвигаем первое отношение на позицию к концу.
				cache.moveRelation(trid, rootid, rid1, true, false); // делаем первое отношение последним.
				cache.moveRelation(trid, rootid, rid3, false, false); // делаем третье отношение первым.
				// Останавливаемся на порядке {3, 2, 1}.
				assertTrue(Arrays.equals(ArrayUtils.toPrimitive(outRelIdsList.toArray(new Long[outRelIdsList.size()])), cache.getOutcomingRelationsIds(trid, rootid)));
			}
		});
	}
	
	/**
	 *  Изменение порядка исходящих отношений: последнее отношение переносится в начало, а первое - в конец.
	 *  15 отношений от корня к одному понятию.
	 */	
	public void testIncDecRelSequenceNumberToSameConceptOver10() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long rid1, rid15;	// идентификаторы первого и последнего отношений
			// Captured before any move, so its length gives the relation count, and the first and
			// last entries give rid1 and rid15.
			long[] outRelIds;	// все исходящие отношения из корня
			
			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				// Создаём 15 отношений от корня к одному понятию.
				long cid = cache.createConcept(trid, irid, (byte) 2); // to use semantic number 2.
				
				for (int i = 0; i < 15; i++)
					cache.createRelation(trid, rootid, cid, irid, 0, (byte) 0, false);
				
				// Собираем все исходящие отношения из корня. Они идут в порядке возрастания секвенц.
				outRelIds = cache.getOutcomingRelationsIds(trid, rootid);
				rid1 = outRelIds[0];
				rid15 = outRelIds[outRelIds.length - 1];
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношения стоят первым и последним.
				assertEquals(rid1, cache.getOutcomingRelationsIds(trid, rootid)[0]);
				assertEquals(rid15, cache.getOutcomingRelationsIds(trid, rootid)[outRelIds.length - 1]);
				
				// With 15 relations, 14 moves toward the start carry rid15 from index 14 to index
				// 0. That leaves rid1 at index 1. Only 13 moves toward the end are then needed to
				// reach index 14, hence length - 2 in the second loop.
				for (int i = 0; i < outRelIds.length - 1; i++)
					cache.moveRelation(trid, rootid, rid15, false, false); // делаем последнее отношение первым.
				for (int i = 0; i < outRelIds.length - 2; i++)
					cache.moveRelation(trid, rootid, rid1, true, false); // делаем бывшее первое отношение последним.
				
				assertEquals(rid15, cache.getOutcomingRelationsIds(trid, rootid)[0]);
				assertEquals(rid1, cache.getOutcomingRelationsIds(trid, rootid)[outRelIds.length - 1]);
			}
		});
	}
	
	/**
	 *  Изменение порядка исходящих отношений: последнее отношение переносится в начало, а первое - в конец.
	 *  25 отношений от корня к разным понятиям.
	 */	
	public void testIncDecRelSequenceNumberToSameConceptOver20() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long cid;	// последнее созданное понятие
			long rid1, rid25;	// идентификаторы первого и последнего отношений
			long[] outRelIds;	// все исходящие отношения из корня
			
			@Override
			protected void create() throws CacheException {
				requireInforesourceWithRoot();
				// Создаём 25 понятий и отношения от корня к каждому из них.
				for (int i = 0; i < 25; i++) {
					cid = cache.createConcept(trid, irid, (byte) 3); // to use semantic number 3.
					cache.createRelation(trid, rootid, cid, irid, 0, (byte) 1, false); // to use endSp = 1.
				}
				
				// Собираем все исходящие отношения из корня. Они идут в порядке возрастания секвенц.
				outRelIds = cache.getOutcomingRelationsIds(trid, rootid);
				rid1 = outRelIds[0];
				rid25 = outRelIds[outRelIds.length - 1];
			}
			
			@Override
			protected void check() throws CacheException {
				assertEquals(rid1, cache.getOutcomingRelationsIds(trid, rootid)[0]);
				assertEquals(rid25, cache.getOutcomingRelationsIds(trid, rootid)[outRelIds.length - 1]);
				
				// With 25 relations, 24 moves put rid25 at index 0. rid1 then sits at index 1 and
				// needs 23 moves to reach index 24, which is why the loop bound is length - 2.
				for (int i = 0; i < outRelIds.length - 1; i++)
					cache.moveRelation(trid, rootid, rid25, false, false); // делаем последнее отношение первым.
				for (int i = 0; i < outRelIds.length - 2; i++)
					cache.moveRelation(trid, rootid, rid1, true, false); // делаем бывшее первое отношение последним.
				
				assertEquals(rid25, cache.getOutcomingRelationsIds(trid, rootid)[0]);
				assertEquals(rid1, cache.getOutcomingRelationsIds(trid, rootid)[outRelIds.length - 1]);
			}
		});
	}
	
	
	// *** Генерация отношений префиксами ***
	/**
	 *  Отношение, созданное по метаотношению, появляется в списке порождённых у метаотношения.
	 */
	public void testRelationGenerationWithNotifying() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long genRelId;
			
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				// Проверяем, что отношения не порождены.
				if (cache.getGeneratedRelationsIds(trid, relid).length != 0)
					fail("\u0423 \u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0442\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u043e\u0433\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u043d\u0435 \u0434\u043e\u043b\u0436\u043d\u043e \u0431\u044b\u0442\u044c \u043f\u043e\u0440\u043e\u0436\u0434\u0435\u043d\u043d\u044b\u0445 (\u0434\u0430\u0436\u0435 \u0435\u0441\u043b\u0438 \u043e\u043d\u043e \u0441\u0430\u043c\u043e \u0441\u0435\u0431\u0435 \u043f\u0440\u043e\u0442\u043e)");
				// Добавляем порождённое отношение.
				genRelId = cache.createRelation(trid, rootid, cid, irid, relid, (byte) 1, true);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что отношение порождено.
				if (cache.getGeneratedRelationsIds(trid, relid).length != 1)
					fail("\u0423 \u043c\u0435\u0442\u0430\u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u043f\u043e \u043d\u0435\u043c\u0443 \u043e\u0434\u043d\u043e\u0433\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u0447\u0438\u0441\u043b\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0439 \u043d\u0435 1");
				// The generated list must contain exactly this id, not merely one entry.
				if (cache.getGeneratedRelationsIds(trid, relid)[0] != genRelId)
					fail("\u0423 \u043c\u0435\u0442\u0430\u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u043f\u043e \u043d\u0435\u043c\u0443 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u0432 \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f\u0445 \u043d\u0435\u0442 \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0442\u043e\u0440\u0430 \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u043e\u0433\u043e");
			}
		});
	}
	
	/**
	 *  После удаления порождённого отношения оно пропадает из списка порождённых у метаотношения.
	 *  Имеется в виду удаление отношения через deleteObject().
	 */
	public void testRelationGenerationAndDeleteWithNotifying() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long genRelId;
			
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				// Добавляем порождённое отношение.
				genRelId = cache.createRelation(trid, rootid, cid, irid, relid, (byte) 1, true);
				// Проверяем, что отношение порождено.
				if (cache.getGeneratedRelationsIds(trid, relid).length != 1)
					fail("\u0423 \u043c\u0435\u0442\u0430\u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u043f\u043e \u043d\u0435\u043c\u0443 \u043e\u0434\u043d\u043e\u0433\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u0447\u0438\u0441\u043b\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0439 \u043d\u0435 1");
				// Удаляем порождённое отношение.
				cache.deleteObject(trid, genRelId);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что порождённое отношение удалено.
				if (cache.getGeneratedRelationsIds(trid, relid).length != 0)
					fail("\u0423 \u043c\u0435\u0442\u0430\u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u043f\u043e \u043d\u0435\u043c\u0443 \u043e\u0434\u043d\u043e\u0433\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u0441 \u043f\u043e\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u043c \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435\u043c \u0447\u0438\u0441\u043b\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0439 \u043d\u0435 0");
			}
		});
	}
	
	/**
	 *  После удаления порождённого отношения оно пропадает из списка порождённых у метаотношения.
	 *  Имеется в виду удаление отношения через deleteRelation().
	 */
	public void testRelationGenerationAndDeleteWithNotifying2() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long genRelId;
			
			@Override
			protected void create() throws CacheException {
				requireFullInforesourceWithRel();
				// Добавляем порождённое отношение.
				genRelId = cache.createRelation(trid, rootid, cid, irid, relid, (byte) 1, true);
				// Проверяем, что отношение порождено.
				if (cache.getGeneratedRelationsIds(trid, relid).length != 1)
					fail("\u0423 \u043c\u0435\u0442\u0430\u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u043f\u043e \u043d\u0435\u043c\u0443 \u043e\u0434\u043d\u043e\u0433\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u0447\u0438\u0441\u043b\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0439 \u043d\u0435 1");
				// Удаляем порождённое отношение.
				cache.deleteRelation(trid, genRelId);
			}
			
			@Override
			protected void check() throws CacheException {
				// Проверяем, что порождённое отношение удалено.
				if (cache.getGeneratedRelationsIds(trid, relid).length != 0)
					fail("\u0423 \u043c\u0435\u0442\u0430\u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u0441\u043e\u0437\u0434\u0430\u043d\u0438\u044f \u043f\u043e \u043d\u0435\u043c\u0443 \u043e\u0434\u043d\u043e\u0433\u043e \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u044f \u0441 \u043f\u043e\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u043c \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435\u043c \u0447\u0438\u0441\u043b\u043e \u0441\u043e\u0437\u0434\u0430\u043d\u043d\u044b\u0445 \u043e\u0442\u043d\u043e\u0448\u0435\u043d\u0438\u0439 \u043d\u0435 0");
			}
		});
	}
	
	
	// *** Удаление терминальных отношений ***
	/**
	 *  Пакетное удаление первых исходящих отношений и их конечных терминалов.
	 * Базовый тест. Из 100 отношений удаляется 10 с начала.
	 */
	public void testDelRelPack1() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long[] myrids = new long[100];
			long cid1, cid2;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				
				// Создаём 100 отношений.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				// Each relation gets its own end concept. The pack deletion removes relations
				// together with their end terminals, so the ends must not be shared.
				for (int i = myrids.length; --i >= 0; ) {
					cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
					myrids[i] = cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				}
			}
			
			@Override
			protected void check() throws CacheException {
				// Удаляем первые 10 отношений и проверяем, что в инфоресурсе осталось 90.
				cache.deleteOutcomingRelationsAndEndTerminalsStartPack(trid, cid1);
				assertEquals(90, cache.getInforesourceRelationsIds(trid, irid).length);
			}
		});
	}
	
	/**
	 * Сравнение скорости удаления исходящих отношений и их конечных терминалов.
	 * Создаётся понятие с множеством терминалов. Затем много раз удаляется один терминал через
	 * deleteObject() и добавляется новый; потом то же делается с пакетным удалением.
	 * 
	 * Проверяется, что новое удаление быстрее старого.
	 */
	public void testDelRelPack1speed() throws StorageException {
		// Times two ways of keeping the terminal count steady under constant churn. Both phases
		// use the same relation count, so only the deletion method differs. The old phase runs
		// first and leaves the count unchanged for the new phase.
		createAndCheck(new CreateAndCheck() {
			// COUNT sets both the number of terminals created and the threshold above which the
			// pack deletion fires in the new phase.
			int COUNT = 10000;			// число добавляемых отношений (хватит, чтобы измерить скорость!)
			long cid1, cid2;			// первое понятие и очередной добавляемый терминал.
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();				
				// Создаём одно понятие и многие терминалы к нему.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				// The ++i < COUNT form runs COUNT - 1 times, so this creates 9999 terminals, not
				// 10000.
				for (int i = 0; ++i < COUNT; ) {
					cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
					// Every terminal gets a value, so deletion also has to remove stored terminal
					// data, not just empty concepts.
					cache.setConceptTerminalValueValue(trid, cid2, "hfskdjfhsdkfskjhfd ksjdh fkjsdhf kjshd fkj");
					cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				}
			}
			
			@Override
			protected void check() throws CacheException {

				long timer1;
				{	// старый способ: удаление по одному терминалу
					timer1 = System.currentTimeMillis();
					for (int i = 0; ++i < COUNT; ) {
						long[] relids = cache.getOutcomingRelationsIds(trid, cid1);
						// relids[0] is the first outgoing relation. Deleting its end concept also
						// removes that relation, so the add below keeps the count at 9999.
						cache.deleteObject(trid, cache.getRelationEndId(trid, relids[0]));
						cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
						cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
					}
					timer1 = System.currentTimeMillis() - timer1;
					System.out.println("\u0421\u0442\u0430\u0440\u043e\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043d\u044f\u043b\u043e (ms)" + timer1);
				}
				
				{	// новый способ: пакетное удаление, когда отношений в инфоресурсе больше COUNT
					long timer2 = System.currentTimeMillis();
					for (int i = 0; ++i < COUNT; ) {
						// The count starts at 9999, because create() runs COUNT - 1 times and the
						// old phase deletes one and adds one per step. Two adds bring it to 10001,
						// which exceeds COUNT. The pack call then drops 10, leaving 9991, and the
						// add makes 9992. From then on, a pack deletion fires about every tenth
						// iteration, and the count stays between 9991 and 10001.
						if (cache.getInforesourceRelationsAmount(trid, irid) > COUNT)
							cache.deleteOutcomingRelationsAndEndTerminalsStartPack(trid, cid1);
						
						cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
						cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
					}
					timer2 = System.currentTimeMillis() - timer2;
					System.out.println("\u041d\u043e\u0432\u043e\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043d\u044f\u043b\u043e (ms)" + timer2);
					// The assertion depends on wall-clock timing of both phases on the same
					// machine, so the result varies with load.
					assertTrue(timer2 < timer1);
				}
			}
		});
	}
	
	/**
	 * Сравнение скорости удаления исходящих отношений и их конечных терминалов.
	 * Создаётся понятие с множеством терминалов. Затем много раз удаляется один терминал через
	 * deleteConcept() и добавляется новый; потом то же делается с пакетным удалением.
	 * 
	 * Проверяется, что новое удаление быстрее старого.
	 */
	public void testDelRelPack1speed2() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			int COUNT = 10000;			// число добавляемых отношений (хватит, чтобы измерить скорость!)
			long cid1, cid2;			// первое понятие и очередной добавляемый терминал.
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();				
				// Создаём одно понятие и многие терминалы к нему.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				// Runs COUNT - 1 = 9999 times, as in the deleteObject() variant.
				for (int i = 0; ++i < COUNT; ) {
					cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
					cache.setConceptTerminalValueValue(trid, cid2, "hfskdjfhsdkfskjhfd ksjdh fkjsdhf kjshd fkj");
					cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				}
			}
			
			@Override
			protected void check() throws CacheException {

				long timer1;
				{	// старый способ: удаление по одному терминалу
					timer1 = System.currentTimeMillis();
					for (int i = 0; ++i < COUNT; ) {
						long[] relids = cache.getOutcomingRelationsIds(trid, cid1);
						// Same as the deleteObject() variant. Removing the end concept of the
						// first relation also removes the relation, so the count stays at 9999.
						cache.deleteConcept(trid, cache.getRelationEndId(trid, relids[0]));
						cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
						cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
					}
					timer1 = System.currentTimeMillis() - timer1;
					System.out.println("\u0421\u0442\u0430\u0440\u043e\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043d\u044f\u043b\u043e (ms)" + timer1);
				}
				
				{	// новый способ: пакетное удаление, когда отношений в инфоресурсе больше COUNT
					long timer2 = System.currentTimeMillis();
					for (int i = 0; ++i < COUNT; ) {
						// Same cycle as the deleteObject() variant: the count starts at 9999 and
						// first exceeds COUNT at 10001. Each pack call then brings it back to 9991
						// before the next add.
						if (cache.getInforesourceRelationsAmount(trid, irid) > COUNT)
							cache.deleteOutcomingRelationsAndEndTerminalsStartPack(trid, cid1);
						
						cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
						cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
					}
					timer2 = System.currentTimeMillis() - timer2;
					System.out.println("\u041d\u043e\u0432\u043e\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u0437\u0430\u043d\u044f\u043b\u043e (ms)" + timer2);
					// Passes only if the pack phase measured less elapsed wall-clock time than the
					// per-terminal phase.
					assertTrue(timer2 < timer1);
				}
			}
		});
	}
	
	/**
	 * 	Корректность пакетного удаления терминальных отношений.
	 * 
	 * Создаётся понятие с 20 терминалами. После пакетного удаления должны остаться последние 10 в исходном порядке.
	 */
	public void testDelRelPackCorrect() throws StorageException {
		createAndCheck(new CreateAndCheck() {
			long cid1, cid2;
			
			@Override
			protected void create() throws CacheException {
				requireInforesource();
				
				// Создаём понятие и терминалы к нему.
				cid1 = cache.createConcept(trid, irid, (byte) 0);
				for (int i = 0; i < 20; i++) {
					cid2 = cache.createConcept(trid, irid, (byte) 3); // to make it terminals.
					// Storing the loop index as the terminal value lets check() tell which
					// terminals survived the pack deletion and in what order.
					cache.setConceptTerminalValueValue(trid, cid2, Integer.toString(i));
					cache.createRelation(trid, cid1, cid2, irid, 0, (byte) 0, false);
				}
			}
			
			@Override
			protected void check() throws CacheException {
				// удаляем первые 10 отношений и их терминалы
				cache.deleteOutcomingRelationsAndEndTerminalsStartPack(trid, cid1);
				
				// проверка на то, что осталось 10 потомков
				long[] children = cache.getDirectSuccessorsIds(trid, cid1);
				assertEquals(10, children.length);
				
				// и проверка на то, что остались именно потомки со значениями 10..19
				for (int i = 10; i < 20; i++) {
					// The surviving children keep creation order, so children[k] must hold the
					// value k + 10. For example, children[0] holds "10". The Object casts select
					// assertEquals(Object, Object).
					assertEquals((Object) Integer.toString(i),
						(Object) cache.getConceptTerminalValueValue(trid, children[i - 10]));
				}
			}
		});
	}
}
