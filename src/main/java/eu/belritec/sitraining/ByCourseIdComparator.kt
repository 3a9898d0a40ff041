/*
 * Orders Result values by ascending courseId; compareValues sorts a null first.
 */
package eu.belritec.sitraining

class ByCourseIdComparator : Comparator<Result> {
    override fun compare(o1: Result, o2: Result): Int {
        return compareValues(o1.courseId, o2.courseId)
    }
}
