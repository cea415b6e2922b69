package ru.taldelin.iacp.is.iacpaas.utils;

import java.util.Objects;

import ru.taldelin.iacp.is.iacpaas.storage.IConceptInt;
import ru.taldelin.iacp.is.iacpaas.storage.IRelationInt;

/**
 * Результат проверки полноты: порождено ли понятие по метаотношению, найдена ли неполнота,
 * её описание, а также понятие, у которого она найдена, и входящее в него отношение.
 */
public class CompletenessInfo {
	private final boolean isGenerated;
	private final boolean isIncompleteness;
	private final String description;
	private final IConceptInt concept;
	private final IRelationInt inRelation;

	public CompletenessInfo(boolean isGenerated, boolean isIncompleteness, String description,
			IConceptInt concept, IRelationInt inRelation) {
		this.isGenerated = isGenerated;
		this.isIncompleteness = isIncompleteness;
		this.description = description;
		this.concept = concept;
		this.inRelation = inRelation;
	}

	public boolean isGenerated() {
		return isGenerated;
	}

	public boolean isIncompleteness() {
		return isIncompleteness;
	}

	public String getDescription() {
		return description;
	}

	/** Понятие, у которого найдена неполнота (null, если неполноты нет) */
	public IConceptInt getConcept() {
		return concept;
	}

	/** Идентификатор отношения, входящего в понятие с неполнотой (0, если его нет) */
	public long getInRelationId() {
		return inRelation == null ? 0 : inRelation.getId();
	}

	/**
	 * Сведения равны, если совпадают флаги, описание и идентификаторы понятия и отношения.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CompletenessInfo))
			return false;
		CompletenessInfo other = (CompletenessInfo) o;
		return isGenerated == other.isGenerated && isIncompleteness == other.isIncompleteness
				&& Objects.equals(description, other.description)
				&& (concept == null ? 0 : concept.getId()) == (other.concept == null ? 0 : other.concept.getId())
				&& getInRelationId() == other.getInRelationId();
	}

	@Override
	public int hashCode() {
		return Objects.hash(isGenerated, isIncompleteness, description,
				concept == null ? 0 : concept.getId(), getInRelationId());
	}
}
