/*
 * Wraps prev and breaks only its ties by ascending id; any nonzero result from prev is returned
 * unchanged.
 */
package eu.belritec.sitraining

class ThenByIdComparator(val prev: Comparator<Result>) : Comparator<Result> {

    override fun compare(o1: Result, o2: Result): Int {
        val result = prev.compare(o1, o2)
        return if (result != 0) result else compareValues(o1.id, o2.id)
    }
}
