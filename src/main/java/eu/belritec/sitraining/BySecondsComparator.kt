/*
 * Orders Result values by ascending seconds; compareValues sorts a null first.
 */
package eu.belritec.sitraining

class BySecondsComparator : Comparator<Result> {
    override fun compare(o1: Result, o2: Result): Int {
        return compareValues(o1.seconds, o2.seconds)
    }
}
