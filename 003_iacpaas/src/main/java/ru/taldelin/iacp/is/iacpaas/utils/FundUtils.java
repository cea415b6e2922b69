package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

import ru.taldelin.iacp.is.iacpaas.common.IacpaasToolboxImpl;
import ru.taldelin.iacp.is.iacpaas.fund.FundFacet;
import ru.taldelin.iacp.is.iacpaas.storage.IConcept;
import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesource;
import ru.taldelin.iacp.is.iacpaas.storage.IInforesourceInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;
import ru.taldelin.iacp.is.iacpaas.storage.cache.Cache;
import ru.taldelin.iacp.is.iacpaas.storage.exceptions.StorageException;
import ru.taldelin.iacp.is.iacpaas.storage.generator.IInforesourceGenerator;

/**
 * Класс, предоставляющий утилиты для решения задач, специфических для работы
 * с Фондом
 */
public class FundUtils {

	/**
	 * Метод, возвращающий полное имя ресурса (если задано имя в сокращённой
	 * форме) или короткое имя (если задано имя в полной форме).
	 * 
	 * @param inforesourceShortName
	 *            короткое или полное имя информационного ресурса
	 * @param user
	 *            пользователь
	 * @return полное или короткое имя информационного ресурса, если имя задано
	 *         в полной или сокращенной форме, соответственно
	 * @exception StorageException
	 */
	public static String getInforesourceFullOrShortName(String inforesourceShortName, IConcept user)
			throws StorageException {
		return InforesourcePathes.getInforesourceFullOrShortName(inforesourceShortName, user);
	}

	/**
	 * Метод, возвращающий полное или короткое имя информационного ресурса.
	 * 
	 * @param inforesource
	 *            информационный ресурс
	 * @param user
	 *            пользователь
	 * @return полное или короткое имя информационного ресурса
	 * @exception StorageException
	 */
	public static String getInforesourceFullOrShortName(IInforesource inforesource, IConcept user)
			throws StorageException {
		return InforesourcePathes.getInforesourceFullOrShortName(inforesource, user);
	}

	/**
	 * Метод, возвращающий полное или короткое имя информационного ресурса.
	 * 
	 * @param inforesource
	 *            информационный ресурс
	 * @return полное или короткое имя информационного ресурса
	 * @exception StorageException
	 */
	public static String getInforesourceFullOrShortName(IInforesource inforesource) throws StorageException {
		return InforesourcePathes.getInforesourceFullOrShortName(inforesource);
	}

	/**
	 * Метод, возвращающий полное имя ресурса.
	 * 
	 * @param inforesourceShortName
	 *            короткое или полное имя информационного ресурса
	 * @param user
	 *            пользователь, для которого ведется работа
	 * @return полное имя информационного ресурса
	 * @exception StorageException
	 */
	public static String getInforesourceFullName(String inforesourceShortName, IConcept user) throws StorageException {
		return InforesourcePathes.getInforesourceFullName(inforesourceShortName, user);
	}

	/**
	 * Метод, возвращающий полное имя ресурса.
	 * 
	 * @param inforesource
	 *            информационный ресурс
	 * @return полное имя переданного информационного ресурса
	 * @exception StorageException
	 */
	public static String getInforesourceFullName(IInforesource inforesource) throws StorageException {
		return InforesourcePathes.getInforesourceFullName(inforesource);
	}

	/**
	 * Возвращает путь к ресурсу
	 * 
	 * @param inforesourceShortName
	 *            короткое или полное имя информационного ресурса
	 * @param user
	 *            пользователь, для которого ведется работа
	 * @return Путь к ресурсу
	 * @exception StorageException
	 */
	public static String getInforesourcePath(String inforesourceShortName, IConcept user) throws StorageException {
		return InforesourcePathes.getInforesourcePath(inforesourceShortName, user);

	}

	/**
	 * Возвращает путь к ресурсу
	 * 
	 * @param inforesource информационный ресурс
	 * @return Путь к ресурсу
	 * @exception StorageException
	 */
	public static String getInforesourcePath(IInforesource inforesource) throws StorageException {
		Lock rl = Cache.lock.readLock();
		rl.lock();
		try { 
		  return InforesourcePathes.getInforesourceOrFolderPath( ((IInforesourceInt)inforesource).getRoot() );
		} finally { rl.unlock(); }
	}

	/**
	 * Returns path to inforesource in user's fund.
	 * 
	 * @param inforesource inforesource
	 * @param user user
	 * @return path to inforesource in user's fund
	 * @throws StorageException
	 */
	public static String getInforesourcePathInUserFund(IInforesource inforesource, IConcept user) throws StorageException {
		return InforesourcePathes.getInforesourcePathInUserFund(inforesource, user);
	}
	
	/**
	 * Метод для конвертирования массива информационных ресурсов в массив их
	 * генераторов.
	 * 
	 * @param inforesources
	 *            массив информационных ресурсов
	 * @return массив соответствующих информационным ресурсам генераторов
	 *         ресурсов
	 */
	public static IInforesourceGenerator[] convertToGenerators(IInforesource[] inforesources) throws StorageException {
		if (inforesources == null || inforesources.length == 0)
			return new IInforesourceGenerator[0];

		IInforesourceGenerator[] res = new IInforesourceGenerator[inforesources.length];

		Lock rl = Cache.lock.readLock();
		rl.lock();
		try {

			for (int i = 0; i < inforesources.length; i++) {
				res[i] = ((IInforesourceInt) inforesources[i]).getGenerator();
			}

		} finally {
			rl.unlock();
		}

		return res;
	}

	/**
	 * Метод для конвертирования информационных ресурсов, представленных в виде
	 * маппинга в маппинг генераторов: ключи остаются теми же, информационные
	 * ресурсы заменяются соответствующими генераторами.
	 * 
	 * @param inforesourcesMap
	 *            маппинг информационных ресурсов
	 * @return маппинг генераторов информационных ресурсов с теми же ключами
	 * @throws StorageException
	 */
	public static Map<String, IInforesourceGenerator> convertToGeneratorsMap(
			Map<String, IInforesource> inforesourcesMap) throws StorageException {
		Map<String, IInforesourceGenerator> res = new HashMap<String, IInforesourceGenerator>();
		if (inforesourcesMap == null || inforesourcesMap.size() == 0)
			return res;

		for (Map.Entry<String, IInforesource> i : inforesourcesMap.entrySet()) {
			res.put(i.getKey(), ((IInforesourceInt) i.getValue()).getGenerator());
		}

		return res;
	}

  public static void updateFolderDate(IConceptInt container, Date newDate) throws StorageException {
    if (newDate == null) newDate = new Date();
	  
    IConceptInt containerDate = container.getDirectSuccessorByMeta( "дата модификации" );
    if (containerDate != null) {
      containerDate.getEditor().setValue(newDate);
    } else {
      container.getGenerator().generateWithValue( "дата модификации", newDate);
    }

  }
  
  /**
   * Возвращает отношение из узла фонда для поданной концепции. При ошибке бросает StorageException.
   * 
   * @param fundItem концепция-объект фонда
   * @return отношение из узла фонда к объекту
   * @throws StorageException
   */
  public static IRelationInt getContainerToItemRelInFund(IConceptInt fundItem) throws StorageException {
    IRelationInt inrr = null;
    int inrrcounter = 0;
    FundFacet ff = IacpaasToolboxImpl.get().fund();
    // поиск требуемого отношения обходом очереди папок
    Queue<IConceptInt> containerConcepts = new ArrayDeque<>(Arrays.asList(ff.getFundStructureInforesource().getRoot().getDirectSuccessorsByMeta("раздел")));
    IConceptInt currentContainer;
    while ((currentContainer = containerConcepts.poll()) != null) {
      // проверка текущей папки
      for (IRelationInt outRel: currentContainer.getOutcomingRelationsByMeta("Язык ИРУО")) {
        System.out.println(outRel);
        if (outRel.getEnd().is(fundItem)) {
          inrr = outRel;
          ++inrrcounter;
        }
      }
      // добавление в очередь дочерних папок
      containerConcepts.addAll(Arrays.asList(currentContainer.getDirectSuccessorsByMeta("папка")));
    }
    // отдача результата/ошибки
    if (inrrcounter==1) {
      return inrr;
    } else if (inrrcounter>1){
      throw new StorageException("Найдено "+inrrcounter+" отношений из Фонда к объекту "+fundItem.getName());
    } else {
      throw new StorageException("Не найдено отношение из Фонда к объекту "+fundItem.getName());
    }
  }
}
