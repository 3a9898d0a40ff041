/*
 * Pairs the courses read by an IOF import with any warning messages.
 */
package eu.belritec.sitraining

data class IofImportResult(
    val routes: List<IofCourse>,
    val warnings: List<String>
)
