/*
 * Wraps prev and breaks only its ties by ascending seconds: chained after ByCourseIdComparator,
 * results with the same course order 30 before 45 seconds.
 */
package eu.belritec.sitraining

class ThenBySecondsComparator(val prev: Comparator<Result>) : Comparator<Result> {

    override fun compare(o1: Result, o2: Result): Int {
        val result = prev.compare(o1, o2)
        return if (result != 0) result else compareValues(o1.seconds, o2.seconds)
    }
}
