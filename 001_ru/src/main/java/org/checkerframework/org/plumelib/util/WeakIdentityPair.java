package org.checkerframework.org.plumelib.util;

import java.lang.ref.WeakReference;

import org.checkerframework.checker.formatter.qual.FormatBottom;
import org.checkerframework.checker.formatter.qual.UnknownFormat;
import org.checkerframework.checker.index.qual.LessThanBottom;
import org.checkerframework.checker.index.qual.LessThanUnknown;
import org.checkerframework.checker.index.qual.LowerBoundBottom;
import org.checkerframework.checker.index.qual.LowerBoundUnknown;
import org.checkerframework.checker.index.qual.SameLenBottom;
import org.checkerframework.checker.index.qual.SameLenUnknown;
import org.checkerframework.checker.index.qual.SearchIndexBottom;
import org.checkerframework.checker.index.qual.SearchIndexUnknown;
import org.checkerframework.checker.index.qual.SubstringIndexBottom;
import org.checkerframework.checker.index.qual.SubstringIndexUnknown;
import org.checkerframework.checker.index.qual.UpperBoundBottom;
import org.checkerframework.checker.index.qual.UpperBoundUnknown;
import org.checkerframework.checker.initialization.qual.Initialized;
import org.checkerframework.checker.interning.qual.Interned;
import org.checkerframework.checker.interning.qual.InternedDistinct;
import org.checkerframework.checker.interning.qual.UnknownInterned;
import org.checkerframework.checker.lock.qual.GuardSatisfied;
import org.checkerframework.checker.lock.qual.GuardedBy;
import org.checkerframework.checker.lock.qual.GuardedByBottom;
import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.checker.nullness.qual.UnknownKeyFor;
import org.checkerframework.checker.regex.qual.RegexBottom;
import org.checkerframework.checker.regex.qual.UnknownRegex;
import org.checkerframework.checker.signature.qual.SignatureBottom;
import org.checkerframework.common.value.qual.BottomVal;
import org.checkerframework.common.value.qual.UnknownVal;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * WeakIdentityPair is a pair of entities. Unlike a {@link Pair}, a WeakIdentityPair compares its
 * entities by reference rather than by calling their {@code equals} methods. Entities are stored in
 * a {@link java.lang.ref.WeakReference}, so that WeakIdentityPair can be used to build
 * identity-based weak hashtables.
 *
 * <p>The {@code getA} and {@code getB} methods return {@code null} when the underlying object has
 * been garbage collected. They cannot be called on a "bottom" WeakIdentityPair, because such values
 * are never garbage-collected.
 *
 * @see java.lang.ref.WeakReference
 */
public class WeakIdentityPair<
        @FormatBottom @SubstringIndexBottom @BottomVal @SearchIndexBottom @SameLenBottom @LessThanBottom @LowerBoundBottom @UpperBoundBottom @InternedDistinct @GuardedByBottom @UnknownKeyFor @NonNull @Initialized @RegexBottom @SignatureBottom T1 extends
                @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex Object,
        @FormatBottom @SubstringIndexBottom @BottomVal @SearchIndexBottom @SameLenBottom @LessThanBottom @LowerBoundBottom @UpperBoundBottom @InternedDistinct @GuardedByBottom @UnknownKeyFor @NonNull @Initialized @RegexBottom @SignatureBottom T2 extends
                @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex Object>
        {

    /** The first of the pair. */
    private final @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakReference<T1> a;

    /** The second of the pair. */
    private final @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakReference<T2> b;

    /** The hash code for this Pair. */
    private final @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @Interned @GuardedBy({}) @UnknownKeyFor @NonNull @Initialized @UnknownRegex int hashCode;

    // No need for a keyFor annotation, since equality is redefined and
    // does not invoke equality methods of components.
    /**
     * Creates a new, immutable pair. Neither argument may be null. The constructor does not create
     * a copy of its arguments.
     *
     * @param a the first value
     * @param b the second value
     */
    public WeakIdentityPair(T1 a, T2 b) {
        // Superclass constructor invocation is implicit
        if (a == null || b == null) {
            throw new IllegalArgumentException(
                    String.format("WeakIdentityPair cannot hold null: %s %s", a, b));
        }
        // Only weak references are kept, so the pair never keeps either element alive.
        this.a = new WeakReference<>(a);
        this.b = new WeakReference<>(b);
        // The hash is computed now, while both elements are still strongly reachable, because it
        // cannot be recomputed after either is collected. A self-referential structure can
        // overflow the stack inside hashCode, so that element counts as 0 and construction still
        // succeeds.
        int hashCodeA;
        try {
            hashCodeA = a.hashCode();
        } catch (StackOverflowError e) {
            hashCodeA = 0;
        }
        int hashCodeB;
        try {
            hashCodeB = b.hashCode();
        } catch (StackOverflowError e) {
            hashCodeB = 0;
        }
        // The sum wraps on overflow and ignores order, so (x, y) and (y, x) hash alike. For
        // example, hashes 3 and 5 give 8, and Integer.MAX_VALUE plus 1 gives Integer.MIN_VALUE.
        this.hashCode = hashCodeA + hashCodeB;
    }

    /**
     * Returns a new pair containing the given elements.
     *
     * @param <A> the type of the first element in the pair
     * @param <B> the type of the second element in the pair
     * @param a the first element of the new pair; may not be null
     * @param b the second element of the new pair; may not be null
     * @return a new pair containing the given elements
     * @throws IllegalArgumentException if any argument is null
     */
    public static <
                    @FormatBottom @SubstringIndexBottom @BottomVal @SearchIndexBottom @SameLenBottom @LessThanBottom @LowerBoundBottom @UpperBoundBottom @InternedDistinct @GuardedByBottom @UnknownKeyFor @NonNull @Initialized @RegexBottom @SignatureBottom A
                            extends
                            @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex Object,
                    @FormatBottom @SubstringIndexBottom @BottomVal @SearchIndexBottom @SameLenBottom @LessThanBottom @LowerBoundBottom @UpperBoundBottom @InternedDistinct @GuardedByBottom @UnknownKeyFor @NonNull @Initialized @RegexBottom @SignatureBottom B
                            extends
                            @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex Object>
            @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakIdentityPair<A, B> of(
                        A a, B b) {
        // A null argument is rejected by the constructor with IllegalArgumentException.
        return new WeakIdentityPair<>(a, b);
    }

    /**
     * Returns the first element.
     *
     * @return the first element
     */
    @SideEffectFree
    public @Nullable T1 getA(
            @GuardSatisfied @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakIdentityPair<T1, T2> this) {
        // This returns null once the element has been collected, so callers must check before use.
        return a.get();
    }

    /**
     * Returns the second element.
     *
     * @return the second element
     */
    @SideEffectFree
    public @Nullable T2 getB(
            @GuardSatisfied @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakIdentityPair<T1, T2> this) {
        return b.get();
    }

    /**
     * Returns a String representation of this pair.
     *
     * @return a String representation of this pair
     */
    @SideEffectFree
    @Override
    public @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex String toString(
            @GuardSatisfied @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakIdentityPair<T1, T2> this) {
        // This concatenates the WeakReference objects themselves, not their referents, so no
        // element method is called and the output does not show element contents.
        return "<" + a + "," + b + ">";
    }

    /**
     * Returns true if the given object is also a pair and the two elements are pairwise identical.
     *
     * @param obj the reference object with which to compare
     * @return {@code true} if this object is the same as the obj argument; {@code false} otherwise
     */
    @SideEffectFree
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    @Override
    @SuppressWarnings({"index", "lock"})
    public @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @Interned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex boolean equals(
            @GuardSatisfied @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakIdentityPair<T1, T2> this,
            @GuardSatisfied @Nullable @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @UnknownKeyFor @Initialized @UnknownRegex Object obj) {
        // Null and any non-WeakIdentityPair object give false here.
        if (!(obj instanceof WeakIdentityPair)) {
            return false;
        }
        //noinspection unchecked
        WeakIdentityPair<T1, T2> other = (WeakIdentityPair<T1, T2>) obj;

        // Save typing "this.a" and "this.b"
        @Nullable T1 a = getA();
        // Each referent is read once into a local, which keeps it strongly reachable. A collection
        // between the null checks and the comparison therefore cannot change the result.
        @Nullable T2 b = getB();
        @Nullable T1 oa = other.getA();
        @Nullable T2 ob = other.getB();

        // Once any element of either pair has been collected, the pair is unequal to every pair,
        // itself included. The stored-hash test rejects most mismatches without touching the
        // elements.
        if (hashCode != other.hashCode
                || a == null
                || b == null
                || oa == null
                || ob == null) {
            return false;
        }
        // Elements are compared by identity; their equals methods are never called.
        return (a == oa) && (b == ob);
    }

    /**
     * Returns a hash code for this pair.
     *
     * @return a hash code for this pair
     */
    @Pure
    @Override
    public @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @Interned @GuardedBy @UnknownKeyFor @NonNull @Initialized @UnknownRegex int hashCode(
            @GuardSatisfied @UnknownFormat @SubstringIndexUnknown @UnknownVal @SearchIndexUnknown @SameLenUnknown @LessThanUnknown @LowerBoundUnknown @UpperBoundUnknown @UnknownInterned @UnknownKeyFor @NonNull @Initialized @UnknownRegex WeakIdentityPair<T1, T2> this) {
        // This value is fixed at construction and stays the same after the elements are collected,
        // so the pair keeps its hash bucket.
        return hashCode;
    }
}
