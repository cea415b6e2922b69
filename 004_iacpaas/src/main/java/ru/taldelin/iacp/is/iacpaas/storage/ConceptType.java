/*
 * Lists the four concept types, each with a byte id and its own display string, and maps a stored
 * byte back to its constant by position.
 */
package ru.taldelin.iacp.is.iacpaas.storage;

/**
 * Тип понятия.
 */
public enum ConceptType {
	/** Корень (аксиома) */ ROOT((byte)0){
		@Override
		public String toString(){ return "\u0410\u041a\u0421\u0418\u041e\u041c\u0410";}
	},
	/** Нетерминал */ NONTERMINAL((byte)1){
		@Override
		public String toString(){ return "\u041d\u0415\u0422\u0415\u0420\u041c\u0418\u041d\u0410\u041b";}
	},
	/** Терминал-сорт */ TERMINAL_SORT((byte)2){
		@Override
		public String toString(){ return "\u0422\u0415\u0420\u041c\u0418\u041d\u0410\u041b-\u0421\u041e\u0420\u0422";}
	},
	/** Терминал-значение */ TERMINAL_VALUE((byte)3){
		@Override
		public String toString(){ return "\u0422\u0415\u0420\u041c\u0418\u041d\u0410\u041b-\u0417\u041d\u0410\u0427\u0415\u041d\u0418\u0415";}
	};

	/**
	 * Ids 0 to 3 follow declaration order, and translate depends on that match.
	 */
	public final byte id;

	ConceptType(byte id){
		this.id = id;
	}

	/**
	 * Indexes values() by the byte, so 2 gives TERMINAL_SORT; any value outside 0..3, negative
	 * bytes included, throws ArrayIndexOutOfBoundsException.
	 */
	public static ConceptType translate(byte conceptType){
		return ConceptType.values()[conceptType];
	}

	/**
	 * ROOT counts as a nonterminal, so the two checks together cover all four types.
	 */
	public static boolean isNonterminal(ConceptType ct){
		return ct == ROOT || ct == NONTERMINAL;
	}

	public static boolean isTerminal(ConceptType ct){
		return ct == TERMINAL_SORT || ct == TERMINAL_VALUE;
	}
}
